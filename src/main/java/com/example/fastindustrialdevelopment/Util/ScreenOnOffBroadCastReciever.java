/*
 * Pauses and resumes the simulation across screen off and on by toggling the static
 * RunFragment.buildSucceeded flag. Screen-off clears the flag only if it was set, and records the
 * pause in wasScreenOff. The next screen-on restores the flag and shows a "Simulation resume"
 * alert. A screen-on with no recorded pause does nothing.
 */
package com.example.fastindustrialdevelopment.Util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.example.fastindustrialdevelopment.SimulationPart.RunFragment;

public class ScreenOnOffBroadCastReciever extends BroadcastReceiver {

    /**
     * This is per-instance state, so the same registered receiver instance must receive both the
     * off and the on broadcasts.
     */
    private boolean wasScreenOff;

    private void showDialog(Context context, String title, String msg){
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(msg);
        builder.create().show();
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
            if (RunFragment.buildSucceeded){
                RunFragment.buildSucceeded = false;
                wasScreenOff = true;
            }

        } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON) && wasScreenOff) {
            RunFragment.buildSucceeded = true;
            wasScreenOff = false;
            showDialog(context, "State:", "Simulation resume");

        }
    }

}
