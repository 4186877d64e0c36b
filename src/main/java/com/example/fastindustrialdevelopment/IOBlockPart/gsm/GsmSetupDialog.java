/*
 * Shows the full setup dialog for a GSM block: the call and SMS settings of the action dialog plus
 * the RX and TX pins and the baud rate. The constructor binds the views, reads the extras,
 * including a serialized map of pin names, fills the widgets and shows itself. Text watchers keep
 * a trailing '-' on both number fields. On OK, onClick writes the RX and TX fields into that map,
 * packs every setting into a new Intent under the keys it read, passes it to the IntentCallback
 * and closes; Cancel only closes. The stored numbers first go through splitAndSend, which removes
 * registry names derived from their parts.
 */
package com.example.fastindustrialdevelopment.IOBlockPart.gsm;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.example.fastindustrialdevelopment.IOBlockPart.assembly.MacroRegistry;
import com.example.fastindustrialdevelopment.Util.IntentCallback;
import com.grafcetstudio.R;

import java.util.HashMap;

public class GsmSetupDialog extends Dialog implements View.OnClickListener {
    private final TextView okButton;
    private final TextView cancelButton;

    private EditText smsNumberEdit;
    private EditText callNumberEdit;
    private EditText sendingSmsTextEdit;
    private EditText receivingSmsEdit;
    private EditText bufferSizeEdit;

    private EditText rxEdit;
    private EditText txEdit;
    private EditText baudEdit;

    private CheckBox callCheckBox;
    private CheckBox receivingCallCheckBox;
    private CheckBox sendSmsCheckBox;
    private CheckBox readingSmsCheckBox;

    /**
     * These hold the opening flags and only set the check boxes; the result reads the boxes.
     */
    private final boolean makingCall;
    private final boolean receivingCall;
    private final boolean sendingSms;
    private final boolean readingSms;

    /**
     * This is the fallback when the buffer size field does not parse on OK. It is 64 when the
     * extra is absent.
     */
    private final int bufferSize;
    /**
     * The baud rate stays text: it is read and sent as a String extra, unlike the buffer size.
     */
    private final String baudRate;
    private String smsNumber = "";
    /**
     * The constructor replaces this with the map taken from the Intent. onClick updates its RX and
     * TX entries and puts the map in the result, so any other keys it held are passed back
     * unchanged.
     */
    private HashMap<String, String> pinAssignment = new HashMap<>();
    private String callNumber = "";
    private String smsText = "";
    private String smsBuffer = "";

    /**
     * This receives the result Intent on OK only.
     */
    private final IntentCallback listener;

    public GsmSetupDialog(Context context, Intent intent, IntentCallback listener) {
        super(context);
        this.listener = listener;
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_gsmsim800l_setup_activity);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().getAttributes().windowAnimations = R.style.DialogNormlAnimation;

        okButton = findViewById(R.id.button4);
        okButton.setOnClickListener(this);
        cancelButton = findViewById(R.id.button5);
        cancelButton.setOnClickListener(this);

        // This must run before the extras are applied, because the widget fields are null until it
        // assigns them. Its watchers are attached first, so loaded numbers are shown with a '-'
        // appended if they lack one.
        bindViews();

        makingCall = intent.getBooleanExtra("GSM_SIM800L_MAKING_CALL_IS_USE", false);
        receivingCall = intent.getBooleanExtra("GSM_SIM800L_RECEIVING_CALL_IS_USE", false);
        sendingSms = intent.getBooleanExtra("GSM_SIM800L_SENDING_SMS_IS_USE", false);
        readingSms = intent.getBooleanExtra("GSM_SIM800L_READING_SMS_IS_USE", false);
        callNumber = intent.getStringExtra("GSM_SIM800L_MAKING_CALL_NUMBER");
        smsNumber = intent.getStringExtra("GSM_SIM800L_SENDING_SMS_NUMBER");
        smsText = intent.getStringExtra("GSM_SIM800L_SENDING_SMS_TEXT");
        smsBuffer = intent.getStringExtra("GSM_SIM800L_READING_SMS_BUFFER");
        bufferSize = intent.getIntExtra("GSM_SIM800L_RECEIVING_SMS_BUFFER_SIZE", 64);
        baudRate = intent.getStringExtra("GSM_SIM800L_BAUD_RATE");

        // The cast needs the extra to be a HashMap of String to String, holding the pins under the
        // keys "RX" and "TX".
        pinAssignment = (HashMap<String, String>) intent.getSerializableExtra("GSM_SIM800L_PIN_Assignment");

        rxEdit.setText(pinAssignment.get("RX"));
        txEdit.setText(pinAssignment.get("TX"));
        baudEdit.setText(baudRate);

        callCheckBox.setChecked(makingCall);
        receivingCallCheckBox.setChecked(receivingCall);
        readingSmsCheckBox.setChecked(readingSms);
        sendSmsCheckBox.setChecked(sendingSms);

        callNumberEdit.setText(callNumber);
        smsNumberEdit.setText(smsNumber);
        receivingSmsEdit.setText(smsBuffer);
        sendingSmsTextEdit.setText(smsText);
        bufferSizeEdit.setText(bufferSize + "");

        // The numbers come from the Intent values, not from the edit fields the watchers may have
        // changed.
        splitAndSend(smsNumber);
        splitAndSend(callNumber);

        // The dialog shows itself, so callers only construct it.
        show();
    }

    /**
     * Returns the trimmed text, or null if reading throws; the result goes straight into the map
     * or the Intent.
     */
    private String readText(EditText editText) {
        String result = null;
        try {
            result = editText.getText().toString().trim();
        } catch (Exception ex) {/*NOP*/}
        return result;
    }

    private void bindViews() {
        rxEdit = findViewById(R.id.rxEdit);
        txEdit = findViewById(R.id.txEdit);
        baudEdit = findViewById(R.id.baudEdit);

        smsNumberEdit = findViewById(R.id.editSmsNumber);
        callNumberEdit = findViewById(R.id.editCallNumber);
        receivingSmsEdit = findViewById(R.id.editReceivingSMS);
        sendingSmsTextEdit = findViewById(R.id.editSendingSmsText);
        bufferSizeEdit = findViewById(R.id.editReceivingSMSBufferSize);

        callCheckBox = findViewById(R.id.checkBoxCall);
        receivingCallCheckBox = findViewById(R.id.checkBoxReceivingCall);
        readingSmsCheckBox = findViewById(R.id.checkBoxReceivingSMS);
        sendSmsCheckBox = findViewById(R.id.checkBoxSendSms);

        // Keeps the call number ending in '-'. Any edit that leaves another last character appends
        // one. The nested setText fires this watcher again, and it stops because the text now ends
        // in '-'. For example, typing 7 after "3-" gives "3-7", which is shown as "3-7-" with the
        // cursor moved to the end.
        callNumberEdit.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                // An emptied field stays empty instead of becoming a lone '-'.
                if (s.length() < 1)
                    return;
                if (s.charAt(s.length() - 1) != '-') {
                    s = s + "-";
                    callNumberEdit.setText(s);
                    callNumberEdit.setSelection(callNumberEdit.getText().length());
                }
            }
        });

        // Applies the same trailing '-' rule as the call number field.
        smsNumberEdit.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                if (s.length() < 1)
                    return;
                if (s.charAt(s.length() - 1) != '-') {
                    s = s + "-";
                    smsNumberEdit.setText(s);
                    smsNumberEdit.setSelection(smsNumberEdit.getText().length());
                }
            }
        });
    }

    // Every "-"-separated part that is not "+" or a single digit has its name (with suffix "1") removed.
    private String splitAndSend(String data) {
        String result = "";
        // split is called directly, so data must be non-null. Trailing empty strings are dropped,
        // so "+-45-B-" gives ["+", "45", "B"]: "+" is skipped, "45" removes "451", and "B" fails
        // the parse and removes "B1".
        String sss[] = data.split("-");
        for (int k = 0; k < sss.length; k++) {
            if (sss[k].equals("+"))
                continue;
            if (sss[k].length() == 1)
                try {
                    // The parse only tests whether the single character is numeric; a digit such
                    // as "3" parses and nothing is removed.
                    float val = Float.valueOf(sss[k]);
                } catch (Exception ex) {
                    MacroRegistry.removeName(sss[k] + "1");
                }
            else
                MacroRegistry.removeName(sss[k] + "1");
        }
        return result;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button4:
                // The pins are written into the map before it is attached below. A read failure
                // stores null under that key.
                pinAssignment.put("RX", readText(rxEdit));
                pinAssignment.put("TX", readText(txEdit));
                Intent intent = new Intent();
                // The extras use the same keys the constructor reads, so the result can open a new
                // dialog.
                intent.putExtra("GSM_SIM800L_MAKING_CALL_IS_USE", callCheckBox.isChecked());
                intent.putExtra("GSM_SIM800L_RECEIVING_CALL_IS_USE", receivingCallCheckBox.isChecked());
                intent.putExtra("GSM_SIM800L_SENDING_SMS_IS_USE", sendSmsCheckBox.isChecked());
                intent.putExtra("GSM_SIM800L_READING_SMS_IS_USE", readingSmsCheckBox.isChecked());

                intent.putExtra("GSM_SIM800L_MAKING_CALL_NUMBER", readText(callNumberEdit));
                intent.putExtra("GSM_SIM800L_SENDING_SMS_NUMBER", readText(smsNumberEdit));
                intent.putExtra("GSM_SIM800L_SENDING_SMS_TEXT", readText(sendingSmsTextEdit));
                intent.putExtra("GSM_SIM800L_READING_SMS_BUFFER", readText(receivingSmsEdit));
                // Sent as an int, as the action dialog does: the receivers read it with getIntExtra.
                int enteredBufferSize = bufferSize;
                try {
                    // An empty, non-numeric or null field makes parseInt throw
                    // NumberFormatException and keeps the opening value; for example, "abc" with
                    // 64 loaded sends 64.
                    enteredBufferSize = Integer.parseInt(readText(bufferSizeEdit));
                } catch (NumberFormatException ex) {/*NOP*/}
                intent.putExtra("GSM_SIM800L_RECEIVING_SMS_BUFFER_SIZE", enteredBufferSize);
                // Sent as the trimmed text, with no check that it is a number.
                intent.putExtra("GSM_SIM800L_BAUD_RATE", readText(baudEdit));
                intent.putExtra("GSM_SIM800L_PIN_Assignment", pinAssignment);
                // With no break, control falls through to the button5 case, so OK also dismisses
                // the dialog after the callback.
                listener.onIntent(intent);
            case R.id.button5:
                // Cancel reaches only these two calls and sends nothing to the listener.
                dismiss();
                cancel();
        }
    }
}
