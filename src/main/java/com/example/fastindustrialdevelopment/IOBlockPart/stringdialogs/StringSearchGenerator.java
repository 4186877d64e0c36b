package com.example.fastindustrialdevelopment.IOBlockPart.stringdialogs;

import android.view.View;

import com.example.fastindustrialdevelopment.IOBlockPart.assembly.MacroRegistry;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds assembly text that searches a string buffer for a second string. Sizes come from labels
 * registered in MacroRegistry.
 */
public class StringSearchGenerator {

    /**
     * Returns the integer after the first ':' of the first label or used name starting with
     * "<name>:". Labels are checked before used names. Example: "BUF:12" gives 12 for "BUF", while
     * "XBUF:5" does not match "BUF". Returns 0 if nothing matches or parses.
     */
    private int readIntValue(String matchResultString){
        List<String> labelList = new ArrayList<>();
        labelList.addAll(MacroRegistry.getLabelNames());
        labelList.addAll(MacroRegistry.getUsedNamesCopy());
        for(String labelText : labelList){
            if(labelText.startsWith(matchResultString+":")){
                int intVal = 0;
                try {
                    intVal = Integer.valueOf(labelText.substring(labelText.indexOf(':') + 1).trim());
                    return intVal;
                }catch (NumberFormatException exc){}
            }
        }
        return 0;
    }

    /**
     * Emits nothing when the first string has no registered size. The second string counts as a
     * buffer if it has a size, otherwise as literal text.
     */
    public String generateStringSearch(View thread, String stringOneName, String stringTwoName,
                                     String matchResult, int stringSearchIndex ){
        String line = "";
        String stringSearch1Size = stringTwoName;
        MacroRegistry.addUsed(matchResult + "1");
        stringOneName = stringOneName.toUpperCase();
        String stringTwoUpperName = stringTwoName.toUpperCase();
        String stringTwoBuffer = stringTwoUpperName;

        int stringOneSize = readIntValue(stringOneName);
        int stringTwoSize = readIntValue(stringTwoUpperName);

        if(stringOneSize == 0){
            return "";
        }
        if(stringTwoSize == 0){
            // Literal text is copied into a new buffer. Example: "OK" with index 3 registers
            // "OKsName3:2" and emits MOVLW 79 and MOVLW 75.
            stringTwoSize = stringTwoName.length();
            MacroRegistry.addLabel(stringTwoName + "sName" + stringSearchIndex + ":" + stringTwoSize);
            line += "LFSR FSR1," + stringTwoName + "sName" + stringSearchIndex +"\n";
            char[] ch = stringTwoName.toCharArray();
            for(char c: ch){
                line += "MOVLW " + (int)c +"\n";
                line += "MOVWF POSTINC1\n";
            }

            // POSTINC1 advanced FSR1 while filling, so it is pointed back at the buffer start.
            line += "LFSR FSR1," + stringTwoName + "sName" + stringSearchIndex +"\n";
            stringTwoBuffer = stringTwoName + "sName" + stringSearchIndex;
        } else {
            line += "LFSR FSR1," + stringTwoUpperName +"\n";
            stringSearch1Size = stringTwoUpperName;
        }
        MacroRegistry.addUsed(stringSearch1Size +  "size");

        // One more than the start positions, as the count is decremented before each pass.
        line += "MOVLW " + Math.max(stringOneSize - stringTwoSize + 2, 1) + "\n";
        line += "MOVWF " + stringOneName + "Size\n";

        line += "LFSR FSR2," + stringOneName + "\n";
        // Each pass points FSR1 back at the second string and compares from FSR0, a copy of FSR2,
        // while FSR2 moves on to the next start. It reloads the second string's length and counts
        // down the start positions left. When that count reaches zero, the result is set to all ones.
        line += "STRING_SEARCH" + stringSearchIndex +":\n";
        line += "LFSR FSR1," + stringTwoBuffer + "\n";
        line += "MOVFF FSR2L,FSR0L\n";
        line += "MOVFF FSR2H,FSR0H\n";
        line += "MOVF POSTINC2,w\n";

        line += "MOVLW " + stringTwoSize + "\n"; //move the second string's size to w
        line += "MOVWF " + stringSearch1Size + "Size\n";
        line += "DECFSZ " + stringOneName + "Size,f\n";

        line += "GOTO STRING_CHECK" + stringSearchIndex +"\n";
        line += "SETF  " + matchResult + "1\n";
        line += "GOTO  STRING_END_" +  stringOneName + stringSearchIndex + "\n";


        line += "STRING_CHECK" + stringSearchIndex +":\n";
        // A mismatching character jumps back to STRING_SEARCH. Matching every character of the
        // second string clears the result.
        line += "BCF STATUS,Z\n";
        line += "MOVF POSTINC0,w\n";
        line += "SUBWF  INDF1,w//+\n";
        line += "BNZ  STRING_SEARCH" + stringSearchIndex +"\n";
        line += "MOVF POSTINC1,w\n";
        line += "DECFSZ " + stringSearch1Size + "Size,f\n";
        line += "BRA  STRING_CHECK" + stringSearchIndex +"\n";
        line += "CLRF  " + matchResult + "1\n";
        line += "STRING_END_" +  stringOneName + stringSearchIndex + ":\n";

        return line;

    }


}
