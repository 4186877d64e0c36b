/*
 * Lets the user map a matrix keypad's four row and four column pins and the character of each of
 * its sixteen keys, and choose between a 4*4 and a 4*3 layout. The constructor binds the fields,
 * fills them from the incoming intent's pin map, key map and model string, ticks the matching
 * radio button and shows the dialog. The radio listeners hide or show the fourth column's fields
 * and keep keypadModel in step. Confirming copies every field back into the two maps, sends them
 * with the model through the callback, then falls through to the shared close path.
 */
package com.example.fastindustrialdevelopment.IOBlockPart.keypad.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.example.fastindustrialdevelopment.Util.IntentCallback;
import com.grafcetstudio.R;

import java.util.HashMap;

public class KeypadSetupDialog extends Dialog implements android.view.View.OnClickListener{
    private final Context context;
    private final TextView confirmButton;
    private final TextView cancelButton;
    private final IntentCallback resultListener;
    /**
     * Keyed ROW1 to ROW4 and COLUMN1 to COLUMN4; each value is the trimmed text of the matching
     * pin field, or null if it could not be read.
     */
    public HashMap<String, String> pinAssignments;
    /**
     * Keyed KEY0 to KEY15 in row-major order, four keys per row, so KEY3, KEY7, KEY11 and KEY15
     * form the fourth column.
     */
    public HashMap<String, Character> keyAssignments;
    /**
     * Indexes 0 to 3 hold the row pins and 4 to 7 the column pins, matching the order used when
     * filling and saving pinAssignments.
     */
    private EditText[] pinInputs;
    /**
     * Index i is bound to view key(i+1) but saved under KEY i; for example index 0 comes from key1
     * and is stored as KEY0.
     */
    private EditText[] keyInputs;
    private TextView column4Label;
    private TextView input7Label;
    private RadioButton fourByThreeRadio;
    private RadioButton fourByFourRadio;
    /**
     * Starts as "4*4", is then overwritten from the intent and afterwards only by the radio
     * listeners; it is sent back as is on confirm.
     */
    private String keypadModel;

    public KeypadSetupDialog(Context context, Intent intent, IntentCallback resultListener) {
        super(context);
        this.pinAssignments = new HashMap<>();
        this.keyAssignments = new HashMap<>();
        this.pinInputs = new EditText[8];
        this.keyInputs = new EditText[16];
        this.keypadModel = "4*4";
        this.context = context;
        this.resultListener = resultListener;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_keypad_setup_activity);
        getWindow().setBackgroundDrawable(new ColorDrawable(0));
        getWindow().getAttributes().windowAnimations = R.style.DialogNormlAnimation;
        // Back-press and outside touches are disabled, so only the two buttons close the dialog.
        setCancelable(false);
        this.confirmButton = findViewById(R.id.button4);
        this.confirmButton.setOnClickListener(this);
        this.cancelButton = findViewById(R.id.button5);
        this.cancelButton.setOnClickListener(this);
        // Must run before the intent is read: the pre-fill below writes into the fields this
        // binds, and the radio listeners it registers must exist before setChecked so the layout
        // is adjusted.
        bindViews();
        if (intent.hasExtra("KEYPAD16_PIN_Assignment")) {
            // Replaces the empty map created above with the received one, which confirming later
            // updates and sends back.
            this.pinAssignments = (HashMap) intent.getSerializableExtra("KEYPAD16_PIN_Assignment");
            this.pinInputs[0].setText(this.pinAssignments.get("ROW1"));
            this.pinInputs[1].setText(this.pinAssignments.get("ROW2"));
            this.pinInputs[2].setText(this.pinAssignments.get("ROW3"));
            this.pinInputs[3].setText(this.pinAssignments.get("ROW4"));
            this.pinInputs[4].setText(this.pinAssignments.get("COLUMN1"));
            this.pinInputs[5].setText(this.pinAssignments.get("COLUMN2"));
            this.pinInputs[6].setText(this.pinAssignments.get("COLUMN3"));
            this.pinInputs[7].setText(this.pinAssignments.get("COLUMN4"));
        }
        if (intent.hasExtra("KEYPAD16_KEY_Assignment")) {
            this.keyAssignments = (HashMap) intent.getSerializableExtra("KEYPAD16_KEY_Assignment");
            // Each stored character is turned into text for its field; the confirm path reverses
            // this by keeping only the first character.
            this.keyInputs[0].setText("" + String.valueOf(this.keyAssignments.get("KEY0")));
            this.keyInputs[1].setText("" + String.valueOf(this.keyAssignments.get("KEY1")));
            this.keyInputs[2].setText("" + String.valueOf(this.keyAssignments.get("KEY2")));
            this.keyInputs[3].setText("" + String.valueOf(this.keyAssignments.get("KEY3")));
            this.keyInputs[4].setText("" + String.valueOf(this.keyAssignments.get("KEY4")));
            this.keyInputs[5].setText("" + String.valueOf(this.keyAssignments.get("KEY5")));
            this.keyInputs[6].setText("" + String.valueOf(this.keyAssignments.get("KEY6")));
            this.keyInputs[7].setText("" + String.valueOf(this.keyAssignments.get("KEY7")));
            this.keyInputs[8].setText("" + String.valueOf(this.keyAssignments.get("KEY8")));
            this.keyInputs[9].setText("" + String.valueOf(this.keyAssignments.get("KEY9")));
            this.keyInputs[10].setText("" + String.valueOf(this.keyAssignments.get("KEY10")));
            this.keyInputs[11].setText("" + String.valueOf(this.keyAssignments.get("KEY11")));
            this.keyInputs[12].setText("" + String.valueOf(this.keyAssignments.get("KEY12")));
            this.keyInputs[13].setText("" + String.valueOf(this.keyAssignments.get("KEY13")));
            this.keyInputs[14].setText("" + String.valueOf(this.keyAssignments.get("KEY14")));
            this.keyInputs[15].setText("" + String.valueOf(this.keyAssignments.get("KEY15")));
        }
        this.keypadModel = intent.getStringExtra("KEYPAD_Model");
        // Any model other than "4*4" selects the 4*3 layout. Checking a radio here fires its
        // listener when the state changes, which sets the column-4 visibility and sets keypadModel
        // to "4*4" or "4*3".
        if(this.keypadModel.equals("4*4")){
            this.fourByFourRadio.setChecked(true);
        }else{
            this.fourByThreeRadio.setChecked(true);
        }
        show();
    }

    /**
     * Returns the trimmed field text, or null if reading it throws, for example on a field
     * reference that is null.
     */
    private String readText(EditText editText) {
        String str = null;
        try {
            str = editText.getText().toString().trim();
        } catch (Exception e) {
        }
        return str;
    }

    /**
     * Reduces a field to its key character: null or blank text gives null, otherwise the first
     * non-space character, so " 7x" gives '7'.
     */
    private Character firstChar(String text) {
        return (text == null || text.trim().isEmpty()) ? null : text.trim().charAt(0);
    }

    private void bindViews() {
        this.pinInputs[0] = findViewById(R.id.in0);
        this.pinInputs[1] = findViewById(R.id.in1);
        this.pinInputs[2] = findViewById(R.id.in2);
        this.pinInputs[3] = findViewById(R.id.in3);
        this.pinInputs[4] = findViewById(R.id.in4);
        this.pinInputs[5] = findViewById(R.id.in5);
        this.pinInputs[6] = findViewById(R.id.in6);
        this.pinInputs[7] = findViewById(R.id.in7);
        this.keyInputs[0] = findViewById(R.id.key1);
        this.keyInputs[1] = findViewById(R.id.key2);
        this.keyInputs[2] = findViewById(R.id.key3);
        this.keyInputs[3] = findViewById(R.id.key4);
        this.keyInputs[4] = findViewById(R.id.key5);
        this.keyInputs[5] = findViewById(R.id.key6);
        this.keyInputs[6] = findViewById(R.id.key7);
        this.keyInputs[7] = findViewById(R.id.key8);
        this.keyInputs[8] = findViewById(R.id.key9);
        this.keyInputs[9] = findViewById(R.id.key10);
        this.keyInputs[10] = findViewById(R.id.key11);
        this.keyInputs[11] = findViewById(R.id.key12);
        this.keyInputs[12] = findViewById(R.id.key13);
        this.keyInputs[13] = findViewById(R.id.key14);
        this.keyInputs[14] = findViewById(R.id.key15);
        this.keyInputs[15] = findViewById(R.id.key16);
        // Called only once the field arrays are populated, since hideKeyboards reads them.
        hideKeyboards();
        this.column4Label = findViewById(R.id.column4TextView);
        this.input7Label = findViewById(R.id.input7TextView);
        this.fourByFourRadio = findViewById(R.id.radio1);
        this.fourByFourRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Only the newly checked button acts; the other button's callback arrives with b
                // false and does nothing, so a switch changes visibility once.
                if(b){
                    KeypadSetupDialog.this.keyInputs[3].setVisibility(View.VISIBLE);
                    KeypadSetupDialog.this.keyInputs[7].setVisibility(View.VISIBLE);
                    KeypadSetupDialog.this.keyInputs[11].setVisibility(View.VISIBLE);
                    KeypadSetupDialog.this.keyInputs[15].setVisibility(View.VISIBLE);
                    KeypadSetupDialog.this.column4Label.setVisibility(View.VISIBLE);
                    KeypadSetupDialog.this.input7Label.setVisibility(View.VISIBLE);
                    // pinInputs[7] is the COLUMN4 pin, shown and hidden together with its column.
                    KeypadSetupDialog.this.pinInputs[7].setVisibility(View.VISIBLE);
                    KeypadSetupDialog.this.keypadModel = "4*4";
                }
            }
        });
        this.fourByThreeRadio =  findViewById(R.id.radio2);
        this.fourByThreeRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if(b){
                    // 4*3 keypad: the fourth column is not used
                    KeypadSetupDialog.this.keyInputs[3].setVisibility(View.INVISIBLE);
                    // Fields are made INVISIBLE rather than GONE, so the grid keeps its spacing;
                    // their old text remains and is still saved on confirm.
                    KeypadSetupDialog.this.keyInputs[7].setVisibility(View.INVISIBLE);
                    KeypadSetupDialog.this.keyInputs[11].setVisibility(View.INVISIBLE);
                    KeypadSetupDialog.this.keyInputs[15].setVisibility(View.INVISIBLE);
                    KeypadSetupDialog.this.column4Label.setVisibility(View.INVISIBLE);
                    KeypadSetupDialog.this.pinInputs[7].setVisibility(View.INVISIBLE);
                    KeypadSetupDialog.this.input7Label.setVisibility(View.INVISIBLE);
                    KeypadSetupDialog.this.keypadModel = "4*3";
                }
            }
        });
    }

    private void hideKeyboards() {
        // Covers pin fields 0 to 6 and all sixteen key fields.
        for (int i = 0; i < 7; i++) {
            hideKeyboard(this.pinInputs[i]);
        }
        for (int i2 = 0; 16 > i2; i2++) {
            hideKeyboard(this.keyInputs[i2]);
        }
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
                // Every field is saved regardless of the model, including column-4 fields hidden
                // by the 4*3 layout, and no field is validated.
                this.pinAssignments.put("ROW1", readText(this.pinInputs[0]));
                this.pinAssignments.put("ROW2", readText(this.pinInputs[1]));
                this.pinAssignments.put("ROW3", readText(this.pinInputs[2]));
                this.pinAssignments.put("ROW4", readText(this.pinInputs[3]));
                this.pinAssignments.put("COLUMN1", readText(this.pinInputs[4]));
                this.pinAssignments.put("COLUMN2", readText(this.pinInputs[5]));
                this.pinAssignments.put("COLUMN3", readText(this.pinInputs[6]));
                this.pinAssignments.put("COLUMN4", readText(this.pinInputs[7]));
                // Only the first character of each key field is kept; "AB" is stored as 'A', and
                // a blank field is stored as null.
                this.keyAssignments.put("KEY0", firstChar(readText(this.keyInputs[0])));
                this.keyAssignments.put("KEY1", firstChar(readText(this.keyInputs[1])));
                this.keyAssignments.put("KEY2", firstChar(readText(this.keyInputs[2])));
                this.keyAssignments.put("KEY3", firstChar(readText(this.keyInputs[3])));
                this.keyAssignments.put("KEY4", firstChar(readText(this.keyInputs[4])));
                this.keyAssignments.put("KEY5", firstChar(readText(this.keyInputs[5])));
                this.keyAssignments.put("KEY6", firstChar(readText(this.keyInputs[6])));
                this.keyAssignments.put("KEY7", firstChar(readText(this.keyInputs[7])));
                this.keyAssignments.put("KEY8", firstChar(readText(this.keyInputs[8])));
                this.keyAssignments.put("KEY9", firstChar(readText(this.keyInputs[9])));
                this.keyAssignments.put("KEY10", firstChar(readText(this.keyInputs[10])));
                this.keyAssignments.put("KEY11", firstChar(readText(this.keyInputs[11])));
                this.keyAssignments.put("KEY12", firstChar(readText(this.keyInputs[12])));
                this.keyAssignments.put("KEY13", firstChar(readText(this.keyInputs[13])));
                this.keyAssignments.put("KEY14", firstChar(readText(this.keyInputs[14])));
                this.keyAssignments.put("KEY15", firstChar(readText(this.keyInputs[15])));
                // The maps are sent as serializable extras under the same keys the constructor
                // reads, so the result can be passed back in to reopen the dialog with these
                // values.
                Intent intent = new Intent();
                intent.putExtra("KEYPAD16_PIN_Assignment", this.pinAssignments);
                intent.putExtra("KEYPAD16_KEY_Assignment", this.keyAssignments);
                intent.putExtra("KEYPAD_Model", this.keypadModel);
                resultListener.onIntent(intent);
                // falls through to close the dialog
            case R.id.button5:
                // Reached both after confirming and directly from the cancel button.
                hideKeyboards();
                dismiss();
                cancel();
            default:
        }
    }
}
