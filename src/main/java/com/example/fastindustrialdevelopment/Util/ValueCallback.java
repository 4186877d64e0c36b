/*
 * Receives the string value a user selected.
 */
package com.example.fastindustrialdevelopment.Util;

public interface ValueCallback {
    public void onValueSelected(String value);
}
