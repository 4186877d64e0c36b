/*
 * Hands a result Intent back to whoever requested it.
 */
package com.example.fastindustrialdevelopment.Util;

import android.content.Intent;

public interface IntentCallback{
    public void onIntent(Intent data);
}
