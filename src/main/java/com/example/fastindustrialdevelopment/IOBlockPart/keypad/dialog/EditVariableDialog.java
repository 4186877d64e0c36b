/*
 * Shows a modal dialog for naming a keypad variable, pre-filled from the incoming intent, and
 * reports the trimmed name back through the callback. The constructor builds and shows the dialog
 * itself, so callers only construct it. Confirming with a non-blank name first clears the two
 * registry entries derived from the previous name, then hands the result over and falls into the
 * shared close path; cancelling only closes.
 */
package com.example.fastindustrialdevelopment.IOBlockPart.keypad.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.example.fastindustrialdevelopment.IOBlockPart.assembly.MacroRegistry;
import com.example.fastindustrialdevelopment.Util.IntentCallback;
import com.grafcetstudio.R;

public class EditVariableDialog extends Dialog implements android.view.View.OnClickListener {
    private final Context context;
    private final TextView confirmButton;
    private final TextView cancelButton;
    private final IntentCallback resultListener;
    private EditText nameInput;

    private String variableName;
    /**
     * Set only when the incoming name was non-empty; null means a new variable, so confirming
     * touches no registry entries.
     */
    private String originalName;

    public EditVariableDialog(Context context, Intent intent, IntentCallback intentCallback) {
        super(context);
        this.context = context;
        this.resultListener = intentCallback;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_editvar_key_activity);
        getWindow().setBackgroundDrawable(new ColorDrawable(0));
        getWindow().getAttributes().windowAnimations = R.style.DialogNormlAnimation;
        // With back-press and outside touches disabled, the two buttons are the only way to close
        // the dialog.
        setCancelable(false);
        this.nameInput = findViewById(R.id.editText);
        TextView titleTextView = findViewById(R.id.title);
        titleTextView.setText(getContext().getResources().getString(R.string.variables_name));
        titleTextView.setHint("variable");
        if (intent.hasExtra("keypad16VariableName")) {
            String name = intent.getStringExtra("keypad16VariableName");
            if (name != null && !name.isEmpty()) {
                nameInput.setText(name);
                // For an existing name "speed", the names "speed1" and "speed2" are removed from
                // MacroRegistry only when the dialog is confirmed.
                this.originalName = name;
            }
        }
        this.confirmButton = findViewById(R.id.button4);
        this.confirmButton.setOnClickListener(this);
        this.cancelButton = findViewById(R.id.button5);
        this.cancelButton.setOnClickListener(this);
        show();
    }

    /**
     * Any exception from the input method service is swallowed so that hiding the keyboard never
     * stops the dialog from closing.
     */
    private void hideKeyboard(EditText editText) {
        try {
            InputMethodManager inputMethodManager = (InputMethodManager) this.context.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        } catch (Exception e) {
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.button4:
                this.variableName = nameInput.getText().toString().trim();
                // A blank or whitespace-only name leaves the dialog open and sends nothing; for
                // example "  " trims to "" and returns here.
                if(this.variableName.equals("")) return;
                // Removal happens even when the confirmed name equals the original one.
                if (this.originalName != null) {
                    MacroRegistry.removeName(this.originalName + "1");
                    MacroRegistry.removeName(this.originalName + "2");
                }
                Intent intent = new Intent();
                intent.putExtra("keypad16VariableName", nameInput.getText().toString().trim());
                resultListener.onIntent(intent);
                // falls through to close the dialog
            case R.id.button5:
                hideKeyboard(nameInput);
                dismiss();
                cancel();
            default:
        }
    }

}
