/*
 * Drives a voice-recording popup: it fetches the user's point balance and the cost of sending a
 * voice message, records up to 15 seconds of microphone audio into one cache file, lets the user
 * play it back, and passes the file bytes to the caller's callback on send, or null on cancel. A
 * single static instance is built by initialize with the activity and cleared by destroy, which
 * stops any player and recorder. request stores the callback and opens the popup once the point
 * reply arrives. modeReady, modeRecording and modeRecorded swap button visibility and rebind the
 * click handlers. Recorder, player and send all use the same temp file path, so each new recording
 * overwrites the last one.
 */
package net.selsatec.app01.client.core;

import android.Manifest;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.webkit.ValueCallback;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import net.selsatec.app01.client.R;
import net.selsatec.app01.client.activity.MainActivity;
import net.selsatec.app01.client.connection.ApiConnection;
import net.selsatec.app01.client.connection.FileData;

import org.json.JSONObject;

/**
 * 音声録音・再生処理の集約クラス
 */
public class VoiceRecorder implements MediaRecorder.OnInfoListener {

    private static final String TAG = VoiceRecorder.class.getSimpleName();

    /**
     * Set only by initialize and cleared by destroy, so getInstance returns null before initialize
     * or after destroy.
     */
    private static VoiceRecorder instance = null;

    private MainActivity activity;
    /**
     * Filled from the point-info reply and 0 until then; modeReady compares it with pointForSend
     * to decide whether recording is offered.
     */
    private int pointUser;
    private int pointForSend;

    /**
     * Names both the cache file that recorder and player share and the file name reported in the
     * FileData sent to the caller.
     */
    private final String FILE_NAME = "tmp_voice.mp4";
    private final String OUTPUT_TYPE = "audio/mp4";
    private final int MAX_RECORD_SECONDS = 15; // 15秒
    private MediaPlayer mMediaPlayer; // 再生インスタンス
    /**
     * The caller's result callback; evalCallback invokes it at most once and then clears it.
     */
    private ValueCallback<FileData> mCallback;
    /**
     * Set by startPlayVoice and invoked once by stopPlayVoice, so the play button can be restored
     * however playback ends.
     */
    private ValueCallback<MediaPlayer> mOnStopCallback;
    private MediaRecorder mMediaRecorder; // 録音インスタンス

    /**
     * インスタンス取得
     */
    public static VoiceRecorder getInstance() {
        return instance;
    }

    /**
     * 音声録音処理を初期化
     */
    public static void initialize(MainActivity activity) {
        // Each call builds a fresh instance and replaces the previous one without stopping that
        // one's player or recorder.
        instance = new VoiceRecorder();
        instance.activity = activity;
    }

    /**
     * 音声録音処理を解放
     */
    public static void destroy() {
        if (instance != null) {
            // Playback is stopped before the recorder is released; both methods do nothing when
            // their object is null.
            instance.stopPlayVoice();
            instance.stopMediaRecorder();
            instance = null;
        }
    }

    /**
     * 音声再生・録音に使う一時ファイルのパスを取得
     */
    private String getTempFilePath() {
        return new File(activity.getCacheDir(), FILE_NAME).getAbsolutePath();
    }

    // 音声録音関連

    /**
     * 音声録音を開始
     */
    private boolean startMediaRecorder() {
        // A leftover recorder is released first, so only one instance holds the microphone and the
        // output file.
        if (mMediaRecorder != null) {
            mMediaRecorder.release();
            mMediaRecorder = null;
        }

        mMediaRecorder = new MediaRecorder();
        mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.VOICE_RECOGNITION);
        mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        // API 16 and later record HE-AAC at 48 kbps, older versions AAC at 64 kbps, both sampled
        // at 16 kHz.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.HE_AAC);
            mMediaRecorder.setAudioEncodingBitRate(48000);
        } else {
            mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mMediaRecorder.setAudioEncodingBitRate(64000);
        }
        mMediaRecorder.setAudioSamplingRate(16000);
        mMediaRecorder.setOutputFile(getTempFilePath());
        mMediaRecorder.setOnInfoListener(this);
        // 15 * 1000 = 15000 ms; when it is reached, onInfo receives MAX_DURATION_REACHED and ends
        // the recording.
        mMediaRecorder.setMaxDuration(MAX_RECORD_SECONDS * 1000); // 15秒

        try {
            mMediaRecorder.prepare();
            mMediaRecorder.start();
            return true;

        } catch (Exception e) {
            // On a prepare or start failure the recorder is released and false is returned, so
            // startRecording never switches to the recording screen.
            mMediaRecorder.release();
            mMediaRecorder = null;
            return false;
        }
    }

    /**
     * 音声録音を終了
     */
    private boolean stopMediaRecorder() {
        if (mMediaRecorder == null) {
            return false;
        }

        // True only when stop succeeds; the recorder is released either way, so a new recording
        // always builds a new one.
        boolean recorded = true;
        try {
            mMediaRecorder.stop();
        } catch (RuntimeException e) {
            // stop fails when no audio has been captured yet; there is no recording then
            recorded = false;
        }
        mMediaRecorder.release();
        mMediaRecorder = null;
        return recorded;
    }

    /**
     * 音声録音を開始（権限チェック付き）
     */
    private void startRecording() {
        PermissionChecker.checkPermission(activity, Manifest.permission.RECORD_AUDIO, new ValueCallback<Boolean>() {

            @Override
            public void onReceiveValue(Boolean granted) {
                // A denied permission ends the flow like cancel: the caller gets null and the
                // popup closes.
                if (!granted) {
                    evalCallback(null);
                    activity.hideRecording();
                    return;
                }

                if (startMediaRecorder()) {
                    modeRecording();
                }
            }
        });
    }

    /**
     * 音声録音を終了
     */
    private void stopRecording() {
        // A successful stop leads to the play/send screen; a failed stop returns to the ready
        // screen so the user can try again.
        if (stopMediaRecorder()) {
            modeRecorded();
        } else {
            modeReady();
        }
    }

    /**
     * 音声録音イベントの処理
     */
    @Override
    public void onInfo(MediaRecorder mediaRecorder, int what, int extra) {
        // Both limits end the recording the same way, though only a duration limit is configured
        // in startMediaRecorder.
        if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
            stopRecording();
        }
        if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED) {
            stopRecording();
        }
    }

    /**
     * テキストに簡単なHTMLタグを含む文字列の変換（API互換対応用）
     */
    public static Spanned fromHtml(String html) {
        Spanned spanned;
        // API 24 and later need the overload that takes a mode flag; older versions use the
        // single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            spanned = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        } else {
            spanned = Html.fromHtml(html);
        }
        return spanned;
    }

    // 音声録音画面関連

    /**
     * 音声録音処理を開始する
     */
    public void request(ValueCallback<FileData> callback) {
        // Stored before the network call so that whichever screen ends the flow reports to this
        // callback; a second request replaces a pending callback without invoking it.
        mCallback = callback;

        // ユーザーの保有ptと音声送信ptを取得
        activity.showConnecting();
        ApiConnection.executeJson("api/point-info", null, new ValueCallback<JSONObject>() {
            @Override
            public void onReceiveValue(JSONObject json) {
                activity.hideConnecting();
                // If the reply lacks "having" or "forSendVoice", getInt throws, the error goes to
                // catchException and the popup is not shown, leaving the callback pending.
                try {
                    pointUser = json.getInt("having");
                    pointForSend = json.getInt("forSendVoice");
                    activity.showRecording();
                } catch (Exception e) {
                    ApplicationFunc.catchException(e);
                }
            }
        });
    }

    /**
     * 音声録音準備完了画面のレイアウトを表示
     */
    public void modeReady() {
        // For example, a cost of 30 and a balance of 120 give a colored "30" and "120 pt", which
        // are formatted into recording_explanation together with the 15-second limit.
        String pointForSendHtml = String.format("<font color=\"#AFB33D\">%d</font>", pointForSend);
        String pointUserHtml = String.format("<font color=\"#AFB33D\">%d pt</font>", pointUser);
        String strExplanation = activity.getString(R.string.recording_explanation, pointForSendHtml, pointUserHtml, MAX_RECORD_SECONDS);
        // HTML parsing collapses plain newlines, so they become <br/> to keep the line breaks in
        // the rendered text.
        strExplanation = strExplanation.replace("\n", "<br/>");
        // A cost of 30 with a balance of 120 shows the start button; with a balance of 20 it is
        // hidden, leaving only cancel.
        boolean canRecord = pointForSend <= pointUser;

        ((TextView) activity.findViewById(R.id.popup_recording_text)).setText(activity.getString(R.string.recording_ready));
        ((TextView) activity.findViewById(R.id.popup_recording_explanation)).setText(fromHtml(strExplanation));
        activity.findViewById(R.id.popup_recording_start).setVisibility(canRecord ? View.VISIBLE : View.GONE);
        activity.findViewById(R.id.popup_recording_stop).setVisibility(View.GONE);
        activity.findViewById(R.id.popup_recording_play).setVisibility(View.GONE);
        activity.findViewById(R.id.popup_recording_playing).setVisibility(View.GONE);
        activity.findViewById(R.id.popup_recording_send).setVisibility(View.GONE);
        activity.findViewById(R.id.popup_recording_cancel).setVisibility(View.VISIBLE);
        // Listeners are set again each time this screen is shown, replacing the earlier ones on
        // the same views.
        activity.findViewById(R.id.popup_recording_start).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startRecording();
            }
        });
        activity.findViewById(R.id.popup_recording_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                evalCallback(null);
                activity.hideRecording();
            }
        });
    }

    /**
     * 音声録音中画面のレイアウトを表示
     */
    public void modeRecording() {
        ((TextView) activity.findViewById(R.id.popup_recording_text)).setText(activity.getString(R.string.recording_gone));
        activity.findViewById(R.id.popup_recording_explanation).setVisibility(View.GONE);
        activity.findViewById(R.id.popup_recording_start).setVisibility(View.GONE);
        activity.findViewById(R.id.popup_recording_stop).setVisibility(View.VISIBLE);
        activity.findViewById(R.id.popup_recording_play).setVisibility(View.GONE);
        activity.findViewById(R.id.popup_recording_playing).setVisibility(View.GONE);
        activity.findViewById(R.id.popup_recording_send).setVisibility(View.GONE);
        activity.findViewById(R.id.popup_recording_cancel).setVisibility(View.GONE);
        // The stop button takes the same path as the duration limit, so both end in modeRecorded
        // or modeReady.
        activity.findViewById(R.id.popup_recording_stop).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                stopRecording();
            }
        });
    }

    /**
     * 音声録音終了画面のレイアウトを表示
     */
    public void modeRecorded() {
        ((TextView) activity.findViewById(R.id.popup_recording_text)).setText(activity.getString(R.string.recording_finished));
        activity.findViewById(R.id.popup_recording_explanation).setVisibility(View.GONE);
        activity.findViewById(R.id.popup_recording_start).setVisibility(View.GONE);
        activity.findViewById(R.id.popup_recording_stop).setVisibility(View.GONE);
        activity.findViewById(R.id.popup_recording_play).setVisibility(View.VISIBLE);
        activity.findViewById(R.id.popup_recording_playing).setVisibility(View.GONE);
        activity.findViewById(R.id.popup_recording_send).setVisibility(View.VISIBLE);
        activity.findViewById(R.id.popup_recording_cancel).setVisibility(View.VISIBLE);
        activity.findViewById(R.id.popup_recording_play).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This stop callback swaps the buttons back whether playback ends by completion,
                // the playing button, send or cancel.
                startPlayVoice(new ValueCallback<MediaPlayer>() {
                    @Override
                    public void onReceiveValue(MediaPlayer mediaPlayer) {
                        activity.findViewById(R.id.popup_recording_play).setVisibility(View.VISIBLE);
                        activity.findViewById(R.id.popup_recording_playing).setVisibility(View.GONE);
                    }
                });
                activity.findViewById(R.id.popup_recording_play).setVisibility(View.GONE);
                activity.findViewById(R.id.popup_recording_playing).setVisibility(View.VISIBLE);
            }
        });
        // Tapping the playing button stops playback, which triggers the stop callback above.
        activity.findViewById(R.id.popup_recording_playing).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                stopPlayVoice();
            }
        });
        activity.findViewById(R.id.popup_recording_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Playback is stopped first, so the player no longer holds the file when it is
                // read and the popup is closed.
                stopPlayVoice();
                try {
                    // The whole temp file is read into memory and sent with the name tmp_voice.mp4
                    // and content type audio/mp4.
                    byte[] bytes = readFile(new File(getTempFilePath()));
                    FileData fileData = new FileData();
                    fileData.setFileName(FILE_NAME);
                    fileData.setContentType(OUTPUT_TYPE);
                    fileData.setData(bytes);
                    evalCallback(fileData);
                    activity.hideRecording();
                } catch (Exception e) {
                    e.printStackTrace();
                    evalCallback(null);
                    activity.hideRecording();
                }
            }
        });
        activity.findViewById(R.id.popup_recording_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                stopPlayVoice();
                evalCallback(null);
                activity.hideRecording();
            }
        });
    }

    /**
     * 結果をコールバックで返す
     */
    private void evalCallback(final FileData fileData) {
        // The null check plus clearing keeps the result to one delivery per request, even if
        // several buttons end the flow.
        if (mCallback != null) {
            mCallback.onReceiveValue(fileData);
            mCallback = null;
        }
    }

    // 音声の再生関連

    /**
     * 音声再生を停止
     */
    private void stopPlayVoice() {
        if (mMediaPlayer != null) {
            try {
                // stop throws IllegalStateException in player states where stopping is not
                // allowed; catching it lets release still run.
                mMediaPlayer.stop();
            } catch (IllegalStateException e) {
                // a player that never got prepared has nothing to stop
            }
            // The completion listener is removed before reset and release, so a late completion
            // cannot call back into this method.
            mMediaPlayer.setOnCompletionListener(null);
            mMediaPlayer.reset();
            mMediaPlayer.release();

            // The callback receives the player after it has been released.
            if (mOnStopCallback != null) {
                mOnStopCallback.onReceiveValue(mMediaPlayer);
            }

            // Both fields are cleared last; startPlayVoice checks mMediaPlayer, so playback can
            // start again after this.
            mOnStopCallback = null;
            mMediaPlayer = null;
        }
    }

    /**
     * 録音した音声を再生
     */
    private void startPlayVoice(final ValueCallback<MediaPlayer> onStopCallback) {
        // 再生中なら処理終了
        if (mMediaPlayer != null) {
            // A tap while playback is running is ignored and its callback is discarded.
            return;
        }

        // The stop callback is stored before anything can fail, so the catch path's stopPlayVoice
        // still restores the buttons.
        try {
            // 停止時のコールバックを設定
            mOnStopCallback = onStopCallback;

            // MediaPlayerを生成
            mMediaPlayer = new MediaPlayer();

            // ファイルを指定
            mMediaPlayer.setDataSource(getTempFilePath());
            // Synchronous prepare of the local file, so start can follow immediately.
            mMediaPlayer.prepare();

            // 再生終了イベントを登録
            mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    stopPlayVoice();
                }
            });

            // 再生開始
            mMediaPlayer.start();

        } catch (Exception e) {
            // A failure tears down the partly built player, runs the stop callback and reports the
            // exception.
            stopPlayVoice();
            ApplicationFunc.doSendException(e);
        }
    }

    /**
     * ファイルを読み込んでbyte配列を取得
     * @param file 読み込むファイル
     * @return 読み込んだbyte配列
     */
    private byte[] readFile(File file) throws IOException {
        // The array is sized to the file's length in bytes, and the stream is closed in finally
        // even when reading throws.
        int size = (int) file.length();
        byte[] bytes = new byte[size];
        BufferedInputStream buffer = new BufferedInputStream(new FileInputStream(file));
        try {
            buffer.read(bytes, 0, bytes.length);
        } finally {
            buffer.close();
        }
        return bytes;
    }
}
