/*
 * A service that adds a small overlay window, 100 by 100 pixels, at the left edge of the screen,
 * centred vertically, and logs the key codes of back, volume, camera and power events delivered to
 * that window. The overlay is created and added in onCreate. The WindowManager and view are kept
 * so onDestroy can remove the same view. From API 26 the window uses TYPE_APPLICATION_OVERLAY, and
 * earlier TYPE_SYSTEM_ALERT; both require the app to hold overlay permission. Binding is not
 * supported, so the service is used only by starting it.
 */
package com.example.fastindustrialdevelopment.Util;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.grafcetstudio.R;

public class PowerButtonService  extends Service {

    private WindowManager overlayWindowManager;
    private LinearLayout overlayView;

    @Override
    public IBinder onBind(Intent intent) {
        return  null;
    }

    @Override
    public void onDestroy() {
        // The guard skips removal when onCreate did not get as far as adding the view. Clearing
        // overlayView stops a second removal of the same view.
        if (overlayWindowManager != null && overlayView != null) {
            overlayWindowManager.removeView(overlayView);
            overlayView = null;
        }
        super.onDestroy();
    }

    @Override
    public void onCreate() {
        super.onCreate();

         LinearLayout view = new LinearLayout(getApplicationContext()){
            @Override
            public boolean dispatchKeyEvent(KeyEvent event) {

                // Only these keys are logged. Every event still goes to the default dispatch, so
                // no key is consumed here.
                if(event.getKeyCode()==KeyEvent.KEYCODE_BACK || event.getKeyCode()== KeyEvent.KEYCODE_VOLUME_UP ||
                event.getKeyCode()== KeyEvent.KEYCODE_VOLUME_DOWN || event.getKeyCode()== KeyEvent.KEYCODE_CAMERA  || event.getKeyCode()== KeyEvent.KEYCODE_POWER){
                   Log.i("Key", "keycode " + event.getKeyCode());
                }

                return super.dispatchKeyEvent(event);
            }
        };

        // The window flags do not include FLAG_NOT_FOCUSABLE, so this focusable view can take key
        // focus and receive the events above.
        view.setFocusable(true);

        LayoutInflater inflater = LayoutInflater.from(this);
        inflater.inflate(R.layout.power_service_layout,view);


        WindowManager windowManager = (WindowManager)  getSystemService(WINDOW_SERVICE);
        // Width and height are given in pixels, not density-independent units.
        WindowManager.LayoutParams parameters = new WindowManager.LayoutParams(
                100,
                100,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                        : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_FULLSCREEN,
                PixelFormat.TRANSLUCENT
        );
        parameters.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        windowManager.addView(view, parameters);
        overlayWindowManager = windowManager;
        overlayView = view;

    }
}
