package com.example.fastindustrialdevelopment.Util.About;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.example.fastindustrialdevelopment.FileManager.StorageHelper;
import com.example.fastindustrialdevelopment.Util.ScreenOrientationHelper;
import com.grafcetstudio.R;

public class CopyrightActivity extends AppCompatActivity {
    private TextView copyrightText;
    private String copyrightContent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ScreenOrientationHelper.lockOrientation(this);
        setContentView(R.layout.copyright_activity);
        // The lookup must come after setContentView, because before that findViewById has no
        // layout to search and returns null.
        copyrightText = findViewById(R.id.copyright_text);
        copyrightContent = StorageHelper.readRawResource(this, R.raw.copyright);
        copyrightText.setText(copyrightContent);
    }
}
