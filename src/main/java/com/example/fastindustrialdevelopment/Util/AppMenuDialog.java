/*
 * A popup menu, anchored top right, that shows itself when built and offers a PC or mobile mode
 * switch and a wire-visibility toggle for simulation. Its labels mirror shared static state:
 * hideWire in this class and ScreenOrientationHelper.orientation. Switching mode asks for
 * confirmation through DialogHelper. On yes, it writes the opposite orientation code to the
 * internal file "data8.encrypted", finishes the activity and sends the user to the home screen.
 * The new mode only takes effect when ScreenOrientationHelper.lockOrientation reads that file at
 * the next start. The theme and grid entries do nothing when clicked.
 */
package com.example.fastindustrialdevelopment.Util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.example.fastindustrialdevelopment.FileManager.StorageHelper;
import com.grafcetstudio.R;

public class AppMenuDialog extends Dialog implements View.OnClickListener {

    private final TextView switchToPcView;
    private final TextView themeView;
    private final TextView gridView;
    private final TextView hideWireView;
    private final Context context;
    private final Activity activity;

    /**
     * Static, so the value is shared by every menu instance for the life of the process. This
     * class only toggles it and keeps the label in step with it.
     */
    public static boolean hideWire = false;

    public AppMenuDialog(Context context, Activity activity) {
        super(context);
        this.context = context;
        this.activity = activity;
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.app_menu_dialog);
        this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        this.getWindow().getAttributes().windowAnimations = R.style.DialogNormlAnimation;
        this.getWindow().getAttributes().gravity= Gravity.TOP | Gravity.RIGHT;

        switchToPcView = findViewById(R.id.switchtopc);
        switchToPcView.setOnClickListener(this);

        themeView = findViewById(R.id.theme);
        themeView.setOnClickListener(this);
        gridView = findViewById(R.id.grid);
        gridView.setOnClickListener(this);
        hideWireView = findViewById(R.id.hideWire);
        hideWireView.setOnClickListener(this);

        // Each label names the action the next tap would perform. While wires are hidden, the
        // entry offers to show them.
        if (hideWire){
            hideWireView.setText(context.getResources().getString(R.string.ShowWireOnSimulation));
        }
        else{
            hideWireView.setText(context.getResources().getString(R.string.HideWireOnSimulation));
        }

        // Change mode title
        int targetMode = ScreenOrientationHelper.orientation;
        // When the current orientation is portrait, the label offers PC mode. Any other value,
        // such as FULL_USER, offers mobile mode.
        if (targetMode == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
        {
            switchToPcView.setText(context.getResources().getString(R.string.SwitchtoPCMODE));
        }
        else{
            switchToPcView.setText(context.getResources().getString(R.string.SwitchtoMOBILEMODE));
        }

        show();
    }

    /**
     * Writes the opposite of the current mode: portrait becomes FULL_USER, and anything else
     * becomes PORTRAIT. ScreenOrientationHelper.orientation is not changed here, so the running
     * process keeps its mode until restart. Answering no leaves everything unchanged.
     */
    public void switchModeAndRestart(){
        if (ScreenOrientationHelper.orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
        {
            new DialogHelper(activity).showConfirmDialog(activity, activity.getResources().getString(R.string.Restart), activity.getResources().getString(R.string.Restartyourapptoappliedmodification), new ConfirmListener() {
                @Override
                public void onConfirmed(boolean isYes) {
                    if (isYes){
                        // The code is stored as a decimal string because lockOrientation reads it
                        // back with Integer.parseInt.
                        StorageHelper.writeInternalFile(activity, String.valueOf(ActivityInfo.SCREEN_ORIENTATION_FULL_USER),"data8.encrypted");
                        dismiss();
                        // The activity is finished, not recreated, so the new orientation applies
                        // only after a fresh launch reads the stored value.
                        activity.finish();
                        Intent intent = new Intent(Intent.ACTION_MAIN);
                        intent.addCategory(Intent.CATEGORY_HOME);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        activity.startActivity(intent);
                    }
                }
            });
        }
        else{
            new DialogHelper(activity).showConfirmDialog(activity, activity.getResources().getString(R.string.Restart), activity.getResources().getString(R.string.Restartyourapptoappliedmodification), new ConfirmListener() {
                @Override
                public void onConfirmed(boolean isYes) {
                    if (isYes){
                        StorageHelper.writeInternalFile(activity, String.valueOf(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT),"data8.encrypted");
                        dismiss();
                        activity.finish();
                        Intent intent = new Intent(Intent.ACTION_MAIN);
                        intent.addCategory(Intent.CATEGORY_HOME);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        activity.startActivity(intent);
                    }
                }
            });
        }

    }

    @Override
    public void onClick(View v) {
        // Views are matched by reference against the fields captured in the constructor.
        if (v == switchToPcView){
            switchModeAndRestart();
        }
        else if (v == themeView){

        }
        else if (v == gridView){

        }
        else if (v == hideWireView){
            // The flag and the label flip together, so the label always offers the opposite of the
            // current state.
            if (hideWire == true)
            {
                hideWireView.setText(context.getResources().getString(R.string.HideWireOnSimulation));
                hideWire = false;
            }
            else{
                hideWireView.setText(context.getResources().getString(R.string.ShowWireOnSimulation));
                hideWire = true;
            }
        }
    }
}
