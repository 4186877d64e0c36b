/*
 * Builds the path of a named file inside a per-directory storage folder and creates that folder if
 * it is missing. From API 23 the folder is a "files" subfolder of the app's external files folder
 * for dir. Older devices use app-name/dir at the shared storage root.
 */
package com.example.fastindustrialdevelopment.FileManager;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import com.grafcetstudio.R;

import java.io.File;

public class AppFileResolver {

    public AppFileResolver(Context context) {

    }

    public File getAppFile(Context context, String fileName, String dir) {
        File file;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            file = new File(context.getExternalFilesDir(dir), "files");
        } else {
            file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/"
                    + context.getResources().getString(R.string.app_name) + "/" + dir);
        }
        File saveDir = new File(file.getPath());

        if (!saveDir.exists()) {
            if (!saveDir.mkdirs()) {
                // Returns null only when the folder is missing and cannot be created.
                return null;
            }
        }
        file = new File(saveDir.getPath() + File.separator + fileName);

        return file;
    }
}
