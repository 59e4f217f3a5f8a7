/*
 * Tests photo and voice message flows while the test stands in for the phone: answerPermission
 * replies to each runtime permission request, pickImage answers the gallery chooser with a JPEG
 * carrying a chosen EXIF orientation, and Robolectric's MediaRecorder and MediaPlayer shadows
 * replace the microphone and player. A test starts an upload through a button or an AppsChatObject
 * call and answers permissions and pickers in the order the app asks. It then checks the stub
 * ChatServer's messages, the user's icon and points, and the dialogs shown. lastAsked carries the
 * previous request between answerPermission calls so repeated requests in one test are told apart.
 */
package net.selsatec.app01.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaRecorder;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.exifinterface.media.ExifInterface;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;

import net.selsatec.app01.client.core.AppsChatObject;
import net.selsatec.app01.client.core.RequestCode;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;

import stub.ChatServer;

/** Photo and voice messages; the test plays the phone's gallery, microphone and player. */
public class MediaTest extends AppTestBase {
    /**
     * The permission request answered last; it is null until the first answer, so the first wait
     * accepts any request.
     */
    private ShadowActivity.PermissionsRequest lastAsked;

    /** Answers the permission request the app just made, as the system does; null cancels it. */
    private void answerPermission(Boolean grant) {
        // Waiting until the last requested permission is a different object from the one already
        // answered makes sure the app has made a new request, rather than the test replying twice
        // to the same one.
        waitFor("permission request", () -> shadowOf(activity).getLastRequestedPermission() != lastAsked);
        lastAsked = shadowOf(activity).getLastRequestedPermission();
        String[] asked = lastAsked.requestedPermissions;
        int[] results = new int[asked.length];
        // Every requested permission gets the same result; false and null both count as denied.
        java.util.Arrays.fill(results, grant == Boolean.TRUE ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // Granting in the shadow application as well makes the app see the permissions as held
        // when it checks them afterwards.
        if (grant == Boolean.TRUE) shadowOf(app).grantPermissions(asked);
        Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        // The reply is delivered as the result of the permission request intent with RESULT_OK in
        // all cases; a null grant passes no data, the way a dismissed permission dialog answers.
        shadowOf(activity).receiveResult(app.getPackageManager().buildRequestPermissionsIntent(asked),
                Activity.RESULT_OK, grant == null ? null : answer);
        idle();
    }

    /** Picks a 1200x800 JPEG with the given EXIF orientation in the gallery chooser. */
    private void pickImage(int orientation) throws IOException {
        // Takes the chooser the app started for a result, so pickImage must run after the app has
        // launched it; the assertion fails if another activity was started instead.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        File file = new File(app.getCacheDir(), "picked.jpg");
        // A 1200x800 landscape image; an orientation of 90 degrees turns it into 800x1200
        // portrait.
        Bitmap bitmap = Bitmap.createBitmap(1200, 800, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF3366CC);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The orientation tag is written after compressing because Bitmap.compress writes no EXIF
        // data.
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
        exif.saveAttributes();
        // Registering a supplier makes every open of this content URI read the JPEG file afresh;
        // the supplier wraps IOException because it cannot throw checked exceptions.
        Uri uri = Uri.parse("content://media/external/images/media/42");
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(uri, () -> {
            try {
                return new FileInputStream(file);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(uri));
    }

    @Test
    public void imageButtonInChatModeSendsTheChosenPhoto() throws Exception {
        launchAndLogin();
        long partnerId = server.users.get(registerPartner()).id;
        activity.getAppsChatObject().changeChatMode(partnerId);
        idle();
        // In chat mode the image button sends to the current partner; the storage permission is
        // answered first, then the picker.
        activity.findViewById(R.id.send_img_btn).performClick();
        answerPermission(true);
        pickImage(ExifInterface.ORIENTATION_NORMAL);
        waitFor("upload", () -> dialogMessages().contains("画像を投稿しました"));
        ChatServer.Msg photo = server.messages.get(server.messages.size() - 1);
        assertEquals("image", photo.type);
        assertEquals(partnerId, photo.to);
        // The uploaded photo must be at most 500 KiB, that is 512000 bytes.
        assertTrue(photo.data.length <= 500 * 1024);
    }

    @Test
    public void iconIsScaledToA512ShortSideAndTurnedByItsExifOrientation() throws Exception {
        launchAndLogin();
        activity.getAppsChatObject().imgUpload("MY_ICON", 0);
        answerPermission(true);
        pickImage(ExifInterface.ORIENTATION_ROTATE_90);
        waitFor("upload", () -> dialogMessages().contains("写真を変更しました"));
        Bitmap icon = BitmapFactory.decodeByteArray(me().icon, 0, me().icon.length);
        // Worked numbers: 1200x800 turned by 90 degrees is 800x1200; scaling the short side from
        // 800 to 512 is a factor of 0.64, so the long side becomes 1200 x 0.64 = 768.
        assertEquals(512, icon.getWidth());
        assertEquals(768, icon.getHeight());
        // The page must reload exactly once after the icon changes.
        waitFor("reload", () -> shadowOf((android.webkit.WebView) activity.findViewById(R.id.webView)).getReloadInvocations() == 1);
    }

    @Test
    public void refusedStorageAsksAgainAndACancelledPickSendsNothing() throws Exception {
        launchAndLogin();
        int uploads = server.count("api/img-upload");
        activity.getAppsChatObject().imgUpload("MY_ICON", 0);
        // A refusal leads to a second request, which is granted; only then is the chooser started.
        answerPermission(false);
        answerPermission(true);
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        // The pause and idle give any background upload time to reach the server before counting,
        // so an unwanted request would show up in the count.
        Thread.sleep(300);
        idle();
        assertEquals(uploads, server.count("api/img-upload"));
        assertNull(me().icon);
    }

    /**
     * Sets the user's points on the stub server before the recorder opens, so the popup reflects
     * them, and returns the partner's id for checks on the sent message.
     */
    private long openRecorder(int points) throws Exception {
        launchAndLogin();
        me().points = points;
        long partnerId = server.users.get(registerPartner()).id;
        activity.getAppsChatObject().voiceUpload(partnerId);
        waitFor("recording popup", () -> activity.findViewById(R.id.popup_recording) != null);
        return partnerId;
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void voiceIsRecordedPlayedAndSent() throws Exception {
        long partnerId = openRecorder(100);
        String explanation = ((TextView) activity.findViewById(R.id.popup_recording_explanation)).getText().toString();
        // The explanation must mention the 30pt cost, the current 100 pt and the 15-second limit;
        // the text is passed as the failure message so a mismatch shows it.
        assertTrue(explanation, explanation.contains("30pt") && explanation.contains("100 pt") && explanation.contains("15秒"));
        click(R.id.popup_recording_start);
        answerPermission(true);
        assertTrue(shown(R.id.popup_recording_stop));
        click(R.id.popup_recording_stop);
        // The shadow recorder writes no audio, so the test writes known bytes to the file the app
        // records to and expects exactly those bytes on the server.
        String path = new File(activity.getCacheDir(), "tmp_voice.mp4").getPath();
        byte[] recorded = "recorded voice".getBytes();
        Files.write(new File(path).toPath(), recorded);
        // Registering a 1000 ms media entry for that path lets the shadow player prepare and play
        // it instead of failing on an unknown source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Play and playing swap visibility: tapping play shows the playing control, and tapping
        // that stops playback and brings play back.
        click(R.id.popup_recording_play);
        assertTrue(shown(R.id.popup_recording_playing) && !shown(R.id.popup_recording_play));
        click(R.id.popup_recording_playing);
        assertTrue(shown(R.id.popup_recording_play) && !shown(R.id.popup_recording_playing));
        click(R.id.popup_recording_send);
        waitFor("sent", () -> dialogMessages().contains("音声を投稿しました"));
        ChatServer.Msg voice = server.messages.get(server.messages.size() - 1);
        assertEquals(partnerId, voice.to);
        assertArrayEquals(recorded, voice.data);
        // Sending costs VOICE_POINTS, so 100 points drop to 100 minus that constant.
        assertEquals(100 - ChatServer.VOICE_POINTS, me().points);
        assertNull(activity.findViewById(R.id.popup_recording));
    }

    /** A phone's MediaRecorder.stop fails while no audio has been captured. */
    @Implements(MediaRecorder.class)
    public static class NothingCaptured extends ShadowMediaRecorder {
        @Implementation
        protected void stop() {
            throw new RuntimeException("stop failed.");
        }
    }

    @Test
    @Config(shadows = NothingCaptured.class)
    public void stopBeforeAnyAudioGoesBackToReady() throws Exception {
        openRecorder(100);
        click(R.id.popup_recording_start);
        answerPermission(true);
        click(R.id.popup_recording_stop);
        assertTrue(shown(R.id.popup_recording_start) && !shown(R.id.popup_recording_send));
    }

    @Test
    public void startIsHiddenWhenPointsAreShort() throws Exception {
        // One point short of the voice price hides the start button entirely, as GONE rather than
        // INVISIBLE.
        openRecorder(ChatServer.VOICE_POINTS - 1);
        assertEquals(View.GONE, activity.findViewById(R.id.popup_recording_start).getVisibility());
    }

    @Test
    public void cancelAndARefusedOrDismissedMicrophoneCloseAndSendNothing() throws Exception {
        long partnerId = openRecorder(100);
        // The upload count is taken after opening, so the three closings below can be shown to
        // send nothing.
        int uploads = server.count("api/voice-upload");
        click(R.id.popup_recording_cancel);
        assertNull(activity.findViewById(R.id.popup_recording));
        activity.getAppsChatObject().voiceUpload(partnerId);
        waitFor("recording popup", () -> activity.findViewById(R.id.popup_recording) != null);
        click(R.id.popup_recording_start);
        // A denied microphone closes the popup; it is then reopened, and a null answer, like a
        // dismissed permission dialog, closes it too.
        answerPermission(false);
        assertNull(activity.findViewById(R.id.popup_recording));
        activity.getAppsChatObject().voiceUpload(partnerId);
        waitFor("recording popup", () -> activity.findViewById(R.id.popup_recording) != null);
        click(R.id.popup_recording_start);
        answerPermission(null);
        assertNull(activity.findViewById(R.id.popup_recording));
        assertEquals(uploads, server.count("api/voice-upload"));
    }
}
