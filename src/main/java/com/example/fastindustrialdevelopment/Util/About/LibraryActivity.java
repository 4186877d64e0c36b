/*
 * Shows the layout that lists the libraries used, locking the screen orientation before
 * setContentView as the other about screens do.
 */
package com.example.fastindustrialdevelopment.Util.About;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.example.fastindustrialdevelopment.Util.ScreenOrientationHelper;
import com.grafcetstudio.R;

public class LibraryActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ScreenOrientationHelper.lockOrientation(this);
        setContentView(R.layout.library_used);
    }
}
