/*
 * Runs the three firmware jobs through the real activities and dialogs of an editor project:
 * peripheral setup on the init step, actions on a step, and generation of assembly, HEX and
 * sketch. Each edit follows the same order: openManager gives the Intent, Robolectric builds the
 * manager activity from it, the FirmwareEditor helpers fill and confirm the dialogs, Ok(null)
 * finishes the activity, and returnResult feeds its result back into the block. Project-wide
 * peripheral settings are asserted on static fields of InitStepBlockView, and per-block settings
 * are asserted on the block itself. Because the step dialogs open only for peripherals enabled in
 * the init step, the second test enables them before editing the step.
 */
package com.example.fastindustrialdevelopment.IOBlockPart.codegen;

import static com.example.fastindustrialdevelopment.IOBlockPart.codegen.FirmwareEditor.check;
import static com.example.fastindustrialdevelopment.IOBlockPart.codegen.FirmwareEditor.choose;
import static com.example.fastindustrialdevelopment.IOBlockPart.codegen.FirmwareEditor.click;
import static com.example.fastindustrialdevelopment.IOBlockPart.codegen.FirmwareEditor.dialog;
import static com.example.fastindustrialdevelopment.IOBlockPart.codegen.FirmwareEditor.ok;
import static com.example.fastindustrialdevelopment.IOBlockPart.codegen.FirmwareEditor.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.example.fastindustrialdevelopment.IOBlockPart.BaseSurface;
import com.example.fastindustrialdevelopment.IOBlockPart.ManagerView.InitStepManagerActivity;
import com.example.fastindustrialdevelopment.IOBlockPart.ManagerView.StepManagerActivity;
import com.example.fastindustrialdevelopment.IOBlockPart.ManagerView.TransitionManagerActivity;
import com.example.fastindustrialdevelopment.IOBlockPart.blockui.BlockElement;
import com.example.fastindustrialdevelopment.IOBlockPart.blockui.InitStepBlockView;
import com.example.fastindustrialdevelopment.IOBlockPart.blockui.MacrosBlock;
import com.example.fastindustrialdevelopment.IOBlockPart.blockui.StepBlockView;
import com.example.fastindustrialdevelopment.IOBlockPart.blockui.TransitionBlock;
import com.grafcetstudio.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;

/** The three jobs of firmware generation, each run from the app's start on a project built in the editor. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FirmwareJobsTest {

    @Test
    public void initStepSetupDialogsComeBackIntoTheInitStep() {
        // The new project's root block is the init step. It is placed on the surface before its
        // manager is opened.
        FirmwareEditor editor = FirmwareEditor.newProject("SetupJob");
        InitStepBlockView init = editor.surface.rootBlock;
        editor.place(init, 0, 100);
        Intent started = editor.openManager(init, InitStepManagerActivity.class);
        // setup() takes the activity through its creation so that its views exist for
        // findViewById.
        InitStepManagerActivity manager = Robolectric.buildActivity(InitStepManagerActivity.class, started).setup().get();

        manager.findViewById(R.id.lcd16_2TextView).performClick();
        // dialog() gives the dialog the last click opened; the test fills it and confirms it with
        // ok.
        Dialog d = dialog();
        type(d, R.id.editText, "READY");
        type(d, R.id.in0, "PIN_E0");
        type(d, R.id.in6, "PIN_E6");
        // Checking radioButton1 is what makes lcdType true in the assertions below.
        check(d, R.id.radioButton1, true);
        ok(d);

        manager.findViewById(R.id.lcd_I2C_TextView).performClick();
        d = dialog();
        type(d, R.id.editText, "I2C HI");
        type(d, R.id.in0, "PIN_C3");
        type(d, R.id.in1, "PIN_C2");
        ok(d);

        manager.findViewById(R.id.keypad16TextView).performClick();
        d = dialog();
        type(d, R.id.in0, "PIN_A0");
        // The character typed into key16 is expected under "KEY15" in keypadKeyMap.
        type(d, R.id.key16, "#");
        // Choosing radio2 sets the keypad model to "4*3".
        check(d, R.id.radio2, true);
        ok(d);

        manager.findViewById(R.id.UART_SOFTTextView).performClick();
        d = dialog();
        type(d, R.id.rxEdit, "PIN_F1");
        type(d, R.id.txEdit, "PIN_F2");
        type(d, R.id.baudEdit, "4800");
        type(d, R.id.editSendUART, "HELLO");
        check(d, R.id.UART_SOFTCheckBoxSend, true);
        ok(d);

        manager.findViewById(R.id.GSMSIM800TextView).performClick();
        d = dialog();
        // After confirmation, the call number gains a trailing dash: "+-3-3-6" is expected back as
        // "+-3-3-6-".
        type(d, R.id.editCallNumber, "+-3-3-6");
        type(d, R.id.editReceivingSMSBufferSize, "32");
        type(d, R.id.baudEdit, "19200");
        check(d, R.id.checkBoxCall, true);
        ok(d);

        manager.findViewById(R.id.Timer1_TextView).performClick();
        d = dialog();
        check(d, R.id.checkBoxInterruption, true);
        choose(d, R.id.radioGroupResolution, R.id.DIV_BY4);
        ok(d);

        manager.findViewById(R.id.ADC_TextView).performClick();
        d = dialog();
        // Channels 1 and 16 end up as bits in adcPin, so the expected mask is (1 << 1) | (1 << 16)
        // = 65538.
        check(d, R.id.Channel_01, true);
        check(d, R.id.Channel_16, true);
        choose(d, R.id.radioGroupADVREF, R.id.ADC_VREF3);
        ok(d);

        manager.findViewById(R.id.StepperMotor_TextView).performClick();
        Dialog list = dialog();
        // The add button opens a second dialog on top of the list. That motor dialog is confirmed
        // first and the list after it.
        click(list, R.id.add_button);
        d = dialog();
        type(d, R.id.nameEditText, "ARM");
        type(d, R.id.editTextStepAngle, "1.8");
        type(d, R.id.editTextMaximumRPM, "60");
        type(d, R.id.pinA, "PIN_D4");
        type(d, R.id.pinB, "PIN_D5");
        type(d, R.id.pinC, "PIN_D6");
        type(d, R.id.pinD, "PIN_D7");
        ok(d);
        ok(list);

        manager.findViewById(R.id.UART_TextView).performClick();
        d = dialog();
        type(d, R.id.editPinRX, "PIN_C7");
        type(d, R.id.editPinTX, "PIN_C6");
        check(d, R.id.RXINT_checkBox, true);
        ok(d);

        // The EEPROM entry is only clicked, with no dialog filled, yet eepromEnabled is asserted
        // true below.
        manager.findViewById(R.id.EEPROMTextView).performClick();
        // Ok(null) must come before returnResult, which hands the finished activity's result back
        // to the block.
        manager.Ok(null);
        editor.returnResult(started, manager);

        assertEquals("READY", init.lcdText);
        assertEquals("PIN_E0", init.lcdPinMap.get("LCD_RS"));
        assertEquals("PIN_E6", init.lcdPinMap.get("LCD_DATA7"));
        assertTrue(InitStepBlockView.lcd16x2Enabled && InitStepBlockView.lcdType);
        assertEquals("I2C HI", init.lcdI2cText);
        assertEquals("PIN_C2", init.lcdI2cPinMap.get("SCL"));
        assertTrue(InitStepBlockView.lcdI2cEnabled);
        assertEquals("PIN_A0", init.keypadPinMap.get("ROW1"));
        assertEquals(Character.valueOf('#'), InitStepBlockView.keypadKeyMap.get("KEY15"));
        assertEquals("4*3", InitStepBlockView.keypadModel);
        assertEquals("PIN_F2", init.uartSoftPinMap.get("TX"));
        assertEquals("4800", InitStepBlockView.uartBaudRate);
        assertTrue(init.uartSoftSendEnabled && InitStepBlockView.uartSoftEnabled);
        assertEquals("HELLO", init.uartSoftSend);
        assertEquals("+-3-3-6-", InitStepBlockView.gsmCallNumber);
        assertEquals(32, InitStepBlockView.gsmReceivingSmsBufferSize);
        assertEquals("19200", InitStepBlockView.gsmBaudRate);
        assertTrue(init.gsmMakingCallEnabled && InitStepBlockView.gsmEnabled);
        assertTrue(init.timer1InterruptionEnabled && InitStepBlockView.timer1Enabled);
        assertEquals(R.id.DIV_BY4, init.timer1Resolution);
        assertEquals((1 << 1) | (1 << 16), init.adcPin);
        assertEquals(R.id.ADC_VREF3, init.adcVref);
        assertTrue(InitStepBlockView.analogReadEnabled);
        HashMap<String, String> arm = InitStepBlockView.stepperMotorObjects.get("ARM");
        assertEquals("PIN_D7", arm.get("D"));
        assertEquals("1.8", arm.get("STEP_ANGLE"));
        assertTrue(InitStepBlockView.stepperMotorEnabled);
        assertEquals("PIN_C7", InitStepBlockView.uartSetupValues.get("RX_PIN"));
        assertEquals("19200", InitStepBlockView.uartSetupValues.get("BAUD_RATE"));
        assertEquals("true", InitStepBlockView.uartSetupValues.get("RX_IS_INT_ENABLE"));
        assertTrue(InitStepBlockView.uartEnabled && InitStepBlockView.eepromEnabled);
        // Only the call checkbox was ticked in the GSM dialog, so sending SMS stays disabled.
        assertFalse(init.gsmSendingSmsEnabled);
    }

    @Test
    public void stepActionDialogsOpenOnlyForEnabledPeripheralsAndComeBackIntoTheStep() {
        FirmwareEditor editor = FirmwareEditor.newProject("ActionJob");
        InitStepBlockView init = editor.surface.rootBlock;
        StepBlockView step = editor.surface.stepBlocks.get(0);
        editor.place(init, 0, 100);
        editor.place(step, 300, 100);

        Intent started = editor.openManager(step, StepManagerActivity.class);
        // This first manager is opened before the init step enables any peripheral.
        StepManagerActivity refused = Robolectric.buildActivity(StepManagerActivity.class, started).setup().get();
        refused.findViewById(R.id.lcd16_2TextView).performClick();
        // idle() runs pending work so that the refusal dialog is showing before its message is
        // read.
        FirmwareEditor.idle();
        assertEquals(refused.getString(R.string.include_peripheral_txt),
                ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
        refused.Ok(null);
        editor.returnResult(started, refused);

        started = editor.openManager(init, InitStepManagerActivity.class);
        InitStepManagerActivity setup = Robolectric.buildActivity(InitStepManagerActivity.class, started).setup().get();
        // Ticking these checkboxes in the init manager enables the peripherals. EEPROM, ADC, UART
        // and stepper are enabled further down, by opening their entries and confirming them.
        for (int box : new int[]{R.id.lcd16_2CheckBox, R.id.lcd_I2C_CheckBox, R.id.keypad16CheckBox,
                R.id.UART_SOFTCheckBox, R.id.GSMSIM800_CheckBox, R.id.Timer1_CheckBox}) {
            ((CheckBox) setup.findViewById(box)).setChecked(true);
        }
        setup.findViewById(R.id.EEPROMTextView).performClick();
        setup.findViewById(R.id.ADC_TextView).performClick();
        ok(dialog());
        setup.findViewById(R.id.UART_TextView).performClick();
        ok(dialog());
        setup.findViewById(R.id.StepperMotor_TextView).performClick();
        Dialog list = dialog();
        click(list, R.id.add_button);
        // One name is enough to create the motor ARM, which the step's stepper dialog lists later.
        type(dialog(), R.id.nameEditText, "ARM");
        ok(dialog());
        ok(list);
        setup.Ok(null);
        editor.returnResult(started, setup);

        started = editor.openManager(step, StepManagerActivity.class);
        StepManagerActivity manager = Robolectric.buildActivity(StepManagerActivity.class, started).setup().get();
        manager.findViewById(R.id.lcd16_2TextView).performClick();
        Dialog d = dialog();
        // editText holds the LCD text and editTextFormat names the variable; both are asserted on
        // the step below.
        type(d, R.id.editText, "T=%");
        type(d, R.id.editTextFormat, "count");
        ok(d);
        manager.findViewById(R.id.lcd_I2C_TextView).performClick();
        type(dialog(), R.id.editText, "I2C");
        ok(dialog());
        manager.findViewById(R.id.keypad16TextView).performClick();
        type(dialog(), R.id.editText, "key");
        ok(dialog());
        manager.findViewById(R.id.UART_SOFTTextView).performClick();
        d = dialog();
        type(d, R.id.editSendUART, "PING");
        check(d, R.id.UART_SOFTCheckBoxSend, true);
        ok(d);
        manager.findViewById(R.id.GSMSIM800LTextView).performClick();
        d = dialog();
        check(d, R.id.checkBoxSendSms, true);
        type(d, R.id.editSendingSmsText, "ALARM");
        type(d, R.id.editReceivingSMSBufferSize, "16");
        ok(d);
        manager.findViewById(R.id.Timer1_TextView).performClick();
        d = dialog();
        check(d, R.id.checkBoxSetTimer, true);
        type(d, R.id.editTextSetTimerValue, "1000");
        ok(d);
        manager.findViewById(R.id.ADC_TextView).performClick();
        // For ADC, a pin list opens first, and no name dialog appears until a pin is picked.
        list = dialog();
        FirmwareEditor.idle();
        assertSame("no name is asked before a pin is picked", list, dialog());
        Spinner pins = list.findViewById(R.id.spinner);
        // Picking spinner position 3 opens a name dialog, and the name ends up under key 2 in
        // analogReadMap.
        pins.setSelection(3);
        FirmwareEditor.idle();
        d = dialog();
        type(d, R.id.editText, "lvl");
        ok(d);
        // Picking the same position again opens a new name dialog, and its "level" replaces "lvl".
        pins.setSelection(3);
        FirmwareEditor.idle();
        assertNotSame("the same pin picked again asks for its name again", d, dialog());
        type(dialog(), R.id.editText, "level");
        ok(dialog());
        ok(list);
        manager.findViewById(R.id.EEPROMTextView).performClick();
        d = dialog();
        check(d, R.id.EEPROM_WRITE_CheckBox, true);
        type(d, R.id.EDIT_EEPROM_ADDR, "300");
        type(d, R.id.EDIT_EEPROM_BYTE_VALUE, "7");
        ok(d);
        manager.findViewById(R.id.StepperMotor_TextView).performClick();
        list = dialog();
        FirmwareEditor.idle();
        assertSame("no motor editor opens before a motor is picked", list, dialog());
        ((Spinner) list.findViewById(R.id.spinner)).setSelection(1);
        FirmwareEditor.idle();
        d = dialog();
        check(d, R.id.motorCheckbox, true);
        type(d, R.id.editTextStep, "20");
        // The direction is stored as the chosen radio button's id turned into a string.
        choose(d, R.id.radioGroupMotorDirection, R.id.forward);
        ok(d);
        ok(list);
        manager.findViewById(R.id.UART_TextView).performClick();
        d = dialog();
        check(d, R.id.checkboxSend, true);
        type(d, R.id.dataSending, "OK");
        ok(d);
        manager.findViewById(R.id.String_TextView).performClick();
        list = dialog();
        click(list, R.id.add_button);
        d = dialog();
        type(d, R.id.name, "cmp");
        check(d, R.id.matchCheckbox, true);
        type(d, R.id.editTextStringMatch1, "rx");
        ok(d);
        ok(list);
        // A single Ok(null) brings every action edited above back into the step through
        // returnResult.
        manager.Ok(null);
        editor.returnResult(started, manager);

        assertTrue(step.lcd16x2IsUse);
        assertEquals("T=%", step.lcdText);
        assertEquals("count", step.variableFormat);
        assertTrue(step.lcdI2cIsUse);
        assertEquals("I2C", step.lcdI2cText);
        assertTrue(step.keypad16IsUse);
        assertEquals("key", step.keypad16VariableName);
        assertTrue(step.uartSoftIsUse && step.uartSoftSendIsUse);
        assertEquals("PING", step.uartSoftSend);
        assertTrue(step.gsmSim800lIsUse && step.gsmSendingSmsIsUse);
        assertEquals("ALARM", step.gsmSendingSmsText);
        assertEquals(16, step.gsmReceivingSmsBufferSize);
        assertTrue(step.timer1IsUse && step.timer1SetTimer);
        assertEquals("1000", step.timer1SetTimerValue);
        assertTrue(step.analogReadIsUse);
        assertEquals("level", step.analogReadMap.get(2));
        assertTrue(step.eepromIsUse && step.eepromWriteByteIsUse);
        assertEquals("300", step.eepromWriteByteAddr);
        assertTrue(step.stepperMotorIsUse);
        assertEquals("20", step.stepperMotorEvents.get("ARM").get("STEP"));
        assertEquals(String.valueOf(R.id.forward), step.stepperMotorEvents.get("ARM").get("DIRECTION"));
        assertTrue(step.uartIsUse);
        assertEquals("OK", step.uartActions.get("DATA_SEND"));
        assertTrue(step.stringIsUse);
        assertEquals("rx", step.stringObjects.get("cmp").get("StringMatch1"));

        started = editor.openManager(step, StepManagerActivity.class);
        manager = Robolectric.buildActivity(StepManagerActivity.class, started).setup().get();
        // Reopening the step and unchecking these boxes must clear their use flags on return. The
        // LCD, I2C LCD, keypad and soft UART flags are not part of this check.
        for (int box : new int[]{R.id.GSMSIM800_CheckBox, R.id.Timer1_CheckBox, R.id.ADC_CheckBox, R.id.EEPROMCheckBox,
                R.id.StepperMotor_CheckBox, R.id.UART_CheckBox, R.id.String_CheckBox}) {
            ((CheckBox) manager.findViewById(box)).setChecked(false);
        }
        manager.Ok(null);
        editor.returnResult(started, manager);
        assertFalse("an unchecked peripheral is not used", step.gsmSim800lIsUse || step.timer1IsUse
                || step.analogReadIsUse || step.eepromIsUse || step.stepperMotorIsUse || step.uartIsUse || step.stringIsUse);
    }

    @Test
    public void generateGivesMainCodeThatAssemblesIntoHexAndASketch() throws Exception {
        FirmwareEditor editor = FirmwareEditor.newProject("GenJob");
        BaseSurface surface = editor.surface;
        InitStepBlockView init = surface.rootBlock;
        TransitionBlock t1 = surface.transitionBlocks.get(0), t2 = surface.transitionBlocks.get(1);
        StepBlockView s1 = surface.stepBlocks.get(0);
        // These buttons add, in order, a macro call block, a transition, a macro opening step, a
        // transition and a macro return step. That is why the later blocks sit at indexes 2 and 3
        // of the transitions and 1 and 2 of the steps.
        for (int button : new int[]{R.id.macros, R.id.transition, R.id.macro_open, R.id.transition, R.id.macro_close}) {
            editor.main.findViewById(button).performClick();
        }
        MacrosBlock m = surface.macroBlocks.get(0);
        TransitionBlock t3 = surface.transitionBlocks.get(2), t4 = surface.transitionBlocks.get(3);
        StepBlockView open = surface.stepBlocks.get(1), close = surface.stepBlocks.get(2);
        assertTrue(open.isMacro && close.isReturnBlock);
        BlockElement[] row = {init, t1, s1, t2, m, t3};
        // The main chain is laid out 150 apart on one row; the macro chain goes on a second row at
        // y 500.
        for (int i = 0; i < row.length; i++) editor.place(row[i], 150 * i, 100);
        editor.place(open, 0, 500);
        editor.place(t4, 150, 500);
        editor.place(close, 300, 500);

        // With only init to t1 wired, export must still produce a file.
        editor.wire(init, t1);
        File partial = editor.exportHex();
        assertTrue("incomplete wiring still assembles into a HEX file", partial.exists());
        assertFalse("a step no wire leads to gets no entry label",
                BaseSurface.mainCode.split("//Step block code :1 ")[1].split("//Step block code")[0].contains("LABEL_"));
        // The partial file is deleted, so the final exists check can only pass if the second
        // export writes it again.
        assertTrue(partial.delete());

        // The wiring starts from index 1 because init to t1 is already wired. The modulo closes
        // the loop: at i = 5, t3 wires back to row[0], the init step.
        for (int i = 1; i < row.length; i++) editor.wire(row[i], row[(i + 1) % row.length]);
        editor.wire(open, t4);
        editor.wire(t4, close);

        Intent started = editor.openManager(init, InitStepManagerActivity.class);
        InitStepManagerActivity setup = Robolectric.buildActivity(InitStepManagerActivity.class, started).setup().get();
        ((EditText) setup.findViewById(R.id.in1)).setText("S1");
        ((EditText) setup.findViewById(R.id.out1)).setText("KM2");
        setup.findViewById(R.id.lcd16_2TextView).performClick();
        type(dialog(), R.id.editText, "HELLO");
        ok(dialog());
        setup.Ok(null);
        editor.returnResult(started, setup);

        started = editor.openManager(t1, TransitionManagerActivity.class);
        TransitionManagerActivity transition = Robolectric.buildActivity(TransitionManagerActivity.class, started).setup().get();
        ((CheckBox) transition.findViewById(R.id.in0)).setChecked(true);
        ((EditText) transition.findViewById(R.id.timing)).setText("5");
        transition.Ok(null);
        editor.returnResult(started, transition);
        started = editor.openManager(t2, TransitionManagerActivity.class);
        transition = Robolectric.buildActivity(TransitionManagerActivity.class, started).setup().get();
        ((CheckBox) transition.findViewById(R.id.in1)).setChecked(true);
        ((EditText) transition.findViewById(R.id.timing)).setText("90");
        transition.Ok(null);
        editor.returnResult(started, transition);

        started = editor.openManager(s1, StepManagerActivity.class);
        StepManagerActivity action = Robolectric.buildActivity(StepManagerActivity.class, started).setup().get();
        ((CheckBox) action.findViewById(R.id.out0)).setChecked(true);
        ((CheckBox) action.findViewById(R.id.timing)).setChecked(true);
        action.findViewById(R.id.lcd16_2TextView).performClick();
        type(dialog(), R.id.editText, "RUN");
        ok(dialog());
        action.Ok(null);
        editor.returnResult(started, action);

        // The settings menu of the macro opening step first asks for the macro name, then starts a
        // StepManagerActivity for a result. That activity is read from the shadow of the main
        // activity.
        editor.menuSettings(open);
        type(dialog(), R.id.editText, "BLINK");
        ok(dialog());
        started = shadowOf(editor.main).getNextStartedActivityForResult().intent;
        action = Robolectric.buildActivity(StepManagerActivity.class, started).setup().get();
        ((CheckBox) action.findViewById(R.id.out1)).setChecked(true);
        action.Ok(null);
        editor.returnResult(started, action);
        editor.menuSettings(m);
        // Confirming without typing leaves the call block's label set to BLINK, the name just
        // given to the macro.
        ok(dialog());
        assertEquals("BLINK", m.label);

        File hex = editor.exportHex();
        assertTrue("the HEX file is exported", hex.exists());
        String code = BaseSurface.mainCode;
        assertTrue(code.contains("CALL MACROSBLINK") && code.contains("MACROSBLINK:"));
        assertTrue(code.contains("CALL  lcdInit"));
        String firmware = new String(Files.readAllBytes(hex.toPath()));
        // The export is checked as Intel HEX: it must start with an extended linear address record
        // and contain the end-of-file record ":00000001FF".
        assertTrue(firmware.startsWith(":020000040000FA") && firmware.contains(":00000001FF"));
        String sketch = BaseSurface.setupCode;
        // The whole sketch body sits in setup(), and loop() is empty.
        assertTrue(sketch.contains("void setup(){") && sketch.contains("}void loop(){}"));
        assertTrue(sketch.contains("void MACROSBLINK(){") && sketch.contains("digitalWrite(KM2,HIGH);"));
        // temp0 is used by the generated code, so the sketch must both declare it and set it to
        // zero.
        assertTrue("the sketch declares the names its code uses", sketch.contains("byte temp0;") && sketch.contains("temp0 = 0;"));
    }
}
