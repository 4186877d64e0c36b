/*
 * Callback told whether saving a project document succeeded.
 */
package com.example.fastindustrialdevelopment.Firebase;

public interface SaveCallback {
    void onSaved(boolean success);
}
