package com.example.fastindustrialdevelopment.Util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Connectivity-change receiver. GroupActivityList registers itself as the listener; Marker
 * declares no callback, so a change is not forwarded to it.
 */
public class ConnectionChangesReceiver extends BroadcastReceiver {

    public static Marker listener;

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
