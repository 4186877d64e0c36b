/*
 * Produces assembly text for two EEPROM subroutines, a byte write and a byte read, and as a side
 * effect registers the scratch names they use with MacroRegistry. generateCode joins the write
 * routine first and then the read routine, and each of those calls addPending before returning its
 * text, so every generateCode call registers the names again. The read routine takes its address
 * from DATA_EE_ADDRH and DATA_EE_ADDR and leaves the byte in W. Both routines save EECON1 on entry
 * and restore it before RETURN.
 */
package com.example.fastindustrialdevelopment.IOBlockPart.peripherals.eeprom;

import com.example.fastindustrialdevelopment.IOBlockPart.assembly.MacroRegistry;

public class EepromCodeBuilder {


    /**
     * Both address names are registered so that generated code can load them before calling
     * EEPROM_READ_BYTE.
     */
    private String eepromReadCode() {
        MacroRegistry.addPending("DATA_EE_ADDRH");
        MacroRegistry.addPending("DATA_EE_ADDR");


        MacroRegistry.addPending("EECON1_SAVE");
        String TempM="";
        TempM= TempM+
                ("EEPROM_READ_BYTE: \n"+
                        "MOVFF EECON1, EECON1_SAVE ;\n"+
                        "MOVFF DATA_EE_ADDRH, EEADRH ; Upper bits of Data Memory Address to read\n"+
                        "MOVFF DATA_EE_ADDR, EEADR ; Lower bits of Data Memory Address to read\n"+
                        "BCF EECON1, EEPGD ; Point to DATA memory\n"+
                        "BCF EECON1, CFGS ; Access EEPROM\n"+
                        "BSF EECON1, RD ; EEPROM Read\n"+
                        "NOP\n"+
                        "MOVF EEDATA, W ; W = EEDATA\n"+
                        "MOVFF EECON1_SAVE , EECON1 ;\n"
                );
        TempM= TempM +"RETURN\n";

        return TempM;
    }


    /**
     * Interrupts are switched off around the 0x55, 0xAA unlock writes and the setting of WR, then
     * the routine polls WR until the hardware clears it; INTCON and EECON1 are restored from their
     * saved copies at the end.
     */
    private  String eepromWriteCode() {

        // The read routine registers EECON1_SAVE as well, so one generateCode call passes it to
        // addPending twice.
        MacroRegistry.addPending("INTCON_SAVE");
        MacroRegistry.addPending("EECON1_SAVE");
        String TempM="";

        TempM= TempM+
                ("EEPROM_WRITE_BYTE:\n"+
                        "MOVFF INTCON,INTCON_SAVE ;\n"+
                        "MOVFF EECON1, EECON1_SAVE ;\n"+
                        "BCF EECON1, EEPGD ; Point to DATA memory\n"+
                        "BCF EECON1, CFGS ; Access EEPROM\n"+
                        "BSF EECON1, WREN ; Enable writes\n"+
                        "BCF INTCON, GIE ; Disable Interrupts\n"+
                        "MOVLW 0x55 ;\n"+
                        "//Required Sequence\n"+
                        "MOVWF EECON2 ; Write 55h\n"+
                        "MOVLW 0xAA ;\n"+
                        "MOVWF EECON2 ; Write 0AAh\n"+
                        "BSF EECON1, WR ; Set WR bit to begin write\n"+
                        "EEPROM_WRITE_WAIT:\n"+
                        "BTFSC EECON1, WR ; Wait for write to complete\n"+
                        "GOTO EEPROM_WRITE_WAIT\n"+
                        "BSF INTCON, GIE ; Enable Interrupts\n"+
                        "; User code execution\n"+
                        "BCF EECON1, WREN ; Disable writes on write complete (EEIF set)\n"+
                        "MOVFF INTCON_SAVE,INTCON ;\n"+
                        "MOVFF EECON1_SAVE , EECON1 ;\n"

                );
        TempM= TempM +"RETURN\n";

        return TempM;

    }


    public String generateCode()
    {
        String TempM="";

        // The write routine comes first; the order decides only where each label appears in the
        // output.
        TempM = TempM+ eepromWriteCode() ;
        TempM = TempM+ eepromReadCode();



        return TempM;

    }
}
