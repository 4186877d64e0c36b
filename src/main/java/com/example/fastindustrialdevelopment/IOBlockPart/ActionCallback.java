/*
 * Single no-argument callback, onAction, that implementers run when notified.
 */
package com.example.fastindustrialdevelopment.IOBlockPart;

public interface ActionCallback {
    public void onAction();
}
