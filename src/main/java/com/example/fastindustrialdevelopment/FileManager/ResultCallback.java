/*
 * Receives a string result and a success flag from storage lookups.
 */
package com.example.fastindustrialdevelopment.FileManager;

public interface ResultCallback {
    void onResult(String result, boolean success);
}
