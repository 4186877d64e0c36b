/*
 * Callback signalled when an operation finishes, carrying no result.
 */
package com.example.fastindustrialdevelopment.Firebase;

public interface CompletionCallback {
    void onComplete();
}
