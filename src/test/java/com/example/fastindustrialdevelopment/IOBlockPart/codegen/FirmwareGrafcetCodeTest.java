/*
 * Tests the grafcet rules that both code generators follow, by matching exact runs of generated
 * lines. Each test builds a small chart on a FirmwareBench, changes block fields, then calls
 * assembled(), which returns the PIC assembly; the Arduino sketch is read afterwards from the
 * static BaseSurface.setupCode. Because the sketch is only read from that static field, a test
 * must call assembled() before inspecting it, and each new call replaces what the earlier one left
 * there. The has helper checks that the expected lines appear consecutively, and lowestAddress
 * reads the address table filled by assembly.
 */
package com.example.fastindustrialdevelopment.IOBlockPart.codegen;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.example.fastindustrialdevelopment.ASMPart.AssemblyResult;
import com.example.fastindustrialdevelopment.IOBlockPart.BaseSurface;
import com.example.fastindustrialdevelopment.IOBlockPart.IoBlockProgrammingFragment;
import com.example.fastindustrialdevelopment.IOBlockPart.blockui.MacrosBlock;
import com.example.fastindustrialdevelopment.IOBlockPart.blockui.StepBlockView;
import com.example.fastindustrialdevelopment.IOBlockPart.blockui.TransitionBlock;
import com.example.fastindustrialdevelopment.Util.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The grafcet rules of both generators: transition conditions, step outputs, macros and the
 * program frame. Every PIC program must assemble; the Arduino sketch is checked alongside.
 */
@RunWith(RobolectricTestRunner.class)
public class FirmwareGrafcetCodeTest {

    /**
     * Fails unless the given lines appear back to back in code. Each line must end in a newline,
     * and an empty string stands for a blank line. For example has(c, "A", "", "B") needs
     * "A\n\nB\n" somewhere in c.
     */
    private static void has(String code, String... lines) {
        // The trailing newline stops a line such as "GOTO   LABEL_1" from also matching "GOTO
        // LABEL_10".
        String block = String.join("\n", lines) + "\n";
        assertTrue("missing:\n" + block, code.contains(block));
    }

    @Test
    public void transitionTestsItsInputsDirectOrComplemented() throws Exception {
        FirmwareBench bench = new FirmwareBench();
        // Input 0 of t1 is tested directly. In the expected code BTFSC skips the GOTO to the next
        // receptivity when S0 is clear, so control falls through to that GOTO only when S0 is set.
        bench.t1.dataStates[0] = true;
        bench.t2.dataStates[1] = true;
        // Marking input 1 as complemented turns the bit test into BTFSS, and in the sketch it
        // turns the test into a negated digitalRead.
        bench.t2.complementaryStates[1] = true;
        // assembled() also refills BaseSurface.setupCode, so the sketch checks below must come
        // after this call.
        String code = bench.assembled();
        has(code, "LABEL_0:", "", "BTFSC  S0", "GOTO   NEXT_RECEPTIVITY_1_0", "GOTO   CHECK_CLIENT0", "NEXT_RECEPTIVITY_1_0:",
                "GOTO   RESET_PREVIOUS_STEP0", "TRANSITION_IS_DONE0:", "AMONT1:", "GOTO   LABEL_1");
        has(code, "BTFSS  S1", "GOTO   NEXT_RECEPTIVITY_2_0", "GOTO   CHECK_CLIENT2");
        has(BaseSurface.setupCode, "if(digitalRead(S0))", "goto   NEXT_RECEPTIVITY_1_0;", "goto   CHECK_CLIENT0;");
        assertTrue(BaseSurface.setupCode.contains("if(!digitalRead(S1))"));
    }

    @Test
    public void comparatorsSkipByOperatorAndOperandOrder() throws Exception {
        FirmwareBench bench = new FirmwareBench();
        // Two forms are compared: the variable on the left ("count<=5") and the literal on the
        // left ("5<count"). Both load 5 into W and use CPFSGT, but the literal-first form adds a
        // COM_CHECK label so that the branch runs the other way.
        bench.t1.comparators.add("count<=5");
        bench.t1.comparators.add("5<count");
        bench.t2.comparators.add("a<b");
        // "1e2" is read as the number 100, as the MOVLW 100 expected below shows. Between two
        // variables ("a<b"), the right operand is moved into W with MOVF instead.
        bench.t2.comparators.add("count>=1e2");
        String code = bench.assembled();
        // Variables appear as the name plus a byte number, so count becomes count1.
        has(code, "MOVLW    5", "CPFSGT    count1", "GOTO   NEXT_RECEPTIVITY_1_0", "GOTO   CHECK_CLIENT0");
        has(code, "MOVLW    5", "CPFSGT    count1", "GOTO   COM_CHECK_1_1", "GOTO   NEXT_RECEPTIVITY_1_1",
                "COM_CHECK_1_1:", "GOTO   CHECK_CLIENT0");
        has(code, "MOVF    b1,w", "CPFSLT    a1", "GOTO   COM_CHECK_2_0", "GOTO   NEXT_RECEPTIVITY_2_0", "COM_CHECK_2_0:",
                "GOTO   CHECK_CLIENT2");
        has(code, "MOVLW    100", "CPFSLT    count1", "GOTO   NEXT_RECEPTIVITY_2_1", "GOTO   CHECK_CLIENT2", "NEXT_RECEPTIVITY_2_1:");
    }

    @Test
    public void timeLimitCountsFromTheTimedStepInSecondsMinutesOrHours() throws Exception {
        FirmwareBench bench = new FirmwareBench();
        // Setting lastTimingState on the step makes the following transition store its entry time
        // in mTimeSeconde2, which is read from the RTC and converted from BCD.
        bench.step.lastTimingState = true;
        bench.t2.timing = 5;
        String code = bench.assembled();
        has(code, "MOVFF  RTCVALL,bcd", "CALL  Time_BcdToDec ", "MOVFF  bcd, mTimeSeconde2");
        // The elapsed seconds are the new time minus the stored time, and that difference is
        // compared with the limit 5.
        has(code, "MOVF  mTimeSeconde2,w ", "SUBWF  newTimeSeconde2,w ", "MOVWF  timeTemp2 ", "MOVLW  5 ", "CPFSLT  timeTemp2 ");
        has(code, "CALL    MUL8_8", "MOVFF  RESULT1,WREG ", "ADDWF    bcd,f");
        // When the subtraction borrows, 60 is added, so a minute boundary between entry and check
        // still gives a positive count of seconds.
        has(code, "MOVF  mTimeSeconde,w ", "SUBWF  newTimeSeconde,w ", "BTFSS  STATUS,0 ", "ADDLW  60 ", "CLRF  STATUS",
                "SUBWF  timeTemp,w ");
        // The sketch measures the same limit with millis(), so 5 becomes 5000.
        has(BaseSurface.setupCode, "if((newTimeMillis2 - mTimeMillis2) >= 5000)");
        // A limit of 150 switches to the minute path, and 7200 below switches to the hour path.
        // Both expect the literal 2, which matches 150/60 and 7200/3600 with the remainder
        // dropped.
        bench.t2.timing = 150;
        has(bench.assembled(), "MOVF  RTCVALH,w ", "SUBWF  mTimeMinute2,w ", "SUBLW  2 ", "BTFSC  STATUS,N ");
        bench.t2.timing = 7200;
        has(bench.assembled(), "BSF    RTCCFG,RTCPTR0 ", "BCF    RTCCFG,RTCPTR1 ", "//get RTC hour value  ", "//w = nextTime ",
                "MOVF  RTCVALH,w ", "SUBWF  mTimeHour2,w ", "SUBLW  2 ");
    }

    @Test
    public void divergenceDispatchesEachBranchAndConvergenceWaitsForAllInputs() throws Exception {
        FirmwareBench bench = new FirmwareBench();
        StepBlockView other = new StepBlockView(bench.surface);
        // The number that link returns is used in the expected text as a label number and as a
        // temp suffix.
        int split = bench.link(bench.t1, other);
        int join = bench.link(other, bench.t2);
        String code = bench.assembled();
        // At the divergence, each branch is compared with transitionServerCheck1. A match
        // increments the counter and jumps to that branch's label, and a mismatch goes on to the
        // next position.
        has(code, "MOVF   transitionServerCheck1, w", "CPFSEQ   temp1", "GOTO NEXTPOS_1_1", "INCF   transitionServerCheck1,f",
                "GOTO   LABEL_1", "NEXTPOS_1_1:", "CPFSEQ   temp" + split);
        has(code, "LABEL_" + join + ":", "BTFSC  LABEL_" + join + "Flag, 0x00");
        // Each input that arrives at the join increments AND_CLOSE_ISREADY2 and sets the join
        // label's flag bit.
        has(code, "INCF    AND_CLOSE_ISREADY2,f", "BSF    LABEL_" + join + "Flag, 0x00");
        // The join goes on only when the count of ready inputs equals N_MAX_INPUT_TO_CHECK2. That
        // value is 2 here because two branches converge.
        has(code, "MOVLW    2", "MOVWF    N_MAX_INPUT_TO_CHECK2", "MOVF    AND_CLOSE_ISREADY2,w", "CPFSEQ  N_MAX_INPUT_TO_CHECK2");
    }

    @Test
    public void stepOutputsSetOnEntryAndClearOnLeavingUnlessStoredOrDelayed() throws Exception {
        FirmwareBench bench = new FirmwareBench();
        // Both the pin name table and the block values map must name output 2; the expected code
        // then writes KM3 for it.
        IoBlockProgrammingFragment.pinNameArray[2] = "KM3";
        IoBlockProgrammingFragment.blockValues.put("out2", "KM3");
        StepBlockView step = bench.step;
        step.stepData[0] = step.stepData[1] = step.stepData[2] = true;
        // Output 1 is stored (restored on reset), and output 2 is delayed by 15.
        step.storedActionState[1] = step.storedAction[1] = step.storeRestoreAction[1] = true;
        step.delayedActionState[2] = true;
        step.delayedAction[2] = 15;
        String code = bench.assembled();
        // On entry only the undelayed outputs are set directly. KM3 is set only after the time
        // comparison below passes.
        has(code, "LABEL_1:", "BSF    KM1", "BSF    KM2", "//RTCVALH AND RTCVALL");
        has(code, "MOVLW  21 ", "CPFSLT  timeTemp1_delayedAction2 ", "GOTO   NEXT_1_delayedAction2",
                "GOTO   CHECK_CLIENT_STEP1_2", "NEXT_1_delayedAction2:", "BSF    KM3");
        // Leaving the step clears KM1 and KM3 but leaves KM2, the stored output, set.
        has(code, "RESET_PREVIOUS_STEP2:", "BCF    KM1", "BCF    KM3", "DECF   stepServerCheck1,f");
        has(BaseSurface.setupCode, "LABEL_1:", "digitalWrite(KM1,HIGH);", "digitalWrite(KM2,HIGH);");
        assertTrue(BaseSurface.setupCode.contains(">= 15000)"));

        // A reset step clears every output, stored ones included, and zeroes stepServerCheck1
        // instead of decrementing it.
        step.isResetStep = true;
        code = bench.assembled();
        has(code, "LABEL_1:", "BCF    KM1", "BCF    KM2", "BCF    KM3", "CLRF   stepServerCheck1");
    }

    @Test
    public void sketchArmsADelayedOutputOnEntryAndSwitchesItWhenItsTimeIsUp() throws Exception {
        FirmwareBench bench = new FirmwareBench();
        IoBlockProgrammingFragment.pinNameArray[2] = "KM3";
        IoBlockProgrammingFragment.blockValues.put("out2", "KM3");
        StepBlockView step = bench.step;
        step.stepData[2] = true;
        step.delayedActionState[2] = true;
        step.delayedAction[2] = 15;
        bench.assembled();
        has(BaseSurface.setupCode, "mTimeSeconde1_delayedAction2 = millis();", "bitClear(step1delayedActionFlag2, 0x00);");
        has(BaseSurface.setupCode, "if(bitRead(step1delayedActionFlag2, 0x00))", "goto   CHECK_CLIENT_STEP1_2;");
    }

    @Test
    public void stepArithmeticCallsTheMathRoutines() throws Exception {
        FirmwareBench bench = new FirmwareBench();
        bench.step.arithmeticValues.put("sum", "1+count");
        bench.step.arithmeticValues.put("area", "w*h");
        String code = bench.assembled();
        has(code, "MOVLW    1", "MOVWF   ARG1L", "MOVFF    count1,ARG2L", "CALL    ADD8_8", "MOVFF    RESULT1,sum1", "MOVFF    RESULT2,sum2");
        has(code, "MOVFF    h1,ARG1L", "MOVFF    h2,ARG1H", "MOVFF    w1,ARG2L", "MOVFF    w2,ARG2H", "CALL    MUL16_16",
                "MOVFF    RESULT1,area1", "MOVFF    RESULT2,area2", "MOVFF    RESULT3,area3", "MOVFF    RESULT4,area4");
        assertTrue(BaseSurface.setupCode.contains("sum = 1+count;") && BaseSurface.setupCode.contains("long area;"));
    }

    @Test
    public void macroBlockCallsAMacroWhoseStepsSaveAndRestoreTheReturnAddress() throws Exception {
        FirmwareBench bench = new FirmwareBench();
        MacrosBlock call = new MacrosBlock(bench.surface);
        call.label = "BLINK";
        // A call block labelled BLINK becomes CALL MACROSBLINK. The macro's opening step saves
        // TOSL and TOSH under BLINK-suffixed names.
        StepBlockView open = bench.macroStep("BLINK");
        TransitionBlock inMacro = new TransitionBlock(bench.surface);
        StepBlockView close = new StepBlockView(bench.surface);
        close.isReturnBlock = true;
        bench.link(open, inMacro);
        int back = bench.link(inMacro, close);
        String code = bench.assembled();
        assertTrue(code.contains("CALL MACROSBLINK\n"));
        has(code, "MACROSBLINK:", "MOVF TOSL, w", "MOVWF TOSL_BLINK", "MOVF TOSH, w", "MOVWF TOSH_BLINK");
        // The return step, at the label numbered by link, writes the saved bytes back to TOSL,
        // TOSH and TOSU before return.
        has(code, "LABEL_" + back + ":", "MOVF TOSL_BLINK, w", "MOVWF TOSL", "MOVF TOSH_BLINK, w", "MOVWF TOSH",
                "MOVF TOSU_BLINK, w", "MOVWF TOSU", "return");
        String sketch = BaseSurface.setupCode;
        // The sketch both declares MACROSBLINK and defines it as a void function.
        assertTrue(sketch.contains("void MACROSBLINK();") && sketch.contains("void MACROSBLINK(){"));
        assertTrue(sketch.contains("MACROSBLINK();") && sketch.contains("return;\n}"));
    }

    @Test
    public void vectorsSitAtZeroWithoutTheBootloaderAndAt0x800WithIt() throws Exception {
        FirmwareBench bench = new FirmwareBench();
        // By default the reset vector is placed at 0x800, and no assembled address lies below it.
        has(bench.assembled(), "ORG    0x800", "NOP", "GOTO   START");
        assertTrue(lowestAddress() >= 0x800);
        // With withoutBootloader set, the reset vector moves to 0x000. The two interrupt vectors
        // at 0x008 and 0x018 both branch to one routine, and no ORG 0x800 remains.
        MainActivity.withoutBootloader = true;
        String code = bench.assembled();
        has(code, "ORG    0x000", "NOP", "GOTO   START", "", "", "ORG    0x008 ;low-priority interrupt vector",
                "BRA INTERRUPTION_ROUTINE", "", "", "ORG    0x018 ;high-priority interrupt vector", "BRA INTERRUPTION_ROUTINE",
                "INTERRUPTION_ROUTINE:");
        assertTrue(lowestAddress() < 0x800);
        assertFalse(code.contains("ORG    0x800"));
    }

    /**
     * Returns the smallest key of AssemblyResult.addressToCode, parsed as a decimal int, or
     * Integer.MAX_VALUE when the table is empty.
     */
    private static int lowestAddress() {
        int lowest = Integer.MAX_VALUE;
        for (String address : AssemblyResult.addressToCode.keySet()) {
            lowest = Math.min(lowest, Integer.parseInt(address));
        }
        return lowest;
    }
}
