/*
 * Emits assembly source text for driving stepper motors from the motor definitions held in
 * InitStepBlockView.stepperMotorObjects. For each motor, generateAll writes a FORWARD_ and a
 * REVERSE_ subroutine. Each one steps four output lines named after the motor through eight coil
 * patterns, with delay code from DelayCodeGenerator after every pattern. The call generators emit
 * code that loads the speed into ARG1 and 0xFFFF into ARG2, calls SUB16, and then calls the
 * motor's subroutine, whose label generateAll emits.
 */
package com.example.fastindustrialdevelopment.IOBlockPart.stepperMotorDialog;

import com.example.fastindustrialdevelopment.IOBlockPart.timing.DelayCodeGenerator;
import com.example.fastindustrialdevelopment.IOBlockPart.assembly.MacroRegistry;
import com.example.fastindustrialdevelopment.IOBlockPart.blockui.InitStepBlockView;

import java.util.HashMap;
import java.util.Map;

public class StepperMotorCodeGenerator {

    public String generateAll(){
        // Built by plain string concatenation; motors appear in the map's iteration order.
        String codeBuilder = "";
        for (Map.Entry<String, HashMap<String, String>> entry : InitStepBlockView.stepperMotorObjects.entrySet()) {
            HashMap<String, String> stepper = entry.getValue();
            // The label and pin prefix comes from NAME inside each entry, not from the map key.
            String name = stepper.get("NAME");
            codeBuilder += (generateForwardSequence(name, stepper) + "\n");
            codeBuilder += (generateReverseSequence(name, stepper) + "\n");

        }
        return codeBuilder;
    }

    /**
     * The forward and reverse call generators differ only in the final label, and SUB16 is called
     * with ARG1 holding the speed and ARG2 holding 0xFFFF before the move subroutine starts.
     */
    public String generateForwardCall(String name, HashMap<String, String> stepperObjectData){
        String code = loadSpeed(stepperObjectData);
        code += "MOVLW    0XFF\n";
        code += "MOVWF   ARG2L\n";
        code += "MOVLW    0XFF\n";
        code += "MOVWF   ARG2H\n";
        code += "CALL    SUB16\n";
        code += "CALL   FORWARD_" +name+ "\n";
        return code;
    }
    public String generateReverseCall(String name, HashMap<String, String> stepperObjectData){
        String code = loadSpeed(stepperObjectData);
        code += "MOVLW    0XFF\n";
        code += "MOVWF   ARG2L\n";
        code += "MOVLW    0XFF\n";
        code += "MOVWF   ARG2H\n";
        code += "CALL    SUB16\n";
        code += "CALL   REVERSE_" +name+ "\n";
        return code;
    }

    /**
     * Puts the 16-bit speed, a number or a variable's two bytes, into ARG1H:ARG1L. A missing
     * speed loads 0.
     */
    private String loadSpeed(HashMap<String, String> stepperObjectData){
        String code ="";
        try {
            // A numeric speed is split into decimal byte literals. For example, 300 gives MOVLW 44
            // for ARG1L and MOVLW 1 for ARG1H, and -1 gives 255 for both. Values above 65535 keep
            // only their low 16 bits. Integer.valueOf throws NumberFormatException for null, empty
            // or non-numeric text, which lands in the catch.
            int speed = Integer.valueOf(stepperObjectData.get("SPEED"));
            code += "MOVLW    " + (speed & 0xFF) + "\n";
            code += "MOVWF   ARG1L\n";
            code += "MOVLW    " + ((speed >> 8) & 0xFF) + "\n";
            code += "MOVWF   ARG1H\n";
        }catch (Exception ignored){
            // speed is not a number: read it from the variable's two bytes
            String temp =stepperObjectData.get("SPEED");
            if (temp == null || temp.trim().isEmpty()) {
                // no speed set: speed 0
                code += "CLRF    ARG1L\n";
                code += "CLRF    ARG1H\n";
            } else {
                // A non-numeric speed is taken as a variable whose low byte is the symbol with
                // suffix 1 and whose high byte has suffix 2. For example, speed "VEL" reads VEL1
                // and VEL2, and both names are registered with MacroRegistry.
                MacroRegistry.addUsed(temp+ "1");
                MacroRegistry.addUsed(temp+ "2");
                code += "MOVFF    " + temp + "1,ARG1L\n";
                code += "MOVFF    " + temp + "2,ARG1H\n";
            }
        }
        return code;
    }

    /**
     * Each of the eight patterns sets the motor's A to D lines with BSF or BCF and then waits. The
     * forward order is B, BC, C, CD, D, DA, A, AB, so one and two active lines alternate. The
     * block ends with RETURN so that it can be reached by CALL.
     */
    public String generateForwardSequence(String name,HashMap<String, String> stepperObjectData){
        String code = "";
        code += "FORWARD_"+name+":\n";
        code += "BCF    "+name+"A\n";
        code += "BSF    "+name+"B\n";
        code += "BCF    "+name+"C\n";
        code += "BCF    "+name+"D\n\n";
        // A new DelayCodeGenerator is created for every wait, and each is given the whole motor
        // map, so every step in both subroutines is timed from the same motor data.
        code += new DelayCodeGenerator().copyArgToTimer(stepperObjectData) + "\n\n";
        code += "BCF    "+name+"A\n";
        code += "BSF    "+name+"B\n";
        code += "BSF    "+name+"C\n";
        code += "BCF    "+name+"D\n\n";
        code += new DelayCodeGenerator().copyArgToTimer(stepperObjectData) + "\n\n";
        code += "BCF    "+name+"A\n";
        code += "BCF    "+name+"B\n";
        code += "BSF    "+name+"C\n";
        code += "BCF    "+name+"D\n\n";
        code += new DelayCodeGenerator().copyArgToTimer(stepperObjectData) + "\n\n";
        code += "BCF    "+name+"A\n";
        code += "BCF    "+name+"B\n";
        code += "BSF    "+name+"C\n";
        code += "BSF    "+name+"D\n\n";
        code += new DelayCodeGenerator().copyArgToTimer(stepperObjectData) + "\n\n";
        code += "BCF    "+name+"A\n";
        code += "BCF    "+name+"B\n";
        code += "BCF    "+name+"C\n";
        code += "BSF    "+name+"D\n\n";
        code += new DelayCodeGenerator().copyArgToTimer(stepperObjectData) + "\n\n";
        code += "BSF    "+name+"A\n";
        code += "BCF    "+name+"B\n";
        code += "BCF    "+name+"C\n";
        code += "BSF    "+name+"D\n\n";
        code += new DelayCodeGenerator().copyArgToTimer(stepperObjectData) + "\n\n";
        code += "BSF    "+name+"A\n";
        code += "BCF    "+name+"B\n";
        code += "BCF    "+name+"C\n";
        code += "BCF    "+name+"D\n\n";
        code += new DelayCodeGenerator().copyArgToTimer(stepperObjectData) + "\n\n";
        code += "BSF    "+name+"A\n";
        code += "BSF    "+name+"B\n";
        code += "BCF    "+name+"C\n";
        code += "BCF    "+name+"D\n\n";
        code += new DelayCodeGenerator().copyArgToTimer(stepperObjectData) + "\n";
        code += "RETURN\n\n";
        return code;
    }
    /**
     * Runs the forward patterns in reverse order, AB, A, AD, D, DC, C, CB, B, so the same coil
     * positions are walked the other way.
     */
    public String generateReverseSequence(String name,HashMap<String, String> stepperObjectData){
        String code = "";
        code += "REVERSE_"+name+":\n";
        code += "BSF    "+name+"A\n";
        code += "BSF    "+name+"B\n";
        code += "BCF    "+name+"C\n";
        code += "BCF    "+name+"D\n\n";
        code += new DelayCodeGenerator().copyArgToTimer(stepperObjectData) + "\n\n";
        code += "BSF    "+name+"A\n";
        code += "BCF    "+name+"B\n";
        code += "BCF    "+name+"C\n";
        code += "BCF    "+name+"D\n\n";
        code += new DelayCodeGenerator().copyArgToTimer(stepperObjectData) + "\n\n";
        code += "BSF    "+name+"A\n";
        code += "BCF    "+name+"B\n";
        code += "BCF    "+name+"C\n";
        code += "BSF    "+name+"D\n\n";
        code += new DelayCodeGenerator().copyArgToTimer(stepperObjectData) + "\n\n";
        code += "BCF    "+name+"A\n";
        code += "BCF    "+name+"B\n";
        code += "BCF    "+name+"C\n";
        code += "BSF    "+name+"D\n\n";
        code += new DelayCodeGenerator().copyArgToTimer(stepperObjectData) + "\n\n";
        code += "BCF    "+name+"A\n";
        code += "BCF    "+name+"B\n";
        code += "BSF    "+name+"C\n";
        code += "BSF    "+name+"D\n\n";
        code += new DelayCodeGenerator().copyArgToTimer(stepperObjectData) + "\n\n";
        code += "BCF    "+name+"A\n";
        code += "BCF    "+name+"B\n";
        code += "BSF    "+name+"C\n";
        code += "BCF    "+name+"D\n\n";
        code += new DelayCodeGenerator().copyArgToTimer(stepperObjectData) + "\n\n";
        code += "BCF    "+name+"A\n";
        code += "BSF    "+name+"B\n";
        code += "BSF    "+name+"C\n";
        code += "BCF    "+name+"D\n\n";
        code += new DelayCodeGenerator().copyArgToTimer(stepperObjectData) + "\n\n";
        code += "BCF    "+name+"A\n";
        code += "BSF    "+name+"B\n";
        code += "BCF    "+name+"C\n";
        code += "BCF    "+name+"D\n\n";
        code += new DelayCodeGenerator().copyArgToTimer(stepperObjectData) + "\n";
        code += "RETURN\n\n";
        return code;
    }

}
