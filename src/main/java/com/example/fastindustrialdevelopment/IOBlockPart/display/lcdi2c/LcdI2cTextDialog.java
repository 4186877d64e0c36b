/*
 * Shows a dialog for editing a display text and a variable format string, fills it from an
 * incoming Intent and returns the edited values through an IntentCallback. The constructor loads
 * the "LCD_TEXT" and "variableFormat" extras into the two fields and shows itself. On confirm,
 * onClick returns early with the dialog still open when the text is blank. Otherwise it sends both
 * trimmed values in a new Intent to the callback and falls into the cancel path, which hides the
 * keyboard and closes the dialog.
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
import android.widget.TextView;

import com.example.fastindustrialdevelopment.Util.IntentCallback;
import com.grafcetstudio.R;

public class LcdI2cTextDialog extends Dialog implements View.OnClickListener {

    private final Context context;
    private EditText textInput;
    private EditText formatInput;
    private final TextView confirmButton;
    private final TextView cancelButton;
    private final IntentCallback callback;
    private String lastText;

    public LcdI2cTextDialog(Context context, Intent initIntent, IntentCallback callback) {
        super(context);
        this.context = context;
        this.callback = callback;
        // hide tittle
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_edittext_activity);
        Window window = getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.getAttributes().windowAnimations = R.style.DialogNormlAnimation;
        // With cancelling turned off, the back key and outside touches leave the dialog open, so
        // only the buttons close it.
        setCancelable(false);
        textInput = findViewById(R.id.editText);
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
        if(initIntent.hasExtra("LCDAutoIncrement"))
        {
            initIntent.getBooleanExtra("LCDAutoIncrement",false);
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
                // For example, input of three spaces trims to "" and returns here, so no callback
                // is made and the user must enter text or press cancel.
                if (lastText.equals("")) return;
                Intent i = new Intent();
                // The text is read and trimmed again instead of reusing lastText, which gives the
                // same value here.
                i.putExtra("LCD_TEXT", textInput.getText().toString().trim());
                i.putExtra("variableFormat",formatInput.getText().toString().trim());
                callback.onIntent(i);
                // falls through
            case R.id.button5:
                // hideKeyboard swallows any exception from the keyboard service or the window
                // token, so closing goes ahead regardless.
                hideKeyboard(textInput);
                hideKeyboard(formatInput);
                dismiss();
                cancel();
                break;
        }
    }
}
