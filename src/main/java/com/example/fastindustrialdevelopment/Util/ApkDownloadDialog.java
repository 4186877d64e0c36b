/*
 * Shows a progress dialog that the user cannot cancel, downloads an APK through GroupStorage,
 * copies it into an app file and hands it to the system package installer. The dialog shows itself
 * as soon as it is built. Callers then use installIfMissing, which checks a fixed package name: if
 * the package is missing it starts downloadApk, otherwise it closes the dialog at once. The
 * download listener drives the progress bar and label, and onFileComplete closes the dialog
 * whether the download succeeds or fails. installApk chooses between a FileProvider content URI
 * and a plain file URI, based on the platform version.
 */
package com.example.fastindustrialdevelopment.Util;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.example.fastindustrialdevelopment.FileManager.AppFileResolver;
import com.example.fastindustrialdevelopment.Firebase.GroupStorage;
import com.grafcetstudio.R;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class ApkDownloadDialog extends Dialog {

    private final Context context;
    private final TextView progressValueView;
    private final TextView titleView;
    private final TextView messageView;
    private final ProgressBar progressBar;

    /**
     * The constructor calls show(), so callers must not show the dialog again. Because the dialog
     * is not cancelable, the back key does not close it; it closes only from onFileComplete or
     * from installIfMissing.
     */
    public ApkDownloadDialog(Context context, String title, String message) {
        super(context);
        this.context = context;
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.progress_dialog);
        this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        this.getWindow().getAttributes().windowAnimations = R.style.DialogNormlAnimation;

        progressBar = findViewById(R.id.progress);
        // A maximum of 100 lets the listener's progress value be used directly as a percentage.
        progressBar.setMax(100);
        progressValueView = findViewById(R.id.progressValue);

        titleView = findViewById(R.id.titleBar);
        titleView.setText(title);

        messageView = findViewById(R.id.message);
        messageView.setText(message);

        this.setCancelable(false);

        show();
    }

    public void downloadApk(String apkName){

        // Progress arrives as a double and is truncated for both views. For example, 42.7 shows
        // "42%" and sets the bar to 42.
        new GroupStorage(context).downloadApk(apkName, new FileProgressListener() {
            @Override
            public void onProgress(double progress) {
                progressValueView.setText((int)progress+"%");
                progressBar.setProgress((int)progress);
            }

            @Override
            public void onFileComplete(File file, boolean isSuccess) {

                if (isSuccess){
                    // The download is copied into the app file named apkName under "tempFile"
                    // before installing. If the copy throws, only a toast appears and no install
                    // is attempted.
                    File apk = new AppFileResolver(context).getAppFile(context, apkName, "tempFile");
                    try{
                        org.apache.commons.io.FileUtils.copyFile(file, apk);
                        installApk(context, apk);
                    }
                    catch (IOException e){
                        Toast.makeText(context, "Copying the file failed !!!",Toast.LENGTH_SHORT).show();
                    }
                }
                else{
                    Toast.makeText(context, "Downloading failed !!!",Toast.LENGTH_SHORT).show();
                }
                // This line runs on success, on copy failure and on download failure, so the
                // dialog always closes once the download reports completion.
                dismiss();
                cancel();
            }

        });
    }

    /**
     * On API 24 and later, the content URI's authority is the package name plus ".provider". A
     * FileProvider with that authority, whose paths cover apkFile, must therefore be declared for
     * getUriForFile to succeed.
     */
    public  void installApk( Context context, File apkFile){


        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            {
                String authority = context.getApplicationContext().getPackageName() + ".provider";
                uri = FileProvider.getUriForFile(context, authority, apkFile);
                intent.setDataAndType( uri, "application/vnd.android.package-archive");

                // Read and write access is granted to every activity that can resolve this intent,
                // so whichever installer handles it can open the content URI.
                List<ResolveInfo> resInfoList = context.getPackageManager()
                        .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

                for (ResolveInfo resolveInfo : resInfoList) {
                    context.grantUriPermission(resolveInfo.activityInfo.packageName,  uri , Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }

                // setFlags replaces any earlier flags, so the grant flags are set again here.
                // NEW_TASK is needed because the context passed in need not be an Activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            else
            {
                // Before API 24 the raw file URI is passed, and the extra marks the package as not
                // coming from an unknown source.
                intent.setAction(Intent.ACTION_VIEW);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true);
                intent.setDataAndType(Uri.fromFile(apkFile),"application/vnd.android.package-archive");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            // Any exception, for example when no installer activity exists or the provider path is
            // wrong, is only printed. The caller gets no signal that the install did not start.
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true when the package is already installed and closes the dialog. False means a
     * download has started, and its result arrives later through the listener.
     */
    public boolean installIfMissing(){
        boolean exist = isPackageInstalled(context, "com.lptech.microchipdroidipe");
        if (exist == false)
        {
            downloadApk("MicrochipDroid IPE.apk");
        }
        else{
            dismiss();
            cancel();
        }
        return  exist;
    }

    /**
     * getPackageInfo throws NameNotFoundException for an absent package, and that exception is the
     * only case mapped to false.
     */
    public boolean isPackageInstalled(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        try {
            pm.getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
