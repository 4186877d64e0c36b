/*
 * Builds a complete assembly program for the PIC18F67K22 as one string, for a single initial step
 * block. It reads pin assignments and peripheral settings from static fields of
 * IoBlockProgrammingFragment, InitStepBlockView and StepBlockBuilder, and per-block settings from
 * the InitStepBlockView passed in. The constructor does all the work and appends sections in a
 * fixed order: configuration words, pin #DEFINEs, reset and interrupt vectors, the interrupt
 * routine, register and peripheral setup, the GlobalVar list fed by MacroRegistry, then step
 * labels and a dispatch loop over the block's output pin ids. getSource returns the text. As side
 * effects it changes the static waitForBoot and StepBlockBuilder.enabled, so the order of
 * construction relative to other readers of those flags matters.
 */
package com.example.fastindustrialdevelopment.IOBlockPart.assembly;

import com.example.fastindustrialdevelopment.IOBlockPart.IoBlockProgrammingFragment;
import com.example.fastindustrialdevelopment.IOBlockPart.blockui.InitStepBlockView;
import com.example.fastindustrialdevelopment.IOBlockPart.actions.dialogs.AdcConfigDialog;
import com.example.fastindustrialdevelopment.IOBlockPart.gsm.Sim800LCommands;
import com.example.fastindustrialdevelopment.IOBlockPart.keypad.dialog.Keypad16AsmWriter;
import com.example.fastindustrialdevelopment.IOBlockPart.lcd.LcdCodeGenerator;
import com.example.fastindustrialdevelopment.IOBlockPart.display.lcdi2c.LcdI2cCodeGenerator;
import com.example.fastindustrialdevelopment.IOBlockPart.uartsoft.UartSoftCodeGenerator;
import com.example.fastindustrialdevelopment.SimulationPart.cpu.PicCpu;
import com.example.fastindustrialdevelopment.Util.MainActivity;
import com.grafcetstudio.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An instance holds only the finished text and the two id lists; nothing can be regenerated after
 * construction, so a changed setting needs a new instance.
 */
public final class AssemblyGenerator {
    /**
     * Accumulates the whole program; it starts with a single space, which ends up as the first
     * character of the output.
     */
    private String source = " ";
    /**
     * After construction these are the view's own lists rather than copies, so later changes to
     * the view's inputPinIndexes show through here; getLabelIds returns a copy.
     */
    public List<Integer> labelIds = new ArrayList<>();
    /**
     * Same aliasing as labelIds, but with the view's outputPinIndexes; these ids drive the temp
     * variables and the client dispatch loop at the end of the program.
     */
    public List<Integer> clientIds = new ArrayList<>();
    /**
     * Static and shared by every instance; the constructor clears it after emitting the boot wait
     * and may set it again later, so its value after construction is whatever the last of those
     * assignments left.
     */
    public static boolean waitForBoot = false;
    /**
     * Every section depends on static state being filled before this call; the blockValues and
     * blockNames keys must end in a number, or Integer.parseInt throws and no generator is
     * created.
     */
    public AssemblyGenerator(InitStepBlockView ViewBlock){
        labelIds = ViewBlock.inputPinIndexes;
        clientIds = ViewBlock.outputPinIndexes;

        //***********x1 config ************************
        source += "#Include \"PIC18F67K22.INC\"\n";
        // Configuration words go out one per register in a fixed order; none of them depend on any
        // setting.
        source += "_CONFIG CONFIG1L, 0X15\n";
        source += "_CONFIG CONFIG1H, 0X53\n";
        source += "_CONFIG CONFIG2L, 0X38\n";
        source += "_CONFIG CONFIG2H, 0X1E\n";
        source += "_CONFIG CONFIG3L, 0X00\n";
        source += "_CONFIG CONFIG3H, 0X09\n";
        source += "_CONFIG CONFIG4L, 0X81\n";
        source += "_CONFIG CONFIG5L, 0XFF\n";
        source += "_CONFIG CONFIG5H, 0XC0\n";
        source += "_CONFIG CONFIG6L, 0XFF\n";
        source += "_CONFIG CONFIG6H, 0XE0\n";
        source += "_CONFIG CONFIG7L, 0XFF\n";
        source += "_CONFIG CONFIG7H, 0X40\n";

        source += "\n//ASSIGNMENT BLOCK CODE \n\n";

        source+="\n\n\n //SYSTEM MACRO\n";
        source+="//OUTPUT \n";
        // k counts the output entries, but all three k ranges below emit the same text, so the
        // port chosen depends only on the pin number.
        int k = 0;
        for(Map.Entry<String,String> entry: IoBlockProgrammingFragment.blockValues.entrySet()) {
            // The first three characters of the key are dropped and the rest parsed; a key like
            // OUT10 gives 10, which falls in the 8 to 15 range and becomes PORTE bit 2.
            String line = ("" + entry.getKey()).substring(3);
            int line_r = Integer.parseInt(line.trim());
            // Pin numbers 0 to 7 map to PORTD, 8 to 15 to PORTE (minus 8), and 16 or more to PORTC
            // (minus 16); OUT17, for example, becomes PORTC, 1 and TRISC, 1.
            if (k < 8) {
                if (line_r < 8) { //Puerto D
                    source +="#DEFINE    " + entry.getKey() + " PORTD, " + line_r  + "\n";
                    source +="#DEFINE    "+ entry.getKey() + "_TRIS TRISD, " + line_r + "\n";
                }
                else
                {
                    if (line_r < 16) { //puerto E
                        source +="#DEFINE    " + entry.getKey() + " PORTE, " + (line_r - 8) + "\n";
                        source +="#DEFINE    "+ entry.getKey() + "_TRIS TRISE, " + (line_r - 8) + "\n";
                    }
                    else { //Puerto C
                        source +="#DEFINE    "+ entry.getKey() + " PORTC, " + (line_r - 16) + "\n";
                        source +="#DEFINE    "+ entry.getKey() + "_TRIS TRISC, " + (line_r - 16) + "\n";
                    }
                }
            }
            else{
                if (k < 16) {
                    if (line_r < 8) { //Puerto D
                        source +="#DEFINE    " + entry.getKey() + " PORTD, " + line_r  + "\n";
                        source +="#DEFINE    "+  entry.getKey() + "_TRIS TRISD, " + line_r + "\n";
                    }
                    else
                    {
                        if (line_r < 16) { //puerto E
                            source +="#DEFINE    " + entry.getKey() + " PORTE, " + (line_r - 8) + "\n";
                            source +="#DEFINE    "+ entry.getKey() + "_TRIS TRISE, " + (line_r - 8) + "\n";
                        }
                        else { //Puerto C
                            source +="#DEFINE    "+ entry.getKey() + " PORTC, " + (line_r - 16) + "\n";
                            source +="#DEFINE    "+ entry.getKey() + "_TRIS TRISC, " + (line_r - 16) + "\n";
                        }
                    }

                }
                else {
                    if (line_r < 8) { //Puerto D
                        source +="#DEFINE    " + entry.getKey() + " PORTD, " + line_r  + "\n";
                        source +="#DEFINE    "+  entry.getKey() + "_TRIS TRISD, " + line_r + "\n";
                    }
                    else
                    {
                        if (line_r < 16) { //puerto E
                            source +="#DEFINE    " + entry.getKey() + " PORTE, " + (line_r - 8) + "\n";
                            source +="#DEFINE    "+ entry.getKey() + "_TRIS TRISE, " + (line_r - 8) + "\n";
                        }
                        else { //Puerto C
                            source +="#DEFINE    "+ entry.getKey() + " PORTC, " + (line_r - 16) + "\n";
                            source +="#DEFINE    "+ entry.getKey() + "_TRIS TRISC, " + (line_r - 16) + "\n";
                        }
                    }
                }
            }

            // The counter advances once per entry, in the map's own iteration order.
            k++;
        }
        source += "\n\n";
        source+="//INPUT \n";
        // y plays the same role for inputs as k does for outputs; its three ranges also emit
        // identical text.
        int y = 0;
        for (Map.Entry<String, String> entry : IoBlockProgrammingFragment.blockNames.entrySet()) {
            // Input keys lose only two leading characters, so IN9 parses to 9.
            String line = ("" + entry.getKey()).substring(2);
            int line_r = Integer.parseInt(line.trim());

            // Inputs 0 to 7 map to PORTB, 8 to 13 to PORTA (minus 8), and 14 or more to PORTG
            // (minus 14); IN15, for example, becomes PORTG, 1.
            if (y < 8){
                if (line_r < 8){//Puerto B
                    source +="#DEFINE    " + entry.getKey() + " PORTB, " + line_r + "\n";
                    source +="#DEFINE    "+ entry.getKey() + "_TRIS TRISB, " + line_r + "\n";
                }
                else
                {
                    if (line_r < 14) {//Puerto A
                        source +="#DEFINE    " + entry.getKey() + " PORTA, " + (line_r - 8) + "\n";
                        source +="#DEFINE    "+ entry.getKey() + "_TRIS TRISA, " + (line_r - 8) + "\n";
                    }
                    else {//Puerto G
                        source +="#DEFINE    "+ entry.getKey() + " PORTG, " + (line_r - 14) + "\n";
                        source +="#DEFINE    "+ entry.getKey() + "_TRIS TRISG, " + (line_r - 14) + "\n";
                    }
                }

            }
            else{
                if (y < 14) {
                    if (line_r < 8){//Puerto B
                        source +="#DEFINE    " + entry.getKey() + " PORTB, " + line_r + "\n";
                        source +="#DEFINE    "+ entry.getKey() + "_TRIS TRISB, " + line_r + "\n";
                    }
                    else
                    {
                        if (line_r < 14) {//Puerto A
                            source +="#DEFINE    " + entry.getKey() + " PORTA, " + (line_r - 8) + "\n";
                            source +="#DEFINE    "+ entry.getKey() + "_TRIS TRISA, " + (line_r - 8) + "\n";
                        }
                        else {//Puerto G
                            source +="#DEFINE    "+ entry.getKey() + " PORTG, " + (line_r - 14) + "\n";
                            source +="#DEFINE    "+ entry.getKey() + "_TRIS TRISG, " + (line_r - 14) + "\n";
                        }
                    }

                }
                else {
                    if (line_r < 8){//Puerto B
                        source +="#DEFINE    " + entry.getKey() + " PORTB, " + line_r + "\n";
                        source +="#DEFINE    "+ entry.getKey() + "_TRIS TRISB, " + line_r + "\n";
                    }
                    else
                    {
                        if (line_r < 14) {//Puerto A
                            source +="#DEFINE    " + entry.getKey() + " PORTA, " + (line_r - 8) + "\n";
                            source +="#DEFINE    "+ entry.getKey() + "_TRIS TRISA, " + (line_r - 8) + "\n";
                        }
                        else {//Puerto G
                            source +="#DEFINE    "+ entry.getKey() + " PORTG, " + (line_r - 14) + "\n";
                            source +="#DEFINE    "+ entry.getKey() + "_TRIS TRISG, " + (line_r - 14) + "\n";
                        }
                    }
                }
            }

            y++;
        }
        // Each entry value becomes an alias for its pin key, so a value Pump on key OUT3 yields
        // #DEFINE Pump OUT3, which resolves through the defines above to PORTD, 3; entries whose
        // value is NC get no alias.
        source+="\n\n\n //OUTPUT ASSIGNMENT \n";
        for (Map.Entry<String, String> entry : IoBlockProgrammingFragment.blockValues.entrySet()){
            if (!entry.getValue().toString().equals("NC")) source +="#DEFINE    " + entry.getValue() + " " + entry.getKey() + "\n";
        }

        source+="\n\n\n //INPUT ASSIGNMENT \n";
        // Same aliasing for inputs, again skipping values equal to NC.
        for (Map.Entry<String, String> entry : IoBlockProgrammingFragment.blockNames.entrySet()) {
            if (!entry.getValue().toString().equals("NC")) source += "#DEFINE    " + entry.getValue() + " " + entry.getKey() + "\n";
        }
        //MICROCHIP-DROID BOARD PINS DEFINITIONS
        source += "//MICROCHIP-DROID PINS DEFINITIONS\n";
        // These defines reverse the OUT/IN mapping into board pin names: D0 to D7 become OUT0 to
        // OUT7, E0 to E7 become OUT8 to OUT15, and B0 to B7 become IN0 to IN7.
        for (int i = 0 ; i < 8 ; i++){
            source += "#DEFINE    PIN_D"+i+" OUT"+i+"\n";
            source += "#DEFINE    PIN_D"+i+"_TRIS OUT"+i+"_TRIS\n";
            int pin = 8+i;
            source += "#DEFINE    PIN_E"+i+" OUT"+pin+"\n";
            source += "#DEFINE    PIN_E"+i+"_TRIS OUT"+pin+"_TRIS\n";
            int pinI = i;
            source += "#DEFINE    PIN_B"+i+" IN"+pinI+"\n";
            source += "#DEFINE    PIN_B"+i+"_TRIS IN"+pinI+"_TRIS\n";
        }

        // Only C0 to C3 are aliased, to OUT16 to OUT19, so PIN_C0 ends up as PORTC, 0 through the
        // OUT16 define.
        for (int i = 16 , j = 0 ; i < 20 ; i++ , j++){
            source += "#DEFINE    PIN_C"+j+" OUT"+i+"\n";
            source += "#DEFINE    PIN_C"+j+"_TRIS OUT"+i+"_TRIS\n";
        }

        // A0 to A5 map to IN8 to IN13, matching the PORTA range used for inputs above.
        for (int i = 8 , j = 0 ; i < 14 ; i++ , j++){
            source += "#DEFINE    PIN_A"+j+" IN"+i+"\n";
            source += "#DEFINE    PIN_A"+j+"_TRIS IN"+i+"_TRIS\n";
        }

        // G0 to G5 map to IN14 to IN19.
        for (int i = 14 , j = 0 ; i < 20 ; i++ , j++){
            source += "#DEFINE    PIN_G"+j+" IN"+i+"\n";
            source += "#DEFINE    PIN_G"+j+"_TRIS IN"+i+"_TRIS\n";
        }
        source += "//Another pin\n";
        // These pins have no OUT or IN key, so they are written directly as address, bit pairs;
        // PIN_C6 and PIN_C7 are the pins the UART1 setup below refers to.
        source += "#DEFINE     PIN_C6  0XF82,0X06\n";
        source += "#DEFINE     PIN_C7  0XF82,0X07\n";
        source += "#DEFINE     PIN_C6_TRIS  0XF94,0X06\n";
        source += "#DEFINE     PIN_C7_TRIS  0XF94,0X07\n";
        source += "#DEFINE     PIN_F1_TRIS  0XF97,0X01\n";
        source += "#DEFINE     PIN_F2_TRIS  0XF97,0X02\n";
        source += "#DEFINE     PIN_F3_TRIS  0XF97,0X03\n";
        source += "#DEFINE     PIN_F4_TRIS  0XF97,0X04\n";
        source += "#DEFINE     PIN_F5_TRIS  0XF97,0X05\n";
        source += "#DEFINE     PIN_F6_TRIS  0XF97,0X06\n";
        source += "#DEFINE     PIN_F7_TRIS  0XF97,0X07\n";
        source += "#DEFINE     PIN_F1  0XF85,0X01\n";
        source += "#DEFINE     PIN_F2  0XF85,0X02\n";
        source += "#DEFINE     PIN_F3  0XF85,0X03\n";
        source += "#DEFINE     PIN_F4  0XF85,0X04\n";
        source += "#DEFINE     PIN_F5  0XF85,0X05\n";
        source += "#DEFINE     PIN_F6  0XF85,0X06\n";
        source += "#DEFINE     PIN_F7  0XF85,0X07\n";

        //***********x2 definicion para el vector de interrupcion ************************
        String interruptionNop ="BRA INTERRUPTION_ROUTINE\n";

        // Without a bootloader, code starts at address 0 and both vector ORGs fall through to the
        // interruptionNop line, which is a branch to the routine. With a bootloader, everything is
        // shifted up by 0x800, the second vector already branches, and interruptionNop becomes a
        // NOP.
        if (MainActivity.withoutBootloader){
            source += "\n\nORG    0x000\n";
            source += "NOP\n";
            source += "GOTO   START\n";
            source += "\n\nORG    0x008 ;low-priority interrupt vector\n";
            source += "BRA INTERRUPTION_ROUTINE\n";
            source += "\n\nORG    0x018 ;high-priority interrupt vector\n";
        }else {
            source += "\n\nORG    0x800\n";
            source += "NOP\n";
            source += "GOTO   START\n";
            source += "\n\nORG    0x808 ;low-priority interrupt vector\n";
            source += "BRA INTERRUPTION_ROUTINE\n";
            source += "\n\nORG    0x818 ;high-priority interrupt vector\n";
            source += "BRA INTERRUPTION_ROUTINE\n";
            interruptionNop = "NOP\n";
        }

        //***********x3 definicion de la rutina de interrupcion ************************
        source += interruptionNop;

        // The prologue selects bank 0, disables global interrupts and saves W, STATUS and BSR into
        // variables that are listed in the GlobalVar block further down.
        source +="INTERRUPTION_ROUTINE:\n";
        source +="MOVLB  0X0\n";
        source +="BCF   INTCON,GIE\n";
        source +="MOVWF  W_TEMP ; W_TEMP is in virtual bank\n";
        source +="MOVFF  STATUS, STATUS_TEMP ; STATUS_TEMP located anywhere\n";
        source +="MOVFF  BSR, BSR_TEMP ; BSR_TMEP located anywhere\n\n";
        source +="//User code\n\n";

        // Each handler block below follows the same pattern: BTFSS skips the GOTO only when the
        // flag is set, so the user macro runs just for a pending interrupt. The index into
        // interruptNames picks the macro: 0 is timer1, 1 is ADC, 2 and 3 are UART1 RX and TX, 4
        // and 5 are UART2 RX and TX.
        if (InitStepBlockView.timer1Enabled && ViewBlock.timer1InterruptionEnabled) {
            source += "BTFSS PIR1, TMR1IF\n";
            source += "GOTO INTERRUPT_CHECK1\n";
            source += "CALL MACROS"+ IoBlockProgrammingFragment.interruptNames.get(0)+"\n\n";
            source += "BCF PIR1, TMR1IF\n";
            source += "INTERRUPT_CHECK1:\n";
        }

        // The ADC handler is emitted only when analog reading is enabled globally and this block's
        // ADC interrupt is on.
        if (InitStepBlockView.analogReadEnabled && ViewBlock.adcInterruptionEnabled){
            source += "BTFSS PIR1, ADIF\n";
            source += "GOTO INTERRUPT_CHECK2\n";
            source += "CALL MACROS" + IoBlockProgrammingFragment.interruptNames.get(1)+"\n\n";
            source += "BCF PIR1, ADIF\n";
            source += "INTERRUPT_CHECK2:\n";

        }
        if (InitStepBlockView.uartEnabled){
            // Boolean.parseBoolean yields false for a missing or non-"true" value, so an absent
            // setting simply omits the handler; a missing RX_PIN or TX_PIN, however, throws at the
            // equals calls.
            boolean RX_IS = Boolean.parseBoolean(InitStepBlockView.uartSetupValues.get("RX_IS_INT_ENABLE"));
            boolean TX_IS = Boolean.parseBoolean(InitStepBlockView.uartSetupValues.get("TX_IS_INT_ENABLE"));
            String RX_PIN = InitStepBlockView.uartSetupValues.get("RX_PIN");
            String TX_PIN = InitStepBlockView.uartSetupValues.get("TX_PIN");
            // Handlers are generated only for the exact pin pairs C7/C6 (UART1) and G2/G1 (UART2);
            // any other pair emits no UART handler code here.
            if (RX_PIN.equals("PIN_C7") && TX_PIN.equals("PIN_C6")){
                if (RX_IS) {
                    source += "BTFSS PIR1, RC1IF\n";
                    source += "GOTO INTERRUPT_CHECK3\n";
                    source += "CALL MACROS"+IoBlockProgrammingFragment.interruptNames.get(2)+"\n\n";
                    // Reading the receive register after the macro clears the RX flag, which is
                    // why there is no BCF for it here.
                    source += "MOVF RCREG1, w\n";
                    source += "INTERRUPT_CHECK3:\n";
                }

                if (TX_IS) {
                    source += "BTFSS PIR1, TX1IF\n";
                    source += "GOTO INTERRUPT_CHECK4\n";
                    source += "CALL MACROS"+IoBlockProgrammingFragment.interruptNames.get(3)+"\n\n";
                    source += "BCF PIR1, TX1IF\n";
                    source += "INTERRUPT_CHECK4:\n";
                }
            }else if (RX_PIN.equals("PIN_G2") && TX_PIN.equals("PIN_G1")){
                if (RX_IS) {
                    source += "BTFSS PIR3, RC2IF\n";
                    source += "GOTO INTERRUPT_CHECK5\n";
                    source += "CALL MACROS"+IoBlockProgrammingFragment.interruptNames.get(4)+"\n\n";
                    // RCREG2 is reached with bank 0xF selected, which is why the epilogue below
                    // reselects bank 0 first.
                    source += "MOVLB  0XF\n";
                    source += "MOVF  RCREG2,w\n";
                    source += "INTERRUPT_CHECK5:\n";
                }

                if (TX_IS) {
                    source += "BTFSS PIR3, TX2IF\n";
                    source += "GOTO INTERRUPT_CHECK6\n";
                    source += "CALL MACROS"+IoBlockProgrammingFragment.interruptNames.get(5)+"\n\n";
                    source += "INTERRUPT_CHECK6:\n";
                }

            }
        }

        // The epilogue reselects bank 0 because a handler may have changed it. It restores BSR,
        // then W, and STATUS last, since the MOVF that restores W changes flags in STATUS.
        source +="MOVLB  0X0\n";
        source +="MOVFF  BSR_TEMP, BSR ; Restore BSR\n";
        source +="MOVF   W_TEMP, W ; Restore WREG\n";
        source +="MOVFF  STATUS_TEMP, STATUS ; Restore STATUS\n";
        source +="RETFIE   1\n";


        //***********x4 inicio IPs ************************

        source +="\nSTART:\n";

        source +="\n\n\n //INITIALIZATION REGISTERS: \n\n";
        // These raw register writes run once at START, before any pin or peripheral setup; only
        // the addresses annotated in the comments are named.
        source +="CLRF   0xFF8 ;TBLPTRU\n";
        source +="BSF    0xFD0, 0x07 ;RCON\n";
        source +="CLRF   0xFEA ;FSR0H\n";
        source +="CLRF   0xFE9 ;FSR0L\n";
        source +="MOVLB  0x01\n";
        source +="CLRF   0x88 \n";
        source +="MOVLW  0x00\n";
        source +="MOVLB  0x0F\n";
        source +="MOVWF  0xF23 ;ANCON2\n";
        source +="MOVWF  0xF24 ;ANCON1\n";
        source +="MOVWF  0xF25 ;ANCON0\n";
        source +="BCF    0xFC1,3\n";
        source +="BCF    0xFC1,4\n";
        source +="BCF    0xFC1,5\n";
        source +="CLRF   0xF2E\n";
        source +="CLRF   0xF2F\n";
        source +="CLRF   0xF54\n";
        source +="\n//SETUP RTCC:\n\n";
        // The 0x55 then 0xAA writes to EECON2 just before setting RTCWREN form the unlock sequence
        // for that bit, so they must stay adjacent and in this order.
        source +="MOVLB  0x0F ;Move Literal to BSR\n";
        source +="MOVLW  0x55\n";
        source +="MOVWF  0xF7E ;EECON2\n";
        source +="MOVLW  0xAA\n";
        source +="MOVWF  0xF7E ;EECON2\n";
        source +="BSF    0xF5F,5 ;RTCCFG,RTCWREN\n";
        source +="MOVLW  0x5E\n";
        source +="MOVWF  0xF5E ;RTCCAL Error=94\n";
        source +="MOVLW  0x80\n";
        source +="MOVWF  0xF5F\n";
        source +="BCF    0xF5F,5 ;RTCCFG,RTCWREN\n";

        source +="//Interruption setup\n";
        // Global and peripheral interrupts are enabled here, before the peripherals that raise
        // them are configured further down.
        source +="BSF   INTCON,GIE \n";
        source +="BSF   INTCON,PEIE \n";
        source +="\n\n\n //INITIALIZATION TRIS_XXXX REGISTERS: \n\n";
        source +="//TRIS OUTPUT \n";
        // TRISD and TRISE are all outputs. 0xF0 makes C0 to C3 outputs, matching the four OUT16 to
        // OUT19 pins. TRISB all set and TRISA 0x3F make the IN0 to IN13 pins inputs.
        source +="CLRF  0xF95; TRISD\n";
        source +="CLRF  0xF96; TRISE\n";
        source +="MOVLW  0xF0; \n";
        source +="MOVWF  0xF94; TRISC 11110000\n";
        source +="\n//TRIS INPUT \n";
        source +="SETF  0xF93; TRISB\n";
        source +="MOVLW  0x3F; \n";
        source +="MOVWF  0xF92; TRISA 00111111\n";
        source +="MOVLW  0x0F; \n";
        source +="MOVWF  0xF98; TRISG 00001111\n\n";



        // Output ports are cleared after their TRIS setup, so every mapped output starts low.
        source += "\nCLRF  PORTD\n";
        source += "CLRF  PORTE\n";
        source += "CLRF  PORTC\n";

        // waitForBoot is static. It is computed here from this program's own settings (timer1
        // interrupt, UART, StepBlockBuilder.enabled), so the boot wait goes into this program,
        // and it is cleared once used.
        waitForBoot = (InitStepBlockView.timer1Enabled && ViewBlock.timer1InterruptionEnabled)
                || InitStepBlockView.uartEnabled || StepBlockBuilder.enabled;
        // The boot wait loads 20 into WAITING_FOR_BOOT_TIME and toggles PORTF bit 7 with two
        // delay3 calls per pass (W = 3 each time). DECFSZ ends the loop after 20 passes. The
        // counter name is registered as pending so it appears in the GlobalVar list.
        if( waitForBoot){
            source += "MOVLW  20; \n";
            source += "MOVWF  WAITING_FOR_BOOT_TIME\n";
            MacroRegistry.addPending("WAITING_FOR_BOOT_TIME");
            source += "   BCF  TRISF,0X07; \n";
            source += "WAITING_FOR_BOOT: \n";
            source += "   BSF  PORTF,0X07; \n";
            source += "   MOVLW  0x03; \n";
            source += "   CALL   delay3\n";
            source += "   BCF  PORTF,0x07; \n";
            source += "   MOVLW  0x03; \n";
            source += "   CALL   delay3\n";
            source += "   DECFSZ  WAITING_FOR_BOOT_TIME,f; \n";
            source += "GOTO   WAITING_FOR_BOOT\n";

            // Clearing the flag right after use means a later generator does not inherit it; the
            // assignments further down can set it again.
            waitForBoot=false;
        }
        // Timer0 interrupt is disabled and its flag cleared unconditionally, whatever the other
        // settings.
        source +="//INT TIMER0\n";
        source +="BCF  INTCON,0X05 //DISABLE TMR0_INT\n";
        source +="BCF INTCON, 0X02 //CLEAR TMR0IF\n";
        source +="//INT TIMER1\n";
        if(InitStepBlockView.timer1Enabled){
            // The four literals differ only in the high nibble (0x07, 0x17, 0x27, 0x37); if
            // timer1Resolution matches none of the cases, no MOVLW is emitted and the MOVWF below
            // stores whatever W already holds.
            switch (ViewBlock.timer1Resolution)
            {
                case R.id.DIV_BY1:
                    source +="MOVLW  0X07\n";
                    break;
                case R.id.DIV_BY2:
                    source +="MOVLW  0X17\n";
                    break;
                case R.id.DIV_BY4:
                    source +="MOVLW  0X27\n";
                    break;
                case R.id.DIV_BY8:
                    source +="MOVLW  0X37\n";
                    break;
            }

            source +="MOVWF  0XFCD //T1CON\n";
            source +="CLRF  0XFAA //T1GCON\n";

            if (ViewBlock.timer1Mode == R.id.TIMER1_EXTERNAL)
            {
                source +="BSF  0XFCD, 0X07 //T1CON Timer1 External Clock\n";
                if (ViewBlock.timer1ClockCrystal)
                {
                    source +="BSF  0XFCD, 0X01 //T1CON Timer1 External Clock Input Synchronization Select bit\n";
                }
            }

            if (ViewBlock.timer1InterruptionEnabled)
            {
                // Raises the boot wait flag.
                waitForBoot = true;
                source +="BSF  IPR1,TMR1IP //TIMER1 HIGH PRIORITY INTERRUPT\n";
                source +="BSF  0XF9D,0X00 //ENABLE TMR1_INT\n";
            }
        }

        // The baud divisor is clockRate / BAUD_RATE / 4 - 1, truncated; for example, a clock rate
        // of 64000000 at 9600 baud gives 1665.67 truncated to 1665, which is written as low byte
        // 129 and high byte 6. An absent or non-numeric BAUD_RATE throws NumberFormatException.
        if (InitStepBlockView.uartEnabled){
            waitForBoot = true;
            boolean RX_IS = Boolean.parseBoolean(InitStepBlockView.uartSetupValues.get("RX_IS_INT_ENABLE"));
            boolean TX_IS = Boolean.parseBoolean(InitStepBlockView.uartSetupValues.get("TX_IS_INT_ENABLE"));
            String RX_PIN = InitStepBlockView.uartSetupValues.get("RX_PIN");
            String TX_PIN = InitStepBlockView.uartSetupValues.get("TX_PIN");
            int BAUD_RATE = Integer.parseInt(InitStepBlockView.uartSetupValues.get("BAUD_RATE"));

            int SPBRG1 = (int)((PicCpu.clockRate/BAUD_RATE/4f)-1);
 //Configuracion de PINES
            if (RX_PIN.equals("PIN_G2") && TX_PIN.equals("PIN_G1")) {
                // UART2 setup selects bank 0xF before writing its registers, then loads the
                // divisor into SPBRG2 and SPBRGH2, with BRG16 set so that both bytes are used.
                source += "BSF PIN_G2_TRIS\n" +
                        "BCF PIN_G1_TRIS\n" +
                        "BSF PIN_G1\n" +
                        "MOVLB 0XF \n" +
                        "MOVLW 0X24;  TXEN=0 BRGH=1 SYNC=0 TX9=0\n" +
                        "MOVWF TXSTA2; charger dans TXSTA\n" +
                        "MOVLW  0X90; SPEN=1 CREN=1 RX9=0\n" +
                        "MOVWF RCSTA2; charger dans RCSTA\n" +
                        "BSF INTCON,PEIE; activation interruption preripherique\n" +
                        "BSF 0XF20, 0X3 ;BAUDCON2 ,BRG16 \n" +
                        "MOVLW "+(SPBRG1&0XFF)+"\n" +
                        "MOVWF 0XF1E ;SPBRG2\n" +
                        "MOVLW "+((SPBRG1>>8)&0XFF)+"\n" +
                        "MOVWF 0XF1F ;SPBRGH2 configuration vitesse de communication\n";
                if(RX_IS) {
                    source +="BSF    IPR3, RC2IP\n"; // RX Interrupt High Priority
                    source += "BSF    PIE3, RC2IE\n"; // RX Enable Interrupts
                }
                if(TX_IS) {
                    source += "BSF    IPR3, TX2IP\n"; // TX Interrupt High Priority
                    source += "BSF    PIE3, TX2IE\n"; // TX Enable Interrupts
                }
            }else {
                // Any pin pair other than G2/G1 falls into this UART1 setup on C7/C6.
                source += "BSF PIN_C7_TRIS\n" +
                        "BCF PIN_C6_TRIS\n" +
                        "BSF PIN_C6\n" +
                        "MOVLW 0X24;  TXEN=0 BRGH=1 SYNC=0 TX9=0\n" +
                        "MOVWF TXSTA1; charger dans TXSTA\n" +
                        "MOVLW  0X90; SPEN=1 CREN=1 RX9=0\n" +
                        "MOVWF RCSTA1; charger dans RCSTA\n" +
                        "BSF INTCON,PEIE; activation interruption preripherique\n" +
                        "BSF 0XF65, 0X3 ;BAUDCON1 ,BRG16 \n" +
                        "MOVLW "+(SPBRG1&0XFF)+"\n" +
                        "MOVWF 0XFAF ;SPBRG1\n" +
                        "MOVLW "+((SPBRG1>>8)&0XFF)+"\n" +
                        "MOVWF 0XFD4 ;SPBRGH1 configuration vitesse de communication\n";
                if(RX_IS) {
                    source +="BSF    IPR1, RC1IP\n"; // RX Interrupt High Priority
                    source += "BSF    PIE1, RC1IE\n"; // RX Enable Interrupts
                }
                if(TX_IS) {
                    source += "BSF    IPR1, TX1IP\n"; // TX Interrupt High Priority
                    source += "BSF    PIE1, TX1IE\n"; // TX Enable Interrupts
                }
            }
        }

        // Enabled PWM channels register PwmFrequency1 and their duty variable as used;
        // enabledFlags index 0 corresponds to channel 1.
        for(int i = 1 ; i <= 10 ; i++){
            if(IoBlockProgrammingFragment.enabledFlags[i-1]){
                MacroRegistry.addUsed("PwmFrequency1");
                MacroRegistry.addUsed("Pwm"+i+"Duty1");
            }
        }
        // Each client id gets a temp variable, registered now so that it appears in the GlobalVar
        // list below.
        for (Integer i: getClientIds()){ MacroRegistry.addPending("temp"+i);}

        MacroRegistry.addPending("InitStepServerCheck");

        // Only names registered in MacroRegistry before this point are written into this block,
        // so the PWM names, temp i and InitStepServerCheck are registered just above.
        source +="GlobalVar \n";
        // W_TEMP, STATUS_TEMP and BSR_TEMP back the save and restore code in the interrupt
        // routine; labels, used names and pending names follow in that order, between GlobalVar
        // and ENDGV.
        source +="W_TEMP\n";
        source +="STATUS_TEMP\n";
        source +="BSR_TEMP\n";
        source +="AN1\n";
        source +="AN2\n";
        source +="AN3\n";
        for (String labelName : MacroRegistry.getLabelNames()) {
            source += labelName + "\n";
        }
        for (String name : MacroRegistry.getUsedNamesCopy()) {
            source += name + "\n";
        }

        for (String pendingName : MacroRegistry.getPendingNames()) {
            source += pendingName + "\n";
        }

        source +="ENDGV\n";

        source +="#DEFINE FSR0 0\n";
        source +="#DEFINE FSR1 1\n";
        source +="#DEFINE FSR2 2\n\n";


        source +="//Grafcet all memory data initialization\n";
        // FSR2 starts at 0xF15 and CLRF POSTDEC2 clears one byte per pass while stepping down. The
        // two TSTFSZ tests repeat the loop while either pointer byte is nonzero, so addresses
        // 0xF15 down to 1 are cleared and the loop exits when FSR2 reaches 0. Values written to
        // RAM before this point, such as the boot-wait counter, are zeroed.
        source +="LFSR FSR2, 0XF15\n";
        source +="varInit: \n";
        source +="CLRF POSTDEC2\n";
        source +="TSTFSZ FSR2H\n";
        source +="BRA varInit\n";
        source +="TSTFSZ FSR2L\n";
        source +="BRA varInit\n\n";

        // StepBlockBuilder.enabled is consumed here: the code enables the UART1 receive interrupt
        // and makes PORTF bit 7 an output, then resets the flag, so it applies to one generated
        // program.
        if (StepBlockBuilder.enabled) {
            waitForBoot = true;
            source += "BSF  PIE1,RC1IE//ENABLE USART INTERRUP\n";
            source += "BCF  TRISF,0X07; \n";
            StepBlockBuilder.enabled = false;
        }

        //*****************************Setup PWM*************************************
        source += "//Setup PWM\n";
        source += "//initial PWM Duty cycle and Period\n";
        // The shared period and Timer2 setup is emitted once, for the first enabled channel; the
        // break stops it from repeating for the others.
        for(int i = 0;i<10;i++){
            if(IoBlockProgrammingFragment.enabledFlags[i]){
                source += "//Set initial PWM Duty cycle and Period\n";

                source += "MOVFF  PwmFrequency1,PR2//1-Set PWM period\n";
                source += "MOVLW  0X07\n";
                source += "MOVWF  T2CON//4- Default prescaler at 16 and turn on Timer 2\n";
                source += "CLRF  CCPTMRS1//Select timer 2 for PWM\n";
                source += "CLRF  CCPTMRS2//Select timer 2 for PWM\n";
                break;
            }
        }
        // For each enabled channel, the duty variable is copied into CCPRxL and CCPxCON is
        // cleared; channels 3, 4 and 5 also make G0, G3 or G4 an output. Each one ends by loading
        // 0x0F into W.
        for(int i = 1 ; i <= 10 ; i++){
            if(IoBlockProgrammingFragment.enabledFlags[i-1]){
                source += "MOVFF  Pwm"+i+"Duty1,CCPR"+i+"L//2-Set PWM Duty cycle\n";
                source += "CLRF  CCP"+i+"CON\n";
                if(i == 3) source += "BCF  TRISG,0X00\n";
                else if(i == 4) source += "BCF  TRISG,0X03\n";
                else if(i == 5) source += "BCF  TRISG,0X04\n";

                source += "MOVLW  0X0F//Start PWM\n";
            }
        }
        // These MOVWFs run back to back after the loop above, so W still holds the 0x0F loaded
        // there and each enabled CCPxCON receives it.
        for(int i = 1 ; i <= 10 ; i++){
            if(IoBlockProgrammingFragment.enabledFlags[i-1]){
                source += "MOVWF  CCP"+i+"CON//5- Configure the CCP"+i+" module for PWM operation and start PWM\n";
            }
        }

       //*****************************Setup analog*************************************
        source += "//Setup analog\n";
        // adcPin packs the three ANCON values, one byte each: for example, 0x000102 writes 2 to
        // ANCON0, 1 to ANCON1 and 0 to ANCON2.
        if (InitStepBlockView.analogReadEnabled) {

            source += "//Analog input setup\n";
            source += "MOVLB 0XF\n";
            source += AdcConfigDialog.trisCode(ViewBlock.adcPin);

            source += "MOVLW  "+(ViewBlock.adcPin&0XFF)+"\n";
            source += "MOVWF  0XF25//ANCON0 \n";
            source += "MOVLW  "+((ViewBlock.adcPin>>8)&0XFF)+"\n";
            source += "MOVWF  0XF24//ANCON1 \n";
            source += "MOVLW  "+((ViewBlock.adcPin>>16)&0XFF)+"\n";
            source += "MOVWF  0XF23//ANCON2 \n";


            // If adcVref matches none of the three ids, ADCON1 is left unwritten.
            switch (ViewBlock.adcVref)
            {
                case R.id.ADC_VREF1:
                    source += "//Analog voltage reference\n";
                    source += "MOVLW  0x30 \n";
                    source += "MOVWF  ADCON1 //Internal VREF+ (4.096V)\n";
                    break;
                case R.id.ADC_VREF2:
                    source += "//Analog voltage reference\n";
                    source += "MOVLW  0x20 \n";
                    source += "MOVWF  ADCON1 //Internal VREF+ (2.048V)\n";
                    break;
                case R.id.ADC_VREF3:
                    source += "//Analog voltage reference\n";
                    source += "MOVLW  0x00 \n";
                    source += "MOVWF  ADCON1 //Internal VREF+ (AVDD)\n";
                    break;
            }

            if (ViewBlock.adcInterruptionEnabled)
            {
                source += "BSF  IPR1,ADIP //ADC HIGH PRIORITY INTERRUPT\n";
                source += "BCF  PIR1,0X06 //Clear the ADIF bit \n";
                source += "BSF  PIE1,0X06 //Set the ADIE bit \n";
                source += "BSF  INTCON,GIE //Set the GIE bit \n";
            }

            source += "//Analog time Acquisition and conversion Clock\n";
            source += "MOVLW  0xCD //0X4D\n";
            source += "MOVWF  ADCON2 \n";
            source += "//A/D Converter is operating\n";
            source += "BSF    ADCON0,0 //AD ON\n";
        }

        // Bank 0 is reselected because the analog setup above left bank 0xF selected.
        source += "MOVLB    0X0\n";

        //*****************************Setup peripherals*************************************
        if (InitStepBlockView.lcd16x2Enabled) {
            // Each enabled peripheral contributes its own defines from its generator; the LCD, I2C
            // LCD and GSM ones are followed by a call to their init routine, while the keypad and
            // software UART add defines only.
            source += new LcdCodeGenerator().pinDefines(ViewBlock.lcdPinMap);
            source += "CALL  lcdInit \n";
        }
        if (InitStepBlockView.lcdI2cEnabled) {
            source += new LcdI2cCodeGenerator().buildDefines(ViewBlock.lcdI2cPinMap);
            source += "CALL  LCD_I2C_Init \n";
        }

        if (InitStepBlockView.keypadEnabled) {
            source += new Keypad16AsmWriter().defineKeypadPins(
                ViewBlock.keypadPinMap
            );
        }

        if (InitStepBlockView.uartSoftEnabled) {
            source += new UartSoftCodeGenerator().pinDefines(ViewBlock.uartSoftPinMap);
        }

        if (InitStepBlockView.gsmEnabled) {
            source += new Sim800LCommands().definePins(ViewBlock.gsmPinMap);
            source += "\nCALL  GSMSIM800L_INITIALIZATION\n";
        }

        if (InitStepBlockView.stepperMotorEnabled) {
            // Each motor's four pins get aliases, so NAME M1 with A set to PIN_D0 yields M1A for
            // PIN_D0 and M1A_TRIS for PIN_D0_TRIS, which resolves through OUT0_TRIS to TRISD, 0.
            // The pins are then made outputs and driven low. Motors are processed in HashMap
            // order.
            for (HashMap.Entry<String, HashMap<String, String>> entry : InitStepBlockView.stepperMotorObjects.entrySet()) {
                HashMap<String, String> stepperMotor = entry.getValue();
                String MOTOR_NAME = stepperMotor.get("NAME");
                String MOTOR_A = stepperMotor.get("A");
                String MOTOR_B = stepperMotor.get("B");
                String MOTOR_C = stepperMotor.get("C");
                String MOTOR_D = stepperMotor.get("D");

                source += "#DEFINE    "+MOTOR_NAME+"A "+MOTOR_A+"\n";
                source += "#DEFINE    "+MOTOR_NAME+"B "+MOTOR_B+"\n";
                source += "#DEFINE    "+MOTOR_NAME+"C "+MOTOR_C+"\n";
                source += "#DEFINE    "+MOTOR_NAME+"D "+MOTOR_D+"\n";
                source += "#DEFINE    "+MOTOR_NAME+"A_TRIS "+MOTOR_A+"_TRIS\n";
                source += "#DEFINE    "+MOTOR_NAME+"B_TRIS "+MOTOR_B+"_TRIS\n";
                source += "#DEFINE    "+MOTOR_NAME+"C_TRIS "+MOTOR_C+"_TRIS\n";
                source += "#DEFINE    "+MOTOR_NAME+"D_TRIS "+MOTOR_D+"_TRIS\n\n";

                source += "//OUTPUT PIN STEPPER MOTOR\n";
                source += "BCF    "+MOTOR_NAME+"A_TRIS\n";
                source += "BCF    "+MOTOR_NAME+"B_TRIS\n";
                source += "BCF    "+MOTOR_NAME+"C_TRIS\n";
                source += "BCF    "+MOTOR_NAME+"D_TRIS\n";
                source += "BCF    "+MOTOR_NAME+"A\n";
                source += "BCF    "+MOTOR_NAME+"B\n";
                source += "BCF    "+MOTOR_NAME+"C\n";
                source += "BCF    "+MOTOR_NAME+"D\n";
            }
        }
        // Bank 0 is selected before the step labels, so code reached through them starts in bank
        // 0.
        source += "MOVLB 0\n";

        //***********x5 definicion de las labels ************************
        for (Integer i: getLabelIds()) source += "LABEL_" + i + ":\n";

        // Every LABEL_ name just emitted marks this same address, so a jump to any of them re-runs
        // the PWM and display writes below. PwmFrequency1 gets pwmFrequency, and W is loaded once
        // with pwmDutyCycle.
        for(int i = 1 ; i <= 10 ; i++){
            if(IoBlockProgrammingFragment.enabledFlags[i-1]){
                source += "//initial PWM Duty cycle and Period\n";
                source += "MOVLW  "+ViewBlock.pwmFrequency+"//get PWM period\n";
                source += "MOVWF  PwmFrequency1//Set PWM period\n";
                source += "MOVLW  "+ViewBlock.pwmDutyCycle+"//get PWM Duty cycle\n";
                break;
            }
        }
        // The single W value loaded above is stored into each enabled channel's duty variable, so
        // all enabled channels share one duty cycle.
        for(int i = 1 ; i <= 10 ; i++){
            if(IoBlockProgrammingFragment.enabledFlags[i-1]){
                source += "MOVWF  Pwm"+i+"Duty1//Set PWM Duty cycle\n";
            }
        }

        // The initial LCD text is printed after the labels, so it is printed again on each jump
        // back to a LABEL_.
        if (InitStepBlockView.lcd16x2Enabled) {
            source += new LcdCodeGenerator().generatePrint(ViewBlock.lcdText, "", false);
        }

        if (InitStepBlockView.lcdI2cEnabled) {
            source += new LcdI2cCodeGenerator().buildText(ViewBlock.lcdI2cText, "", false);
        }

        // counter numbers the clients in list order: with client ids [3, 7], temp3 gets 0 and
        // temp7 gets 1.
        int counter = 0;
        //***********x5 definicion para el Serveur Check ************************
        // FIll ServerCheck
        source += "CLRF   InitStepServerCheck\n";
        for (Integer i: getClientIds()){
            source += "MOVLW  "+counter+"\n";
            source += "MOVWF  temp"+i+"\n";
            counter++;
        }


        //***********x6 definicion of the ServerChecking ************************
        // Tag All the points
        for (Integer i: getClientIds()){ source += "CHECK_CLIENT" + i + ":\n";}

        // CPFSEQ skips the GOTO only when temp equals W, the current InitStepServerCheck. With
        // clients [3, 7], the first pass matches temp3 = 0, raises the counter to 1 and jumps to
        // LABEL_3. The next pass matches temp7 and goes to LABEL_7. With the counter at 2 nothing
        // matches, so execution falls through to the reset.
        source += "MOVF   InitStepServerCheck, w\n";
        //***********x7 definicion de los clientes los clientes ************************
        for (Integer i: getClientIds()){
            source += "CPFSEQ   temp"+ i + "\n";
            source += "GOTO NEXTPOS00" + i + "\n";
            source += "INCF   InitStepServerCheck,f\n";
            source += "GOTO   LABEL_" + i + "\n";
            source += "NEXTPOS00" + i + ":\n";
        }
        // RESET the grafcet when all the positions are true
        source += "CLRF   InitStepServerCheck\n";

        // All CHECK_CLIENT labels mark one address, so the first of these GOTOs is the one taken,
        // and control returns to the check with the counter at zero.
        for (Integer i: getClientIds()){ source += "GOTO   CHECK_CLIENT" + i + "\n";}

        //***********x8 definicion de las transiciones ************************
        for (Integer i: getClientIds()){ source += "RESET_PREVIOUS_STEP" + i + ":\n";}
        // Going back one step decrements the counter and repeats the same comparison: after
        // LABEL_7 set it to 2, it drops to 1, matches temp7, is raised to 2 again and jumps to
        // TRANSITION_IS_DONE7.
        source += "DECF   InitStepServerCheck,f\n";
        source += "MOVF   InitStepServerCheck, w\n";
        for (Integer i: getClientIds()){
            source += "CPFSEQ   temp"+ i + "\n";
            source += "GOTO NEXTPOS10" + i + "\n";
            source += "INCF   InitStepServerCheck,f\n";
            source += "GOTO   TRANSITION_IS_DONE" + i + "\n";
            source += "NEXTPOS10" + i + ":\n";
        }
    }

    /**
     * Returns the text built by the constructor; calling it repeatedly returns the same string.
     */
    public String getSource(){
        return source;
    }

    /**
     * Both getters return fresh copies, so callers can change the result without touching the
     * lists the constructor took from the view.
     */
    public List<Integer> getLabelIds() { return new ArrayList<>(labelIds);}
    public List<Integer> getClientIds() { return new ArrayList<>(clientIds);}
}
