/*
 * Callback that receives output text as a whole StringBuffer.
 */
package com.example.fastindustrialdevelopment.ASMPart;

public interface OutputListener {
    void onOutput(StringBuffer message);
}
