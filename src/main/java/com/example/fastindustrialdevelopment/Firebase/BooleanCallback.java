/*
 * Single-method callback reporting whether an asynchronous operation succeeded.
 */
package com.example.fastindustrialdevelopment.Firebase;

public interface BooleanCallback {
    void onResult(boolean success);
}
