/*
 * Robolectric tests that assemble small PIC18 sources and compare the words left in
 * AssemblyResult.addressToCode, joined by spaces, with hand-encoded instruction words, or search
 * the error log when assembly fails. Setup fills the static state the assembler is called with in
 * the app: an application context, a no-op message sink on AsmFragment and a project name. Results
 * and images come from AssemblyResult's static fields, so each check reads them right after its
 * own assemble.
 */
package com.example.fastindustrialdevelopment.ASMPart;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.example.fastindustrialdevelopment.Util.MainActivity;
import com.grafcetstudio.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.StringReader;

/**
 * The PIC18 encoding rules, one instruction class a test, through AsmParser.assemble as
 * MainActivity.compileProject calls it. Expected words follow the PIC18 instruction set.
 */
@RunWith(RobolectricTestRunner.class)
public class AssemblerEncodingTest {
    private static final String HEAD = "#INCLUDE \"PIC18F67K22.INC\"\nORG 0\n";
    /**
     * Set only by the parser's error callback; it stays null on success, which is how assemble()
     * tells the two outcomes apart.
     */
    private StringBuffer errors;

    @Before
    public void editorContext() {
        Context app = RuntimeEnvironment.getApplication();
        AsmFragment.appContext = app;
        AsmFragment.instance = message -> { };
        MainActivity.currentProjectName = "Encoding";
    }

    /** Assembles the source; returns the words in address order, or the error log. */
    private String assemble(String source) throws Exception {
        // Reset first so that a log left by an earlier call cannot pass for this call's failure.
        errors = null;
        new AsmParser(log -> errors = log).assemble(new BufferedReader(new StringReader(source)),
                RuntimeEnvironment.getApplication(), false);
        return errors != null ? errors.toString() : String.join(" ", AssemblyResult.addressToCode.values());
    }

    private String words(String... lines) throws Exception {
        return assemble(HEAD + String.join("\n", lines) + "\nEND\n");
    }

    @Test
    public void byteOrientedTakesDestinationAndAccessBitAndSelectsTheBank() throws Exception {
        // ADDWF is 001001 d a then f: F gives d = 1, access gives a = 0 and f = 0x20, so 0x2620; W
        // gives d = 0, so 2420. MOVF 0X20,W,BANKED sets a = 1, giving 5120.
        assertEquals("2620 2420 1A20 5C20 2E20 5120 6E81 6A20 6820",
                words("ADDWF 0X20,F", "ADDWF 0X20,W", "XORWF 0X20,F", "SUBWF 0X20,W", "DECFSZ 0X20,F",
                        "MOVF 0X20,W,BANKED", "MOVWF PORTB", "CLRF 0X20", "SETF 0X20"));
        // A GLOBALVAR outside the access bank gets a MOVLB and a = 1.
        assertEquals("0101 6F00", assemble("#INCLUDE \"PIC18F67K22.INC\"\nGLOBALVAR\nPAD:0X100\nBIGV\nENDGV\n"
                + "ORG 0\nMOVWF BIGV\nEND\n"));
        // A one-letter GLOBALVAR that also occurs in the mnemonic, and a constant as the access bit.
        assertEquals("0100 1E10 2720", assemble("#INCLUDE \"PIC18F67K22.INC\"\nBNK EQU 1\nGLOBALVAR\nPAD:0X10\nM\nENDGV\n"
                + "ORG 0\nCOMF M,F\nADDWF 0X20,F,BNK\nEND\n"));
    }

    @Test
    public void bitOrientedPacksBitNumberAndRegister() throws Exception {
        // BSF is 1000 bbb a then f: bit 3 with a = 0 gives 0x86, so BSF 0X20,3 is 8620. Register
        // and bit names come from the include file.
        assertEquals("8620 9EF2 B4D8 AE20 7081",
                words("BSF 0X20,3", "BCF INTCON,GIE", "BTFSC STATUS,Z", "BTFSS 0X20,7", "BTG PORTB,0"));
        // Timer bit names as the data sheet spells them.
        assertEquals("80CD 94CA 84F1 90D5 80B0 84D2", words("BSF T1CON,TMR1ON", "BCF T2CON,TMR2ON",
                "BSF INTCON2,TMR0IP", "BCF T0CON,T0PS0", "BSF T3GCON,T3GSS0", "BSF IPR5,TMR6IP"));
    }

    @Test
    public void literalsTakeOneByteAndMovlbFourBits() throws Exception {
        // Each literal form keeps its byte in the low eight bits; MOVLB 5 gives 0105.
        assertEquals("0E55 0F0F 0BF0 0901 0AFF 0810 0D03 0105",
                words("MOVLW 0X55", "ADDLW 0X0F", "ANDLW 0XF0", "IORLW 0X01", "XORLW 0XFF", "SUBLW 0X10",
                        "MULLW 0X03", "MOVLB 5"));
    }

    @Test
    public void controlBranchesCountWordsFromTheNextInstruction() throws Exception {
        // The offsets count words from the next instruction. BRA at 2 to NEXT at 0xC gives (0xC -
        // 4) / 2 = 4, so D004. BZ at 4 back to START gives (0 - 6) / 2 = -3, so E0FD. CALL SUB,1
        // takes word address 0x10 / 2 = 8 with s = 1, giving ED08 F000.
        assertEquals("0000 D004 E0FD D804 ED08 F000 EF00 F000 0C42 0012 0011 0003 0004 0005 0006 0007 00FF",
                words("START:", "NOP", "BRA NEXT", "BZ START", "RCALL SUB", "CALL SUB,1", "NEXT:", "GOTO START",
                        "SUB:", "RETLW 0X42", "RETURN", "RETFIE FAST", "SLEEP", "CLRWDT", "PUSH", "POP", "DAW",
                        "RESET"));
        // Image of this successful program, compared again after the failing assemble.
        byte[] image = AssemblyResult.getProgramBytes();
        String far = words("BZ FAR", "ORG 0X200", "FAR:", "NOP");
        assertTrue(far, far.contains("Line 3:") && far.contains("[FF80-007F]"));
        // The failed assemble leaves the last program's image as it was.
        assertArrayEquals(image, AssemblyResult.getProgramBytes());
    }

    @Test
    public void movffAndLfsrTakeTwoWords() throws Exception {
        // MOVFF is C plus the 12-bit source, then F plus the 12-bit destination. LFSR 1,0X123 puts
        // the FSR number and the address's top four bits in EE11 and the low byte in F023.
        assertEquals("C020 F021 CF81 FF8A EE11 F023 EE20 F0FF",
                words("MOVFF 0X20,0X21", "MOVFF PORTB,LATB", "LFSR 1,0X123", "LFSR 2,0XFF"));
        // The listing gives both words their instruction's source line.
        assertEquals("[3, 3, 4, 4, 5, 5, 6, 6]", AssemblyResult.lineIndices.toString());
    }

    @Test
    public void incompleteLinesAreReportedWithTheirLine() throws Exception {
        String log = words("MOVFF 0X20", "NOP", "MOVWF", "BSF");
        assertTrue(log, log.contains("Line 3:  (0X20)") && log.contains("Line 5:  ()") && log.contains("Line 6:  ()"));
        log = assemble("#INCLUDE \"PIC18F67K22.INC\"\nGLOBALVAR");
        assertTrue(log, log.contains("Line 2:  " + RuntimeEnvironment.getApplication().getString(R.string.Error_ENGV)));
    }

    @Test
    public void tableReadsAndWritesEncodeTheirPointerMode() throws Exception {
        // Reads run from 0008 to 000B and writes from 000C to 000F; the low two bits select *, *+,
        // *- or +*.
        assertEquals("0008 0009 000A 000B 000C 000D 000E 000F",
                words("TBLRD*", "TBLRD*+", "TBLRD*-", "TBLRD+*", "TBLWT*", "TBLWT*+", "TBLWT*-", "TBLWT+*"));
    }

    @Test
    public void directivesPlaceCodeAndResolveNames() throws Exception {
        String source = "#INCLUDE \"PIC18F67K22.INC\"\n_CONFIG CONFIG1L, 0X15\nLIMIT EQU 0X3C\n#DEFINE LED 0XF8A,2\n"
                + "GLOBALVAR\nA1\nBUF:4\nB2\nENDGV\nORG 0\nGOTO MAIN\nORG 0X20\nMAIN:\nMOVLW LIMIT\n"
                + "MOVLW LOW(0X1234)\nMOVLW UPPER(0X12345)\nLFSR 0,B2\nBSF LED\nEND\nNOP\n";
        // MAIN is at 0x20, so GOTO takes word address 0x10, giving EF10 F000. LOW(0X1234) is 0x34
        // and UPPER(0X12345) is 0x01. BUF takes four bytes from 1, so B2 is at 5 and LFSR 0,B2
        // gives EE00 F005. LED expands to 0XF8A,2, giving 848A. The NOP after END is not
        // assembled.
        assertEquals("EF10 F000 0E3C 0E34 0E01 EE00 F005 010F 848A", assemble(source));
        // Keys are byte addresses; nothing lies between 4 and 32.
        assertEquals("[0, 2, 32, 34, 36, 38, 40, 42, 44]", AssemblyResult.addressToCode.keySet().toString());
        assertTrue(AsmParser.globalVarLog.toString().contains("BUF=0X1"));
        assertTrue(AsmParser.globalVarLog.toString().contains("B2=0X5"));
        // The first configuration byte is the 0X15 that _CONFIG sets for CONFIG1L.
        assertArrayEquals(new String[]{"15", "08", "7F", "7F", "01", "8B", "91", "00", "FF", "C0", "FF", "E0", "FF",
                "40"}, AssemblyResult.dataValues);
        // The flash image fills the ORG gap with FF and keeps the last byte.
        byte[] image = AssemblyResult.getProgramBytes();
        // The image holds 0x20 bytes up to MAIN plus seven two-byte words: 46 bytes. Its last byte
        // is 0x84, the high byte of 848A stored after the low byte.
        assertEquals(0x20 + 7 * 2, image.length);
        assertEquals((byte) 0xFF, image[4]);
        assertEquals((byte) 0xFF, image[0x1F]);
        assertEquals((byte) 0x84, image[image.length - 1]);
    }
}
