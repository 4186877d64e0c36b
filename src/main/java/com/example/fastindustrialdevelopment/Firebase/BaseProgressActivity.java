/*
 * Activity base holding one optional progress bar found by view id; subclasses call
 * bindProgressBar after setContentView, and show/hide do nothing until a bar is bound.
 */
package com.example.fastindustrialdevelopment.Firebase;

import android.app.Activity;
import android.view.View;
import android.widget.ProgressBar;

public class BaseProgressActivity extends Activity {

    private ProgressBar progressBar;

    public void hideProgressBar() {
        if (progressBar != null) {
            progressBar.setVisibility(View.INVISIBLE);
        }
    }

    public void  bindProgressBar(int progressBarId) {
        progressBar = findViewById(progressBarId);
    }

    public void showProgressBar() {
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }
}
