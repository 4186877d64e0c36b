/*
 * Shows a dialog for entering or choosing a macro or interrupt routine name. The constructor fills
 * in the name from the intent's "macrosName" extra, or shows a hint when that name is empty, then
 * attaches the three buttons and shows the dialog. OK trims the text, adds it once to the shared
 * IoBlockProgrammingFragment.outputNames, returns it to the listener under "macrosName", and
 * closes the dialog. The choose button opens a MacroChooserDialog whose result replaces the text
 * field.
 */
package com.example.fastindustrialdevelopment.IOBlockPart.blockui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.example.fastindustrialdevelopment.IOBlockPart.ManagerView.AddMacrosActivity;
import com.example.fastindustrialdevelopment.IOBlockPart.IoBlockProgrammingFragment;
import com.example.fastindustrialdevelopment.Util.IntentCallback;
import com.example.fastindustrialdevelopment.Util.IntentResultListener;
import com.example.fastindustrialdevelopment.Util.MacroChooserDialog;
import com.grafcetstudio.R;

public class EditMacroDialog extends Dialog implements View.OnClickListener {

    private String macroName;
    private EditText nameEdit;
    private Button okButton, cancelButton, chooseInterruptButton;
    private final Context context;
    private final IntentCallback listener;

    public EditMacroDialog(Context context, Intent intent, IntentCallback listener) {
        super(context);
        this.context = context;
        this.listener = listener;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.dialog_edit_macro_activity);
        this.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        this.getWindow().getAttributes().windowAnimations = R.style.DialogNormlAnimation;

        nameEdit = findViewById(R.id.editText);

        // The intent must carry this extra, because isEmpty is called on it. An empty string
        // leaves the field blank and shows the hint.
        macroName = intent.getStringExtra("macrosName");
        if (!macroName.isEmpty())
            nameEdit.setText(macroName);
        else
            nameEdit.setHint(context.getResources().getString(R.string.interruptRoutineName));
        okButton = findViewById(R.id.button4);
        okButton.setOnClickListener(this);
        cancelButton = findViewById(R.id.button5);
        cancelButton.setOnClickListener(this);
        chooseInterruptButton = findViewById(R.id.buttonChooseInterrupt);
        chooseInterruptButton.setOnClickListener(this);

        // The constructor shows the dialog itself, so callers only need to create it.
        show();
    }

    /**
     * Any failure while hiding the keyboard is swallowed.
     */
    private void hideKeyboard(EditText edit) {
        try {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onClick(View v) {
        if (v == cancelButton) {
            hideKeyboard(nameEdit);
            dismiss();
            cancel();
        } else if (v == okButton) {
            // A blank field gives an empty name, which is still added to the list and returned.
            macroName = nameEdit.getText().toString().trim();

            // The contains check keeps duplicate names out of the shared list.
            if (!IoBlockProgrammingFragment.outputNames.contains(macroName)) {
                IoBlockProgrammingFragment.outputNames.add(macroName);
            }
            Intent result = new Intent();
            result.putExtra("macrosName", macroName);
            listener.onIntent(result);
            hideKeyboard(nameEdit);
            dismiss();
            cancel();
        } else if (v == chooseInterruptButton) {
            Intent interruptsIntent = new Intent(context, AddMacrosActivity.class);
            // macroName changes only on OK, which closes the dialog, so the chooser receives the
            // original extra rather than the text currently typed.
            interruptsIntent.putExtra("macrosName", macroName);
            interruptsIntent.putExtra("title", context.getResources().getString(R.string.chooseinterrupt));
            MacroChooserDialog activity = new MacroChooserDialog(context, interruptsIntent);
            activity.setListener(new IntentResultListener() {
                @Override
                public void onIntentResult(Intent intent) {
                    // The chosen name only replaces the text. The user still has to press OK to
                    // return it.
                    nameEdit.setText(intent.getStringExtra("macrosName"));
                }
            });
            activity.show();
        }


    }

}
