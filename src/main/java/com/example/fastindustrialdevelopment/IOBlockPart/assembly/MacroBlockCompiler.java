/*
 * Generates the assembly text for one macro block from its input and output pin indexes. The
 * constructor reads the block's input wires to decide whether the block needs a run-once flag. It
 * copies that state and the last input wire's label onto the output wires, and it registers the
 * flag name. generate then emits the labels, the optional flag test, the macro call, and a
 * dispatch that jumps to one output label per counter value. Every name it uses is registered in
 * MacroRegistry as pending.
 */
package com.example.fastindustrialdevelopment.IOBlockPart.assembly;

import android.content.Intent;

import com.example.fastindustrialdevelopment.IOBlockPart.WireView;
import com.example.fastindustrialdevelopment.IOBlockPart.blockui.MacrosBlock;
import com.example.fastindustrialdevelopment.IOBlockPart.blockui.TransitionBlock;

import java.util.ArrayList;
import java.util.List;

public
final class                                                                                          MacroBlockCompiler{

    private final int    index;

    private final MacrosBlock block;

    private String code  =" ";

    public  List<Integer>temps=new ArrayList<>();

    private boolean needsFlag =false;


    public  List<Integer>LABELS_POS   =new ArrayList<>();


    public MacroBlockCompiler(MacrosBlock block){
        // These are the block's own lists, not copies, so later changes to the block's pin indexes
        // show up in getLabels and getTemps.
        LABELS_POS = block.inputPinIndexes;
        temps      = block.outputPinIndexes ;
        this.block = block;
        // indexOf plus one, so the first block in the macro list gets 1.
        index      =  block.surface.macroBlocks.indexOf(block) + 1;
        // The flag and label of the input wires are passed on to the output wires
        for(WireView wire:block.getInputWires()){
            needsFlag |=wire.enabled;
            block.locked |= wire.enabled;
            // Each input wire overwrites this whether or not it is enabled, so the last input
            // wire's index wins.
            LABEL_ID = wire.index;
        }
        if(needsFlag)
        for(WireView wire:block.getOutputWires()){
            wire.index=LABEL_ID;
            wire.enabled=true;
        }
          registerName("macrosFlag"+index);
          MacroRegistry.addPending("macrosFlag"+index);
    }

    /**
     * Declared after the constructor, but field initializers run before the constructor body, so
     * this 0 does not overwrite the value set there.
     */
    private int LABEL_ID = 0;

    /**
     * Adds the name to the comparator list chosen by LABEL_ID if it is not already there. Any
     * exception, such as one from an index with no list, is swallowed, and the name is simply not
     * added.
     */
    private void registerName(String name){
        try {
            if (!TransitionBlock.comparatorLists.get(LABEL_ID).contains(name))
                TransitionBlock.comparatorLists.get(LABEL_ID).add(name);
        }catch (Exception e){}
    }

    /**
     * Appends to code instead of resetting it, so a second call returns the first call's text
     * followed by a new copy.
     */
    public String generate(){
      // The first input wire carrying a macro name hands its intent on to all output wires
      for(WireView wire:block.getInputWires()) {
          Intent intent = wire.getResultIntent();
          if(intent.hasExtra("macrosName"))
          {
              for(WireView outputWire:block.getOutputWires())
                  outputWire.setResultIntent(intent);
            break;
          }
      }


        code +="\n\n\n //Macros block code :"+index+" \n\n";

        for(Integer i:getLabels())
            code +="LABEL_"+i+":\n";
           if(needsFlag) {
               registerName("macrosFlag" + index);
               MacroRegistry.addPending("macrosFlag" + index);
               // With the PIC skip-if-clear test, the first pass finds bit 0 clear, sets it and
               // reaches the CALL. Later passes jump past the call to the _NEXT_PROCESS label.
               code += "BTFSC macrosFlag" + index + ",0x00\n";
               code += "GOTO macros" + index + "_NEXT_PROCESS\n";
               code += "BSF macrosFlag" + index + ",0x00\n";
           }

           if(!block.label.isEmpty())
                code += "CALL MACROS"+block.label+"\n";


            for(Integer i:getTemps())
               MacroRegistry.addPending("temp"+i);

            MacroRegistry.addPending("macrosServerCheck"+index);

            if(needsFlag) code+= "\nmacros"+index+"_NEXT_PROCESS"+":\n";

            code += "CLRF   macrosServerCheck"+index+"\n";

            // Numbers the outputs in list order: temps [4, 7] gives temp4 = 0 and temp7 = 1.
            int counter=0;
            for (Integer i : getTemps()) {
                code += "MOVLW  " + counter + "\n";
                code += "MOVWF  temp" + i + "\n";
                counter+=1;
            }

          if(needsFlag) {
              code += "GOTO macros" + index + "_NEXT_PROCESS2\n";

              for (Integer i : getTemps())
                  code += "AMONT" + i + ":\n";

              for (Integer i : getLabels())
                  code += "GOTO AMONT" + i + "\n";
              code+="\nmacros"+index+"_NEXT_PROCESS2"+":\n";
          }


            for(Integer i:getTemps())
                code += "CHECK_CLIENT"+i+":\n";

            code +="MOVF   macrosServerCheck"+index+", w\n";

            for(Integer i:getTemps()) {
                // CPFSEQ skips the GOTO when temp i equals W, the current counter. The matching
                // output then increments the counter and jumps to its LABEL_i, while the others
                // jump to their next-position label.
                code += "CPFSEQ   temp"+i+"\n";
                code += "GOTO macrosNEXTPOS"+index+"_"+i+"\n";
                code += "INCF   macrosServerCheck"+index+",f\n";
                code += "GOTO   LABEL_"+i+"\n";
                code += "macrosNEXTPOS"+index+"_"+i+":\n";
            }

          if(needsFlag)
              for(Integer i:getLabels())
                  code +="GOTO AMONT"+i+"\n";

            code+="CLRF   macrosServerCheck"+index+"\n";

            for(Integer i:getTemps())
                code += "GOTO   CHECK_CLIENT"+i+"\n";

            for (Integer i:getTemps())
                code += "RESET_PREVIOUS_STEP"+i+":\n";

            code +="DECF   macrosServerCheck"+index+",f\n";

            code +="MOVF   macrosServerCheck"+index+", w\n";

            for(Integer i:getTemps()) {
                code += "CPFSEQ   temp"+i+"\n";
                code += "GOTO macrosNEXTPOS1_"+index+"_"+i+"\n";
                code += "INCF   macrosServerCheck"+index+",f\n";
                code += "GOTO   TRANSITION_IS_DONE"+i+"\n";
                code += "macrosNEXTPOS1_"+index+"_"+i+":\n";
            }
        return code;
    }


        /**
         * Returns copies, so callers can change the returned lists without touching the block's
         * index lists.
         */
        public
        List<Integer> getLabels(){
            return new ArrayList<>(LABELS_POS);
        }

        public List<Integer> getTemps(){
            return new ArrayList<>(temps);
        }

}
