/*
 * Shows a modal dialog for EEPROM byte and block read and write settings and returns them through
 * an IntentCallback. The constructor reads five flags and ten strings from Intent extras, fills
 * the checkboxes and text fields, keeps the strings in fields as the values seen at opening, and
 * calls show() itself. On OK every input is written back under the same extra keys, names built
 * from the opening strings are removed from MacroRegistry, and the callback gets the new Intent.
 * An advanced-option checkbox enables or disables most of the other inputs.
 */
package com.example.fastindustrialdevelopment.IOBlockPart.peripherals.eeprom;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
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

public class EepromDialog extends Dialog implements View.OnClickListener {

    private final TextView okButton;
    private final TextView cancelButton;
    private boolean writeByteUsed;
    private boolean readByteUsed;
    private boolean writeBlockUsed;
    private boolean readBlockUsed;
    private boolean advanceUsed;

    /**
     * These hold the text as it was at opening; OK builds the names it removes from these fields,
     * not from the edited fields.
     */
    private String writeByteAddr;
    private String writeByteValue;
    private String readByteAddr;
    private String readByteValue;


    private String writeBlockAddr;
    private String writeBlockValue;
    private String writeBlockSize;


    private String readBlockAddr;
    private String readBlockValue;
    private String readBlockSize;

    private CheckBox writeByteCheck;
    private CheckBox readByteCheck;
    private CheckBox advanceCheck;
    private CheckBox writeBlockCheck;
    private CheckBox readBlockCheck;
    private EditText writeByteAddrEdit;
    private EditText writeByteValueEdit;
    private EditText readByteAddrEdit;
    private EditText readByteValueEdit;
    private EditText writeBlockAddrEdit;
    private EditText writeBlockValueEdit;
    private EditText writeBlockSizeEdit;
    private EditText readBlockAddrEdit;
    private EditText readBlockValueEdit;
    private EditText readBlockSizeEdit;
    /**
     * Gets the result Intent only when OK is pressed.
     */
    private IntentCallback callback;

    public EepromDialog(Context context, Intent intent, IntentCallback callback) {
        super(context);

        this.callback = callback;

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_eeprom_activity);
        getWindow().setBackgroundDrawable(new ColorDrawable(0));
        getWindow().getAttributes().windowAnimations = R.style.DialogNormlAnimation;
        // Not cancelable, so the back key does not close the dialog; only the two buttons do.
        setCancelable(false);


        okButton     = findViewById(R.id.button4);
        okButton.setOnClickListener(this);
        cancelButton = findViewById(R.id.button5);
        cancelButton.setOnClickListener(this);

        // Must run before the lines below, which use the bound views. It also sets the
        // advanced-option listener before that box is set from the Intent.
        bindViews();

        writeByteUsed = intent.getBooleanExtra("EEPROM_WRITE_BYTE_IS_USE",false);
        readByteUsed = intent.getBooleanExtra("EEPROM_READ_BYTE_IS_USE",false);
        writeBlockUsed=intent.getBooleanExtra("EEPROM_WRITE_BLOCK_IS_USE",false);
        readBlockUsed=intent.getBooleanExtra("EEPROM_READ_BLOCK_IS_USE",false);
         advanceUsed = intent.getBooleanExtra("EEPROM_ADVANCE_OPTION_IS_USE",false);



        // getStringExtra returns null for a missing key; that null is kept in the field and later
        // reaches setText and the removal keys on OK.
        writeByteAddr = intent.getStringExtra("EEPROM_WRITE_BYTE_ADDR");
        writeByteValue = intent.getStringExtra("EEPROM_WRITE_BYTE_VALUE");
        readByteAddr = intent.getStringExtra("EEPROM_READ_BYTE_ADDR");
        readByteValue = intent.getStringExtra("EEPROM_READ_BYTE_VALUE");
        writeBlockAddr = intent.getStringExtra("EEPROM_WRITE_BLOCK_ADDR");
        writeBlockValue = intent.getStringExtra("EEPROM_WRITE_BLOCK_VALUE");
        writeBlockSize = intent.getStringExtra("EEPROM_WRITE_BLOCK_SIZE");
        readBlockAddr = intent.getStringExtra("EEPROM_READ_BLOCK_ADDR");
        readBlockValue = intent.getStringExtra("EEPROM_READ_BLOCK_VALUE");
        readBlockSize = intent.getStringExtra("EEPROM_READ_BLOCK_SIZE");




            writeByteCheck.setChecked(writeByteUsed);
            readByteCheck.setChecked(readByteUsed);
            // setChecked calls the listener only when the state changes. If the stored flag
            // matches the box's current state, the dependent inputs keep the enabled state the
            // layout gave them.
            advanceCheck.setChecked(advanceUsed);
        writeBlockCheck.setChecked(writeBlockUsed);
        readBlockCheck.setChecked(readBlockUsed);



        // Passing a null from a missing extra to setText shows an empty field.
        writeByteAddrEdit.setText(writeByteAddr);
        writeByteValueEdit.setText(writeByteValue);
        readByteAddrEdit.setText(readByteAddr);
        readByteValueEdit.setText(readByteValue);
        writeBlockAddrEdit.setText(writeBlockAddr);
        writeBlockValueEdit.setText(writeBlockValue);
        writeBlockSizeEdit.setText(writeBlockSize);
        readBlockAddrEdit.setText(readBlockAddr);
        readBlockValueEdit.setText(readBlockValue);
        readBlockSizeEdit.setText(readBlockSize);

        show();
    }

    /**
     * Looks up every checkbox and text field and wires the advanced-option listener. It must run
     * before any field is read or set.
     */
    private void bindViews() {

        writeByteCheck = findViewById(R.id.EEPROM_WRITE_CheckBox);
        readByteCheck = findViewById(R.id.EEPROM_READ_CheckBox);
        advanceCheck = findViewById(R.id.EEPROM_ADVANCE_OPTION);
        writeBlockCheck = findViewById(R.id.EEPROM_WRITE_CheckBoxBlock);
        readBlockCheck = findViewById(R.id.EEPROM_READ_CheckBoxBlock);

        writeByteAddrEdit = findViewById(R.id.EDIT_EEPROM_ADDR);
        writeByteValueEdit = findViewById(R.id.EDIT_EEPROM_BYTE_VALUE);
        readByteAddrEdit = findViewById(R.id.EDIT_EEPROM_READ_ADDR);
        readByteValueEdit = findViewById(R.id.EDIT_EEPROM_READ_BYTE_VALUE);
        writeBlockAddrEdit = findViewById(R.id.EDIT_EEPROM_ADDRBlock);
        writeBlockValueEdit = findViewById(R.id.EDIT_EEPROM_BYTE_VALUEBlock);
        writeBlockSizeEdit = findViewById(R.id.EDIT_EEPROM_SIZE_Block_W);
        readBlockValueEdit = findViewById(R.id.EDIT_EEPROM_READ_BYTE_VALUEBlock);
        readBlockAddrEdit = findViewById(R.id.EDIT_EEPROM_READ_ADDRBlock);
        readBlockSizeEdit = findViewById(R.id.EDIT_EEPROM_SIZE_Block_R);

        // The advanced option toggles the block controls and the write-byte fields
        advanceCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Ten controls follow the box: the two block checkboxes, all six block fields and
                // the two write-byte fields. The byte checkboxes and the read-byte fields are
                // never changed here, and each ternary just yields b.
                writeBlockCheck.setEnabled ( b == true ? true: false);
                readBlockCheck.setEnabled ( b == true ? true: false);
                writeByteAddrEdit.setEnabled ( b == true ? true: false);
                writeByteValueEdit.setEnabled ( b == true ? true: false);
                readBlockAddrEdit.setEnabled ( b == true ? true: false);
                readBlockValueEdit.setEnabled ( b == true ? true: false);
                writeBlockAddrEdit.setEnabled ( b == true ? true: false);
                writeBlockValueEdit.setEnabled ( b == true ? true: false);
                writeBlockSizeEdit.setEnabled ( b == true ? true: false);
                readBlockSizeEdit.setEnabled ( b == true ? true: false);
            }
        });

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.button4:
                Intent intent = new Intent();
                intent.putExtra("EEPROM_WRITE_BYTE_IS_USE", writeByteCheck.isChecked());
                // Text is trimmed before it is sent, and an empty field sends an empty string
                // rather than null.
                intent.putExtra("EEPROM_WRITE_BYTE_ADDR", writeByteAddrEdit.getText().toString().trim());
                intent.putExtra("EEPROM_WRITE_BYTE_VALUE", writeByteValueEdit.getText().toString().trim());
                intent.putExtra("EEPROM_READ_BYTE_IS_USE", readByteCheck.isChecked());
                intent.putExtra("EEPROM_READ_BYTE_ADDR", readByteAddrEdit.getText().toString().trim());
                intent.putExtra("EEPROM_READ_BYTE_VALUE", readByteValueEdit.getText().toString().trim());
                intent.putExtra("EEPROM_ADVANCE_OPTION_IS_USE", advanceCheck.isChecked());
                intent.putExtra("EEPROM_WRITE_BLOCK_IS_USE", writeBlockCheck.isChecked());
                intent.putExtra("EEPROM_WRITE_BLOCK_ADDR", writeBlockAddrEdit.getText().toString().trim());
                intent.putExtra("EEPROM_WRITE_BLOCK_VALUE", writeBlockValueEdit.getText().toString().trim());
                intent.putExtra("EEPROM_WRITE_BLOCK_SIZE", writeBlockSizeEdit.getText().toString().trim());
                intent.putExtra("EEPROM_READ_BLOCK_IS_USE",readBlockCheck .isChecked());
                intent.putExtra("EEPROM_READ_BLOCK_ADDR", readBlockAddrEdit.getText().toString().trim());
                intent.putExtra("EEPROM_READ_BLOCK_VALUE", readBlockValueEdit.getText().toString().trim());
                intent.putExtra("EEPROM_READ_BLOCK_SIZE", readBlockSizeEdit.getText().toString().trim());



                // Releases the names as they were opened, so cancel leaves them registered.
                // Each saved name is removed with the suffixes "1" and "2", so address "X"
                // drops "X1" and "X2". The two block entries are removed as labels joined
                // with ':'.
                MacroRegistry.removeName(writeByteAddr+"1");
                // A null opening value concatenates to "null1" and "null2", so those exact names
                // are what gets removed.
                MacroRegistry.removeName(writeByteAddr+"2");
                MacroRegistry.removeName(writeByteValue+"1");
                MacroRegistry.removeName(writeByteValue+"2");
                MacroRegistry.removeName(readByteAddr+"1");
                MacroRegistry.removeName(readByteAddr+"2");
                MacroRegistry.removeName(readByteValue+"1");
                MacroRegistry.removeName(readByteValue+"2");
                MacroRegistry.removeName(writeBlockAddr+"1");
                MacroRegistry.removeName(writeBlockAddr+"2");
                // For value "BUF" and size "8" the label removed is "BUF:8".
                MacroRegistry.removeLabel(writeBlockValue+":"+writeBlockSize);
                MacroRegistry.removeName(readBlockAddr+"1");
                MacroRegistry.removeName(readBlockAddr+"2");
                // readBlockSize is removed here as a pair of names and again below as part of the
                // read-block label.
                MacroRegistry.removeName(readBlockSize+"1");
                MacroRegistry.removeName(readBlockSize+"2");
                MacroRegistry.removeLabel(readBlockValue+":"+readBlockSize);
                // Runs after the removals, so the receiver sees the registry already updated.
                callback.onIntent(intent);
                // falls through: OK also closes the dialog
            case R.id.button5:
                // Both buttons close the dialog here, Cancel directly and OK by falling through
                // after the callback.
                dismiss();
                cancel();
                break;
        }
    }
}
