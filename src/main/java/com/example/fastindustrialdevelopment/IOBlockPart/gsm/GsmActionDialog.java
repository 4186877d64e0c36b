/*
 * Shows a dialog for editing a GSM block's call and SMS settings, filled from an incoming Intent
 * and returned as a new Intent. The constructor binds the views, reads the extras into fields,
 * copies them into the check boxes and text fields, and then shows itself. Text watchers keep a
 * trailing '-' on both number fields. On OK, onClick reads the widgets back under the same extra
 * keys and hands the Intent to the IntentCallback before closing; Cancel only closes. Before
 * showing, the stored numbers go through splitAndSend, which removes registry names built from
 * their parts.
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

public class GsmActionDialog extends Dialog implements View.OnClickListener {
    private final TextView okButton;
    private final TextView cancelButton;

    private EditText smsNumberEdit;
    private EditText callNumberEdit;
    private EditText sendingSmsTextEdit;
    private EditText receivingSmsEdit;
    private EditText bufferSizeEdit;

    private CheckBox callCheckBox;
    private CheckBox receivingCallCheckBox;
    private CheckBox sendSmsCheckBox;
    private CheckBox readingSmsCheckBox;

    /**
     * These hold the opening flags from the Intent and only set the check boxes; the result reads
     * the boxes instead.
     */
    private final boolean makingCall;
    private final boolean receivingCall;
    private final boolean sendingSms;
    private final boolean readingSms;

    /**
     * This is the fallback when the field text does not parse on OK. It defaults to 64 when the
     * extra is absent.
     */
    private final int bufferSize;

    /**
     * The constructor replaces these through getStringExtra, which yields null for a missing key,
     * so the "" starting values do not survive.
     */
    private String smsNumber = "";
    private String callNumber = "";
    private String smsText = "";
    private String smsBuffer = "";

    /**
     * This receives the result Intent from onClick; Cancel never calls it.
     */
    private final IntentCallback listener;

    public GsmActionDialog(Context context, Intent intent, IntentCallback listener) {
        super(context);
        this.listener = listener;
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_gsmsim800l_action_activity);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().getAttributes().windowAnimations = R.style.DialogNormlAnimation;

        okButton = findViewById(R.id.button4);
        okButton.setOnClickListener(this);
        cancelButton = findViewById(R.id.button5);
        cancelButton.setOnClickListener(this);

        // This must run before the extras are applied, because the widget fields stay null until
        // it assigns them. Its watchers are also in place before the setText calls below, so a
        // loaded number such as "12-3" is shown as "12-3-".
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
        intent.getStringExtra("GSM_SIM800L_BAUD_RATE");

        callCheckBox.setChecked(makingCall);
        receivingCallCheckBox.setChecked(receivingCall);
        readingSmsCheckBox.setChecked(readingSms);
        sendSmsCheckBox.setChecked(sendingSms);

        callNumberEdit.setText(callNumber);
        smsNumberEdit.setText(smsNumber);
        receivingSmsEdit.setText(smsBuffer);
        sendingSmsTextEdit.setText(smsText);
        bufferSizeEdit.setText(bufferSize+"");

        // The numbers come from the Intent values, not the edit fields, so the '-' added by the
        // watchers plays no part here.
        splitAndSend(smsNumber);
        splitAndSend(callNumber);

        // The dialog shows itself, so callers only construct it.
        show();
    }

    /**
     * Returns the trimmed text, or null if reading throws; callers pass the result straight into
     * the Intent.
     */
    private String readText(EditText editText) {
        String result = null;
        try {
            result = editText.getText().toString().trim();
        } catch (Exception ex) {/*NOP*/}
        return result;
    }

    private void bindViews() {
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
        // in '-'. For example, typing 5 after "12-" gives "12-5", which is shown as "12-5-" with
        // the cursor at the end.
        callNumberEdit.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                // An emptied field stays empty, so deleting everything does not bring back a lone
                // '-'.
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
        // A missing extra leaves the registry untouched.
        if (data == null)
            return result;
        // split drops trailing empty strings, so "+-12-3-" gives ["+", "12", "3"]. "+" is skipped,
        // "12" removes "121", and "3" parses as a number and is kept.
        String sss[] = data.split("-");
        for(int k=0; k<sss.length; k++){
            if(sss[k].equals("+"))
                continue;
            if(sss[k].length() == 1)
                try {
                    // The parse only tests whether the single character is numeric; a letter such
                    // as "A" throws and removes "A1".
                    float val = Float.valueOf(sss[k]);
                }catch (Exception ex){
                    MacroRegistry.removeName(sss[k]+"1");
                }
            else
                MacroRegistry.removeName(sss[k]+"1");
        }
        return result;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button4:
                // The extras use the same keys the constructor reads, so this Intent can be fed
                // back into a new dialog.
                Intent intent = new Intent();
                intent.putExtra("GSM_SIM800L_MAKING_CALL_IS_USE", callCheckBox.isChecked());
                intent.putExtra("GSM_SIM800L_RECEIVING_CALL_IS_USE", receivingCallCheckBox.isChecked());
                intent.putExtra("GSM_SIM800L_SENDING_SMS_IS_USE", sendSmsCheckBox.isChecked());
                intent.putExtra("GSM_SIM800L_READING_SMS_IS_USE", readingSmsCheckBox.isChecked());

                intent.putExtra("GSM_SIM800L_MAKING_CALL_NUMBER", readText(callNumberEdit));
                intent.putExtra("GSM_SIM800L_SENDING_SMS_NUMBER", readText(smsNumberEdit));
                intent.putExtra("GSM_SIM800L_SENDING_SMS_TEXT", readText(sendingSmsTextEdit));
                intent.putExtra("GSM_SIM800L_READING_SMS_BUFFER", readText(receivingSmsEdit));
                // Starts from the value the dialog opened with. An empty or non-numeric field, or
                // a null from readText, makes valueOf throw NumberFormatException and keeps that
                // value; for example, "abc" with 64 loaded sends 64.
                int buffSize = bufferSize;
                try {
                    buffSize = Integer.valueOf(readText(bufferSizeEdit));
                } catch (NumberFormatException ex) {/*NOP*/}
                intent.putExtra("GSM_SIM800L_RECEIVING_SMS_BUFFER_SIZE", buffSize);
                // With no break, control falls through to the button5 case, so OK also closes the
                // dialog once the callback returns.
                listener.onIntent(intent);
            case R.id.button5:
                dismiss();
                cancel();
        }
    }
}
