/*
 * Screen with two buttons that closes itself with RESULT_OK and the extra "target" set to "ASM" or
 * "arduino", depending on which button was tapped.
 */
package com.example.fastindustrialdevelopment.Util;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.grafcetstudio.R;

/**
 * Asks which code the generated program is shown as and returns it as extra "target": "ASM"
 * (PIC assembly) or "arduino".
 */
public class ChooserCodeDeviceTarget extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chooser_code_device_target);
        findViewById(R.id.buttonAsm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                returnTarget("ASM");
            }
        });
        findViewById(R.id.buttonArduino).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                returnTarget("arduino");
            }
        });
    }

    /**
     * Both buttons end here. The result is set before finish() so that the caller receives
     * RESULT_OK with the extra. Leaving with the back button gives Android's default
     * RESULT_CANCELED and no "target".
     */
    private void returnTarget(String target) {
        Intent result = new Intent();
        result.putExtra("target", target);
        setResult(RESULT_OK, result);
        finish();
    }
}
