/*
 * Pairs two successive "connect" bundles into one wire: the first stores its point and bundle, and
 * the second draws a wire on the RunSurface and hands both bundles to the static pendingFirst and
 * pendingSecond savers. The constructor publishes the instance as the static connectionListener,
 * and both pending savers must be set before the second bundle arrives.
 */
package com.example.fastindustrialdevelopment.SimulationPart;

import android.content.Context;
import android.os.Bundle;

import app.callbacks.BundleListener;
import app.callbacks.StateSaver;

import com.example.fastindustrialdevelopment.SimulationPart.synoptic.WireView;

public class ConnectionHandler implements BundleListener {
    private RunSurface surface;
    private Bundle savedBundle;
    private float startX, startY;
    public boolean connecting = false;
    public static BundleListener connectionListener;
    public static WireView wireManager;
    public static StateSaver pendingFirst;
    public static StateSaver pendingSecond;

    public ConnectionHandler(Context context, RunSurface s){
        // init Variables
       surface = s;
       // init BundleListener
        connectionListener = this;
    }

    @Override
    public void onBundle(Bundle bundle) {
        // process action type
         String action = bundle.getString("action");
         float x = bundle.getFloat("x");
         float y = bundle.getFloat("y");
        if(action.equals("connect")){
            if(connecting){
                surface.addAssetWire(startX, startY, x, y);
                // The first bundle's normalDirection flag, false when absent, picks the order:
                // true sends the starting bundle to pendingFirst, otherwise it goes to
                // pendingSecond.
                if(savedBundle.getBoolean("normalDirection", false)){
                    pendingSecond.onSave(bundle);
                    pendingFirst.onSave(savedBundle);
                }else{
                    pendingSecond.onSave(savedBundle);
                    pendingFirst.onSave(bundle);
                }
                pendingFirst = null;
                pendingSecond = null;
                connecting = false;
            }else{
                startX = x;
                startY = y;
                savedBundle = bundle;
                // start connection
                connecting = true;
            }
        }

    }



}
