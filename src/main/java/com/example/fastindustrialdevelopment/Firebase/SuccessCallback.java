/*
 * Callback reporting a boolean outcome, used by FirestoreDataStore for writes and messages.
 */
package com.example.fastindustrialdevelopment.Firebase;

public interface SuccessCallback {
    void onSuccessResult(boolean success);
}
