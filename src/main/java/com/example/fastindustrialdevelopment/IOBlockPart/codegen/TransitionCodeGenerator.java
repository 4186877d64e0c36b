/*
 * Generates the Arduino-style C text for one transition block, which guards the passage from
 * upstream steps to downstream steps. The constructor inherits the macro label from the input
 * wires and decides three modes: guard (an input wire enabled), merged (more than one outgoing
 * index) and multi-input (more than one incoming index). These mode decisions also rewrite the
 * output wires' enabled flag and index. generateCode emits an AND join for multiple inputs, then
 * one test per enabled pin, the timeout and each comparator; a failed test jumps back to the
 * upstream step's CHECK_CLIENT label. On success it visits each upstream step's
 * RESET_PREVIOUS_STEP label and continues to the outgoing LABEL_ targets, using a round-robin
 * counter when merged.
 */
package com.example.fastindustrialdevelopment.IOBlockPart.codegen;

import android.content.Intent;

import com.example.fastindustrialdevelopment.IOBlockPart.IoBlockProgrammingFragment;
import com.example.fastindustrialdevelopment.IOBlockPart.WireView;
import com.example.fastindustrialdevelopment.IOBlockPart.assembly.MacroRegistry;
import com.example.fastindustrialdevelopment.IOBlockPart.blockui.TransitionBlock;

import java.util.ArrayList;
import java.util.List;

public final class TransitionCodeGenerator {

    private final TransitionBlock block;
    /**
     * Indexed 0 to 19 together with inverted and IoBlockProgrammingFragment.pinNatureArray; a pin
     * is tested only where enabled is true.
     */
    private final boolean[] enabled;
    private final boolean[] inverted;

    private final String delayUnit;
    private final float delayValue;
    /**
     * The block's timing value, truncated to whole seconds.
     */
    private  int timeoutSeconds;
    private String code = " ";
    public List<Integer> outgoing = new ArrayList<>();
    public List<Integer> incoming = new ArrayList<>();
    private boolean hasMultipleInputs = false;
    private boolean hasGuard = false;
    private int blockIndex;
    private boolean merged = false;
    private int groupIndex;


    public TransitionCodeGenerator(TransitionBlock block) {
        this.block = block;
        this.enabled = block.dataStates;
        this.inverted = block.complementaryStates;
        this.incoming = block.inputPinIndexes;
        this.outgoing = block.outputPinIndexes;
        this.blockIndex = block.surface.transitionBlocks.indexOf(block) + 1 ;
        this.timeoutSeconds = (int)block.timing;
        this.delayValue = block.delay;
        this.delayUnit = block.delayUnit;

        // substitute label with corresponding macros name
        for (WireView wire : block.getInputWires()) {
            final Intent data = wire.getResultIntent();

            if (data.hasExtra("macrosName")) {
                block.label = data.getStringExtra("macrosName");
                // add label name to corresponding output wire
                for (WireView owire : block.getOutputWires()) {
                    owire.setResultIntent(data);
                }
                break;
            }


        }

        // create flag if exist input wire is active
        for (WireView wire : block.getInputWires()) {
            hasGuard = hasGuard | wire.enabled;
        }

        // set wires in merged state
        if (outgoing.size() > 1) {

            merged = true;

            for (WireView wire : block.getOutputWires()) {
                wire.enabled = true;
                wire.index = blockIndex;
            }
        }


        // set wires in skip state
        if (hasGuard) {

            // When merged, this loop takes nothing, so groupIndex keeps its default 0 and the next
            // loop overwrites the blockIndex tag just set.
            for (WireView wire : block.getInputWires()) {
                if (!merged) {
                    groupIndex = wire.index;
                    break;
                }
            }

            for (WireView wire : block.getOutputWires()) {
                wire.enabled = true;
                wire.index = groupIndex;
            }
        }

        // With several incoming indices, every output wire is disabled, overriding both settings
        // above.
        if (incoming.size() > 1) {

            this.hasMultipleInputs = true;

            for (WireView wire : block.getOutputWires()) {
                wire.enabled = false;
            }
        }

        // add flag in code
        MacroRegistry.addTransition("transitionCheckFlag" + blockIndex);

    }

    /**
     * Emits a blocking delay for the "millis" or "micros" unit with the value truncated, so 2.7
     * becomes 2. Any other unit emits nothing and returns false.
     */
    private boolean appendDelay() {
        if (delayUnit.equals("millis")) {
            code += "delay(" + (long)delayValue + ");\n";
            return true;
        } else if (delayUnit.equals("micros")) {
            code += "delayMicroseconds(" + (long)delayValue + ");\n";
            return true;
        }
        return false;
    }


    public String generateCode() {
        code += "\n\n\n //transition block code :"+ blockIndex + " \n\n";
        if(incoming.size()>1) this.hasMultipleInputs = true;

        // AND join. At LABEL_<i>, the first arrival sets that input's flag bit, increments the
        // arrival count and goes back upstream via AMONT<i>. Later arrivals compare the count with
        // the number of inputs. For inputs 3 and 5: after only LABEL_3 has arrived the count is 1,
        // not 2, so control returns upstream; once LABEL_5 has also arrived the count is 2 and
        // control reaches TRANSITION_CLOSE_IS_DONE.
        if (hasMultipleInputs) {

            MacroRegistry.addTransition("transitionCheckFlag" + blockIndex);

            for (Integer index : getIncoming()) {

                MacroRegistry.addTransition("LABEL_" + index + "Flag");
            }

            // add needed flags
            MacroRegistry.addTransition("AND_CLOSE_ISREADY" + blockIndex);
            MacroRegistry.addTransition("N_MAX_INPUT_TO_CHECK" + blockIndex);


            //************************************and close code of transition****************************
            for (Integer index : getIncoming()) {

                code += "LABEL_" + index + ":\n";

                code += "if(bitRead(LABEL_" + index + "Flag, 0x00))\n";
                code +=	"goto   TRANSITION" + blockIndex + "_NEXT_PROCESS" + index + ";\n";
                code += "AND_CLOSE_ISREADY" + blockIndex + "++;\n";
                code += "bitSet(LABEL_" + index + "Flag, 0x00);\n";
                code +=	"goto   AMONT" + index + ";\n";

                code += "TRANSITION" + blockIndex + "_NEXT_PROCESS" + index + ":\n\n";
                code += "N_MAX_INPUT_TO_CHECK" + blockIndex + " = " + getIncoming().size() + ";" + "\n";
                code += "w = AND_CLOSE_ISREADY" + blockIndex + ";\n";
                code += "if ((N_MAX_INPUT_TO_CHECK" + blockIndex + " != w))\n";
                code +=	"goto   AMONT" + index + ";\n";
                code +=	"goto   TRANSITION_CLOSE_IS_DONE" + blockIndex + ";\n";

            }

            code += "TRANSITION_CLOSE_IS_DONE" + blockIndex + ":\n";
            if (hasGuard) {
                code += "if(bitRead(transitionCheckFlag" + blockIndex + ",0x00))\n";
                code +=	"goto   TRANSITION" + blockIndex + "_NEXT_PROCESS;\n";
            }

        }

        else {

            for (Integer index : getIncoming()) {

                code += "LABEL_" + index + ":\n\n";
            }

            // merged state reset comparator flags
            if (merged) {
                // A merged transition zeroes each comparator variable on entry.
                for (String comparator : block.getComparatorList()) {
                    code += comparator + " = 0;\n";
                }
            }

        }

        if (hasGuard) {

            // add guard flag for skip state
            MacroRegistry.addTransition("transitionCheckFlag" + blockIndex);

            // In guard mode a set bit means this transition already fired, so its checks are
            // skipped.
            code += "if(bitRead(" + "transitionCheckFlag" + blockIndex + ",0x00))\n";
            code +=	"goto TRANSITION" + blockIndex + "_NEXT_PROCESS;\n";
        }

        // j numbers the NEXT_RECEPTIVITY labels across the pin, timeout and comparator tests so
        // that each label is unique within the block.
        int j = 0;
        for (int i = 0; i < 20; i++) {

            if (enabled[i] == true) {

                // An inverted pin passes when it reads low; a failure jumps to the upstream step's
                // CHECK_CLIENT label.
                if (inverted[i] == true) {

                    code += "if(!digitalRead(" + IoBlockProgrammingFragment.pinNatureArray[i] + "))\n";

                    code += "goto   NEXT_RECEPTIVITY_" + blockIndex + "_" + j + ";\n";

                    for (Integer index : getIncoming()) {

                        code += "goto   CHECK_CLIENT" + index + ";\n";
                    }

                    code += "NEXT_RECEPTIVITY_" + blockIndex + "_" + j + ":\n";

                    j = j+1;

                }

                else {

                    code += "if(digitalRead(" + IoBlockProgrammingFragment.pinNatureArray[i] + "))\n";

                    code += "goto   NEXT_RECEPTIVITY_" + blockIndex + "_" + j + ";\n";

                    for (Integer index : getIncoming()) {

                        code += "goto   CHECK_CLIENT" + index + ";\n";
                    }

                    code += "NEXT_RECEPTIVITY_" + blockIndex + "_" + j + ":\n";

                    j = j+1;
                }

            }
        }

        if (timeoutSeconds > 0) {

            // Converts seconds to milliseconds, so 3 becomes 3000. The test compares the current
            // time with the first incoming step's mTimeMillis and passes once the elapsed time
            // reaches the limit.
            long value = (long)(timeoutSeconds * 1000);

            for (Integer index_ : getIncoming()) {

                MacroRegistry.addClient("newTimeMillis" + index_);

                code += "newTimeMillis" + index_ + " = " + "millis();\n";
                code += "if((newTimeMillis" + index_ + " - "  + "mTimeMillis" + index_ + ") >= " + value + ")\n";

                break;

            }
            code += "goto   NEXT_RECEPTIVITY_" + blockIndex + "_" + j + ";\n";

            for (Integer index : getIncoming()) {

                code += "goto   CHECK_CLIENT" + index + ";\n";
            }

            code += "NEXT_RECEPTIVITY_" + blockIndex + "_" + j + ":\n";
            j = j+1;

        }

        if(!block.comparators.isEmpty()){

            // Each comparator string is inserted verbatim as a C condition.
            for(String comp: block.getComparators()){

                code += "if(" + comp + ")\n";

                code += "goto   NEXT_RECEPTIVITY_" + blockIndex + "_" + j + ";\n";

                for (Integer index : getIncoming()) {

                    code += "goto   CHECK_CLIENT" + index + ";\n";
                }

                code += "NEXT_RECEPTIVITY_" + blockIndex + "_" + j + ":\n";
                j = j+1;
            }

        }

        if (delayValue > 0) {

            appendDelay();

        }



        // For each incoming step, control jumps to its RESET_PREVIOUS_STEP label to switch its
        // outputs off. The step comes back through TRANSITION_IS_DONE<index>, which is emitted
        // straight after, so the upstream steps are visited in order.
        for (Integer index : getIncoming()) {

            code += "goto   RESET_PREVIOUS_STEP" + index + ";\n";


            code += "TRANSITION_IS_DONE" + index + ":\n";

        }

        // add reset code for next enter
        if (hasGuard) {
            // Clears the guard flag and then sets bit 0, so the next entry skips the checks.
            code +=  "transitionCheckFlag" + blockIndex + " = 0;\n";
            code += "bitSet(transitionCheckFlag" + blockIndex + ",0x00);\n";
            code +=	"goto TRANSITION" + blockIndex + "_NEXT_PROCESS;\n";
        }

        // add jump labels for the outgoing wires
        if (!merged) {
            // AMONT<index> labels are where downstream blocks jump to send control upstream. In
            // guard mode the jump is forwarded to the first incoming AMONT.
            for (Integer index : getOutgoing()) {
                code += "AMONT" + index + ":\n";
            }
        }

        if (hasGuard) {

            // skip to label from unique incoming id
            if (!merged) {
                for (Integer index : getIncoming()) {
                    code += "goto AMONT" + index + ";\n";
                    break;
                }
            }

            code += "\nTRANSITION"+ blockIndex + "_NEXT_PROCESS:\n";
        }

        if (merged) {

            // Fan-out round robin, as in the step generator. With outgoing [8, 9], temp8 = 0 and
            // temp9 = 1. The AMONT labels sit after this numbering, so a return from downstream
            // keeps the counter and picks the next branch.
            for (Integer index : getOutgoing()) {
                MacroRegistry.addTransition("temp" + index);
            }

            MacroRegistry.addTransition("transitionServerCheck" + blockIndex);

            code += "transitionServerCheck" + blockIndex + " = " + 0 + ";\n";
            int i = 0;

            for (Integer index : getOutgoing()) {
                code += "temp" + index + " = " + i + ";\n";
                i = i + 1;

            }

            for (Integer index : getOutgoing()) {
                code += "AMONT" + index + ":\n";

            }

            code += "w = transitionServerCheck" + blockIndex + ";\n";

            for (Integer index : getOutgoing()) {

                code += "if(temp" + index + " == w){\n" ;

                code += "   transitionServerCheck" + blockIndex + "++;\n";

                code += "   goto   LABEL_" + index + ";\n}\n";
            }

            // When every branch has been tried, guard mode sends control upstream; otherwise the
            // counter is reset and the loop restarts at the first outgoing AMONT.
            if (hasGuard) {
                for (Integer index : getIncoming())
                    code += "goto AMONT" + index + ";\n";
            } else {
                code += "transitionServerCheck" + blockIndex + " = 0;\n";
                for (Integer index : getOutgoing()) {

                    code += "goto AMONT" + index + ";\n";
                    break;
                }
            }
        }


        // Jumps to the first outgoing step's LABEL_ entry.
        for (Integer index : getOutgoing()) {

            code += "goto   LABEL_" + index + ";\n" ;

            break;

        }



        // Labelled transitions append their text to the macro's code and return an empty string.
        if (!block.label.isEmpty()){
            MacroRegistry.appendCode("MACROS"+block.label, code);
            code = "";

        }

        return  code;

    }

    /**
     * Returns a copy of the incoming list so that callers cannot change the block's list.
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
