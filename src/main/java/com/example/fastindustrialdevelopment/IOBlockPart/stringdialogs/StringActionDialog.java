/*
 * Edits the settings of one string object in a dialog that shows itself from its constructor. The
 * constructor copies a map of string values from the intent extra "stringObjectValue" into seven
 * text fields and three checkboxes. Each checkbox enables or disables its own group of fields. On
 * OK the trimmed texts and checkbox states are written back into that map under the same keys and
 * returned through the IntentCallback. Both OK and Cancel close the dialog.
 */
package com.example.fastindustrialdevelopment.IOBlockPart.stringdialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.example.fastindustrialdevelopment.Util.IntentCallback;
import com.grafcetstudio.R;

import java.util.HashMap;

public class StringActionDialog extends Dialog implements View.OnClickListener {

    private final TextView okButton;
    private final TextView cancelButton;
    private final IntentCallback callback;
    private EditText nameField;
    private EditText stringMatch1Field;
    private EditText stringMatch2Field;
    private EditText matchResultField;
    private EditText clearingField;
    private EditText settingString1Field;
    private EditText settingString2Field;
    private CheckBox matchCheckBox;
    private CheckBox clearCheckBox;
    private CheckBox setCheckBox;

    /**
     * Holds the loaded values, and the same map is filled and returned on OK, so keys this dialog
     * doesn't edit stay in the returned map.
     */
    public HashMap<String, String> values = new HashMap<>();


    public StringActionDialog(Context context, Intent intent, IntentCallback callback) {
        super(context);
        this.callback = callback;
        // requestWindowFeature has to run before setContentView, because Android rejects window
        // features once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.string_action_activity);
        // Replaces the default window background with a transparent one, so only the layout's own
        // views are drawn.
        this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        this.getWindow().getAttributes().windowAnimations = R.style.DialogNormlAnimation;
        // The back key and outside touches don't close the dialog; only the two buttons do.
        this.setCancelable(false);
        okButton = this.findViewById(R.id.button4);
        okButton.setOnClickListener(this);
        cancelButton = this.findViewById(R.id.button5);
        cancelButton.setOnClickListener(this);
        // Has to run before the values are loaded, because loading writes into the views that
        // initViews looks up.
        this.initViews();

        // When intent is null, as on the list dialog's add path, the first line throws. values
        // then keeps its empty map and every field stays as the layout defines it.
        try {
            values = (HashMap<String, String>) intent.getSerializableExtra("stringObjectValue");
            nameField.setText(values.get("NAME"));
            stringMatch1Field.setText(values.get("StringMatch1"));
            stringMatch2Field.setText(values.get("StringMatch2"));
            matchResultField.setText(values.get("StringMatchResult"));
            clearingField.setText(values.get("StringClearing"));
            settingString1Field.setText(values.get("SettingString1"));
            settingString2Field.setText(values.get("SettingString2"));
            // Boolean.parseBoolean gives true only for "true" in any case, so a missing key gives
            // false. setChecked calls the listener only when the state actually changes.
            matchCheckBox.setChecked(Boolean.parseBoolean(values.get("IS_MATCH")));
            clearCheckBox.setChecked(Boolean.parseBoolean(values.get("IS_CLEAR")));
            setCheckBox.setChecked(Boolean.parseBoolean(values.get("IS_SET")));
        }catch (Exception exc){}
        this.show();
    }


    private void initViews(){
        TextView titleText = findViewById(R.id.title);
        nameField = findViewById(R.id.name);
        stringMatch1Field = findViewById(R.id.editTextStringMatch1);
        stringMatch2Field = findViewById(R.id.editTextStringMatch2);
        matchResultField = findViewById(R.id.editTextStringMatchResult);
        clearingField = findViewById(R.id.editTextStringClearing);
        settingString1Field = findViewById(R.id.editTextSettingString1);
        settingString2Field = findViewById(R.id.editTextSettingString2);
        matchCheckBox = findViewById(R.id.matchCheckbox);
        // Checking the box enables the two match strings and the result field, and unchecking
        // disables them; the clear and set boxes below do the same for their own fields.
        matchCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean bool) {
                stringMatch1Field.setEnabled(bool ? true : false);
                stringMatch2Field.setEnabled(bool ? true : false);
                matchResultField.setEnabled(bool ? true : false);
            }
        });
        clearCheckBox = findViewById(R.id.clearCheckbox);
        clearCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean bool) {
                clearingField.setEnabled(bool ? true : false);
            }
        });
        setCheckBox = findViewById(R.id.setCheckbox);
        setCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean bool) {
                settingString1Field.setEnabled(bool ? true : false);
                settingString2Field.setEnabled(bool ? true : false);
            }
        });
    }

    @Override
    public void onClick(View view) {
        // Compares the clicked view's id with the two button ids that were registered in the
        // constructor.
        switch (view.getId()){
            case R.id.button4:
                Intent returnIntent = new Intent();
                // Text is trimmed before it is stored, so "  A " is saved as "A"; the list dialog
                // uses NAME as the object's key.
                values.put("NAME", nameField.getText().toString().trim());
                values.put("StringMatch1", stringMatch1Field.getText().toString().trim());
                values.put("StringMatch2", stringMatch2Field.getText().toString().trim());
                values.put("StringMatchResult", matchResultField.getText().toString().trim());
                values.put("StringClearing", clearingField.getText().toString().trim());
                values.put("SettingString1", settingString1Field.getText().toString().trim());
                values.put("SettingString2", settingString2Field.getText().toString().trim());
                // The booleans are stored as "true" or "false" strings, which the constructor
                // parses back the next time the object is edited.
                values.put("IS_MATCH",String.valueOf(matchCheckBox.isChecked()));
                values.put("IS_CLEAR", String.valueOf(clearCheckBox.isChecked()));
                values.put("IS_SET",String.valueOf(setCheckBox.isChecked()));
                returnIntent.putExtra("stringObjectValue", values);
                callback.onIntent(returnIntent);
            // The OK case has no break and runs on into this one, so OK first hands back the
            // values and then closes the dialog just as Cancel does.
            case R.id.button5:
                dismiss();
                cancel();
                break;
        }
    }
}
