/*
 * Receives the true or false answer of a confirmation dialog.
 */
package com.example.fastindustrialdevelopment.Util;

public interface ConfirmListener {
    public void onConfirmed(boolean confirm);
}
