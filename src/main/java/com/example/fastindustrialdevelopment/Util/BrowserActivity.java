package com.example.fastindustrialdevelopment.Util;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.grafcetstudio.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Project browser. Extra "where" = "From whatsapp" lists the projects received in WhatsApp's
 * documents folder; any other value lists the projects saved in MySave. A tap returns RESULT_OK
 * with "filePath", the path of the project's <name>_IOpart.fid.
 */
public class BrowserActivity extends Activity implements AdapterView.OnItemClickListener {

    /**
     * Where the project being opened comes from: "From group", "From whatsapp" or " " (the
     * project's own MySave files). The part loaders read it.
     */
    public static String origin = " ";

    private final List<String> projectNames = new ArrayList<>();
    private boolean fromWhatsapp;
    private File folder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.browser_activity);

        fromWhatsapp = "From whatsapp".equals(getIntent().getStringExtra("where"));
        if (fromWhatsapp) {
            folder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/WhatsApp/Media/WhatsApp Documents/");
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            folder = getExternalFilesDir("MySave");
        } else {
            folder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Grafcet Studio/MySave");
        }

        File[] files = folder == null ? null : folder.listFiles();
        if (files != null) {
            for (File file : files) {
                if (fromWhatsapp && file.getName().endsWith("_IOpart.fid")) {
                    projectNames.add(file.getName().substring(0, file.getName().length() - "_IOpart.fid".length()));
                } else if (!fromWhatsapp && new File(file, file.getName() + "_IOpart.fid").isFile()) {
                    projectNames.add(file.getName());
                }
            }
        }
        Collections.sort(projectNames);

        ListView listView = findViewById(R.id.browserList);
        listView.setAdapter(new ProjectImageAdapter(this, projectNames));
        listView.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String name = projectNames.get(position);
        File projectFolder = fromWhatsapp ? folder : new File(folder, name);
        origin = fromWhatsapp ? "From whatsapp" : " ";

        Intent result = new Intent();
        result.putExtra("filePath", new File(projectFolder, name + "_IOpart.fid").getAbsolutePath());
        setResult(RESULT_OK, result);
        finish();
    }
}
