/*
 * Receives the Intent a dialog builds as its result.
 */
package com.example.fastindustrialdevelopment.Util;

import android.content.Intent;

public interface IntentResultListener {
    public void onIntentResult(Intent intent);
}
