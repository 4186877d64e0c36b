/*
 * Turns one TransitionBlock into a fragment of assembly text for a transition step. The
 * constructor reads the block's pin flags, pin index lists, timing and delay, sets the enabled
 * flag, index and result intent on the block's wires, and registers flag names. generateCode then
 * appends, in order: entry labels with multi-input counting, one test per enabled pin, one test
 * per comparator expression, an optional RTC time test, an optional delay, and the exit and
 * multi-output dispatch jumps. Names are recorded in MacroRegistry and
 * TransitionBlock.comparatorLists, both shared static state, and the constructor must run before
 * generateCode.
 */
package com.example.fastindustrialdevelopment.IOBlockPart.assembly;

import android.content.Intent;

import com.example.fastindustrialdevelopment.IOBlockPart.IoBlockProgrammingFragment;
import com.example.fastindustrialdevelopment.IOBlockPart.blockui.TransitionBlock;
import com.example.fastindustrialdevelopment.IOBlockPart.WireView;
import com.example.fastindustrialdevelopment.IOBlockPart.timing.DelayCodeGenerator;
import com.example.fastindustrialdevelopment.Util.EquationParser;

import java.util.ArrayList;
import java.util.List;

public final  class TransitionCodeGenerator {

    /**
     * Per-pin flags telling which inputs take part in the receptivity.
     */
    private final boolean[] enabledInputs;

    /**
     * Cached descriptor array indicating whether
     * each corresponding input state must be
     * evaluated as logical inverse.
     */
    private final boolean[] invertedInputs;

    /**
     * Index into TransitionBlock.comparatorLists that registerFlag writes to, and the index copied
     * onto output wires when an input wire is flagged; it stays 0 unless the constructor copies it
     * from the first input wire.
     */
    public  int targetIndex = 0;

    /**
     * Unit associated with the {@link #delay} value.
     *
     * Expected:
     * - "millis"
     * - "micros"
     */
    private   String timeUnit = "millis";

    /**
     * Delay appended after the receptivity checks.
     * <p>
     * Interpretation depends on {@link #timeUnit}.
     */
    private   float delay = 0f;

    /**
     * Output pin indexes; the constructor replaces this initial list with block.outputPinIndexes
     * by reference, and more than one entry turns on the round-robin output dispatch at the end of
     * generateCode.
     */
    public List<Integer> serverClients = new ArrayList<>();
    /**
     * True when at least one input wire has enabled set; it adds the transitionCheckFlag bypass
     * test and the TRANSITION_NEXT_PROCESS label to the output.
     */
    private boolean  anyFlagged = false;

    //是否有多重输出 / 多重输入
    private boolean  multiServer = false;
    /**
     * Set when there is more than one input pin index; generateCode then emits counting code that
     * waits until each input has arrived once.
     */
    private boolean  multiClient = false;
    /**
     * One-based position of the block in its surface's transitionBlocks; it suffixes every
     * block-local label and macro name so two blocks never share a label.
     */
    private int blockNumber ;
    /**
     * Whole seconds taken from block.timing; zero or less emits no time test, under 60 picks the
     * seconds test, under 3600 the minute test, and anything larger the hour test.
     */
    private int timeLimit;
    /**
     * Input pin indexes, shared with block.inputPinIndexes; each one names a LABEL_, AMONT,
     * CHECK_CLIENT and RESET_PREVIOUS_STEP label in the output.
     */
    public List<Integer> clientIds = new ArrayList<>();
    /**
     * Output buffer that starts as one space and is only appended to, so calling generateCode
     * twice returns both fragments joined together.
     */
    private String code = " " ;
    private final TransitionBlock block;

    /**
     * Captures the block's settings and adjusts its wires in a fixed order: label propagation,
     * flag detection, multi-output marking, flag forwarding, then the multi-input override. A
     * later step can therefore undo the enabled value or index set by an earlier one.
     */
    public TransitionCodeGenerator(TransitionBlock b ) {
        block = b;
        // The arrays are shared with the block, not copied; generateCode reads indexes 0 to 19, so
        // each must have at least 20 entries.
        enabledInputs = block.dataStates;
        invertedInputs = block.complementaryStates;
        clientIds  = block.inputPinIndexes;
        serverClients  = block.outputPinIndexes;
        // indexOf is zero-based, so blocks are numbered from 1. A block not in transitionBlocks gets
        // 0.
        blockNumber = block.surface.transitionBlocks.indexOf(block);
        blockNumber  = blockNumber + 1;

        // The cast truncates, so for example a timing of 90.7 becomes 90, which later selects the
        // minute test.
        timeLimit = (int) block.timing ;

        delay = block.delay ;
        timeUnit = block.delayUnit;

        // The first input wire whose result intent carries a macrosName extra supplies the block
        // label. That same Intent object is then set on each output wire so downstream blocks
        // receive the name, and the remaining input wires are not examined.
        for (WireView p : block.getInputWires()) {
            Intent intent  = p.getResultIntent();

            if (intent.hasExtra("macrosName")) {
                block.label =  intent.getStringExtra("macrosName");

                //重复派发 多出口复用
                for (WireView q : block.getOutputWires()) {
                    q.setResultIntent(intent);
                }
                break;

            }
        }

        //判定是否有 前向后向 flag 的 wireview
        for (WireView p : block.getInputWires()) {
            // OR over all input wires, so a single enabled input is enough to turn on the flag
            // path.
            anyFlagged |= (p.enabled);
        }

        //多输出
        if (serverClients.size() > 1) {
            // With several outputs, each output wire is enabled and tagged with this block's
            // number as its index.
            multiServer = true;
            for (WireView p : block.getOutputWires()) {
                p.enabled = true;
                p.index = blockNumber;
            }

        }

        // With multiServer set, the loop below assigns nothing, so targetIndex stays 0 and the
        // outputs' blockNumber index from the block above is overwritten with 0.
        if (anyFlagged) {

            for (WireView p : block.getInputWires()) {

                // Single output: targets the first input wire's index, whether that wire is
                // enabled or not.
                if (!(multiServer)) {//前向时候
                    targetIndex = p.index;
                    break;
                }

            }

            for (WireView p : block.getOutputWires()) {
                p.enabled = true;
                p.index = targetIndex;
            }

        }

        //多输入
        if (clientIds.size() > 1) {
            // Several inputs disable every output wire, overriding the enabled value set by either
            // block above.
            multiClient = true;
            for (WireView p : block.getOutputWires()) {
                p.enabled = false;
            }
        }

        // targetIndex is final at this point, so the flag lands in the right comparator list;
        // generateCode registers the same name again, which registerFlag ignores because of its
        // contains check.
        registerFlag("transitionCheckFlag" + blockNumber);
        MacroRegistry.addPending("transitionCheckFlag" + blockNumber );

    }

    /**
     * Adds the flag name once to the comparator list of the target index.
     */
    private void registerFlag(String flagName) {
        // Any exception thrown while looking up or adding, including a missing list at
        // targetIndex, leaves the name unregistered without reporting an error.
        try {

            if (!TransitionBlock.comparatorLists.get(targetIndex).contains(flagName)) {
                TransitionBlock.comparatorLists.get(targetIndex).add(flagName);
            }

        } catch (Exception e) {
            // no list for this index — ignore
        }
    }

    // ---------------------------
    // Utility methods
    // ---------------------------
    /** Packs a two-digit decimal value into BCD. */
    public int toBcd(int value) {
        // The tens digit goes in the high nibble and the units digit in the low nibble; for
        // example 45 gives (4<<4)|5 = 0x45 = 69, and 15 gives 0x15 = 21.
        return ((value / 10) << 4) | (value % 10);
    }

    /**
     * Appends this block's assembly to the code field and returns the whole buffer.
     * _receptivity_aligned_to_i counts the emitted tests so that each NEXT_RECEPTIVITY and
     * COM_CHECK label stays unique within the block. In every test, a passing condition jumps to
     * NEXT_RECEPTIVITY, which skips the CHECK_CLIENT jumps, while a failing one falls into the
     * first GOTO CHECK_CLIENT.
     */
    public String generateCode() {

        // 选址 入口点
        code += "\n\n\n //transition block code :" + blockNumber + " \n\n";

        //多入: 全部到达方可传递
        if ((multiClient)) {
            // Registers, as macros, the per-input arrival flags, the arrival counter and the
            // register that holds the expected input count.
            MacroRegistry.addPending("transitionCheckFlag" + blockNumber );
            registerFlag("transitionCheckFlag" + blockNumber );

            for (int clientIndex : getClientIds()) {
                MacroRegistry.addPending("LABEL_" + clientIndex + "Flag" );
                registerFlag("LABEL_" + clientIndex + "Flag");
            }
            //合计个数 与 最大个数
            MacroRegistry.addPending("AND_CLOSE_ISREADY" + blockNumber );
            registerFlag("AND_CLOSE_ISREADY" + blockNumber );
            MacroRegistry.addPending("N_MAX_INPUT_TO_CHECK" + blockNumber  );

            for (int clientIndex : getClientIds()) {

                //选址 入口点
                code += "LABEL_" + clientIndex + ":\n";

                // BTFSC skips the next instruction when the bit is clear. An input whose arrival
                // flag is already set goes straight to the readiness check; a new arrival is
                // counted, marked and sent back to its AMONT label.
                code += "BTFSC  LABEL_" + clientIndex + "Flag, 0x00" + "\n";

                code += "GOTO   TRANSITION" + blockNumber + "_NEXT_PROCESS" + clientIndex + "\n";

                //每个输入到达一次 计数加一
                code += "INCF    AND_CLOSE_ISREADY" + blockNumber + ",f" + "\n";

                code += "BSF    LABEL_" + clientIndex + "Flag, 0x00" + "\n";

                code += "GOTO   AMONT" + clientIndex + "\n";

                code += "TRANSITION" + blockNumber + "_NEXT_PROCESS" + clientIndex + ":\n" + "\n";

                // CPFSEQ skips the next GOTO only when N_MAX equals the counter in W. For example,
                // with 3 inputs, the third distinct arrival reaches TRANSITION_CLOSE_IS_DONE,
                // while earlier ones return to AMONT.
                code += "MOVLW    " + getClientIds().size() + "\n";

                code += "MOVWF    N_MAX_INPUT_TO_CHECK" + blockNumber + "\n";

                code += "MOVF    AND_CLOSE_ISREADY" + blockNumber + ",w" + "\n";

                code += "CPFSEQ  N_MAX_INPUT_TO_CHECK" + blockNumber + "\n";

                //未全部到达
                code += "GOTO   AMONT" + clientIndex + "\n";

                //全部到达来这
                code += "GOTO   TRANSITION_CLOSE_IS_DONE" + blockNumber + "\n";
            }

            code += "TRANSITION_CLOSE_IS_DONE" + blockNumber + ":\n";

            // When the check flag bit is set, this skips all tests and goes to
            // TRANSITION_NEXT_PROCESS; in multi-input mode the same test is also emitted again
            // after this branch.
            if (anyFlagged) {
                code += "BTFSC  transitionCheckFlag" + blockNumber + ",0x00" + "\n";
                code += "GOTO   TRANSITION" + blockNumber + "_NEXT_PROCESS" + "\n";
            }

        } else {
            // A single input gets only its entry label, with no arrival counting.
            for (int clientIndex : getClientIds()) {

                //选址 入口点
                code += "LABEL_" + clientIndex + ":\n" + "\n";
            }

            // With several outputs, each register named in the block's comparator list is cleared
            // on entry.
            if (multiServer) {
                for (String spw : block.getComparatorList()) {
                    code += "CLRF " + spw + "\n";
                }

            }

        }

        if (anyFlagged) {
            MacroRegistry.addPending("transitionCheckFlag" + blockNumber );
            registerFlag("transitionCheckFlag" + blockNumber );

            // BTFSC skips the GOTO when bit 0 is clear, so the tests run only while the transition
            // has not yet fired.
            code += "BTFSC transitionCheckFlag" + blockNumber + ",0x00" + "\n";
            code += "GOTO TRANSITION" + blockNumber + "_NEXT_PROCESS" + "\n";

        }

        ///////////////////
        //生成receptivity
        ///////////////////

        int _receptivity_aligned_to_i = 0;

        // Scans a fixed set of 20 pins, so pinNatureArray also needs 20 entries. An enabled pin
        // emits one bit test and advances the label counter, while a disabled pin emits nothing.
        for (int i = 0; i < 20; i++) {

            if (enabledInputs[i]) {

                // BTFSS skips the next instruction when the bit is set, so a pin reading 0 takes
                // the GOTO NEXT_RECEPTIVITY and passes, while a 1 falls into the CHECK_CLIENT
                // jump.
                if (invertedInputs[i]) {
                    //反极性
                    code +=  "BTFSS  " + IoBlockProgrammingFragment.pinNatureArray[i] + "\n";

                    code +=  "GOTO   NEXT_RECEPTIVITY_" + blockNumber + "_" + _receptivity_aligned_to_i + "\n"  ;

                    for (int clientIndex : getClientIds()) {
                        code += "GOTO   CHECK_CLIENT" + clientIndex + "\n"  ;
                    }

                    code += "NEXT_RECEPTIVITY_" + blockNumber + "_"
                            + _receptivity_aligned_to_i + ":" + "\n";

                } else {
                    // BTFSC skips the next instruction when the bit is clear, so a pin reading 1
                    // passes, while a 0 falls into the CHECK_CLIENT jump.
                    code +=  "BTFSC  " + IoBlockProgrammingFragment.pinNatureArray[i] + "\n";

                    code +=  "GOTO   NEXT_RECEPTIVITY_" + blockNumber + "_" + _receptivity_aligned_to_i + "\n"  ;

                    for (int clientIndex : getClientIds()) {
                        code += "GOTO   CHECK_CLIENT" + clientIndex + "\n"  ;
                    }

                    code += "NEXT_RECEPTIVITY_" + blockNumber + "_" + _receptivity_aligned_to_i + ":" + "\n";

                }

                _receptivity_aligned_to_i++;
            }

        }

        //比较条件: 一个变量与常数, 或两个变量之间
        if (!block.comparators.isEmpty()) {
            for (String concatenatedAB : block.comparators) {
                EquationParser parser = new EquationParser();
                // The size of tokenizeStrict's result picks the form: one token compares a
                // variable with a constant, two compare two variables. Any other count emits
                // nothing for that comparison, but the label counter still advances.
                List<String> tokenis = parser.tokenizeStrict(concatenatedAB);

                if (tokenis.size() == 1) {

                    try{
                        // Read as any number tokenize keeps, so 1e2 gives 100. Masks to 8 bits to
                        // fit MOVLW. For example, 300 becomes 44 and -1 becomes 255. With no
                        // constant, the outer catch swallows it, so no code is emitted for this
                        // comparison but the counter still advances.
                        int c = 0xFF & (int) Double.parseDouble(((String) new EquationParser().tokenize(concatenatedAB).get(0)).trim());

                        String acumulator = "";

                        try {
                            // The variable token names the register acumulator+"1" used by every
                            // comparison below; the "2" name is only marked as used.
                            acumulator = tokenis.get(0).trim();
                            MacroRegistry.addUsed(acumulator + "1" );
                            MacroRegistry.addUsed(acumulator + "2" );

                        } catch (Exception e) {

                        }

                        // Operators are tested longest first, because contains("<") is also true
                        // for "<=" and contains("=") is also true for "!=" and "<=".
                        if (concatenatedAB.contains("<=")) {

                            code += "MOVLW    " + c + "\n";

                            // startsWith tells whether the variable is on the left; if it is not,
                            // the comparison is mirrored by swapping CPFSGT and CPFSLT. Example
                            // x<=5: W=5, and CPFSGT x1 skips only when x1>5, so x1=5 runs GOTO
                            // NEXT_RECEPTIVITY and passes, while x1=6 skips to CHECK_CLIENT.
                            if (concatenatedAB.startsWith(acumulator)) {
                                code += "CPFSGT    " + acumulator  + "1"+ "\n";
                            } else {
                                code += "CPFSLT    " + acumulator  + "1"+ "\n";
                            }

                            code +=  "GOTO   NEXT_RECEPTIVITY_" + blockNumber + "_" + _receptivity_aligned_to_i + "\n"  ;

                            for (int clientIndex : getClientIds()) {
                                code += "GOTO   CHECK_CLIENT" + clientIndex + "\n"  ;
                            }
                            code += "NEXT_RECEPTIVITY_" + blockNumber + "_" + _receptivity_aligned_to_i + ":" + "\n";

                        } else if (concatenatedAB.contains(">=")) {

                            code += "MOVLW    " + c + "\n";

                            if (concatenatedAB.startsWith(acumulator)) {
                                // Example x>=5: CPFSLT x1 skips only when x1<5, so x1=5 passes and
                                // x1=4 reaches the CHECK_CLIENT jump.
                                code += "CPFSLT    " + acumulator  + "1"+ "\n";
                            } else {
                                code += "CPFSGT    " + acumulator  + "1"+ "\n";
                            }

                            code +=  "GOTO   NEXT_RECEPTIVITY_" + blockNumber + "_" + _receptivity_aligned_to_i + "\n"  ;

                            for (int clientIndex : getClientIds()) {
                                code += "GOTO   CHECK_CLIENT" + clientIndex + "\n"  ;
                            }
                            code += "NEXT_RECEPTIVITY_" + blockNumber + "_" + _receptivity_aligned_to_i + ":" + "\n";

                        } else if (concatenatedAB.contains("<")) {

                            code += "MOVLW    " + c + "\n";

                            if (concatenatedAB.startsWith(acumulator)) {
                                code += "CPFSLT    " + acumulator  + "1"+ "\n";
                            } else {
                                code += "CPFSGT    " + acumulator  + "1"+ "\n";
                            }

                            // For strict operators, the skip lands on the pass jump, so the
                            // failing path goes through COM_CHECK to the CHECK_CLIENT jumps. For
                            // example, x<5 with x1=3 skips to GOTO NEXT_RECEPTIVITY, while x1=5
                            // goes to COM_CHECK.
                            code +=  "GOTO   COM_CHECK_" + blockNumber + "_" + _receptivity_aligned_to_i + "\n"  ;

                            code +=  "GOTO   NEXT_RECEPTIVITY_" + blockNumber + "_" + _receptivity_aligned_to_i + "\n"  ;

                            code += "COM_CHECK_" + blockNumber + "_" + _receptivity_aligned_to_i + ":" + "\n";

                            for (int clientIndex : getClientIds()) {
                                code += "GOTO   CHECK_CLIENT" + clientIndex + "\n"  ;
                            }
                            code += "NEXT_RECEPTIVITY_" + blockNumber + "_" + _receptivity_aligned_to_i + ":" + "\n";

                        } else if (concatenatedAB.contains(">")) {

                            code += "MOVLW    " + c + "\n";

                            if (concatenatedAB.startsWith(acumulator)) {
                                // Example x>5: CPFSGT x1 skips when x1>5, so x1=6 skips to the
                                // pass jump, while x1=5 goes through COM_CHECK and fails.
                                code += "CPFSGT    " + acumulator  + "1"+ "\n";
                            } else {
                                code += "CPFSLT    " + acumulator  + "1"+ "\n";
                            }

                            code += "GOTO   COM_CHECK_" + blockNumber + "_" + _receptivity_aligned_to_i + "\n"  ;

                            code +=  "GOTO   NEXT_RECEPTIVITY_" + blockNumber + "_" + _receptivity_aligned_to_i + "\n"  ;

                            code += "COM_CHECK_" + blockNumber + "_" + _receptivity_aligned_to_i + ":" + "\n";

                            for (int clientIndex : getClientIds()) {
                                code += "GOTO   CHECK_CLIENT" + clientIndex + "\n"  ;
                            }
                            code += "NEXT_RECEPTIVITY_" + blockNumber + "_" + _receptivity_aligned_to_i + ":" + "\n";

                        } else if (concatenatedAB.contains("!=")) {

                            code += "MOVLW    " + c + "\n";

                            // CPFSEQ skips when x1 equals the constant. A different value takes
                            // the pass jump, while an equal one skips to COM_CHECK and fails;
                            // operand order does not matter here.
                            code += "CPFSEQ    " + acumulator  + "1"+ "\n";

                            code += "GOTO   NEXT_RECEPTIVITY_" + blockNumber + "_" + _receptivity_aligned_to_i + "\n"  ;

                            code += "GOTO   COM_CHECK_" + blockNumber + "_" + _receptivity_aligned_to_i + "\n"  ;

                            code += "COM_CHECK_" + blockNumber + "_" + _receptivity_aligned_to_i + ":" + "\n";

                            for (int clientIndex : getClientIds()) {
                                code += "GOTO   CHECK_CLIENT" + clientIndex + "\n"  ;
                            }
                            code += "NEXT_RECEPTIVITY_" + blockNumber + "_" + _receptivity_aligned_to_i + ":" + "\n";

                        } else if (concatenatedAB.contains("=")) {

                            code += "MOVLW    " + c + "\n";

                            // Opposite of "!=": an unequal value jumps to COM_CHECK and fails,
                            // while an equal one skips to the pass jump.
                            code += "CPFSEQ    " + acumulator  + "1"+ "\n";

                            code += "GOTO   COM_CHECK_" + blockNumber + "_" + _receptivity_aligned_to_i + "\n"  ;

                            code += "GOTO   NEXT_RECEPTIVITY_" + blockNumber + "_" + _receptivity_aligned_to_i + "\n"  ;

                            code += "COM_CHECK_" + blockNumber + "_" + _receptivity_aligned_to_i + ":" + "\n";

                            for (int clientIndex : getClientIds()) {
                                code += "GOTO   CHECK_CLIENT" + clientIndex + "\n"  ;
                            }

                            code += "NEXT_RECEPTIVITY_" + blockNumber + "_" + _receptivity_aligned_to_i + ":" + "\n";

                        }

                    }catch (Exception e3){

                    }

                }else if(tokenis.size() == 2){

                    try {

                        // a is the left token and b the right, each read as a register with suffix
                        // 1. W is loaded from a1 instead of a literal, and b1 is compared against
                        // it using the same jump layouts as the constant case.
                        String a = tokenis.get(0).trim();
                        String b = tokenis.get(1).trim();

                        MacroRegistry.addUsed(a + "1" );
                        MacroRegistry.addUsed(b + "1" );

                        if (concatenatedAB.contains("<=")) {

                            code += "MOVF    " + a + "1" + ",w" + "\n";

                            code += "CPFSGT    " + b + "1"+ "\n";

                            code +=  "GOTO   NEXT_RECEPTIVITY_" + blockNumber + "_" + _receptivity_aligned_to_i + "\n"  ;

                            for (int clientIndex : getClientIds()) {
                                code += "GOTO   CHECK_CLIENT" + clientIndex + "\n"  ;
                            }
                            code += "NEXT_RECEPTIVITY_" + blockNumber + "_" + _receptivity_aligned_to_i + ":" + "\n";

                        } else if (concatenatedAB.contains(">=")) {

                            code += "MOVF    " + a + "1" + ",w" + "\n";

                            code += "CPFSLT    " + b + "1"+ "\n";

                            code +=  "GOTO   NEXT_RECEPTIVITY_" + blockNumber + "_" + _receptivity_aligned_to_i + "\n"  ;

                            for (int clientIndex : getClientIds()) {
                                code += "GOTO   CHECK_CLIENT" + clientIndex + "\n"  ;
                            }
                            code += "NEXT_RECEPTIVITY_" + blockNumber + "_" + _receptivity_aligned_to_i + ":" + "\n";

                        } else if (concatenatedAB.contains("<")) {

                            code += "MOVF    " + a + "1" + ",w" + "\n";

                            code += "CPFSLT    " + b + "1"+ "\n";

                            code += "GOTO   COM_CHECK_" + blockNumber + "_" + _receptivity_aligned_to_i + "\n"  ;

                            code +=  "GOTO   NEXT_RECEPTIVITY_" + blockNumber + "_" + _receptivity_aligned_to_i + "\n"  ;

                            code += "COM_CHECK_" + blockNumber + "_" + _receptivity_aligned_to_i + ":" + "\n";

                            for (int clientIndex : getClientIds()) {
                                code += "GOTO   CHECK_CLIENT" + clientIndex + "\n"  ;
                            }
                            code += "NEXT_RECEPTIVITY_" + blockNumber + "_" + _receptivity_aligned_to_i + ":" + "\n";

                        } else if (concatenatedAB.contains(">")) {

                            code += "MOVF    " + a + "1" + ",w" + "\n";

                            code += "CPFSGT    " + b + "1"+ "\n";

                            code += "GOTO   COM_CHECK_" + blockNumber + "_" + _receptivity_aligned_to_i + "\n"  ;

                            code +=  "GOTO   NEXT_RECEPTIVITY_" + blockNumber + "_" + _receptivity_aligned_to_i + "\n"  ;

                            code += "COM_CHECK_" + blockNumber + "_" + _receptivity_aligned_to_i + ":" + "\n";

                            for (int clientIndex : getClientIds()) {
                                code += "GOTO   CHECK_CLIENT" + clientIndex + "\n"  ;
                            }
                            code += "NEXT_RECEPTIVITY_" + blockNumber + "_" + _receptivity_aligned_to_i + ":" + "\n";

                        } else if (concatenatedAB.contains("!=")) {

                            code += "MOVF    " + a + "1" + ",w" + "\n";

                            // Equality tests are symmetric, so the a1/b1 order does not change
                            // which values pass.
                            code += "CPFSEQ    " + b + "1"+ "\n";

                            code += "GOTO   NEXT_RECEPTIVITY_" + blockNumber + "_" + _receptivity_aligned_to_i + "\n"  ;

                            code += "GOTO   COM_CHECK_" + blockNumber + "_" + _receptivity_aligned_to_i + "\n"  ;

                            code += "COM_CHECK_" + blockNumber + "_" + _receptivity_aligned_to_i + ":" + "\n";

                            for (int clientIndex : getClientIds()) {
                                code += "GOTO   CHECK_CLIENT" + clientIndex + "\n"  ;
                            }
                            code += "NEXT_RECEPTIVITY_" + blockNumber + "_" + _receptivity_aligned_to_i + ":" + "\n";

                        } else if (concatenatedAB.contains("=")) {

                            code += "MOVF    " + a + "1" + ",w" + "\n";

                            code += "CPFSEQ    " + b + "1"+ "\n";

                            code += "GOTO   COM_CHECK_" + blockNumber + "_" + _receptivity_aligned_to_i + "\n"  ;

                            code += "GOTO   NEXT_RECEPTIVITY_" + blockNumber + "_" + _receptivity_aligned_to_i + "\n"  ;

                            code += "COM_CHECK_" + blockNumber + "_" + _receptivity_aligned_to_i + ":" + "\n";

                            for (int clientIndex : getClientIds()) {
                                code += "GOTO   CHECK_CLIENT" + clientIndex + "\n"  ;
                            }

                            code += "NEXT_RECEPTIVITY_" + blockNumber + "_" + _receptivity_aligned_to_i + ":" + "\n";

                        }

                    }catch (Exception e3){

                    }

                }

                _receptivity_aligned_to_i++;
            }

        }

        //时间 receptivity: 秒 / 分钟 / 小时
        if(timeLimit > 0 ){

            // For each input, the current RTC value is converted by Time_BcdToDec and that input's
            // stored mTimeSeconde is subtracted. With several inputs, W holds the last input's
            // difference when it is stored in timeTemp.
            if(timeLimit < 60 ){
                code += "//" + timeLimit + " (BCD format) Seconde   //time receptivity\n";

                code += "BCF    0xF5F,0x00 //bcf RTCCFG , RTCPTR0\n";
                code += "BCF    0xF5F,0x01 //bcf RTCCFG , RTCPTR1\n";

                for (int clientIndex : getClientIds()) {

                    MacroRegistry.addPending("mTimeSeconde"+clientIndex);
                    MacroRegistry.addPending("mTimeMinute"+clientIndex);
                    MacroRegistry.addPending("mTimeHour"+clientIndex);

                    MacroRegistry.addPending("newTimeSeconde"+clientIndex);

                    code += "MOVFF  RTCVALL,bcd\n";
                    code += "CALL  Time_BcdToDec \n" ;
                    code += "MOVFF  bcd, newTimeSeconde"+clientIndex+"\n";
                    code += "MOVF  mTimeSeconde"+clientIndex+",w \n";
                    //newTimeSeconde - mTimeSeconde
                    code += "SUBWF  newTimeSeconde"+clientIndex+",w \n";

                }

                MacroRegistry.addPending("timeTemp" + blockNumber  );

                code += "MOVWF  timeTemp" + blockNumber  +" \n";
                code += "MOVLW  " + timeLimit + " \n";
                // CPFSLT skips when timeTemp is below the limit. With a limit of 30, a difference
                // of 30 or more passes, while 12 falls into the CHECK_CLIENT jump.
                code += "CPFSLT  timeTemp" + blockNumber +" \n";

                code += "GOTO   NEXT_RECEPTIVITY_" + blockNumber + "_" + _receptivity_aligned_to_i + "\n"  ;

                for (int clientIndex : getClientIds()) {
                    code += "GOTO   CHECK_CLIENT" + clientIndex + "\n"  ;
                }

                code += "NEXT_RECEPTIVITY_" + blockNumber + "_" + _receptivity_aligned_to_i + ":" + "\n";

            }
            if((timeLimit >= 60) && (timeLimit < 3600)){

                // Minutes are rounded down and passed as BCD; for example 150 s gives 2 minutes
                // (BCD 2), and 900 s gives 15 minutes (BCD 0x15 = 21).
                int minutePassed = timeLimit / 60;
                int minutePassedTrans = toBcd(minutePassed) ;
                code += "//" + minutePassedTrans + " (BCD format) Minute  //time receptivity\n";

                code += "//RTCVALH AND RTCVALL\n";
                code += "//REGISTER remapped to minute\n\n";
                code += "BCF    RTCCFG,RTCPTR0 \n";
                code += "BCF    RTCCFG,RTCPTR1 \n";

                code += "//get RTC minute value  \n";

                code += "//w = nextTime \n";

                // SUBWF f,w sets W to f minus W, and SUBLW k sets W to k minus W. BTFSC STATUS,N
                // then takes the pass jump only when that result is negative; otherwise W is
                // cleared and the CHECK_CLIENT jump runs.
                code += "MOVF  RTCVALH,w \n";

                for (int clientIndex : getClientIds()) {
                    code += "SUBWF  mTimeMinute"+clientIndex+",w \n";
                }

                code += "SUBLW  " + minutePassedTrans + " \n";

                code += "BTFSC  STATUS,N \n";

                code += "GOTO   NEXT_RECEPTIVITY_" + blockNumber + "_" + _receptivity_aligned_to_i + "\n"  ;

                code += "CLRF   w" + "\n";

                for (int clientIndex : getClientIds()) {
                    code += "GOTO   CHECK_CLIENT" + clientIndex + "\n"  ;
                }

                code += "NEXT_RECEPTIVITY_" + blockNumber + "_" + _receptivity_aligned_to_i + ":" + "\n";

            }

            if(timeLimit >= 3600){
                // Same layout as the minute test, but with whole hours; for example 7200 s gives
                // 2. RTCPTR0 is set here rather than cleared, so a different RTC register pair is
                // read.
                int hourPassed = timeLimit/3600;
                int hourPassedTrans = toBcd(hourPassed) ;
                code += "//" + hourPassedTrans + " (BCD format) Hour  //time receptivity\n";

                code += "//RTCVALH AND RTCVALL\n";
                code += "//REGISTER remapped to hour\n\n";
                code += "BSF    RTCCFG,RTCPTR0 \n";
                code += "BCF    RTCCFG,RTCPTR1 \n";

                code += "//get RTC hour value  \n";
                code += "//w = nextTime \n";

                code += "MOVF  RTCVALH,w \n";

                for (int clientIndex : getClientIds()) {
                    code += "SUBWF  mTimeHour"+clientIndex+",w \n";
                }

                code += "SUBLW  " + hourPassedTrans + " \n";

                //负数跳转
                code += "BTFSC  STATUS,N \n";

                code += "GOTO   NEXT_RECEPTIVITY_" + blockNumber + "_" + _receptivity_aligned_to_i + "\n"  ;

                code += "CLRF   w" + "\n";

                for (int clientIndex : getClientIds()) {
                    code += "GOTO   CHECK_CLIENT" + clientIndex + "\n"  ;
                }

                code += "NEXT_RECEPTIVITY_" + blockNumber + "_" + _receptivity_aligned_to_i + ":" + "\n";

            }

        }

        //延迟
        if((delay > 0)){
            // Only "millis" and "micros" produce delay code; any other unit emits nothing. equals
            // needs timeUnit to be non-null whenever delay is positive.
            if(timeUnit.equals("millis")){
                code += new DelayCodeGenerator().buildDelayMillis(delay) + "\n";
            }else if(timeUnit.equals("micros")){
                code += new DelayCodeGenerator().buildDelayMicros(delay) + "\n";
            }
        }

        // Each input index gets a jump to its own RESET_PREVIOUS_STEP routine, followed by its
        // TRANSITION_IS_DONE label.
        for (int clientIndex : getClientIds()) {

            code += "GOTO   RESET_PREVIOUS_STEP" + clientIndex + "\n";

            code += "TRANSITION_IS_DONE" + clientIndex + ":\n" ;

        }

        if (anyFlagged) {
            // After a full pass, the flag is cleared and bit 0 is set, so the next entry takes the
            // bypass test near the top and goes straight to TRANSITION_NEXT_PROCESS.
            code += "CLRF   transitionCheckFlag" + blockNumber + "\n";

            code += "BSF transitionCheckFlag" + blockNumber + ",0x00" + "\n";

            code += "GOTO TRANSITION" + blockNumber + "_NEXT_PROCESS" + "\n";

        }

        // A single output places its AMONT label here, after the done section, so jumps back to
        // that AMONT resume at this point.
        if (!multiServer) {
            for (int serverIndex : getServerClients()) {
                code += "AMONT" + serverIndex + ":\n";
            }
        }

        if (anyFlagged) {

            // The break keeps only the first input index.
            if (!multiServer) {
                for (int clientIndex : getClientIds()) {
                    code += "GOTO AMONT" + clientIndex + "\n";
                    break;
                }
            }

            code += "\n" + "TRANSITION" + blockNumber + "_NEXT_PROCESS" + ":\n";

        }

        //多输出: 依次分发到每个输出
        if(multiServer) {

            // Each output gets a temp register holding its position (0, 1, 2...), and
            // transitionServerCheck counts dispatches. This setup sits before the AMONT labels, so
            // re-entering at AMONT keeps the counter.
            for (int serverIndex : getServerClients()) {
                MacroRegistry.addPending("temp" + serverIndex);
            }

            MacroRegistry.addPending("transitionServerCheck" + blockNumber  );
            code += "CLRF   transitionServerCheck" + blockNumber + "\n";

            int pos = 0;
            for (int serverIndex : getServerClients()) {
                code += "MOVLW  " + pos + "\n";
                code += "MOVWF  temp" + serverIndex + "\n";

                pos++;
            }

            for (int serverIndex : getServerClients()) {
                //入口不同
                code += "AMONT" + serverIndex + ":\n";
            }

            code += "MOVF   transitionServerCheck" + blockNumber + ", w" + "\n";

            // Example with outputs [4,7]: a counter of 0 matches temp4, so it is incremented and
            // control goes to LABEL_4. The next entry at AMONT finds 1, matches temp7 and goes to
            // LABEL_7. A counter of 2 matches neither and falls past the loop.
            for (int serverIndex : getServerClients()) {
                code += "CPFSEQ   temp" + serverIndex + "\n";
                code += "GOTO NEXTPOS_" + blockNumber + "_" + serverIndex + "\n";

                code += "INCF   transitionServerCheck" + blockNumber + ",f" + "\n";
                code += "GOTO   " + "LABEL_" + serverIndex + "\n";

                code += "NEXTPOS_" + blockNumber + "_" + serverIndex + ":\n";

            }

            // After every output has had its turn, a flagged block jumps to the first input's
            // AMONT. Otherwise the counter is cleared and control jumps to the first output's
            // AMONT, restarting the round.
            if (anyFlagged) {

                for (int clientIndex : getClientIds()) {
                    code += "GOTO AMONT" + clientIndex + "\n";
                    break;
                }

            }else{

                code += "CLRF   transitionServerCheck" + blockNumber + "\n";

                for (int serverIndex : getServerClients()) {
                    code += "GOTO AMONT" + serverIndex + "\n";
                    break;
                }

            }

        }

        //跳到第一个输出
        for (int serverIndex : getServerClients()) {

            // Jumps to the first output's entry label; with no output indexes, no jump is emitted.
            code += "GOTO   " + "LABEL_" + serverIndex + "\n";

            break;

        }

        return code;
    }

    // helper functions
    public List<Integer> getClientIds() {
        // Returns a copy, so callers cannot change the block's input list through it.
        return new ArrayList<>(clientIds);
    }
    public List<Integer> getServerClients() {
        // Returns a copy of the output index list, for the same reason as getClientIds.
        return new ArrayList<>(serverClients);
    }

}
