/*
 * Edits the setup of one initial step block: the texts of twenty output and twenty input fields,
 * ten PWM channels that share one frequency and one duty cycle, and an on/off flag plus settings
 * for each of the LCD, I2C LCD, keypad, soft UART, UART, GSM, Timer1, ADC, EEPROM and stepper
 * motor rows. onCreate copies every setting from the launching intent into fields, and then
 * bindViews wires the views. Tapping a row's label checks its box and opens that row's dialog, and
 * the dialog's callback writes the edited values back into the same fields. The field texts and
 * PWM flags are not passed in the intent; they are read from and written to static tables of
 * IoBlockProgrammingFragment. Ok stores the texts into those tables and returns every field under
 * the keys onCreate reads, while Cancel returns RESULT_CANCELED and leaves the tables untouched.
 */
package com.example.fastindustrialdevelopment.IOBlockPart.ManagerView;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.example.fastindustrialdevelopment.IOBlockPart.IoBlockProgrammingFragment;
import com.example.fastindustrialdevelopment.IOBlockPart.actions.dialogs.AdcConfigDialog;
import com.example.fastindustrialdevelopment.IOBlockPart.gsm.GsmSetupDialog;
import com.example.fastindustrialdevelopment.IOBlockPart.keypad.dialog.KeypadSetupDialog;
import com.example.fastindustrialdevelopment.IOBlockPart.lcd.Lcd16x2PinsDialog;
import com.example.fastindustrialdevelopment.IOBlockPart.display.lcdi2c.LcdI2cPinsDialog;
import com.example.fastindustrialdevelopment.IOBlockPart.stepperMotorDialog.StepperMotorListScreen;
import com.example.fastindustrialdevelopment.IOBlockPart.timer1dialogs.Timer1SettingsDialog;
import com.example.fastindustrialdevelopment.IOBlockPart.uartdialogs.UartSetupDialog;
import com.example.fastindustrialdevelopment.IOBlockPart.uartsoft.UartSoftSetupDialog;
import com.example.fastindustrialdevelopment.Util.IntentCallback;
import com.example.fastindustrialdevelopment.Util.ScreenOrientationHelper;
import com.grafcetstudio.R;

import java.util.HashMap;

/**
 * The class is the click listener only for the ten PWM radios, which bindViews registers, so
 * onClick can cast its argument to RadioButton.
 */
public class InitStepManagerActivity extends AppCompatActivity implements View.OnClickListener
{
    /**
     * Read from the "typeName" extra and returned unchanged by Ok.
     */
    private String typeName;
    /**
     * Slot i of outputEdits goes with key "out"+i of blockValues and with pinNameArray[i]. Slot i
     * of inputEdits goes with "in"+i of blockNames and with pinNatureArray[i]. Every slot stays
     * null until bindViews runs.
     */
    private EditText[] outputEdits=new EditText[20];
    private EditText[] inputEdits=new EditText[20];
    private RadioButton[] pwmRadios=new RadioButton[10];
    /**
     * slotIndex comes from the "index" extra, is -1 when the extra is absent, and is echoed back
     * by Ok. pwmFrequency and pwmDutyCycle start from the extras and change in Ok only when a PWM
     * channel is enabled and the typed text parses.
     */
    private int slotIndex,pwmFrequency,pwmDutyCycle;
    private EditText dutyEdit,rateEdit;
    /**
     * Holds one flag per PWM radio so that onClick can make a repeated click uncheck it. It has to
     * start equal to the radios' checked states, which bindViews ensures by copying both from
     * enabledFlags.
     */
    private boolean[] pwmRadioChecked=new boolean[10];

    /**
     * onCreate replaces this map and the other extra-backed fields with the intent's extras.
     * Initializer values such as "HELLO WORLD" or the empty maps therefore last only until
     * onCreate runs.
     */
    public  HashMap<String, String>  lcdPinAssignment = new HashMap<String, String>();
    private String lcdText = "HELLO WORLD";
    private CheckBox lcd16x2CheckBox;
    private TextView lcd16x2TextView;
    private boolean lcd16x2Used,lcdType;

    private CheckBox lcdI2cCheckBox;
    private String lcdI2cText;
    private boolean lcdI2cType;
    private TextView lcdI2cTextView;
    private boolean lcdI2cUsed;
    private  HashMap<String, String> lcdI2cPinAssignment;

    private CheckBox keypad16CheckBox;
    private TextView keypad16TextView;
    private String keypadModel="";
    private  HashMap<String, String> keypadPinAssignment= new HashMap<String, String>();
    /**
     * The values here are Characters, unlike the String maps of the other rows; the keypad
     * callback and onCreate cast the extra back to this exact type.
     */
    private  HashMap<String, Character> keypadKeyAssignment=new HashMap<String, Character>();
    private boolean keypad16Used;

    private CheckBox uartSoftCheckBox;
    private TextView uartSoftTextView;
    private boolean uartSoftUsed;
    private boolean uartSoftSendUsed,uartSoftReceiveUsed,uartSendIsVariable;
    private HashMap<String, String> uartSoftPinAssignment= new HashMap<String, String>();
    private String uartSoftSend="",uartSoftReceive="",uartBaudRate="";

    private CheckBox uartCheckBox;
    private boolean uartUsed;
    private TextView uartTextView;
    public HashMap<String, String> uartSetupValues = new HashMap<String, String>();

    private CheckBox gsmSim800CheckBox;
    private boolean gsmSim800Used;
    private TextView gsmSim800TextView;
    private boolean gsmMakingCallUsed,gsmReceivingCallUsed,gsmSendingSmsUsed,gsmReadingSmsUsed;
    private String gsmCallNumber="",gsmSmsNumber="";
    private String gsmSmsText="",gsmReadSmsBuffer="";
    /**
     * Falls back to 64 when the key is missing, both in onCreate and in the GSM dialog callback.
     */
    private int gsmSmsBufferSize;
    private HashMap<String, String> gsmPinAssignment = new HashMap<String, String>();
    private String gsmBaudRate;

    private CheckBox timer1CheckBox;
    private TextView timer1TextView;
    private boolean timer1Used,timer1InterruptEnabled,timer1ClockCrystal;
    private boolean timer1SyncExtClock;
    /**
     * Both values fall back to the view resource ids R.id.DIV_BY8 and R.id.TIMER1_INTERNAL. Any
     * new default should therefore be a value of the same kind that Timer1SettingsDialog returns.
     */
    private int timer1Resolution,timer1Mode;

    private CheckBox adcCheckBox;
    private TextView adcTextView;

    private boolean analogReadUsed,adcInterruptEnabled;
    /**
     * adcVref falls back to the resource id R.id.ADC_VREF1, and adcPin falls back to 0.
     */
    private int adcVref,adcPin=0;

    private CheckBox eepromCheckBox;
    private TextView eepromTextView;
    private boolean eepromUsed;

    private WebView pwmVarWebView;
    private String pwmVarHtml;

    private CheckBox stepperMotorCheckBox;
    private TextView stepperMotorTextView;
    private boolean stepperMotorUsed;
    /**
     * Has one inner map of string settings per outer key. StepperMotorListScreen receives the
     * whole structure and replaces it as a whole.
     */
    public HashMap<String, HashMap<String, String> > stepperMotorObjects = new HashMap<String, HashMap<String, String> >();

    /**
     * Needs to run after onCreate has read the extras, because each checkbox takes its initial
     * state from a field set there. Each dialog is seeded from the fields at click time, so it
     * shows the latest callback values. The rows share one pattern: the label forces the box on,
     * packs the current fields into an Intent, and passes a callback that overwrites those fields
     * with the returned extras.
     */
    private void bindViews()
    {
        outputEdits[0]=findViewById(R.id.out0);    inputEdits[0]=findViewById(R.id.in0);
        outputEdits[1]=findViewById(R.id.out1);    inputEdits[1]=findViewById(R.id.in1);
        outputEdits[2]=findViewById(R.id.out2);    inputEdits[2]=findViewById(R.id.in2);
        outputEdits[3]=findViewById(R.id.out3);    inputEdits[3]=findViewById(R.id.in3);
        outputEdits[4]=findViewById(R.id.out4);    inputEdits[4]=findViewById(R.id.in4);
        outputEdits[5]=findViewById(R.id.out5);    inputEdits[5]=findViewById(R.id.in5);
        outputEdits[6]=findViewById(R.id.out6);    inputEdits[6]=findViewById(R.id.in6);
        outputEdits[7]=findViewById(R.id.out7);    inputEdits[7]=findViewById(R.id.in7);
        outputEdits[8]=findViewById(R.id.out8);    inputEdits[8]=findViewById(R.id.in8);
        outputEdits[9]=findViewById(R.id.out9);    inputEdits[9]=findViewById(R.id.in9);
        outputEdits[10]=findViewById(R.id.out10);  inputEdits[10]=findViewById(R.id.in10);
        outputEdits[11]=findViewById(R.id.out11);  inputEdits[11]=findViewById(R.id.in11);
        outputEdits[12]=findViewById(R.id.out12);  inputEdits[12]=findViewById(R.id.in12);
        outputEdits[13]=findViewById(R.id.out13);  inputEdits[13]=findViewById(R.id.in13);
        outputEdits[14]=findViewById(R.id.out14);  inputEdits[14]=findViewById(R.id.in14);
        outputEdits[15]=findViewById(R.id.out15);  inputEdits[15]=findViewById(R.id.in15);
        outputEdits[16]=findViewById(R.id.out16);  inputEdits[16]=findViewById(R.id.in16);
        outputEdits[17]=findViewById(R.id.out17);  inputEdits[17]=findViewById(R.id.in17);
        outputEdits[18]=findViewById(R.id.out18);  inputEdits[18]=findViewById(R.id.in18);
        outputEdits[19]=findViewById(R.id.out19);  inputEdits[19]=findViewById(R.id.in19);

        pwmRadios[0]=findViewById(R.id.pwm1);  pwmRadios[1]=findViewById(R.id.pwm2);
        pwmRadios[2]=findViewById(R.id.pwm3);  pwmRadios[3]=findViewById(R.id.pwm4);
        pwmRadios[4]=findViewById(R.id.pwm5);  pwmRadios[5]=findViewById(R.id.pwm6);
        pwmRadios[6]=findViewById(R.id.pwm7);  pwmRadios[7]=findViewById(R.id.pwm8);
        pwmRadios[8]=findViewById(R.id.pwm9);  pwmRadios[9]=findViewById(R.id.pwm10);

        // The radio states come from the static enabledFlags and not from the intent. PWM
        // selections therefore carry between openings of this screen only through
        // IoBlockProgrammingFragment.
        for (int i=0;i<10;i++)
        {
            pwmRadios[i].setOnClickListener(this);
            pwmRadios[i].setChecked(IoBlockProgrammingFragment.enabledFlags[i]);
            pwmRadioChecked[i]=IoBlockProgrammingFragment.enabledFlags[i];
        }
        lcd16x2CheckBox = findViewById(R.id.lcd16_2CheckBox);
        lcd16x2CheckBox.setChecked(lcd16x2Used);
        lcd16x2TextView = findViewById(R.id.lcd16_2TextView);
        // Tapping the label checks the box and sets lcd16x2Used before the dialog opens, while
        // tapping the checkbox itself only toggles it with no dialog. Ok sends the checkbox state,
        // not lcd16x2Used, so the box's final state decides whether the row counts as used.
        lcd16x2TextView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                lcd16x2CheckBox.setChecked(true); lcd16x2Used = true;
                Intent intent = new Intent();
                intent.putExtra("LCD_TEXT", lcdText);
                intent.putExtra("LCD_PIN_Assignment", lcdPinAssignment);
                intent.putExtra("LCD_TYPE", lcdType);

                // The callback replaces all three fields with what the dialog returns. Per
                // Intent's getters, a missing key yields null for the map and text and false for
                // the type. If the dialog never calls back, the fields keep their earlier values.
                new Lcd16x2PinsDialog(InitStepManagerActivity.this,intent,new IntentCallback() {
                    @Override
                    public void onIntent(Intent data) {
                        lcdPinAssignment = (HashMap<String, String>) data.getSerializableExtra("LCD_PIN_Assignment");
                        lcdText = data.getStringExtra("LCD_TEXT");
                        lcdType = data.getBooleanExtra("LCD_TYPE", false);
                    }
                });
            }
        });

        lcdI2cCheckBox = findViewById(R.id.lcd_I2C_CheckBox);
        lcdI2cCheckBox.setChecked(lcdI2cUsed);
        lcdI2cTextView = findViewById(R.id.lcd_I2C_TextView);
        lcdI2cTextView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                lcdI2cCheckBox.setChecked(true); lcdI2cUsed = true;
                Intent intent = new Intent();
                intent.putExtra("LCD_I2C_TEXT",lcdI2cText);
                intent.putExtra("LCD_I2C_PIN_Assignment",lcdI2cPinAssignment);
                intent.putExtra("LCD_I2C_TYPE", lcdI2cType);

                // Uses the same key strings as onCreate and Ok, so renaming a key has to be done
                // in all three places.
                new LcdI2cPinsDialog(InitStepManagerActivity.this,intent,new IntentCallback() {
                    @Override
                    public void onIntent(Intent data) {
                        lcdI2cPinAssignment = (HashMap<String, String>) data.getSerializableExtra("LCD_I2C_PIN_Assignment");
                        lcdI2cText = data.getStringExtra("LCD_I2C_TEXT");
                        lcdI2cType = data.getBooleanExtra("LCD_I2C_TYPE", false);
                    }
                });
            }
        });

        //keypad
        keypad16CheckBox = findViewById(R.id.keypad16CheckBox);
        keypad16CheckBox.setChecked(keypad16Used);
        keypad16TextView = findViewById(R.id.keypad16TextView);
        keypad16TextView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                keypad16CheckBox.setChecked(true); keypad16Used = true;
                Intent intent = new Intent();
                intent.putExtra("KEYPAD16_KEY_Assignment", keypadKeyAssignment);
                intent.putExtra("KEYPAD16_PIN_Assignment", keypadPinAssignment);
                intent.putExtra("KEYPAD_Model", keypadModel);

                // The casts assume the dialog returns these exact HashMap types; any other type
                // makes the callback throw ClassCastException.
                new KeypadSetupDialog(InitStepManagerActivity.this,intent,new IntentCallback() {
                    @Override
                    public void onIntent(Intent data) {
                        keypadPinAssignment = (HashMap<String, String>) data.getSerializableExtra("KEYPAD16_PIN_Assignment");
                        keypadKeyAssignment = (HashMap<String, Character>) data.getSerializableExtra("KEYPAD16_KEY_Assignment");
                        keypadModel = data.getStringExtra("KEYPAD_Model");
                    }
                });
            }
        });

        //serial
        uartSoftCheckBox = findViewById(R.id.UART_SOFTCheckBox);
        uartSoftCheckBox.setChecked(uartSoftUsed);
        uartSoftTextView = findViewById(R.id.UART_SOFTTextView);
        uartSoftTextView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                uartSoftCheckBox.setChecked(true); uartSoftUsed = true;
                Intent intent = new Intent();
                intent.putExtra("UART_SOFT_PIN_Assignment", uartSoftPinAssignment);
                intent.putExtra("UART_SOFT_SEND", uartSoftSend);
                intent.putExtra("UART_SOFT_SEND_TYPE_IS_VARIABLE", uartSendIsVariable);
                intent.putExtra("UART_SOFT_SEND_IS_USE", uartSoftSendUsed);
                intent.putExtra("UART_SOFT_RECEIVE", uartSoftReceive);
                intent.putExtra("UART_SOFT_RECEIVE_IS_USE", uartSoftReceiveUsed);
                intent.putExtra("UART_BAUD_RATE", uartBaudRate);

                // Seeds the dialog with both use flags, the send and receive texts, and the
                // "UART_BAUD_RATE" value. That value is separate from uartSetupValues, which only
                // the UART row edits.
                new UartSoftSetupDialog(InitStepManagerActivity.this,intent,new IntentCallback() {
                    @Override
                    public void onIntent(Intent data) {
                        uartSoftSendUsed = data.getBooleanExtra("UART_SOFT_SEND_IS_USE",false);
                        uartSoftReceiveUsed = data.getBooleanExtra("UART_SOFT_RECEIVE_IS_USE",false);

                        uartSoftPinAssignment = (HashMap<String, String>) data.getSerializableExtra("UART_SOFT_PIN_Assignment");
                        uartSoftSend = data.getStringExtra("UART_SOFT_SEND");
                        uartSendIsVariable = data.getBooleanExtra("UART_SOFT_SEND_TYPE_IS_VARIABLE",false);

                        uartSoftReceive = data.getStringExtra("UART_SOFT_RECEIVE");
                        uartBaudRate = data.getStringExtra("UART_BAUD_RATE");
                    }
                });
            }
        });

        //gsmSIM800
        gsmSim800CheckBox = findViewById(R.id.GSMSIM800_CheckBox);
        gsmSim800CheckBox.setChecked(gsmSim800Used);
        gsmSim800TextView = findViewById(R.id.GSMSIM800TextView);
        gsmSim800TextView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                gsmSim800CheckBox.setChecked(true); gsmSim800Used = true;
                Intent intent = new Intent();
                intent.putExtra("GSM_SIM800L_MAKING_CALL_IS_USE", gsmMakingCallUsed);
                intent.putExtra("GSM_SIM800L_RECEIVING_CALL_IS_USE", gsmReceivingCallUsed);
                intent.putExtra("GSM_SIM800L_SENDING_SMS_IS_USE", gsmSendingSmsUsed);
                intent.putExtra("GSM_SIM800L_READING_SMS_IS_USE", gsmReadingSmsUsed);

                intent.putExtra("GSM_SIM800L_MAKING_CALL_NUMBER", gsmCallNumber);
                intent.putExtra("GSM_SIM800L_SENDING_SMS_NUMBER", gsmSmsNumber);
                intent.putExtra("GSM_SIM800L_SENDING_SMS_TEXT", gsmSmsText);
                intent.putExtra("GSM_SIM800L_READING_SMS_BUFFER", gsmReadSmsBuffer);

                intent.putExtra("GSM_SIM800L_RECEIVING_SMS_BUFFER_SIZE", gsmSmsBufferSize);

                intent.putExtra("GSM_SIM800L_BAUD_RATE", gsmBaudRate);
                intent.putExtra("GSM_SIM800L_PIN_Assignment", gsmPinAssignment);

                // Seeds the dialog with all four feature flags, both numbers, the texts, the
                // buffer size, the baud rate and the pin map. On return, every one of them is
                // overwritten, and only the buffer size has a fallback other than null or false.
                new GsmSetupDialog(InitStepManagerActivity.this,intent,new IntentCallback() {
                    @Override
                    public void onIntent(Intent data) {
                        gsmMakingCallUsed = data.getBooleanExtra("GSM_SIM800L_MAKING_CALL_IS_USE",false);
                        gsmReceivingCallUsed = data.getBooleanExtra("GSM_SIM800L_RECEIVING_CALL_IS_USE",false);
                        gsmSendingSmsUsed = data.getBooleanExtra("GSM_SIM800L_SENDING_SMS_IS_USE",false);
                        gsmReadingSmsUsed = data.getBooleanExtra("GSM_SIM800L_READING_SMS_IS_USE",false);

                        gsmCallNumber = data.getStringExtra("GSM_SIM800L_MAKING_CALL_NUMBER");
                        gsmSmsNumber = data.getStringExtra("GSM_SIM800L_SENDING_SMS_NUMBER");
                        gsmSmsText = data.getStringExtra("GSM_SIM800L_SENDING_SMS_TEXT");
                        gsmReadSmsBuffer = data.getStringExtra("GSM_SIM800L_READING_SMS_BUFFER");

                        gsmSmsBufferSize = data.getIntExtra("GSM_SIM800L_RECEIVING_SMS_BUFFER_SIZE", 64);
                        gsmBaudRate = data.getStringExtra("GSM_SIM800L_BAUD_RATE");

                        gsmPinAssignment = (HashMap<String, String>) data.getSerializableExtra("GSM_SIM800L_PIN_Assignment");
                    }
                });
            }
        });

        //Timer1
        timer1CheckBox = findViewById(R.id.Timer1_CheckBox);
        timer1CheckBox.setChecked(timer1Used);
        timer1TextView = findViewById(R.id.Timer1_TextView);
        timer1TextView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                timer1CheckBox.setChecked(true); timer1Used = true;
                Intent intent = new Intent();
                intent.putExtra("TIMER1_INTERRUPTION_ENABLE", timer1InterruptEnabled);
                intent.putExtra("TIMER1_CLOCK_CRYSTAL", timer1ClockCrystal);
                intent.putExtra("TIMER1_SYNC_EXT_CLOCK", timer1SyncExtClock);

                intent.putExtra("TIMER1_RESOLUTION", timer1Resolution);
                intent.putExtra("TIMER1_MODE", timer1Mode);

                // The returned ints fall back to the same resource ids that onCreate uses, so a
                // missing key gives the same state as a fresh launch.
                new Timer1SettingsDialog(InitStepManagerActivity.this,intent,new IntentCallback() {
                    @Override
                    public void onIntent(Intent data) {
                        timer1InterruptEnabled = data.getBooleanExtra("TIMER1_INTERRUPTION_ENABLE",false);
                        timer1ClockCrystal = data.getBooleanExtra("TIMER1_CLOCK_CRYSTAL",false);
                        timer1SyncExtClock = data.getBooleanExtra("TIMER1_SYNC_EXT_CLOCK",false);

                        timer1Resolution = data.getIntExtra("TIMER1_RESOLUTION", R.id.DIV_BY8);
                        timer1Mode = data.getIntExtra("TIMER1_MODE", R.id.TIMER1_INTERNAL);
                    }
                });
            }
        });

        //adc
        adcCheckBox = findViewById(R.id.ADC_CheckBox);
        adcCheckBox.setChecked(analogReadUsed);
        adcTextView = findViewById(R.id.ADC_TextView);
        adcTextView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                adcCheckBox.setChecked(true); analogReadUsed = true;
                Intent intent = new Intent();
                intent.putExtra("ADC_INTERRUPTION_ENABLE", adcInterruptEnabled);
                intent.putExtra("ADC_VREF", adcVref);
                intent.putExtra("ADC_PIN", adcPin);

                // This row's field is analogReadUsed, which is sent under "ANALOG_READ_IS_USE";
                // its settings travel under the "ADC_" keys.
                new AdcConfigDialog(InitStepManagerActivity.this,intent,new IntentCallback() {
                    @Override
                    public void onIntent(Intent data) {
                        adcInterruptEnabled = data.getBooleanExtra("ADC_INTERRUPTION_ENABLE",false);
                        adcVref = data.getIntExtra("ADC_VREF", R.id.ADC_VREF1);
                        adcPin = data.getIntExtra("ADC_PIN",0);
                    }
                });
            }
        });

        //eeprom
        eepromCheckBox = findViewById(R.id.EEPROMCheckBox);
        eepromCheckBox.setChecked(eepromUsed);
        eepromTextView = findViewById(R.id.EEPROMTextView);
        // EEPROM has no settings dialog, so tapping the label only checks the box and sets
        // eepromUsed.
        eepromTextView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                eepromCheckBox.setChecked(true); eepromUsed = true;
            }
        });

        //StepperMotor
        stepperMotorCheckBox = findViewById(R.id.StepperMotor_CheckBox);
        stepperMotorCheckBox.setChecked(stepperMotorUsed);
        stepperMotorTextView = findViewById(R.id.StepperMotor_TextView);
        stepperMotorTextView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                stepperMotorCheckBox.setChecked(true); stepperMotorUsed = true;
                Intent intent = new Intent();
                intent.putExtra("stepperMotorObjectList", stepperMotorObjects);

                // Only the "stepperMotorObjectList" extra is exchanged, and the callback replaces
                // the whole nested map.
                new StepperMotorListScreen(InitStepManagerActivity.this,intent,new IntentCallback() {
                    @Override
                    public void onIntent(Intent data) {
                        stepperMotorObjects = (HashMap<String, HashMap<String, String> >) data.getSerializableExtra("stepperMotorObjectList");
                    }
                });
            }
        });

        //Uart
        uartCheckBox = findViewById(R.id.UART_CheckBox);
        uartCheckBox.setChecked(uartUsed);
        uartTextView = findViewById(R.id.UART_TextView);
        // Exchanges a single map under "UARTSetupValue" and replaces uartSetupValues with the
        // returned map.
        uartTextView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                uartCheckBox.setChecked(true);
                uartUsed = true;
                Intent intent = new Intent();
                intent.putExtra("UARTSetupValue", uartSetupValues);

                new UartSetupDialog(InitStepManagerActivity.this,intent,new IntentCallback() {
                    @Override
                    public void onIntent(Intent data) {
                        uartSetupValues = (HashMap<String, String>) data.getSerializableExtra("UARTSetupValue");
                    }
                });
            }
        });
    }

    /**
     * Turns a field into a stored value: the text is trimmed, and an empty result becomes "NC".
     * For example, "  LED " gives "LED" and "   " gives "NC". Any exception, such as a null field,
     * also yields "NC".
     */
    private String readEditText(EditText editText)
    {
        String textvalue="NC";  try{textvalue=editText.getText().toString().trim(); if (textvalue.equals("")) textvalue="NC";}
        catch(Exception err){}
        return textvalue;
    }

    /**
     * Tries all forty fields, and each call swallows its own exception, so one failing field does
     * not stop the rest.
     */
    private void hideAllKeyboards()
    {
        for (int i=0;i<20;i++)
        {
            hideKeyboard(outputEdits[i]); hideKeyboard(inputEdits[i]);
        }
    }

    /**
     * Errors such as a null field or a missing input service are ignored, so closing the screen
     * never fails here.
     */
    private void hideKeyboard(EditText editText)
    {
        try{ ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(editText.getWindowToken(), 0); }
        catch(Exception err)  {}
    }

    /**
     * Only Ok writes to the static tables, so cancelling keeps the field texts and PWM flags as
     * they were before this screen opened.
     */
    public void Cancel(View view)
    {
        setResult(RESULT_CANCELED);
        hideAllKeyboards();
        finish();
    }

    /**
     * The steps run in a fixed order: store the field texts, store the radio states in
     * enabledFlags, read the shared rate and duty, then build the result intent. The PWM step
     * depends on enabledFlags having just been updated.
     */
    public void Ok(View view)
    {
        for (int i=0;i<20;i++)
        {
            // Each field is read twice, and both reads give the same value. For example, out2
            // holding " Fan" stores "Fan" under "out2" and in pinNameArray[2], while an empty in2
            // stores "NC" under "in2" and in pinNatureArray[2].
            IoBlockProgrammingFragment.blockValues.put("out" + i,readEditText(outputEdits[i]));
            IoBlockProgrammingFragment.pinNameArray[i] = readEditText(outputEdits[i]);

            IoBlockProgrammingFragment.blockNames.put("in" + i,readEditText(inputEdits[i]));
            IoBlockProgrammingFragment.pinNatureArray[i] = readEditText(inputEdits[i]);
        }
        // This runs before the next loop so that the loop tests the radios as submitted, not the
        // flags from the last opening.
        for (int i=0;i<10;i++)  IoBlockProgrammingFragment.enabledFlags[i]=pwmRadios[i].isChecked();

        // Rate and duty are read at most once, at the first enabled channel, because all channels
        // share them. With no channel enabled, the values from the intent are returned unchanged.
        // Parsing is sequential: rate "1000" with duty "x" sets pwmFrequency to 1000, then
        // Integer.valueOf throws, and pwmDutyCycle keeps its old value.
        for (int i=0;i<10;i++){ if (IoBlockProgrammingFragment.enabledFlags[i]) {try {
                pwmFrequency = Integer.valueOf(rateEdit.getText().toString().trim());
                pwmDutyCycle = Integer.valueOf(dutyEdit.getText().toString().trim());
            }catch(Exception err){} break; }}
        // Every key below matches one that onCreate reads, so the returned extras can seed the
        // next launch of this screen.
        Intent intent=new Intent();

        intent.putExtra("index",slotIndex);
        intent.putExtra("typeName",typeName);
        intent.putExtra("pwmFrequency",pwmFrequency);
        intent.putExtra("pwmDutyCycle",pwmDutyCycle);

        intent.putExtra("LCD_TEXT", lcdText);
        intent.putExtra("LCD_PIN_Assignment", lcdPinAssignment);
        // For each row, the use flag sent is the checkbox state, which the user may have unchecked
        // after a dialog set the field.
        intent.putExtra("LCD16_2_IS_USE", lcd16x2CheckBox.isChecked());
        intent.putExtra("LCD_TYPE", lcdType);

        intent.putExtra("LCD_I2C_IS_USE", lcdI2cCheckBox.isChecked());
        intent.putExtra("LCD_I2C_TEXT",lcdI2cText);
        intent.putExtra("LCD_I2C_TYPE", lcdI2cType);
        intent.putExtra("LCD_I2C_PIN_Assignment",lcdI2cPinAssignment);

        intent.putExtra("KEYPAD16_KEY_Assignment", keypadKeyAssignment);
        intent.putExtra("KEYPAD16_PIN_Assignment", keypadPinAssignment);
        intent.putExtra("KEYPAD_Model", keypadModel);
        intent.putExtra("KEYPAD16_IS_USE", keypad16CheckBox.isChecked());

        intent.putExtra("UART_SOFT_IS_USE", uartSoftCheckBox.isChecked());
        intent.putExtra("UART_SOFT_PIN_Assignment", uartSoftPinAssignment);
        intent.putExtra("UART_SOFT_SEND", uartSoftSend);
        intent.putExtra("UART_SOFT_SEND_TYPE_IS_VARIABLE", uartSendIsVariable);

        intent.putExtra("UART_SOFT_SEND_IS_USE", uartSoftSendUsed);
        intent.putExtra("UART_SOFT_RECEIVE", uartSoftReceive);
        intent.putExtra("UART_SOFT_RECEIVE_IS_USE", uartSoftReceiveUsed);

        intent.putExtra("UART_BAUD_RATE", uartBaudRate);

        intent.putExtra("GSM_SIM800L_IS_USE", gsmSim800CheckBox.isChecked());
        intent.putExtra("GSM_SIM800L_MAKING_CALL_IS_USE", gsmMakingCallUsed);
        intent.putExtra("GSM_SIM800L_RECEIVING_CALL_IS_USE", gsmReceivingCallUsed);
        intent.putExtra("GSM_SIM800L_SENDING_SMS_IS_USE", gsmSendingSmsUsed);
        intent.putExtra("GSM_SIM800L_READING_SMS_IS_USE", gsmReadingSmsUsed);

        intent.putExtra("GSM_SIM800L_MAKING_CALL_NUMBER", gsmCallNumber);
        intent.putExtra("GSM_SIM800L_SENDING_SMS_NUMBER", gsmSmsNumber);
        intent.putExtra("GSM_SIM800L_SENDING_SMS_TEXT", gsmSmsText);
        intent.putExtra("GSM_SIM800L_READING_SMS_BUFFER", gsmReadSmsBuffer);
        intent.putExtra("GSM_SIM800L_RECEIVING_SMS_BUFFER_SIZE", gsmSmsBufferSize);

        intent.putExtra("GSM_SIM800L_BAUD_RATE", gsmBaudRate);
        intent.putExtra("GSM_SIM800L_PIN_Assignment", gsmPinAssignment);

        intent.putExtra("TIMER1_IS_USE", timer1CheckBox.isChecked());
        intent.putExtra("TIMER1_INTERRUPTION_ENABLE", timer1InterruptEnabled);
        intent.putExtra("TIMER1_CLOCK_CRYSTAL", timer1ClockCrystal);
        intent.putExtra("TIMER1_SYNC_EXT_CLOCK", timer1SyncExtClock);
        intent.putExtra("TIMER1_RESOLUTION", timer1Resolution);
        intent.putExtra("TIMER1_MODE", timer1Mode);

        // For EEPROM, analog read, stepper motor and UART, the flag sent is the checkbox state,
        // as for the LCD, keypad, soft UART, GSM and Timer1 flags above.
        intent.putExtra("EEPROM_IS_USE", eepromCheckBox.isChecked());
        intent.putExtra("ANALOG_READ_IS_USE", adcCheckBox.isChecked());

        intent.putExtra("ADC_INTERRUPTION_ENABLE", adcInterruptEnabled);
        intent.putExtra("ADC_VREF", adcVref);
        intent.putExtra("ADC_PIN", adcPin);

        intent.putExtra("STEPPER_MOTOR_IS_USE", stepperMotorCheckBox.isChecked());
        intent.putExtra("stepperMotorObjectList", stepperMotorObjects);

        intent.putExtra("UART_IS_USE", uartCheckBox.isChecked());
        intent.putExtra("UARTSetupValue", uartSetupValues);

        // setResult must come before finish for the caller to receive this intent and RESULT_OK.
        setResult(RESULT_OK,intent);
        hideAllKeyboards();
        finish();
    }

    public void helpSetupAnalog(View view)
    {
        // Android requires requestWindowFeature before setContentView. The transparent background
        // leaves only the layout's own drawing visible, and the animation style is set on the
        // window attributes before show so that it applies to the opening.
        Dialog helpDialog=new Dialog(this);       helpDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        helpDialog.setContentView(R.layout.help_setup_analog);
        helpDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        helpDialog.getWindow().getAttributes().windowAnimations = R.style.DialogScaleAnimation;
        helpDialog.show();
    }

    /**
     * Builds the same kind of help dialog as helpSetupAnalog, only with the PWM help layout.
     */
    public void helpSetupPwm(View view)
    {
        Dialog helpDialog=new Dialog(this);       helpDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        helpDialog.setContentView(R.layout.help_setup_pwm);
        helpDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        helpDialog.getWindow().getAttributes().windowAnimations = R.style.DialogScaleAnimation;
        helpDialog.show();
    }

    @Override
    public void onClick(View view)
    {
        // The matching radio is found by identity against pwmRadios, which works because only
        // those ten views register this listener.
        RadioButton clickedButton=(RadioButton) view;
        for (int i=0;i<10;i++)
        {
            // pwmRadioChecked holds one flag per radio, so the alternation counts clicks per
            // button. For example, clicking pwm1 leaves it checked; a following click on pwm2
            // checks pwm2 as well, and a second click on pwm1 unchecks pwm1.
            if(pwmRadios[i]==clickedButton)
            {
                // every second click on a PWM radio button unchecks it again
                if (pwmRadioChecked[i]) { clickedButton.setChecked(false); pwmRadioChecked[i]=false;}
                else pwmRadioChecked[i]=true;
                break;
            }
        }
    }

    /**
     * Every extra is read before bindViews, because bindViews sets the checkboxes from those
     * fields. The edits are filled after bindViews, because the arrays are empty until then.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // onCreate rebuilds every field from getIntent(), so any recreation of this activity would
        // discard values edited through the dialogs.
        ScreenOrientationHelper.lockOrientation(this);
        setContentView(R.layout.init_step_block_manger_activity);

        pwmVarWebView=findViewById(R.id.PwmVarToUse);
        // Fixed HTML listing the PWM variable names is loaded with a null base URL, since it
        // references no other resources.
        pwmVarHtml="<b>PWM Variables:</b><p>PwmFrequency Pwm1Duty --- Pwm10Duty</p>";
        pwmVarWebView.loadDataWithBaseURL(null, pwmVarHtml, "text/html", "utf-8", null);

        slotIndex=getIntent().getIntExtra("index",-1);
        typeName=getIntent().getStringExtra("typeName");
        getIntent().getBundleExtra("lastData");

        // Falls back to 255 for the frequency and 128 for the duty when the caller sends neither.
        pwmFrequency = getIntent().getIntExtra("pwmFrequency",0xFF);
        pwmDutyCycle = getIntent().getIntExtra("pwmDutyCycle",0x80);

        // A missing map extra leaves this field null, which then seeds the dialog and goes back
        // out in Ok.
        lcdPinAssignment = (HashMap<String, String>) getIntent().getSerializableExtra("LCD_PIN_Assignment");
        lcdText = getIntent().getStringExtra("LCD_TEXT");
        lcd16x2Used = getIntent().getBooleanExtra("LCD16_2_IS_USE", false);
        lcdType = getIntent().getBooleanExtra("LCD_TYPE", false);

        lcdI2cPinAssignment = (HashMap<String, String>) getIntent().getSerializableExtra("LCD_I2C_PIN_Assignment");
        lcdI2cText = getIntent().getStringExtra("LCD_I2C_TEXT");
        lcdI2cType = getIntent().getBooleanExtra("LCD_I2C_TYPE", false);
        lcdI2cUsed = getIntent().getBooleanExtra("LCD_I2C_IS_USE", false);

        keypadModel = getIntent().getStringExtra("KEYPAD_Model");
        keypadPinAssignment = (HashMap<String, String>) getIntent().getSerializableExtra("KEYPAD16_PIN_Assignment");
        keypadKeyAssignment = (HashMap<String, Character>) getIntent().getSerializableExtra("KEYPAD16_KEY_Assignment");
        keypad16Used = getIntent().getBooleanExtra("KEYPAD16_IS_USE", false);

        // The soft UART flags, texts and baud rate are read under the same keys that its dialog
        // callback and Ok use.
        uartSoftUsed = getIntent().getBooleanExtra("UART_SOFT_IS_USE", false);
        uartSoftSendUsed = getIntent().getBooleanExtra("UART_SOFT_SEND_IS_USE", false);
        uartSoftReceiveUsed = getIntent().getBooleanExtra("UART_SOFT_RECEIVE_IS_USE", false);

        uartSoftPinAssignment = (HashMap<String, String>) getIntent().getSerializableExtra("UART_SOFT_PIN_Assignment");
        uartSoftSend = getIntent().getStringExtra("UART_SOFT_SEND");
        uartSendIsVariable = getIntent().getBooleanExtra("UART_SOFT_SEND_TYPE_IS_VARIABLE",false);

        uartSoftReceive = getIntent().getStringExtra("UART_SOFT_RECEIVE");
        uartBaudRate = getIntent().getStringExtra("UART_BAUD_RATE");

        gsmSim800Used = getIntent().getBooleanExtra("GSM_SIM800L_IS_USE", false);
        gsmMakingCallUsed = getIntent().getBooleanExtra("GSM_SIM800L_MAKING_CALL_IS_USE", false);
        gsmReceivingCallUsed = getIntent().getBooleanExtra("GSM_SIM800L_RECEIVING_CALL_IS_USE", false);
        gsmSendingSmsUsed = getIntent().getBooleanExtra("GSM_SIM800L_SENDING_SMS_IS_USE", false);
        gsmReadingSmsUsed = getIntent().getBooleanExtra("GSM_SIM800L_READING_SMS_IS_USE", false);

        gsmCallNumber = getIntent().getStringExtra("GSM_SIM800L_MAKING_CALL_NUMBER");
        gsmSmsNumber = getIntent().getStringExtra("GSM_SIM800L_SENDING_SMS_NUMBER");
        gsmSmsText  = getIntent().getStringExtra("GSM_SIM800L_SENDING_SMS_TEXT");
        gsmReadSmsBuffer  = getIntent().getStringExtra("GSM_SIM800L_READING_SMS_BUFFER");

        // Uses the same fallback of 64 as the GSM dialog callback.
        gsmSmsBufferSize = getIntent().getIntExtra("GSM_SIM800L_RECEIVING_SMS_BUFFER_SIZE", 64);
        gsmBaudRate = getIntent().getStringExtra("GSM_SIM800L_BAUD_RATE");
        gsmPinAssignment = (HashMap<String, String>) getIntent().getSerializableExtra("GSM_SIM800L_PIN_Assignment");

        timer1Used = getIntent().getBooleanExtra("TIMER1_IS_USE", false);
        timer1InterruptEnabled = getIntent().getBooleanExtra("TIMER1_INTERRUPTION_ENABLE", false);
        timer1ClockCrystal = getIntent().getBooleanExtra("TIMER1_CLOCK_CRYSTAL", false);
        timer1SyncExtClock = getIntent().getBooleanExtra("TIMER1_SYNC_EXT_CLOCK", false);
        // Both fallbacks are resource ids, matching the Timer1 dialog callback.
        timer1Resolution = getIntent().getIntExtra("TIMER1_RESOLUTION", R.id.DIV_BY8);
        timer1Mode = getIntent().getIntExtra("TIMER1_MODE", R.id.TIMER1_INTERNAL);

        eepromUsed = getIntent().getBooleanExtra("EEPROM_IS_USE", false);
        analogReadUsed = getIntent().getBooleanExtra("ANALOG_READ_IS_USE", false);
        adcInterruptEnabled = getIntent().getBooleanExtra("ADC_INTERRUPTION_ENABLE", false);
        adcVref = getIntent().getIntExtra("ADC_VREF", R.id.ADC_VREF1);
        adcPin = getIntent().getIntExtra("ADC_PIN", 0);

        stepperMotorUsed = getIntent().getBooleanExtra("STEPPER_MOTOR_IS_USE", false);
        // Like the other maps, this is null when the extra is missing; the initializer's empty map
        // is discarded in that case as well.
        stepperMotorObjects = (HashMap<String, HashMap<String, String> >) getIntent().getSerializableExtra("stepperMotorObjectList");

        uartUsed = getIntent().getBooleanExtra("UART_IS_USE", false);
        uartSetupValues = (HashMap<String, String> ) getIntent().getSerializableExtra("UARTSetupValue");

        if (slotIndex==-1) finish();
        bindViews();

        // Fields whose stored value is "NC" stay empty. Ok's readEditText turns empty text back
        // into "NC", so an untouched slot returns the same value: "out3" = "NC" shows an empty
        // out3, and Ok stores "NC" again.
        for (int i=0;i<20;i++)
        {
            String outValue= IoBlockProgrammingFragment.blockValues.get("out" + i) ;
            String inValue= IoBlockProgrammingFragment.blockNames.get("in" + i) ;
            if (!outValue.equals("NC"))  outputEdits[i].setText(outValue.toString());
            if (!inValue.equals("NC"))  inputEdits[i].setText(inValue.toString());
        }

        // These are bound here rather than in bindViews. Ok reads both whenever a PWM flag is set.
        dutyEdit=findViewById(R.id.duty);
        rateEdit=findViewById(R.id.rate);
        // The shared values are shown only when some channel is enabled, which is the same
        // condition under which Ok reads them back.
        for (int i=0;i<10;i++) { if (IoBlockProgrammingFragment.enabledFlags[i]) {
                dutyEdit.setText(""+pwmDutyCycle);
                rateEdit.setText(""+pwmFrequency); break; } }

    }

}
