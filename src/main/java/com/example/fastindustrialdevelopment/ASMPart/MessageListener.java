/*
 * Callback that takes one line of text.
 */
package com.example.fastindustrialdevelopment.ASMPart;

public interface MessageListener {
    void onMessage(String s);
}
