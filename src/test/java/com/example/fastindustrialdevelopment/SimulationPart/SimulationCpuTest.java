/*
 * Runs small PIC18 programs on PicCpu and checks registers and flags afterwards. Each test passes
 * instruction lines to run(), which wraps them in a fixed source with the variables at known
 * addresses and assembles it with AsmParser, failing on any reported error. It then starts the CPU
 * on its own thread and polls until the program counter reaches the closing GOTO. The test reads
 * the CPU's memory array at the address constants and uses bit() for single flags. Static state in
 * AsmFragment, MainActivity and RunFragment is set before each test and the build flag is cleared
 * after.
 */
package com.example.fastindustrialdevelopment.SimulationPart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.example.fastindustrialdevelopment.ASMPart.AsmFragment;
import com.example.fastindustrialdevelopment.ASMPart.AsmParser;
import com.example.fastindustrialdevelopment.SimulationPart.cpu.PicCpu;
import com.example.fastindustrialdevelopment.Util.CustomViewPager;
import com.example.fastindustrialdevelopment.Util.MainActivity;
import com.example.fastindustrialdevelopment.Util.math.PicMathRoutines;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.StringReader;

/**
 * PicCpu, one instruction class a test: each program is assembled by AsmParser as Play does and
 * run on the CPU's own thread until it reaches its final "FINISH: GOTO FINISH".
 */
@RunWith(RobolectricTestRunner.class)
public class SimulationCpuTest {
    /**
     * Memory addresses: VA, VB and VC sit at 0, 1 and 2, and STATUS and WREG at their
     * special-register addresses.
     */
    private static final int A = 0, B = 1, C = 2, STATUS = 0xFD8, WREG = 0xFE8;
    /**
     * Counting from ARG1L at 3: ARG1H is 4, ARG2L 5, ARG2H 6, IDXL 7, IDXH 8, RESULT1 9, RESULT2
     * 10.
     */
    private static final int ARG2L = 5, ARG2H = 6, RESULT1 = 9, RESULT2 = 10;
    /**
     * Filled by the assembler's error callback; still null means the source assembled.
     */
    private StringBuffer errors;

    @Before
    public void assemblerAndPager() {
        AsmFragment.appContext = RuntimeEnvironment.getApplication();
        AsmFragment.instance = message -> { };
        MainActivity.currentProjectName = "CpuRules";
        MainActivity.viewPager = new CustomViewPager(RuntimeEnvironment.getApplication(), null);
    }

    @After
    public void stop() {
        RunFragment.buildSucceeded = false;
    }

    /**
     * Runs the lines between GLOBALVAR VA, VB, VC (at 0, 1, 2), followed by the math routines'
     * registers ARG1L to TEMPYY (from 3), and the final loop; returns the CPU.
     */
    private PicCpu run(String... lines) throws Exception {
        String source = "#INCLUDE \"PIC18F67K22.INC\"\nGLOBALVAR\nVA\nVB\nVC\n"
                + "ARG1L\nARG1H\nARG2L\nARG2H\nIDXL\nIDXH\nRESULT1\nRESULT2\nTEMPYY\nENDGV\nORG 0\n"
                + String.join("\n", lines) + "\nFINISH:\nGOTO FINISH\nEND\n";
        // Cleared first, so errors from a previous run() in the same test do not carry over.
        errors = null;
        new AsmParser(log -> errors = log).assemble(new BufferedReader(new StringReader(source)),
                RuntimeEnvironment.getApplication(), false);
        assertNull(errors);
        // The FINISH loop is appended last, so the last GOTO in the opcode list is its address,
        // and the run waits for the program counter to reach it.
        int done = AsmParser.opcodes.length - 1;
        while (!"GOTO".equals(AsmParser.opcodes[done])) done--;
        PicCpu cpu = new PicCpu(null);
        cpu.running = true;
        // Both build flags are raised before the CPU thread starts, and buildSucceeded is lowered
        // again after the run.
        RunFragment.buildSucceeded = true;
        AsmFragment.buildOutputReady = true;
        Thread thread = new Thread(cpu);
        thread.start();
        // Polls up to 500 times at 2 ms, about one second, before giving up.
        for (int i = 0; i < 500 && cpu.pc != done; i++) Thread.sleep(2);
        cpu.running = false;
        RunFragment.buildSucceeded = false;
        // Lowering running ends the CPU loop; the join is bounded so a stuck thread cannot hang
        // the test.
        thread.join(1000);
        assertEquals("the program reaches its end", done, cpu.pc);
        return cpu;
    }

    /**
     * Bit 2 of STATUS is Z and bit 0 is C, as the tests below read them.
     */
    private static int bit(int[] memory, int address, int bit) {
        return (memory[address] >> bit) & 1;
    }

    @Test
    public void literalAndByteArithmeticSetResultsAndFlags() throws Exception {
        int[] m = run("MOVLW 0X03", "SUBLW 0X0A", "MOVWF VA",          // k - W = 7
                "MOVLW 0XFF", "ADDLW 0X01",                            // W = 0, carry and zero set
                "MOVLW 0X01", "MOVWF VB", "ADDWFC VB,F",                 // 1 + 1 + carry = 3
                "MOVLW 0X0F", "IORWF VB,F",                             // 0x0F
                "MOVLW 0XF0", "XORWF VB,F",                             // 0xFF
                "COMF VB,W", "MOVWF VC", "SWAPF VA,F", "INCF VC,F",        // C = 1, A = 0x70
                "MOVLW 0X3C", "MOVWF VB", "MOVLW 0X0F", "ANDWF VB,W").memory;
        assertEquals(0x70, m[A]);
        assertEquals(0x3C, m[B]);
        assertEquals(1, m[C]);
        // W = 0x0F AND 0x3C = 0x0C. Because the destination is W, VB keeps 0x3C.
        assertEquals(0x0C, m[WREG]);
        assertEquals("ANDWF with a non-zero result clears Z", 0, bit(m, STATUS, 2));

        // 0xFF + 1 sets the carry, then 2 + 2 + carry = 5 goes to VB. Finally 0xF0 AND 0x02 = 0 is
        // written to VA.
        m = run("MOVLW 0XFF", "ADDLW 0X01", "MOVLW 0X02", "MOVWF VA", "ADDWFC VA,W", "MOVWF VB",
                "MOVLW 0XF0", "ANDWF VA,F").memory;
        assertEquals("ADDWFC adds the carry", 5, m[B]);
        assertEquals(0, m[A]);
        assertEquals("ANDWF with a zero result sets Z", 1, bit(m, STATUS, 2));
    }

    @Test
    public void resultsWrapRotatesKeepTheirBitsAndSubtractionCarryMeansNoBorrow() throws Exception {
        int[] m = run("CLRF VA", "DECF VA,F",                                   // 0 - 1 = 0xFF
                "MOVLW 0X81", "MOVWF VB", "RLNCF VB,F", "RRNCF VB,F", "RRNCF VB,F",  // 0x03, 0x81, 0xC0
                "PUSH", "POP", "INCF VC,F",                                     // POP goes on: C = 1
                "MOVLW 0X02", "SUBWF VC,W").memory;                             // 1 - 2 borrows
        // CLRF then DECF on VA wraps 0 to 0xFF.
        assertEquals(0xFF, m[A]);
        assertEquals(0xC0, m[B]);
        assertEquals(1, m[C]);
        assertEquals(0xFF, m[WREG]);
        // 1 - 2 gives 0xFF in W and, having borrowed, clears C.
        assertEquals("a borrow clears C", 0, bit(m, STATUS, 0));

        // 5 - 3 = 2 needs no borrow, so C must be set.
        m = run("MOVLW 0X05", "MOVWF VA", "MOVLW 0X03", "SUBWF VA,F").memory;
        assertEquals(2, m[A]);
        assertEquals("no borrow sets C", 1, bit(m, STATUS, 0));
    }

    /** The firmware's 16-bit division shifts through carry and subtracts with borrow: 1000 / 7. */
    @Test
    public void divisionRoutineGivesQuotientAndRemainder() throws Exception {
        // The divisor 7 is in ARG1 and the dividend 0x03E8 = 1000 is in ARG2. The GOTO FINISH
        // keeps the appended routine from running except through the CALL.
        int[] m = run("MOVLW 0X07", "MOVWF ARG1L", "CLRF ARG1H",
                "MOVLW 0XE8", "MOVWF ARG2L", "MOVLW 0X03", "MOVWF ARG2H",
                "CALL DIV6_16", "GOTO FINISH", PicMathRoutines.divide16).memory;
        // 142 × 7 = 994, so the quotient is 142 and the remainder 1000 - 994 = 6.
        assertEquals(142, m[RESULT2] << 8 | m[RESULT1]);
        assertEquals("the remainder stays in ARG2", 6, m[ARG2H] << 8 | m[ARG2L]);
    }

    @Test
    public void bitInstructionsSetClearToggleAndSkip() throws Exception {
        int[] m = run("CLRF VA", "BSF VA,3", "BTG VA,0", "BCF VA,3",
                "BTFSC VA,0", "INCF VB,F",                               // not skipped
                "BTFSS VA,0", "INCF VB,F",                               // skipped
                "BTFSC VA,7", "INCF VB,F").memory;                       // skipped
        // VA goes 0x08, then 0x09, then 0x01, so only bit 0 stays set; only the first BTFSC lets
        // its INCF run.
        assertEquals(1, m[A]);
        assertEquals(1, m[B]);
    }

    @Test
    public void loopsAndBranchesFollowTheirConditions() throws Exception {
        int[] m = run("MOVLW 0X03", "MOVWF VC",
                "LOOP:", "INCF VB,F", "DECFSZ VC,F", "BRA LOOP",          // B = 3
                "MOVLW 0X03", "CPFSEQ VB", "INCF VA,F",                   // equal: skipped
                "CPFSGT VB", "INCF VA,F",                                 // not greater: A = 1
                "MOVF VC,F", "BZ ZERO", "INCF VA,F",                      // C = 0: branch taken
                "ZERO:", "MOVLW 0XFF", "ADDLW 0X02", "BNC NOCARRY", "INCF VA,F",   // carry: A = 2
                "NOCARRY:", "TSTFSZ VA", "INCF VB,F").memory;             // A != 0: B = 4
        assertEquals(4, m[B]);
        assertEquals(2, m[A]);
        assertEquals(0, m[C]);
    }

    @Test
    public void callsAndReturnsComeBackAfterTheCall() throws Exception {
        // ",1" makes this a fast call that saves W in the shadow register. RETFIE FAST then brings
        // 0x11 back over the 0x22 loaded in SUB.
        int[] m = run("MOVLW 0X11", "CALL SUB,1", "MOVWF VA",           // shadow W comes back
                "RCALL TABLE", "MOVWF VB",
                "CALL PLAIN", "MOVWF VC", "GOTO FINISH",
                "SUB:", "MOVLW 0X22", "RETFIE FAST",
                "TABLE:", "RETLW 0X42",
                "PLAIN:", "MOVLW 0X33", "RETURN").memory;
        assertEquals("RETFIE returns and restores W", 0x11, m[A]);
        assertEquals(0x42, m[B]);
        assertEquals(0x33, m[C]);
        // Bit 7 of 0xFF2 is the interrupt enable bit that RETFIE sets.
        assertEquals("RETFIE enables interrupts", 1, bit(m, 0xFF2, 7));
    }

    @Test
    public void movesReachAccessBankedAndAbsoluteAddresses() throws Exception {
        // MOVLB 2 with a banked offset of 0x10 writes address 0x210. PORTD is written at 0xF83,
        // and SETF fills VC with 0xFF.
        int[] m = run("MOVLW 0X5A", "MOVWF VA", "MOVFF VA,VB",
                "MOVLB 2", "MOVWF 0X10,BANKED", "MOVLB 0",
                "MOVLW 0X81", "MOVWF PORTD", "SETF VC", "MOVF VB,W").memory;
        assertEquals(0x5A, m[B]);
        assertEquals(0x5A, m[0x210]);
        assertEquals(0x81, m[0xF83]);
        assertEquals(0xFF, m[C]);
        assertEquals(0x5A, m[WREG]);
    }
}
