/*
 * Puts the Robolectric application into the state the main screen reads. Storage and vibrate
 * permissions are granted plus any extra ones, external storage reports mounted, and every media
 * source plays as 100 ms with no preparation delay. The static project and browser fields are also
 * set.
 */
package com.example.fastindustrialdevelopment;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Environment;

import com.example.fastindustrialdevelopment.Util.BrowserActivity;
import com.example.fastindustrialdevelopment.Util.MainActivity;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/** What a test sets before it starts the main screen: its permissions, mounted storage, playable sounds, no project open. */
public final class MainScreenSetup {
    private MainScreenSetup() {
    }

    public static void prepare(String... morePermissions) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.VIBRATE);
        // Extra permissions are granted separately; with no arguments, nothing more is granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(morePermissions);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // MediaInfo(100, 0) gives each source a 100 ms duration and no preparation delay, so
        // sounds can be prepared and played.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        MainActivity.currentProjectName = "emptyProjet";
        BrowserActivity.origin = " ";
    }
}
