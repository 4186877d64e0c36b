/*
 * Shows a pin editor dialog for a parallel display block with seven pin fields, a text field and a
 * two-way type choice. It fills them from an incoming Intent and returns the edited values through
 * an IntentCallback. The constructor binds the views, copies the "LCD_PIN_Assignment" map into the
 * fields in a fixed order, loads "LCD_TEXT" and the "LCD_TYPE" flag, and shows itself. On confirm,
 * onClick reads the seven fields back into pinAssignment under the same keys and adds the text and
 * type to a new Intent for the callback. It then falls into the cancel path, which hides the
 * keyboards and closes the dialog.
 */
package com.example.fastindustrialdevelopment.IOBlockPart.lcd;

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

public class Lcd16x2PinsDialog extends Dialog implements View.OnClickListener {

    private final Context context;
    private EditText textInput;
    /**
     * Slots 0 to 2 hold the RS, RW and EN fields and slots 3 to 6 hold DATA4 to DATA7; the
     * constructor, onClick and hideKeyboards all depend on this order and on the length of seven.
     */
    private EditText pinInputs[] = new EditText[7];
    private final TextView confirmButton;
    private final TextView cancelButton;
    /**
     * Replaced by the Intent's map when that extra exists; confirm overwrites all seven keys in
     * whichever map it holds, and any other keys in that map are sent back unchanged.
     */
    public HashMap<String, String> pinAssignment = new HashMap<String, String>();
    private final IntentCallback callback;
    private String pinsText;
    private final RadioButton typeRadioOn;
    private final RadioButton typeRadioOff;

    public Lcd16x2PinsDialog(Context context, Intent initIntent, IntentCallback callback) {
        super(context);
        this.context = context;
        this.callback = callback;
        // hide tittle
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.use_lcd16_2_pins_activity);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().getAttributes().windowAnimations = R.style.DialogNormlAnimation;
        setCancelable(false);

        textInput = findViewById(R.id.editText);

        confirmButton = findViewById(R.id.button4);
        confirmButton.setOnClickListener(this);

        cancelButton = findViewById(R.id.button5);
        cancelButton.setOnClickListener(this);

        // textInput is bound before this call, so the keyboard hiding done inside it also covers
        // the text field.
        bindPinInputs();


        if (initIntent.hasExtra("LCD_PIN_Assignment")) {
            pinAssignment = (HashMap<String, String>) initIntent.getSerializableExtra("LCD_PIN_Assignment");

            // A key missing from the map yields null, and setText with null leaves that field
            // empty.
            pinInputs[0].setText(pinAssignment.get("LCD_RS"));
            pinInputs[1].setText(pinAssignment.get("LCD_RW"));
            pinInputs[2].setText(pinAssignment.get("LCD_EN"));

            pinInputs[3].setText(pinAssignment.get("LCD_DATA4"));
            pinInputs[4].setText(pinAssignment.get("LCD_DATA5"));
            pinInputs[5].setText(pinAssignment.get("LCD_DATA6"));
            pinInputs[6].setText(pinAssignment.get("LCD_DATA7"));
        }

        if (initIntent.hasExtra("LCD_TEXT")) {
            textInput.setText(initIntent.getStringExtra("LCD_TEXT"));
        }

        typeRadioOn = findViewById(R.id.radioButton1);
        typeRadioOff = findViewById(R.id.radioButton2);
        // A missing "LCD_TYPE" extra defaults to false, which checks the second radio button; both
        // buttons are set explicitly so exactly one starts checked.
        if (initIntent.getBooleanExtra("LCD_TYPE", false)) {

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
        pinInputs[2] = findViewById(R.id.in2);
        pinInputs[3] = findViewById(R.id.in3);
        pinInputs[4] = findViewById(R.id.in4);
        pinInputs[5] = findViewById(R.id.in5);
        pinInputs[6] = findViewById(R.id.in6);
        hideKeyboards();
    }

    private void hideKeyboards() {
        for (int i = 0; i < 7; i++)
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
                // Each field is trimmed before it is stored, for example " PIN_B3 " in the first
                // field becomes "PIN_B3" under "LCD_RS".
                pinAssignment.put("LCD_RS", readText(pinInputs[0]));
                pinAssignment.put("LCD_RW", readText(pinInputs[1]));
                pinAssignment.put("LCD_EN", readText(pinInputs[2]));

                pinAssignment.put("LCD_DATA4", readText(pinInputs[3]));
                pinAssignment.put("LCD_DATA5", readText(pinInputs[4]));
                pinAssignment.put("LCD_DATA6", readText(pinInputs[5]));
                pinAssignment.put("LCD_DATA7", readText(pinInputs[6]));

                // The text may be empty here, because this confirm path does not check for blank
                // input.
                pinsText = textInput.getText().toString().trim();
                Intent i = new Intent();
                i.putExtra("LCD_TEXT", pinsText);
                i.putExtra("LCD_PIN_Assignment", pinAssignment);

                i.putExtra("LCD_TYPE", typeRadioOn.isChecked());

                callback.onIntent(i);
                // falls through
            case R.id.button5:
                // Covers all eight fields, the seven pin fields and the text field.
                hideKeyboards();
                dismiss();
                cancel();
                break;
        }
    }
}
