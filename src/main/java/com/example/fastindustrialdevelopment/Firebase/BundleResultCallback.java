/*
 * Callback delivering a success flag together with a Bundle of result data.
 */
package com.example.fastindustrialdevelopment.Firebase;

import android.os.Bundle;

public interface BundleResultCallback {
    void onBundleResult(boolean success, Bundle data);
}
