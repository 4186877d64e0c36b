/*
 * Declares a single action with no arguments and no result, which implementers supply through
 * perform.
 */
package com.example.fastindustrialdevelopment.IOBlockPart.blockui;

public interface ActionCallback {
    void perform();
}
