/*
 * Single no-argument callback interface, invoked through onDismiss.
 */
package com.example.fastindustrialdevelopment.Util;

public interface DismissListener {
    void onDismiss();
}
