/*
 * Translates one StepBlockView, with its wires, pin settings and peripheral options, into a block
 * of PIC18-style assembly text. The constructor reads the view once, links the block to its input
 * wires, copies their group index and enabled state onto its output wires, and registers the step
 * flag. generate() then appends sections in a fixed order: entry labels, once-only entry actions,
 * peripheral code, delayed-action timers and a transition dispatch that jumps to LABEL_<id> of
 * following blocks. Names the emitted code needs are reported to MacroRegistry as pending or used,
 * and a variable X is handled as byte registers X1 (low byte) through X4. Macro blocks save the
 * top-of-stack bytes on entry and return blocks restore them, with the macro name carried between
 * them in the Intent attached to each wire.
 */
package com.example.fastindustrialdevelopment.IOBlockPart.assembly;

import android.content.Intent;

import com.example.fastindustrialdevelopment.IOBlockPart.IoBlockProgrammingFragment;
import com.example.fastindustrialdevelopment.IOBlockPart.WireView;
import com.example.fastindustrialdevelopment.IOBlockPart.blockui.InitStepBlockView;
import com.example.fastindustrialdevelopment.IOBlockPart.blockui.StepBlockView;
import com.example.fastindustrialdevelopment.IOBlockPart.blockui.TransitionBlock;
import com.example.fastindustrialdevelopment.IOBlockPart.gsm.Sim800LCommands;
import com.example.fastindustrialdevelopment.IOBlockPart.lcd.LcdCodeGenerator;
import com.example.fastindustrialdevelopment.IOBlockPart.display.lcdi2c.LcdI2cCodeGenerator;
import com.example.fastindustrialdevelopment.IOBlockPart.stepperMotorDialog.StepperMotorCodeGenerator;
import com.example.fastindustrialdevelopment.IOBlockPart.stringdialogs.StringSearchGenerator;
import com.example.fastindustrialdevelopment.IOBlockPart.timing.DelayCodeGenerator;
import com.example.fastindustrialdevelopment.IOBlockPart.uartdialogs.UartCodeGenerator;
import com.example.fastindustrialdevelopment.IOBlockPart.uartsoft.UartSoftCodeGenerator;
import com.example.fastindustrialdevelopment.Util.EquationParser;
import com.example.fastindustrialdevelopment.Util.math.PicMathRoutines;
import com.grafcetstudio.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds what generate needs from one view, read at construction, plus the text buffer that
 * generate appends to.
 */
public final class StepBlockBuilder {

    /**
     * After construction this is the view's own outputPinIndexes list, not the ArrayList created
     * in the constructor; each id names an outgoing transition in temp<id>, CHECK_CLIENT<id>,
     * AMONT<id> and the GOTO LABEL_<id> jumps.
     */
    public List<Integer> clientIds;
    /**
     * After construction this is the view's inputPinIndexes list; each id becomes a LABEL_<id>
     * entry point, the same label form that a preceding block's dispatch jumps to.
     */
    public List<Integer> labelIds;
    /**
     * The same array object as view.stepData; index i says whether pin i of pinNameArray takes
     * part in this step, and indexes 0 to 19 are read.
     */
    boolean[] pinUsed;
    /**
     * Index of the last input wire seen in the constructor, taken whether or not that wire is
     * enabled; it selects the comparator list in registerName and is copied onto output wires. It
     * stays 0 when there are no input wires.
     */
    public int groupId;

    private final StepBlockView block;
    /**
     * Snapshot of view.lastTimingState at construction; later changes on the view do not affect
     * generate.
     */
    private final boolean timed;
    /**
     * One-based position of the view in surface.stepBlocks, used in every emitted label and
     * variable name so that names from different blocks do not collide; a view missing from the
     * list gets indexOf -1, so the value becomes 0.
     */
    private final int blockIndex;

    /**
     * Output buffer that starts as a single space; generate appends to it and returns all of it,
     * so a second call on the same instance returns the first output followed by a new copy.
     */
    private String code;
    /**
     * True when any input wire is enabled; it switches on the once-only entry guard and the
     * STEP<n>_NEXT_PROCESS labels.
     */
    private boolean hasNextProcess;
    public static boolean enabled;

    public StepBlockBuilder(final StepBlockView view) {
        code = " ";
        clientIds = new ArrayList<Integer>();
        hasNextProcess = false;
        labelIds = new ArrayList<Integer>();

        // The lists created above are replaced by references to the view's own lists, so later
        // changes to those lists show up here; the getters hand out copies.
        this.block = view;
        this.pinUsed = view.stepData;
        this.labelIds = view.inputPinIndexes;
        this.clientIds = view.outputPinIndexes;
        this.timed = view.lastTimingState;

        // Example: a view that is third in stepBlocks has indexOf 2, so blockIndex is 3 and its
        // flag is named stepFlag3.
        this.blockIndex =
                view.surface.stepBlocks.indexOf(view) + 1;

        // enabled is OR-accumulated, so one enabled input is enough to set hasNextProcess and to
        // lock the view, and this loop never unlocks it. groupId is overwritten on each pass and
        // ends as the last wire's index.
        for (final WireView wire : view.getInputWires()) {
            hasNextProcess |= wire.enabled;
            view.locked |= wire.enabled;
            groupId = wire.index;
        }

        // Example: with an enabled input wire of index 4, every output wire gets index 4 and
        // becomes enabled, so a block constructed after this one from those wires also sees an
        // enabled input.
        if (hasNextProcess) {
            for (final WireView wire : view.getOutputWires()) {
                wire.index = groupId;
                wire.enabled = true;
            }
        }

        // The flag name goes both into this group's comparator list and into the registry's
        // pending names; generate registers it again when hasNextProcess is set.
        registerName("stepFlag" + blockIndex);
        MacroRegistry.addPending("stepFlag" + blockIndex);
    }

    /**
     * Adds a name to the comparator list of groupId only if it is absent, so repeated calls do not
     * duplicate it. Any exception, such as one from a missing list, is swallowed, and the name is
     * then simply not registered.
     */
    private void registerName(final String name) {
        try {
            final List<String> list =
                    TransitionBlock.comparatorLists.get(groupId);
            if (!list.contains(name)) {
                list.add(name);
            }
        } catch (Exception e) {
            // ignore
        }
    }

    // Loads a constant into the four byte registers prefix1..prefix4 (low byte first)
    private void emitLoadConstant(final int value, final String prefix) {
        // Masks split the value into four bytes, b1 lowest. Example: 0x12345 (74565) gives b1 =
        // 0x45 (69), b2 = 0x23 (35) and b3 = 0x01 (1).
        final int b4 = (value & 0xFF000000) >> 24;
        final int b3 = (value & 0x00FF0000) >> 16;
        final int b2 = (value & 0x0000FF00) >> 8;
        final int b1 = (value & 0x000000FF);

        // The branch decides how many low bytes get literals; the remaining high registers are
        // cleared with CLRF, so no byte of an older value survives. Example: 74565 is above
        // 0xFFFF, so prefix1 to prefix3 get 69, 35 and 1 and prefix4 is cleared. Values of 0xFF or
        // less take the last branch.
        if (value > 0x00FFFFFF) {
            code += "MOVLW    " + b1 + "\n";
            code += "MOVWF   " + prefix + "1\n";
            code += "MOVLW    " + b2 + "\n";
            code += "MOVWF   " + prefix + "2\n";
            code += "MOVLW    " + b3 + "\n";
            code += "MOVWF   " + prefix + "3\n";
            code += "MOVLW    " + b4 + "\n";
            code += "MOVWF   " + prefix + "4\n";
        } else if (value > 0x0000FFFF) {
            code += "MOVLW    " + b1 + "\n";
            code += "MOVWF   " + prefix + "1\n";
            code += "MOVLW    " + b2 + "\n";
            code += "MOVWF   " + prefix + "2\n";
            code += "MOVLW    " + b3 + "\n";
            code += "MOVWF   " + prefix + "3\n";
            code += "CLRF   " + prefix + "4\n";
        } else if (value > 0x000000FF) {
            code += "MOVLW    " + b1 + "\n";
            code += "MOVWF   " + prefix + "1\n";
            code += "MOVLW    " + b2 + "\n";
            code += "MOVWF   " + prefix + "2\n";
            code += "CLRF   " + prefix + "3\n";
            code += "CLRF   " + prefix + "4\n";
        } else {
            code += "MOVLW    " + b1 + "\n";
            code += "MOVWF   " + prefix + "1\n";
            code += "CLRF   " + prefix + "2\n";
            code += "CLRF   " + prefix + "3\n";
            code += "CLRF   " + prefix + "4\n";
        }
    }

    // Converts a decimal value (0-99) to packed BCD
    public int toBcd(int input) {
        // The tens digit goes into the high nibble and the units into the low one. Example: 47
        // gives (4 << 4) | 7 = 0x47 = 71.
        return ((input / 10) << 4) | (input % 10);
    }

    /**
     * Builds the whole step in one pass: labels, or a macro prologue; then either the step body
     * with its dispatch or, for a return block, the stack restore. Sections are appended in the
     * order they appear here, and the accumulated buffer is returned.
     */
    public String generate() {

        // The emitted header uses // comments inside the assembly text, like the other inline
        // notes written below.
        code += "\n\n\n" + " //Step block code :" + blockIndex + " \n" + "\n";

        if (!block.isMacro) {
            // One entry label per input id; upstream dispatch code reaches this block through GOTO
            // LABEL_<id>.
            for (final Integer label : getLabelIds()) {
                code += "LABEL_" + label + ":\n";
            }

            // The first input wire whose result Intent carries "macrosName" supplies this block's
            // label, and the same Intent is handed to every output wire; break keeps the first
            // match. This must run before the return-block branch below, which reads block.label.
            for (final WireView wire : block.getInputWires()) {
                final Intent intent = wire.getResultIntent();
                if (intent.hasExtra("macrosName")) {
                    block.label =
                            intent.getStringExtra("macrosName");
                    for (final WireView out : block.getOutputWires()) {
                        out.setResultIntent(intent);
                    }
                    break;
                }
            }
        } else {
            // Macro entry: the three top-of-stack bytes TOSL, TOSH and TOSU are copied into
            // variables named after the macro, so that a matching return block can write them back
            // before its return.
            code += "MACROS" + block.label + ":\n";
            MacroRegistry.addPending("TOSL_" + block.label);
            MacroRegistry.addPending("TOSH_" + block.label);
            MacroRegistry.addPending("TOSU_" + block.label);
            code += "MOVF TOSL, w\n";
            code += "MOVWF TOSL_" + block.label + "\n";
            code += "MOVF TOSH, w\n";
            code += "MOVWF TOSH_" + block.label + "\n";
            code += "MOVF TOSU, w\n";
            code += "MOVWF TOSU_" + block.label + "\n";

            // A fresh Intent tags every output wire with this macro's label, so downstream blocks,
            // and finally the return block, pick it up through the loop above.
            Intent macro = new Intent();
            macro.putExtra("macrosName", block.label);
            for (final WireView out : block.getOutputWires()) {
                out.setResultIntent(macro);
            }
        }

        if (!block.isReturnBlock) {

            if (hasNextProcess) {
                MacroRegistry.addPending("stepFlag" + blockIndex);
                registerName("stepFlag" + blockIndex);
                // BTFSC skips the next instruction when the bit is clear. On first arrival the
                // flag is clear, so the GOTO is skipped, BSF sets the flag and the entry code
                // runs. On later passes the flag is set, so control jumps to STEP<n>_NEXT_PROCESS
                // and skips every section up to that label.
                code += "BTFSC stepFlag" + blockIndex + ",0x00\n";
                code += "GOTO STEP" + blockIndex + "_NEXT_PROCESS\n";
                code += "BSF stepFlag" + blockIndex + ",0x00\n";
            }

            // Timed step: the current RTC time is recorded once for each outgoing transition, in
            // that transition's own mTimeSeconde, mTimeMinute and mTimeHour names.
            if (timed) {
                code += "//Set timing / Delay" + "\n";
                for (final Integer client : getClientIds()) {
                    MacroRegistry.addPending("mTimeSeconde" + client);
                    MacroRegistry.addPending("mTimeMinute" + client);
                    MacroRegistry.addPending("mTimeHour" + client);
                }
                code += "//RTCVALH AND RTCVALL" + "\n";
                code += "//REGISTER remapped to seconde and minute" + "\n\n";
                // Bank 15 is selected before the RTC registers are accessed; clearing both RTCPTR
                // bits picks the window named in the emitted comments.
                code += "MOVLB    0x0F//Bank select" + "\n";
                code += "BCF   RTCCFG,RTCPTR0 " + "\n";
                code += "BCF   RTCCFG,RTCPTR1 " + "\n";

                // Each client gets its own copy of the seconds value: it goes through the shared
                // bcd register and Time_BcdToDec, and the result is moved to mTimeSeconde<client>.
                for (final Integer client : getClientIds()) {
                    code += "//get RTC seconde value" + "\n";
                    code += "MOVFF  RTCVALL,bcd" + "\n";
                    code += "CALL  Time_BcdToDec " + "\n";
                    code += "MOVFF  bcd, " + "mTimeSeconde" + client + "\n";
                }

                code += "//RTCVALH AND RTCVALL" + "\n";
                code += "//REGISTER remapped to hour" + "\n\n";
                // RTCPTR0 set with RTCPTR1 clear selects the hour window, and the hour byte is
                // copied to mTimeHour<client> as read, without the BCD conversion used for
                // seconds.
                code += "BSF    RTCCFG,RTCPTR0 " + "\n";
                code += "BCF    RTCCFG,RTCPTR1 " + "\n";
                code += "//get RTC Hour value" + "\n";

                for (final Integer client : getClientIds()) {
                    code += "MOVFF  RTCVALL" + "," + "mTimeHour" + client;
                    code += "\n\n";
                }
            }

            if (!block.isResetStep) {
                int index = 0;
                // Entry actions: the loop covers pins 0 to 19 and skips any pin named "NC" or not
                // marked in pinUsed.
                while (index < 20) {
                    if (!IoBlockProgrammingFragment.pinNameArray[index].equals("NC") && pinUsed[index]) {
                        // A stored pin acts on entry only when storedAction is set, and the
                        // restore flag then picks clear (false) or set (true). Stored pins with
                        // storedAction false are handled at RESET_PREVIOUS_STEP instead.
                        if (block.storedActionState[index]) {
                            if (!block.storeRestoreAction[index]
                                    && block.storedAction[index]) {
                                code += "BCF    " + IoBlockProgrammingFragment.pinNameArray[index] + "\n";
                            } else if (block.storeRestoreAction[index]
                                    && block.storedAction[index]) {
                                code += "BSF    " + IoBlockProgrammingFragment.pinNameArray[index] + "\n";
                            }
                        } else if (!block.delayedActionState[index]
                                && !block.conditionalActionState[index]) {
                            // Plain pins go high on entry. Delayed and conditional pins are left
                            // alone here, and delayed ones are set later by the timer check.
                            // Time-limited pins are not excluded, so they go high now and are
                            // cleared when their time runs out.
                            code += "BSF    " + IoBlockProgrammingFragment.pinNameArray[index] + "\n";
                        }
                    }
                    index++;
                }

                index = 0;
                // Second pass over the same pins, for delayed or time-limited ones only. It
                // records the start second and clears the per-pin fired flag; the bank select and
                // pointer lines are repeated for each such pin.
                while (index < 20) {
                    if (!IoBlockProgrammingFragment.pinNameArray[index].equals("NC") && pinUsed[index]) {
                        if (!block.delayedActionState[index]
                                && !block.timeLimitedActionState[index]) {
                            index++;
                            continue;
                        }

                        code += "//RTCVALH AND RTCVALL";
                        code += "\n";
                        code += "//REGISTER remapped to seconde and minute";
                        code += "\n\n";
                        code += "MOVLB    0x0F//Bank select";
                        code += "\n";
                        code += "BCF   RTCCFG,RTCPTR0 ";
                        code += "\n";
                        code += "BCF   RTCCFG,RTCPTR1 ";
                        code += "\n";
                        code += "//get RTC seconde value";
                        code += "\n";
                        // The start second is stored raw from RTCVALL, with no BCD conversion,
                        // under mTimeSeconde<block>_delayedAction<pin>; that name is registered as
                        // pending later, in the check section.
                        code += "MOVFF   RTCVALL,mTimeSeconde";
                        code += blockIndex;
                        code += "_delayedAction";
                        code += index;
                        code += "\n\n";
                        // Clearing the flag on entry lets the check under CHECK_CLIENT fire once
                        // for this activation.
                        MacroRegistry.addPending("step" + blockIndex
                                + "delayedActionFlag" + index);
                        code += "BCF    step";
                        code += blockIndex;
                        code += "delayedActionFlag";
                        code += index;
                        code += ",0x00";
                        code += "\n";
                    }
                    index++;
                }
            } else {
                // A reset step drives every connected, used pin low, with no stored, delayed or
                // time-limited handling.
                int index = 0;
                while (index < 20) {
                    if (!IoBlockProgrammingFragment.pinNameArray[index].equals("NC") && pinUsed[index]) {
                        code += "BCF    " + IoBlockProgrammingFragment.pinNameArray[index] + "\n";
                    }
                    index++;
                }
            }

            final int AnalogReadEnabled =
                    InitStepBlockView.analogReadEnabled ? 1 : 0;

            // Runs only when ADC is enabled both globally and for this block; each map entry is a
            // channel number (key) and a target variable name (value).
            if (AnalogReadEnabled == 1 && block.analogReadIsUse) {
                int index = 0;
                for (final Map.Entry<Integer, String> entry : block.analogReadMap
                        .entrySet()) {
                    final String name = entry.getValue().toString();
                    final int channel = entry.getKey();
                    // The poll label is unique per block and per entry. Example: block 3, second
                    // entry gives "3_ADC_POLL_1".
                    final String loop = "" + blockIndex + "_" + "ADC_POLL" + "_"
                            + index;

                    // The channel is shifted left by two and written as a whole byte to ADCON0.
                    // Example: channel 3 gives 12. Bits 0 and 1 are left clear and are set below.
                    code += "MOVLW  " + (channel << 2) + " \n";
                    code += "MOVWF  ADCON0 \n";
                    // A 25-microsecond wait sits between selecting the channel and starting the
                    // conversion.
                    code += new DelayCodeGenerator().buildDelayMicros(25.0);
                    code += "BSF  ADCON0, 0x00//turn on ADC \n";
                    code += "BSF  ADCON0, 0x01//ADC GO/DONE start Conversion \n";
                    code += "//Waiting for A/D Conversion complete" + "\n";
                    // BTFSC skips the GOTO once GO/DONE (bit 1) reads clear, so the loop spins
                    // until the conversion ends.
                    code += loop + ":" + "\n";
                    code += "BTFSC  ADCON0, 0x01" + "\n";
                    code += "GOTO  " + loop + "\n";
                    code += "//get ADC Result" + "\n";
                    // Following the byte-naming rule, the high result byte goes to <name>2 and the
                    // low byte to <name>1, and both names are marked used.
                    code += "MOVFF  ADRESH, " + name + "2" + "\n";
                    code += "MOVFF  ADRESL, " + name + "1" + "\n";
                    MacroRegistry.addUsed(name + "1");
                    MacroRegistry.addUsed(name + "2");
                    index++;
                }
            }

            final int Timer1Enabled =
                    InitStepBlockView.timer1Enabled ? 1 : 0;

            if (Timer1Enabled == 1 && block.timer1IsUse) {
                if (block.timer1SetTimer) {
                    try {
                        // The text is parsed as a float and truncated, so decimals are accepted.
                        // Example: "1000.7" gives 1000, so TMR1L gets 232 and TMR1H gets 3. Only
                        // the low 16 bits are used.
                        final int value =
                                (int) Float.valueOf(block.timer1SetTimerValue)
                                        .floatValue();
                        final int low = value & 0x000000FF;
                        final int high = (value >> 8) & 0x000000FF;
                        code += "MOVLW    " + low + "\n";
                        code += "MOVWF    TMR1L" + "\n";
                        code += "MOVLW    " + high + "\n";
                        code += "MOVWF    TMR1H" + "\n";
                    } catch (Exception ex) {
                        // Text that is not a number is treated as a variable name, and its bytes 1
                        // and 2 are copied to the timer.
                        MacroRegistry
                                .addUsed(block.timer1SetTimerValue + "1");
                        MacroRegistry
                                .addUsed(block.timer1SetTimerValue + "2");
                        code += "MOVFF    " + block.timer1SetTimerValue + "1"
                                + ", TMR1L" + "\n";
                        code += "MOVFF    " + block.timer1SetTimerValue + "2"
                                + ", TMR1H" + "\n";
                    }
                }

                // Reads the running timer into the chosen variable, low byte to <var>1 and high
                // byte to <var>2.
                if (block.timer1GetTimer) {
                    MacroRegistry.addUsed(block.timer1GetTimerVariable + "1");
                    MacroRegistry.addUsed(block.timer1GetTimerVariable + "2");
                    code += "MOVFF    " + "TMR1L,"
                            + block.timer1GetTimerVariable + "1" + "\n";
                    code += "MOVFF    " + "TMR1H,"
                            + block.timer1GetTimerVariable + "2" + "\n";
                }

                // Emitted on its own, independent of the set and get options above.
                if (block.timer1ClearInterrupt) {
                    code += "BCF PIR1, TMR1IF" + "\n";
                }

                // The dialog's radio id decides whether bit 0 at 0xF9D is set or cleared.
                if (block.timer1InterruptActive) {
                    if (block.timer1InterruptState == R.id.TIMER1_INTERRUPT_ENABLE) {
                        code += "BSF  0XF9D,0X00 //ENABLE TMR1 INT" + "\n";
                    } else {
                        code += "BCF  0XF9D,0X00 //DISABLE TMR1 INT" + "\n";
                    }
                }
            }

            final int Lcd16X2Enabled =
                    InitStepBlockView.lcd16x2Enabled ? 1 : 0;

            if (Lcd16X2Enabled == 1 && block.lcd16x2IsUse) {
                // Bank 0 is selected first; the timed and delayed sections above can leave bank 15
                // selected.
                code += "MOVLB  0X0" + "\n";
                code += new LcdCodeGenerator().generatePrint(
                        block.lcdText,
                        block.variableFormat,
                        block.lcdAutoIncrement);
            }

            final int lcdI2cEnabled =
                    InitStepBlockView.lcdI2cEnabled ? 1 : 0;

            if (lcdI2cEnabled == 1 && block.lcdI2cIsUse) {
                code += "MOVLB  0X0" + "\n";
                code += new LcdI2cCodeGenerator().buildText(
                        block.lcdI2cText,
                        block.lcdI2cVariableFormat,
                        false);
            }

            final int uartSoft =
                    InitStepBlockView.uartSoftEnabled ? 1 : 0;

            // Soft-UART options run independently; a received byte is read by uart_soft_read_byte
            // and copied from buffer into <var>1.
            if (uartSoft == 1 && block.uartSoftIsUse) {
                if (block.uartSoftReceiveIsUse) {
                    code += "CALL  uart_soft_read_byte" + "\n";
                    code += "MOVFF  buffer," + block.uartSoftReceive + "1"
                            + "\n";
                    MacroRegistry.addUsed(block.uartSoftReceive + "1");
                }

                if (block.uartSoftReceiveArrayIsUse) {
                    // The array is registered as "name:size". Example: array rx of size 8 gives
                    // "rx:8".
                    MacroRegistry.addLabel(
                            block.uartSoftReceiveArray + ":"
                                    + block.uartSoftReceiveArraySize);
                    code += new UartSoftCodeGenerator()
                            .buildArrayReadCode(
                                    block.uartSoftReceiveArray,
                                    block.uartSoftReceiveArraySize,
                                    blockIndex);
                }

                if (block.uartSoftSendIsUse) {
                    code += new UartSoftCodeGenerator().buildSendCode(
                            1,
                            block.uartSoftSend,
                            blockIndex);
                }
            }

            // Unlike the other peripherals, this section depends only on the global UART flag, not
            // on a per-block flag; all settings come from the uartActions strings.
            final int Uart = InitStepBlockView.uartEnabled ? 1 : 0;
            if (Uart == 1) {
                final String send = block.uartActions.get("DATA_SEND");
                final String format = block.uartActions.get("DATA_FORMAT");
                final String receiveVar = block.uartActions.get("DATA_RECEIVE");
                // Boolean.parseBoolean returns false for null or any text other than "true", so a
                // missing IS_SEND or IS_RECEIVE key leaves that action off.
                final boolean sendEnable =
                        Boolean.parseBoolean(block.uartActions.get("IS_SEND"));
                final boolean receiveEnable =
                        Boolean.parseBoolean(block.uartActions.get("IS_RECEIVE"));

                if (sendEnable) {
                    code += new UartCodeGenerator().expandPrintMacros(
                            send,
                            format);
                }

                if (receiveEnable) {
                    code += "CALL  uart_read_byte" + "\n";
                    code += "MOVFF  buffer," + receiveVar + "1" + "\n";
                    MacroRegistry.addUsed(receiveVar + "1");
                }
            }

            final int AppEeprom =
                    InitStepBlockView.eepromEnabled ? 1 : 0;
            if (AppEeprom == 1 && block.eepromIsUse) {
                if (block.eepromWriteByteIsUse) {
                    try {
                        // A numeric address is split into high and low bytes. Example: 300 gives
                        // EEADRH = 1 and EEADR = 44.
                        final int addrValue =
                                Integer.valueOf(block.eepromWriteByteAddr);

                        code += "MOVLW  " + ((addrValue >> 8) & 0xFF)
                                + "\n";
                        code += "MOVWF  EEADRH" + "\n";
                        code += "MOVLW  " + (addrValue & 0xFF) + "\n";
                        code += "MOVWF  EEADR" + "\n";
                    } catch (Exception ex) {
                        // A non-numeric address is taken as a variable name: byte 2 goes to EEADRH
                        // and byte 1 to EEADR.
                        MacroRegistry.addUsed(block.eepromWriteByteAddr + "1");
                        MacroRegistry.addUsed(block.eepromWriteByteAddr + "2");
                        code += "MOVFF  " + block.eepromWriteByteAddr
                                + "2,EEADRH" + "\n";
                        code += "MOVFF  " + block.eepromWriteByteAddr
                                + "1,EEADR" + "\n";
                    }

                    try {
                        // Only the low byte of a literal is written. Example: 300 writes 44. A
                        // non-numeric value is taken from <var>1.
                        final int dataValue =
                                Integer.valueOf(block.eepromWriteByteValue);
                        code += "MOVLW  " + (dataValue & 0xFF) + "\n";
                        code += "MOVWF  EEDATA" + "\n";
                    } catch (Exception ex) {
                        MacroRegistry.addUsed(block.eepromWriteByteValue + "1");
                        code += "MOVFF  " + block.eepromWriteByteValue
                                + "1,EEDATA" + "\n";
                    }

                    // The write routine is called only after the address and data registers are
                    // loaded above.
                    code += "CALL  EEPROM_WRITE_BYTE" + "\n";
                }

                if (block.eepromReadByteIsUse) {
                    try {
                        final int addrValue =
                                Integer.valueOf(block.eepromReadByteAddr);
                        code += "MOVLW  " + ((addrValue >> 8) & 0xFF)
                                + "\n";
                        code += "MOVWF  EEADRH" + "\n";
                        code += "MOVLW  " + (addrValue & 0xFF) + "\n";
                        code += "MOVWF  EEADR" + "\n";
                    } catch (Exception ex) {
                        MacroRegistry.addUsed(block.eepromReadByteAddr + "1");
                        MacroRegistry.addUsed(block.eepromReadByteAddr + "2");
                        code += "MOVFF  " + block.eepromReadByteAddr
                                + "2,EEADRH" + "\n";
                        code += "MOVFF  " + block.eepromReadByteAddr
                                + "1,EEADR" + "\n";
                    }

                    // The emitted code stores WREG right after EEPROM_READ_BYTE, so the routine is
                    // expected to leave the byte in W.
                    MacroRegistry.addUsed(block.eepromReadByteValue + "1");
                    code += "CALL  EEPROM_READ_BYTE" + "\n";
                    code += "MOVWF  " + block.eepromReadByteValue + "1"
                            + "\n";
                }
            }

            final int gsmEnabled =
                    InitStepBlockView.gsmEnabled ? 1 : 0;

            // Each GSM option is emitted independently; the SMS send and read generators also
            // receive blockIndex.
            if (gsmEnabled == 1 && block.gsmSim800lIsUse) {
                if (block.gsmMakingCallIsUse) {
                    code += new Sim800LCommands().dial(
                            block.gsmMakingCallNumber);
                }

                if (block.gsmReceivingCallIsUse) {
                    code += new Sim800LCommands().acceptCall();
                }

                if (block.gsmSendingSmsIsUse) {
                    code += new Sim800LCommands().sendSms(
                            block.gsmSendingSmsNumber,
                            block.gsmSendingSmsText,
                            blockIndex);
                }

                if (block.gsmReadingSmsIsUse) {
                    code += new Sim800LCommands().readBytes(
                            block.gsmReadingSmsBuffer,
                            String.valueOf(block.gsmReceivingSmsBufferSize),
                            blockIndex);
                }
            }

            // Only the first enabled slot among the ten counts, and break limits this to one
            // emission. The constant frequency and duty are always written to the slot-1 variables
            // PwmFrequency1 and Pwm1Duty1, whichever slot matched.
            int pwmIndex = 0;
            while (pwmIndex < 10) {
                if (IoBlockProgrammingFragment.enabledFlags[pwmIndex]) {
                    if (block.pwmConstantCheck) {
                        code += "MOVLW  " + block.pwmFrequency
                                + "//get PWM period" + "\n";
                        code += "MOVWF  PwmFrequency1"
                                + "//Set PWM period" + "\n";
                        code += "MOVLW  " + block.pwmDutyCycle
                                + "//get PWM Duty cycle" + "\n";
                        code += "MOVWF  Pwm1Duty1"
                                + "//Set PWM Duty cycle" + "\n";
                    }
                    break;
                }
                pwmIndex++;
            }

            final int Keypad16 =
                    InitStepBlockView.keypadEnabled ? 1 : 0;
            // keypad16_getKey leaves the key in keypad16_value, which is copied to <var>1.
            if (Keypad16 == 1 && block.keypad16IsUse) {
                MacroRegistry.addUsed(block.keypad16VariableName + "1");
                code += "CALL  keypad16_getKey" + "\n";
                code += "MOVFF  keypad16_value," + block.keypad16VariableName
                        + "1" + "\n";
            }

            final int Stepper =
                    InitStepBlockView.stepperMotorEnabled ? 1 : 0;
            // Each stepper event whose IS_USE is "true" emits its own counted loop that shares
            // SM_TEMP as the counter.
            if (Stepper == 1 && block.stepperMotorIsUse) {
                for (final Map.Entry<String, HashMap<String, String>> entry : block.stepperMotorEvents
                        .entrySet()) {
                    final HashMap<String, String> values = entry.getValue();
                    if (Boolean.parseBoolean(values.get("IS_USE"))) {
                        MacroRegistry.addPending("SM_TEMP");
                        final String name = values.get("NAME");
                        // DIRECTION is parsed outside any try, so it must be an integer; it is
                        // compared with the forward radio id, and any other value produces a
                        // reverse call.
                        final int direction =
                                Integer.valueOf(values.get("DIRECTION"));

                        // A numeric STEP is loaded as a literal; otherwise STEP is taken as a
                        // variable and its byte 1 is copied to SM_TEMP.
                        try {
                            final int step =
                                    Integer.valueOf(values.get("STEP"));
                            code += "MOVLW    " + (step) + "\n";
                            code += "MOVWF    SM_TEMP" + "\n";
                        } catch (Exception ex) {
                            final String stepVar = values.get("STEP");
                            MacroRegistry.addUsed(stepVar + "1");
                            code += "MOVFF    " + stepVar + "1"
                                    + ", SM_TEMP" + "\n";
                        }

                        // DECFSZ decrements SM_TEMP and skips the GOTO at zero. Example: STEP 5
                        // runs the forward or reverse call 5 times. The label carries blockIndex
                        // so that the same name used in another block does not clash.
                        code += name + blockIndex + ":\n";
                        if (direction == R.id.forward) {
                            code += new StepperMotorCodeGenerator()
                                    .generateForwardCall(name, values) + "\n";
                        } else {
                            code += new StepperMotorCodeGenerator()
                                    .generateReverseCall(name, values) + "\n";
                        }

                        code += "DECFSZ    SM_TEMP,F" + "\n";
                        code += "GOTO    " + name + blockIndex + "\n";
                        code += "NOP" + "\n";
                    }
                }
            }

            // Only entries with IS_MATCH produce code here, through StringSearchGenerator with the
            // view's surface.
            if (block.stringIsUse) {
                for (final Map.Entry<String, HashMap<String, String>> entry : block.stringObjects
                        .entrySet()) {
                    final HashMap<String, String> value = entry.getValue();
                    boolean isMatch =
                            Boolean.parseBoolean(value.get("IS_MATCH"));
                    boolean isClear =
                            Boolean.parseBoolean(value.get("IS_CLEAR"));
                    boolean isSet =
                            Boolean.parseBoolean(value.get("IS_SET"));

                    if (isMatch) {
                        final String string1 =
                                value.get("StringMatch1");
                        final String string2 =
                                value.get("StringMatch2");
                        final String result =
                                value.get("StringMatchResult");

                        code += new StringSearchGenerator()
                                .generateStringSearch(
                                        block.surface,
                                        string1,
                                        string2,
                                        result,
                                        blockIndex);
                    }
                    if (isClear) {
                        value.get("StringClearing");
                    }
                    if (isSet) {
                        value.get("SettingString1");
                        value.get("SettingString2");
                    }
                }
            }

            new PicMathRoutines();

            // Each entry maps a target variable (key) to an expression (value). The branch is
            // chosen by the operator count and by how many tokens tokenizeStrict returns.
            if (!block.arithmeticValues.isEmpty()) {
                for (final Map.Entry<String, String> expr : block.arithmeticValues.entrySet()) {

                    final String expression = expr.getValue().toString();
                    final String targetVar = expr.getKey().toString().trim();

                    // All four bytes of the target, and of every token, are marked used before any
                    // branch is chosen, even for entries that end up emitting nothing.
                    MacroRegistry.addUsed(targetVar + "1");
                    MacroRegistry.addUsed(targetVar + "2");
                    MacroRegistry.addUsed(targetVar + "3");
                    MacroRegistry.addUsed(targetVar + "4");

                    final List<String> tokens = new EquationParser().tokenizeStrict(expression);

                    for (final String token : tokens) {
                        final String t = token.trim();
                        MacroRegistry.addUsed(t + "1");
                        MacroRegistry.addUsed(t + "2");
                        MacroRegistry.addUsed(t + "3");
                        MacroRegistry.addUsed(t + "4");
                    }

                    // If counting fails, the count stays 0 and the entry takes the
                    // constant-or-copy path.
                    int opCount = 0;
                    try {
                        opCount = new EquationParser().countOperators(expression);
                    } catch (Exception ex) {
                        // ignore
                    }

                    // No operator: a whole-number expression is loaded as a constant, and if that
                    // parse fails nothing is loaded. The copy below is tried in either case, so
                    // both can run for one expression.
                    if (opCount == 0) {
                        try {
                            final int value = Integer.valueOf(expression.trim());
                            emitLoadConstant(value, targetVar);
                        } catch (Exception ex) {
                            // ignore
                        }

                        String src = "";
                        try {
                            src = tokens.get(0).trim();
                        } catch (Exception ex) {
                            // ignore
                        }

                        // Runs only when exactly one token came back. The source base name is the
                        // token minus its last character. Example: token "abc" copies ab1 to ab4
                        // into target bytes 1 to 4.
                        if (tokens.size() == 1) {
                            code += "MOVFF    "
                                    + src.substring(0, src.length() - 1) + "1"
                                    + "," + targetVar + "1" + "\n";
                            code += "MOVFF    "
                                    + src.substring(0, src.length() - 1) + "2"
                                    + "," + targetVar + "2" + "\n";
                            code += "MOVFF    "
                                    + src.substring(0, src.length() - 1) + "3"
                                    + "," + targetVar + "3" + "\n";
                            code += "MOVFF    "
                                    + src.substring(0, src.length() - 1) + "4"
                                    + "," + targetVar + "4" + "\n";
                        }
                    } else if (tokens.size() <= 1 && opCount <= 1) {
                        // constant operand combined with at most one variable
                        try {
                            // One operator, with at most one strict token: the first element of
                            // tokenize must be an integer literal, otherwise the parse throws and
                            // the catch leaves this entry with no code. The variable operand, if
                            // any, is tokens.get(0).
                            final List<?> tokens2 = new EquationParser()
                                    .tokenize(expression.trim());
                            final int operand1 =
                                    Integer.valueOf(((String) tokens2.get(0)).trim());

                            String src = "";
                            try {
                                src = tokens.get(0).trim();
                            } catch (Exception ex) {
                                // ignore
                            }

                            // The operator is picked by the first matching contains check, in the
                            // order +, -, /, *. Addition uses the 8-bit routine: only low bytes go
                            // in, and two result bytes come out.
                            if (expression.contains("+")) {
                                code += "MOVLW    " + operand1 + "\n";
                                code += "MOVWF   ARG1L" + "\n";
                                code += "MOVFF    " + src + "1,ARG2L" + "\n";
                                code += "CALL    ADD8_8" + "\n";
                                code += "MOVFF    RESULT1" + "," + targetVar + "1"
                                        + "\n";
                                code += "MOVFF    RESULT2" + "," + targetVar + "2"
                                        + "\n";
                            } else if (expression.contains("-")) {
                                // Subtraction is 16-bit and its result is read back from
                                // ARG2L/ARG2H. Example: "10-x" loads ARG1L = 10 and ARG1H = 0,
                                // copies x1 and x2 into ARG2L and ARG2H, calls SUB16, then moves
                                // ARG2L and ARG2H to target bytes 1 and 2.
                                code += "MOVLW    " + (operand1 & 0xFF) + "\n";
                                code += "MOVWF   ARG1L" + "\n";
                                code += "MOVLW    " + ((operand1 >> 8) & 0xFF)
                                        + "\n";
                                code += "MOVWF   ARG1H" + "\n";
                                code += "MOVFF    " + src + "1,ARG2L" + "\n";
                                code += "MOVFF    " + src + "2,ARG2H" + "\n";
                                code += "CALL    SUB16" + "\n";
                                code += "MOVFF    ARG2L" + "," + targetVar + "1"
                                        + "\n";
                                code += "MOVFF    ARG2H" + "," + targetVar + "2"
                                        + "\n";
                            } else if (expression.contains("/")) {
                                // Division passes both 16-bit operands and keeps two result bytes.
                                code += "MOVLW    " + (operand1 & 0xFF) + "\n";
                                code += "MOVWF   ARG1L" + "\n";
                                code += "MOVLW    " + ((operand1 >> 8) & 0xFF)
                                        + "\n";
                                code += "MOVWF   ARG1H" + "\n";
                                code += "MOVFF    " + src + "1,ARG2L" + "\n";
                                code += "MOVFF    " + src + "2,ARG2H" + "\n";
                                code += "CALL    DIV6_16" + "\n";
                                code += "MOVFF    RESULT1" + "," + targetVar + "1"
                                        + "\n";
                                code += "MOVFF    RESULT2" + "," + targetVar + "2"
                                        + "\n";
                            } else if (expression.contains("*")) {
                                // Multiplication takes 16-bit operands and keeps all four result
                                // bytes RESULT1 to RESULT4.
                                code += "MOVLW    " + (operand1 & 0xFF) + "\n";
                                code += "MOVWF   ARG1L" + "\n";
                                code += "MOVLW    " + ((operand1 >> 8) & 0xFF)
                                        + "\n";
                                code += "MOVWF   ARG1H" + "\n";
                                code += "MOVFF    " + src + "1,ARG2L" + "\n";
                                code += "MOVFF    " + src + "2,ARG2H" + "\n";
                                code += "CALL    MUL16_16" + "\n";
                                code += "MOVFF    RESULT1" + "," + targetVar + "1"
                                        + "\n";
                                code += "MOVFF    RESULT2" + "," + targetVar + "2"
                                        + "\n";
                                code += "MOVFF    RESULT3" + "," + targetVar + "3"
                                        + "\n";
                                code += "MOVFF    RESULT4" + "," + targetVar + "4"
                                        + "\n";
                            } else {
                                // When no operator character matched, the source's four bytes are
                                // copied to the target, and then either the literal or the source
                                // again is written.
                                code += "MOVFF    " + src + "1" + "," + targetVar + "1"
                                        + "\n";
                                code += "MOVFF    " + src + "2" + "," + targetVar + "2"
                                        + "\n";
                                code += "MOVFF    " + src + "3" + "," + targetVar + "3"
                                        + "\n";
                                code += "MOVFF    " + src + "4" + "," + targetVar + "4"
                                        + "\n";

                                if (src.isEmpty()) {
                                    emitLoadConstant(operand1, targetVar);
                                } else {
                                    code += "MOVFF    " + src + "1" + ","
                                            + targetVar + "1" + "\n";
                                    code += "MOVFF    " + src + "2" + ","
                                            + targetVar + "2" + "\n";
                                    code += "MOVFF    " + src + "3" + ","
                                            + targetVar + "3" + "\n";
                                    code += "MOVFF    " + src + "4" + ","
                                            + targetVar + "4" + "\n";
                                }
                            }
                        } catch (Exception ex) {
                            // ignore
                        }
                    } else if (tokens.size() == 2) {
                        // operation between two variables
                        try {
                            // Reached for exactly two tokens and any nonzero operator count. The
                            // first token feeds ARG1 and the second feeds ARG2, through the same
                            // routines as above. Three or more tokens, or one token with two or
                            // more operators, match no branch and emit nothing.
                            final String src1 = tokens.get(0).trim();
                            final String src2 = tokens.get(1).trim();

                            if (expression.contains("+")) {
                                code += "MOVFF    " + src1 + "1,ARG1L" + "\n";
                                code += "MOVFF    " + src2 + "1,ARG2L" + "\n";
                                code += "CALL    ADD8_8" + "\n";
                                code += "MOVFF    RESULT1" + "," + targetVar + "1"
                                        + "\n";
                                code += "MOVFF    RESULT2" + "," + targetVar + "2"
                                        + "\n";
                            } else if (expression.contains("-")) {
                                code += "MOVFF    " + src1 + "1,ARG1L" + "\n";
                                code += "MOVFF    " + src1 + "2,ARG1H" + "\n";
                                code += "MOVFF    " + src2 + "1,ARG2L" + "\n";
                                code += "MOVFF    " + src2 + "2,ARG2H" + "\n";
                                code += "CALL    SUB16" + "\n";
                                code += "MOVFF    ARG2L" + "," + targetVar + "1"
                                        + "\n";
                                code += "MOVFF    ARG2H" + "," + targetVar + "2"
                                        + "\n";
                            } else if (expression.contains("/")) {
                                code += "MOVFF    " + src1 + "1,ARG1L" + "\n";
                                code += "MOVFF    " + src1 + "2,ARG1H" + "\n";
                                code += "MOVFF    " + src2 + "1,ARG2L" + "\n";
                                code += "MOVFF    " + src2 + "2,ARG2H" + "\n";
                                code += "CALL    DIV6_16" + "\n";
                                code += "MOVFF    RESULT1" + "," + targetVar + "1"
                                        + "\n";
                                code += "MOVFF    RESULT2" + "," + targetVar + "2"
                                        + "\n";
                            } else if (expression.contains("*")) {
                                code += "MOVFF    " + src1 + "1,ARG1L" + "\n";
                                code += "MOVFF    " + src1 + "2,ARG1H" + "\n";
                                code += "MOVFF    " + src2 + "1,ARG2L" + "\n";
                                code += "MOVFF    " + src2 + "2,ARG2H" + "\n";
                                code += "CALL    MUL16_16" + "\n";
                                code += "MOVFF    RESULT1" + "," + targetVar + "1"
                                        + "\n";
                                code += "MOVFF    RESULT2" + "," + targetVar + "2"
                                        + "\n";
                                code += "MOVFF    RESULT3" + "," + targetVar + "3"
                                        + "\n";
                                code += "MOVFF    RESULT4" + "," + targetVar + "4"
                                        + "\n";
                            }
                        } catch (Exception ex) {
                            // ignore
                        }
                    }
                }
            }

            // If any PWM slot is enabled, the period in PwmFrequency1 is copied to PR2 once; break
            // stops after the first enabled slot.
            int HardwarePwmIndex = 0;
            while (HardwarePwmIndex < 10) {
                if (IoBlockProgrammingFragment.enabledFlags[HardwarePwmIndex]) {
                    code += "MOVFF  PwmFrequency1,PR2//Set PWM period" + "\n";
                    code += "//Set PWM Duty cycle" + "\n";
                    break;
                }
                HardwarePwmIndex++;
            }

            // Slots are numbered from 1, while the flags are indexed from 0. Example:
            // enabledFlags[2] true copies Pwm3Duty1 into CCPR3L.
            int slot = 1;
            while (slot <= 10) {
                if (IoBlockProgrammingFragment.enabledFlags[slot - 1]) {
                    code += "MOVFF  Pwm" + (slot) + "Duty1,CCPR" + (slot)
                            + "L" + "//Set PWM Duty cycle" + "\n";
                }
                slot++;
            }

            // Registers one temp<client> per transition, and the per-block cursor
            // stepServerCheck<n> used by the dispatch below.
            for (final Integer client : getClientIds()) {
                MacroRegistry.addPending("temp" + client);
            }
            MacroRegistry.addPending("stepServerCheck" + blockIndex);

            // Re-entry point for the once-only guard at the top: later passes land here and skip
            // the entry actions.
            if (hasNextProcess) {
                code += "\n" + "STEP" + blockIndex + "_NEXT_PROCESS" + ":\n";
            }

            // The dispatch cursor restarts at 0 both on first entry and when the guard jumps here.
            code += "CLRF   stepServerCheck" + blockIndex + "\n";

            // Each outgoing transition gets an ordinal in list order. Example: clients [7, 9] give
            // temp7 = 0 and temp9 = 1.
            int pos = 0;
            for (final Integer client : getClientIds()) {
                code += "MOVLW  " + pos + "\n";
                code += "MOVWF  temp" + client + "\n";
                pos++;
            }

            // The straight path jumps over this trampoline. Every AMONT<client> label leads to a
            // single GOTO AMONT<first input id>, and break keeps it to that first input. With no
            // input ids, the labels fall through to NEXT_PROCESS2.
            if (hasNextProcess) {
                code += "GOTO STEP" + blockIndex + "_NEXT_PROCESS2" + "\n";
                for (final Integer client : getClientIds()) {
                    code += "AMONT" + client + ":\n";
                }
                for (final Integer label : getLabelIds()) {
                    code += "GOTO AMONT" + label + "\n";
                    break;
                }
                code += "\n" + "STEP" + blockIndex + "_NEXT_PROCESS2" + ":\n";
            }

            // CHECK_CLIENT labels mark the start of the polling loop, which the dispatch returns
            // to through GOTO CHECK_CLIENT<first client>.
            for (final Integer client : getClientIds()) {
                code += "CHECK_CLIENT" + client + ":\n";
            }

            // Timer checks for delayed and time-limited pins run on every pass through this loop,
            // not only on entry.
            int delayed = 0;
            while (delayed < 20) {
                if (!IoBlockProgrammingFragment.pinNameArray[delayed].equals("NC") && pinUsed[delayed]) {
                    if (block.delayedActionState[delayed]
                            || block.timeLimitedActionState[delayed]) {

                        // When a pin has both states set, the delayed duration is used instead of
                        // the time-limited one.
                        int duration = block.timeLimitedAction[delayed];
                        if (block.delayedActionState[delayed]) {
                            duration = block.delayedAction[delayed];
                        }

                        // The duration is converted to BCD because it is compared with seconds
                        // read raw from the RTC. Example: 15 becomes 0x15 = 21.
                        duration = toBcd(duration);

                        // A set flag means this pin already fired during the current activation,
                        // so its check is skipped.
                        code += "BTFSC  step" + blockIndex + "delayedActionFlag"
                                + delayed + ", 0x00" + "\n";
                        code += "GOTO   CHECK_CLIENT_STEP" + blockIndex + "_" + delayed
                                + "\n";
                        code += "BCF    0xF5F,0x00 //bcf RTCCFG , RTCPTR0" + "\n";
                        code += "BCF    0xF5F,0x01 //bcf RTCCFG , RTCPTR1" + "\n";

                        MacroRegistry.addPending("mTimeSeconde" + blockIndex
                                + "_delayedAction" + delayed);
                        // W gets the start second recorded on entry; the current reading is then
                        // copied from 0xF5C into newTimeSeconde.
                        code += "MOVF  " + "mTimeSeconde" + blockIndex
                                + "_delayedAction" + delayed + ",w " + "\n";

                        MacroRegistry.addPending("newTimeSeconde" + blockIndex
                                + "_delayedAction" + delayed);
                        code += "MOVFF  " + "0XF5C" + "," + "newTimeSeconde"
                                + blockIndex + "_delayedAction" + delayed + "\n";

                        // SUBWF with ,w computes newTimeSeconde minus W, that is the elapsed
                        // count, and it is stored in timeTemp.
                        code += "SUBWF  " + "newTimeSeconde" + blockIndex
                                + "_delayedAction" + delayed + ",w " + "\n";

                        MacroRegistry.addPending("timeTemp" + blockIndex
                                + "_delayedAction" + delayed);
                        code += "MOVWF  " + "timeTemp" + blockIndex
                                + "_delayedAction" + delayed + " \n";

                        code += "MOVLW  " + duration + " \n";
                        // CPFSLT skips the next instruction when timeTemp is less than W (the
                        // duration). So while time remains, control takes the second GOTO and
                        // waits; once the elapsed count reaches the duration, it goes to NEXT_ and
                        // acts. Example: duration 21 (0x15) and elapsed 16 means wait, while
                        // elapsed 21 means act.
                        code += "CPFSLT  " + "timeTemp" + blockIndex
                                + "_delayedAction" + delayed + " \n";
                        code += "GOTO   NEXT_" + blockIndex + "_delayedAction"
                                + delayed + "\n";
                        code += "GOTO   CHECK_CLIENT_STEP" + blockIndex + "_" + delayed
                                + "\n";
                        code += "NEXT_" + blockIndex + "_delayedAction" + delayed
                                + ":\n";

                        // A delayed pin is switched on when its time is reached and a time-limited
                        // pin is switched off; setting the flag makes this happen once per
                        // activation.
                        if (block.delayedActionState[delayed]) {
                            code += "BSF    " + IoBlockProgrammingFragment.pinNameArray[delayed] + "\n";
                        } else {
                            code += "BCF    " + IoBlockProgrammingFragment.pinNameArray[delayed] + "\n";
                        }

                        code += "BSF    step" + blockIndex + "delayedActionFlag"
                                + delayed + ",0x00" + "\n";
                        code += "CHECK_CLIENT_STEP" + blockIndex + "_" + delayed + ":\n";
                    }
                }
                delayed++;
            }

            // Dispatch: W holds the cursor. CPFSEQ skips its GOTO NEXTPOS0 only when temp<client>
            // equals the cursor, and the matching client then increments the cursor and jumps to
            // LABEL_<client>. Ordinals are distinct, so at most one client matches per pass.
            // Example: cursor 0 with clients [7, 9] increments to 1 and jumps to LABEL_7.
            code += "MOVF   stepServerCheck" + blockIndex + ", w" + "\n";

            for (final Integer client : getClientIds()) {
                code += "CPFSEQ   temp" + client + "\n";
                code += "GOTO NEXTPOS0" + blockIndex + "_" + client + "\n";
                code += "INCF   stepServerCheck" + blockIndex + ",f" + "\n";
                code += "GOTO   LABEL_" + client + "\n";
                code += "NEXTPOS0" + blockIndex + "_" + client + ":\n";
            }

            // When no client matched and the block has an enabled input, control jumps to the
            // AMONT label of its first input.
            if (hasNextProcess) {
                for (final Integer label : getLabelIds()) {
                    code += "GOTO AMONT" + label + "\n";
                    break;
                }
            }

            // Otherwise the cursor is reset and control loops back to the first client's
            // CHECK_CLIENT label; with no clients no GOTO is emitted, and control falls through to
            // the reset code.
            code += "CLRF   stepServerCheck" + blockIndex + "\n";

            for (final Integer client : getClientIds()) {
                code += "GOTO   CHECK_CLIENT" + client + "\n";
                break;
            }

            // RESET_PREVIOUS_STEP<client> labels mark where this step's outputs are deactivated.
            for (final Integer client : getClientIds()) {
                code += "RESET_PREVIOUS_STEP" + client + ":\n";
            }

            // Deactivation: a stored pin with storedAction false is cleared or set according to
            // its restore flag; a stored pin with storedAction true is left as it is, since it
            // acted on entry; every other used pin is driven low.
            int pin = 0;
            while (pin < 20) {
                if (!IoBlockProgrammingFragment.pinNameArray[pin].equals("NC") && pinUsed[pin]) {
                    if (block.storedActionState[pin]) {
                        if (!block.storeRestoreAction[pin]
                                && !block.storedAction[pin]) {
                            code += "BCF    " + IoBlockProgrammingFragment.pinNameArray[pin] + "\n";
                        } else if (block.storeRestoreAction[pin]
                                && !block.storedAction[pin]) {
                            code += "BSF    " + IoBlockProgrammingFragment.pinNameArray[pin] + "\n";
                        }
                    } else {
                        code += "BCF    " + IoBlockProgrammingFragment.pinNameArray[pin] + "\n";
                    }
                }
                pin++;
            }

            // DECF undoes the increment made before the jump to LABEL_, so the cursor again equals
            // the ordinal of the transition that fired; that client then increments it and jumps
            // to TRANSITION_IS_DONE<client>. Example: cursor 1 after client 7 becomes 0, matches
            // temp7, and goes to TRANSITION_IS_DONE7.
            code += "DECF   stepServerCheck" + blockIndex + ",f" + "\n";
            code += "MOVF   stepServerCheck" + blockIndex + ", w" + "\n";

            for (final Integer client : getClientIds()) {
                code += "CPFSEQ   temp" + client + "\n";
                code += "GOTO NEXTPOS1" + blockIndex + "_" + client + "\n";
                code += "INCF   stepServerCheck" + blockIndex + ",f" + "\n";
                code += "GOTO   TRANSITION_IS_DONE" + client + "\n";
                code += "NEXTPOS1" + blockIndex + "_" + client + ":\n";
            }
        } else {
            // Return block: the three top-of-stack bytes saved by the MACROS entry under the same
            // label are written back, so the following return uses them. The label comes from the
            // incoming wire's Intent, picked up earlier in this method.
            code += "MOVF TOSL_" + block.label + ", w\n";
            code += "MOVWF TOSL\n";
            code += "MOVF TOSH_" + block.label + ", w\n";
            code += "MOVWF TOSH\n";
            code += "MOVF TOSU_" + block.label + ", w\n";
            code += "MOVWF TOSU\n";
            code += "return\n";
        }

        // Returns the whole buffer, including the leading space set by the constructor and any
        // output from earlier calls.
        return code;
    }

    public List<Integer> getLabelIds() {
        // Returns a copy, so callers and the loops in generate cannot change the view's list
        // through it.
        return new ArrayList<Integer>(labelIds);
    }

    public List<Integer> getClientIds() {
        // Returns a copy of the view's output index list, in its current order, which fixes the
        // ordinals that the dispatch uses.
        return new ArrayList<Integer>(clientIds);
    }
}
