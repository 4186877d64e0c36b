/*
 * Generates Arduino-style C text (digitalWrite, millis, bitRead, goto labels) for one step block
 * of a graphical sequence. The constructor reads the block's pin, timing and wire settings. It
 * copies any active skip state from the input wires onto the output wires, where generators built
 * later read it back as wire state, and it registers the step flag with MacroRegistry.
 * generateCode then emits, in order: entry labels, output writes, timer starts, assignments and
 * logic lines. After those come a round-robin dispatch to the outgoing branches and a reset
 * section that transitions jump into on success. Text goes either to the caller or, for labelled
 * blocks, into MacroRegistry under the macro name.
 */
package com.example.fastindustrialdevelopment.IOBlockPart.codegen;

import android.content.Intent;

import com.example.fastindustrialdevelopment.IOBlockPart.IoBlockProgrammingFragment;
import com.example.fastindustrialdevelopment.IOBlockPart.WireView;
import com.example.fastindustrialdevelopment.IOBlockPart.assembly.MacroRegistry;
import com.example.fastindustrialdevelopment.IOBlockPart.blockui.StepBlockView;
import com.example.fastindustrialdevelopment.Util.EquationParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Holds one step block's settings and builds its text in the code field. Output from a second
 * generateCode call on an unlabelled block is appended to the first call's text, because code is
 * only cleared when the block has a label.
 */
public final class StepCodeGenerator {

    private final StepBlockView stepBlock;
    /**
     * 1-based position of the block in surface.stepBlocks. It is part of every label and variable
     * name this step emits, so it keeps them distinct between steps.
     */
    private final int stepIndex;
    private final boolean hasDelay;
    /**
     * The same array object as the block's stepData, indexed 0 to 19 in step with
     * IoBlockProgrammingFragment.pinNameArray.
     */
    boolean[] pinActive;
    private boolean hasSkipFlag = false;
    /**
     * Ends up holding the index of the last input wire visited in the constructor loop.
     */
    private int groupIndex;
    /**
     * Starts as a single space, so unlabelled output begins with a space before the header
     * comment.
     */
    private String code = " ";

    public List<Integer> incoming = new ArrayList<>();

    public List<Integer> outgoing = new ArrayList<>();



    public StepCodeGenerator(StepBlockView stepBlock) {
        this.stepBlock = stepBlock;
        this.pinActive = stepBlock.stepData;
        this.incoming = stepBlock.inputPinIndexes;
        this.outgoing = stepBlock.outputPinIndexes;
        this.hasDelay = stepBlock.lastTimingState;
        // indexOf gives -1 when the block is not in the list, which would make the index 0.
        this.stepIndex = stepBlock.surface.stepBlocks.indexOf(stepBlock) + 1 ;

        // ORs together the enabled flags of all input wires, so one enabled wire is enough to turn
        // on skip mode and lock the block.
        for(WireView inputWire : stepBlock.getInputWires()){
            hasSkipFlag = hasSkipFlag | inputWire.enabled;
            stepBlock.locked = stepBlock.locked | inputWire.enabled;
            groupIndex = inputWire.index;
        }

        // set wires in skip state
        if (hasSkipFlag) {
            // Marks every output wire enabled and tags it with the inherited group index, carrying
            // skip mode on to the next block.
            for (WireView wire : stepBlock.getOutputWires()) {
                wire.index = groupIndex;
                wire.enabled = true;
            }
        }
        // add flag in code
        MacroRegistry.addTransition("stepFlag" + stepIndex);
    }

    /**
     * Builds the step's text. Transitions jump back into this text through the CHECK_CLIENT,
     * RESET_PREVIOUS_STEP and TRANSITION_IS_DONE labels it emits.
     */
    public String generateCode() {


        code += "\n\n\n //Step block code :" + stepIndex + " \n\n";

        if (!stepBlock.isMacro) {

            // Each incoming wire index gets a LABEL_<index> entry point, the target of an upstream
            // transition's goto LABEL_<index>.
            for (Integer index : getIncoming()) {

                code += "LABEL_" + index + ":\n" ;

            }

            if (stepBlock.isReturnBlock) code += "return;\n";


            // substitute label with corresponding macros name
            for (WireView wire : stepBlock.getInputWires()) {
                // The first input wire whose result Intent carries macrosName makes this step join
                // that macro. The same Intent is forwarded to every output wire so that later
                // blocks inherit the name; break ignores any further wires.
                final Intent data = wire.getResultIntent();

                if (data.hasExtra("macrosName")) {
                    stepBlock.label = data.getStringExtra("macrosName");
                    // add label name to corresponding output wire
                    for (WireView owire : stepBlock.getOutputWires()) {
                        owire.setResultIntent(data);
                    }
                    break;
                }


            }

        }
        else {

            // A macro step opens a C function named MACROS plus the label and registers its
            // prototype. Its outputs receive a fresh Intent carrying the label.
            code += "void MACROS" + stepBlock.label + "(){\n";
            MacroRegistry.addMacro("void MACROS" + stepBlock.label + "();" );

            // add label name to corresponding output wire
            Intent data = new Intent();
            data.putExtra("macrosName", stepBlock.label);
            for (WireView wire : stepBlock.getOutputWires()) {
                wire.setResultIntent(data);
            }

        }



        // return block closes the function
        if (stepBlock.isReturnBlock) {
            code += "}\n";
        }
        else {

            // In skip mode the first pass sets bit 0 of stepFlag<n>. Any later pass finds the bit
            // set and jumps over the actions to STEP<n>_NEXT_PROCESS.
            if (hasSkipFlag) {

                MacroRegistry.addTransition("stepFlag" + stepIndex);
                code += "if(bitRead(" + "stepFlag" + stepIndex + ",0x00) != 0)" +"\n";
                code +=	"goto STEP" + stepIndex + "_NEXT_PROCESS;\n";

                code += "bitSet(stepFlag" + stepIndex + ", 0x00);\n";
            }

            if (hasDelay) {

                code += "//Set timing / Delay\n";

                // Records the entry time per outgoing index in mTimeMillis<index>; a transition's
                // timeout test subtracts this from millis().
                for (Integer index : getOutgoing()) {

                    MacroRegistry.addClient("mTimeMillis" + index);
                }
                for (Integer index : getOutgoing()) {

                    code += "mTimeMillis" + index + " = " + "millis();\n";
                }

            }

            if (!stepBlock.isResetStep) {

                //set nature output state
                for (int i = 0; i < 20; i++) {
                    if (!IoBlockProgrammingFragment.pinNameArray[i].equals("NC")) {
                        if (pinActive[i]) {
                            if (stepBlock.storedActionState[i]) {
                                if (!stepBlock.storeRestoreAction[i] && stepBlock.storedAction[i]) // stored action output is reset
                                    code += "digitalWrite(" + IoBlockProgrammingFragment.pinNameArray[i] + ",LOW);\n";

                                else if (stepBlock.storeRestoreAction[i] && stepBlock.storedAction[i])  // stored action output is set
                                    code += "digitalWrite(" + IoBlockProgrammingFragment.pinNameArray[i] + ",HIGH);\n";
                            }

                            else if ((!stepBlock.delayedActionState[i]) && (!stepBlock.conditionalActionState[i]))
                                code += "digitalWrite(" + IoBlockProgrammingFragment.pinNameArray[i] + ",HIGH);\n";
                        }

                    }
                }

                for (int i = 0; i < 20; i++) {

                    if (!IoBlockProgrammingFragment.pinNameArray[i].equals("NC")) {

                        if (pinActive[i]) {
                            if (stepBlock.delayedActionState[i] || stepBlock.timeLimitedActionState[i]) {

                                code += "//get time value\n";

                                // Delayed and time-limited pins record a start time and clear a
                                // per-pin flag. The polling block below reads both.
                                code += "mTimeSeconde" + stepIndex + "_delayedAction" + i + " = " + "millis();\n";

                                MacroRegistry.addTransition("step" + stepIndex + "delayedActionFlag" + i);
                                code += "bitClear(step" + stepIndex + "delayedActionFlag" + i + ", 0x00);\n";

                            }
                        }

                    }
                }
            }
            else {
                //set nature output state
                for (int i = 0; i < 20; i++) {
                    if (!IoBlockProgrammingFragment.pinNameArray[i].equals("NC")) {
                        if (pinActive[i])

                            code += "digitalWrite(" + IoBlockProgrammingFragment.pinNameArray[i] + ",LOW);\n";
                    }
                }
            }

            //set assignments code
            if (!stepBlock.arithmeticValues.isEmpty()) {

                // Each map entry becomes "key = value;" in map iteration order. The key and every
                // trimmed token that EquationParser.tokenizeStrict returns from the value are
                // registered as clients.
                for (Map.Entry<String, String> entry : stepBlock.arithmeticValues.entrySet()) {

                    String equation =  entry.getValue().toString();

                    String variable = entry.getKey().toString();

                    String processedEquation = variable + " = " + equation;

                    MacroRegistry.addClient(variable );

                    List<String> allResults = new EquationParser().tokenizeStrict(equation);

                    for (String val : allResults) {
                        String variableValue = val.trim();
                        MacroRegistry.addClient(variableValue);
                    }

                    code += processedEquation + ";\n";

                }

            }


            //set logic equation code

            if (!stepBlock.logicList.isEmpty()) {
                // Logic lines are copied verbatim; only a semicolon is added.
                for (String line : stepBlock.getLogicList())
                    code += line + ";\n";
            }


            for (Integer index : getOutgoing()) {

                MacroRegistry.addTransition("temp" + index);
            }

            MacroRegistry.addTransition("stepServerCheck" + stepIndex);

            // jump target for the skip state
            if (hasSkipFlag == true)
                code += "\nSTEP" + stepIndex + "_NEXT_PROCESS:\n";

            code += "stepServerCheck" + stepIndex + " = 0;\n";

            // Numbers the outgoing branches 0, 1, 2 in list order. For example, with outgoing [4,
            // 7], temp4 = 0 and temp7 = 1.
            int i = 0;
            for (Integer index : getOutgoing()) {

                code += "temp" + index + " = " + i + ";\n";

                i=i+1;
            }

            if (hasSkipFlag == true) {
                code += "goto STEP" + stepIndex + "_NEXT_PROCESS2;\n";

                for (Integer index : getOutgoing()) {

                    code += "AMONT" + index + ":\n";
                }

                for (Integer index : getIncoming()) {

                    code += "goto AMONT" + index + ";\n";
                    break;
                }

                code += "\nSTEP" + stepIndex + "_NEXT_PROCESS2:\n";

            }

            // Upstream jumps here when a downstream transition's conditions fail, so timers are
            // polled and the next branch is chosen.
            for (Integer index : getOutgoing()) {

                code += "CHECK_CLIENT" + index + ":\n";
            }
            for (int j = 0; j < 20; j++) {
                if (!IoBlockProgrammingFragment.pinNameArray[j].equals("NC")) {
                    // Each active delayed or time-limited pin is polled against its start time.
                    // The delay in seconds is multiplied by 1000 and truncated, so 2.5 becomes
                    // 2500 ms. Once the elapsed time reaches the limit, the pin is written HIGH
                    // for a delayed action or LOW for a time-limited one. Bit 0 of the pin's flag
                    // is then set, so later passes skip the check and the write happens once.
                    if (pinActive[j] && (stepBlock.delayedActionState[j] || stepBlock.timeLimitedActionState[j])) {
                        long value = 0;

                        if (stepBlock.delayedActionState[j]) value = (long)(stepBlock.delayedAction[j] * 1000);
                        else
                            if (stepBlock.timeLimitedActionState[j]) value = (long)(stepBlock.timeLimitedAction[j] * 1000);

                        code += "if(bitRead(step" + stepIndex + "delayedActionFlag" + j + ", 0x00))\n";

                        code +="goto   CHECK_CLIENT_STEP" + stepIndex + "_" + j + ";\n";

                        MacroRegistry.addClient("mTimeSeconde" + stepIndex + "_delayedAction" + j );
                        MacroRegistry.addClient("newTimeSeconde" + stepIndex + "_delayedAction" + j );

                        code += "newTimeSeconde" + stepIndex + "_delayedAction" + j + " = " + "millis();\n";

                        code += "if((newTimeSeconde" + stepIndex + "_delayedAction" + j + " - " + "mTimeSeconde" + stepIndex + "_delayedAction" + j + ") >= " + value + ")\n";
                        code +="goto   NEXT_" + stepIndex + "_delayedAction" + j + ";\n";
                        code +="goto   CHECK_CLIENT_STEP" + stepIndex + "_" + j + ";\n";

                        code +="NEXT_" + stepIndex + "_delayedAction" + j + ":\n";

                        //set delayed action output state

                        if (stepBlock.delayedActionState[j])
                            code += "digitalWrite(" + IoBlockProgrammingFragment.pinNameArray[j] + ",HIGH);\n";
                        else code += "digitalWrite(" + IoBlockProgrammingFragment.pinNameArray[j] + ",LOW);\n";

                        code += "bitSet(step" + stepIndex + "delayedActionFlag" + j + ",0x00);\n";

                        code +="CHECK_CLIENT_STEP" + stepIndex + "_" + j + ":\n";

                    }

                }
            }


            // Round-robin dispatch. With outgoing [4, 7] the counter starts at 0: the first pass
            // matches temp4, raises the counter to 1 and jumps to LABEL_4. The next pass matches
            // temp7 and jumps to LABEL_7. A third pass matches nothing and falls through.
            code +="w = stepServerCheck" + stepIndex + ";";
            code += "\n";

            for (Integer index : getOutgoing()) {

                code += "if (temp" + index + " == w){\n";

                code += "   stepServerCheck" + stepIndex + "++;\n";
                code += "   goto   LABEL_" + index + ";\n}\n";
            }

            // In skip mode a pass where no branch matched is sent upstream through the first
            // incoming index's AMONT label.
            if (hasSkipFlag == true) {

                for (Integer index : getIncoming()) {

                    code += "goto AMONT" + index + ";\n";
                    break;
                }

            }

            // Otherwise the counter is reset and the dispatch restarts at the first outgoing
            // CHECK_CLIENT label. Nothing is emitted here when there are no outgoing indices.
            code += "stepServerCheck" + stepIndex + " = 0;\n";


            for (Integer index : getOutgoing()) {
                code += "goto   CHECK_CLIENT" + index + ";\n";
                break;
            }

            // A transition whose conditions hold jumps to RESET_PREVIOUS_STEP<index> to switch
            // this step's outputs off before it moves on.
            for (Integer index : getOutgoing()) {
                code += "RESET_PREVIOUS_STEP" + index + ":\n";

            }

            //reset nature output state when action is designed by Reset
            for (int j = 0; j < 20; j++) {
                if (!IoBlockProgrammingFragment.pinNameArray[j].equals("NC")) {
                    if (pinActive[j]) {
                        // Stored-action pins with restore set and stored cleared are written HIGH.
                        // Stored-action pins with either flag set are otherwise left alone. Every
                        // other active pin, including stored-action pins with both flags cleared,
                        // is written LOW.
                        if (stepBlock.storedActionState[j] && (stepBlock.storeRestoreAction[j] || stepBlock.storedAction[j])) // stored action output
                        {

                            if (stepBlock.storeRestoreAction[j] && !stepBlock.storedAction[j])
                                code += "digitalWrite(" + IoBlockProgrammingFragment.pinNameArray[j] + ", HIGH);\n";
                        }
                        else
                            code += "digitalWrite(" + IoBlockProgrammingFragment.pinNameArray[j] + ", LOW);\n";



                    }

                }
            }

            // The dispatch raised the counter before jumping, so it is lowered here to point back
            // at the branch that was taken. For example, if branch 7 was taken, the counter goes
            // from 2 to 1, temp7 matches, and control returns to TRANSITION_IS_DONE7 in the
            // transition that jumped here.
            code += "stepServerCheck" + stepIndex + "--;\n";


            code +="w = stepServerCheck" + stepIndex + ";";
            code += "\n";

            //we don't jump to adjacent blocks when active block is a return block
            if (stepBlock.isReturnBlock != true) {

                for (Integer index : getOutgoing()) {

                    code += "if (temp" + index + " == w){\n";

                    code += "   stepServerCheck" + stepIndex + "++;\n";
                    code += "   goto   TRANSITION_IS_DONE" + index + ";\n}\n";
                }
            }

        }

        // A labelled block hands its text to MacroRegistry under MACROS plus the label: as the
        // header for a macro step, as the footer for a return step, and appended otherwise. The
        // caller then gets an empty string.
        if (!stepBlock.label.isEmpty()) {

            if (stepBlock.isMacro) {
                MacroRegistry.addHeader("MACROS" + stepBlock.label, code);
            }
            else if (stepBlock.isReturnBlock) {
                MacroRegistry.setFooter("MACROS" + stepBlock.label, code);
            }
            else MacroRegistry.appendCode("MACROS" + stepBlock.label, code);
            code = "";
        }

        return  code;

    }

    /**
     * Returns a copy, so callers cannot change the block's list through it.
     */
    public List<Integer> getIncoming() {

        List<Integer> list = new ArrayList<>(incoming);

        return list;

    }

    public List<Integer> getOutgoing() {

        List<Integer> list = new ArrayList<>(outgoing);

        return list;

    }


}
