/*
 * Plays short raw-resource sounds through MediaPlayer at a fixed music-stream volume and restores
 * the user's previous volume when each sound finishes; playClick and playBottle pick a resource
 * and delegate to playSound.
 */
package com.example.fastindustrialdevelopment.Util.feedback;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;

import com.grafcetstudio.R;

public class SoundPlayer {
    private final Context context;
    public SoundPlayer(Context context) {
        this.context = context;
    }


    /** To play sound when click happened. */
    public void playClick() {
        new SoundPlayer(context).playSound(R.raw.click_add);
    }

    /** To play sound when click happened Bottle. */
    public void playBottle() {
        new SoundPlayer(context).playSound(R.raw.bottle_x);
    }




    /** Play the specified sound. */
    public void playSound(int resId) {

        // The current music volume is saved before it is forced to 6. The completion callback
        // writes the saved value back and releases the player, so each sound plays at level 6
        // whatever the user's setting, and the player is freed when it ends.
        final AudioManager audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
        int audioVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 6, 0);
        final MediaPlayer mediaPlayer = MediaPlayer.create(this.context, resId);
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mp) {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioVolume, 0);
                try {
                    mediaPlayer.release();
                } catch (Exception r) {

                }
            }
        });
        mediaPlayer.start(); // no need to call prepare(); create() does that for you

    }



}
