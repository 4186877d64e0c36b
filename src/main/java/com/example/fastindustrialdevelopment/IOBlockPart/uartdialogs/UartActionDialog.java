/*
 * Shows a modal editor for a UART step: the text to send, its format, a receive target, and two
 * boxes that turn sending and receiving on. The settings travel as a HashMap<String, String>
 * stored as a Serializable extra under UART_ACTION, with the booleans kept as the strings true or
 * false. When an Intent is given, the constructor fills the widgets from that map. Confirm writes
 * the widget state back into the same map and sends it through the callback, and cancel closes
 * without sending.
 */
package com.example.fastindustrialdevelopment.IOBlockPart.uartdialogs;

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

public class UartActionDialog extends Dialog implements View.OnClickListener {

    private final TextView confirmButton, cancelButton;
    private final IntentCallback callback;

    private EditText dataSendingInput, dataFormatInput, dataReceiveInput;
    private CheckBox sendCheck, receiveCheck;

    /**
     * Keys are DATA_SEND, DATA_FORMAT, DATA_RECEIVE, IS_SEND and IS_RECEIVE. The map starts empty
     * and is replaced by the incoming map when one is given.
     */
    public HashMap<String, String> dataMap = new HashMap<>();

    public UartActionDialog(Context context, Intent data, IntentCallback callback) {
        super(context);

        this.callback = callback;

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.uart_action_activity);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().getAttributes().windowAnimations = R.style.DialogNormlAnimation;

        // Only the confirm and cancel buttons can close the dialog.
        setCancelable(false);

        this.confirmButton = findViewById(R.id.button4);
        this.confirmButton.setOnClickListener(this);
        this.cancelButton = findViewById(R.id.button5);
        this.cancelButton.setOnClickListener(this);

        initViews();

        // A null Intent leaves the widgets at their layout defaults, as for a new step.
        if (data != null) {
            // The incoming map becomes the one that confirm later writes into.
            dataMap = (HashMap<String, String>) data.getSerializableExtra("UART_ACTION");
            dataSendingInput.setText(dataMap.get("DATA_SEND"));
            dataFormatInput.setText(dataMap.get("DATA_FORMAT"));
            dataReceiveInput.setText(dataMap.get("DATA_RECEIVE"));

            // parseBoolean gives false for a missing key or for any text other than true, in any
            // case.
            sendCheck.setChecked(Boolean.parseBoolean(dataMap.get("IS_SEND")));
            receiveCheck.setChecked(Boolean.parseBoolean(dataMap.get("IS_RECEIVE")));
        }

        show();
    }

    private void initViews() {
        dataSendingInput = findViewById(R.id.dataSending);
        dataFormatInput = findViewById(R.id.dataFormat);
        dataReceiveInput = findViewById(R.id.dataReceive);
        sendCheck = findViewById(R.id.checkboxSend);
        // Sending controls both the data and format fields, while receiving controls only the
        // receive field.
        sendCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                dataSendingInput.setEnabled(isChecked);
                dataFormatInput.setEnabled(isChecked);
            }
        });
        receiveCheck = findViewById(R.id.checkboxReceive);
        receiveCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                dataReceiveInput.setEnabled(isChecked);
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button4:
                Intent intent = new Intent();
                // Values are trimmed, and all five keys are written even when a box is unchecked,
                // so earlier text survives a toggle.
                dataMap.put("DATA_SEND", dataSendingInput.getText().toString().trim());
                dataMap.put("DATA_FORMAT", dataFormatInput.getText().toString().trim());
                dataMap.put("DATA_RECEIVE", dataReceiveInput.getText().toString().trim());
                dataMap.put("IS_SEND", String.valueOf(sendCheck.isChecked()));
                dataMap.put("IS_RECEIVE", String.valueOf(receiveCheck.isChecked()));
                intent.putExtra("UART_ACTION", dataMap);
                // The callback gets the filled map before the dialog closes.
                callback.onIntent(intent);
                // falls through to close the dialog
            case R.id.button5:
                dismiss();
                cancel();
                break;
            default:
                break;
        }
    }
}
