/*
 * Generates PIC-style assembly text that reads a matrix keypad with four row inputs and either
 * three or four column outputs. defineKeypadPins turns a map of row and column pins into #DEFINE
 * aliases. buildInitRoutine emits keypad16_init, which sets pin directions through those aliases.
 * buildGetKeyRoutine emits keypad16_getKey, which calls the init routine and then scans until a
 * key is found. buildProgram joins the two routines and reads the keypad model and key map from
 * static fields on InitStepBlockView, so those fields must be set before it runs; the emitted
 * instructions name only KEYPAD16_ aliases, which the defineKeypadPins output supplies.
 */
package com.example.fastindustrialdevelopment.IOBlockPart.keypad.dialog;

import com.example.fastindustrialdevelopment.IOBlockPart.assembly.MacroRegistry;
import com.example.fastindustrialdevelopment.IOBlockPart.blockui.InitStepBlockView;

import java.util.HashMap;

/**
 * Holds no state, and every method builds a fresh string. The layout comes from
 * InitStepBlockView.keypadModel: only the exact string "4*4" selects four columns, and any other
 * value gives three.
 */
public class Keypad16AsmWriter {

    /**
     * Expects the keys ROW1 to ROW4 and COLUMN1 to COLUMN3, plus COLUMN4 for the 4*4 model; a
     * missing key is concatenated as the text null rather than raising an error. Each alias maps
     * to the pin name, and each _TRIS alias maps to the same pin name with _TRIS appended, so a
     * ROW1 pin named RB0 gives KEYPAD16_L1 RB0 and KEYPAD16_L1_TRIS RB0_TRIS.
     */
    public String defineKeypadPins(HashMap<String, String> pins) {
        // generate #DEFINE statements
        String statements = "";
        // Rows are named L1 to L4 in the aliases even though the map keys say ROW, and all four
        // rows are defined for both models because both scans test four rows.
        statements += "#DEFINE KEYPAD16_" + "L1" + " "+pins.get("ROW1")+"\n";
        statements += "#DEFINE KEYPAD16_" + "L2" + " "+pins.get("ROW2")+"\n";
        statements += "#DEFINE KEYPAD16_" + "L3" + " "+pins.get("ROW3")+"\n";
        statements += "#DEFINE KEYPAD16_" + "L4" + " "+pins.get("ROW4")+"\n";
        statements += "#DEFINE KEYPAD16_" + "C1" + " "+pins.get("COLUMN1")+"\n";
        statements += "#DEFINE KEYPAD16_" + "C2" + " "+pins.get("COLUMN2")+"\n";
        statements += "#DEFINE KEYPAD16_" + "C3" + " "+pins.get("COLUMN3")+"\n";
        // The fourth column alias is written only for the 4*4 model. The three-column init and
        // scan never refer to KEYPAD16_C4, so leaving it out leaves no undefined name.
        if(InitStepBlockView.keypadModel.equals("4*4")) statements += "#DEFINE KEYPAD16_" + "C4" + " "+pins.get("COLUMN4")+"\n";
        // Direction aliases follow the data aliases in the same row-then-column order, again with
        // C4 only for the 4*4 model.
        statements += "#DEFINE KEYPAD16_" + "L1_TRIS" + " "+pins.get("ROW1")+"_TRIS\n";
        statements += "#DEFINE KEYPAD16_" + "L2_TRIS" + " "+pins.get("ROW2")+"_TRIS\n";
        statements += "#DEFINE KEYPAD16_" + "L3_TRIS" + " "+pins.get("ROW3")+"_TRIS\n";
        statements += "#DEFINE KEYPAD16_" + "L4_TRIS" + " "+pins.get("ROW4")+"_TRIS\n";
        statements += "#DEFINE KEYPAD16_" + "C1_TRIS" + " "+pins.get("COLUMN1")+"_TRIS\n";
        statements += "#DEFINE KEYPAD16_" + "C2_TRIS" + " "+pins.get("COLUMN2")+"_TRIS\n";
        statements += "#DEFINE KEYPAD16_" + "C3_TRIS" + " "+pins.get("COLUMN3")+"_TRIS\n";
        if(InitStepBlockView.keypadModel.equals("4*4")) statements += "#DEFINE KEYPAD16_" + "C4_TRIS" + " "+pins.get("COLUMN4")+"_TRIS\n";
        return statements;
    }

    /**
     * The init routine goes first and getKey second; getKey reaches init by a CALL to its label,
     * so both must be in the same output, though their order does not affect that call.
     */
    public String buildProgram() {
        String asm = "";
        asm += buildInitRoutine();
        // Takes the static key map and model rather than parameters, so a caller that wants a
        // different layout must call buildGetKeyRoutine directly.
        asm += buildGetKeyRoutine(InitStepBlockView.keypadKeyMap, InitStepBlockView.keypadModel);
        return asm;
    }

    /**
     * Emits a routine that leaves the pressed key's character code in keypad16_value and returns,
     * or loops forever while nothing is pressed. Each KEYn value is read with an (int) cast on a
     * Character, so every key the chosen layout uses must be in map, or unboxing null throws
     * NullPointerException during generation.
     */
    public String buildGetKeyRoutine(HashMap<String,Character> map, String keypadSize){
        String asm = "";
        // Records keypad16_value with MacroRegistry before any code is produced, since every
        // emitted movwf stores into that name.
        MacroRegistry.addPending("keypad16_value");
        // Any size other than exactly "4*4" falls to the three-column branch.
        if(keypadSize.equals("4*4")) {
            //we are going to have 4*4 keypad
            //C1 T, C2 F, C3 F, C4 F
            asm += " " + "keypad16_getKey:" + "\n";
            // Runs keypad16_init on every call, so pin directions are set again before each scan.
            asm += "CALL keypad16_init\n";
            // Each column in turn is driven high with the others low, and then the four rows are
            // tested with btfss. A clear row bit jumps to the next label; a set one loads the
            // mapped code with movlw, stores it and returns. The key index is row times four plus
            // column, counting from zero, so column 2 and row 3 give 2*4+1, KEY9, and a '9' there
            // becomes movlw 57. The first set row wins, so with two keys held the one earlier in
            // column-then-row order is returned. After the last test the code jumps back to
            // KEYPAD16_SCAN.
            asm += "KEYPAD16_SCAN:\n" +
                    "\t" + "bsf KEYPAD16_C1" + "\n" +
                    "\t" + "bcf KEYPAD16_C2" + "\n" +
                    "\t" + "bcf KEYPAD16_C3" + "\n" +
                    "\t" + "bcf KEYPAD16_C4" + "\n" +
                    "\t" + "btfss KEYPAD16_L1" + "\n" +
                    "\t" + "goto KEYPAD16_NEXT1" + "\n" +
                    "\t" + "movlw " + (int) map.get("KEY0") + "\n" +
                    "\t" + "movwf " + "keypad16_value" + "\n" +
                    "\t" + "return" + "\n" +
                    "\t" + "KEYPAD16_NEXT1:" + "\n" +
                    "\t" + "btfss KEYPAD16_L2" + "\n" +
                    "\t" + "goto KEYPAD16_NEXT2" + "\n" +
                    "\t" + "movlw " + (int) map.get("KEY4") + "\n" +
                    "\t" + "movwf " + "keypad16_value" + "\n" +
                    "\t" + "return" + " \n" +
                    "\t" + "KEYPAD16_NEXT2:" + "\n" +
                    "\t" + "btfss KEYPAD16_L3" + "\n" +
                    "\t" + "goto KEYPAD16_NEXT3" + "\n" +
                    "\t" + "movlw " + (int) map.get("KEY8") + "\n" +
                    "\t" + "movwf " + "keypad16_value" + "\n" +
                    "\t" + "return" + " \n" +
                    "\t" + "KEYPAD16_NEXT3:" + "\n" +
                    "\t" + "btfss KEYPAD16_L4" + "\n" +
                    "\t" + "goto KEYPAD16_NEXT4" + "\n" +
                    "\t" + "movlw " + (int) map.get("KEY12") + "\n" +
                    "\t" + "movwf " + "keypad16_value" + "\n" +
                    "\t" + "return" + " \n" +
                    "\t" + "KEYPAD16_NEXT4:" + "\n" +
                    //columne2 is active now
                    "\t" + "bcf KEYPAD16_C1" + "\n" +
                    "\t" + "bsf KEYPAD16_C2" + "\n" +
                    "\t" + "bcf KEYPAD16_C3" + "\n" +
                    "\t" + "bcf KEYPAD16_C4" + "\n" +
                    "\t" + "btfss KEYPAD16_L1" + "\n" +
                    "\t" + "goto KEYPAD16_NEXT5" + "\n" +
                    "\t" + "movlw " + (int) map.get("KEY1") + "\n" +
                    "\t" + "movwf " + "keypad16_value" + "\n" +
                    "\t" + "return" + "\n" +
                    "\t" + "KEYPAD16_NEXT5:" + "\n" +
                    "\t" + "btfss KEYPAD16_L2" + "\n" +
                    "\t" + "goto KEYPAD16_NEXT6" + "\n" +
                    "\t" + "movlw " + (int) map.get("KEY5") + "\n" +
                    "\t" + "movwf " + "keypad16_value" + "\n" +
                    "\t" + "return" + "\n" +
                    "\t" + "KEYPAD16_NEXT6:" + "\n" +
                    "\t" + "btfss KEYPAD16_L3" + "\n" +
                    "\t" + "goto KEYPAD16_NEXT7" + "\n" +
                    "\t" + "movlw " + (int) map.get("KEY9") + "\n" +
                    "\t" + "movwf " + "keypad16_value" + "\n" +
                    "\t" + "return" + "\n" +
                    "\t" + "KEYPAD16_NEXT7:" + "\n" +
                    "\t" + "btfss KEYPAD16_L4" + "\n" +
                    "\t" + "goto KEYPAD16_NEXT8" + "\n" +
                    "\t" + "movlw " + (int) map.get("KEY13") + "\n" +
                    "\t" + "movwf " + "keypad16_value" + "\n" +
                    "\t" + "return" + " \n" +
                    "\t" + "KEYPAD16_NEXT8:" + "\n" +
                    //columne 3 is active
                    "\t" + "bcf KEYPAD16_C1" + "\n" +
                    "\t" + "bcf KEYPAD16_C2" + "\n" +
                    "\t" + "bsf KEYPAD16_C3" + "\n" +
                    "\t" + "bcf KEYPAD16_C4" + "\n" +
                    "\t" + "btfss KEYPAD16_L1" + "\n" +
                    "\t" + "goto KEYPAD16_NEXT9" + "\n" +
                    "\t" + "movlw " + (int) map.get("KEY2") + "\n" +
                    "\t" + "movwf " + "keypad16_value" + "\n" +
                    "\t" + "return" + " \n" +
                    "\t" + "KEYPAD16_NEXT9:" + "\n" +
                    "\t" + "btfss KEYPAD16_L2" + "\n" +
                    "\t" + "goto KEYPAD16_NEXT10" + "\n" +
                    "\t" + "movlw " + (int) map.get("KEY6") + "\n" +
                    "\t" + "movwf " + "keypad16_value" + "\n" +
                    "\t" + "return" + " \n" +
                    "\t" + "KEYPAD16_NEXT10:" + "\n" +
                    "\t" + "btfss KEYPAD16_L3" + "\n" +
                    "\t" + "goto KEYPAD16_NEXT11" + "\n" +
                    "\t" + "movlw " + (int) map.get("KEY10") + "\n" +
                    "\t" + "movwf " + "keypad16_value" + "\n" +
                    "\t" + "return" + "\n" +
                    "\t" + "KEYPAD16_NEXT11:" + "\n" +
                    "\t" + "btfss KEYPAD16_L4" + "\n" +
                    "\t" + "goto KEYPAD16_NEXT12" + "\n" +
                    "\t" + "movlw " + (int) map.get("KEY14") + "\n" +
                    "\t" + "movwf " + "keypad16_value" + "\n" +
                    "\t" + "return" + " \n" +
                    "\t" + "KEYPAD16_NEXT12:" + "\n" +
                    //column4 is active now
                    "\t" + "bcf KEYPAD16_C1" + "\n" +
                    "\t" + "bcf KEYPAD16_C2" + "\n" +
                    "\t" + "bcf KEYPAD16_C3" + "\n" +
                    "\t" + "bsf KEYPAD16_C4" + "\n" +
                    "\t" + "btfss KEYPAD16_L1" + "\n" +
                    "\t" + "goto KEYPAD16_NEXT13" + "\n" +
                    "\t" + "movlw " + (int) map.get("KEY3") + "\n" +
                    "\t" + "movwf " + "keypad16_value" + "\n" +
                    "\t" + "return" + "\n" +
                    "\t" + "KEYPAD16_NEXT13:" + "\n" +
                    "\t" + "btfss KEYPAD16_L2" + "\n" +
                    "\t" + "goto KEYPAD16_NEXT14" + "\n" +
                    "\t" + "movlw " + (int) map.get("KEY7") + "\n" +
                    "\t" + "movwf " + "keypad16_value" + "\n" +
                    "\t" + "return" + "\n" +
                    "\t" + "KEYPAD16_NEXT14:" + "\n" +
                    "\t" + "btfss KEYPAD16_L3" + "\n" +
                    "\t" + "goto KEYPAD16_NEXT15" + "\n" +
                    "\t" + "movlw " + (int) map.get("KEY11") + "\n" +
                    "\t" + "movwf " + "keypad16_value" + "\n" +
                    "\t" + "return" + "\n" +
                    "\t" + "KEYPAD16_NEXT15:" + "\n" +
                    "\t" + "btfss KEYPAD16_L4" + "\n" +
                    "\t" + "goto KEYPAD16_NEXT16" + "\n" +
                    "\t" + "movlw " + (int) map.get("KEY15") + "\n" +
                    "\t" + "movwf " + "keypad16_value" + "\n" +
                    "\t" + "return" + " \n" +
                    "\t" + "KEYPAD16_NEXT16:" + "\n" +
                    "\t" + "goto KEYPAD16_SCAN\n";
            //ends of scan key function for 4*4, now the return
            asm +=
                    "return" + "\n";

        }else{//4th column is dropped
            // Reuses the labels and key indices of the 4*4 branch, but without the C4 instructions
            // and without the fourth-column keys KEY3, KEY7, KEY11 and KEY15, which therefore need
            // not be in the map.
            asm += " " + "keypad16_getKey:" + "\n";
            asm += "CALL keypad16_init\n";
            // Runs twelve row tests over three columns and ends with the jump back to
            // KEYPAD16_SCAN after KEYPAD16_NEXT12, so an idle keypad keeps the loop running.
            asm += "KEYPAD16_SCAN:\n" +
                    "\t" + "bsf KEYPAD16_C1" + "\n" +
                    "\t" + "bcf KEYPAD16_C2" + "\n" +
                    "\t" + "bcf KEYPAD16_C3" + "\n" +
                    "\t" + "btfss KEYPAD16_L1" + "\n" +
                    "\t" + "goto KEYPAD16_NEXT1" + "\n" +
                    "\t" + "movlw " + (int) map.get("KEY0") + "\n" +
                    "\t" + "movwf " + "keypad16_value" + "\n" +
                    "\t" + "return" + "\n" +
                    "\t" + "KEYPAD16_NEXT1:" + "\n" +
                    "\t" + "btfss KEYPAD16_L2" + "\n" +
                    "\t" + "goto KEYPAD16_NEXT2" + "\n" +
                    "\t" + "movlw " + (int) map.get("KEY4") + "\n" +
                    "\t" + "movwf " + "keypad16_value" + "\n" +
                    "\t" + "return" + " \n" +
                    "\t" + "KEYPAD16_NEXT2:" + "\n" +
                    "\t" + "btfss KEYPAD16_L3" + "\n" +
                    "\t" + "goto KEYPAD16_NEXT3" + "\n" +
                    "\t" + "movlw " + (int) map.get("KEY8") + "\n" +
                    "\t" + "movwf " + "keypad16_value" + "\n" +
                    "\t" + "return" + " \n" +
                    "\t" + "KEYPAD16_NEXT3:" + "\n" +
                    "\t" + "btfss KEYPAD16_L4" + "\n" +
                    "\t" + "goto KEYPAD16_NEXT4" + "\n" +
                    "\t" + "movlw " + (int) map.get("KEY12") + "\n" +
                    "\t" + "movwf " + "keypad16_value" + "\n" +
                    "\t" + "return" + " \n" +
                    "\t" + "KEYPAD16_NEXT4:" + "\n" +
                    //columne2 is active now
                    "\t" + "bcf KEYPAD16_C1" + "\n" +
                    "\t" + "bsf KEYPAD16_C2" + "\n" +
                    "\t" + "bcf KEYPAD16_C3" + "\n" +
                    "\t" + "btfss KEYPAD16_L1" + "\n" +
                    "\t" + "goto KEYPAD16_NEXT5" + "\n" +
                    "\t" + "movlw " + (int) map.get("KEY1") + "\n" +
                    "\t" + "movwf " + "keypad16_value" + "\n" +
                    "\t" + "return" + "\n" +
                    "\t" + "KEYPAD16_NEXT5:" + "\n" +
                    "\t" + "btfss KEYPAD16_L2" + "\n" +
                    "\t" + "goto KEYPAD16_NEXT6" + "\n" +
                    "\t" + "movlw " + (int) map.get("KEY5") + "\n" +
                    "\t" + "movwf " + "keypad16_value" + "\n" +
                    "\t" + "return" + "\n" +
                    "\t" + "KEYPAD16_NEXT6:" + "\n" +
                    "\t" + "btfss KEYPAD16_L3" + "\n" +
                    "\t" + "goto KEYPAD16_NEXT7" + "\n" +
                    "\t" + "movlw " + (int) map.get("KEY9") + "\n" +
                    "\t" + "movwf " + "keypad16_value" + "\n" +
                    "\t" + "return" + "\n" +
                    "\t" + "KEYPAD16_NEXT7:" + "\n" +
                    "\t" + "btfss KEYPAD16_L4" + "\n" +
                    "\t" + "goto KEYPAD16_NEXT8" + "\n" +
                    "\t" + "movlw " + (int) map.get("KEY13") + "\n" +
                    "\t" + "movwf " + "keypad16_value" + "\n" +
                    "\t" + "return" + " \n" +
                    "\t" + "KEYPAD16_NEXT8:" + "\n" +
                    //columne 3 is active
                    "\t" + "bcf KEYPAD16_C1" + "\n" +
                    "\t" + "bcf KEYPAD16_C2" + "\n" +
                    "\t" + "bsf KEYPAD16_C3" + "\n" +
                    "\t" + "btfss KEYPAD16_L1" + "\n" +
                    "\t" + "goto KEYPAD16_NEXT9" + "\n" +
                    "\t" + "movlw " + (int) map.get("KEY2") + "\n" +
                    "\t" + "movwf " + "keypad16_value" + "\n" +
                    "\t" + "return" + " \n" +
                    "\t" + "KEYPAD16_NEXT9:" + "\n" +
                    "\t" + "btfss KEYPAD16_L2" + "\n" +
                    "\t" + "goto KEYPAD16_NEXT10" + "\n" +
                    "\t" + "movlw " + (int) map.get("KEY6") + "\n" +
                    "\t" + "movwf " + "keypad16_value" + "\n" +
                    "\t" + "return" + " \n" +
                    "\t" + "KEYPAD16_NEXT10:" + "\n" +
                    "\t" + "btfss KEYPAD16_L3" + "\n" +
                    "\t" + "goto KEYPAD16_NEXT11" + "\n" +
                    "\t" + "movlw " + (int) map.get("KEY10") + "\n" +
                    "\t" + "movwf " + "keypad16_value" + "\n" +
                    "\t" + "return" + "\n" +
                    "\t" + "KEYPAD16_NEXT11:" + "\n" +
                    "\t" + "btfss KEYPAD16_L4" + "\n" +
                    "\t" + "goto KEYPAD16_NEXT12" + "\n" +
                    "\t" + "movlw " + (int) map.get("KEY14") + "\n" +
                    "\t" + "movwf " + "keypad16_value" + "\n" +
                    "\t" + "return" + " \n" +
                    "\t" + "KEYPAD16_NEXT12:" + "\n" +
                    "\t" + "goto KEYPAD16_SCAN\n";
            //ends of scan key function for 3*4, now the return

            asm += "return\n";

        }
        // Both branches emit the same label names (keypad16_getKey, KEYPAD16_SCAN and the
        // KEYPAD16_NEXT series), so only one getKey routine can go into a single assembled
        // program.
        return asm;
    }

    /**
     * Emits keypad16_init, which sets the row direction bits and clears the column direction bits
     * through the _TRIS aliases. On PIC-style ports a set TRIS bit makes the pin an input and a
     * clear one makes it an output, so rows are read and columns driven.
     */
    public String buildInitRoutine(){
        String asm = "";
        // Uses the same static model field as defineKeypadPins and buildProgram, so all three must
        // see the same value or the init could name a C4 alias that was never defined.
        if(InitStepBlockView.keypadModel.equals("4*4")){
            //initialize input pins
            asm += " " + "keypad16_init:" +"\n";
            // All four row pins become inputs for both models, matching the four rows that either
            // scan tests with btfss.
            asm += ("bsf "+"KEYPAD16_"+"L1_TRIS"+"\n");
            asm += ("bsf "+"KEYPAD16_"+"L2_TRIS"+"\n");
            asm += ("bsf "+"KEYPAD16_"+"L3_TRIS"+"\n");
            asm += ("bsf "+"KEYPAD16_"+"L4_TRIS"+"\n");
            //initialize output pins
            asm += ("bcf "+"KEYPAD16_"+"C1_TRIS"+"\n");
            // Columns become outputs so that the scan's bsf and bcf on KEYPAD16_Cn drive the lines
            // that the row inputs then read.
            asm += ("bcf "+"KEYPAD16_"+"C2_TRIS"+"\n");
            asm += ("bcf "+"KEYPAD16_"+"C3_TRIS"+"\n");
            asm += ("bcf "+"KEYPAD16_"+"C4_TRIS"+"\n");
        }else{
            //initialize input pins
            asm += " " + "keypad16_init:" +"\n";
            asm += ("bsf "+"KEYPAD16_"+"L1_TRIS"+"\n");
            asm += ("bsf "+"KEYPAD16_"+"L2_TRIS"+"\n");
            asm += ("bsf "+"KEYPAD16_"+"L3_TRIS"+"\n");
            asm += ("bsf "+"KEYPAD16_"+"L4_TRIS"+"\n");
            //initialize output pins
            asm += ("bcf "+"KEYPAD16_"+"C1_TRIS"+"\n");
            // Only three columns become outputs here, matching the three-column scan and the
            // aliases defineKeypadPins writes for this model.
            asm += ("bcf "+"KEYPAD16_"+"C2_TRIS"+"\n");
            asm += ("bcf "+"KEYPAD16_"+"C3_TRIS"+"\n");
        }
        // The shared return closes the routine for both models, so the CALL in getKey comes back
        // to KEYPAD16_SCAN.
        asm += "return\n";//end init routine
        return asm;
    }
}
