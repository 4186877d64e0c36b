/*
 * Callback that receives the full button state array after a change.
 */
package com.example.fastindustrialdevelopment.Util.CustomView;

public interface ButtonListener {

    void onStatesChanged(boolean[] states);

}
