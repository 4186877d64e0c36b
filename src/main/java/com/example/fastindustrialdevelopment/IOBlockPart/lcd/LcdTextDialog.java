/*
 * Shows a dialog for editing a display text, a variable format string and an auto-increment flag,
 * fills it from an incoming Intent and returns the edited values through an IntentCallback. The
 * constructor loads the "LCD_TEXT", "variableFormat" and "LCDAutoIncrement" extras into the views
 * and shows itself. On confirm, onClick returns early with the dialog still open when the trimmed
 * text is blank. Otherwise it sends all three values to the callback and falls into the cancel
 * path, which hides the keyboard for both text fields and closes the dialog.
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
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.example.fastindustrialdevelopment.Util.IntentCallback;
import com.grafcetstudio.R;

public class LcdTextDialog extends Dialog implements View.OnClickListener {

    private final Context context;
    private EditText textInput;
    private EditText formatInput;
    private final CheckBox autoIncrementBox;
    private final TextView confirmButton;
    private final TextView cancelButton;
    private final IntentCallback callback;
    private String lastText;

    public LcdTextDialog(Context context, Intent initIntent, IntentCallback callback) {
        super(context);
        this.context = context;
        this.callback = callback;
        // hide tittle
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_edittext_activity);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().getAttributes().windowAnimations = R.style.DialogNormlAnimation;
        setCancelable(false);

        textInput = findViewById(R.id.editText);

        autoIncrementBox = findViewById(R.id.checkboxIsAutoIncrement);

        formatInput =  findViewById(R.id.editTextFormat);

        if(initIntent.hasExtra("LCD_TEXT"))
        {
            String textMsg=initIntent.getStringExtra("LCD_TEXT");
            // A null or empty extra leaves the field as the layout defines it.
            if(textMsg != null && !textMsg.isEmpty())
                textInput.setText(textMsg);
        }

        if(initIntent.hasExtra("variableFormat"))
        {
            String textMsg=initIntent.getStringExtra("variableFormat");
            if(textMsg != null && !textMsg.isEmpty())
                formatInput.setText(textMsg);
        }
        // The checkbox is changed only when the extra is present; without it, the checkbox keeps
        // its layout state.
        if(initIntent.hasExtra("LCDAutoIncrement"))
        {
            boolean isAuto=initIntent.getBooleanExtra("LCDAutoIncrement",false);
            autoIncrementBox.setChecked(isAuto);
        }

        confirmButton = findViewById(R.id.button4);
        confirmButton.setOnClickListener(this);
        cancelButton = findViewById(R.id.button5);
        cancelButton.setOnClickListener(this);

        show();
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
                lastText=textInput.getText().toString().trim();
                // For example, "   " trims to "" and returns here, so no callback is made and the
                // dialog stays open.
                if (lastText.equals("")) return;
                Intent i = new Intent();
                i.putExtra("LCD_TEXT", textInput.getText().toString().trim());
                i.putExtra("variableFormat",formatInput.getText().toString().trim());
                // The flag is sent on every confirm, so the receiver gets it even when the initial
                // Intent did not carry it.
                i.putExtra("LCDAutoIncrement",autoIncrementBox.isChecked());
                callback.onIntent(i);
                // falls through
            case R.id.button5:
                // The checkbox takes no typed input, so only the two text fields need their
                // keyboard hidden.
                hideKeyboard(textInput);
                hideKeyboard(formatInput);
                dismiss();
                cancel();
                break;
        }
    }
}
