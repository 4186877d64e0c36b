/*
 * Callback with no arguments, signalled through onComplete when an action has finished.
 */
package com.example.fastindustrialdevelopment.Util;

interface ActionCallback {
    public void onComplete();
}
