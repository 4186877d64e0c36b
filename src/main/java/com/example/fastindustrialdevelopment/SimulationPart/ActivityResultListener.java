/*
 * Declares a callback receiving Android's activity result: request code, result code and returned
 * Intent.
 */
package com.example.fastindustrialdevelopment.SimulationPart;

import android.content.Intent;

public interface ActivityResultListener {
    void onActivityResult(int requestCode, int resultCode, Intent data);
}
