/*
 * The launch activity. It stores screen width, height and action bar height in MainActivity's
 * static fields, locks the orientation, then shows one of two splash layouts. When the intent
 * carries ACTION "GROUP_PROFIT_VIEW" with a NAME, it shows that group's image and name and has no
 * timed transition. Otherwise it shows the start image and texts, and a one-second timer opens
 * SignInActivity and finishes this activity. loadDisplayMetrics must run before
 * ScreenOrientationHelper.lockOrientation, because that method compares the stored dimensions.
 */
package com.example.fastindustrialdevelopment.Util;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.fastindustrialdevelopment.FileManager.StorageHelper;
import com.example.fastindustrialdevelopment.Firebase.SignInActivity;
import com.grafcetstudio.R;

import java.util.Timer;
import java.util.TimerTask;

public class SplashScreen extends Activity {

    private TextView titleView;
    private CircleImageView logoImage;
    Timer timer;
    TimerTask timerTask;
    /**
     * Counts timer runs, which step once per second on the timer thread.
     */
    private int tickCount = 0;
    /**
     * With these defaults, a launch without extras falls into the start-image branch.
     */
    private String action = " ";
    private String name = "";

    public void loadDisplayMetrics(){
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        MainActivity.screenWidth = displayMetrics.widthPixels;
        MainActivity.screenHeight = displayMetrics.heightPixels;

        TypedValue tv = new TypedValue();
        getApplicationContext().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true);
        // The theme attribute resolves to a dimension resource, which is converted to pixels here.
        MainActivity.actionBarHeight = getResources().getDimensionPixelSize(tv.resourceId);
    }

    public void fullScreen(View view){
        if(name.isEmpty()){

        }
        else{

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // ACTION and NAME are read only when NAME is present, so an intent with ACTION alone keeps
        // the defaults.
        if(getIntent().hasExtra("NAME")){
            action = getIntent().getStringExtra("ACTION");
            name = getIntent().getStringExtra("NAME");
        }
        loadDisplayMetrics();
        ScreenOrientationHelper.lockOrientation(SplashScreen.this);
        setContentView(R.layout.splash_screen_activity);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        if(action.equals("GROUP_PROFIT_VIEW")){
            ImageView imageView = findViewById(R.id.image_logo);
            imageView.setVisibility(View.INVISIBLE);
            imageView.setEnabled(false);

            logoImage = findViewById(R.id.image);
            logoImage.setVisibility(View.VISIBLE);
            // One fixed group name uses a bundled drawable. Every other group's image is loaded
            // from the file returned by StorageHelper.getGroupImageFile.
            if(name.equals("LPTECH FORUM"))
            {
                logoImage.setImageResource(R.drawable.lptech_icon);
            }
            else{
                logoImage.setImageURI(Uri.fromFile(new StorageHelper().getGroupImageFile(getBaseContext(), name)));
            }

            titleView = findViewById(R.id.textView2);
            titleView.setVisibility(View.VISIBLE);
            titleView.setText(name);

        }
        else {
            ImageView imageView = findViewById(R.id.image_logo);
            imageView.setImageResource(R.drawable.start_image);

            TextView textView18 = findViewById(R.id.textView13);
            textView18.setVisibility(View.VISIBLE);

            TextView textView17 = findViewById(R.id.textView14);
            textView17.setVisibility(View.VISIBLE);

            TextView textView15 = findViewById(R.id.textView15);
            textView15.setVisibility(View.VISIBLE);
            timer = new Timer();
            // TimerTask runs on the Timer's own background thread, not the UI thread.
            timerTask = new TimerTask() {
                @Override
                public void run() {
                    try {
                        tickCount++;
                        // The first run happens at 0 ms, and tickCount reaches 6 on the sixth run
                        // at 5000 ms, so sign-in opens about five seconds after start.
                        if (tickCount >= 6) {
                            tickCount = 0;
                            timer.cancel();
                            startActivity(new Intent(SplashScreen.this, SignInActivity.class));
                            finish();
                        }
                    } catch (Exception ignored) {

                    }
                }
            };
            timer.scheduleAtFixedRate(timerTask, 0, 1000);
        }
    }

    @Override
    public void onResume() {
        // Applies the same rule as ScreenOrientationHelper.hideSystemUi. The sticky flag lets the
        // navigation bar reappear briefly on a swipe and then hide again.
        if (ScreenOrientationHelper.orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT){
            int uiOptions =
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            this.getWindow().getDecorView().setSystemUiVisibility(uiOptions);
        }
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // The timer is null in the group branch. Cancelling it stops pending ticks, so
        // SignInActivity is not launched after this activity is destroyed.
        if (timer != null) {
            timer.cancel();
        }
        super.onDestroy();
    }
}
