/*
 * Asks for a new project name in a dialog that shows itself when built, with the field prefilled
 * from a default string resource. Confirm trims the input and accepts it only if
 * EquationParser.isWordOrSpaces approves. An accepted name goes into an Intent extra named
 * "projectName", which is passed to the IntentCallback before the keyboard is hidden and the
 * dialog closed. A rejected name shows a toast and leaves the dialog open for correction. Cancel
 * closes the dialog without calling the listener.
 */
package com.example.fastindustrialdevelopment.Util;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.grafcetstudio.R;

public class NewProjectDialog  extends Dialog implements View.OnClickListener {

    private final TextView titleView;
    private final EditText nameInput;
    private final Button confirmButton;
    private final Button cancelButton;
    private final Context context;
    /**
     * Holds the trimmed text from the latest confirm attempt, including rejected ones.
     */
    private String projectName;
    private final IntentCallback listener;

    public NewProjectDialog(Context context, IntentCallback listener) {
        super(context);
        this.context = context;
        this.listener = listener;
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.edittext_dialog_activity);
        this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        this.getWindow().getAttributes().windowAnimations = R.style.DialogNormlAnimation;

        nameInput = findViewById(R.id.editText);

        titleView = findViewById(R.id.title);
        titleView.setText(context.getResources().getString(R.string.NewProjet));

        nameInput.setText(context.getResources().getString(R.string.no_title));

        confirmButton = findViewById(R.id.button4);
        confirmButton.setOnClickListener(this);

        cancelButton = findViewById(R.id.button5);
        cancelButton.setOnClickListener(this);

        show();
    }
    /**
     * Hiding the keyboard is best effort: any exception, such as a missing input service, is
     * ignored.
     */
    private void hideKeyboard(EditText editText){
        try {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
        catch (Exception ignored){

        }
    }

    @Override
    public void onClick(View v) {
        if (v == cancelButton){
            hideKeyboard(nameInput);
            dismiss();
            cancel();
        }
        else if (v == confirmButton){
            // Surrounding spaces are removed before validation. For example, "  Tank  " is checked
            // and sent as "Tank".
            projectName = nameInput.getText().toString().trim();
            if (EquationParser.isWordOrSpaces(projectName)){
                Intent intent = new Intent();
                intent.putExtra("projectName", projectName);
                // The listener runs while the dialog is still showing, because closing happens
                // only after it returns.
                listener.onIntent(intent);
                hideKeyboard(nameInput);
                dismiss();
                cancel();
            }
            else{
                Toast.makeText(context, context.getResources().getString(R.string.ErrorMakesurenameiscorrectcharacter), Toast.LENGTH_LONG).show();
            }


        }
    }
}
