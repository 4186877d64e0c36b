/*
 * Assembles the text of an Arduino-style sketch for an initial GRAFCET step, all inside the
 * constructor, and getCode only returns it. It writes pin comments, #define lines from the static
 * blockValues (outputs) and blockNames (inputs) maps, variable declarations taken from
 * MacroRegistry, and then setup() text with pin modes, step labels and a dispatcher over the
 * transitions. The dispatcher gives each transition a temp variable that holds its position, and
 * it uses InitStepServerCheck as a round-robin counter to choose which transition to jump to.
 * Names must be registered in MacroRegistry before construction to be declared.
 */
package com.example.fastindustrialdevelopment.IOBlockPart.codegen;

import com.example.fastindustrialdevelopment.IOBlockPart.IoBlockProgrammingFragment;
import com.example.fastindustrialdevelopment.IOBlockPart.assembly.MacroRegistry;
import com.example.fastindustrialdevelopment.IOBlockPart.blockui.InitStepBlockView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class GrafcetCodeBuilder  {

    //generated code l'attribut de la class
    private String code ;

    public List<Integer> transitionIds = new ArrayList<>();
    public List<Integer> stepIds = new ArrayList<>();



    public GrafcetCodeBuilder(InitStepBlockView initStep) {
        // Init to default
        code = " ";


        //SetID
        stepIds = initStep.inputPinIndexes;
         transitionIds = initStep.outputPinIndexes;

        //set device config description
        code+="//**********Code by GRAFCET STUDIO**********\n\n";
        code+="//DEVICE TYPE: Arduino Mega 2560\n";
        code+="//PINS DEFINITIONS\n\n";
        //output device def
        code+="//OUTPUTS:\n";
        code+="//OUTXX PIN_ARDUINO\n";
        // Output OUTn maps to board pin 22+n, so OUT0..OUT19 cover pins 22..41, and the #define
        // loop below uses the same offset.
        for(int i=22; i<42; i++){
            code+="//OUT"+ (i-22) + "  PIN_"+i+"\n";
        }
        //input device def
        code+="//INPUTS:\n";
        code+="//INXX PIN_ARDUINO\n";
        for(int i=0; i<16; i++){
            code+="//IN"+i+ " PIN_A"+i+"\n";
        }//analog entry

        // Inputs IN0..IN15 sit on A0..A15, and IN16..IN20 sit on digital pins 49..53, since the
        // pin minus 33 gives the input number.
        for(int i=49; i<54; i++){
            code+="//IN"+ (i-33) + " PIN_"+i+"\n";
        }
        //variable def
        code += "\n//ASSIGNMENT BLOCK CODE \n\n";
        code+="\n\n\n //SYSTEM MACRO\n";
        code+="//OUTPUT \n";
        for (Map.Entry<?,?> mapentry : IoBlockProgrammingFragment.blockValues.entrySet()) {
            if(!mapentry.getValue().toString().equals("NC"))
            {
                // The key's text after its first three characters is the output number, so OUT5
                // gives 5 and pin 27. A key that doesn't parse this way throws
                // NumberFormatException.
                int index =  Integer.parseInt((""+mapentry.getKey()).substring(3).trim());
                code+="#define    "+ mapentry.getKey() + " "+ (22+index)+"\n";
            }
        }
        code+="\n\n";

        code+="//INPUT \n";
        for (Map.Entry<?,?> mapentry : IoBlockProgrammingFragment.blockNames.entrySet())
        {
            if(!mapentry.getValue().toString().equals("NC"))
            {
                // Keys drop their first two characters, so IN17 gives 17, which is 16 or more and
                // maps to pin 50.
                int index =  Integer.parseInt((""+mapentry.getKey()).substring(2).trim());
                if(index<16)
                {
                    code+="#define    "+ mapentry.getKey() + " A"+ index +"\n";
                }
                else  code+="#define    "+ mapentry.getKey() + " "+ (33+index) +"\n";

            }
        }


        code+="\n\n\n //OUTPUT ASSIGNMENT \n";
        for (Map.Entry<?,?> mapentry : IoBlockProgrammingFragment.blockValues.entrySet()) {
            // Each assigned name becomes an alias of its OUTxx key, and that key is itself defined
            // as a pin above.
            if(!mapentry.getValue().toString().equals("NC"))
                code+="#define    "+ mapentry.getValue() + " "+ mapentry.getKey()+"\n";

        }


        code+="\n\n\n //INPUT ASSIGNMENT \n";
        for (Map.Entry<?,?> mapentry : IoBlockProgrammingFragment.blockNames.entrySet())
        {
            if(!mapentry.getValue().toString().equals("NC"))
                code+="#define    "+ mapentry.getValue() + " "+ mapentry.getKey()+"\n";

        }


        //variable declaration

        //check all tmp variable step
        //add server tmp value
        // generate string referrer id
        for (Integer i:getTransitionIds())
        {
            MacroRegistry.addTransition("temp"+i);
        }
        MacroRegistry.addTransition("InitStepServerCheck");
        code+="byte w;\n";
        // Only names registered before this point are declared, including the temp and
        // InitStepServerCheck names registered just above.
        for (String tempName:MacroRegistry.getTransitionNames())
        {code+="byte "+ tempName +";\n";}

        for (String clientServer:MacroRegistry.getClientNames())
        {code+="long "+ clientServer +";\n";}

        for (String clientServer:MacroRegistry.getServerNames())
        {code+="int "+ clientServer +";\n";}


        for (String var:MacroRegistry.getUsedNames() )
        {
            code+="\n"+var;
        }

        MacroRegistry.macroNames = new ArrayList<String>();

        code+="\n\n\nvoid setup(){\n";

        code+="\n//INITIALIZATION REGISTERS: \n\n";
        code+="\n//SETUP RTCC:\n\n";


        code += "\nSTART:\n";
        //setup all pin mode
        code+="\n\n\n //INITIALIZATION PINS: \n\n";

        code+="//SET PIN AS OUTPUT \n";
        //SetPinMode
        for(int i=22; i<42; i++){
            code+="pinMode("+ i +", OUTPUT);\n";
        }
        code+="\n//SET PIN AS INPUT \n";
        for(int i=0; i<16; i++){
            code+="pinMode(A"+i+", INPUT);\n";
        }
        for(int i=49; i<54; i++){
            code+="pinMode("+ i +", INPUT);\n";
        }
        for (Integer i:getStepIds()) {
                code+="LABEL_"+i+":\n";
        }



        code+="w = 0;\n";
        for (String tempName:MacroRegistry.getTransitionNames())
        {code+=tempName +" = 0;\n";}

        for (String clientServer:MacroRegistry.getClientNames())
        {code+=clientServer +" = 0;\n";}


        //init outputs
        code +="\n//CLEAR OUTPUT PINS\n";
        code +="for(int pinNum = 22; pinNum < 42; pinNum++){\n";
        code += "digitalWrite(pinNum, LOW);\n";
        code +="}\n";



        code +="InitStepServerCheck = 0;\n";
        //init ouput tmp value
        int c  = 0;
        // The temp values are the transitions' positions, so ids [4,7] give temp4 = 0 and temp7 =
        // 1.
        for (Integer i: getTransitionIds()) {
            code+="temp"+ i +" = " + c + ";\n";
            c++;
        }
        for (Integer i:getTransitionIds())//client step
        {
            // All the CHECK_CLIENT labels mark the same spot, so the gotos emitted below all
            // return here.
            code+="CHECK_CLIENT"+i+":\n";
        }
        code+="w = InitStepServerCheck;\n";

        // The first transition whose temp equals the counter is taken and the counter advances.
        // With [4,7], a pass with 0 goes to LABEL_4 and the next pass goes to LABEL_7, and when
        // none matches the counter restarts at 0.
        for (Integer i:getTransitionIds()) {
            code+="if (temp"+ i + " == w){\n" ;
            code+="   InitStepServerCheck++;\n";
            code+="   goto   LABEL_"+ i +";\n";
            code+="}\n";
        }
        code+="InitStepServerCheck = 0;\n";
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

        code +="InitStepServerCheck--;\n";
        code+="w = InitStepServerCheck;\n";
        for (Integer i:getTransitionIds()) {
            code+="if (temp"+ i + " == w){\n" ;
            code+="   InitStepServerCheck++;\n";
            code+="   goto   TRANSITION_IS_DONE" + i +";\n";
            code+="}\n";

        }

    }

    // Getteur du code

    public String getCode() {
        return code;
    }


    /**
     * Returns a new list on each call, so callers can't change the ids through it, while the
     * public fields themselves are the block's own lists.
     */
    public List<Integer> getStepIds() {
        return new ArrayList<>(stepIds);
    }
    public List<Integer> getTransitionIds() {
        return new ArrayList<>(transitionIds);
    }

}
