/*
 * Edits a soft-UART block's send variable, its single-byte receive variable and its array receive
 * (name and size), pre-filled from the opening intent's extras. The dialog shows itself from the
 * constructor and ignores back and outside touch. Listeners keep the receive and array boxes from
 * both being checked. OK returns the edited values under the same extra keys in a new Intent and
 * updates MacroRegistry: the names and array label captured at opening are removed, and the edited
 * array is registered if its box is checked. Cancel closes without touching the registry or
 * calling the listener.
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
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.example.fastindustrialdevelopment.IOBlockPart.assembly.MacroRegistry;
import com.example.fastindustrialdevelopment.Util.IntentCallback;
import com.grafcetstudio.R;

public class UartSoftDialog extends Dialog implements View.OnClickListener {

  private final IntentCallback listener;
  private CheckBox sendCheck;
  private CheckBox receiveCheck;
  private CheckBox arrayReceiveCheck;
  private boolean sendEnabled;
  private boolean receiveEnabled;
  /**
   * arrayName and arraySize keep the values from opening, not the edits, so onClick can remove the
   * old label.
   */
  private final boolean arrayEnabled;
  private final String arrayName;
  private final String arraySize;
  private String sendValue="";
  private String receiveValue="";

  private EditText sendEdit;
  private EditText receiveEdit;
  private EditText arrayReceiveEdit;
  private EditText arraySizeEdit;

  private final TextView okButton;
  private final TextView cancelButton;


  /**
   * dataReceiver is read without a null check, so a non-null intent is required.
   */
  public UartSoftDialog(Context context, Intent dataReceiver, IntentCallback listener) {
    super(context);
    this.listener = listener;
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.dialog_uartsoft_activity);

    getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    getWindow().getAttributes().windowAnimations = R.style.DialogNormlAnimation;
    setCancelable(false);


    okButton = findViewById(R.id.button4);
    okButton.setOnClickListener(this);

    cancelButton = findViewById(R.id.button5);
    cancelButton.setOnClickListener(this);

    // Assigns the views and attaches the exclusivity listeners, both needed before the pre-fill
    // below.
    setupViews();

    sendEnabled = dataReceiver.getBooleanExtra("UART_SOFT_SEND_IS_USE", false);
    receiveEnabled = dataReceiver.getBooleanExtra("UART_SOFT_RECEIVE_IS_USE", false);
    arrayEnabled = dataReceiver.getBooleanExtra("UART_SOFT_RECEIVE_ARRAY_IS_USE", false);
    arrayName = dataReceiver.getStringExtra("UART_SOFT_RECEIVE_ARRAY");
    arraySize = dataReceiver.getStringExtra("UART_SOFT_RECEIVE_ARRAY_SIZE");
    sendValue = dataReceiver.getStringExtra("UART_SOFT_SEND");
    receiveValue = dataReceiver.getStringExtra("UART_SOFT_RECEIVE");



    sendCheck.setChecked(sendEnabled);
    receiveCheck.setChecked(receiveEnabled);
    // These calls fire the listeners. If both flags arrive true, receive is checked first and then
    // unchecked when the array box is checked, so the array wins.
    arrayReceiveCheck.setChecked(arrayEnabled);

    receiveEdit.setText(receiveValue);
    arrayReceiveEdit.setText(arrayName);
    arraySizeEdit.setText(arraySize);
    sendEdit.setText(sendValue);
    show();
  }
  /**
   * Any exception while reading, e.g. from a null view, yields null instead of text.
   */
  private String readText(EditText myEdit){
    String myText = null;
    try{
      myText = myEdit.getText().toString().trim();
    }catch(Exception e){

    }
    return myText;
  }

  private void setupViews() {
    sendEdit = findViewById(R.id.editSendUART);
    receiveEdit = findViewById(R.id.editReceiverUART);
    arrayReceiveEdit = findViewById(R.id.editArrayReceiverUART);
    arraySizeEdit  = findViewById(R.id.editArraySizeReceiverUART);
    sendCheck = findViewById(R.id.UART_SOFTCheckBoxSend);
    receiveCheck = findViewById(R.id.UART_SOFTCheckBoxReceive);
    arrayReceiveCheck = findViewById(R.id.UART_SOFTCheckBoxArrayReceive);

    // byte receive and array receive exclude each other
    arrayReceiveCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if(isChecked) {
          // The listeners only uncheck, so both boxes may stay unchecked.
          receiveCheck.setChecked(false);
        }
      }
    });
    receiveCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if(isChecked) {
          arrayReceiveCheck.setChecked(false);
        }
      }
    });
  }

  @Override
  public void onClick(View v) {
    switch(v.getId()) {
      case R.id.button4: {
        Intent intent = new Intent();

        // The keys match those read in the constructor, so the result can reopen this dialog.
        intent.putExtra("UART_SOFT_SEND",readText(sendEdit));
        intent.putExtra("UART_SOFT_SEND_IS_USE",sendCheck.isChecked());
        intent.putExtra("UART_SOFT_RECEIVE",readText(receiveEdit));
        intent.putExtra("UART_SOFT_RECEIVE_IS_USE",receiveCheck.isChecked());
        intent.putExtra("UART_SOFT_RECEIVE_ARRAY_IS_USE",arrayReceiveCheck.isChecked());
        intent.putExtra("UART_SOFT_RECEIVE_ARRAY",readText(arrayReceiveEdit));
        intent.putExtra("UART_SOFT_RECEIVE_ARRAY_SIZE",readText(arraySizeEdit));

        // Unregisters the receive variable's two byte names and the array label as they were
        // opened, so cancel leaves them registered. A null receiveValue concatenates to "null1"
        // and "null2".
        MacroRegistry.removeName(receiveValue+"1");
        MacroRegistry.removeName(receiveValue+"2");
        // Removed even when the array box stays checked with the same name and size; the block
        // below then adds it again.
        MacroRegistry.removeLabel(arrayName+":"+arraySize);
        // Registration uses the array name and size as edited in the dialog.
        if(arrayReceiveCheck.isChecked()) {
          // For example, name "RXBUF" and size "8" register RXBUFSize and the label "RXBUF:8",
          // which buildSendCode reads as an array of 8.
          MacroRegistry.addPending(readText(arrayReceiveEdit)+"Size");
          MacroRegistry.addLabel(readText(arrayReceiveEdit)+":"+readText(arraySizeEdit));
        }

        // The listener receives the result before the dialog closes.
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
