/*
 * Generates the sketch text for a macros block. The constructor derives the block's 1-based index
 * and whether it is guarded from its input wires, and it passes that state on to its output wires.
 * generateCode then emits step labels, an optional run-once guard, the call to the macro and the
 * same counter-based transition dispatcher as the initial step, with names suffixed by the index.
 * When an input wire carries a macrosName, the text is stored in MacroRegistry under that macro
 * instead of being returned.
 */
package com.example.fastindustrialdevelopment.IOBlockPart.codegen;

import android.content.Intent;

import com.example.fastindustrialdevelopment.IOBlockPart.WireView;
import com.example.fastindustrialdevelopment.IOBlockPart.assembly.MacroRegistry;
import com.example.fastindustrialdevelopment.IOBlockPart.blockui.MacrosBlock;

import java.util.ArrayList;
import java.util.List;

public final class MacrosBlockBuilder  {

    //generated code l'attribut de la class
    private final MacrosBlock sequence;
    private String code ;
    private boolean needsGuard = false;
    private int macroLevel;
    private final int macroIndex;
    private String macroName = "";

    public List<Integer> transitionIds = new ArrayList<>();
    public List<Integer> stepIds = new ArrayList<>();


    public MacrosBlockBuilder(MacrosBlock macrosBlock) {
        // Init to default
        code = " ";
        sequence=macrosBlock;


        //SetID
        stepIds = macrosBlock.inputPinIndexes;
         transitionIds = macrosBlock.outputPinIndexes;
         // 1-based position of the block in its surface's macroBlocks. A block not in that list
         // gets 0.
         macroIndex = macrosBlock.surface.macroBlocks.indexOf(macrosBlock)+1;

         // Any enabled input wire turns on the guard and locks the block, and macroLevel ends up
         // as the index of the last input wire, whatever its state.
         for(WireView w:macrosBlock.getInputWires())
         {
             needsGuard|=w.enabled;
             macrosBlock.locked|=w.enabled;
             macroLevel=w.index;
         }
        if (needsGuard)
        {
            // A guarded block marks every output wire as enabled at its own level, so the guard
            // state is carried along the wires.
            for(WireView w:macrosBlock.getOutputWires())
            {
                w.index=macroLevel;
                w.enabled=true;
            }

        }
        MacroRegistry.addTransition("macrosFlag"+macroIndex);

    }

    /**
     * code is never reset at the start, so each call appends to the previous text unless that text
     * was handed to MacroRegistry.
     */
    public String generateCode() {

        // Only the first input wire whose result intent has a macrosName counts, and that intent
        // is passed to every output wire so the name follows the chain.
        for(WireView w:sequence.getInputWires()){
              Intent inttt = w.getResultIntent();
              if(!inttt.hasExtra("macrosName")) continue;
              macroName = inttt.getStringExtra("macrosName");
              for (WireView ww:sequence.getOutputWires()
              ) {
                  ww.setResultIntent(inttt);
              }
              break;
        }


        code+="\n\n\n //Macros block code :"+ macroIndex +" \n\n";

        // generate string referrer id

        for (Integer i:getStepIds()) {
            code+="LABEL_"+ i +":\n";
        }
        if(needsGuard)
        {
            MacroRegistry.addTransition("macrosFlag"+macroIndex);
            // Bit 0 of the flag records that the macro has already run, so later passes jump past
            // the call to NEXT_PROCESS.
            code+="if(bitRead(macrosFlag"+macroIndex+",0x00) != 0)\n";
             code+="goto macros"+macroIndex+"_NEXT_PROCESS;\n";
            code+="bitSet(macrosFlag"+macroIndex+", 0x00);\n";
        }

        if(!sequence.label.isEmpty())
        {
            code+="MACROS"+sequence.label+"();\n";

        }


        for (Integer i:getTransitionIds())
        {
            MacroRegistry.addTransition("temp"+i);
        }
        //add server tmp value
        MacroRegistry.addTransition("macrosServerCheck"+macroIndex);

        if(needsGuard) code+="\nmacros"+macroIndex+"_NEXT_PROCESS:\n";
        code +="macrosServerCheck"+macroIndex+" = 0;\n";
        int c  = 0;
        for (Integer i: getTransitionIds()) {
            code+="temp"+ i +" = " + c + ";\n";
            c++;
        } if(needsGuard)
        {

            // The jump skips the AMONT labels, which are reached only by the goto AMONT lines
            // emitted after the dispatcher.
            code+="goto macros"+macroIndex+"_NEXT_PROCESS2;\n";
            for (Integer i: getTransitionIds()) {
                code+="AMONT"+i+":\n";

            }
            for (Integer i: getStepIds()) {
                code+="goto AMONT"+i+";\n";

            }

            code+="\nmacros"+macroIndex+"_NEXT_PROCESS2:\n";


        }
        for (Integer i:getTransitionIds())//client step
        {
            code+="CHECK_CLIENT"+i+":\n";
        }
        code+="w = macrosServerCheck"+macroIndex+";\n";

        for (Integer i:getTransitionIds()) {
            code+="if (temp"+ i + " == w){\n" ;
            code+="   macrosServerCheck"+macroIndex+"++;\n";
            code+="   goto   LABEL_"+ i +";\n";
            code+="}\n";
        }
        if(needsGuard)
        {

            for (Integer i: getStepIds()) {
                code+="goto AMONT"+i+";\n";

            }
        }
        code+="macrosServerCheck"+macroIndex+" = 0;\n";
        for (Integer i:getTransitionIds())
        {
            code+="goto   CHECK_CLIENT"+i+";\n";
        }

        //declare get label
        for (Integer i:getTransitionIds()) //step return as client for transition
        {
            code+="RESET_PREVIOUS_STEP"+i+":\n";
        }
        //start step
        code +="macrosServerCheck"+macroIndex+"--;\n";
        code+="w = macrosServerCheck"+macroIndex+";\n";

        for (Integer i:getTransitionIds()) {
            code+="if (temp"+ i + " == w){\n" ;
            code+="   macrosServerCheck"+macroIndex+"++;\n";
            code+="   goto   TRANSITION_IS_DONE" + i +";\n";
            code+="}\n";

        }
        // When there is a macro name, the text goes into MacroRegistry under MACROS plus that name
        // and an empty string is returned.
        if(!macroName.isEmpty())
        {
            MacroRegistry.appendCode("MACROS"+ macroName,code);
            code="";

        }

        return code;
    }

    public List<Integer> getStepIds() {
        return new ArrayList<>(stepIds);
    }
    public List<Integer> getTransitionIds() {
        return new ArrayList<>(transitionIds);
    }

}
