package com.example.fastindustrialdevelopment.Util.About;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.example.fastindustrialdevelopment.Util.ScreenOrientationHelper;
import com.grafcetstudio.R;

public class AboutActivity extends AppCompatActivity {


    public void DevelopperInformation(View view) {
        startActivity(new Intent(this, AboutDevelopperActivity.class));
    }

    /**
     * The address is opened in Chrome first; if that startActivity throws, for example because
     * that package is absent, the catch clears the package so the system picks any app that
     * handles the URL.
     */
    public void openUrl(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            intent.setPackage("com.android.chrome");
            startActivity(intent);
        } catch (Exception ex) {
            intent.setPackage(null);
            // A failure on this second attempt is not caught here and reaches the caller.
            startActivity(intent);
        }
    }

    public void Learn(View view) {
        try {
            openUrl("");
        } catch (Exception e) {
        }
    }


    public void Library(View view) {
        startActivity(new Intent(this, LibraryActivity.class));
    }


    public void Licence(View view) {
    }

    public void ManualUser(View view) {
    }

    public void Politics(View view) {
        startActivity(new Intent(this, CopyrightActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Orientation is locked before the layout is set, as in the other about screens.
        ScreenOrientationHelper.lockOrientation(this);
        setContentView(R.layout.about);
    }
}
