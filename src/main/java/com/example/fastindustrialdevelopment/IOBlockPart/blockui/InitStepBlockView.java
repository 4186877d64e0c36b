/*
 * Draws and manages the root block of the diagram surface: a square labelled 0 with an input stub
 * above it and an output stub below it. Construction resets the shared pin tables in
 * IoBlockProgrammingFragment, wraps them in a BlockConfig added to BlockStore.items, and loads
 * default pin and module settings. A tap on the body opens an ObjectMenuDialog, and its choice
 * comes back through handleAction. That method deletes the block, shows generated code, or sends
 * every module setting to InitStepManagerActivity; onActivityResult copies the edited values back,
 * and refresh mirrors them into the BlockConfig. Many settings are static fields, so they belong
 * to the class rather than to one block.
 */
package com.example.fastindustrialdevelopment.IOBlockPart.blockui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.MotionEvent;

import app.callbacks.StateRestorer;
import com.example.fastindustrialdevelopment.IOBlockPart.BaseSurface;
import com.example.fastindustrialdevelopment.IOBlockPart.DialogView.ObjectMenuDialog;
import com.example.fastindustrialdevelopment.IOBlockPart.DialogView.ViewBlockCode;
import com.example.fastindustrialdevelopment.IOBlockPart.IoBlockProgrammingFragment;
import com.example.fastindustrialdevelopment.IOBlockPart.ManagerView.InitStepManagerActivity;
import com.example.fastindustrialdevelopment.IOBlockPart.WireView;
import com.example.fastindustrialdevelopment.IOBlockPart.assembly.AssemblyGenerator;
import com.example.fastindustrialdevelopment.IOBlockPart.block.BlockConfig;
import com.example.fastindustrialdevelopment.IOBlockPart.block.BlockStore;
import com.example.fastindustrialdevelopment.IOBlockPart.codegen.GrafcetCodeBuilder;
import com.example.fastindustrialdevelopment.SimulationPart.RunFragment;
import com.example.fastindustrialdevelopment.Util.ScreenOrientationHelper;
import com.google.android.material.snackbar.Snackbar;
import com.grafcetstudio.R;

import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * Extends BlockElement for drawing, dragging and wiring, and implements StateRestorer so that a
 * Bundle passed to onRestore goes through handleAction just like a menu choice.
 */
public final class InitStepBlockView extends BlockElement implements StateRestorer {

    /**
     * These enable flags are static and are read through the class name. Neither the constructor
     * nor initDefaults resets them, so a newly created root block starts with whatever values the
     * previous one left.
     */
    public static boolean uartEnabled, stepperMotorEnabled, eepromEnabled, lcdI2cEnabled, analogReadEnabled;
    public static boolean gsmEnabled, timer1Enabled;
    /**
     * Static key-to-character table for the keypad; initDefaults overwrites its sixteen KEY
     * entries in place, while onActivityResult replaces the whole map with the one from the result
     * intent.
     */
    public static HashMap<String, Character> keypadKeyMap = new HashMap<>();
    public static boolean lcd16x2Enabled = false; public static boolean keypadEnabled = false;
    /**
     * Taken from the surface in the constructor; initDefaults reads a string resource through it,
     * so it must be set before that call.
     */
    private Context context;

    /* gsm variables */
    public static String gsmBaudRate = "9600";
    /**
     * initDefaults gives the call number and the SMS number the same initial string;
     * onActivityResult overwrites all of these from the result intent.
     */
    public static String gsmCallNumber = "";
    public static String gsmSmsText = "";
    public static String gsmReadSmsBuffer = "";
    public static String gsmSmsNumber = "";
    /**
     * Stays 0 until a manager result arrives; onActivityResult falls back to 64 when the key is
     * absent, and refresh stores the value in the config's count field.
     */
    public static int gsmReceivingSmsBufferSize;
    /* gsm variables */

    /* keypad variables */
    public HashMap<String, String> keypadPinMap = new HashMap<String, String>(); public static String keypadModel = "4*4";
    /* keypad variables */

    /* lcd16x2 variables */
    public HashMap<String, String> lcdPinMap = new HashMap<String, String>(); public static boolean lcdType = true;
    /* lcd16x2 variables */

    /* stepper motor variables */
    public static  HashMap<String, HashMap<String, String>> stepperMotorObjects = new HashMap<>();
    /* stepper motor variables */

    /* setup variables */
    public static HashMap<String, String> uartSetupValues = new HashMap<String, String>();
    /* setup variables */

    private Paint blackPaint, grayPaint, textPaint, thickPaint;
    /**
     * Stroke paint for the output stub in the normal state, recoloured each frame according to
     * whether an output connection is in progress.
     */
    private Paint highlightPaint2;

    /**
     * The order of steps matters: initDefaults reads context, which is assigned before it, and the
     * BlockConfig is built only after the pin tables are filled.
     */
    public InitStepBlockView(BaseSurface surface) {

        super(surface);

        BaseSurface.simulationRunning = true;

        context = surface.getContext();

        initPaints();

        this.surface = surface;
        // Registers this instance as the surface's root block; onDelete clears the same field.
        this.surface.rootBlock = this;


        // Replaces the tables that IoBlockProgrammingFragment holds statically, so creating a
        // second root block discards the first one's pin names. LinkedHashMap keeps the insertion
        // order of out0..out19 and in0..in19.
        IoBlockProgrammingFragment.blockValues = new LinkedHashMap<>();
        IoBlockProgrammingFragment.blockNames = new LinkedHashMap<>();
        IoBlockProgrammingFragment.pinNameArray = new String[20];
        IoBlockProgrammingFragment.pinNatureArray = new String[20];
        IoBlockProgrammingFragment.blockValues.clear();
        // Fills all 20 output slots with NC, then sets out0 to KM1. Putting out0 again keeps its
        // first position in the LinkedHashMap, so iteration still runs out0, out1, … out19.
        for (int i = 0; i < 20; ++i) {
            IoBlockProgrammingFragment.blockValues.put("out" + i, "NC");
            IoBlockProgrammingFragment.pinNameArray[i] = "NC";
        }
        IoBlockProgrammingFragment.blockValues.put("out0", "KM1");
        IoBlockProgrammingFragment.pinNameArray[0] = "KM1";
        IoBlockProgrammingFragment.blockNames.clear();
        // Same pattern for the 20 inputs: all NC, then in0 becomes S0. The arrays mirror the map
        // values by index; for example, pinNatureArray[0] equals the value under in0.
        for (int i = 0; i < 20; ++i){
            IoBlockProgrammingFragment.blockNames.put("in" + i, "NC");
            IoBlockProgrammingFragment.pinNatureArray[i] = "NC";
        }
        IoBlockProgrammingFragment.blockNames.put("in0", "S0");
        IoBlockProgrammingFragment.pinNatureArray[0] = "S0";
        // Wraps the current position, both pin index lists and both label maps into the config
        // that BlockStore holds; refresh later rewrites its fields from this block's settings.
        this.pinConnector = new BlockConfig
                (0, "initStepBlockView", 0, posX, posY, outputPinIndexes, inputPinIndexes, "asmCode null",
                        0, IoBlockProgrammingFragment.blockValues, IoBlockProgrammingFragment.blockNames
                        );
        // Added once per construction; refresh finds it again by identity with indexOf.
        BlockStore.items.add(pinConnector);

        // Runs last, after context and the instance maps exist, because it fills those maps and
        // reads a string resource.
        initDefaults();

    }

    /**
     * Carries out a menu choice delivered as a Bundle, either from the ObjectMenuDialog callback
     * in onMotion or through onRestore. It first clears the wire mode, drag, highlight and
     * connection flags, so the block returns to its idle look whatever the choice is.
     */
    private void handleAction(Bundle extras) {

        surface.wireMode = false;

        isDragging = false;

        highlighted = false;
        isConnectingInput = false;
        isConnectingOutput = false;

        resetPaint();

        // The extras must carry an action string. delete, manage and viewCode are handled; any
        // other value only leaves the reset state above.
        final String action = extras.getString("action");

        // Check which action was requested.
        if(action.equals("delete")) {

            Snackbar snackbar = Snackbar
                    .make(surface, "Block 0 deleted", Snackbar.LENGTH_SHORT);
            snackbar.setAction("Action", null);
            snackbar.show();

            // Runs after the snackbar is shown; it removes the block and clears surface.rootBlock.
            onDelete();

        }else if(action.equals("manage")) {

            // The surface releases its resources before the manager activity is launched.
            surface.releaseResources();

            Intent intent = new Intent(context, InitStepManagerActivity.class);
            // The index is this block's position in surface.onManagerListeners. onActivityResult
            // computes the same indexOf and ignores a result whose index differs, so the list must
            // not be reordered while the manager is open.
            intent.putExtra("index", surface.onManagerListeners.indexOf(simulationItem));			// index value
            intent.putExtra("typeName","initStepBlockView");

            // Every setting is sent under a string key that onActivityResult reads back under the
            // same name. If a key is renamed on only one side, the read falls back to its default,
            // or to null for strings and maps.
            intent.putExtra("pwmFrequency", pwmFrequency);										// Pulse Width Modulation
            intent.putExtra("pwmDutyCycle", pwmDutyCycle);										// Pulse Width Modulation

            intent.putExtra("LCD_TEXT", lcdText);												// LCD variable
            // Maps travel as Serializable extras, and onActivityResult casts them back to HashMap
            // with the same key and value types.
            intent.putExtra("LCD_PIN_Assignment", lcdPinMap);									// LCD variable
            intent.putExtra("LCD16_2_IS_USE", lcd16x2Enabled);									// LCD variable
            intent.putExtra("LCD_TYPE", lcdType);												// LCD variable
            intent.putExtra("LCD_I2C_IS_USE", lcdI2cEnabled);									// LCD I2C variable
            intent.putExtra("LCD_I2C_TEXT", lcdI2cText);										// LCD I2C variable
            intent.putExtra("LCD_I2C_TYPE", lcdI2cType);										// LCD I2C variable
            intent.putExtra("LCD_I2C_PIN_Assignment", lcdI2cPinMap);							// LCD I2C variable
            intent.putExtra("KEYPAD_Model", keypadModel);										// Keypad variable
            intent.putExtra("KEYPAD16_KEY_Assignment", keypadKeyMap);							// Keypad variable
            intent.putExtra("KEYPAD16_PIN_Assignment", keypadPinMap);							// Keypad variable
            intent.putExtra("KEYPAD16_IS_USE", keypadEnabled);									// Keypad variable
            intent.putExtra("UART_SOFT_IS_USE", uartSoftEnabled);								// Uart Soft variable
            intent.putExtra("UART_SOFT_SEND_IS_USE", uartSoftSendEnabled);						// Uart Soft variable
            intent.putExtra("UART_SOFT_RECEIVE_IS_USE", uartSoftReceiveEnabled);				// Uart Soft variable
            intent.putExtra("UART_SOFT_PIN_Assignment", uartSoftPinMap);						// Uart Soft variable
            intent.putExtra("UART_SOFT_SEND", uartSoftSend);									// Uart Soft variable
            intent.putExtra("UART_SOFT_SEND_TYPE_IS_VARIABLE", uartSoftSendVariable);			// Uart Soft variable
            intent.putExtra("UART_SOFT_RECEIVE", uartSoftReceive);								// Uart Soft variable
            intent.putExtra("UART_BAUD_RATE", uartBaudRate);									// Uart Soft variable
            intent.putExtra("GSM_SIM800L_IS_USE", gsmEnabled);									// GSM variable
            intent.putExtra("GSM_SIM800L_MAKING_CALL_IS_USE", gsmMakingCallEnabled);			// GSM variable
            intent.putExtra("GSM_SIM800L_RECEIVING_CALL_IS_USE", gsmReceivingCallEnabled);		// GSM variable
            intent.putExtra("GSM_SIM800L_SENDING_SMS_IS_USE", gsmSendingSmsEnabled);			// GSM variable
            intent.putExtra("GSM_SIM800L_READING_SMS_IS_USE", gsmReadingSmsEnabled);			// GSM variable
            intent.putExtra("GSM_SIM800L_MAKING_CALL_NUMBER", gsmCallNumber);					// GSM variable
            intent.putExtra("GSM_SIM800L_SENDING_SMS_NUMBER", gsmSmsNumber);					// GSM variable
            intent.putExtra("GSM_SIM800L_SENDING_SMS_TEXT", gsmSmsText);						// GSM variable
            intent.putExtra("GSM_SIM800L_READING_SMS_BUFFER", gsmReadSmsBuffer);				// GSM variable
            intent.putExtra("GSM_SIM800L_RECEIVING_SMS_BUFFER_SIZE", gsmReceivingSmsBufferSize);// GSM variable
            intent.putExtra("GSM_SIM800L_BAUD_RATE", gsmBaudRate);								// GSM variable
            intent.putExtra("GSM_SIM800L_PIN_Assignment", gsmPinMap);							// GSM variable
            intent.putExtra("TIMER1_IS_USE", timer1Enabled);									// Timer 1 variable
            intent.putExtra("TIMER1_INTERRUPTION_ENABLE", timer1InterruptionEnabled); 			// Timer 1 variable
            intent.putExtra("TIMER1_CLOCK_CRYSTAL", timer1ClockCrystal);						// Timer 1 variable
            intent.putExtra("TIMER1_SYNC_EXT_CLOCK", timer1SyncExtClock);						// Timer 1 variable
            intent.putExtra("TIMER1_RESOLUTION", timer1Resolution);								// Timer 1 variable
            intent.putExtra("TIMER1_MODE", timer1Mode);											// Timer 1 variable
            intent.putExtra("EEPROM_IS_USE", eepromEnabled);									// EEPROM variable
            intent.putExtra("ANALOG_READ_IS_USE", analogReadEnabled);							// ADC variables
            intent.putExtra("ADC_INTERRUPTION_ENABLE", adcInterruptionEnabled);					// ADC variables
            intent.putExtra("ADC_VREF", adcVref);												// ADC variables
            intent.putExtra("ADC_PIN", adcPin);													// ADC variables
            intent.putExtra("STEPPER_MOTOR_IS_USE", stepperMotorEnabled);						// Stepper Motor variables
            intent.putExtra("stepperMotorObjectList", stepperMotorObjects);						// Stepper Motor variables
            intent.putExtra("UART_IS_USE", uartEnabled);										// Usart variables
            intent.putExtra("UARTSetupValue", uartSetupValues);									// Usart variables

            // Request code 5 is passed here, but onActivityResult matches on typeName and index
            // and never checks the request code.
            surface.mainActivity.startActivityForResult(intent, 5);


        }else if(action.equals("viewCode")) {

            // Builds source from this block's current fields and shows it in ViewBlockCode; unlike
            // generateCode, nothing is appended to BaseSurface.setupCode.
            final String intentCode = new AssemblyGenerator(this).getSource();

            Intent intent = new Intent(context, ViewBlockCode.class);
            intent.putExtra("code", intentCode);
            context.startActivity(intent);

        }
    }

    /**
     * Builds the paints that draw uses: blackPaint and highlightPaint2 stroke the two stubs at
     * width 7, grayPaint fills the inner square, and textPaint draws the label at size 55.
     */
    private void initPaints() {

        thickPaint = new Paint();
        thickPaint.setColor(defaultColor);
        thickPaint.setAntiAlias(true);

        thickPaint.setStrokeWidth(12);
        thickPaint.setStyle(Paint.Style.STROKE);

        thickPaint.setStrokeJoin(Paint.Join.ROUND);
        thickPaint.setStrokeCap(Paint.Cap.ROUND);
        highlightPaint2 = new Paint();
        highlightPaint2.setAntiAlias(true);

        highlightPaint2.setStrokeWidth(7);
        highlightPaint2.setStyle(Paint.Style.STROKE);

        highlightPaint2.setStrokeJoin(Paint.Join.ROUND);
        highlightPaint2.setStrokeCap(Paint.Cap.ROUND);

        blackPaint = new Paint();
        blackPaint.setColor(Color.BLACK);
        blackPaint.setAntiAlias(true);

        blackPaint.setStrokeWidth(7);
        blackPaint.setStyle(Paint.Style.STROKE);

        blackPaint.setStrokeJoin(Paint.Join.ROUND);
        blackPaint.setStrokeCap(Paint.Cap.ROUND);

        textPaint = new Paint();
        textPaint.setColor(Color.parseColor("#0066aa"));
        textPaint.setAntiAlias(true);

        textPaint.setStrokeWidth(2);
        textPaint.setTextSize(55);

        textPaint.setStrokeJoin(Paint.Join.ROUND);
        textPaint.setStrokeCap(Paint.Cap.ROUND);

        grayPaint = new Paint();
        grayPaint.setColor(Color.parseColor("#cccccc"));
        grayPaint.setAntiAlias(true);

        grayPaint.setStrokeWidth(6);
        grayPaint.setStyle(Paint.Style.FILL);

        grayPaint.setStrokeJoin(Paint.Join.ROUND);
        grayPaint.setStrokeCap(Paint.Cap.ROUND);

    }
    /**
     * Computed once by the field initializer, which runs right after the superclass constructor.
     * It holds half of width at that moment and does not follow later changes to width.
     */
    float halfWidth = width / 2.0f;

    /**
     * Anchors every input wire at (posX + width, posY), the block's top right in model
     * coordinates, then moves the output wire origins to match.
     */
    @Override
    public void updateGeometry() {

        float rightX = posX + width;
        float centerY = posY;

        for (WireView wire : getInputWires()) {
            wire.setAnchor(rightX, centerY);
        }

        updateChildPositions();
    }

    /**
     * Loads default pin assignments and module values. It replaces stepperMotorObjects and
     * uartSetupValues with fresh maps but only puts into the other maps, so any extra keys already
     * in the static keypadKeyMap survive.
     */
    public void initDefaults() {

        stepperMotorObjects = new HashMap<String, HashMap<String, String>>();
        uartSetupValues = new HashMap<String, String>();
        // Hardware UART defaults are RX on PIN_G2 and TX on PIN_G1 at 9600, the same pins that the
        // software UART and GSM maps get below.
        uartSetupValues.put("RX_PIN", "PIN_G2");
        uartSetupValues.put("TX_PIN", "PIN_G1");
        uartSetupValues.put("BAUD_RATE", "9600");
        lcdPinMap.put("LCD_RS", "PIN_D0");
        lcdPinMap.put("LCD_RW", "PIN_D1");
        lcdPinMap.put("LCD_EN", "PIN_D2");
        lcdPinMap.put("LCD_DATA4", "PIN_D3");
        lcdPinMap.put("LCD_DATA5", "PIN_D4");
        lcdPinMap.put("LCD_DATA6", "PIN_D5");
        lcdPinMap.put("LCD_DATA7", "PIN_D6");
        // Keypad rows go on PIN_B0 to PIN_B3 and columns on PIN_B4 to PIN_B7, so the whole 4*4
        // matrix uses one port.
        keypadPinMap.put("ROW1", "PIN_B0");
        keypadPinMap.put("ROW2", "PIN_B1");
        keypadPinMap.put("ROW3", "PIN_B2");
        keypadPinMap.put("ROW4", "PIN_B3");
        keypadPinMap.put("COLUMN1", "PIN_B4");
        keypadPinMap.put("COLUMN2", "PIN_B5");
        keypadPinMap.put("COLUMN3", "PIN_B6");
        keypadPinMap.put("COLUMN4", "PIN_B7");
        // KEY0 to KEY15 read in rows of four: 1 2 3 A, 4 5 6 B, 7 8 9 C, * 0 # D. For example,
        // KEY6 is row 6 / 4 = 1 and column 6 % 4 = 2 counting from zero, which holds '6'.
        keypadKeyMap.put("KEY0", '1');
        keypadKeyMap.put("KEY1", '2');
        keypadKeyMap.put("KEY2", '3');
        keypadKeyMap.put("KEY3", 'A');
        keypadKeyMap.put("KEY4", '4');
        keypadKeyMap.put("KEY5", '5');
        keypadKeyMap.put("KEY6", '6');
        keypadKeyMap.put("KEY7", 'B');
        keypadKeyMap.put("KEY8", '7');
        keypadKeyMap.put("KEY9", '8');
        keypadKeyMap.put("KEY10", '9');
        keypadKeyMap.put("KEY11", 'C');
        keypadKeyMap.put("KEY12", '*');
        keypadKeyMap.put("KEY13", '0');
        keypadKeyMap.put("KEY14", '#');
        keypadKeyMap.put("KEY15", 'D');
        uartSoftPinMap.put("RX", "PIN_G2");
        uartSoftPinMap.put("TX", "PIN_G1");
        uartBaudRate = "9600";
        gsmPinMap.put("RX", "PIN_G2");
        gsmPinMap.put("TX", "PIN_G1");
        gsmBaudRate = "9600";
        // The SMS text comes from a string resource, which is why context must already be set when
        // this method runs.
        gsmSmsText = context.getResources().getString(R.string.gsmsmstest);
        gsmCallNumber = "+-2-3-7-6-9-4-3-3-X-X-X-7";
        gsmSmsNumber = "+-2-3-7-6-9-4-3-3-X-X-X-7";
        keypadModel = "4*4";
        // The I2C LCD defaults use PIN_D0 and PIN_D1, the same pins as the parallel LCD's RS and
        // RW entries.
        lcdI2cPinMap.put("SDA", "PIN_D0");
        lcdI2cPinMap.put("SCL", "PIN_D1");
    }

    /**
     * Removes the block through the base class, then drops the surface's reference to it as root.
     */
    public void onDelete() {
        delete();
        surface.rootBlock = null;
    }

    /**
     * Renders the block each frame, and it can also move the block, because a disabled input wire
     * pins the block's vertical position.
     */
    public void draw(Canvas canvas) {

        for (WireView wire : getInputWires()) {
            // This is an assignment, not a comparison: pinned takes each input wire's disabled
            // flag in turn. At the first disabled wire, posY jumps to that wire's originY, the
            // wire is re-anchored at the top right and the loop stops. With no disabled wire,
            // pinned ends as false; with no input wires, it keeps its old value.
            if (pinned = wire.disabled) {
                posY = wire.originY;
                wire.setAnchor(posX + width, posY);
                updateChildPositions();
                break;
            }
        }

        // The box is drawn halfWidth to the right of posX and shifted by the surface pan offsets.
        // For example, posX 100, width 150 and offsetX 20 give left 195.
        left = (posX + halfWidth) + surface.offsetX;
        top = posY + surface.offsetY;

        if (!highlighted) {

            resetPaint();

            // Each stub turns selectedColor while a connection from that end is in progress, and
            // is outlineColor otherwise.
            blackPaint.setColor(isConnectingInput ? selectedColor : outlineColor);
            highlightPaint2.setColor(isConnectingOutput ? selectedColor : outlineColor);
            outlinePaint.setColor(outlineColor);

            // Vertical layout, measured from top: input stub 0 to 50, square box 50 to width + 50,
            // output stub width + 50 to height, all centred on x = left + halfWidth. With width
            // 150 and height 300, the box spans 50 to 200 and the output stub 200 to 300. The
            // status dot, radius 15 at 25, sits mid-stub when surface.ready is set.
            canvas.drawLine(left + halfWidth, top, left + halfWidth, top + 50, blackPaint);
            canvas.drawLine(left + halfWidth, top + width + 50, left + halfWidth,
                    top  + height, highlightPaint2);

            // Draw status indicator.
            if (surface.ready) canvas.drawCircle(left + halfWidth, top + 25, 15, highlightPaint);

        }else {

            // In the highlighted state, the active paint is used when RunFragment.buildSucceeded
            // is set and the highlight paint otherwise; both stubs use outlinePaint.
            if (RunFragment.buildSucceeded) applyActivePaint();
            else applyHighlightPaint();

            canvas.drawLine(left + halfWidth, top, left + halfWidth, top + 50, outlinePaint);
            canvas.drawLine(left + halfWidth, top + width + 50, left + halfWidth,
                    top  + height, outlinePaint);
        }

        // Draws the box outline, then a gray inner square inset by 15 on every side with its own
        // outline. The label 0 sits 35 right of left and 120 below top.
        canvas.drawRect(left, top + 50, left + width, top +  width + 50, linePaint);
        canvas.drawRect(left + 15, top + 65, left + width - 15, top  + width + 35, grayPaint);
        canvas.drawRect(left + 15, top + 65, left + width - 15, top  + width + 35, linePaint);
        canvas.drawText("0", left + 35, top + 120, textPaint);

        // Handle output connection lock.
        if (outputPinIndexes.size() > 1) {
            // Evaluated on every frame: with more than one output pin index every output wire is
            // locked, otherwise all are unlocked. Dropping to one connection therefore unlocks
            // them on the next draw.
            for (WireView wire : getOutputWires()) {
                wire.locked = true;
            }
        }else {
            for (WireView wire : getOutputWires()) {
                wire.locked = false;
            }
        }
    }

    /* lcd16x2 variables */
    public String lcdText = "HELLO WORLD";
    /* lcd16x2 variables */

    /* pwm variables */
    public int pwmFrequency = 255;
    /**
     * Sent to the manager as pwmFrequency and pwmDutyCycle; refresh stores the duty cycle as the
     * config's priority and the frequency as its sortOrder.
     */
    public int pwmDutyCycle = 128;
    /* pwm variables */

    /* uart variables */
    public static boolean uartSoftEnabled = false; public boolean uartSoftSendEnabled; public boolean uartSoftReceiveEnabled;
    /**
     * Instance maps like this one start empty and get their defaults in initDefaults;
     * onActivityResult swaps in the map from the result intent.
     */
    public HashMap<String, String> uartSoftPinMap = new HashMap<String, String>(); public String uartSoftSend = "";
    /**
     * uartSoftReceive stays null until a manager result sets it; uartBaudRate is static and
     * initDefaults sets it to 9600.
     */
    public String uartSoftReceive; public static String uartBaudRate = "9600";
    public boolean uartSoftSendVariable;
    /* uart variables */

    /* lcd i2c variables */
    public String lcdI2cText = ""; public HashMap<String, String> lcdI2cPinMap = new HashMap<String, String>();
    /**
     * lcdI2cType is static like lcdType, whereas the I2C text and pin map belong to each instance.
     */
    public static boolean lcdI2cType = true;
    /* lcd i2c variables */

    /* gsm variables */
    public boolean gsmMakingCallEnabled, gsmReceivingCallEnabled, gsmSendingSmsEnabled, gsmReadingSmsEnabled;
    /**
     * initDefaults gives gsmPinMap its RX and TX defaults; the four feature flags start false.
     */
    public HashMap<String, String> gsmPinMap = new HashMap<String, String>();
    /* gsm variables */

    /* timer 1 variables */
    public boolean timer1InterruptionEnabled, timer1ClockCrystal, timer1SyncExtClock;
    /**
     * These are 0 before any result. The fallbacks in onActivityResult are resource ids
     * (R.id.DIV_BY8, R.id.TIMER1_INTERNAL), so in that case the fields carry R.id values rather
     * than plain numbers.
     */
    public int timer1Resolution, timer1Mode;
    /* timer 1 variables */

    /* adc variables */
    public boolean adcInterruptionEnabled; public int adcVref, adcPin = 0;
    /* adc variables */


    public String generateCode() {
        // Appends the builder's output, with a leading newline, to the static
        // BaseSurface.setupCode, and each call appends again: two calls add the text twice. The
        // append happens before the assembly generator is created, and only the generator's source
        // is returned.
        BaseSurface.setupCode += "\n" + new GrafcetCodeBuilder(this).getCode();

        // call set-up generator
        final AssemblyGenerator setup = new AssemblyGenerator(this);

        final String setupCode = setup.getSource();

        return setupCode;

    }

    /**
     * Output wires start at the bottom right, (posX + width, posY + height), while updateGeometry
     * anchors inputs at the top right, so the two ends sit height apart.
     */
    public void updateChildPositions() {

        final float childX = posX + width;
        final float childY = posY + height;

        for (WireView output : getOutputWires()) {
            output.setOrigin(childX, childY);
        }
    }

    /**
     * Returns false for every release of this block.
     */
    @Override
    protected boolean isReleaseValid() {
        return false;
    }

    /**
     * Drag handling, active only while RunFragment.buildSucceeded is false; the method returns
     * true in every case, so it always consumes the event.
     */
    @Override
    public boolean onTouchIntercept(MotionEvent event) {

        if (!RunFragment.buildSucceeded) {

            float eventX = event.getX();
            float eventY = event.getY();

            float zoom = surface.zoomScale;

            // left and top already include the pan offsets from draw, so only zoom is applied
            // here. Example: left 100, top 200, width 150, height 300 and zoom 2 accept x from 200
            // up to 500 and y from 400 up to 1000.
            float x = left, y = top;

            float boundX = (x + width) * zoom, boundY = (y + height) * zoom;

            if (eventX >= x * zoom
                    && eventX < boundX
                    && eventY >= y * zoom
                    && eventY < boundY
                    && !isDragging) {

                // Any event inside the box while not dragging sets isDragging, but startDrag is
                // called only for ACTION_DOWN.
                surface.blockDragged = true;
                isDragging = true;

                // initialize drag
                if (event.getAction() == MotionEvent.ACTION_DOWN)            startDrag(event);

            }else if (isDragging) {

                // An event outside the box while dragging ends the drag through onTouchUp.
                surface.blockDragged = true;
                onTouchUp(event);
            }
        }

        return true;
    }

    @Override
    public void onRestore(Bundle extras) {
        // Routes restored extras through the same dispatch as a menu choice.
        handleAction(extras);
    }

    /**
     * Keeps the stored wire indexes valid when the wire at index is taken out.
     * surface.wires.get(index) must still return that wire here, because it is used to drop the
     * wire from this block's lists.
     */
    @Override
    public void onIndexSelected(int index) {

        // Update pin indexes in case any shifted.
        if (outputPinIndexes.contains(index)) {
            // The Integer cast makes remove delete the value index rather than the element at
            // position index.
            outputPinIndexes.remove((Integer)index);
            outputWires.remove(surface.wires.get(index));
        }
        if (inputPinIndexes.contains(index)) {
            inputPinIndexes.remove((Integer)index);
            inputWires.remove(surface.wires.get(index));
        }

        // Every remaining index at or above the removed one moves down by one. Example: inputs [2,
        // 5, 7] with index 5 become [2, 7] after the removal and then [2, 6].
        for (int k = 0; k < inputPinIndexes.size(); k++) {
            Integer inputIndex = inputPinIndexes.get(k);
            if (inputIndex >= index) inputPinIndexes.set(k, --inputIndex);
        }
        for (int k = 0; k < outputPinIndexes.size(); k++) {
            Integer outputIndex = outputPinIndexes.get(k);
            if (outputIndex >= index) outputPinIndexes.set(k, --outputIndex);
        }
    }

    /**
     * Handles a tap: bands of 50 * zoom on either side of the top and bottom edges start a
     * connection, and the rest of the box opens the action menu.
     */
    @Override
    public void onMotion(MotionEvent event) {

        surface.wireMode = false;

        isDragging = false;

        float eventX = event.getX();
        float eventY = event.getY();

        float zoom = surface.zoomScale;

        float x = left * zoom, y = top * zoom;

        float bound1 = (left + width) * zoom, bound2 = (top + height) * zoom;

        // Example with top 200, height 300 and zoom 2: y is 400 and bound2 is 1000, so the input
        // band is 300 to 500 and the output band 900 to 1100. The input test runs first, so it
        // wins where the bands overlap on a short block, and a body tap only lands between 500 and
        // 900.
        float variance = 50.0f * zoom;

        if (eventX >= x && eventX < bound1
                && eventY >= (y - variance) && eventY < y + variance) {

            connectInput("Step");

            // surface.changed ends false after an input connection and true after an output
            // connection.
            surface.changed = false;

        }else if (eventX >= x && eventX < bound1
                && eventY >= (bound2 - variance) && eventY < bound2 + variance) {

            connectOutput("Step");

            surface.changed = true;

        }else {

            // Only a tap inside the box opens the menu and highlights the block; the dialog is
            // placed at the box's left edge, 100 below top, scaled by zoom. A tap outside the box
            // clears the highlight.
            if (eventX >= x && eventX < bound1 && eventY >= y && eventY < bound2) {

                // show dialog
                new ObjectMenuDialog(context,
                        surface, left * zoom, (top + 100) * zoom, new StateRestorer() {

                    // Runs when the dialog reports a choice: the drag state is cleared before
                    // handleAction, then the system UI is hidden again.
                    @Override
                    public void onRestore(Bundle extras) {


                        isDragging = false;
                        surface.blockDragged = false;

                        handleAction(extras);

                        ScreenOrientationHelper.hideSystemUi(surface.mainActivity);

                    }
                });

                surface.tapHandled = false;

                highlighted = true;

            }else {
                highlighted = false;
            }


            // Both connection flags drop after any tap outside the edge bands, so tapping the body
            // or empty space cancels a pending connection.
            isConnectingInput = false;
            isConnectingOutput = false;
        }
    }

    /**
     * Drops the references to the config, the surface, both index lists and both wire lists before
     * the superclass finalizer runs.
     */
    @Override
    public void finalize() throws Throwable {

        pinConnector = null;

        surface = null;

        outputPinIndexes = null;
        inputPinIndexes = null;
        outputWires = null;
        inputWires = null;

        super.finalize();
    }

    /**
     * Copies every setting into pinConnector so the stored BlockConfig reflects the block. Most
     * config fields have names unrelated to the setting they hold; for example, hint holds lcdText
     * and owner holds gsmBaudRate. This pairing is the only guide to which field carries which
     * setting.
     */
    @Override
    public void refresh() {

        pinConnector.setPosX(posX);
        pinConnector.setPosY(posY);
        // Labels and indexes cross over. blockValues (the out keys) become the input labels and
        // blockNames (the in keys) the output labels. inputPinIndexes become the output indices
        // and outputPinIndexes the input indices, so code reading the config back must apply the
        // same swap.
        this.pinConnector.setInputLabels(IoBlockProgrammingFragment.blockValues);
        this.pinConnector.setOutputLabels(IoBlockProgrammingFragment.blockNames);
        this.pinConnector.setFlags(IoBlockProgrammingFragment.enabledFlags);
        pinConnector.priority = pwmDutyCycle;
        pinConnector.sortOrder = pwmFrequency;
        pinConnector.setOutputIndices(inputPinIndexes);
        pinConnector.setInputIndices(outputPinIndexes);
        this.pinConnector.reserveSlot(0);
        pinConnector.properties = lcdPinMap;
        pinConnector.hint = lcdText;
        pinConnector.wired = lcd16x2Enabled;
        pinConnector.animated = lcdType;
        pinConnector.connected = lcdI2cEnabled;
        pinConnector.backgroundColor = lcdI2cText;
        pinConnector.exposed = lcdI2cType;
        pinConnector.metadata = lcdI2cPinMap;
        // Map fields receive the same map objects this block holds, so later in-place puts show up
        // in the config until onActivityResult replaces a map and refresh runs again.
        pinConnector.charMap = keypadKeyMap;
        pinConnector.mapping = keypadPinMap;
        pinConnector.built = keypadEnabled;
        pinConnector.shape = keypadModel;
        pinConnector.showGrid = uartSoftEnabled;
        pinConnector.locked = uartSoftSendEnabled;
        pinConnector.fixed = uartSoftReceiveEnabled;
        pinConnector.attributes = uartSoftPinMap;
        pinConnector.title = uartSoftSend;
        pinConnector.flagged = uartSoftSendVariable;
        pinConnector.label = uartSoftReceive;
        pinConnector.description = uartBaudRate;
        pinConnector.expanded = gsmEnabled;
        pinConnector.active = gsmMakingCallEnabled;
        pinConnector.dirty = gsmReceivingCallEnabled;
        pinConnector.ready = gsmSendingSmsEnabled;
        pinConnector.deleted = gsmReadingSmsEnabled;
        pinConnector.keyword = gsmCallNumber;
        pinConnector.type = gsmSmsNumber;
        pinConnector.smsText = gsmSmsText;
        pinConnector.format = gsmReadSmsBuffer;
        pinConnector.count = gsmReceivingSmsBufferSize;
        pinConnector.owner = gsmBaudRate;
        pinConnector.options = gsmPinMap;
        pinConnector.grounded = timer1Enabled;
        pinConnector.hollow = timer1InterruptionEnabled;
        pinConnector.inverted = timer1ClockCrystal;
        pinConnector.joined = timer1SyncExtClock;
        pinConnector.rank = timer1Resolution;
        pinConnector.lit = timer1Mode;
        pinConnector.toggled = analogReadEnabled;
        pinConnector.selectable = adcInterruptionEnabled;
        pinConnector.depth = adcVref;
        pinConnector.index = adcPin;
        pinConnector.outlined = stepperMotorEnabled;
        pinConnector.groupedValues = stepperMotorObjects;
        pinConnector.bordered = eepromEnabled;
        pinConnector.rotated = uartEnabled;
        pinConnector.overrides = uartSetupValues;

        // Writes the object back at its own position. The list already holds this same reference,
        // so the fields set above are what other readers of BlockStore.items see.
        BlockStore.items.set(BlockStore.items.indexOf(pinConnector),pinConnector);
    }

    /**
     * Applies the manager's edits only when the result names this block type and its index equals
     * this block's current position in onManagerListeners.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        surface.wireMode = false;

        // data must be non-null and carry typeName; getIntExtra gives -1 when index is missing.
        String s = data.getStringExtra("typeName");
        int index = data.getIntExtra("index", -1);

        if (s.equals("initStepBlockView") && index == surface.onManagerListeners.indexOf(simulationItem)) {
            // Every callback in blockList runs before any field is updated, so the callbacks see
            // the previous settings.
            for (ActionCallback actionCallback  : IoBlockProgrammingFragment.blockList) {
                actionCallback.perform();
            }
            // Missing keys fall back as follows: ints and booleans take the defaults given here,
            // such as 64 for the SMS buffer size, while strings and maps become null, because
            // getStringExtra and getSerializableExtra return null for absent keys.
            pwmFrequency = data.getIntExtra("pwmFrequency", 255);
            pwmDutyCycle = data.getIntExtra("pwmDutyCycle", 128);
            // Maps are replaced wholesale rather than merged, so an entry missing from the
            // returned map is lost.
            lcdPinMap = (HashMap<String, String>) data.getSerializableExtra("LCD_PIN_Assignment");
            lcdText = data.getStringExtra("LCD_TEXT");
            lcd16x2Enabled = data.getBooleanExtra("LCD16_2_IS_USE", false);
            lcdType = data.getBooleanExtra("LCD_TYPE", true);
            lcdI2cPinMap = (HashMap<String, String>) data.getSerializableExtra("LCD_I2C_PIN_Assignment");
            lcdI2cText = data.getStringExtra("LCD_I2C_TEXT");
            lcdI2cType = data.getBooleanExtra("LCD_I2C_TYPE", true);
            lcdI2cEnabled = data.getBooleanExtra("LCD_I2C_IS_USE", false);
            keypadPinMap = (HashMap<String, String>)  data.getSerializableExtra("KEYPAD16_PIN_Assignment");
            keypadKeyMap = (HashMap<String, Character>)  data.getSerializableExtra("KEYPAD16_KEY_Assignment");
            keypadEnabled = data.getBooleanExtra("KEYPAD16_IS_USE", false);
            keypadModel = data.getStringExtra("KEYPAD_Model");
            uartSoftEnabled = data.getBooleanExtra("UART_SOFT_IS_USE", false);
            uartSoftSendEnabled = data.getBooleanExtra("UART_SOFT_SEND_IS_USE", false);
            uartSoftReceiveEnabled = data.getBooleanExtra("UART_SOFT_RECEIVE_IS_USE", false);
            uartSoftPinMap = (HashMap<String, String>)  data.getSerializableExtra("UART_SOFT_PIN_Assignment");
            uartSoftSend = data.getStringExtra("UART_SOFT_SEND");
            uartSoftSendVariable = data.getBooleanExtra("UART_SOFT_SEND_TYPE_IS_VARIABLE", false);
            uartSoftReceive = data.getStringExtra("UART_SOFT_RECEIVE");
            uartBaudRate = data.getStringExtra("UART_BAUD_RATE");
            gsmEnabled = data.getBooleanExtra("GSM_SIM800L_IS_USE", false);
            gsmMakingCallEnabled = data.getBooleanExtra("GSM_SIM800L_MAKING_CALL_IS_USE", false);
            gsmReceivingCallEnabled = data.getBooleanExtra("GSM_SIM800L_RECEIVING_CALL_IS_USE", false);
            gsmSendingSmsEnabled = data.getBooleanExtra("GSM_SIM800L_SENDING_SMS_IS_USE", false);
            gsmReadingSmsEnabled = data.getBooleanExtra("GSM_SIM800L_READING_SMS_IS_USE", false);
            gsmCallNumber = data.getStringExtra("GSM_SIM800L_MAKING_CALL_NUMBER");
            gsmSmsNumber = data.getStringExtra("GSM_SIM800L_SENDING_SMS_NUMBER");
            gsmSmsText = data.getStringExtra("GSM_SIM800L_SENDING_SMS_TEXT");
            gsmReadSmsBuffer = data.getStringExtra("GSM_SIM800L_READING_SMS_BUFFER");
            gsmReceivingSmsBufferSize = data.getIntExtra("GSM_SIM800L_RECEIVING_SMS_BUFFER_SIZE", 64);
            gsmBaudRate = data.getStringExtra("GSM_SIM800L_BAUD_RATE");
            gsmPinMap = (HashMap<String, String>)  data.getSerializableExtra("GSM_SIM800L_PIN_Assignment");
            timer1Enabled = data.getBooleanExtra("TIMER1_IS_USE", false);
            timer1InterruptionEnabled = data.getBooleanExtra("TIMER1_INTERRUPTION_ENABLE", false);
            timer1ClockCrystal = data.getBooleanExtra("TIMER1_CLOCK_CRYSTAL", false);
            timer1SyncExtClock = data.getBooleanExtra("TIMER1_SYNC_EXT_CLOCK", false);
            timer1Resolution = data.getIntExtra("TIMER1_RESOLUTION", R.id.DIV_BY8);
            timer1Mode = data.getIntExtra("TIMER1_MODE", R.id.TIMER1_INTERNAL);
            analogReadEnabled = data.getBooleanExtra("ANALOG_READ_IS_USE", false);
            adcInterruptionEnabled = data.getBooleanExtra("ADC_INTERRUPTION_ENABLE", false);
            adcVref = data.getIntExtra("ADC_VREF", R.id.ADC_VREF1);
            adcPin = data.getIntExtra("ADC_PIN",  0);
            stepperMotorEnabled = data.getBooleanExtra("STEPPER_MOTOR_IS_USE",  false);
            // Static fields such as this one are replaced for the whole class, not only for this
            // instance.
            stepperMotorObjects = (HashMap<String, HashMap<String, String>>)  data.getSerializableExtra("stepperMotorObjectList");
            uartEnabled = data.getBooleanExtra("UART_IS_USE", false);
            uartSetupValues = (HashMap<String, String>)  data.getSerializableExtra("UARTSetupValue");
            eepromEnabled = data.getBooleanExtra("EEPROM_IS_USE",  false);
        }
    }
}
