/*
 * Sets up the soft UART: RX and TX pin names, a baud rate string and the send and receive
 * selections. Values are pre-filled from the opening intent, and the dialog shows itself from the
 * constructor and ignores back and outside touch. OK writes the edited pins into pinMap and
 * returns everything in a new Intent under the keys the constructor reads. It also removes the
 * receive variable's two byte names captured at opening from MacroRegistry, then calls the
 * listener before closing. Cancel closes without calling the listener.
 */
package com.example.fastindustrialdevelopment.IOBlockPart.uartsoft;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.example.fastindustrialdevelopment.IOBlockPart.assembly.MacroRegistry;
import com.example.fastindustrialdevelopment.Util.IntentCallback;
import com.grafcetstudio.R;

import java.util.HashMap;

public class UartSoftSetupDialog extends Dialog implements View.OnClickListener {

  private final IntentCallback listener;
  private CheckBox sendCheck;
  private CheckBox receiveCheck;
  private boolean sendEnabled;
  private boolean receiveEnabled;
  /**
   * Keyed by "RX" and "TX", the keys pinDefines in UartSoftCodeGenerator reads. It is replaced by
   * the intent's map in the constructor.
   */
  private HashMap<String,String> pinMap=new HashMap<>();
  private String sendValue="";
  private String receiveValue="";
  private String baudValue="";

  private EditText rxEdit;
  private EditText txEdit;
  private EditText sendEdit;
  private EditText receiveEdit;
  private EditText baudEdit;

  private final TextView okButton;
  private final TextView cancelButton;


  public UartSoftSetupDialog(Context context, Intent dataReceiver, IntentCallback listener) {
    super(context);
    this.listener = listener;
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.dialog_uartsoft_setup_activity);

    getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    getWindow().getAttributes().windowAnimations = R.style.DialogNormlAnimation;
    setCancelable(false);


    okButton = findViewById(R.id.button4);
    okButton.setOnClickListener(this);

    cancelButton = findViewById(R.id.button5);
    cancelButton.setOnClickListener(this);

    setupViews();

    // Requires a non-null intent carrying the pin map, since both are dereferenced without a
    // check.
    sendEnabled = dataReceiver.getBooleanExtra("UART_SOFT_SEND_IS_USE", false);
    receiveEnabled = dataReceiver.getBooleanExtra("UART_SOFT_RECEIVE_IS_USE", false);
    pinMap = (HashMap<String, String>) dataReceiver.getSerializableExtra("UART_SOFT_PIN_Assignment");


    sendValue = dataReceiver.getStringExtra("UART_SOFT_SEND");
    receiveValue = dataReceiver.getStringExtra("UART_SOFT_RECEIVE");
    baudValue = dataReceiver.getStringExtra("UART_BAUD_RATE");
    String action = dataReceiver.getStringExtra("ACTION");






    rxEdit.setText(pinMap.get("RX"));
    txEdit.setText(pinMap.get("TX"));
    baudEdit.setText(baudValue);
    sendCheck.setChecked(sendEnabled);
    receiveCheck.setChecked(receiveEnabled);
    receiveEdit.setText(receiveValue);
    sendEdit.setText(sendValue);
    show();
  }
  private String readText(EditText myEdit){
    String myText = null;
    try{
      myText = myEdit.getText().toString().trim();
    }catch(Exception e){

    }
    return myText;
  }

  private void setupViews() {
    rxEdit = findViewById(R.id.rxEdit);
    txEdit = findViewById(R.id.txEdit);
    // Runs before the extras are read, so both fields get the initial empty strings. The
    // constructor later overwrites them from pinMap.
    rxEdit.setText(sendValue);
    txEdit.setText(receiveValue);
    baudEdit = findViewById(R.id.baudEdit);
    sendEdit = findViewById(R.id.editSendUART);
    receiveEdit = findViewById(R.id.editReceiverUART);
    sendCheck = findViewById(R.id.UART_SOFTCheckBoxSend);
    receiveCheck = findViewById(R.id.UART_SOFTCheckBoxReceive);
  }



  @Override
  public void onClick(View v) {
    switch(v.getId()) {
      case R.id.button4: {

        // Pins and baud are stored trimmed and unvalidated, and a failed read stores null.
        pinMap.put("RX",readText(rxEdit));
        pinMap.put("TX",readText(txEdit));
        baudValue = readText(baudEdit);

        Intent intent = new Intent();
        intent.putExtra("UART_BAUD_RATE",baudValue);
        intent.putExtra("UART_SOFT_PIN_Assignment",pinMap);
        intent.putExtra("UART_SOFT_SEND",readText(sendEdit));
        intent.putExtra("UART_SOFT_SEND_IS_USE",sendCheck.isChecked());
        intent.putExtra("UART_SOFT_RECEIVE",readText(receiveEdit));
        intent.putExtra("UART_SOFT_RECEIVE_IS_USE",receiveCheck.isChecked());
        // Unregisters the receive variable's two byte names as they were opened, so cancel leaves
        // them registered.
        MacroRegistry.removeName(receiveValue+"1");
        MacroRegistry.removeName(receiveValue+"2");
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
