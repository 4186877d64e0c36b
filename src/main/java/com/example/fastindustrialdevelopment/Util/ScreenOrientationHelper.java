/*
 * Holds the process-wide orientation choice and applies it to activities. lockOrientation first
 * picks a value from MainActivity's screen dimensions, then replaces it with the integer stored in
 * the internal file "data8.encrypted", and requests the result on the activity. hideSystemUi hides
 * the navigation bar only when the orientation is portrait.
 */
package com.example.fastindustrialdevelopment.Util;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.view.View;

import com.example.fastindustrialdevelopment.FileManager.StorageHelper;

public class ScreenOrientationHelper {

    public static int orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

    public static void hideSystemUi(Activity activity){
        if (orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT){
            int uiOptions =
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            activity.getWindow().getDecorView().setSystemUiVisibility(uiOptions);
        }
    }

    public static void lockOrientation(Activity activity){
        // Requires MainActivity.screenWidth and screenHeight to be set first;
        // SplashScreen.loadDisplayMetrics does this before calling.
        if (MainActivity.screenWidth > MainActivity.screenHeight)
        {
            orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        }
        else{
            orientation = ActivityInfo.SCREEN_ORIENTATION_FULL_USER;
        }
        try {
            // A portrait default is passed to the read, and whatever string comes back replaces
            // the size-based choice. That choice survives only if reading or parsing throws.
            String orientationStr = StorageHelper.readInternalFileOrDefault(activity.getBaseContext(),"data8.encrypted", String.valueOf(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT));
            orientation = Integer.parseInt(orientationStr);
        }
        catch (Exception ignored){

        }

        activity.setRequestedOrientation(orientation);
        }
}
