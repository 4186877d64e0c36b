/*
 * Lets the user pick hardware UART RX and TX pins, a baud rate and RX/TX interrupt flags in a
 * non-cancelable dialog that shows itself from the constructor. When an intent is given, the
 * fields are pre-filled from the map stored under "UARTSetupValue". Watchers on both pin fields
 * lock the baud field to 19200 while the pair is PIN_C7/PIN_C6. OK accepts only the C7/C6 or G2/G1
 * pair, writes the values into uartValues and hands them to the listener in a new Intent before
 * closing. Any other pair shows a warning and keeps the dialog open.
 */
package com.example.fastindustrialdevelopment.IOBlockPart.uartdialogs;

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

import com.example.fastindustrialdevelopment.Util.DialogHelper;
import com.example.fastindustrialdevelopment.Util.IntentCallback;
import com.grafcetstudio.R;

import java.util.HashMap;

public class UartSetupDialog extends Dialog implements View.OnClickListener {

  private EditText rxPinEdit;
  private EditText txPinEdit;
  private EditText baudEdit;
  private CheckBox rxIntCheck;
  private CheckBox txIntCheck;
  private final Context context;
  private final TextView okButton;
  private final TextView cancelButton;
  private final IntentCallback listener;

  /**
   * Holds every setting as a string under RX_PIN, TX_PIN, BAUD_RATE, RX_IS_INT_ENABLE and
   * TX_IS_INT_ENABLE. It is replaced by the intent's map when one is given and otherwise starts
   * empty.
   */
  public HashMap<String, String> uartValues = new HashMap<>();


  public UartSetupDialog(Context context, Intent intent, IntentCallback listener) {
    super(context);
    this.context = context;
    this.listener = listener;
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.uart_setup_activity);

    getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    getWindow().getAttributes().windowAnimations = R.style.DialogNormlAnimation;
    setCancelable(false);

    okButton = findViewById(R.id.button4);
    okButton.setOnClickListener(this);

    cancelButton = findViewById(R.id.button5);
    cancelButton.setOnClickListener(this);

    // Must run before the pre-fill below, because it assigns the fields and attaches the watchers.
    setupViews();

    if(intent!=null) {
      uartValues = (HashMap<String, String>) intent.getSerializableExtra("UARTSetupValue");
      // Setting RX first fires its watcher while TX is still empty. Setting TX then fires the TX
      // watcher, so a stored C7/C6 pair disables the baud field, and the next line overwrites its
      // text with the stored rate.
      rxPinEdit.setText(uartValues.get("RX_PIN"));
      txPinEdit.setText(uartValues.get("TX_PIN"));
      baudEdit.setText(uartValues.get("BAUD_RATE"));
      // parseBoolean gives true only for "true" in any case, so a missing key leaves the box
      // unchecked.
      rxIntCheck.setChecked(Boolean.parseBoolean(uartValues.get("RX_IS_INT_ENABLE")));
      txIntCheck.setChecked(Boolean.parseBoolean(uartValues.get("TX_IS_INT_ENABLE")));
    }

    show();

  }

  private void setupViews() {
    baudEdit = findViewById(R.id.editTextBaudRate);

    rxPinEdit = findViewById(R.id.editPinRX);
    rxPinEdit.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {

      }

      @Override
      public void afterTextChanged(Editable s) {
        // The RX text is compared untrimmed here, so "PIN_C7 " does not lock the baud field.
        String rx = s.toString();
        String tx = txPinEdit.getText().toString().trim();
        // the hardware UART pins run at a fixed baud rate
        if(rx.equals("PIN_C7") && tx.equals("PIN_C6")) {
          baudEdit.setText("19200");
          baudEdit.setEnabled(false);
        }
        else {
          // Re-enabling keeps whatever text is there, e.g. a 19200 written by an earlier lock.
          baudEdit.setEnabled(true);
        }
      }
    });

    txPinEdit = findViewById(R.id.editPinTX);
    txPinEdit.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {

      }

      @Override
      public void afterTextChanged(Editable s) {
        // Mirrors the RX watcher with the roles swapped; here the TX text is the untrimmed one.
        String rx = rxPinEdit.getText().toString().trim();
        String tx = s.toString();
        if(rx.equals("PIN_C7") && tx.equals("PIN_C6")) {
          baudEdit.setText("19200");
          baudEdit.setEnabled(false);
        }
        else {
          baudEdit.setEnabled(true);
        }
      }
    });

    rxIntCheck = findViewById(R.id.RXINT_checkBox);
    txIntCheck = findViewById(R.id.TXINT_checkBox);


  }

  @Override
  public void onClick(View v) {
    switch(v.getId()) {
      case R.id.button4: {

        final Intent intent = new Intent();



        String rx = rxPinEdit.getText().toString().trim();
        String tx = txPinEdit.getText().toString().trim();
        String baud = baudEdit.getText().toString().trim();
        // Only two pin pairs pass. For C7/C6 the typed rate is replaced by 19200, while for G2/G1
        // it is kept as typed, even if empty.
        if( (rx.equals("PIN_C7") && tx.equals("PIN_C6")) || (rx.equals("PIN_G2") && tx.equals("PIN_G1")) ) {
          if(rx.equals("PIN_C7")) baud = "19200";
        }
        else {
          new DialogHelper(context).showMessage(
                  context.getResources().getString(R.string.uartwarning1title),
                  context.getResources().getString(R.string.uartwarning1));
          // Leaves the switch before the fall-through, so the dialog stays open for correction and
          // the listener is not called.
          break;
        }



        uartValues.put("RX_PIN",rx);
        uartValues.put("TX_PIN",tx);
        uartValues.put("BAUD_RATE",baud);
        // Stored as "true" or "false", the form the constructor parses back.
        uartValues.put("RX_IS_INT_ENABLE",String.valueOf(rxIntCheck.isChecked()));
        uartValues.put("TX_IS_INT_ENABLE",String.valueOf(txIntCheck.isChecked()));
        intent.putExtra("UARTSetupValue", uartValues);
        listener.onIntent(intent);
      }
      // falls through to close the dialog
      case R.id.button5: {
        dismiss();
        cancel();

      }


      break;

      default:
        break;
    }



  }
}
