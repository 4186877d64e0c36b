/*
 * Edits the outputs, operations and peripheral actions of one step block and hands them back to
 * the activity that started it for a result. onCreate copies every setting from the launching
 * Intent into fields, binds the views and disables outputs whose block value is "NC". Option
 * buttons, peripheral text views, OperationEditActivity results and list context menus then change
 * those fields. Ok packs fields and checkbox states into a result Intent under the keys onCreate
 * read, and Cancel returns RESULT_CANCELED without data. A reset step prefixes output labels with
 * "RESET " and ignores the option and new-operation buttons.
 */
package com.example.fastindustrialdevelopment.IOBlockPart.ManagerView;

import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnCreateContextMenuListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.example.fastindustrialdevelopment.IOBlockPart.IoBlockProgrammingFragment;
import com.example.fastindustrialdevelopment.IOBlockPart.assembly.MacroRegistry;
import com.example.fastindustrialdevelopment.IOBlockPart.actions.dialogs.AnalogReadDialog;
import com.example.fastindustrialdevelopment.IOBlockPart.peripherals.eeprom.EepromDialog;
import com.example.fastindustrialdevelopment.IOBlockPart.gsm.GsmActionDialog;
import com.example.fastindustrialdevelopment.IOBlockPart.keypad.dialog.EditVariableDialog;
import com.example.fastindustrialdevelopment.IOBlockPart.lcd.LcdTextDialog;
import com.example.fastindustrialdevelopment.IOBlockPart.display.lcdi2c.LcdI2cTextDialog;
import com.example.fastindustrialdevelopment.IOBlockPart.stepperMotorDialog.StepperMotorListDialog;
import com.example.fastindustrialdevelopment.IOBlockPart.stringdialogs.StringListDialog;
import com.example.fastindustrialdevelopment.IOBlockPart.timer1dialogs.Timer1ActionDialog;
import com.example.fastindustrialdevelopment.IOBlockPart.uartdialogs.UartActionDialog;
import com.example.fastindustrialdevelopment.IOBlockPart.uartsoft.UartSoftDialog;
import com.example.fastindustrialdevelopment.Util.DialogHelper;
import com.example.fastindustrialdevelopment.Util.IntentCallback;
import com.example.fastindustrialdevelopment.Util.ScreenOrientationHelper;
import com.grafcetstudio.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts as its own IntentCallback for the per-output option dialog opened in openOutputDialog. It
 * is also the OnItemClickListener of both operation lists and the click listener of all twenty
 * option buttons.
 */
public class StepManagerActivity extends AppCompatActivity implements IntentCallback, OnItemClickListener, View.OnClickListener {

    // Context menu item ids: logic list (100-300) and arithmetic list (400-600)
    private static final int MENU_EDIT = 100, MENU_DELETE = 200, MENU_ALLDELETE = 300;
    /**
     * All six ids differ, so the single switch in onContextItemSelected can tell which list and
     * which action a menu item belongs to. The two Edit ids have no case there, so choosing Edit
     * only refreshes the lists.
     */
    private static final int MENU_EDIT_ARITHMETIC = 400, MENU_DELETE_ARITHMETIC = 500, MENU_ALLDELETE_ARITHMETIC = 600;

    /**
     * Slot i holds the view with id out{i} and is labelled in onCreate from blockValues key
     * "out"+i. Ok reads the twenty boxes in this order into outputStates.
     */
    private CheckBox[] outputCheckBoxes = new CheckBox[20];
    /**
     * Replaced in onCreate by the caller's "lastData" array, then overwritten slot by slot from
     * the checkboxes in Ok before it is returned as "newData".
     */
    private boolean[] outputStates = new boolean[20];
    /**
     * These are parallel lists. Row n of the arithmetic list shows arithmeticLines[n], text of the
     * form result:=operation, and resultVariables[n] is that row's key in arithmeticOperations, so
     * every add and remove must touch both lists at the same position.
     */
    List<String> arithmeticLines = new ArrayList<>(), resultVariables = new ArrayList<>();
    /**
     * Maps result variable to operation text and is what Ok returns as "arithmListContain". Adding
     * an operation whose result variable is already present replaces the map entry, while both
     * lists still gain a new row.
     */
    HashMap<String, String> arithmeticOperations = new HashMap<>();
    /**
     * Backing list of the logic ListView and the "logicListContain" result. Ok casts it to
     * ArrayList, which holds because it only ever comes from getStringArrayListExtra or new
     * ArrayList.
     */
    List<String> logicOperations = new ArrayList<>();
    private ListView logicListView, arithmListView;
    /**
     * Position of the edited block as given by the caller under "index". It is echoed back
     * unchanged so the caller can match the result to its block.
     */
    private int stepIndex;
    /**
     * Loaded with defaults 255 and 128 when the caller sends none. Ok replaces them only when both
     * text fields parse as integers.
     */
    private int pwmFrequency, pwmDutyCycle;
    private String typeName;
    /**
     * When true, output labels get the "RESET " prefix and onClick, newArithm and newLogic ignore
     * input. The output checkboxes and the peripheral dialogs stay editable.
     */
    private boolean timingState, pwmConstantCheck, resetStep;
    /**
     * Per-output option settings, indexed by output number 0 to 19. onCreate replaces them with
     * the caller's arrays, onIntent writes one slot back after the option dialog closes, and Ok
     * returns the whole arrays.
     */
    private boolean[] storedActionStates = new boolean[20], conditionalActionStates = new boolean[20], timeLimitedActionStates = new boolean[20], delayedActionStates = new boolean[20];
    private boolean[] storedActions = new boolean[20], storeRestoreActions = new boolean[20];
    private int[] timeLimitedActions = new int[20], delayedActions = new int[20];
    private String[] conditionalActions = new String[20];
    private EditText pwmFrequencyField, pwmDutyCycleField;

    private Button option0Button, option1Button, option2Button, option3Button, option4Button, option5Button, option6Button, option7Button, option8Button, option9Button,
        option10Button, option11Button, option12Button, option13Button, option14Button, option15Button, option16Button, option17Button, option18Button, option19Button;

    private TextView lcd16x2TextView, timer1TextView, adcTextView, eepromTextView, lcdI2cTextView, keypad16TextView, uartSoftTextView, gsmSim800lTextView, stepperMotorTextView, uartTextView,
        stringTextView;
    private CheckBox lcd16x2CheckBox, timer1CheckBox, adcCheckBox, eepromCheckBox, lcdI2cCheckBox, keypad16CheckBox, uartSoftCheckBox, gsmSim800lCheckBox, stepperMotorCheckBox, uartCheckBox,
        stringCheckBox, timingCheckBox, setPwmConstantCheckBox;
    /**
     * These initializers are replaced in onCreate by getStringExtra, which yields null for any key
     * the caller omits. After onCreate each field holds the caller's value or null, not the value
     * written here.
     */
    private String lcdText = "", variableFormat = "", uartSoftSend = "", uartSoftReceive = "", uartSoftReceiveArray = "", uartSoftReceiveArraySize = "", gsmMakingCallNumber = "",
        gsmSendingSmsNumber = "+-1-2-3-4-5-6-7-8-9-0-1-2-", gsmReadingSmsBuffer = "", gsmSendingSmsText = "", timer1SetTimerValue, timer1GetTimerVariable, eepromWriteByteAddr, eepromWriteByteValue,
        eepromReadByteAddr, eepromReadByteValue, eepromWriteBlockAddr, eepromWriteBlockValue, eepromWriteBlockSize, eepromReadBlockAddr, eepromReadBlockValue, eepromReadBlockSize,
        lcdI2cVariableFormat = "", lcdI2cText = "", keypad16VariableNameDefault = "keyValue";
    private boolean timer1SetTimer, timer1GetTimer, timer1ClearInterrupt, timer1InterruptActive, lcdAutoIncrement;
    /**
     * timer1InterruptState defaults to the resource id R.id.TIMER1_INTERRUPT_ENABLE, and
     * gsmReceivingSmsBufferSize defaults to 64. Both onCreate and the matching dialog callback use
     * these defaults.
     */
    private int timer1InterruptState, gsmReceivingSmsBufferSize;
    /**
     * These use flags restore the matching checkboxes in bindCheckBoxes. The top-level *_IS_USE
     * values that Ok returns come from the checkboxes, not from these fields.
     */
    private boolean gsmSim800lIsUse, gsmMakingCallIsUse, gsmReceivingCallIsUse, gsmSendingSmsIsUse, gsmReadingSmsIsUse;
    private boolean uartSoftIsUse, uartSoftSendIsUse, uartSoftReceiveIsUse, uartSoftReceiveArrayIsUse;
    private boolean keypad16IsUse, timer1IsUse, eepromIsUse, lcdI2cIsUse, analogReadIsUse, eepromWriteByteIsUse, eepromReadByteIsUse, eepromAdvanceOptionIsUse, eepromWriteBlockIsUse,
        eepromReadBlockIsUse, lcd16x2IsUse, uartIsUse, stringIsUse;
    public boolean stepperMotorIsUse;
    /**
     * These Serializable maps are handed to their dialogs and read back whole, under
     * "ANALOG_READ_LIST_MAP", "stepperMotorObjectEventList", "UART_ACTION" and "stringObjectList".
     * Each is replaced by the caller's map in onCreate and by the dialog's returned map on every
     * callback.
     */
    public HashMap<Integer, String> analogReadListMap = new HashMap<>();
    public HashMap<String, HashMap<String, String>> stepperMotorEventMap = new HashMap<>();
    public HashMap<String, String> uartActionMap = new HashMap<>();
    private HashMap<String, HashMap<String, String>> stringObjectMap = new HashMap<>();

    /**
     * Builds a fresh ArrayAdapter over the current arithmeticLines object. A new adapter is needed
     * after onContextItemSelected swaps in a new list, because the old adapter would keep showing
     * the discarded one.
     */
    private void refreshArithmeticList() {
        ArrayAdapter<String> arithmeticAdapter =
            new ArrayAdapter<String>(this, android.R.layout.test_list_item, android.R.id.text1,
                arithmeticLines);
        arithmListView.setAdapter(arithmeticAdapter);
    }

    /**
     * Works like refreshArithmeticList, but for logicOperations, which MENU_ALLDELETE also
     * replaces with a new list object.
     */
    private void refreshLogicList() {
        ArrayAdapter<String> logicAdapter =
            new ArrayAdapter<String>(this, android.R.layout.test_list_item, android.R.id.text1, logicOperations);
        logicListView.setAdapter(logicAdapter);
    }

    /**
     * Receives the reply of the ActionOptionDialog started by openOutputDialog and stores its nine
     * values in slot outIndex of the per-output arrays. The slot must lie within the array lengths
     * set in onCreate. Missing booleans become false, missing ints 0, and a missing
     * conditionalAction null.
     */
    @Override
    public void onIntent(Intent data) {
        // outIndex falls back to 0, so a reply without it writes its values into output 0's slot.
        int outIndex = data.getIntExtra("outIndex", 0);
        storedActionStates[outIndex] = data.getBooleanExtra("storedActionState", false);
        conditionalActionStates[outIndex] = data.getBooleanExtra("conditionalActionState", false);
        delayedActionStates[outIndex] = data.getBooleanExtra("delayedActionState", false);
        timeLimitedActionStates[outIndex] = data.getBooleanExtra("timeLimitedActionState", false);
        storeRestoreActions[outIndex] = data.getBooleanExtra("store_restoreAction", false);
        storedActions[outIndex] = data.getBooleanExtra("storedAction", false);
        delayedActions[outIndex] = data.getIntExtra("delayedAction", 0);
        timeLimitedActions[outIndex] = data.getIntExtra("timeLimitedAction", 0);
        conditionalActions[outIndex] = data.getStringExtra("conditionalAction");
    }

    /**
     * Binds every checkbox and option button and wires the eleven peripheral sections. It must run
     * after onCreate has loaded the *IsUse fields, because each peripheral checkbox is set from
     * them at the end of its section. Ten sections follow one pattern: a checkbox listener that
     * will not let the box stay checked unless the matching static InitStepBlockView flag is set,
     * and a text view that either opens the peripheral's dialog or shows the include_peripheral
     * message.
     */
    private void bindCheckBoxes() {
        outputCheckBoxes[0] = findViewById(R.id.out0);
        outputCheckBoxes[1] = findViewById(R.id.out1);
        outputCheckBoxes[2] = findViewById(R.id.out2);
        outputCheckBoxes[3] = findViewById(R.id.out3);
        outputCheckBoxes[4] = findViewById(R.id.out4);
        outputCheckBoxes[5] = findViewById(R.id.out5);
        outputCheckBoxes[6] = findViewById(R.id.out6);
        outputCheckBoxes[7] = findViewById(R.id.out7);
        outputCheckBoxes[8] = findViewById(R.id.out8);
        outputCheckBoxes[9] = findViewById(R.id.out9);
        outputCheckBoxes[10] = findViewById(R.id.out10);
        outputCheckBoxes[11] = findViewById(R.id.out11);
        outputCheckBoxes[12] = findViewById(R.id.out12);
        outputCheckBoxes[13] = findViewById(R.id.out13);
        outputCheckBoxes[14] = findViewById(R.id.out14);
        outputCheckBoxes[15] = findViewById(R.id.out15);
        outputCheckBoxes[16] = findViewById(R.id.out16);
        outputCheckBoxes[17] = findViewById(R.id.out17);
        outputCheckBoxes[18] = findViewById(R.id.out18);
        outputCheckBoxes[19] = findViewById(R.id.out19);
        // timingCheckBox is restored from timingState in onCreate, after this method returns.
        timingCheckBox = findViewById(R.id.timing);

        // Option buttons are bound here so onClick can compare the clicked view against these
        // fields.
        bindOptionButtons();

        lcd16x2CheckBox = findViewById(R.id.lcd16_2CheckBox);
        // Only checking is guarded; unchecking is always allowed. If the peripheral is not
        // enabled, the box is reset to false, which calls this listener again with isChecked
        // false, and a message asks the user to include the peripheral.
        lcd16x2CheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    if (!com.example.fastindustrialdevelopment.IOBlockPart.blockui.InitStepBlockView.lcd16x2Enabled) {
                        lcd16x2CheckBox.setChecked(false);
                        DialogHelper fdia = new DialogHelper(StepManagerActivity.this);
                        fdia.showMessage(getResources().getString(R.string.include_peripheral),
                            getResources().getString(R.string.include_peripheral_txt));
                    }
                }
            }
        });

        lcd16x2TextView = findViewById(R.id.lcd16_2TextView);
        // When the flag is set, opening the dialog ticks the checkbox first. The listener lets
        // that stand because the same enabled flag was just checked.
        lcd16x2TextView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (com.example.fastindustrialdevelopment.IOBlockPart.blockui.InitStepBlockView.lcd16x2Enabled) {
                    lcd16x2CheckBox.setChecked((true));
                    Intent lcdIntent = new Intent();
                    lcdIntent.putExtra("LCD_TEXT", lcdText);
                    lcdIntent.putExtra("variableFormat", variableFormat);
                    lcdIntent.putExtra("LCDAutoIncrement", lcdAutoIncrement);
                    // The dialog receives the current values in lcdIntent and reports edits
                    // through the callback, which overwrites the three LCD fields. Until that
                    // callback runs, the fields keep their previous values.
                    new LcdTextDialog(StepManagerActivity.this, lcdIntent, new IntentCallback() {
                        @Override
                        public void onIntent(Intent data2) {
                            // A reply without LCD_TEXT or variableFormat sets that field to null,
                            // and a missing auto-increment flag becomes false.
                            lcdText = data2.getStringExtra("LCD_TEXT");
                            variableFormat = data2.getStringExtra("variableFormat");
                            lcdAutoIncrement = data2.getBooleanExtra("LCDAutoIncrement", false);
                        }
                    });
                } else {
                    DialogHelper fdia = new DialogHelper(StepManagerActivity.this);
                    fdia.showMessage(getResources().getString(R.string.include_peripheral),
                        getResources().getString(R.string.include_peripheral_txt));
                }
            }
        });
        // Set after the listener is attached, so a saved true flag for a peripheral whose enabled
        // flag is now off is unchecked at once and the message appears when the screen opens. A
        // false flag on an already unchecked box is no change, so the listener does not run.
        lcd16x2CheckBox.setChecked(lcd16x2IsUse);

        lcdI2cCheckBox = findViewById(R.id.lcd_I2C_CheckBox);
        lcdI2cCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    if (!com.example.fastindustrialdevelopment.IOBlockPart.blockui.InitStepBlockView.lcdI2cEnabled) {
                        lcdI2cCheckBox.setChecked(false);
                        DialogHelper fdia = new DialogHelper(StepManagerActivity.this);
                        fdia.showMessage(getResources().getString(R.string.include_peripheral),
                            getResources().getString(R.string.include_peripheral_txt));
                    }
                }
            }
        });

        lcdI2cTextView = findViewById(R.id.lcd_I2C_TextView);
        lcdI2cTextView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (com.example.fastindustrialdevelopment.IOBlockPart.blockui.InitStepBlockView.lcdI2cEnabled) {
                    // Unlike the 16x2 LCD dialog, this one gets no auto-increment extra; only text
                    // and format travel both ways.
                    lcdI2cCheckBox.setChecked((true));
                    Intent lcdI2cIntent = new Intent();
                    lcdI2cIntent.putExtra("LCD_TEXT", lcdI2cText);
                    lcdI2cIntent.putExtra("variableFormat", lcdI2cVariableFormat);
                    new LcdI2cTextDialog(StepManagerActivity.this, lcdI2cIntent, new IntentCallback() {
                        @Override
                        public void onIntent(Intent data2) {
                            lcdI2cText = data2.getStringExtra("LCD_TEXT");
                            lcdI2cVariableFormat = data2.getStringExtra("variableFormat");
                        }
                    });
                } else {
                    DialogHelper fdia = new DialogHelper(StepManagerActivity.this);
                    fdia.showMessage(getResources().getString(R.string.include_peripheral),
                        getResources().getString(R.string.include_peripheral_txt));
                }
            }
        });
        // Uses the same restore order as lcd16x2CheckBox, so the listener can veto a saved true
        // flag.
        lcdI2cCheckBox.setChecked(lcdI2cIsUse);

        keypad16CheckBox = findViewById(R.id.keypad16CheckBox);
        keypad16CheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    if (!com.example.fastindustrialdevelopment.IOBlockPart.blockui.InitStepBlockView.keypadEnabled) {
                        keypad16CheckBox.setChecked(false);
                        DialogHelper fdia = new DialogHelper(StepManagerActivity.this);
                        fdia.showMessage(getResources().getString(R.string.include_peripheral),
                            getResources().getString(R.string.include_peripheral_txt));
                    }
                }
            }
        });

        keypad16TextView = findViewById(R.id.keypad16TextView);
        keypad16TextView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (com.example.fastindustrialdevelopment.IOBlockPart.blockui.InitStepBlockView.keypadEnabled) {
                    keypad16CheckBox.setChecked((true));
                    Intent keypadIntent = new Intent();
                    // The dialog is seeded with the current variable name. After onCreate that is
                    // the caller's value or null, not "keyValue".
                    keypadIntent.putExtra("keypad16VariableName", keypad16VariableNameDefault);
                    new EditVariableDialog(StepManagerActivity.this, keypadIntent,
                        new IntentCallback() {
                            @Override
                            public void onIntent(Intent data2) {
                                // The returned name is stored as is and sent back by Ok under the
                                // same "keypad16VariableName" key.
                                keypad16VariableNameDefault = data2.getStringExtra("keypad16VariableName");
                            }
                        });
                } else {
                    DialogHelper fdia = new DialogHelper(StepManagerActivity.this);
                    fdia.showMessage(getResources().getString(R.string.include_peripheral),
                        getResources().getString(R.string.include_peripheral_txt));
                }
            }
        });
        keypad16CheckBox.setChecked(keypad16IsUse);

        uartSoftCheckBox = findViewById(R.id.UART_SOFTCheckBox);
        uartSoftCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    if (!com.example.fastindustrialdevelopment.IOBlockPart.blockui.InitStepBlockView.uartSoftEnabled) {
                        uartSoftCheckBox.setChecked(false);
                        DialogHelper fdia = new DialogHelper(StepManagerActivity.this);
                        fdia.showMessage(getResources().getString(R.string.include_peripheral),
                            getResources().getString(R.string.include_peripheral_txt));
                    }
                }
            }
        });

        uartSoftTextView = findViewById(R.id.UART_SOFTTextView);
        uartSoftTextView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (com.example.fastindustrialdevelopment.IOBlockPart.blockui.InitStepBlockView.uartSoftEnabled) {
                    // Seven soft-UART values go out and the same seven keys come back. The
                    // top-level use flag is not among them, because Ok reads it from
                    // uartSoftCheckBox.
                    uartSoftCheckBox.setChecked((true));
                    Intent uartSoftIntent = new Intent();
                    uartSoftIntent.putExtra("UART_SOFT_SEND", uartSoftSend);
                    uartSoftIntent.putExtra("UART_SOFT_SEND_IS_USE", uartSoftSendIsUse);
                    uartSoftIntent.putExtra("UART_SOFT_RECEIVE", uartSoftReceive);
                    uartSoftIntent.putExtra("UART_SOFT_RECEIVE_IS_USE", uartSoftReceiveIsUse);
                    uartSoftIntent.putExtra("UART_SOFT_RECEIVE_ARRAY_IS_USE", uartSoftReceiveArrayIsUse);
                    uartSoftIntent.putExtra("UART_SOFT_RECEIVE_ARRAY", uartSoftReceiveArray);
                    uartSoftIntent.putExtra("UART_SOFT_RECEIVE_ARRAY_SIZE", uartSoftReceiveArraySize);

                    new UartSoftDialog(StepManagerActivity.this, uartSoftIntent,
                        new IntentCallback() {
                            @Override
                            public void onIntent(Intent data2) {
                                // As in the other callbacks, missing flags become false and
                                // missing strings null.
                                uartSoftSendIsUse = data2.getBooleanExtra("UART_SOFT_SEND_IS_USE", false);
                                uartSoftReceiveIsUse = data2.getBooleanExtra("UART_SOFT_RECEIVE_IS_USE", false);
                                uartSoftSend = data2.getStringExtra("UART_SOFT_SEND");
                                uartSoftReceive = data2.getStringExtra("UART_SOFT_RECEIVE");
                                uartSoftReceiveArrayIsUse = data2.getBooleanExtra("UART_SOFT_RECEIVE_ARRAY_IS_USE", false);
                                uartSoftReceiveArray = data2.getStringExtra("UART_SOFT_RECEIVE_ARRAY");
                                uartSoftReceiveArraySize = data2.getStringExtra("UART_SOFT_RECEIVE_ARRAY_SIZE");
                            }
                        });
                } else {
                    DialogHelper fdia = new DialogHelper(StepManagerActivity.this);
                    fdia.showMessage(getResources().getString(R.string.include_peripheral),
                        getResources().getString(R.string.include_peripheral_txt));
                }
            }
        });
        uartSoftCheckBox.setChecked(uartSoftIsUse);

        gsmSim800lCheckBox = findViewById(R.id.GSMSIM800_CheckBox);
        gsmSim800lCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    if (!com.example.fastindustrialdevelopment.IOBlockPart.blockui.InitStepBlockView.gsmEnabled) {
                        gsmSim800lCheckBox.setChecked(false);
                        DialogHelper fdia = new DialogHelper(StepManagerActivity.this);
                        fdia.showMessage(getResources().getString(R.string.include_peripheral),
                            getResources().getString(R.string.include_peripheral_txt));
                    }
                }
            }
        });

        gsmSim800lTextView = findViewById(R.id.GSMSIM800LTextView);
        gsmSim800lTextView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (com.example.fastindustrialdevelopment.IOBlockPart.blockui.InitStepBlockView.gsmEnabled) {
                    gsmSim800lCheckBox.setChecked((true));
                    // This handler and those for timer1, ADC, EEPROM, stepper motor, UART and
                    // string also set their use field. The LCD, LCD I2C, keypad and soft-UART
                    // handlers leave theirs alone. Ok reads the checkboxes, not these fields, in
                    // every case.
                    gsmSim800lIsUse = true;
                    Intent gsmSim800lIntent = new Intent();
                    gsmSim800lIntent.putExtra("GSM_SIM800L_MAKING_CALL_IS_USE", gsmMakingCallIsUse);
                    gsmSim800lIntent.putExtra("GSM_SIM800L_RECEIVING_CALL_IS_USE", gsmReceivingCallIsUse);
                    gsmSim800lIntent.putExtra("GSM_SIM800L_SENDING_SMS_IS_USE", gsmSendingSmsIsUse);
                    gsmSim800lIntent.putExtra("GSM_SIM800L_READING_SMS_IS_USE", gsmReadingSmsIsUse);
                    gsmSim800lIntent.putExtra("GSM_SIM800L_MAKING_CALL_NUMBER", gsmMakingCallNumber);
                    gsmSim800lIntent.putExtra("GSM_SIM800L_SENDING_SMS_NUMBER", gsmSendingSmsNumber);
                    gsmSim800lIntent.putExtra("GSM_SIM800L_SENDING_SMS_TEXT", gsmSendingSmsText);
                    gsmSim800lIntent.putExtra("GSM_SIM800L_READING_SMS_BUFFER", gsmReadingSmsBuffer);
                    // Nine GSM values travel both ways under identical keys, so the dialog can
                    // show and return the full previous configuration.
                    gsmSim800lIntent.putExtra("GSM_SIM800L_RECEIVING_SMS_BUFFER_SIZE", gsmReceivingSmsBufferSize);

                    new GsmActionDialog(StepManagerActivity.this, gsmSim800lIntent,
                        new IntentCallback() {
                            @Override
                            public void onIntent(Intent data2) {
                                gsmMakingCallIsUse = data2.getBooleanExtra("GSM_SIM800L_MAKING_CALL_IS_USE", false);
                                gsmReceivingCallIsUse = data2.getBooleanExtra("GSM_SIM800L_RECEIVING_CALL_IS_USE",
                                    false);
                                gsmSendingSmsIsUse = data2.getBooleanExtra("GSM_SIM800L_SENDING_SMS_IS_USE", false);
                                gsmReadingSmsIsUse = data2.getBooleanExtra("GSM_SIM800L_READING_SMS_IS_USE", false);
                                gsmMakingCallNumber = data2.getStringExtra("GSM_SIM800L_MAKING_CALL_NUMBER");
                                gsmSendingSmsNumber = data2.getStringExtra("GSM_SIM800L_SENDING_SMS_NUMBER");
                                gsmSendingSmsText = data2.getStringExtra("GSM_SIM800L_SENDING_SMS_TEXT");
                                gsmReadingSmsBuffer = data2.getStringExtra("GSM_SIM800L_READING_SMS_BUFFER");
                                // 64 is the fallback buffer size, the same fallback onCreate uses
                                // when the caller sends none.
                                gsmReceivingSmsBufferSize = data2.getIntExtra("GSM_SIM800L_RECEIVING_SMS_BUFFER_SIZE",
                                    64);
                            }
                        });
                } else {
                    DialogHelper fdia = new DialogHelper(StepManagerActivity.this);
                    fdia.showMessage(getResources().getString(R.string.include_peripheral),
                        getResources().getString(R.string.include_peripheral_txt));
                }
            }
        });
        gsmSim800lCheckBox.setChecked(gsmSim800lIsUse);

        timer1CheckBox = findViewById(R.id.Timer1_CheckBox);
        timer1CheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    if (!com.example.fastindustrialdevelopment.IOBlockPart.blockui.InitStepBlockView.timer1Enabled) {
                        timer1CheckBox.setChecked(false);
                        DialogHelper fdia = new DialogHelper(StepManagerActivity.this);
                        fdia.showMessage(getResources().getString(R.string.include_peripheral),
                            getResources().getString(R.string.include_peripheral_txt));
                    }
                }
            }
        });

        timer1TextView = findViewById(R.id.Timer1_TextView);
        timer1TextView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (com.example.fastindustrialdevelopment.IOBlockPart.blockui.InitStepBlockView.timer1Enabled) {
                    timer1CheckBox.setChecked((true));
                    timer1IsUse = true;
                    Intent timer1Intent = new Intent();
                    timer1Intent.putExtra("TIMER1_SET_TIMER", timer1SetTimer);
                    timer1Intent.putExtra("TIMER1_GET_TIMER", timer1GetTimer);
                    timer1Intent.putExtra("TIMER1_CLEAR_INTERRUPT", timer1ClearInterrupt);
                    timer1Intent.putExtra("TIMER1_INTERRUPT_ACTIVE", timer1InterruptActive);
                    // The interrupt state is exchanged as an int.
                    timer1Intent.putExtra("TIMER1_INTERRUPT_STATE", timer1InterruptState);
                    timer1Intent.putExtra("TIMER1_SET_TIMER_VALUE", timer1SetTimerValue);
                    timer1Intent.putExtra("TIMER1_GET_TIMER_VARIABLE", timer1GetTimerVariable);

                    new Timer1ActionDialog(StepManagerActivity.this, timer1Intent,
                        new IntentCallback() {
                            @Override
                            public void onIntent(Intent data2) {
                                timer1SetTimer = data2.getBooleanExtra("TIMER1_SET_TIMER", false);
                                timer1GetTimer = data2.getBooleanExtra("TIMER1_GET_TIMER", false);
                                timer1ClearInterrupt = data2.getBooleanExtra("TIMER1_CLEAR_INTERRUPT", false);
                                timer1InterruptActive = data2.getBooleanExtra("TIMER1_INTERRUPT_ACTIVE", false);
                                // The fallback is the same resource id onCreate uses, so a missing
                                // value reads the same in both places.
                                timer1InterruptState = data2.getIntExtra("TIMER1_INTERRUPT_STATE",
                                    R.id.TIMER1_INTERRUPT_ENABLE);
                                timer1SetTimerValue = data2.getStringExtra("TIMER1_SET_TIMER_VALUE");
                                timer1GetTimerVariable = data2.getStringExtra("TIMER1_GET_TIMER_VARIABLE");
                            }
                        });
                } else {
                    DialogHelper fdia = new DialogHelper(StepManagerActivity.this);
                    fdia.showMessage(getResources().getString(R.string.include_peripheral),
                        getResources().getString(R.string.include_peripheral_txt));
                }
            }
        });
        timer1CheckBox.setChecked(timer1IsUse);

        adcCheckBox = findViewById(R.id.ADC_CheckBox);
        adcCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    if (!com.example.fastindustrialdevelopment.IOBlockPart.blockui.InitStepBlockView.analogReadEnabled) {
                        adcCheckBox.setChecked(false);
                        DialogHelper fdia = new DialogHelper(StepManagerActivity.this);
                        fdia.showMessage(getResources().getString(R.string.include_peripheral),
                            getResources().getString(R.string.include_peripheral_txt));
                    }
                }
            }
        });

        adcTextView = findViewById(R.id.ADC_TextView);
        adcTextView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (com.example.fastindustrialdevelopment.IOBlockPart.blockui.InitStepBlockView.analogReadEnabled) {
                    adcCheckBox.setChecked((true));
                    analogReadIsUse = true;
                    Intent adcIntent = new Intent();
                    // The map is passed through putExtra as a Serializable, and the callback
                    // replaces the field with whatever map the dialog returns.
                    adcIntent.putExtra("ANALOG_READ_LIST_MAP", analogReadListMap);
                    new AnalogReadDialog(StepManagerActivity.this, adcIntent, new IntentCallback() {
                        @Override
                        public void onIntent(Intent data2) {
                            // The generic types are unchecked. The dialog must put a HashMap under
                            // this key: a different type fails here with ClassCastException, and
                            // null leaves the field null.
                            analogReadListMap = (HashMap<Integer, String>) data2.getSerializableExtra("ANALOG_READ_LIST_MAP");
                        }
                    });
                } else {
                    DialogHelper fdia = new DialogHelper(StepManagerActivity.this);
                    fdia.showMessage(getResources().getString(R.string.include_peripheral), getResources().getString(R.string.include_peripheral_txt));
                }
            }
        });
        adcCheckBox.setChecked(analogReadIsUse);

        eepromCheckBox = findViewById(R.id.EEPROMCheckBox);
        eepromCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    if (!com.example.fastindustrialdevelopment.IOBlockPart.blockui.InitStepBlockView.eepromEnabled) {
                        eepromCheckBox.setChecked(false);
                        DialogHelper fdia = new DialogHelper(StepManagerActivity.this);
                        fdia.showMessage(getResources().getString(R.string.include_peripheral), getResources().getString(R.string.include_peripheral_txt));
                    }
                }
            }
        });

        eepromTextView = findViewById(R.id.EEPROMTextView);
        eepromTextView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (com.example.fastindustrialdevelopment.IOBlockPart.blockui.InitStepBlockView.eepromEnabled) {
                    eepromCheckBox.setChecked((true));
                    eepromIsUse = true;
                    Intent eepromIntent = new Intent();
                    // Fifteen EEPROM values travel both ways under the same keys Ok returns: use
                    // flags for byte write, byte read, advanced options, block write and block
                    // read, plus addresses, values and block sizes kept as strings.
                    eepromIntent.putExtra("EEPROM_WRITE_BYTE_IS_USE", eepromWriteByteIsUse);
                    eepromIntent.putExtra("EEPROM_WRITE_BYTE_ADDR", eepromWriteByteAddr);
                    eepromIntent.putExtra("EEPROM_WRITE_BYTE_VALUE", eepromWriteByteValue);
                    eepromIntent.putExtra("EEPROM_READ_BYTE_IS_USE", eepromReadByteIsUse);
                    eepromIntent.putExtra("EEPROM_READ_BYTE_ADDR", eepromReadByteAddr);
                    eepromIntent.putExtra("EEPROM_READ_BYTE_VALUE", eepromReadByteValue);
                    eepromIntent.putExtra("EEPROM_ADVANCE_OPTION_IS_USE", eepromAdvanceOptionIsUse);
                    eepromIntent.putExtra("EEPROM_WRITE_BLOCK_IS_USE", eepromWriteBlockIsUse);
                    eepromIntent.putExtra("EEPROM_WRITE_BLOCK_ADDR", eepromWriteBlockAddr);
                    eepromIntent.putExtra("EEPROM_WRITE_BLOCK_VALUE", eepromWriteBlockValue);
                    eepromIntent.putExtra("EEPROM_WRITE_BLOCK_SIZE", eepromWriteBlockSize);
                    eepromIntent.putExtra("EEPROM_READ_BLOCK_IS_USE", eepromReadBlockIsUse);
                    eepromIntent.putExtra("EEPROM_READ_BLOCK_ADDR", eepromReadBlockAddr);
                    eepromIntent.putExtra("EEPROM_READ_BLOCK_VALUE", eepromReadBlockValue);
                    eepromIntent.putExtra("EEPROM_READ_BLOCK_SIZE", eepromReadBlockSize);

                    new EepromDialog(StepManagerActivity.this, eepromIntent, new IntentCallback() {
                        @Override
                        public void onIntent(Intent data2) {
                            eepromWriteByteIsUse = data2.getBooleanExtra("EEPROM_WRITE_BYTE_IS_USE", false);
                            eepromReadByteIsUse = data2.getBooleanExtra("EEPROM_READ_BYTE_IS_USE", false);
                            eepromWriteBlockIsUse = data2.getBooleanExtra("EEPROM_WRITE_BLOCK_IS_USE", false);
                            eepromReadBlockIsUse = data2.getBooleanExtra("EEPROM_READ_BLOCK_IS_USE", false);
                            eepromWriteByteAddr = data2.getStringExtra("EEPROM_WRITE_BYTE_ADDR");
                            eepromWriteByteValue = data2.getStringExtra("EEPROM_WRITE_BYTE_VALUE");
                            eepromReadByteAddr = data2.getStringExtra("EEPROM_READ_BYTE_ADDR");
                            eepromReadByteValue = data2.getStringExtra("EEPROM_READ_BYTE_VALUE");
                            eepromAdvanceOptionIsUse = data2.getBooleanExtra("EEPROM_ADVANCE_OPTION_IS_USE", false);
                            eepromWriteBlockAddr = data2.getStringExtra("EEPROM_WRITE_BLOCK_ADDR");
                            eepromWriteBlockValue = data2.getStringExtra("EEPROM_WRITE_BLOCK_VALUE");
                            eepromWriteBlockSize = data2.getStringExtra("EEPROM_WRITE_BLOCK_SIZE");
                            eepromReadBlockAddr = data2.getStringExtra("EEPROM_READ_BLOCK_ADDR");
                            eepromReadBlockValue = data2.getStringExtra("EEPROM_READ_BLOCK_VALUE");
                            eepromReadBlockSize = data2.getStringExtra("EEPROM_READ_BLOCK_SIZE");
                        }
                    });
                } else {
                    DialogHelper fdia = new DialogHelper(StepManagerActivity.this);
                    fdia.showMessage(getResources().getString(R.string.include_peripheral), getResources().getString(R.string.include_peripheral_txt));
                }
            }
        });
        eepromCheckBox.setChecked(eepromIsUse);

        stepperMotorCheckBox = findViewById(R.id.StepperMotor_CheckBox);
        stepperMotorCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    if (!com.example.fastindustrialdevelopment.IOBlockPart.blockui.InitStepBlockView.stepperMotorEnabled) {
                        stepperMotorCheckBox.setChecked(false);
                        DialogHelper fdia = new DialogHelper(StepManagerActivity.this);
                        fdia.showMessage(getResources().getString(R.string.include_peripheral), getResources().getString(R.string.include_peripheral_txt));
                    }
                }
            }
        });

        stepperMotorTextView = findViewById(R.id.StepperMotor_TextView);
        stepperMotorTextView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (com.example.fastindustrialdevelopment.IOBlockPart.blockui.InitStepBlockView.stepperMotorEnabled) {
                    stepperMotorCheckBox.setChecked((true));
                    stepperMotorIsUse = true;
                    Intent stepperMotorIntent = new Intent();
                    // The stepper motor map holds one inner map per key and is exchanged whole.
                    stepperMotorIntent.putExtra("stepperMotorObjectEventList", stepperMotorEventMap);

                    new StepperMotorListDialog(StepManagerActivity.this, stepperMotorIntent, new IntentCallback() {
                        @Override
                        public void onIntent(Intent data2) {
                            // The returned map replaces the old one entirely; nothing is merged.
                            stepperMotorEventMap = (HashMap<String, HashMap<String, String>>) data2.getSerializableExtra("stepperMotorObjectEventList");
                        }
                    });
                } else {
                    DialogHelper fdia = new DialogHelper(StepManagerActivity.this);
                    fdia.showMessage(getResources().getString(R.string.include_peripheral), getResources().getString(R.string.include_peripheral_txt));
                }
            }
        });
        stepperMotorCheckBox.setChecked(stepperMotorIsUse);

        uartCheckBox = findViewById(R.id.UART_CheckBox);
        uartCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    if (!com.example.fastindustrialdevelopment.IOBlockPart.blockui.InitStepBlockView.uartEnabled) {
                        uartCheckBox.setChecked(false);
                        DialogHelper fdia = new DialogHelper(StepManagerActivity.this);
                        fdia.showMessage(getResources().getString(R.string.include_peripheral), getResources().getString(R.string.include_peripheral_txt));
                    }
                }
            }
        });

        uartTextView = findViewById(R.id.UART_TextView);
        uartTextView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (com.example.fastindustrialdevelopment.IOBlockPart.blockui.InitStepBlockView.uartEnabled) {
                    uartCheckBox.setChecked((true));
                    uartIsUse = true;
                    Intent uartIntent = new Intent();
                    // The UART action map is exchanged whole under "UART_ACTION", like the stepper
                    // map.
                    uartIntent.putExtra("UART_ACTION", uartActionMap);

                    new UartActionDialog(StepManagerActivity.this, uartIntent, new IntentCallback() {
                        @Override
                        public void onIntent(Intent data2) {
                            // As with the other map dialogs, the field becomes exactly the map the
                            // dialog returns.
                            uartActionMap = (HashMap<String, String>) data2.getSerializableExtra("UART_ACTION");
                        }
                    });
                } else {
                    DialogHelper fdia = new DialogHelper(StepManagerActivity.this);
                    fdia.showMessage(getResources().getString(R.string.include_peripheral), getResources().getString(R.string.include_peripheral_txt));
                }
            }
        });
        uartCheckBox.setChecked(uartIsUse);

        // String objects have no enabled flag and no checkbox listener. In this section the box is
        // never vetoed and the text view always opens its dialog.
        stringCheckBox = findViewById(R.id.String_CheckBox);
        stringTextView = findViewById(R.id.String_TextView);
        stringTextView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                stringCheckBox.setChecked((true));
                stringIsUse = true;
                Intent intent = new Intent();
                intent.putExtra("stringObjectList", stringObjectMap);
                new StringListDialog(StepManagerActivity.this, intent, new IntentCallback() {
                    @Override
                    public void onIntent(Intent data2) {
                        // The returned map replaces stringObjectMap and is sent by Ok under the
                        // same "stringObjectList" key.
                        stringObjectMap = (HashMap<String, HashMap<String, String>>) data2
                            .getSerializableExtra("stringObjectList");
                    }
                });
            }
        });
        stringCheckBox.setChecked(stringIsUse);
    }

    /**
     * Opens the option dialog for one output with its nine current settings plus outIndex. Because
     * this activity is the callback, onIntent receives the edited values and writes them back to
     * the same slot. For example, option7Button leads here with index 7, and a reply carrying
     * outIndex 7 updates slot 7 of each array.
     */
    private void openOutputDialog(int index) {
        Intent outputOptionIntent = new Intent();
        outputOptionIntent.putExtra("outIndex", index);
        outputOptionIntent.putExtra("storedActionState", storedActionStates[index]);
        outputOptionIntent.putExtra("conditionalActionState", conditionalActionStates[index]);
        outputOptionIntent.putExtra("delayedActionState", delayedActionStates[index]);
        outputOptionIntent.putExtra("timeLimitedActionState", timeLimitedActionStates[index]);
        outputOptionIntent.putExtra("delayedAction", delayedActions[index]);
        outputOptionIntent.putExtra("timeLimitedAction", timeLimitedActions[index]);
        outputOptionIntent.putExtra("storedAction", storedActions[index]);
        outputOptionIntent.putExtra("store_restoreAction", storeRestoreActions[index]);
        outputOptionIntent.putExtra("conditionalAction", conditionalActions[index]);
        // Passing this as the callback is why the class implements IntentCallback; onIntent
        // handles these replies.
        new com.example.fastindustrialdevelopment.IOBlockPart.DialogView.ActionOptionDialog(StepManagerActivity.this, outputOptionIntent, this);
    }

    /**
     * Public with a View parameter, the form an android:onClick layout attribute requires.
     * Finishing without a data Intent discards every edit made on this screen.
     */
    public void Cancel(View v) {
        setResult(RESULT_CANCELED);//RESULT_CANCELED为0
        finish();
    }

    /**
     * Collects the state of the whole screen into one result Intent and closes the activity.
     * Output and timing states, and every peripheral's top-level *_IS_USE flag, are read from
     * checkboxes at this moment, so a box vetoed by its listener is returned as unused. All other
     * values come from fields that the dialogs, onIntent and the list handlers kept current.
     */
    public void Ok(View v) {
        // outputStates comes from lastData in onCreate, so it must be non-null with at least
        // twenty slots. Every slot is then overwritten from its box.
        for (int i = 0; i < 20; i++) {
            outputStates[i] = outputCheckBoxes[i].isChecked();
        }
        timingState = timingCheckBox.isChecked();
        Intent data = new Intent();
        // Keys here match those onCreate reads, except that lastData and lastTimingState come back
        // as newData and newTimingState and isResetStep is not returned.
        data.putExtra("index", stepIndex);
        data.putExtra("typeName", typeName);
        data.putExtra("newData", outputStates);
        data.putExtra("newTimingState", timingState);
        data.putStringArrayListExtra("logicListContain", (ArrayList<String>) logicOperations);
        // The map is returned, not arithmeticLines; onCreate rebuilds the display lines from it.
        data.putExtra("arithmListContain", arithmeticOperations);

        data.putExtra("storedActionState", storedActionStates);
        data.putExtra("conditionalActionState", conditionalActionStates);
        data.putExtra("delayedActionState", delayedActionStates);
        data.putExtra("timeLimitedActionState", timeLimitedActionStates);
        data.putExtra("delayedAction", delayedActions);
        data.putExtra("timeLimitedAction", timeLimitedActions);
        data.putExtra("storedAction", storedActions);
        data.putExtra("store_restoreAction", storeRestoreActions);
        data.putExtra("conditionalAction", conditionalActions);

        data.putExtra("variableFormat", variableFormat);
        data.putExtra("LCD_TEXT", lcdText);
        data.putExtra("LCD16_2_IS_USE", lcd16x2CheckBox.isChecked());
        data.putExtra("LCDAutoIncrement", lcdAutoIncrement);
        data.putExtra("LCD_I2C_variableFormat", lcdI2cVariableFormat);
        data.putExtra("LCD_I2C_TEXT", lcdI2cText);
        data.putExtra("LCD_I2C_IS_USE", lcdI2cCheckBox.isChecked());
        data.putExtra("KEYPAD16_IS_USE", keypad16CheckBox.isChecked());
        data.putExtra("keypad16VariableName", keypad16VariableNameDefault);
        data.putExtra("UART_SOFT_IS_USE", uartSoftCheckBox.isChecked());
        data.putExtra("UART_SOFT_SEND", uartSoftSend);
        data.putExtra("UART_SOFT_SEND_IS_USE", uartSoftSendIsUse);
        data.putExtra("UART_SOFT_RECEIVE", uartSoftReceive);
        data.putExtra("UART_SOFT_RECEIVE_IS_USE", uartSoftReceiveIsUse);
        data.putExtra("UART_SOFT_RECEIVE_ARRAY_IS_USE", uartSoftReceiveArrayIsUse);
        data.putExtra("UART_SOFT_RECEIVE_ARRAY", uartSoftReceiveArray);
        data.putExtra("UART_SOFT_RECEIVE_ARRAY_SIZE", uartSoftReceiveArraySize);

        data.putExtra("GSM_SIM800L_IS_USE", gsmSim800lCheckBox.isChecked());
        data.putExtra("GSM_SIM800L_MAKING_CALL_IS_USE", gsmMakingCallIsUse);
        data.putExtra("GSM_SIM800L_RECEIVING_CALL_IS_USE", gsmReceivingCallIsUse);
        data.putExtra("GSM_SIM800L_SENDING_SMS_IS_USE", gsmSendingSmsIsUse);
        data.putExtra("GSM_SIM800L_READING_SMS_IS_USE", gsmReadingSmsIsUse);
        data.putExtra("GSM_SIM800L_MAKING_CALL_NUMBER", gsmMakingCallNumber);
        data.putExtra("GSM_SIM800L_SENDING_SMS_NUMBER", gsmSendingSmsNumber);
        data.putExtra("GSM_SIM800L_SENDING_SMS_TEXT", gsmSendingSmsText);
        data.putExtra("GSM_SIM800L_READING_SMS_BUFFER", gsmReadingSmsBuffer);
        data.putExtra("GSM_SIM800L_RECEIVING_SMS_BUFFER_SIZE", gsmReceivingSmsBufferSize);

        data.putExtra("TIMER1_IS_USE", timer1CheckBox.isChecked());
        data.putExtra("TIMER1_SET_TIMER", timer1SetTimer);
        data.putExtra("TIMER1_GET_TIMER", timer1GetTimer);
        data.putExtra("TIMER1_CLEAR_INTERRUPT", timer1ClearInterrupt);
        data.putExtra("TIMER1_INTERRUPT_ACTIVE", timer1InterruptActive);
        data.putExtra("TIMER1_INTERRUPT_STATE", timer1InterruptState);
        data.putExtra("TIMER1_SET_TIMER_VALUE", timer1SetTimerValue);
        data.putExtra("TIMER1_GET_TIMER_VARIABLE", timer1GetTimerVariable);

        data.putExtra("EEPROM_IS_USE", eepromCheckBox.isChecked());
        data.putExtra("EEPROM_WRITE_BYTE_IS_USE", eepromWriteByteIsUse);
        data.putExtra("EEPROM_WRITE_BYTE_ADDR", eepromWriteByteAddr);
        data.putExtra("EEPROM_WRITE_BYTE_VALUE", eepromWriteByteValue);
        data.putExtra("EEPROM_READ_BYTE_IS_USE", eepromReadByteIsUse);
        data.putExtra("EEPROM_READ_BYTE_ADDR", eepromReadByteAddr);
        data.putExtra("EEPROM_READ_BYTE_VALUE", eepromReadByteValue);
        data.putExtra("EEPROM_ADVANCE_OPTION_IS_USE", eepromAdvanceOptionIsUse);
        data.putExtra("EEPROM_WRITE_BLOCK_IS_USE", eepromWriteBlockIsUse);
        data.putExtra("EEPROM_WRITE_BLOCK_ADDR", eepromWriteBlockAddr);
        data.putExtra("EEPROM_WRITE_BLOCK_VALUE", eepromWriteBlockValue);
        data.putExtra("EEPROM_WRITE_BLOCK_SIZE", eepromWriteBlockSize);
        data.putExtra("EEPROM_READ_BLOCK_IS_USE", eepromReadBlockIsUse);
        data.putExtra("EEPROM_READ_BLOCK_ADDR", eepromReadBlockAddr);
        data.putExtra("EEPROM_READ_BLOCK_VALUE", eepromReadBlockValue);
        data.putExtra("EEPROM_READ_BLOCK_SIZE", eepromReadBlockSize);

        data.putExtra("ANALOG_READ_IS_USE", adcCheckBox.isChecked());
        data.putExtra("ANALOG_READ_LIST_MAP", analogReadListMap);

        data.putExtra("STEPPER_MOTOR_IS_USE", stepperMotorCheckBox.isChecked());
        data.putExtra("stepperMotorObjectEventList", stepperMotorEventMap);
        data.putExtra("UART_IS_USE", uartCheckBox.isChecked());
        data.putExtra("UART_ACTION", uartActionMap);
        data.putExtra("STRING_IS_USE", stringCheckBox.isChecked());
        data.putExtra("stringObjectList", stringObjectMap);

        // Both fields must parse as integers after trim for the new PWM values and the constant
        // flag to be taken. Integer.valueOf throws on empty or non-numeric text, and the catch
        // leaves the values from onCreate in place. A frequency parsed before a failing duty cycle
        // is still kept: frequency "500" with duty "" sends 500, the loaded duty cycle and the
        // loaded constant flag.
        try {
            pwmFrequency = Integer.valueOf(pwmFrequencyField.getText().toString().trim());
            pwmDutyCycle = Integer.valueOf(pwmDutyCycleField.getText().toString().trim());
            pwmConstantCheck = setPwmConstantCheckBox.isChecked();
        } catch (Exception e) {
        }
        // These three are sent whether or not the parse above succeeded.
        data.putExtra("pwmFrequency", pwmFrequency);
        data.putExtra("pwmDutyCycle", pwmDutyCycle);
        data.putExtra("isPwmConstantCheck", pwmConstantCheck);
        // finish closes the activity, and the caller's result handler receives this Intent with
        // RESULT_OK.
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * Each button's field is kept so onClick can identify the clicked button by reference. These
     * twenty bindings must stay in step with the branches there.
     */
    public void bindOptionButtons() {
        option0Button = findViewById(R.id.option0);
        option0Button.setOnClickListener(this);
        option1Button = findViewById(R.id.option1);
        option1Button.setOnClickListener(this);
        option2Button = findViewById(R.id.option2);
        option2Button.setOnClickListener(this);
        option3Button = findViewById(R.id.option3);
        option3Button.setOnClickListener(this);
        option4Button = findViewById(R.id.option4);
        option4Button.setOnClickListener(this);
        option5Button = findViewById(R.id.option5);
        option5Button.setOnClickListener(this);
        option6Button = findViewById(R.id.option6);
        option6Button.setOnClickListener(this);
        option7Button = findViewById(R.id.option7);
        option7Button.setOnClickListener(this);
        option8Button = findViewById(R.id.option8);
        option8Button.setOnClickListener(this);
        option9Button = findViewById(R.id.option9);
        option9Button.setOnClickListener(this);
        option10Button = findViewById(R.id.option10);
        option10Button.setOnClickListener(this);
        option11Button = findViewById(R.id.option11);
        option11Button.setOnClickListener(this);
        option12Button = findViewById(R.id.option12);
        option12Button.setOnClickListener(this);
        option13Button = findViewById(R.id.option13);
        option13Button.setOnClickListener(this);
        option14Button = findViewById(R.id.option14);
        option14Button.setOnClickListener(this);
        option15Button = findViewById(R.id.option15);
        option15Button.setOnClickListener(this);
        option16Button = findViewById(R.id.option16);
        option16Button.setOnClickListener(this);
        option17Button = findViewById(R.id.option17);
        option17Button.setOnClickListener(this);
        option18Button = findViewById(R.id.option18);
        option18Button.setOnClickListener(this);
        option19Button = findViewById(R.id.option19);
        option19Button.setOnClickListener(this);
    }

    /**
     * Maps the clicked option button to its output index by identity and opens that output's
     * option dialog. A click from any other view returns without action, and the whole handler is
     * skipped for a reset step.
     */
    @Override
    public void onClick(View v) {
        if (!resetStep) {
            int index = 0;
            if (v == option0Button) {
                index = 0;
            } else if (v == option1Button) {
                index = 1;
            } else if (v == option1Button) {
                index = 1;
            } else if (v == option2Button) {
                index = 2;
            } else if (v == option3Button) {
                index = 3;
            } else if (v == option4Button) {
                index = 4;
            } else if (v == option5Button) {
                index = 5;
            } else if (v == option6Button) {
                index = 6;
            } else if (v == option7Button) {
                index = 7;
            } else if (v == option8Button) {
                index = 8;
            } else if (v == option9Button) {
                index = 9;
            } else if (v == option10Button) {
                index = 10;
            } else if (v == option11Button) {
                index = 11;
            } else if (v == option12Button) {
                index = 12;
            } else if (v == option13Button) {
                index = 13;
            } else if (v == option14Button) {
                index = 14;
            } else if (v == option15Button) {
                index = 15;
            } else if (v == option16Button) {
                index = 16;
            } else if (v == option17Button) {
                index = 17;
            } else if (v == option18Button) {
                index = 18;
            } else if (v == option19Button) {
                index = 19;
            } else {
                return;
            }
            // Reached only from a matched branch, so index is always one of 0 to 19 here.
            openOutputDialog(index);
        }
    }

    /**
     * Launches OperationEditActivity titled "Arithmetic" with request code 1; onActivityResult
     * handles its result. Ignored for a reset step.
     */
    public void newArithm(View v) {
        if (!resetStep) {
            Intent operationEditIntent = new Intent(this, OperationEditActivity.class);
            operationEditIntent.putExtra("title", "Arithmetic");
            startActivityForResult(operationEditIntent, 1);
        }
    }

    /**
     * Works like newArithm, with title "Logic" and request code 0.
     */
    public void newLogic(View v) {
        if (!resetStep) {
            Intent operationEditIntent = new Intent(this, OperationEditActivity.class);
            operationEditIntent.putExtra("title", "Logic");
            startActivityForResult(operationEditIntent, 0);
        }
    }

    /**
     * Request code 1 comes from newArithm and 0 from newLogic, so these codes must match the
     * ones passed to startActivityForResult.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK results change the lists; any other result code adds nothing.
        if (resultCode == RESULT_OK) {
            if (requestCode == 1) {
                String operationString = data.getStringExtra("operation");
                String resultVarString = data.getStringExtra("resultVar");
                // The three arithmetic stores are updated together, so row positions in
                // arithmeticLines and resultVariables stay aligned.
                resultVariables.add(resultVarString);
                // The display line joins result and operation: resultVar "x" and operation "a+b"
                // give "x:=a+b".
                String lineString = resultVarString + ":=" + operationString;
                arithmeticLines.add(lineString);
                arithmeticOperations.put(resultVarString, operationString);
                // A new adapter is set so the list shows the added row.
                refreshArithmeticList();
            } else if (requestCode == 0) {
                String logicString = data.getStringExtra("operation");
                // The logic text is stored as returned; logic entries have no result variable.
                logicOperations.add(logicString);
                refreshLogicList();
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        if (parent.getAdapter() == logicListView.getAdapter()) {
        } else {
            parent.getAdapter();
            arithmListView.getAdapter();
        }
    }

    /**
     * Sets up the screen from the launching Intent. The PWM and list listeners are attached first,
     * then every field is loaded from extras, then bindCheckBoxes restores the peripheral boxes
     * from those fields. Only then are outputs, timing, PWM fields and lists filled. A missing
     * arithmListContain map, or a missing blockValues entry for out0 to out19, throws
     * NullPointerException during setup.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ScreenOrientationHelper.lockOrientation(this);
        setContentView(R.layout.step_block_manger_activity);

        pwmDutyCycleField = findViewById(R.id.pwm_dutyCycle);
        pwmFrequencyField = findViewById(R.id.pwm_frequency);
        setPwmConstantCheckBox = findViewById(R.id.set_pwm_constant);
        // Enables both PWM fields exactly while the constant box is checked. The later restore
        // calls this listener only when the state changes, so an unchecked restore leaves the
        // fields as the layout defines them.
        setPwmConstantCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                boolean enabled = (isChecked) ? true : false;
                pwmDutyCycleField.setEnabled(enabled);
                pwmFrequencyField.setEnabled(enabled);
            }
        });

        logicListView = findViewById(R.id.logic_list);
        logicListView.setOnItemClickListener(this);
        // Long-pressing a logic row shows Edit, Delete and Delete all with the logic-list ids. The
        // pressed row's position reaches onContextItemSelected through AdapterContextMenuInfo.
        logicListView.setOnCreateContextMenuListener(new OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
                menu.add(0, MENU_EDIT, 0, getResources().getString(R.string.Edit));
                menu.add(0, MENU_DELETE, 1, getResources().getString(R.string.Delete));
                menu.add(0, MENU_ALLDELETE, 2, getResources().getString(R.string.AllDelete));
            }
        });
        arithmListView = findViewById(R.id.arithm_list);
        arithmListView.setOnItemClickListener(this);
        // The arithmetic list registers the second id set, so one onContextItemSelected serves
        // both lists.
        arithmListView.setOnCreateContextMenuListener(new OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
                menu.add(0, MENU_EDIT_ARITHMETIC, 0, getResources().getString(R.string.Edit));
                menu.add(0, MENU_DELETE_ARITHMETIC, 1, getResources().getString(R.string.Delete));
                menu.add(0, MENU_ALLDELETE_ARITHMETIC, 2, getResources().getString(R.string.AllDelete));
            }
        });

        Intent intent = getIntent();

        // PWM values fall back to 255 and 128 and appear in the fields only if the constant box
        // ends up checked.
        pwmFrequency = intent.getIntExtra("pwmFrequency", 255);
        pwmDutyCycle = intent.getIntExtra("pwmDutyCycle", 128);
        pwmConstantCheck = intent.getBooleanExtra("isPwmConstantCheck", false);
        // isResetStep only changes labels and blocks the editing buttons; Ok does not return it.
        resetStep = intent.getBooleanExtra("isResetStep", false);
        // -1 marks a launch without an index, and such a launch is answered with RESULT_CANCELED
        // below.
        stepIndex = intent.getIntExtra("index", -1);
        typeName = intent.getStringExtra("typeName");
        // Read per output inside a try block below, so a shorter or missing array leaves the
        // affected boxes unchecked and with their layout text.
        outputStates = intent.getBooleanArrayExtra("lastData");
        timingState = intent.getBooleanExtra("lastTimingState", false);
        // Replaces the field with the caller's list, which refreshLogicList later binds to the
        // list view.
        logicOperations = intent.getStringArrayListExtra("logicListContain");
        // Unchecked cast of the caller's map. The loop below reads it immediately, so it must be
        // present.
        arithmeticOperations = (HashMap<String, String>) intent.getSerializableExtra("arithmListContain");

        // Restored before the PWM text is filled, because the fill below depends on isChecked.
        setPwmConstantCheckBox.setChecked(pwmConstantCheck);

        // Rebuilds the two display lists from the map in its iteration order. It adds to both
        // lists in the same step, so row n maps back to its key: entry y -> b*2 becomes line
        // "y:=b*2" and result variable "y".
        for (Map.Entry<String, String> pairs : arithmeticOperations.entrySet()) {
            String optString = pairs.getValue().toString();
            String resString = pairs.getKey().toString();
            String lineString = resString + ":=" + optString;
            resultVariables.add(resString);
            arithmeticLines.add(lineString);
        }

        // These arrays replace the 20-slot defaults. openOutputDialog and onIntent index them by
        // output number, so each must cover every index from 0 to 19 that the option buttons can
        // produce.
        storedActionStates = intent.getBooleanArrayExtra("storedActionState");
        conditionalActionStates = intent.getBooleanArrayExtra("conditionalActionState");
        delayedActionStates = intent.getBooleanArrayExtra("delayedActionState");
        timeLimitedActionStates = intent.getBooleanArrayExtra("timeLimitedActionState");
        storedActions = intent.getBooleanArrayExtra("storedAction");
        storeRestoreActions = intent.getBooleanArrayExtra("store_restoreAction");
        delayedActions = intent.getIntArrayExtra("delayedAction");
        timeLimitedActions = intent.getIntArrayExtra("timeLimitedAction");
        conditionalActions = intent.getStringArrayExtra("conditionalAction");

        // String extras the caller omits become null here and are passed to the dialogs, and back
        // to the caller, as null.
        variableFormat = intent.getStringExtra("variableFormat");
        lcdAutoIncrement = intent.getBooleanExtra("LCDAutoIncrement", false);
        lcdText = intent.getStringExtra("LCD_TEXT");
        lcd16x2IsUse = intent.getBooleanExtra("LCD16_2_IS_USE", false);
        lcdI2cVariableFormat = intent.getStringExtra("LCD_I2C_variableFormat");
        lcdI2cText = intent.getStringExtra("LCD_I2C_TEXT");
        lcdI2cIsUse = intent.getBooleanExtra("LCD_I2C_IS_USE", false);

        keypad16VariableNameDefault = intent.getStringExtra("keypad16VariableName");
        keypad16IsUse = intent.getBooleanExtra("KEYPAD16_IS_USE", false);

        // getIntent() returns the Intent that started the activity, the same one held in intent,
        // so these reads match the others.
        uartSoftIsUse = getIntent().getBooleanExtra("UART_SOFT_IS_USE", false);
        uartSoftSendIsUse = getIntent().getBooleanExtra("UART_SOFT_SEND_IS_USE", false);
        uartSoftReceiveIsUse = getIntent().getBooleanExtra("UART_SOFT_RECEIVE_IS_USE", false);
        uartSoftSend = getIntent().getStringExtra("UART_SOFT_SEND");
        uartSoftReceive = getIntent().getStringExtra("UART_SOFT_RECEIVE");
        uartSoftReceiveArrayIsUse = getIntent().getBooleanExtra("UART_SOFT_RECEIVE_ARRAY_IS_USE", false);
        uartSoftReceiveArray = getIntent().getStringExtra("UART_SOFT_RECEIVE_ARRAY");
        uartSoftReceiveArraySize = getIntent().getStringExtra("UART_SOFT_RECEIVE_ARRAY_SIZE");

        gsmSim800lIsUse = getIntent().getBooleanExtra("GSM_SIM800L_IS_USE", false);
        gsmMakingCallIsUse = getIntent().getBooleanExtra("GSM_SIM800L_MAKING_CALL_IS_USE", false);
        gsmReceivingCallIsUse = getIntent().getBooleanExtra("GSM_SIM800L_RECEIVING_CALL_IS_USE", false);
        gsmSendingSmsIsUse = getIntent().getBooleanExtra("GSM_SIM800L_SENDING_SMS_IS_USE", false);
        gsmReadingSmsIsUse = getIntent().getBooleanExtra("GSM_SIM800L_READING_SMS_IS_USE", false);
        gsmMakingCallNumber = getIntent().getStringExtra("GSM_SIM800L_MAKING_CALL_NUMBER");
        gsmSendingSmsNumber = getIntent().getStringExtra("GSM_SIM800L_SENDING_SMS_NUMBER");
        gsmSendingSmsText = getIntent().getStringExtra("GSM_SIM800L_SENDING_SMS_TEXT");
        gsmReadingSmsBuffer = getIntent().getStringExtra("GSM_SIM800L_READING_SMS_BUFFER");
        // The receiving buffer size defaults to 64 when the caller sends none.
        gsmReceivingSmsBufferSize = getIntent().getIntExtra("GSM_SIM800L_RECEIVING_SMS_BUFFER_SIZE", 64);

        timer1IsUse = intent.getBooleanExtra("TIMER1_IS_USE", false);
        timer1SetTimer = intent.getBooleanExtra("TIMER1_SET_TIMER", false);
        timer1GetTimer = intent.getBooleanExtra("TIMER1_GET_TIMER", false);
        timer1ClearInterrupt = intent.getBooleanExtra("TIMER1_CLEAR_INTERRUPT", false);
        timer1InterruptActive = intent.getBooleanExtra("TIMER1_INTERRUPT_ACTIVE", false);
        // Same default as the Timer1 dialog callback, the resource id
        // R.id.TIMER1_INTERRUPT_ENABLE.
        timer1InterruptState = intent.getIntExtra("TIMER1_INTERRUPT_STATE", R.id.TIMER1_INTERRUPT_ENABLE);
        timer1SetTimerValue = intent.getStringExtra("TIMER1_SET_TIMER_VALUE");
        timer1GetTimerVariable = intent.getStringExtra("TIMER1_GET_TIMER_VARIABLE");

        eepromIsUse = intent.getBooleanExtra("EEPROM_IS_USE", false);
        eepromWriteByteIsUse = intent.getBooleanExtra("EEPROM_WRITE_BYTE_IS_USE", false);
        eepromReadByteIsUse = intent.getBooleanExtra("EEPROM_READ_BYTE_IS_USE", false);
        eepromWriteBlockIsUse = intent.getBooleanExtra("EEPROM_WRITE_BLOCK_IS_USE", false);
        eepromReadBlockIsUse = intent.getBooleanExtra("EEPROM_READ_BLOCK_IS_USE", false);
        eepromWriteByteAddr = intent.getStringExtra("EEPROM_WRITE_BYTE_ADDR");
        eepromWriteByteValue = intent.getStringExtra("EEPROM_WRITE_BYTE_VALUE");
        eepromReadByteAddr = intent.getStringExtra("EEPROM_READ_BYTE_ADDR");
        eepromReadByteValue = intent.getStringExtra("EEPROM_READ_BYTE_VALUE");
        eepromAdvanceOptionIsUse = intent.getBooleanExtra("EEPROM_ADVANCE_OPTION_IS_USE", false);
        eepromWriteBlockAddr = intent.getStringExtra("EEPROM_WRITE_BLOCK_ADDR");
        eepromWriteBlockValue = intent.getStringExtra("EEPROM_WRITE_BLOCK_VALUE");
        eepromWriteBlockSize = intent.getStringExtra("EEPROM_WRITE_BLOCK_SIZE");
        eepromReadBlockAddr = intent.getStringExtra("EEPROM_READ_BLOCK_ADDR");
        eepromReadBlockValue = intent.getStringExtra("EEPROM_READ_BLOCK_VALUE");
        eepromReadBlockSize = intent.getStringExtra("EEPROM_READ_BLOCK_SIZE");

        analogReadIsUse = intent.getBooleanExtra("ANALOG_READ_IS_USE", false);
        // A missing map leaves the field null, replacing the empty HashMap created at declaration;
        // the same holds for the three maps below.
        analogReadListMap = (HashMap<Integer, String>) intent.getSerializableExtra("ANALOG_READ_LIST_MAP");

        stepperMotorIsUse = intent.getBooleanExtra("STEPPER_MOTOR_IS_USE", false);
        stepperMotorEventMap = (HashMap<String, HashMap<String, String>>) intent.getSerializableExtra("stepperMotorObjectEventList");

        uartIsUse = intent.getBooleanExtra("UART_IS_USE", false);
        uartActionMap = (HashMap<String, String>) intent.getSerializableExtra("UART_ACTION");

        stringIsUse = intent.getBooleanExtra("STRING_IS_USE", false);
        stringObjectMap = (HashMap<String, HashMap<String, String>>) intent.getSerializableExtra("stringObjectList");

        // With no index there is no block to edit, so the activity reports RESULT_CANCELED and
        // finishes.
        if (stepIndex == -1) {
            setResult(RESULT_CANCELED);
            finish();
        }

        // Runs after every *IsUse field is loaded, because each peripheral checkbox is set from
        // those fields inside.
        bindCheckBoxes();
        for (int i = 0; i < outputCheckBoxes.length; i++) {
            // blockValues must hold a value for every key from out0 to out19, because equals is
            // called outside the try.
            if (IoBlockProgrammingFragment.blockValues.get("out" + i).equals("NC")) //NC - not connected
            {
                // The disabled box keeps the checked state the layout gives it, and Ok still
                // returns that state for this output.
                outputCheckBoxes[i].setEnabled(false);  //выход не подключен
            } else {
                try {
                    // Restoring and relabelling happen inside the try, so a short or missing
                    // lastData array, or a block value that is not a String, only skips this
                    // output.
                    outputCheckBoxes[i].setChecked(outputStates[i]);
                    // With blockValues out3 = "Q3", a reset step labels box 3 "RESET Q3" and a
                    // normal step labels it "Q3".
                    if (resetStep) {
                        outputCheckBoxes[i].setText("RESET " + (String) IoBlockProgrammingFragment.blockValues.get("out" + i));
                    } else {
                        outputCheckBoxes[i].setText((String) IoBlockProgrammingFragment.blockValues.get("out" + i));
                    }

                } catch (Exception e) {
                }
            }
        }
        // timingCheckBox is bound inside bindCheckBoxes, so this restore must follow that call.
        timingCheckBox.setChecked(timingState);

        // The fields are filled only when the constant box is checked. Otherwise they keep the
        // layout text, and Ok's parse of that text decides whether the loaded PWM values are
        // returned.
        if (setPwmConstantCheckBox.isChecked()) {
            pwmDutyCycleField.setText("" + pwmDutyCycle);
            pwmFrequencyField.setText("" + pwmFrequency);
        }

        // Binds both lists to the objects loaded above; until this runs, the lists show nothing
        // even though the data is present.
        refreshArithmeticList();
        refreshLogicList();
    }

    /**
     * Handles the context menus of both lists, using menuInfo.position to pick the row. Every path
     * ends by rebuilding both adapters, because a removed row or a replaced list object is not
     * shown until a new adapter is set. It returns true to mark the item handled.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The menus are attached only to ListViews, so the menu info is an AdapterContextMenuInfo
        // for the long-pressed row.
        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        switch (item.getItemId()) {
            case MENU_DELETE:
                // The int argument selects List.remove(int), so the row is removed by index, not
                // by value.
                logicOperations.remove(menuInfo.position);
                break;
            case MENU_DELETE_ARITHMETIC:
                // The row's key is read from resultVariables and its map entry looked up before
                // anything is removed, because the next three lines delete what this lookup needs.
                // MacroRegistry.removeName receives the operation string stored for that key.
                MacroRegistry.removeName(arithmeticOperations.get(resultVariables.get(menuInfo.position)));
                arithmeticOperations.remove(resultVariables.get(menuInfo.position));
                // Both lists lose the same index, which keeps them aligned with each other and
                // with the rows shown.
                arithmeticLines.remove(menuInfo.position);
                resultVariables.remove(menuInfo.position);
                break;
            case MENU_ALLDELETE:
                // A new list object replaces the old one, so refreshLogicList below must set a new
                // adapter for the list to appear empty.
                logicOperations = new ArrayList<>();
                break;
            case MENU_ALLDELETE_ARITHMETIC:
                // Each entry's operation string is passed to MacroRegistry.removeName before the
                // map is discarded; the key only serves to look that operation up again.
                for (Map.Entry<String, String> v : arithmeticOperations.entrySet()) {
                    String removeMacroName = v.getKey().toString();
                    MacroRegistry.removeName(arithmeticOperations.get(removeMacroName));
                }
                // The replacement map is a LinkedHashMap, so operations added afterwards keep
                // their insertion order in the map Ok returns.
                arithmeticOperations = new LinkedHashMap<>();
                arithmeticLines = new ArrayList<>();
                resultVariables = new ArrayList<>();
                break;
        }
        // Both lists are refreshed whichever menu was used, which also covers the Edit items,
        // since they have no case.
        refreshLogicList();
        refreshArithmeticList();
        return true;
    }
}
