/*
 * Callback that hands one selected integer index to its implementer.
 */
package com.example.fastindustrialdevelopment.IOBlockPart.callbacks;

public interface IndexCallback {
    void onIndexSelected(int index);
}
