/*
 * Plays raw sound resources through one lazily created instance that keeps at most one MediaPlayer
 * per SoundDefine in a map; play adds an entry and stop releases it. Non-looping sounds stop
 * themselves on completion, looping ones run until stop, and vibrating sounds start a repeating
 * vibration that stop cancels.
 */
package net.selsatec.app01.client.sound;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.util.Log;

import java.util.HashMap;

import net.selsatec.app01.client.core.AppsChatApplication;

public class SoundManager {
    private static final String TAG = SoundManager.class.getSimpleName();

    public enum SoundDefine {
        ;

        /**
         * Raw resource id opened by _play; loop and vibrate choose looping playback and the
         * repeating vibration.
         */
        private int id;
        private boolean loop;
        private boolean vibrate;

        private SoundDefine(int id, boolean loop, boolean vibrate) {
            this.id = id;
            this.loop = loop;
            this.vibrate = vibrate;
        }
    }

    private static SoundManager instance = null;
    private static SoundManager getInstance() {
        if(instance == null) {
            instance = new SoundManager();
        }
        return instance;
    }

    /**
     * A key is present only while its sound is playing; its player is released when the entry is
     * removed.
     */
    private HashMap<SoundDefine, MediaPlayer> _soundMap = new HashMap<SoundDefine, MediaPlayer>();

    public static void play(SoundDefine sound) {
        getInstance()._play(sound);
    }

    private void _play(final SoundDefine sound) {
        AssetFileDescriptor fd = null;
        MediaPlayer player = null;
        try {
            // A sound already playing is not restarted, so a second play call before stop is
            // ignored.
            if(_soundMap.containsKey(sound)) return;
            final Context applicationContext = AppsChatApplication.getInstance();
            fd = applicationContext.getResources().openRawResourceFd(sound.id);
            // openRawResourceFd can return null, and then nothing plays.
            if(fd == null) return;

            player = new MediaPlayer();
            player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            player.setLooping(sound.loop);
            player.prepare();
            player.seekTo(0);
            player.start();
            // Removing finished non-looping sounds from the map lets them be played again.
            if(!sound.loop) {
                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        _stop(sound);
                    }
                });
            }
            // The pattern waits 0 ms, vibrates 1000 ms, then pauses 300 ms; repeat index 0
            // restarts it from the first entry.
            if(sound.vibrate) {
                // repeats until cancelled in _stop
                final long[] pattern = {0, 1000, 300};
                ((Vibrator)applicationContext.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(pattern, 0);
            }
            // Stored only after every step succeeded, so a failed start leaves no entry and can be
            // retried.
            _soundMap.put(sound, player);
        }
        catch(Exception e) {
            Log.e(TAG, e.getMessage(), e);
            if(player != null) player.release();
        }
        finally {
            try {
                if(fd != null) fd.close();
            }
            catch(Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }
    }

    public static void stop(SoundDefine sound) {
        getInstance()._stop(sound);
    }

    private void _stop(SoundDefine sound) {
        try {
            if(_soundMap.containsKey(sound)) {
                MediaPlayer player = _soundMap.get(sound);
                player.stop();
                player.release();
                _soundMap.remove(sound);
                // Vibration is only cancelled for sounds that started one.
                if(sound.vibrate) {
                    final Context applicationContext = AppsChatApplication.getInstance();
                    ((Vibrator)applicationContext.getSystemService(Context.VIBRATOR_SERVICE)).cancel();
                }
            }
        }
        catch(Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }
}
