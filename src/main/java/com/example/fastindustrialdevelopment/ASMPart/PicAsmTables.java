/*
 * Holds the lookup tables an assembler needs: 16-character binary instruction templates keyed by
 * mnemonic, one-bit operand flag values, register addresses, named bit positions and full
 * configuration byte values. Every table is a public static LinkedHashMap from String to String,
 * so lookups are case-sensitive and iteration follows first insertion. The maps start empty and
 * are filled only when the constructor runs, with one private init method per map;
 * deviceIdAddresses is filled inside the configuration step. A second construction repeats the
 * same puts and leaves every map's contents and order as they were. Values are text throughout:
 * binary templates with letter placeholders, decimal bit numbers, or hex addresses with a 0X
 * prefix.
 */
package com.example.fastindustrialdevelopment.ASMPart;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The constructor is the only code here that fills the static maps, so one new PicAsmTables() must
 * run before any code reads them; until then every get returns null because each map is still
 * empty. The created object holds no state of its own and can be dropped once the tables are
 * filled.
 */
public class PicAsmTables {

    // Byte Operations
    public static final Map<String, String> byteOpcodes = new LinkedHashMap<>();

    // Bit operations opcodes
    public static final Map<String, String> bitOpcodes = new LinkedHashMap<>();

    // MOVFF operation
    public static final Map<String, String> doubleWordOpcodes = new LinkedHashMap<>();

    // Branch and control operations
    public static final Map<String, String> branchOpcodes = new LinkedHashMap<>();

    // Immediate Literal Operations
    public static final Map<String, String> literalOpcodes = new LinkedHashMap<>();

    // Table Read and Write Operations
    public static final Map<String, String> tableOpcodes = new LinkedHashMap<>();

    //CONFIG BITS
    public static final Map<String, String> configBits = new LinkedHashMap<>();

    //Device ID ADDress
    public static final Map<String, String> deviceIdAddresses = new LinkedHashMap<>();

    //SFR Addresses for verification
    public static final Map<String, String> sfrAddresses = new LinkedHashMap<>();

    // Register bit positions
    public static final Map<String, String> registerBitPositions = new LinkedHashMap<>();

    // Operand flags

    public static final Map<String, String> operandFlags = new LinkedHashMap<>();

    /**
     * Calls each init method once per construction. No init method reads another map, so this
     * order only decides when each map stops being empty, not what any map ends up holding.
     */
    public PicAsmTables(){

        initBitOpcodes();

        initByteOpcodes();

        initDoubleWordOpcodes();

        initBranchOpcodes();

        initLiteralOpcodes();

        initTableOpcodes();

        initOperandFlags();

        initSfrAddresses();

        initBytePositions();

        // initConfigBits also fills deviceIdAddresses, so moving or dropping this call changes two
        // maps, not one.
        initConfigBits();

    }

    /**
     * Puts bit names section by section, each section comment naming the register whose bits
     * follow. A put with a key that already exists replaces its value but keeps the key at its
     * first place in iteration order, so names repeated by later sections stay where they first
     * appeared. A position a section leaves unnamed simply has no key.
     */
    private void initBytePositions(){
        // REGISTER BIT POSITION

        // INTCON
        registerBitPositions.put("GIE", "7");       // Global Interrupt Enable bit
        // GIEH shares bit 7 with GIE, so both keys give the same position and the same mask, 0x80;
        // two names for one bit are stored as two keys with equal values.
        registerBitPositions.put("GIEH", "7");      // Global Interrupt Enable High bit
        registerBitPositions.put("PEIE", "6");      // Peripheral Interrupt Enable bit
        // GIEL is a second key for bit 6 alongside PEIE, both resolving to mask 0x40.
        registerBitPositions.put("GIEL", "6");      // Global Interrupt Enable Low bit
        registerBitPositions.put("TMR0IE", "5");    // TMR0 Overflow Interrupt Enable bit
        registerBitPositions.put("INT0IE", "4");    // External Interrupt Enable bit
        registerBitPositions.put("RBIE", "3");      // Port B Overflow Interrupt Enable bit
        registerBitPositions.put("TMR0IF", "2");    // TMR0 Overflow Interrupt Flag bit
        registerBitPositions.put("INT0IF", "1");    // External Interrupt Flag bit
        registerBitPositions.put("RBIF", "0");      // Port B Overflow Interrupt Flag bit

        // INTCON2
        registerBitPositions.put("RBPU", "7");      // PORTB Pull-up Enable bit
        registerBitPositions.put("INTEDG0", "6");   // External Interrupt 0 Edge Select bit
        registerBitPositions.put("INTDG1", "5");    // External Interrupt 1 Edge Select bit
        registerBitPositions.put("INTDG2", "4");    // External Interrupt 2 Edge Select bit
        registerBitPositions.put("INTDG3", "3");    // External Interrupt 3 Edge Select bit
        registerBitPositions.put("TMR0IP", "2");    // TMR0 Overflow Interrupt Priority bit
        registerBitPositions.put("INT3IP", "1");    // External Interrupt 3 Priority bit
        registerBitPositions.put("RBIP", "0");      // Port B Interrupt Priority bit

        // INTCON3
        registerBitPositions.put("INT2IP", "7");    // External Interrupt 2 Priority bit
        registerBitPositions.put("INT1IP", "6");    // External Interrupt 1 Priority bit
        registerBitPositions.put("INT3IE", "5");    // External Interrupt 3 Enable bit
        registerBitPositions.put("INT2IE", "4");    // External Interrupt 2 Enable bit
        registerBitPositions.put("INT1IE", "3");    // External Interrupt 1 Enable bit
        registerBitPositions.put("INT3IF", "2");    // External Interrupt 3 Flag bit
        registerBitPositions.put("INT2IF", "1");    // External Interrupt 2 Flag bit
        registerBitPositions.put("INT1IF", "0");    // External Interrupt 1 Flag bit

        // STATUS
        registerBitPositions.put("N", "4");         // Negative bit
        // The STATUS keys cover positions 4 down to 0. A bit operation on Z fills the three b
        // characters with 010 from the value 2.
        registerBitPositions.put("OV", "3");        // Overflow bit
        registerBitPositions.put("Z", "2");         // Zero bit
        registerBitPositions.put("DC", "1");        // Digit Carry/Borrow bit
        registerBitPositions.put("C", "0");         // Carry/Borrow bit

        // T0CON
        registerBitPositions.put("TMR0ON", "7");    // Timer0 On/Off Control bit
        registerBitPositions.put("T08BIT", "6");    // Timer0 8-Bit/16-Bit Control bit
        registerBitPositions.put("T0CS", "5");      // Timer0 Clock Source Select bit
        registerBitPositions.put("T0SE", "4");      // Timer0 Source Edge Select bit
        registerBitPositions.put("PSA", "3");       // Timer0 Prescaler Assignment bit
        // T0PS2 to T0PS0 form one three-bit field at positions 2 to 0, and each key gives only its
        // own bit. Writing a field value of 5, binary 101, means setting T0PS2 and T0PS0 and
        // clearing T0PS1.
        registerBitPositions.put("T0PS2", "2");     // Timer0 Prescaler Select bits
        registerBitPositions.put("T0PS1", "1");     // Timer0 Prescaler Select bits
        registerBitPositions.put("T0PS0", "0");     // Timer0 Prescaler Select bits

        // OSCCON
        registerBitPositions.put("IDLEN", "7");     // Idle Enable bit
        // IRCF2 to IRCF0 span positions 6 to 4; the lowest key, IRCF0, gives 4, so a field value v
        // lands at v << 4, and v = 3 becomes 0x30.
        registerBitPositions.put("IRCF2", "6");     // Internal Oscillator Frequency Select bit
        registerBitPositions.put("IRCF1", "5");     // Internal Oscillator Frequency Select bit
        registerBitPositions.put("IRCF0", "4");     // Internal Oscillator Frequency Select bit
        registerBitPositions.put("OSTS", "3");      // Oscillator Start-up Time-out Status bit
        registerBitPositions.put("HFIOFS", "2");    // Internal Oscillator Stable bit
        registerBitPositions.put("SCS1", "1");      // System Clock Select bit
        registerBitPositions.put("SCS0", "0");      // System Clock Select bit

        // IPR5
        registerBitPositions.put("TMR7GIP", "7");   // Timer7 Gate Interrupt Priority bit
        registerBitPositions.put("TMR12IP", "6");   // Timer12 Interrupt Priority bit
        registerBitPositions.put("TMR10IP", "5");   // Timer10 Interrupt Priority bit
        registerBitPositions.put("TMR8IP", "4");    // Timer8 Interrupt Priority bit
        registerBitPositions.put("TMR7IP", "3");    // Timer7 Interrupt Priority bit
        registerBitPositions.put("TMR6IP", "2");    // Timer6 Interrupt Priority bit
        registerBitPositions.put("TMR5IP", "1");    // Timer5 Interrupt Priority bit
        registerBitPositions.put("TMR4IP", "0");    // Timer4 Interrupt Priority bit

        // WDTCON
        registerBitPositions.put("REGSLP", "7");    // On-Chip Regulator Sleep bit
        // WDTCON has no key at positions 6 or 3, so only the listed names resolve; a lookup for
        // any other name of this register returns null.
        registerBitPositions.put("ULPLVL", "5");    // Ultra Low-Power Wake-up Internal Reference Voltage
        registerBitPositions.put("SRETEN", "4");    // Software Control Ultra Low-Power Retention bit
        registerBitPositions.put("ULPEN", "2");     // Ultra Low-Power Wake-up Enable bit
        registerBitPositions.put("ULPSINK", "1");   // Ultra Low-Power Wake-up Current Sink bit
        registerBitPositions.put("SWDTEN", "0");    // Software Controlled Watchdog Timer Enable bit

        // RCON
        registerBitPositions.put("IPEN", "7");      // Interrupt Priority Enable bit
        registerBitPositions.put("SBOREN", "6");    // BOR Software Enable bit
        registerBitPositions.put("CM", "5");        // Configuration Word Mismatch Flag bit
        registerBitPositions.put("RI", "4");        // RESET Instruction Flag bit
        registerBitPositions.put("TO", "3");        // Watchdog Timer Time-out Flag bit
        registerBitPositions.put("PD", "2");        // Power-down Detection Flag bit
        registerBitPositions.put("POR", "1");       // Power-on Reset Status bit
        registerBitPositions.put("BOR", "0");       // Brown-out Reset Status bit

        // T1CON
        registerBitPositions.put("TMR1CS1", "7");   // Timer1 Clock Source Select bit
        registerBitPositions.put("TMR1CS0", "6");   // Timer1 Clock Source Select bit
        registerBitPositions.put("T1CKPS1", "5");   // Timer1 Input Clock Prescale Select bit
        registerBitPositions.put("T1CKPS0", "4");   // Timer1 Input Clock Prescale Select bits
        // SOSCEN is first inserted here with 3; the T3CON, T5CON and T7CON sections put the same
        // key and value again, which leaves the map unchanged and the key at this position.
        registerBitPositions.put("SOSCEN", "3");    // Secondary Oscillator Enable bit
        registerBitPositions.put("T1SYNC", "2");    // Timer1 External Clock Input Synchronization Select bit
        // RD16 is also put again by the T3CON, T5CON and T7CON sections, each time with 1, so this
        // first entry is the one that stays.
        registerBitPositions.put("RD16", "1");      // 16-Bit Read/Write Mode Enable bit
        registerBitPositions.put("TMR1ON", "0");    // Timer1 On bit

        // T2CON
        registerBitPositions.put("T2OUTPS3", "6");  // Timer2 Output Postscale Select bits
        // T2CON's named bits start at 6 because the four T2OUTPS keys sit at positions 6 to 3;
        // position 7 has no key.
        registerBitPositions.put("T2OUTPS2", "5");  // Timer2 Output Postscale Select bits
        registerBitPositions.put("T2OUTPS1", "4");  // Timer2 Output Postscale Select bits
        registerBitPositions.put("T2OUTPS0", "3");  // Timer2 Output Postscale Select bits
        registerBitPositions.put("TMR2ON", "2");    // Timer2 On bit
        registerBitPositions.put("T2CKPS1", "1");   // Timer2 Clock Prescale Select bits
        registerBitPositions.put("T2CKPS0", "0");   // Timer2 Clock Prescale Select bits

        // SSP1STAT
        registerBitPositions.put("SMP", "7");

        // These one-letter keys share one namespace with every other bit name in the map, so any
        // later section using the same key would replace its value.
        registerBitPositions.put("CKE", "6");

        registerBitPositions.put("D", "5");

        registerBitPositions.put("P", "4");

        registerBitPositions.put("S", "3");

        registerBitPositions.put("R", "2");

        registerBitPositions.put("UA", "1");

        registerBitPositions.put("BF", "0");

        // SSP1CON1
        registerBitPositions.put("WCOL", "7");

        registerBitPositions.put("SSPOV", "6");

        registerBitPositions.put("SSPEN", "5");

        registerBitPositions.put("CKP", "4");

        registerBitPositions.put("SSPM3", "3");

        registerBitPositions.put("SSPM2", "2");

        registerBitPositions.put("SSPM1", "1");

        registerBitPositions.put("SSPM0", "0");

        //SSP1CON2
        registerBitPositions.put("GCEN", "7");

        registerBitPositions.put("ACKSTAT", "6");

        registerBitPositions.put("ACKDT", "5");

        registerBitPositions.put("ACKEN", "4");

        registerBitPositions.put("RCEN", "3");

        registerBitPositions.put("PEN", "2");

        registerBitPositions.put("RSEN", "1");

        registerBitPositions.put("SEN", "0");

        //ADCON0
        registerBitPositions.put("CHS4", "6");

        registerBitPositions.put("CHS3", "5");

        registerBitPositions.put("CHS2", "4");

        registerBitPositions.put("CHS1", "3");

        registerBitPositions.put("CHS0", "2");

        // GO and DONE are two keys for the same position, both 1, so either gives mask 0x02.
        registerBitPositions.put("GO", "1");

        registerBitPositions.put("DONE", "1");

        // ADCON0's listed keys stop at 6; position 7 has no key, and CHS4 to CHS0 cover 6 to 2.
        registerBitPositions.put("ADON", "0");

        //ADCON1
        registerBitPositions.put("TRIGSEL1", "7");

        registerBitPositions.put("TRIGSEL0", "6");

        registerBitPositions.put("VCFG1", "5");

        registerBitPositions.put("VCFG0", "4");

        registerBitPositions.put("VNCFG", "3");

        registerBitPositions.put("CHSN2", "2");

        registerBitPositions.put("CHSN1", "1");

        registerBitPositions.put("CHSN0", "0");

        // ADCON2
        registerBitPositions.put("ADFM", "7");

        // ADCON2 has no key at position 6; the list jumps from ADFM at 7 to ACQT2 at 5.
        registerBitPositions.put("ACQT2", "5");

        registerBitPositions.put("ACQT1", "4");

        registerBitPositions.put("ACQT0", "3");

        registerBitPositions.put("ADCS2", "2");

        registerBitPositions.put("ADCS1", "1");

        registerBitPositions.put("ADCS0", "0");

        // ECCP1AS
        registerBitPositions.put("ECCP1ASE","7");
        registerBitPositions.put("ECCP1A2","6");
        registerBitPositions.put("ECCP1AS1","5");
        registerBitPositions.put("ECCP1AS0","4");
        registerBitPositions.put("PSS1AC1","3");
        registerBitPositions.put("PSS1AC0","2");
        registerBitPositions.put("PSS1BD1","1");
        registerBitPositions.put("PSS1BD0","0");

        // CCP1CON
        registerBitPositions.put("P1RSEN","7");
        registerBitPositions.put("P1DC6","6");
        registerBitPositions.put("P1DC5","5");
        registerBitPositions.put("P1DC4","4");
        registerBitPositions.put("P1DC3","3");
        registerBitPositions.put("P1DC2","2");
        registerBitPositions.put("P1DC1","1");
        registerBitPositions.put("P1DC0","0");
        // The CCP1CON section starts again at 7 here, so P1M1 and P1RSEN both give 7 and P1DC6 and
        // P1M0 both give 6. The map stores no register, so the value alone does not tell which
        // register the bit belongs to.
        registerBitPositions.put("P1M1","7");
        registerBitPositions.put("P1M0","6");
        registerBitPositions.put("DC1B1","5");
        registerBitPositions.put("DC1B0","4");
        registerBitPositions.put("CCP1M3","3");
        registerBitPositions.put("CCP1M2","2");
        registerBitPositions.put("CCP1M1","1");
        registerBitPositions.put("CCP1M0","0");

        // PIR5
        registerBitPositions.put("TMR7GIF", "7");

        // The PIR5, PIE5 and IPR5 sections use the same position for matching names; TMR12IF,
        // TMR12IE and TMR12IP are all 6, and TMR4IF, TMR4IE and TMR4IP are all 0.
        registerBitPositions.put("TMR12IF", "6");

        registerBitPositions.put("TMR10IF", "5");

        registerBitPositions.put("TMR8IF", "4");

        registerBitPositions.put("TMR7IF", "3");

        registerBitPositions.put("TMR6IF", "2");

        registerBitPositions.put("TMR5IF", "1");

        registerBitPositions.put("TMR4IF", "0");

        //PIE5
        registerBitPositions.put("TMR7GIE", "7");

        registerBitPositions.put("TMR12IE", "6");

        registerBitPositions.put("TMR10IE", "5");

        registerBitPositions.put("TMR8IE", "4");

        registerBitPositions.put("TMR7IE", "3");

        registerBitPositions.put("TMR6IE", "2");

        registerBitPositions.put("TMR5IE", "1");

        registerBitPositions.put("TMR4IE", "0");

        //IPR4
        registerBitPositions.put("CCP10IP", "7");

        // In the IPR4, PIR4 and PIE4 sections the number in the name and the position differ by
        // three: CCP10 keys give 7, CCP9 keys give 6, down to CCP3 keys at 0.
        registerBitPositions.put("CCP9IP", "6");

        registerBitPositions.put("CCP8IP", "5");

        registerBitPositions.put("CCP7IP", "4");

        registerBitPositions.put("CCP6IP", "3");

        registerBitPositions.put("CCP5IP", "2");

        registerBitPositions.put("CCP4IP", "1");

        registerBitPositions.put("CCP3IP", "0");

        //PIR4
        registerBitPositions.put("CCP10IF", "7");

        registerBitPositions.put("CCP9IF", "6");

        registerBitPositions.put("CCP8IF", "5");

        registerBitPositions.put("CCP7IF", "4");

        registerBitPositions.put("CCP6IF", "3");

        registerBitPositions.put("CCP5IF", "2");

        registerBitPositions.put("CCP4IF", "1");

        registerBitPositions.put("CCP3IF", "0");

        //PIE4
        registerBitPositions.put("CCP10IE", "7");

        registerBitPositions.put("CCP9IE", "6");

        registerBitPositions.put("CCP8IE", "5");

        registerBitPositions.put("CCP7IE", "4");

        registerBitPositions.put("CCP6IE", "3");

        registerBitPositions.put("CCP5IE", "2");

        registerBitPositions.put("CCP4IE", "1");

        registerBitPositions.put("CCP3IE", "0");

        //CVRCON
        registerBitPositions.put("CVREN", "7");

        registerBitPositions.put("CVROE", "6");

        registerBitPositions.put("CVRSS", "5");

        // CVR4 to CVR0 cover positions 4 to 0, so a five-bit field value of 20, binary 10100,
        // means setting CVR4 and CVR2 and clearing the other three.
        registerBitPositions.put("CVR4", "4");

        registerBitPositions.put("CVR3", "3");

        registerBitPositions.put("CVR2", "2");

        registerBitPositions.put("CVR1", "1");

        registerBitPositions.put("CVR0", "0");

        //CMSTAT
        registerBitPositions.put("CMP3OUT", "7");

        registerBitPositions.put("CMP2OUT", "6");

        // CMSTAT names only positions 7 to 5; lower bits of that register have no key.
        registerBitPositions.put("CMP1OUT", "5");

        //T3CON bits
        registerBitPositions.put("TMR3CS1", "7");

        registerBitPositions.put("TMR3CS0", "6");

        registerBitPositions.put("T3CKPS1", "5");

        registerBitPositions.put("T3CKPS0", "4");

        // Same key and value as the T1CON entry, so this put changes nothing.
        registerBitPositions.put("SOSCEN", "3");

        registerBitPositions.put("T3SYNC", "2");

        // RD16 again with 1, leaving the T1CON entry as it was.
        registerBitPositions.put("RD16", "1");

        registerBitPositions.put("TMR3ON", "0");

        //T3GCON bits
        registerBitPositions.put("TMR3GE", "7");

        registerBitPositions.put("T3GPOL", "6");

        registerBitPositions.put("T3GTM", "5");

        registerBitPositions.put("T3GSPM", "4");

        registerBitPositions.put("T3GGO", "3");

        // T3DONE shares position 3 with T3GGO, one bit under two keys.
        registerBitPositions.put("T3DONE", "3");

        registerBitPositions.put("T3GVAL", "2");

        registerBitPositions.put("T3GSS1", "1");

        registerBitPositions.put("T3GSS0", "0");

        //TXSTA1 bits
        registerBitPositions.put("CSRC", "7");

        registerBitPositions.put("TX9", "6");

        registerBitPositions.put("TXEN", "5");

        registerBitPositions.put("SYNC", "4");

        registerBitPositions.put("SENDB", "3");

        registerBitPositions.put("BRGH", "2");

        registerBitPositions.put("TMRT", "1");

        registerBitPositions.put("TX9D", "0");

        //RCSTA1 bits
        registerBitPositions.put("SPEN", "7");

        registerBitPositions.put("RX9", "6");

        registerBitPositions.put("SREN", "5");

        registerBitPositions.put("CREN", "4");

        registerBitPositions.put("ADDEN", "3");

        registerBitPositions.put("FERR", "2");

        registerBitPositions.put("OERR", "1");

        registerBitPositions.put("RX9D", "0");

        //T1GCON bits
        registerBitPositions.put("TMR1GE", "7");

        registerBitPositions.put("T1GPOL", "6");

        registerBitPositions.put("T1GTM", "5");

        registerBitPositions.put("T1GSPM", "4");

        registerBitPositions.put("T1GGO", "3");

        // T1DONE shares position 3 with T1GGO, the same pairing as in T3GCON.
        registerBitPositions.put("T1DONE", "3");

        registerBitPositions.put("T1GVAL", "2");

        registerBitPositions.put("T1GSS1", "1");

        registerBitPositions.put("T1GSS0", "0");

        //IPR6
        registerBitPositions.put("EEIP", "4");

        // IPR6 has keys only at 4, 2, 1 and 0; positions 7 to 5 and 3 have none.
        registerBitPositions.put("CMP3IP", "2");

        registerBitPositions.put("CMP2IP", "1");

        registerBitPositions.put("CMP1IP", "0");

        //HLVDCON
        registerBitPositions.put("VDIRMAG", "7");

        registerBitPositions.put("BGVST", "6");

        registerBitPositions.put("IRVST", "5");

        registerBitPositions.put("HLVDEN", "4");

        // HLVDL3 to HLVDL0 cover positions 3 to 0, a four-bit field where each key gives one bit.
        registerBitPositions.put("HLVDL3", "3");

        registerBitPositions.put("HLVDL2", "2");

        registerBitPositions.put("HLVDL1", "1");

        registerBitPositions.put("HLVDL0", "0");

        //PSPCON
        registerBitPositions.put("IBF", "7");

        registerBitPositions.put("OBF", "6");

        registerBitPositions.put("IBOV", "5");

        registerBitPositions.put("PSPMODE", "4");

        //PIR6
        registerBitPositions.put("EEIF", "4");

        registerBitPositions.put("CMP3IF", "2");

        registerBitPositions.put("CMP2IF", "1");

        registerBitPositions.put("CMP1IF", "0");

        //IPR3
        registerBitPositions.put("TMR5GIP", "7");

        // Position 6 has no key in the IPR3, PIR3 or PIE3 sections; RC2 keys sit at 5 in all
        // three.
        registerBitPositions.put("RC2IP", "5");

        registerBitPositions.put("TX2IP", "4");

        registerBitPositions.put("CTMUIP", "3");

        registerBitPositions.put("CCP2IP", "2");

        registerBitPositions.put("CCP1IP", "1");

        registerBitPositions.put("RTCCIP", "0");

        //PIR3
        registerBitPositions.put("TMR5GIF", "7");

        registerBitPositions.put("RC2IF", "5");

        registerBitPositions.put("TX2IF", "4");

        registerBitPositions.put("CTMUIF", "3");

        registerBitPositions.put("CCP2IF", "2");

        registerBitPositions.put("CCP1IF", "1");

        registerBitPositions.put("RTCCIF", "0");

        //PIE3
        registerBitPositions.put("TMR5GIE", "7");

        registerBitPositions.put("RC2IE", "5");

        registerBitPositions.put("TX2IE", "4");

        registerBitPositions.put("CTMUIE", "3");

        registerBitPositions.put("CCP2IE", "2");

        registerBitPositions.put("CCP1IE", "1");

        registerBitPositions.put("RTCCIE", "0");

        //IPR2
        registerBitPositions.put("OSCFIP", "7");

        // Likewise the IPR2, PIR2 and PIE2 sections skip position 6, and each matching name shares
        // a position across the three, such as TMR3G keys at 0.
        registerBitPositions.put("SSP2IP", "5");

        registerBitPositions.put("BCL2IP", "4");

        registerBitPositions.put("BCL1IP", "3");

        registerBitPositions.put("HLVDIP", "2");

        registerBitPositions.put("TMR3IP", "1");

        registerBitPositions.put("TMR3GIP", "0");

        //PIR2
        registerBitPositions.put("OSCFIF", "7");

        registerBitPositions.put("SSP2IF", "5");

        registerBitPositions.put("BCL2IF", "4");

        registerBitPositions.put("BCL1IF", "3");

        registerBitPositions.put("HLVDIF", "2");

        registerBitPositions.put("TMR3IF", "1");

        registerBitPositions.put("TMR3GIF", "0");

        //PIE2
        registerBitPositions.put("OSCFIE", "7");

        registerBitPositions.put("SSP2IE", "5");

        registerBitPositions.put("BCL2IE", "4");

        registerBitPositions.put("BCL1IE", "3");

        registerBitPositions.put("HLVDIE", "2");

        registerBitPositions.put("TMR3IE", "1");

        registerBitPositions.put("TMR3GIE", "0");

        //IPR1
        registerBitPositions.put("PSPIP", "7");

        // IPR1, PIR1 and PIE1 fill all eight positions with matching names, for example ADIP, ADIF
        // and ADIE all at 6.
        registerBitPositions.put("ADIP", "6");

        registerBitPositions.put("RC1IP", "5");

        registerBitPositions.put("TX1IP", "4");

        registerBitPositions.put("SSP1IP", "3");

        registerBitPositions.put("TMR1GIP", "2");

        registerBitPositions.put("TMR2IP", "1");

        registerBitPositions.put("TMR1IP", "0");

        //PIR1
        registerBitPositions.put("PSPIF", "7");

        registerBitPositions.put("ADIF", "6");

        registerBitPositions.put("RC1IF", "5");

        registerBitPositions.put("TX1IF", "4");

        registerBitPositions.put("SSP1IF", "3");

        registerBitPositions.put("TMR1GIF", "2");

        registerBitPositions.put("TMR2IF", "1");

        registerBitPositions.put("TMR1IF", "0");

        //PIE1
        registerBitPositions.put("PSPIE", "7");

        registerBitPositions.put("ADIE", "6");

        registerBitPositions.put("RC1IE", "5");

        registerBitPositions.put("TX1IE", "4");

        registerBitPositions.put("SSP1IE", "3");

        registerBitPositions.put("TMR1GIE", "2");

        registerBitPositions.put("TMR2IE", "1");

        registerBitPositions.put("TMR1IE", "0");

        //PSTR1CON
        registerBitPositions.put("CMPL1", "7");

        registerBitPositions.put("CMPL0", "6");

        // PSTR1CON has no key at position 5.
        registerBitPositions.put("STRSYNC", "4");

        registerBitPositions.put("STRD", "3");

        registerBitPositions.put("STRC", "2");

        registerBitPositions.put("STRB", "1");

        registerBitPositions.put("STRA", "0");

        //OSCTUNE
        registerBitPositions.put("INTSRC", "7");

        registerBitPositions.put("PLLEN", "6");

        // The six TUN keys cover positions 5 to 0 of OSCTUNE.
        registerBitPositions.put("TUN5", "5");

        registerBitPositions.put("TUN4", "4");

        registerBitPositions.put("TUN3", "3");

        registerBitPositions.put("TUN2", "2");

        registerBitPositions.put("TUN1", "1");

        registerBitPositions.put("TUN0", "0");

        //TRISG
        registerBitPositions.put("TRISG4", "4");

        // In the TRIS, LAT and port sections the digit ending each key equals its position, so
        // TRISC5 gives 5, LATB0 gives 0 and RA7 gives 7.
        registerBitPositions.put("TRISG3", "3");

        registerBitPositions.put("TRISG2", "2");

        registerBitPositions.put("TRISG1", "1");

        registerBitPositions.put("TRISG0", "0");

        //TRISF
        registerBitPositions.put("TRISF7", "7");

        registerBitPositions.put("TRISF6", "6");

        registerBitPositions.put("TRISF5", "5");

        registerBitPositions.put("TRISF4", "4");

        registerBitPositions.put("TRISF3", "3");

        registerBitPositions.put("TRISF2", "2");

        // TRISF lists no key ending in 0, so its section stops at 1, as LATF and PORTF do later.
        registerBitPositions.put("TRISF1", "1");

        //TRISE

        registerBitPositions.put("TRISE7", "7");

        registerBitPositions.put("TRISE6", "6");

        registerBitPositions.put("TRISE5", "5");

        registerBitPositions.put("TRISE4", "4");

        registerBitPositions.put("TRISE3", "3");

        registerBitPositions.put("TRISE2", "2");

        // TRISE also stops at 1, while LATE and PORTE below include a 0 key.
        registerBitPositions.put("TRISE1", "1");

        //TRISD
        registerBitPositions.put("TRISD7", "7");

        registerBitPositions.put("TRISD6", "6");

        registerBitPositions.put("TRISD5", "5");

        registerBitPositions.put("TRISD4", "4");

        registerBitPositions.put("TRISD3", "3");

        registerBitPositions.put("TRISD2", "2");

        registerBitPositions.put("TRISD1", "1");

        registerBitPositions.put("TRISD0", "0");

        //TRISC
        registerBitPositions.put("TRISC7", "7");

        registerBitPositions.put("TRISC6", "6");

        registerBitPositions.put("TRISC5", "5");

        registerBitPositions.put("TRISC4", "4");

        registerBitPositions.put("TRISC3", "3");

        registerBitPositions.put("TRISC2", "2");

        registerBitPositions.put("TRISC1", "1");

        registerBitPositions.put("TRISC0", "0");

        //TRISB
        registerBitPositions.put("TRISB7", "7");

        registerBitPositions.put("TRISB6", "6");

        registerBitPositions.put("TRISB5", "5");

        registerBitPositions.put("TRISB4", "4");

        registerBitPositions.put("TRISB3", "3");

        registerBitPositions.put("TRISB2", "2");

        registerBitPositions.put("TRISB1", "1");

        registerBitPositions.put("TRISB0", "0");

        //TRISA
        registerBitPositions.put("TRISA7", "7");

        registerBitPositions.put("TRISA6", "6");

        registerBitPositions.put("TRISA5", "5");

        registerBitPositions.put("TRISA4", "4");

        registerBitPositions.put("TRISA3", "3");

        registerBitPositions.put("TRISA2", "2");

        registerBitPositions.put("TRISA1", "1");

        registerBitPositions.put("TRISA0", "0");

        //LATG
        registerBitPositions.put("LATG4", "4");

        // LATG stops at 4, matching TRISG.
        registerBitPositions.put("LATG3", "3");

        registerBitPositions.put("LATG2", "2");

        registerBitPositions.put("LATG1", "1");

        registerBitPositions.put("LATG0", "0");

        //LATF
        registerBitPositions.put("LATF7", "7");

        registerBitPositions.put("LATF6", "6");

        registerBitPositions.put("LATF5", "5");

        registerBitPositions.put("LATF4", "4");

        registerBitPositions.put("LATF3", "3");

        registerBitPositions.put("LATF2", "2");

        registerBitPositions.put("LATF1", "1");

        //LATE
        registerBitPositions.put("LATE7", "7");

        registerBitPositions.put("LATE6", "6");

        registerBitPositions.put("LATE5", "5");

        registerBitPositions.put("LATE4", "4");

        registerBitPositions.put("LATE3", "3");

        registerBitPositions.put("LATE2", "2");

        registerBitPositions.put("LATE1", "1");

        registerBitPositions.put("LATE0", "0");

        //LATD
        registerBitPositions.put("LATD7", "7");

        registerBitPositions.put("LATD6", "6");

        registerBitPositions.put("LATD5", "5");

        registerBitPositions.put("LATD4", "4");

        registerBitPositions.put("LATD3", "3");

        registerBitPositions.put("LATD2", "2");

        registerBitPositions.put("LATD1", "1");

        registerBitPositions.put("LATD0", "0");

        //LATC
        registerBitPositions.put("LATC7", "7");

        registerBitPositions.put("LATC6", "6");

        registerBitPositions.put("LATC5", "5");

        registerBitPositions.put("LATC4", "4");

        registerBitPositions.put("LATC3", "3");

        registerBitPositions.put("LATC2", "2");

        registerBitPositions.put("LATC1", "1");

        registerBitPositions.put("LATC0", "0");

        //LATB
        registerBitPositions.put("LATB7", "7");

        registerBitPositions.put("LATB6", "6");

        registerBitPositions.put("LATB5", "5");

        registerBitPositions.put("LATB4", "4");

        registerBitPositions.put("LATB3", "3");

        registerBitPositions.put("LATB2", "2");

        registerBitPositions.put("LATB1", "1");

        registerBitPositions.put("LATB0", "0");

        //LATA
        registerBitPositions.put("LATA7", "7");

        registerBitPositions.put("LATA6", "6");

        registerBitPositions.put("LATA5", "5");

        registerBitPositions.put("LATA4", "4");

        registerBitPositions.put("LATA3", "3");

        registerBitPositions.put("LATA2", "2");

        registerBitPositions.put("LATA1", "1");

        registerBitPositions.put("LATA0", "0");

        //PORTG
        registerBitPositions.put("RG5", "5");

        // The PORTG section starts at RG5 while TRISG and LATG stop at 4, so RG5 resolves and
        // TRISG5 or LATG5 do not.
        registerBitPositions.put("RG4", "4");

        registerBitPositions.put("RG3", "3");

        registerBitPositions.put("RG2", "2");

        registerBitPositions.put("RG1", "1");

        registerBitPositions.put("RG0", "0");

        //PORTF
        registerBitPositions.put("RF7", "7");

        registerBitPositions.put("RF6", "6");

        registerBitPositions.put("RF5", "5");

        registerBitPositions.put("RF4", "4");

        registerBitPositions.put("RF3", "3");

        registerBitPositions.put("RF2", "2");

        registerBitPositions.put("RF1", "1");

        //PORTE
        registerBitPositions.put("RE7", "7");

        registerBitPositions.put("RE6", "6");

        registerBitPositions.put("RE5", "5");

        registerBitPositions.put("RE4", "4");

        registerBitPositions.put("RE3", "3");

        registerBitPositions.put("RE2", "2");

        registerBitPositions.put("RE1", "1");

        registerBitPositions.put("RE0", "0");

        //PORTD
        registerBitPositions.put("RD7", "7");

        registerBitPositions.put("RD6", "6");

        registerBitPositions.put("RD5", "5");

        registerBitPositions.put("RD4", "4");

        registerBitPositions.put("RD3", "3");

        registerBitPositions.put("RD2", "2");

        registerBitPositions.put("RD1", "1");

        registerBitPositions.put("RD0", "0");

        //PORTC
        registerBitPositions.put("RC7", "7");

        registerBitPositions.put("RC6", "6");

        registerBitPositions.put("RC5", "5");

        registerBitPositions.put("RC4", "4");

        registerBitPositions.put("RC3", "3");

        registerBitPositions.put("RC2", "2");

        registerBitPositions.put("RC1", "1");

        registerBitPositions.put("RC0", "0");

        //PORTB
        registerBitPositions.put("RB7", "7");

        registerBitPositions.put("RB6", "6");

        registerBitPositions.put("RB5", "5");

        registerBitPositions.put("RB4", "4");

        registerBitPositions.put("RB3", "3");

        registerBitPositions.put("RB2", "2");

        registerBitPositions.put("RB1", "1");

        registerBitPositions.put("RB0", "0");

        //PORTA
        registerBitPositions.put("RA7", "7");

        registerBitPositions.put("RA6", "6");

        registerBitPositions.put("RA5", "5");

        registerBitPositions.put("RA4", "4");

        registerBitPositions.put("RA3", "3");

        registerBitPositions.put("RA2", "2");

        registerBitPositions.put("RA1", "1");

        registerBitPositions.put("RA0", "0");

        //EECON1
        registerBitPositions.put("EEPGD", "7");

        // EECON1 has no key at position 5.
        registerBitPositions.put("CFGS", "6");

        registerBitPositions.put("FREE", "4");

        registerBitPositions.put("WRERR", "3");

        registerBitPositions.put("WREN", "2");

        registerBitPositions.put("WR", "1");

        registerBitPositions.put("RD", "0");

        //T5CON
        registerBitPositions.put("TMR5CS1", "7");

        registerBitPositions.put("TMR5CS0", "6");

        registerBitPositions.put("T5CKPS1", "5");

        registerBitPositions.put("T5CKPS0", "4");

        // SOSCEN again with 3; nothing changes.
        registerBitPositions.put("SOSCEN", "3");

        registerBitPositions.put("T5SYNC", "2");

        // RD16 again with 1; nothing changes.
        registerBitPositions.put("RD16", "1");

        registerBitPositions.put("TMR5ON", "0");

        //T5GCON
        registerBitPositions.put("TMR5GE", "7");

        registerBitPositions.put("T5GPOL", "6");

        registerBitPositions.put("T5GTM", "5");

        registerBitPositions.put("T5GSPM", "4");

        registerBitPositions.put("T5GGO", "3");

        // T5DONE shares position 3 with T5GGO.
        registerBitPositions.put("T5DONE", "3");

        registerBitPositions.put("T5GVAL", "2");

        registerBitPositions.put("T5GSS1", "1");

        registerBitPositions.put("T5GSS0", "0");

        //CCP4CON
        registerBitPositions.put("DC4B1", "5");

        // In every CCPxCON section from 4 to 10 the DCxB pair sits at 5 and 4 and the four CCPxM
        // keys at 3 to 0; positions 7 and 6 have no key there.
        registerBitPositions.put("DC4B0", "4");

        registerBitPositions.put("CCP4M3", "3");

        registerBitPositions.put("CCP4M2", "2");

        registerBitPositions.put("CCP4M1", "1");

        registerBitPositions.put("CCP4M0", "0");

        //CCP5CON
        registerBitPositions.put("DC5B1", "5");

        registerBitPositions.put("DC5B0", "4");

        registerBitPositions.put("CCP5M3", "3");

        registerBitPositions.put("CCP5M2", "2");

        registerBitPositions.put("CCP5M1", "1");

        registerBitPositions.put("CCP5M0", "0");

        //CCP6CON
        registerBitPositions.put("DC6B1", "5");

        registerBitPositions.put("DC6B0", "4");

        registerBitPositions.put("CCP6M3", "3");

        registerBitPositions.put("CCP6M2", "2");

        registerBitPositions.put("CCP6M1", "1");

        registerBitPositions.put("CCP6M0", "0");

        //CCP7CON
        registerBitPositions.put("DC7B1", "5");

        registerBitPositions.put("DC7B0", "4");

        registerBitPositions.put("CCP7M3", "3");

        registerBitPositions.put("CCP7M2", "2");

        registerBitPositions.put("CCP7M1", "1");

        registerBitPositions.put("CCP7M0", "0");

        //T4CON
        registerBitPositions.put("T4OUTPS3", "6");

        // T4CON follows the T2CON layout: four OUTPS keys at 6 to 3, the ON key at 2 and two CKPS
        // keys at 1 and 0.
        registerBitPositions.put("T4OUTPS2", "5");

        registerBitPositions.put("T4OUTPS1", "4");

        registerBitPositions.put("T4OUTPS0", "3");

        registerBitPositions.put("TMR4ON", "2");

        registerBitPositions.put("T4CKPS1", "1");

        registerBitPositions.put("T4CKPS0", "0");

        //BAUDCON1
        registerBitPositions.put("ABDOVF", "7");

        registerBitPositions.put("RCIDL", "6");

        registerBitPositions.put("RXDTP", "5");

        registerBitPositions.put("TXCKP", "4");

        registerBitPositions.put("BRG16", "3");

        // BAUDCON1 has no key at position 2.
        registerBitPositions.put("WUE", "1");

        registerBitPositions.put("ABDEN", "0");

        //OSCCON2
        registerBitPositions.put("SOSCRUN", "6");

        // OSCCON2 names only positions 6, 3, 1 and 0.
        registerBitPositions.put("SOSCGO", "3");

        registerBitPositions.put("MFIOFS", "1");

        registerBitPositions.put("MFIOSEL", "0");

        //PIE6
        registerBitPositions.put("EEIE", "4");

        registerBitPositions.put("CMP3IE", "2");

        registerBitPositions.put("CMP2IE", "1");

        registerBitPositions.put("CMP1IE", "0");

        //RTCCFG
        registerBitPositions.put("RTCEN", "7");

        registerBitPositions.put("RTCWREN", "5");

        registerBitPositions.put("RTCSYNC", "4");

        registerBitPositions.put("HALFSEC", "3");

        registerBitPositions.put("RTCOE", "2");

        registerBitPositions.put("RTCPTR1", "1");

        registerBitPositions.put("RTCPTR0", "0");

        //RTCCAL
        registerBitPositions.put("CAL7", "7");

        registerBitPositions.put("CAL6", "6");

        registerBitPositions.put("CAL5", "5");

        registerBitPositions.put("CAL4", "4");

        registerBitPositions.put("CAL3", "3");

        registerBitPositions.put("CAL2", "2");

        registerBitPositions.put("CAL1", "1");

        registerBitPositions.put("CAL0", "0");

        //ALRMCFG
        registerBitPositions.put("ALRMEN", "7");

        registerBitPositions.put("CHIME", "6");

        registerBitPositions.put("AMASK3", "5");

        registerBitPositions.put("AMASK2", "4");

        registerBitPositions.put("AMASK1", "3");

        registerBitPositions.put("AMASK0", "2");

        registerBitPositions.put("ALRMPTR1", "1");

        registerBitPositions.put("ALRMPTR0", "0");

        //ALRMDATE
        registerBitPositions.put("ALRMEN", "7");

        // ALRMDATE repeats every ALRMCFG key with the same value, so its eight puts leave the map
        // unchanged and these names keep their ALRMCFG places.
        registerBitPositions.put("CHIME", "6");

        registerBitPositions.put("AMASK3", "5");

        registerBitPositions.put("AMASK2", "4");

        registerBitPositions.put("AMASK1", "3");

        registerBitPositions.put("AMASK0", "2");

        registerBitPositions.put("ALRMPTR1", "1");

        registerBitPositions.put("ALRMPTR0", "0");

        //ALRMRPT
        registerBitPositions.put("ARPT7", "7");

        registerBitPositions.put("ARPT6", "6");

        registerBitPositions.put("ARPT5", "5");

        registerBitPositions.put("ARPT4", "4");

        registerBitPositions.put("ARPT3", "3");

        registerBitPositions.put("ARPT2", "2");

        registerBitPositions.put("ARPT1", "1");

        registerBitPositions.put("ARPT0", "0");

        //CTMUCONH
        registerBitPositions.put("CTMUEN", "7");

        registerBitPositions.put("CTMUSIDL", "5");

        registerBitPositions.put("TGEN", "4");

        registerBitPositions.put("EDGEN", "3");

        registerBitPositions.put("EDGSEQEN", "2");

        registerBitPositions.put("IDISSEN", "1");

        registerBitPositions.put("CTTRIG", "0");

        //CTMUCONL
        registerBitPositions.put("EDG2POL", "7");

        registerBitPositions.put("EDG2SEL1", "6");

        registerBitPositions.put("EDG2SEL0", "5");

        registerBitPositions.put("EDG1POL", "4");

        registerBitPositions.put("EDG1SEL1", "3");

        registerBitPositions.put("EDG1SEL0", "2");

        registerBitPositions.put("EDG2STAT", "1");

        registerBitPositions.put("EDG1STAT", "0");

        //CTMUICONH
        registerBitPositions.put("ITRIM5", "7");

        registerBitPositions.put("ITRIM4", "6");

        registerBitPositions.put("ITRIM3", "5");

        registerBitPositions.put("ITRIM2", "4");

        registerBitPositions.put("ITRIM1", "3");

        registerBitPositions.put("ITRIM0", "2");

        registerBitPositions.put("IRNG1", "1");

        registerBitPositions.put("IRNG0", "0");

        //CM2CON1
        registerBitPositions.put("CON","7");

        // The CM2CON1 keys carry no register number, so each of these names is held once whatever
        // section put it.
        registerBitPositions.put("COE","6");

        registerBitPositions.put("CPOL","5");

        registerBitPositions.put("EVPOL1","4");

        registerBitPositions.put("EVPOL0","3");

        registerBitPositions.put("CREF","2");

        registerBitPositions.put("CCH1","1");

        registerBitPositions.put("CCH0","0");

        //CM3CON1
        registerBitPositions.put("RDPU","7");

        registerBitPositions.put("REPU","6");

        // CM3CON1 names positions 7, 6, 2 and 1 only.
        registerBitPositions.put("RTSECSEL1","2");

        registerBitPositions.put("RTSECSEL0","1");

        //ECCP2AS
        registerBitPositions.put("ECCP2ASE","7");

        registerBitPositions.put("ECCP2AS2","6");

        registerBitPositions.put("ECCP2AS1","5");

        registerBitPositions.put("ECCP2AS0","4");

        registerBitPositions.put("PSS2AC1","3");

        registerBitPositions.put("PSS2AC0","2");

        registerBitPositions.put("PSS2BD1","1");

        registerBitPositions.put("PSS2BD0","0");

        //CCP2CON
        registerBitPositions.put("P2RSEN","7");

        registerBitPositions.put("P2DC6","6");

        registerBitPositions.put("P2DC5","5");

        registerBitPositions.put("P2DC4","4");

        registerBitPositions.put("P2DC3","3");

        registerBitPositions.put("P2DC2","2");

        registerBitPositions.put("P2DC1","1");

        registerBitPositions.put("P2DC0","0");

        // As in CCP1CON, P2M1 and P2M0 reuse 7 and 6, the same values as P2RSEN and P2DC6.
        registerBitPositions.put("P2M1","7");

        registerBitPositions.put("P2M0","6");

        registerBitPositions.put("DC2B1","5");

        registerBitPositions.put("DC2B0","4");

        registerBitPositions.put("CCP2M3","3");

        registerBitPositions.put("CCP2M2","2");

        registerBitPositions.put("CCP2M1","1");

        registerBitPositions.put("CCP2M0","0");

        //ECCP3AS
        registerBitPositions.put("ECCP3ASE","7");

        registerBitPositions.put("ECCP3AS2","6");

        registerBitPositions.put("ECCP3AS1","5");

        registerBitPositions.put("ECCP3AS0","4");

        registerBitPositions.put("PSS3AC1","3");

        registerBitPositions.put("PSS3AC0","2");

        registerBitPositions.put("PSS3BD1","1");

        registerBitPositions.put("PSS3BD0","0");

        //CCP3CON
        registerBitPositions.put("P3RSEN","7");

        registerBitPositions.put("P3DC6","6");

        registerBitPositions.put("P3DC5","5");

        registerBitPositions.put("P3DC4","4");

        registerBitPositions.put("P3DC3","3");

        registerBitPositions.put("P3DC2","2");

        registerBitPositions.put("P3DC1","1");

        registerBitPositions.put("P3DC0","0");

        // P3M1 and P3M0 likewise reuse 7 and 6 beside P3RSEN and P3DC6.
        registerBitPositions.put("P3M1","7");

        registerBitPositions.put("P3M0","6");

        registerBitPositions.put("DC3B1","5");

        registerBitPositions.put("DC3B0","4");

        registerBitPositions.put("CCP3M3","3");

        registerBitPositions.put("CCP3M2","2");

        registerBitPositions.put("CCP3M1","1");

        registerBitPositions.put("CCP3M0","0");

        //CCP8CON
        registerBitPositions.put("DC8B1","5");

        registerBitPositions.put("DC8B0","4");

        registerBitPositions.put("CCP8M3","3");

        registerBitPositions.put("CCP8M2","2");

        registerBitPositions.put("CCP8M1","1");

        registerBitPositions.put("CCP8M0","0");

        //CCP9CON
        registerBitPositions.put("DC9B1","5");

        registerBitPositions.put("DC9B0","4");

        registerBitPositions.put("CCP9M3","3");

        registerBitPositions.put("CCP9M2","2");

        registerBitPositions.put("CCP9M1","1");

        registerBitPositions.put("CCP9M0","0");

        //CCP10CON
        registerBitPositions.put("DC10B1","5");

        registerBitPositions.put("DC10B0","4");

        registerBitPositions.put("CCP10M3","3");

        registerBitPositions.put("CCP10M2","2");

        registerBitPositions.put("CCP10M1","1");

        registerBitPositions.put("CCP10M0","0");

        //T7CON
        registerBitPositions.put("TMR7CS1","7");

        registerBitPositions.put("TMR7CS0","6");

        registerBitPositions.put("T7CKPS1","5");

        registerBitPositions.put("T7CKPS0","4");

        // SOSCEN with 3 for the last time; the key keeps its T1CON position.
        registerBitPositions.put("SOSCEN","3");

        registerBitPositions.put("T7SYNC","2");

        // RD16 with 1 for the last time; no change.
        registerBitPositions.put("RD16","1");

        registerBitPositions.put("TMR7ON","0");

        //T7GCON
        registerBitPositions.put("TMR7GE","7");

        registerBitPositions.put("T7GPOL","6");

        registerBitPositions.put("T7GTM","5");

        registerBitPositions.put("T7GSPM","4");

        registerBitPositions.put("T7GGO","3");

        // T7DONE shares position 3 with T7GGO.
        registerBitPositions.put("T7DONE","3");

        registerBitPositions.put("T7GVAL","2");

        registerBitPositions.put("T7GSS1","1");

        registerBitPositions.put("T7GSS0","0");

        //T6CON
        registerBitPositions.put("T6OUTPS3","6");

        registerBitPositions.put("T6OUTPS2","5");

        registerBitPositions.put("T6OUTPS1","4");

        registerBitPositions.put("T6OUTPS0","3");

        registerBitPositions.put("TMR6ON","2");

        registerBitPositions.put("T6CKPS1","1");

        registerBitPositions.put("T6CKPS0","0");

        //T8CON
        registerBitPositions.put("T8OUTPS3","6");

        registerBitPositions.put("T8OUTPS2","5");

        registerBitPositions.put("T8OUTPS1","4");

        registerBitPositions.put("T8OUTPS0","3");

        registerBitPositions.put("TMR8ON","2");

        registerBitPositions.put("T8CKPS1","1");

        registerBitPositions.put("T8CKPS0","0");

        //T10CON
        registerBitPositions.put("T10OUTPS3","6");

        registerBitPositions.put("T10OUTPS2","5");

        registerBitPositions.put("T10OUTPS1","4");

        registerBitPositions.put("T10OUTPS0","3");

        registerBitPositions.put("TMR10ON","2");

        registerBitPositions.put("T10CKPS1","1");

        registerBitPositions.put("T10CKPS0","0");

        //T12CON
        registerBitPositions.put("T12OUTPS3","6");

        registerBitPositions.put("T12OUTPS2","5");

        registerBitPositions.put("T12OUTPS1","4");

        registerBitPositions.put("T12OUTPS0","3");

        registerBitPositions.put("TMR12ON","2");

        registerBitPositions.put("T12CKPS1","1");

        registerBitPositions.put("T12CKPS0","0");

        //CCPTMRS0
        registerBitPositions.put("C3TSEL1","7");

        registerBitPositions.put("C3TSEL0","6");

        // Field widths in CCPTMRS0 differ: the C1TSEL and C2TSEL keys cover three bits each,
        // C3TSEL only two.
        registerBitPositions.put("C2TSEL2","5");

        registerBitPositions.put("C2TSEL1","4");

        registerBitPositions.put("C2TSEL0","3");

        registerBitPositions.put("C1TSEL2","2");

        registerBitPositions.put("C1TSEL1","1");

        registerBitPositions.put("C1TSEL0","0");

        //CCPTMRS1
        registerBitPositions.put("C7TSEL1","7");

        registerBitPositions.put("C7TSEL0","6");

        // CCPTMRS1 and CCPTMRS2 leave gaps, for example no key at 5 or 3 here, so those positions
        // are not reachable by name.
        registerBitPositions.put("C6TSEL0","4");

        registerBitPositions.put("C5TSEL0","2");

        registerBitPositions.put("C4TSEL1","1");

        registerBitPositions.put("C4TSEL0","0");

        //CCPTMRS2
        registerBitPositions.put("C10TSEL0","4");

        registerBitPositions.put("C9TSEL0","2");

        registerBitPositions.put("C8TSEL1","1");

        registerBitPositions.put("C8TSEL0","0");

        //REFOCON
        registerBitPositions.put("ROON","7");

        registerBitPositions.put("ROSSLP","5");

        registerBitPositions.put("ROSEL","4");

        registerBitPositions.put("RODIV3","3");

        registerBitPositions.put("RODIV2","2");

        registerBitPositions.put("RODIV1","1");

        registerBitPositions.put("RODIV0","0");

        //ODCON1
        registerBitPositions.put("SSP1OD","7");

        registerBitPositions.put("CCP2OD","6");

        registerBitPositions.put("CCP1OD","5");

        registerBitPositions.put("SSP2OD","0");

        //ODCON2
        registerBitPositions.put("CCP10OD","7");

        registerBitPositions.put("CCP9OD","6");

        registerBitPositions.put("CCP8OD","5");

        registerBitPositions.put("CCP7OD","4");

        registerBitPositions.put("CCP6OD","3");

        registerBitPositions.put("CCP5OD","2");

        registerBitPositions.put("CCP4OD","1");

        registerBitPositions.put("SSP3OD","0");

        //ODCON3
        registerBitPositions.put("U2OD","7");

        registerBitPositions.put("U1OD","6");

        registerBitPositions.put("CTMUDS","0");

        //ANCON0

        registerBitPositions.put("ANSEL7","7");

        // For ANSELn the position is n mod 8 and n / 8 gives the section: ANSEL13 goes to ANCON1
        // at 13 - 8 = 5 and ANSEL22 to ANCON2 at 22 - 16 = 6.
        registerBitPositions.put("ANSEL6","6");

        registerBitPositions.put("ANSEL5","5");

        registerBitPositions.put("ANSEL4","4");

        registerBitPositions.put("ANSEL3","3");

        registerBitPositions.put("ANSEL2","2");

        registerBitPositions.put("ANSEL1","1");

        registerBitPositions.put("ANSEL0","0");

        //ANCON1

        registerBitPositions.put("ANSEL15","7");

        registerBitPositions.put("ANSEL14","6");

        registerBitPositions.put("ANSEL13","5");

        registerBitPositions.put("ANSEL12","4");

        registerBitPositions.put("ANSEL11","3");

        registerBitPositions.put("ANSEL10","2");

        registerBitPositions.put("ANSEL9","1");

        registerBitPositions.put("ANSEL8","0");

        //ANCON2

        registerBitPositions.put("ANSEL23","7");

        registerBitPositions.put("ANSEL22","6");

        registerBitPositions.put("ANSEL21","5");

        registerBitPositions.put("ANSEL20","4");

        registerBitPositions.put("ANSEL19","3");

        registerBitPositions.put("ANSEL18","2");

        registerBitPositions.put("ANSEL17","1");

        registerBitPositions.put("ANSEL16","0");

        //PMD0
        registerBitPositions.put("CCP3MD","7");

        registerBitPositions.put("CCP2MD","6");

        registerBitPositions.put("CCP1MD","5");

        registerBitPositions.put("UART2MD","4");

        registerBitPositions.put("UART1MD","3");

        registerBitPositions.put("SSP2MD","2");

        registerBitPositions.put("SSP1MD","1");

        // The PMD sections map each key to one position; ADCMD at 0 ends PMD0.
        registerBitPositions.put("ADCMD","0");

        //PMD1
        registerBitPositions.put("PSPMD","7");

        registerBitPositions.put("CTMUMD","6");

        registerBitPositions.put("RTCCMD","5");

        registerBitPositions.put("TMR4MD","4");

        registerBitPositions.put("TMR3MD","3");

        registerBitPositions.put("TMR2MD","2");

        registerBitPositions.put("TMR1MD","1");

        registerBitPositions.put("EMBMD","0");

        //PMD2
        registerBitPositions.put("TMR10MD","7");

        registerBitPositions.put("TMR8MD","6");

        registerBitPositions.put("TMR7MD","5");

        registerBitPositions.put("TMR6MD","4");

        registerBitPositions.put("TMR5MD","3");

        registerBitPositions.put("CMP3MD","2");

        registerBitPositions.put("CMP2MD","1");

        registerBitPositions.put("CMP1MD","0");

        //PMD3
        registerBitPositions.put("CCP10MD","7");

        registerBitPositions.put("CCP9MD","6");

        registerBitPositions.put("CCP8MD","5");

        registerBitPositions.put("CCP7MD","4");

        registerBitPositions.put("CCP6MD","3");

        registerBitPositions.put("CCP5MD","2");

        registerBitPositions.put("CCP4MD","1");

        // Last put of the method; sections added after it join the end of the iteration order
        // without moving any existing key.
        registerBitPositions.put("TMR12MD","0");
    }

    /**
     * Filling BCF for the C bit of STATUS: b = 000 from registerBitPositions, a = 0 from ACCES,
     * and f = 11011000 from the low byte of 0XFD8, giving 1001000011011000, which is 0x90D8.
     */
    private void initBitOpcodes(){
        bitOpcodes.put("BCF","1001bbbaffffffff");
        // BSF differs from BCF only in bit 12, 1000 against 1001; BSF with bit 3, a = 0 and f =
        // 0x80 gives 1000011010000000, 0x8680.
        bitOpcodes.put("BSF","1000bbbaffffffff");
        // BTFSC and BTFSS also differ only in bit 12, 1011 against 1010.
        bitOpcodes.put("BTFSC","1011bbbaffffffff");
        bitOpcodes.put("BTFSS","1010bbbaffffffff");
        // BTG's leading nibble 0111 starts with 0 while the other four start with 1, so the bit
        // templates do not share a common top bit.
        bitOpcodes.put("BTG","0111bbbaffffffff");
    }

    /**
     * MOVFF with 0XFD8 fills the twelve f characters with 111111011000, giving 1100111111011000,
     * 0xCFD8. This method stores only that one 16-bit template.
     */
    private void initDoubleWordOpcodes(){
        doubleWordOpcodes.put("MOVFF", "1100ffffffffffff");
    }

    /**
     * ADDWF with d = 1 from F, a = 0 from ACCES and f = 0x20 gives 0010011000100000, 0x2620. The d
     * and a letters always sit at bits 9 and 8 and f fills bits 7 to 0.
     */
    private void initByteOpcodes(){
        byteOpcodes.put("ADDWF","001001daffffffff");
        byteOpcodes.put("ADDWFC","001000daffffffff");
        byteOpcodes.put("ANDWF","000101daffffffff");
        // CLRF, the compare templates, MOVWF, MULWF, NEGF, SETF and TSTFSZ have seven fixed bits
        // before a and no d; CLRF with a = 0 and f = 0x20 becomes 0110101000100000, 0x6A20.
        byteOpcodes.put("CLRF","0110101affffffff");
        byteOpcodes.put("COMF","000111daffffffff");
        // CPFSEQ, CPFSGT and CPFSLT differ only in the two bits before a: 01, 10 and 00.
        byteOpcodes.put("CPFSEQ","0110001affffffff");
        byteOpcodes.put("CPFSGT","0110010affffffff");
        byteOpcodes.put("CPFSLT","0110000affffffff");
        byteOpcodes.put("DECF","000001daffffffff");
        byteOpcodes.put("DECFSZ","001011daffffffff");
        byteOpcodes.put("DCFSNZ","010011daffffffff");
        byteOpcodes.put("INCF","001010daffffffff");
        byteOpcodes.put("INCFSZ","001111daffffffff");
        byteOpcodes.put("INFSNZ","010010daffffffff");
        byteOpcodes.put("IORWF","000100daffffffff");
        byteOpcodes.put("MOVF","010100daffffffff");
        byteOpcodes.put("MOVWF","0110111affffffff");
        byteOpcodes.put("MULWF","0000001affffffff");
        byteOpcodes.put("NEGF","0110110affffffff");
        byteOpcodes.put("RLCF","001101daffffffff");
        byteOpcodes.put("RLNCF","010001daffffffff");
        byteOpcodes.put("RRCF","001100daffffffff");
        byteOpcodes.put("RRNCF","010000daffffffff");
        byteOpcodes.put("SETF","0110100affffffff");
        byteOpcodes.put("SUBFWB","010101daffffffff");
        byteOpcodes.put("SUBWF","010111daffffffff");
        byteOpcodes.put("SUBWFB","010110daffffffff");
        byteOpcodes.put("SWAPF","001110daffffffff");
        byteOpcodes.put("TSTFSZ","0110011affffffff");
        byteOpcodes.put("XORWF","000110daffffffff");
    }

    /**
     * The eight templates that start 11100 differ in the next three bits, and each N-named form is
     * its partner with bit 8 set: BZ 11100000 against BNZ 11100001, BC against BNC, BOV against
     * BNOV, BN against BNN.
     */
    private void initBranchOpcodes(){
        // Eight n characters give 256 distinct offset values.
        branchOpcodes.put("BC","11100010nnnnnnnn");
        branchOpcodes.put("BN","11100110nnnnnnnn");
        branchOpcodes.put("BNC","11100011nnnnnnnn");
        branchOpcodes.put("BNN","11100111nnnnnnnn");
        branchOpcodes.put("BNOV","11100101nnnnnnnn");
        branchOpcodes.put("BNZ","11100001nnnnnnnn");
        branchOpcodes.put("BOV","11100100nnnnnnnn");
        // BRA and RCALL keep eleven n characters, 2048 distinct values, and differ only in bit 11,
        // 11010 against 11011.
        branchOpcodes.put("BRA","11010nnnnnnnnnnn");
        branchOpcodes.put("BZ","11100000nnnnnnnn");
        // Only the s flag and eight k bits fit in this 16-bit word. With s = 1 from FAST and k =
        // 0x34 the word is 1110110100110100, 0xED34.
        branchOpcodes.put("CALL","1110110skkkkkkkk");
        // Letter-free templates such as CLRWDT, DAW, NOP, POP, PUSH, RESET and SLEEP are final
        // words, so Integer.parseInt(value, 2) works on them directly; CLRWDT gives 4, while any
        // template still holding letters throws NumberFormatException.
        branchOpcodes.put("CLRWDT","0000000000000100");
        branchOpcodes.put("DAW","0000000000000111");
        // GOTO, like CALL, has room for eight k bits but has no s flag.
        branchOpcodes.put("GOTO","11101111kkkkkkkk");
        // NOP is all zeros, so it parses to 0.
        branchOpcodes.put("NOP","0000000000000000");
        branchOpcodes.put("POP","0000000000000110");
        branchOpcodes.put("PUSH","0000000000000101");
        branchOpcodes.put("RCALL","11011nnnnnnnnnnn");
        // RESET parses to 255, 0x00FF.
        branchOpcodes.put("RESET","0000000011111111");
        // The trailing s is the only field; with FAST = 1 the word is 0000000000010001, 0x0011,
        // and with s = 0 it is 0x0010.
        branchOpcodes.put("RETFIE","000000000001000s");
        // RETLW is also put into literalOpcodes with the same template, so either map gives the
        // same word, and a search over both maps finds the mnemonic twice.
        branchOpcodes.put("RETLW","00001100kkkkkkkk");
        // RETURN differs from RETFIE only in bit 1; s = 0 gives 0x0012 and s = 1 gives 0x0013.
        branchOpcodes.put("RETURN","000000000001001s");
        branchOpcodes.put("SLEEP","0000000000000011");
    }

    /**
     * The last two bits follow the suffix, 00 for *, 01 for *+, 10 for *- and 11 for +*, and bit 2
     * separates TBLRD keys (0) from TBLWT keys (1): TBLRD*+ parses to 9 and TBLWT*+ to 13.
     */
    private void initTableOpcodes(){
        tableOpcodes.put("TBLRD*","0000000000001000");
        tableOpcodes.put("TBLRD*+","0000000000001001");
        tableOpcodes.put("TBLRD*-","0000000000001010");
        // The + before the * makes this a separate key from TBLRD*+, with value 0x000B.
        tableOpcodes.put("TBLRD+*","0000000000001011");
        tableOpcodes.put("TBLWT*","0000000000001100");
        tableOpcodes.put("TBLWT*+","0000000000001101");
        tableOpcodes.put("TBLWT*-","0000000000001110");
        tableOpcodes.put("TBLWT+*","0000000000001111");
    }

    /**
     * Puts names in falling address order from 0XFFF down to 0XF16. Addresses such as 0XF9A,
     * 0XF99, 0XF91, 0XF90, 0XF88 and 0XF87 get no name, so no entry resolves to them.
     */
    private void initSfrAddresses(){
        sfrAddresses.put("TOSU","0XFFF");
        sfrAddresses.put("TOSH","0XFFE");
        sfrAddresses.put("TOSL","0XFFD");
        sfrAddresses.put("STKPTR","0XFFC");
        sfrAddresses.put("PCLATU","0XFFB");
        sfrAddresses.put("PCLATH","0XFFA");
        sfrAddresses.put("PCL","0XFF9");
        sfrAddresses.put("TBLPTRU","0XFF8");
        sfrAddresses.put("TBLPTRH","0XFF7");
        sfrAddresses.put("TBLPTRL","0XFF6");
        sfrAddresses.put("TABLAT","0XFF5");
        sfrAddresses.put("PRODH","0XFF4");
        sfrAddresses.put("PRODL","0XFF3");
        // INTCON, INTCON2 and INTCON3 are the registers the first three registerBitPositions
        // sections name, at 0XFF2 down to 0XFF0.
        sfrAddresses.put("INTCON","0XFF2");
        sfrAddresses.put("INTCON2","0XFF1");
        sfrAddresses.put("INTCON3","0XFF0");
        sfrAddresses.put("INDF0","0XFEF");
        sfrAddresses.put("POSTINC0","0XFEE");
        sfrAddresses.put("POSTDEC0","0XFED");
        sfrAddresses.put("PREINC0","0XFEC");
        sfrAddresses.put("PLUSW0","0XFEB");
        sfrAddresses.put("FSR0H","0XFEA");
        sfrAddresses.put("FSR0L","0XFE9");
        // WREG has an address like any other entry, so its name can fill an f field; the low byte
        // is 0xE8.
        sfrAddresses.put("WREG","0XFE8");
        sfrAddresses.put("INDF1","0XFE7");
        sfrAddresses.put("POSTINC1","0XFE6");
        sfrAddresses.put("POSTDEC1","0XFE5");
        sfrAddresses.put("PREINC1","0XFE4");
        sfrAddresses.put("PLUSW1","0XFE3");
        sfrAddresses.put("FSR1H","0XFE2");
        sfrAddresses.put("FSR1L","0XFE1");
        sfrAddresses.put("BSR","0XFE0");
        sfrAddresses.put("INDF2","0XFDF");
        sfrAddresses.put("POSTINC2","0XFDE");
        sfrAddresses.put("POSTDEC2","0XFDD");
        sfrAddresses.put("PREINC2","0XFDC");
        sfrAddresses.put("PLUSW2","0XFDB");
        sfrAddresses.put("FSR2H","0XFDA");
        sfrAddresses.put("FSR2L","0XFD9");
        // The eight f characters of byteOpcodes and bitOpcodes hold only the low byte, 11011000
        // for 0XFD8, while MOVFF's twelve f characters take the full 0XFD8.
        sfrAddresses.put("STATUS","0XFD8");
        sfrAddresses.put("TMR0H","0XFD7");
        sfrAddresses.put("TMR0L","0XFD6");
        sfrAddresses.put("T0CON","0XFD5");
        sfrAddresses.put("SPBRGH1","0XFD4");
        sfrAddresses.put("OSCCON","0XFD3");
        sfrAddresses.put("IPR5","0XFD2");
        sfrAddresses.put("WDTCON","0XFD1");
        sfrAddresses.put("RCON","0XFD0");
        sfrAddresses.put("TMR1H","0XFCF");
        sfrAddresses.put("TMR1L","0XFCE");
        sfrAddresses.put("T1CON","0XFCD");
        sfrAddresses.put("TMR2","0XFCC");
        sfrAddresses.put("PR2","0XFCB");
        sfrAddresses.put("T2CON","0XFCA");
        sfrAddresses.put("SSP1BUF","0XFC9");
        sfrAddresses.put("SSP1ADD","0XFC8");
        sfrAddresses.put("SSP1STAT","0XFC7");
        sfrAddresses.put("SSP1CON1","0XFC6");
        sfrAddresses.put("SSP1CON2","0XFC5");
        sfrAddresses.put("ADRESH","0XFC4");
        sfrAddresses.put("ADRESL","0XFC3");
        sfrAddresses.put("ADCON0","0XFC2");
        sfrAddresses.put("ADCON1","0XFC1");
        sfrAddresses.put("ADCON2","0XFC0");
        sfrAddresses.put("ECCP1AS","0XFBF");
        sfrAddresses.put("ECCP1DEL","0XFBE");
        sfrAddresses.put("CCPR1H","0XFBD");
        sfrAddresses.put("CCPR1L","0XFBC");
        sfrAddresses.put("CCP1CON","0XFBB");
        sfrAddresses.put("PIR5","0XFBA");
        sfrAddresses.put("PIE5","0XFB9");
        sfrAddresses.put("IPR4","0XFB8");
        sfrAddresses.put("PIR4","0XFB7");
        sfrAddresses.put("PIE4","0XFB6");
        sfrAddresses.put("CVRCON","0XFB5");
        sfrAddresses.put("CMSTAT","0XFB4");
        sfrAddresses.put("TMR3H","0XFB3");
        sfrAddresses.put("TMR3L","0XFB2");
        sfrAddresses.put("T3CON","0XFB1");
        sfrAddresses.put("T3GCON","0XFB0");
        sfrAddresses.put("SPBRG1","0XFAF");
        sfrAddresses.put("RCREG1","0XFAE");
        sfrAddresses.put("TXREG1","0XFAD");
        sfrAddresses.put("TXSTA1","0XFAC");
        sfrAddresses.put("RCSTA1","0XFAB");
        sfrAddresses.put("T1GCON","0XFAA");
        sfrAddresses.put("IPR6","0XFA9");
        sfrAddresses.put("HLVDCON","0XFA8");
        sfrAddresses.put("PSPCON","0XFA7");
        sfrAddresses.put("PIR6","0XFA6");
        sfrAddresses.put("IPR3","0XFA5");
        sfrAddresses.put("PIR3","0XFA4");
        sfrAddresses.put("PIE3","0XFA3");
        sfrAddresses.put("IPR2","0XFA2");
        sfrAddresses.put("PIR2","0XFA1");
        sfrAddresses.put("PIE2","0XFA0");
        sfrAddresses.put("IPR1","0XF9F");
        sfrAddresses.put("PIR1","0XF9E");
        sfrAddresses.put("PIE1","0XF9D");
        sfrAddresses.put("PSTR1CON","0XF9C");
        sfrAddresses.put("OSCTUNE","0XF9B");
        // The TRIS block runs from 0XF98 down to 0XF92, one address per port G to A.
        sfrAddresses.put("TRISG","0XF98");
        sfrAddresses.put("TRISF","0XF97");
        sfrAddresses.put("TRISE","0XF96");
        sfrAddresses.put("TRISD","0XF95");
        sfrAddresses.put("TRISC","0XF94");
        sfrAddresses.put("TRISB","0XF93");
        sfrAddresses.put("TRISA","0XF92");
        sfrAddresses.put("LATG","0XF8F");
        sfrAddresses.put("LATF","0XF8E");
        sfrAddresses.put("LATE","0XF8D");
        sfrAddresses.put("LATD","0XF8C");
        sfrAddresses.put("LATC","0XF8B");
        sfrAddresses.put("LATB","0XF8A");
        sfrAddresses.put("LATA","0XF89");
        // Port addresses fall from 0XF86 for PORTG to 0XF80 for PORTA, the same G-to-A order as
        // TRIS and LAT.
        sfrAddresses.put("PORTG","0XF86");
        sfrAddresses.put("PORTF","0XF85");
        sfrAddresses.put("PORTE","0XF84");
        sfrAddresses.put("PORTD","0XF83");
        sfrAddresses.put("PORTC","0XF82");
        sfrAddresses.put("PORTB","0XF81");
        sfrAddresses.put("PORTA","0XF80");
        sfrAddresses.put("EECON1","0XF7F");
        sfrAddresses.put("EECON2","0XF7E");
        sfrAddresses.put("TMR5H","0XF7D");
        sfrAddresses.put("TMR5L","0XF7C");
        sfrAddresses.put("T5CON","0XF7B");
        sfrAddresses.put("T5GCON","0XF7A");
        sfrAddresses.put("CCPR4H","0XF79");
        sfrAddresses.put("CCPR4L","0XF78");
        sfrAddresses.put("CCP4CON","0XF77");
        sfrAddresses.put("CCPR5H","0XF76");
        sfrAddresses.put("CCPR5L","0XF75");
        sfrAddresses.put("CCP5CON","0XF74");
        sfrAddresses.put("CCPR6H","0XF73");
        sfrAddresses.put("CCPR6L","0XF72");
        sfrAddresses.put("CCP6CON","0XF71");
        sfrAddresses.put("CCPR7H","0XF70");
        sfrAddresses.put("CCPR7L","0XF6F");
        sfrAddresses.put("CCP7CON","0XF6E");
        sfrAddresses.put("TMR4","0XF6D");
        sfrAddresses.put("PR4","0XF6C");
        sfrAddresses.put("T4CON","0XF6B");
        sfrAddresses.put("SSP2BUF","0XF6A");
        sfrAddresses.put("SSP2ADD","0XF69");
        sfrAddresses.put("SSP2STAT","0XF68");
        sfrAddresses.put("SSP2CON1","0XF67");
        sfrAddresses.put("SSP2CON2","0XF66");
        sfrAddresses.put("BAUDCON1","0XF65");
        sfrAddresses.put("OSCCON2","0XF64");
        sfrAddresses.put("EEADRH","0XF63");
        sfrAddresses.put("EEADR","0XF62");
        sfrAddresses.put("EEDATA","0XF61");
        sfrAddresses.put("PIE6","0XF60");
        sfrAddresses.put("RTCCFG","0XF5F");
        sfrAddresses.put("RTCCAL","0XF5E");
        sfrAddresses.put("RTCVALH","0XF5D");
        sfrAddresses.put("RTCVALL","0XF5C");
        sfrAddresses.put("ALRMCFG","0XF5B");
        sfrAddresses.put("ALRMRPT","0XF5A");
        sfrAddresses.put("ALRMVALH","0XF59");
        sfrAddresses.put("ALRMVALL","0XF58");
        sfrAddresses.put("CTMUCONH","0XF57");
        sfrAddresses.put("CTMUCONL","0XF56");
        sfrAddresses.put("CTMUICONH","0XF55");
        sfrAddresses.put("CM1CON","0XF54");
        sfrAddresses.put("PADCFG1","0XF53");
        sfrAddresses.put("ECCP2AS","0XF52");
        sfrAddresses.put("ECCP2DE","0XF51");
        sfrAddresses.put("CCPR2H","0XF50");
        sfrAddresses.put("CCPR2L","0XF4F");
        sfrAddresses.put("CCP2CON","0XF4E");
        sfrAddresses.put("ECCP3AS","0XF4D");
        sfrAddresses.put("ECCP3DEL","0XF4C");
        sfrAddresses.put("CCPR3H","0XF4B");
        sfrAddresses.put("CCPR3L","0XF4A");
        sfrAddresses.put("CCP3CON","0XF49");
        sfrAddresses.put("CCPR8H","0XF48");
        sfrAddresses.put("CCPR8L","0XF47");
        sfrAddresses.put("CCP8CON","0XF46");
        sfrAddresses.put("CCPR9H","0XF45");
        sfrAddresses.put("CCPR9L","0XF44");
        sfrAddresses.put("CCP9CON","0XF43");
        sfrAddresses.put("CCPR10H","0XF42");
        sfrAddresses.put("CCPR10L","0XF41");
        sfrAddresses.put("CCP10CON","0XF40");
        sfrAddresses.put("TMR7H","0XF3F");
        sfrAddresses.put("TMR7L","0XF3E");
        sfrAddresses.put("T7CON","0XF3D");
        sfrAddresses.put("T7GCON","0XF3C");
        sfrAddresses.put("TMR6","0XF3B");
        sfrAddresses.put("PR6","0XF3A");
        sfrAddresses.put("T6CON","0XF39");
        sfrAddresses.put("TMR8","0XF38");
        sfrAddresses.put("PR8","0XF37");
        sfrAddresses.put("T8CON","0XF36");
        sfrAddresses.put("TMR10","0XF35");
        sfrAddresses.put("PR10","0XF34");
        sfrAddresses.put("T10CON","0XF33");
        sfrAddresses.put("TMR12","0XF32");
        sfrAddresses.put("PR12","0XF31");
        sfrAddresses.put("T12CON","0XF30");
        sfrAddresses.put("CM2CON","0XF2F");
        sfrAddresses.put("CM3CON","0XF2E");
        sfrAddresses.put("CCPTMRS0","0XF2D");
        sfrAddresses.put("CCPTMRS1","0XF2C");
        sfrAddresses.put("CCPTMRS2","0XF2B");
        sfrAddresses.put("REFOCON","0XF2A");
        sfrAddresses.put("ODCON1","0XF29");
        sfrAddresses.put("ODCON2","0XF28");
        sfrAddresses.put("ODCON3","0XF27");
        sfrAddresses.put("MEMCON","0XF26");
        sfrAddresses.put("ANCON0","0XF25");
        sfrAddresses.put("ANCON1","0XF24");
        sfrAddresses.put("ANCON2","0XF23");
        sfrAddresses.put("RCSTA2","0XF22");
        sfrAddresses.put("TXSTA2","0XF21");
        sfrAddresses.put("BAUDCON2","0XF20");
        sfrAddresses.put("SPBRGH2","0XF1F");
        sfrAddresses.put("SPBRG2","0XF1E");
        sfrAddresses.put("RCREG2","0XF1D");
        sfrAddresses.put("TXREG2","0XF1C");
        sfrAddresses.put("PSTR2CON","0XF1B");
        sfrAddresses.put("PSTR3CON","0XF1A");
        sfrAddresses.put("PMD0","0XF19");
        sfrAddresses.put("PMD1","0XF18");
        sfrAddresses.put("PMD2","0XF17");
        // 0XF16 is the lowest address in the table; Integer.decode gives 3862.
        sfrAddresses.put("PMD3","0XF16");
    }

    /**
     * MOVLW 0x5A fills the eight k characters with 01011010, giving 0000111001011010, 0x0E5A.
     */
    private void initLiteralOpcodes(){
        literalOpcodes.put("ADDLW","00001111kkkkkkkk");
        literalOpcodes.put("ANDLW","00001011kkkkkkkk");
        literalOpcodes.put("IORLW","00001001kkkkkkkk");
        // LFSR has a two-character f, values 0 to 3, and four k characters; f = 2 and k = 1 give
        // 1110111000100001, 0xEE21.
        literalOpcodes.put("LFSR","1110111000ffkkkk");
        // Four k characters allow 0 to 15; k = 5 gives 0000000100000101, 0x0105.
        literalOpcodes.put("MOVLB","000000010000kkkk");
        literalOpcodes.put("MOVLW","00001110kkkkkkkk");
        literalOpcodes.put("MULLW","00001101kkkkkkkk");
        // Same key and template as in branchOpcodes.
        literalOpcodes.put("RETLW","00001100kkkkkkkk");
        literalOpcodes.put("SUBLW","00001000kkkkkkkk");
        literalOpcodes.put("XORLW","00001010kkkkkkkk");
    }

    /**
     * Each value is one binary digit ready to replace a single template letter.
     */
    private void initOperandFlags(){
        // W gives 0 and F gives 1 for the d position; templates without a d have no use for them.
        operandFlags.put("W","0");
        operandFlags.put("F","1");
        // The key is ACCES exactly as written and gives 0 for the a position; BANKED gives 1.
        operandFlags.put("ACCES","0");
        operandFlags.put("BANKED","1");
        // FAST is the only key for s and gives 1; no key here gives 0 for s.
        operandFlags.put("FAST","1");
    }

    /**
     * Each section puts ADDRESS with that byte's address, then lists options as whole byte values
     * in which only that option's field differs from the section's all-default value. Because each
     * ADDRESS put replaces the previous one, the key ends holding 0X30000D while staying first in
     * iteration order. The method ends by putting DEVID1 at 0X3FFFFE and DEVID2 at 0X3FFFFF into
     * deviceIdAddresses.
     */
    private void initConfigBits(){

        //BYTE 1
        configBits.put("ADDRESS","0X300000");
        // The section's default value is 01011101, 0x5D, and XINST_OFF clears bit 6. Every option
        // here only clears bits of that default, so ANDing one choice per group combines them:
        // XINST_OFF & RETEN_OFF = 00011100.
        configBits.put("XINST_ON","01011101");
        configBits.put("XINST_OFF","00011101");

        // The four S0SC values put 11, 10, 01 and 00 into bits 4 and 3, matching the digit 3 to 0
        // in each name.
        configBits.put("S0SC_3","01011101");
        configBits.put("S0SC_2","01010101");
        configBits.put("S0SC_1","01001101");
        configBits.put("S0SC_0","01000101");

        configBits.put("INT0SC_ON","01011101");
        // INT0SC_OFF clears bit 2 of the default.
        configBits.put("INT0SC_OFF","01011001");

        configBits.put("RETEN_ON","01011101");
        // RETEN_OFF clears bit 0 of the default.
        configBits.put("RETEN_OFF","01011100");

        //BYTE 2
        configBits.put("ADDRESS","0X300001");

        // Default 11011111: IESO_OFF clears bit 7, FCMEN_OFF bit 6 and PLLCFG_OFF bit 4.
        configBits.put("IESO_ON","11011111");
        configBits.put("IESO_OFF","01011111");

        configBits.put("FCMEN_ON","11011111");
        configBits.put("FCMEN_OFF","10011111");

        configBits.put("PLLCFG_ON","11011111");
        configBits.put("PLLCFG_OFF","11001111");

        // The fourteen FOSC values keep 1101 in the high nibble and count the low nibble down from
        // 1101, 13, for EC1 to 0000 for LP in listed order; IESO_OFF & FOSC_HS1 gives 01010011.
        configBits.put("FOSC_EC1","11011101");
        configBits.put("FOSC_EC1IO","11011100");
        configBits.put("FOSC_EC2","11011011");
        configBits.put("FOSC_EC2IO","11011010");
        configBits.put("FOSC_INTIO1","11011001");
        configBits.put("FOSC_INTIO2","11011000");
        configBits.put("FOSC_RC","11010111");
        configBits.put("FOSC_RCIO","11010110");
        configBits.put("FOSC_EC3","11010101");
        configBits.put("FOSC_EC3IO","11010100");
        configBits.put("FOSC_HS1","11010011");
        configBits.put("FOSC_HS2","11010010");
        configBits.put("FOSC_XT","11010001");
        configBits.put("FOSC_LP","11010000");

        //BYTE 3
        configBits.put("ADDRESS","0X300002");

        // Default 01111111; bits 6 and 5 step 11, 10, 01, 00 from ZPBORVMV through BORMV_LPL.
        configBits.put("ZPBORVMV","01111111");
        configBits.put("BORMV_HPL","01011111");
        configBits.put("BORMV_MPL","00111111");
        configBits.put("BORMV_LPL","00011111");

        // Bits 4 and 3 carry 11, 10, 01 and 00 for the digits 3 to 0 at the end of these names.
        configBits.put("BORV_3","01111111");
        configBits.put("BORMV_2","01110111");
        configBits.put("BORMV_1","01101111");
        configBits.put("BORMV_0","01100111");

        // Bits 2 and 1 hold the BOREN choice: SBORDIS 11, NOSLP 10, ON 01, OFF 00.
        configBits.put("BOREN_SBORDIS","01111111");
        configBits.put("BOREN_NOSLP","01111101");
        configBits.put("BOREN_ON","01111011");
        configBits.put("BOREN_OFF","01111001");

        // PWRT_ON and PWRT_OFF differ only in bit 0 and have bit 7 set, while the other values of
        // this section have it clear, so an AND with any of them still ends with bit 7 at 0.
        configBits.put("PWRT_ON","11111110");
        configBits.put("PWRT_OFF","11111111");

        //Byte 4
        configBits.put("ADDRESS","0X300003");

        // Bits 5 to 2 hold the base-2 logarithm of the number in the name: WDTPS_512 is 00100111,
        // field 1001 = 9 and 2^9 = 512, and WDTPS_1 has field 0000.
        configBits.put("WDTPS_32768","00111111");
        configBits.put("WDTPS_16384","00111011");
        configBits.put("WDTPS_8192","00110111");
        configBits.put("WDTPS_4096","00110011");
        configBits.put("WDTPS_2048","00101111");
        configBits.put("WDTPS_1024","00101011");
        configBits.put("WDTPS_512","00100111");
        configBits.put("WDTPS_256","00100011");
        configBits.put("WDTPS_128","00011111");
        configBits.put("WDTPS_64","00011011");
        configBits.put("WDTPS_32","00010111");
        configBits.put("WDTPS_16","00010011");
        configBits.put("WDTPS_8","00001111");
        configBits.put("WDTPS_4","00001011");
        configBits.put("WDTPS_2","00000111");
        configBits.put("WDTPS_1","00000011");

        // Bits 1 and 0 take the WDT choice, ON 11, CT_BY_SWDTEN 10, DEV_ON 01, FF 00. These four
        // set bits 7 and 6 while the WDTPS values clear them, so WDTPS_512 & WDT_ON = 00100111.
        configBits.put("WDT_ON","11111111");
        configBits.put("WDT_CT_BY_SWDTEN","11111110");
        configBits.put("WDT_DEV_ON","11111101");
        configBits.put("WDT_FF","11111100");

        //Byte 5
        configBits.put("ADDRESS","0X300004");

        // The two RTCC values differ only in bit 0.
        configBits.put("RTCC_SOSC","11111001");
        configBits.put("RTCC_LF_INTOSC","11111000");

        // Byte 6
        configBits.put("ADDRESS","0X300005");

        // Default 10001011; MCLRE_OFF clears bit 7.
        configBits.put("MCLRE_ON","10001011");
        configBits.put("MCLRE_OFF","00001011");

        // MSSPMSK_OFF clears bit 3.
        configBits.put("MSSPMSK_ON","10001011");
        configBits.put("MSSPMSK_OFF","10000011");

        configBits.put("CCP2MX_RC1","10001011");

        // Differs from the CCP2MX_RC1 value above only in bit 0.
        configBits.put("MSSPMSK_RE1","10001010");

        //Byte 7
        configBits.put("ADDRESS","0X300006");

        // Default 10010001: DEBUG_OFF clears bit 7, BBSIZ0_1KW bit 4 and STVREN_OFF bit 0.
        configBits.put("DEBUG_ON","10010001");
        configBits.put("DEBUG_OFF","00010001");

        configBits.put("BBSIZ0_2KW","10010001");
        configBits.put("BBSIZ0_1KW","10000001");

        configBits.put("STVREN_ON","10010001");
        configBits.put("STVREN_OFF","10010000");

        //Byte 9
        configBits.put("ADDRESS","0X300008");

        // From here each numbered pair follows one rule: _OFF is 11111111 and _ON clears the bit
        // whose number is in the name, so CP5_ON is 11011111, and CP0_ON & CP1_ON gives 11111100.
        configBits.put("CP7_OFF","11111111");
        configBits.put("CP7_ON","01111111");

        configBits.put("CP6_OFF","11111111");
        configBits.put("CP6_ON","10111111");

        configBits.put("CP5_OFF","11111111");
        configBits.put("CP5_ON","11011111");

        configBits.put("CP4_OFF","11111111");
        configBits.put("CP4_ON","11101111");

        configBits.put("CP3_OFF","11111111");
        configBits.put("CP3_ON","11110111");

        configBits.put("CP2_OFF","11111111");
        configBits.put("CP2_ON","11111011");

        configBits.put("CP1_OFF","11111111");
        configBits.put("CP1_ON","11111101");

        configBits.put("CP0_OFF","11111111");
        // CP0_ON clears bit 0, the last of the eight single-bit pairs in this section.
        configBits.put("CP0_ON","11111110");

        //Byte 10
        configBits.put("ADDRESS","0X300009");

        // Default 11000000: CPD_ON clears bit 7 and CPB_ON bit 6.
        configBits.put("CPD_OFF","11000000");
        configBits.put("CPD_ON","01000000");

        configBits.put("CPB_OFF","11000000");
        configBits.put("CPB_ON","10000000");

        //Byte 11
        configBits.put("ADDRESS","0X30000A");

        // WRTn_ON clears bit n by the same rule as CPn, so WRT3_ON is 11110111.
        configBits.put("WRT7_OFF","11111111");
        configBits.put("WRT7_ON","01111111");

        configBits.put("WRT6_OFF","11111111");
        configBits.put("WRT6_ON","10111111");

        configBits.put("WRT5_OFF","11111111");
        configBits.put("WRT5_ON","11011111");

        configBits.put("WRT4_OFF","11111111");
        configBits.put("WRT4_ON","11101111");

        configBits.put("WRT3_OFF","11111111");
        configBits.put("WRT3_ON","11110111");

        configBits.put("WRT2_OFF","11111111");
        configBits.put("WRT2_ON","11111011");

        configBits.put("WRT1_OFF","11111111");
        configBits.put("WRT1_ON","11111101");

        configBits.put("WRT0_OFF","11111111");
        configBits.put("WRT0_ON","11111110");

        //Byte 12
        configBits.put("ADDRESS","0X30000B");

        // Default 11100000: WRTD_ON clears bit 7, WRTB_ON bit 6 and WRTC_ON bit 5, so all three
        // combined by AND give 00000000.
        configBits.put("WRTD_OFF","11100000");
        configBits.put("WRTD_ON","01100000");

        configBits.put("WRTB_OFF","11100000");
        configBits.put("WRTB_ON","10100000");

        configBits.put("WRTC_OFF","11100000");
        configBits.put("WRTC_ON","11000000");

        //Byte 13
        configBits.put("ADDRESS","0X30000C");

        // EBTRn_ON clears bit n in the same way, so EBTR7_ON is 01111111.
        configBits.put("EBTR7_OFF","11111111");
        configBits.put("EBTR7_ON","01111111");

        configBits.put("EBTR6_OFF","11111111");
        configBits.put("EBTR6_ON","10111111");

        configBits.put("EBTR5_OFF","11111111");
        configBits.put("EBTR5_ON","11011111");

        configBits.put("EBTR4_OFF","11111111");
        configBits.put("EBTR4_ON","11101111");

        configBits.put("EBTR3_OFF","11111111");
        configBits.put("EBTR3_ON","11110111");

        configBits.put("EBTR2_OFF","11111111");
        configBits.put("EBTR2_ON","11111011");

        configBits.put("EBTR1_OFF","11111111");
        configBits.put("EBTR1_ON","11111101");

        configBits.put("EBTR0_OFF","11111111");
        configBits.put("EBTR0_ON","11111110");

        //byte 14
        configBits.put("ADDRESS","0X30000D");

        // EBTRB_OFF and EBTRB_ON differ only in bit 6. This section's address, 0X30000D, is the
        // value the ADDRESS key keeps once the method returns, and the two entries after it go
        // into deviceIdAddresses, not configBits.
        configBits.put("EBTRB_OFF","01000000");
        configBits.put("EBTRB_ON","00000000");

        //Device ID 1
        deviceIdAddresses.put("DEVID1","0X3FFFFE");

        //Device ID 2
        deviceIdAddresses.put("DEVID2","0X3FFFFF");
    }
}
