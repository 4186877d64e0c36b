/*
 * Callback with separate methods for a successful and a failed outcome.
 */
package com.example.fastindustrialdevelopment.Firebase;

public interface SimpleCallback {
    void onSuccess();
    void onFailure();
}
