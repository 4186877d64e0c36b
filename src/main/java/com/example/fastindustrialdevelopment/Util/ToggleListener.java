/*
 * Notified with the new on or off state after a toggle.
 */
package com.example.fastindustrialdevelopment.Util;

public interface ToggleListener {

    public void onToggled(boolean enabled);

}
