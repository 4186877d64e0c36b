/*
 * Declares one no-argument refresh() callback that implementing classes supply; it holds no state.
 */
package com.example.fastindustrialdevelopment.IOBlockPart.block;

public interface Refreshable {
    void refresh();
}
