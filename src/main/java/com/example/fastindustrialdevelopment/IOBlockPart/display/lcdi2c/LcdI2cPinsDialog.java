/*
 * Shows a two-field pin editor dialog for an I2C display block, fills it from an incoming Intent
 * and returns the edited values through an IntentCallback. The constructor builds the window and
 * binds the views. It then copies the "LCD_I2C_PIN_Assignment" map, the "LCD_I2C_TEXT" string and
 * the "LCD_I2C_TYPE" flag into the views and calls show(), so constructing the object is enough to
 * display it. On confirm, onClick writes the two trimmed pin fields into pinAssignment under "SDA"
 * and "SCL" and sends everything in a new Intent to the callback. It then falls into the cancel
 * path, which hides the keyboards and closes the dialog.
 */
package com.example.fastindustrialdevelopment.IOBlockPart.display.lcdi2c;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.example.fastindustrialdevelopment.Util.IntentCallback;
import com.grafcetstudio.R;

import java.util.HashMap;

public class LcdI2cPinsDialog extends Dialog implements View.OnClickListener {

    private final Context context;
    private EditText textInput;
    /**
     * Index 0 holds the SDA field and index 1 the SCL field, and hideKeyboards loops over exactly
     * these two slots.
     */
    private EditText pinInputs[] = new EditText[2];
    private final TextView confirmButton;
    private final TextView cancelButton;
    /**
     * Starts empty and is replaced by the map from the incoming Intent when that extra exists;
     * confirm writes both keys into whichever map it holds before sending it.
     */
    public HashMap<String, String> pinAssignment = new HashMap<String, String>();
    private final IntentCallback callback;
    private String pinsText;
    private final RadioButton typeRadioOn;
    private final RadioButton typeRadioOff;

    public LcdI2cPinsDialog(Context context, Intent initIntent, IntentCallback callback) {
        super(context);
        this.context = context;
        this.callback = callback;
        // hide tittle
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.use_lcd_i2c_pins_activity);
        Window window = getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.getAttributes().windowAnimations = R.style.DialogNormlAnimation;
        // The back key and touches outside do not close the dialog, so it ends only through the
        // two buttons.
        setCancelable(false);
        textInput = findViewById(R.id.editText);
        typeRadioOn = findViewById(R.id.radioButton1);
        typeRadioOff = findViewById(R.id.radioButton2);
        confirmButton = findViewById(R.id.button4);
        confirmButton.setOnClickListener(this);
        cancelButton = findViewById(R.id.button5);
        cancelButton.setOnClickListener(this);
        bindPinInputs();

        if (initIntent.hasExtra("LCD_I2C_PIN_Assignment")) {
            pinAssignment = (HashMap<String, String>) initIntent.getSerializableExtra("LCD_I2C_PIN_Assignment");
            // If the extra yields null, the get calls throw NullPointerException, and the catch
            // below replaces the map with the default.
            try {
                pinInputs[0].setText(pinAssignment.get("SDA"));
                pinInputs[1].setText(pinAssignment.get("SCL"));
            } catch (NullPointerException nullPointerException) {
                // no stored assignment: fall back to default pins
                pinAssignment = new HashMap<String, String>();
                pinAssignment.put("SDA", "PIN_D0");
                pinAssignment.put("SCL", "PIN_D1");
            }
        }

        if (initIntent.hasExtra("LCD_I2C_TEXT")) {
            textInput.setText(initIntent.getStringExtra("LCD_I2C_TEXT"));
        }

        // A missing "LCD_I2C_TYPE" extra defaults to false, which checks the second radio button;
        // both buttons are set explicitly so exactly one starts checked.
        if (initIntent.getBooleanExtra("LCD_I2C_TYPE", false)) {
            typeRadioOn.setChecked(true);
            typeRadioOff.setChecked(false);
        } else {
            typeRadioOn.setChecked(false);
            typeRadioOff.setChecked(true);
        }

        show();
    }

    /**
     * Returns the trimmed field text, or null if reading it throws, so a pin value stored in the
     * map can be null.
     */
    private String readText(EditText editText) {
        String tVal = null;
        try {
            tVal = editText.getText().toString().trim();
        } catch (Exception exception) {
        }
        return tVal;
    }

    private void bindPinInputs() {
        pinInputs[0] = findViewById(R.id.in0);
        pinInputs[1] = findViewById(R.id.in1);
        // textInput is bound before bindPinInputs runs, so this call reaches all three fields.
        hideKeyboards();
    }

    private void hideKeyboards() {
        for (int i = 0; i < 2; i++)
            hideKeyboard(pinInputs[i]);

        hideKeyboard(textInput);
    }

    private void hideKeyboard(EditText editText) {
        try {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        } catch (Exception e) {
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button4:
                // Each value is trimmed first, for example a field holding " PIN_D2 " is stored as
                // "PIN_D2" under "SDA".
                pinAssignment.put("SDA", readText(pinInputs[0]));
                pinAssignment.put("SCL", readText(pinInputs[1]));
                pinsText = textInput.getText().toString().trim();
                Intent i = new Intent();
                i.putExtra("LCD_I2C_TEXT", pinsText);
                i.putExtra("LCD_I2C_TYPE", typeRadioOn.isChecked());
                i.putExtra("LCD_I2C_PIN_Assignment", pinAssignment);
                callback.onIntent(i);
                // falls through
            case R.id.button5:
                hideKeyboards();
                dismiss();
                cancel();
                break;
        }
    }
}
