/*
 * Helpers that act through a stored Context: one copies plain text to the clipboard, the other
 * launches an installed app by package name or opens its store page.
 */
package com.example.fastindustrialdevelopment.Util.About;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.ClipboardManager;

public class AppActions {
    private final Context context;

    public AppActions(Context context) {
        this.context = context;
    }

    public void copyText(String string) {
        // Below Honeycomb only the older text-only clipboard is used; from Honeycomb on, the text
        // goes in as a ClipData labelled "Copied Text".
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            ClipboardManager clipboardManager = (ClipboardManager) context
                    .getSystemService(Context.CLIPBOARD_SERVICE);
            clipboardManager.setText(string);
        } else {
            android.content.ClipboardManager clipboardManager = (android.content.ClipboardManager) context
                    .getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clipData = ClipData.newPlainText("Copied Text", string);
            clipboardManager.setPrimaryClip(clipData);
        }
    }

    public void openAppOrStore(String packageName) {
        Intent intent;
        intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent != null) {
            // NEW_TASK is set on both paths because the stored Context may not be an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        } else {
            intent = new Intent(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(Uri.parse("market://details?id=" + packageName));
        }
        context.startActivity(intent);
    }
}
