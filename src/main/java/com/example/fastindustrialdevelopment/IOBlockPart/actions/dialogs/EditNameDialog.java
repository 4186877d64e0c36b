/*
 * Asks for one name and returns it to an IntentCallback under the "name" extra. A "name" extra on
 * the given intent presets the text. A "title" extra replaces the title and also sets an
 * ADC-variable hint. The dialog shows itself from the constructor.
 */
package com.example.fastindustrialdevelopment.IOBlockPart.actions.dialogs;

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

import com.example.fastindustrialdevelopment.Util.IntentCallback;
import com.grafcetstudio.R;

public
class                        EditNameDialog    extends Dialog implements View.OnClickListener {



    private final Button okButton;
    private final Button cancelButton;
    private String name = "";

    private final EditText nameField;

    private final Context context;

    private final IntentCallback listener;

    public EditNameDialog(Context context, final Intent intent, final IntentCallback listener) {
        super(context);
        this.context = context;
        this.listener = listener;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_edit_activity);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().getAttributes().windowAnimations = R.style.DialogNormlAnimation;
        nameField = findViewById(R.id.editText);
        TextView title = findViewById(R.id.title);
        if(intent.hasExtra("name"))
            name= intent.getStringExtra("name");

        // An empty preset leaves the field blank so its hint stays visible.
        if(!name.isEmpty())
        nameField.setText(name);

        if(intent.hasExtra("title")) {
            title.setText("" + intent.getStringExtra("title"));
            nameField.setHint(context.getResources().getString(R.string.adcVariable));
            }
        okButton =findViewById(R.id.button4);
        okButton.setOnClickListener(this);
        cancelButton =findViewById(R.id.button5);
        cancelButton.setOnClickListener(this);
        show();
    }

    /**
     * Closes the soft keyboard before the dialog goes away. Any exception thrown while doing so is
     * ignored.
     */
    private void hideKeyboard(EditText edit){
        try{
                ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(edit.getWindowToken(), 0);

        }
        catch (Exception e){}
    }

    @Override
    public void onClick(View v) {
        // OK sends the trimmed text, which may be empty, and then falls through to cancel's steps.
        // So both buttons hide the keyboard and close the dialog, but only OK calls the listener.
        switch (v.getId()) {
            case R.id.button4:
                name =nameField.getText().toString().trim();
                Intent intent=new Intent();
                intent.putExtra("name",name);
                listener.onIntent(intent);

            case R.id.button5:
                hideKeyboard(nameField);
                dismiss();
                cancel();
                break;
        }
    }
}
