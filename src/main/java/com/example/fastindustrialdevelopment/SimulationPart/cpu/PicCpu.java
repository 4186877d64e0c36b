/*
 * Simulates an 8-bit microcontroller on a background thread. It steps through instructions that
 * the assembler part has already parsed into opcode and binary-operand tables, indexed by
 * instruction. A flat memory array holds the data registers, and fixed high addresses mirror W
 * (0xfe8), the bank select value (0xfe0), the status flags (0xfd8) and the top of the return stack
 * (0xffd to 0xfff). The helper methods keep those cells and the matching private fields in step.
 * pc is an index into the parsed tables, so jumps look their target up in instructionAddresses.
 * Each step highlights the matching block on the surface, decodes the operands, logs compare
 * instructions and then executes one opcode.
 */
package com.example.fastindustrialdevelopment.SimulationPart.cpu;

import com.example.fastindustrialdevelopment.ASMPart.AsmFragment;
import com.example.fastindustrialdevelopment.ASMPart.AsmParser;
import com.example.fastindustrialdevelopment.IOBlockPart.BaseSurface;
import com.example.fastindustrialdevelopment.IOBlockPart.blockui.MacrosBlock;
import com.example.fastindustrialdevelopment.IOBlockPart.blockui.StepBlockView;
import com.example.fastindustrialdevelopment.SimulationPart.RunFragment;
import com.example.fastindustrialdevelopment.Util.MainActivity;

import java.util.Iterator;

public class PicCpu implements Runnable {

    public static double timeScale = 1;//1:1
    public static float clockRate = 16000000;
    /**
     * Indexed by absolute address 0x000 to 0xFFF; bank n covers n*0x100 up to n*0x100+0xFF, so
     * only banks 0 to 15 fit.
     */
    public int[] memory = new int[4096];

    /**
     * Volatile so a change made by another thread reaches the loop. If it is false when run
     * starts, run only resets and returns. The inner stepping loop does not read it, so clearing
     * it stops the thread only after a build flag drops.
     */
    public volatile boolean running = false;
    private final BaseSurface surface;
    /**
     * w mirrors memory[0xfe8]. carry, negative and result are scratch values written by
     * updateFlags. bIndex is the resolved file address. fIndex, destBit and accessFlag are the
     * decoded operands, and they keep their values from one step to the next.
     */
    private int w, carry, negative, result, accessFlag, stackPointer = 0,
            bsr, bIndex, fIndex, destBit;
    /**
     * Circular return stack of 32 entries; push and pop wrap stackPointer between 31 and 0 instead
     * of failing.
     */
    private int[] stack = new int[32];
    /**
     * Filled from the live W, bank select and status by restoreShadow when CALL has destBit 1, and
     * copied back by saveShadow on a flagged RETURN or RETFIE.
     */
    private int shadowW;
    private int shadowBsr;
    private int shadowStatus;

    /**
     * Index into AsmParser's per-instruction arrays, not a byte address, so pc += 1 is the next
     * instruction and pc += 2 skips one.
     */
    public int pc = 0;

    /**
     * Static, so every instance appends to one shared log, and nothing shown here clears it.
     * StringBuffer methods are synchronized, so another thread can read the log while this one
     * appends.
     */
    public static StringBuffer traceLog = new StringBuffer("Buffer\n");
    public PicCpu(BaseSurface surface) {
        this.surface = surface;
    }

    private boolean testBit(int index, int position) {
        // Example: memory 0x05 with position 2 gives 0x05 & 0x04 = 4, so true; position 1 gives
        // false.
        return (memory[index] & (1 << position)) != 0;
    }

    /**
     * Carry is bit 8 of the raw value, and negative is bit 7 or the sign, both taken before
     * toByte. For example 0x110 gives carry 1, negative 0, result 0x10.
     */
    private void updateFlags(int value) {
        carry = (value & 0x100) >> 8;
        negative = value < 0 ? 1 : (value & 0x80) >> 7;
        result = toByte(value);
    }

    // access bank addresses from 0x60 up map to the special function registers
    private int accessAddress(int address) {
        // Example: 0x10 stays 0x010, while 0x80 becomes 0xF80.
        return address < 0x60 ? address : address + 0xF00;
    }

    private int bankAddress(int bank, int offset) {
        // Example: bank 2, offset 0x10 gives 0x210. Used whenever an instruction's access operand
        // is nonzero.
        return (bank * 0x100) + offset;
    }

    /**
     * Keeps the low 8 bits, so values wrap around: 256 -> 0, -1 -> 255, -300 -> 212.
     */
    private int toByte(int value) {
        return value & 0xff;
    }

    private void reset() {
        // Clears registers, the stack and pc but not the memory array, so file register values
        // from an earlier run remain.
        result = carry = negative = stackPointer = 0;
        stack = new int[32];
        shadowW = shadowBsr = shadowStatus = w = bsr = pc = fIndex = destBit = accessFlag = bIndex = 0;
    }

    private void writeFile(int value, int address) {
        // All plain file writes go through toByte, so memory cells written here hold 0 to 255.
        memory[address] = toByte(value);
    }

    private void writeWreg(int value) {
        // Updates both copies of W. Instructions read W from memory[0xfe8], so setting only the
        // field would not be seen.
        memory[0xfe8] = toByte(value);
        w = toByte(value);
    }

    /**
     * Destination 0 selects W (kept in sync with 0xfe8). Any other value writes the wrapped byte
     * to targetAddress.
     */
    private void writeDest(int destination, int value, int targetAddress) {
        if (destination == 0) {
            memory[0xfe8] = toByte(value);
            w = toByte(value);
        } else {
            memory[targetAddress] = toByte(value);
        }
    }

    private void saveShadow() {
        // Copies the shadow values back into the live bank select field, W, 0xfe0 and the status
        // cell 0xfd8. It runs after pop on a flagged return, so the restored status replaces any
        // flags the subroutine set.
        bsr = shadowBsr;
        writeWreg(shadowW);
        writeFile(shadowBsr, 0xfe0);
        writeFile(shadowStatus, 0xfd8);
    }

    private void restoreShadow() {
        // Captures the current W, bank select and status into the shadow fields; CALL runs it
        // after push when destBit is 1.
        shadowW = w;
        shadowBsr = bsr;
        shadowStatus = memory[0xfd8];
    }

    private void pop() {
        // The return index comes from the three mirror cells, not from the array. The pointer then
        // steps back and the mirror is reloaded from the new top. Example: mirror 0x00, 0x01, 0x23
        // gives pc 0x123.
        pc = (memory[0xfff] << 16) | (memory[0xffe] << 8) | memory[0xffd];
        stackPointer -= 1;
        // Below zero the pointer wraps to 31.
        if (stackPointer < 0) stackPointer = 31;
        memory[0xfff] = ((stack[stackPointer]) & 0xff0000) >> 16;
        memory[0xffe] = ((stack[stackPointer] & 0xff00) >> 8);
        memory[0xffd] = (stack[stackPointer] & 0xff);
    }

    private void push() {
        // The pointer advances before storing, so slot 0 keeps the 0 written by reset and is
        // reached again only by popping back to it.
        stackPointer += 1;
        if (stackPointer > 31) stackPointer = 0;
        stack[stackPointer] = pc;
        // Example: pc 0x123 writes 0x00 to 0xfff, 0x01 to 0xffe and 0x23 to 0xffd.
        memory[0xfff] = (pc & 0xff0000) >> 16;
        memory[0xffe] = (pc & 0xff00) >> 8;
        memory[0xffd] = pc & 0xff;
    }

    private void toggleBit(int addr, int bit) {
        // Example: 0x05 with bit 0 gives 0x04, and 0x04 with bit 0 gives 0x05.
        if (testBit(addr, bit)) memory[addr] = (~(1 << bit) & memory[addr]);
        else memory[addr] = ((1 << bit) | memory[addr]);
    }

    /**
     * Callers must pass the raw, unclamped value, or bit 8 is already gone and carry reads 0.
     * Since result goes through toByte, a raw value of 0x100 also sets the zero bit.
     */
    private void updateStatusFlags(int value) {
        updateFlags(value);
        setBit(0xfd8, 0, carry);
        setBit(0xfd8, 4, negative);
        setBit(0xfd8, 2, (result == 0) ? 1 : 0);
    }

    private void updateArithmeticFlags(int value) {
        // Sets carry (bit 0), negative (bit 4) and zero (bit 2). A negative raw value has bit 8
        // set in two's complement, so -1 sets carry and negative, gives result 0xFF and clears
        // zero.
        updateFlags(value);
        setBit(0xfd8, 0, carry);
        setBit(0xfd8, 4, negative);
        setBit(0xfd8, 2, (result == 0) ? 1 : 0);
    }

    private void setBit(int addr, int bit, int status) {
        // Any nonzero status sets the bit; only 0 clears it.
        memory[addr] = status == 0 ? (~(1 << bit) & memory[addr]) : ((1 << bit) | memory[addr]);
    }

    private void updateNegativeZero(int value) {
        // Leaves carry untouched, so the rotate and subtract cases can set carry themselves just
        // before calling it.
        updateFlags(value);
        setBit(0xfd8, 4, negative);
        setBit(0xfd8, 2, (result == 0) ? 1 : 0);
    }


    @Override
    public void run() {
        // Starts each run from pc 0 with empty registers and stack.
        reset();
        while (running) {
            // Gives up the CPU while waiting for both build flags, so the outer loop does not hog
            // a core.
            Thread.yield();
            while (RunFragment.buildSucceeded && AsmFragment.buildOutputReady) {
                // Written before every instruction, so a value a program stores at 0xfea lasts
                // only until the next step.
                memory[0xfea] = 0x000F;
                // Highlighting is done only while the pager shows its first page; other pages run
                // without touching the blocks.
                if (MainActivity.viewPager.getCurrentItem() == 0) {
                    try {
                        // the first block that accepts the current instruction stops the search
                        boolean found = false;
                        Iterator<StepBlockView> iterator = surface.getStepBlockInstance().iterator();
                        while (iterator.hasNext()) {
                            StepBlockView stepBlockView = iterator.next();
                            if (stepBlockView.toggleHighlight(pc)) {
                                found = true;
                                break;
                            }
                        }
                        // If no step block claims pc, the macro blocks are tried, and the root
                        // block takes it last.
                        if (!found) {
                            Iterator<MacrosBlock> iterator2 = surface.getMacrosViewInstance().iterator();
                            while (iterator2.hasNext()) {
                                MacrosBlock macrosBlock = iterator2.next();
                                if (macrosBlock.toggleHighlight(pc)) {
                                    found = true;
                                    break;
                                }
                            }
                            if (!found) {
                                surface.rootBlock.toggleHighlight(pc);
                            }
                        }
                    } catch (Exception ignored) {
                    }
                }


                // Operands are stored as binary strings, so "00001010" parses to 10. A null slot
                // leaves the field with the previous instruction's value, so each case must read
                // only the operands its opcode defines.
                if (AsmParser.binaryOperand3[pc] != null)
                    accessFlag = Integer.parseInt(AsmParser.binaryOperand3[pc], 2);
                if (AsmParser.binaryOperand2[pc] != null)
                    destBit = Integer.parseInt(AsmParser.binaryOperand2[pc], 2);
                if (AsmParser.binaryOperand1[pc] != null)
                    fIndex = Integer.parseInt(AsmParser.binaryOperand1[pc], 2);

                // Only the three compare opcodes are logged. The f value is read from
                // memory[fIndex] directly, without the bank mapping the compare itself applies.
                if (AsmParser.opcodes[pc] == "CPFSEQ") {
                    traceLog.append("CPFSEQ\n");
                    traceLog.append("W: " + memory[0xfe8] + "==");
                    traceLog.append("F: " + memory[fIndex] + "\n\n");
                } else if (AsmParser.opcodes[pc] == "CPFSLT") {
                    traceLog.append("CPFSLT\n");
                    traceLog.append("W: " + memory[0xfe8] + "<=");
                    traceLog.append("F: " + memory[fIndex] + "\n\n");
                } else if (AsmParser.opcodes[pc] == "CPFSGT") {
                    traceLog.append("CPFSGT\n");
                    traceLog.append("W: " + memory[0xfe8] + ">=");
                    traceLog.append("F: " + memory[fIndex] + "\n\n");
                }

                // An opcode with no matching case leaves pc unchanged, so the same index runs
                // again on the next pass.
                switch (AsmParser.opcodes[pc]) {
                    case "BC":
                        // branch if carry == 1
                        if (testBit(0xfd8, 0)) {
                            // fIndex holds the target's address; indexOf turns it into the table
                            // index that pc uses.
                            pc = AsmParser.instructionAddresses.indexOf(fIndex);
                        } else pc += 1;
                        break;
                    case "BNC":
                        // branch if carry == 0
                        if (!testBit(0xfd8, 0)) pc = AsmParser.instructionAddresses.indexOf(fIndex);
                        else pc += 1;
                        break;
                    case "BN":
                        // branch if negative == 1
                        if (testBit(0xfd8, 4)) pc = AsmParser.instructionAddresses.indexOf(fIndex);
                        else pc += 1;
                        break;
                    case "BNN":
                        // branch if negative == 0
                        if (!testBit(0xfd8, 4)) pc = AsmParser.instructionAddresses.indexOf(fIndex);
                        else pc += 1;
                        break;
                    case "BZ":
                        // branch if zero == 1
                        if (testBit(0xfd8, 2)) pc = AsmParser.instructionAddresses.indexOf(fIndex);
                        else pc += 1;
                        break;
                    case "BNZ":
                        // branch if zero == 0
                        if (!testBit(0xfd8, 2)) pc = AsmParser.instructionAddresses.indexOf(fIndex);
                        else pc += 1;
                        break;
                    case "BOV":
                        // branch if overflow == 1
                        if (testBit(0xfd8, 3)) pc = AsmParser.instructionAddresses.indexOf(fIndex);
                        else pc += 1;
                        break;
                    case "BNOV":
                        // branch if overflow == 0
                        if (!testBit(0xfd8, 3)) pc = AsmParser.instructionAddresses.indexOf(fIndex);
                        else pc += 1;
                        break;
                    case "BRA":
                        // branch always to the label
                        pc = AsmParser.instructionAddresses.indexOf(fIndex);
                        break;
                    case "BTFSC":
                        // bit test skip if clear
                        bIndex = accessFlag == 0 ? accessAddress(fIndex) : bankAddress(bsr, fIndex);
                        // Adding 2 skips the next instruction, since pc counts instructions.
                        if (!testBit(bIndex, destBit)) pc += 2;
                        else pc += 1;
                        break;
                    case "BTFSS":
                        // bit test skip if set
                        bIndex = accessFlag == 0 ? accessAddress(fIndex) : bankAddress(bsr, fIndex);
                        if (testBit(bIndex, destBit)) pc += 2;
                        else pc += 1;
                        break;
                    case "ADDLW":
                        // Flags come from the raw sum so carry can see bit 8. W 0xF0 plus 0x20
                        // gives 0x110, which stores 0x10 in W and sets carry.
                        result = memory[0xfe8] + fIndex;
                        writeWreg(result);
                        updateArithmeticFlags(result);
                        pc += 1;
                        break;
                    case "ADDWF":
                        // accessFlag 0 picks the access mapping and nonzero picks the current
                        // bank; destBit 0 writes the sum to W, and any other value writes it back
                        // to f.
                        bIndex = accessFlag == 0 ? accessAddress(fIndex) : bankAddress(bsr, fIndex);
                        result = memory[0xfe8] + memory[bIndex];
                        writeDest(destBit, result, bIndex);
                        updateArithmeticFlags(result);
                        pc += 1;
                        break;
                    case "ADDWFC":
                        bIndex = accessFlag == 0 ? accessAddress(fIndex) : bankAddress(bsr, fIndex);
                        // Carry in adds one. Example: W 0xFF, f 0x00 and carry 1 give 0x100, which
                        // stores 0, sets carry and sets zero.
                        result = memory[0xfe8] + memory[bIndex] + (testBit(0xfd8, 0) ? 1 : 0);
                        writeDest(destBit, result, bIndex);
                        updateArithmeticFlags(result);
                        pc += 1;
                        break;
                    case "ANDLW":
                        // Logic operations update only negative and zero, so carry keeps its
                        // earlier value.
                        result = memory[0xfe8] & fIndex;
                        writeWreg(result);
                        updateNegativeZero(result);
                        pc += 1;
                        break;
                    case "ANDWF":
                        bIndex = accessFlag == 0 ? accessAddress(fIndex) : bankAddress(bsr, fIndex);
                        result = memory[0xfe8] & memory[bIndex];
                        writeDest(destBit, result, bIndex);
                        updateNegativeZero(result); // set negative and zero flags
                        pc += 1;
                        break;
                    case "LFSR":
                        // Only advances pc; no register is loaded.
                        pc += 1;
                        break;

                    case "MOVLW":
                        // move literal to working register
                        writeWreg(fIndex);
                        pc += 1;
                        break;
                    case "MOVWF":
                        // move working register to file register
                        bIndex = accessFlag == 0 ? accessAddress(fIndex) : bankAddress(bsr, fIndex);
                        // No status flags change on a move to f.
                        writeFile(memory[0xfe8], bIndex);
                        pc += 1;
                        break;
                    case "MOVF":
                        bIndex = accessFlag == 0 ? accessAddress(fIndex) : bankAddress(bsr, fIndex);
                        // Moving f to itself still sets negative and zero, so this can test a
                        // register's value.
                        result = memory[bIndex];
                        writeDest(destBit, result, bIndex);
                        updateNegativeZero(result);
                        pc += 1;
                        break;
                    case "MOVFF":
                        // Both operands are used as absolute addresses with no bank mapping:
                        // fIndex is the source and destBit is the destination.
                        writeFile(memory[fIndex], destBit);
                        pc += 1;
                        break;
                    case "MOVLB":
                        // move literal to bank select register
                        bsr = fIndex;
                        // Both the field and 0xfe0 are updated, because bankAddress reads the
                        // field while programs see the cell.
                        writeFile(fIndex, 0xfe0);
                        pc += 1;
                        break;
                    case "MULWF":
                        // multiply working register by file register
                        bIndex = accessFlag == 0 ? accessAddress(fIndex) : bankAddress(bsr, fIndex);
                        // Example: 0xFF * 0xFF = 0xFE01, which puts 0x01 in 0xff3 and 0xFE in
                        // 0xff4; no flags change.
                        result = memory[0xfe8] * memory[bIndex];
                        // low byte
                        writeFile(result & 0xff, 0xff3);
                        // high byte
                        writeFile((result & 0xff00) >> 8, 0xff4);
                        pc += 1;
                        break;
                    case "MULLW":
                        // Same split as MULWF, using the literal in place of a file register.
                        result = memory[0xfe8] * fIndex;
                        // low byte
                        writeFile(result & 0xff, 0xff3);
                        // high byte
                        writeFile((result & 0xff00) >> 8, 0xff4);
                        pc += 1;
                        break;
                    case "NOP":
                        // no operation
                        pc += 1;
                        break;
                    case "RCALL":
                        // Advancing first makes push store the return index of the following
                        // instruction.
                        pc += 1;
                        push();
                        writeFile((pc & 0xff0000) >> 16, 0xfff);
                        writeFile((pc & 0xff00) >> 8, 0xffe);
                        writeFile(pc & 0xff, 0xffd);
                        pc = AsmParser.instructionAddresses.indexOf(fIndex);
                        break;
                    case "CALL":
                        pc += 1;
                        push();
                        // destBit 1 also saves W, bank select and status into the shadow fields.
                        if (destBit == 1) {
                            restoreShadow();
                        }
                        pc = AsmParser.instructionAddresses.indexOf(fIndex);
                        break;
                    case "RETFIE":
                        // pop already sets pc to the saved return index, so no increment follows.
                        pop();
                        if (fIndex == 1) {
                            saveShadow();
                            // With the flag set, bits 7 and 6 of 0xff2 are set after the shadow
                            // values are copied back.
                            setBit(0xff2, 7, 1);
                            setBit(0xff2, 6, 1);
                        }
                        break;
                    case "RETLW":
                        // W is written before pop, and pop does not touch W, so the literal is
                        // still there after the return.
                        writeWreg(fIndex);
                        pop();
                        break;
                    case "RETURN":
                        // With fIndex 1, the shadow values are copied back after the jump.
                        pop();
                        if (fIndex == 1) {
                            saveShadow();
                        }
                        break;
                    case "RLCF":
                        bIndex = accessFlag == 0 ? accessAddress(fIndex) : bankAddress(bsr, fIndex);
                        // Example: 0x81 with carry 0 shifts to 0x102, bit 0 gets the old carry,
                        // the result is 0x02 and bit 8 makes the new carry 1.
                        memory[bIndex] = memory[bIndex] << 1;
                        int r1 = (testBit(0xfd8, 0)) ? 1 : 0;
                        setBit(bIndex, 0, r1);
                        result = (memory[bIndex] & 0xff);
                        // Bit 8 of the shifted, unwrapped cell is the bit that was rotated out.
                        carry = (testBit(bIndex, 8)) ? 1 : 0;
                        setBit(0xfd8, 0, carry);
                        writeDest(destBit, result, bIndex);
                        updateNegativeZero(result);
                        pc += 1;
                        break;
                    case "RLNCF":
                        bIndex = accessFlag == 0 ? accessAddress(fIndex) : bankAddress(bsr, fIndex);
                        // Example: 0x81 shifts to 0x102, bit 8 is copied into bit 0 giving 0x103,
                        // and the result is 0x03; carry does not change.
                        memory[bIndex] = memory[bIndex] << 1;
                        int r = (testBit(bIndex, 8)) ? 1 : 0;
                        setBit(bIndex, 0, r);
                        result = (memory[bIndex] & 0xff);
                        writeDest(destBit, result, bIndex);
                        updateNegativeZero(result);
                        pc += 1;
                        break;
                    case "RRNCF":
                        bIndex = accessFlag == 0 ? accessAddress(fIndex) : bankAddress(bsr, fIndex);
                        // Example: 0x01 saves bit 0, shifts to 0x00, sets bit 7 and gives 0x80.
                        r = 0;
                        if (testBit(bIndex, 0)) r = 1;
                        memory[bIndex] = memory[bIndex] >> 1;
                        setBit(bIndex, 7, r);
                        result = (memory[bIndex] & 0xff);
                        writeDest(destBit, result, bIndex);
                        updateNegativeZero(result);
                        pc += 1;
                        break;
                    case "CLRF":
                        bIndex = accessFlag == 0 ? accessAddress(fIndex) : bankAddress(bsr, fIndex);
                        // Writes directly and changes no flags.
                        memory[bIndex] = 0x0;
                        pc += 1;
                        break;
                    case "DECF":
                        bIndex = accessFlag == 0 ? accessAddress(fIndex) : bankAddress(bsr, fIndex);
                        // Example: f 0 gives -1, which stores 0xFF and sets carry and negative
                        // through updateArithmeticFlags.
                        result = memory[bIndex] - 1;
                        writeDest(destBit, result, bIndex);
                        updateArithmeticFlags(result);
                        pc += 1;
                        break;
                    case "INCF":
                        bIndex = accessFlag == 0 ? accessAddress(fIndex) : bankAddress(bsr, fIndex);
                        result = memory[bIndex] + 1;
                        writeDest(destBit, result, bIndex);
                        updateArithmeticFlags(result);
                        pc += 1;
                        break;
                    case "INCFSZ":
                        bIndex = accessFlag == 0 ? accessAddress(fIndex) : bankAddress(bsr, fIndex);
                        // Example: 0xFF + 1 = 0x100 has low byte 0, so 0 is stored and the next
                        // instruction is skipped; no flags change.
                        result = memory[bIndex] + 1;
                        writeDest(destBit, result, bIndex);
                        pc += ((result & 0xff) == 0) ? 2 : 1;
                        break;
                    case "SETF":
                        bIndex = accessFlag == 0 ? accessAddress(fIndex) : bankAddress(bsr, fIndex);
                        writeFile(0xff, bIndex);
                        pc += 1;
                        break;
                    case "SLEEP":
                        // pc is not advanced, so SLEEP runs again on every pass until a build flag
                        // drops.
                        setBit(0xfd0, 2, 0);
                        setBit(0xfd0, 3, 1);
                        break;
                    case "TSTFSZ":
                        bIndex = accessFlag == 0 ? accessAddress(fIndex) : bankAddress(bsr, fIndex);
                        // Reads the cell without changing it; a zero value skips the next
                        // instruction.
                        if ((memory[bIndex] & 0xff) == 0) {
                            pc += 2;
                            break;
                        }
                        pc += 1;
                        break;
                    case "CPFSLT":
                        bIndex = accessFlag == 0 ? accessAddress(fIndex) : bankAddress(bsr, fIndex);
                        // Stored bytes are 0 to 255, so the comparison is unsigned; the skip
                        // happens when f is less than W.
                        if (memory[bIndex] < memory[0xfe8]) pc += 2;
                        else pc += 1;
                        break;
                    case "SWAPF":
                        bIndex = accessFlag == 0 ? accessAddress(fIndex) : bankAddress(bsr, fIndex);
                        // Swaps the two nibbles: 0x3C becomes 0xC3. No flags change.
                        result = ((memory[bIndex] & 0xF) << 4) | ((memory[bIndex] & 0xF0) >> 4);
                        writeDest(destBit, result, bIndex);
                        pc += 1;
                        break;
                    case "SUBWFB":
                        bIndex = accessFlag == 0 ? accessAddress(fIndex) : bankAddress(bsr, fIndex);
                        r = 0;
                        // A clear carry means a borrow, so one more is subtracted. Example: f 5, W
                        // 7 and carry 1 give -2, which stores 0xFE, clears carry and sets
                        // negative.
                        if (!testBit(0xfd8, 0)) r = 1;
                        result = memory[bIndex] - memory[0xfe8] - r;
                        writeDest(destBit, result, bIndex);
                        setBit(0xfd8, 0, (result >= 0) ? 1 : 0);
                        updateNegativeZero(result);
                        pc += 1;
                        break;
                    case "CPFSGT":
                        bIndex = accessFlag == 0 ? accessAddress(fIndex) : bankAddress(bsr, fIndex);
                        // Skips when f is greater than W.
                        if (memory[bIndex] > memory[0xfe8]) pc += 2;
                        else pc += 1;
                        break;
                    case "CPFSEQ":
                        bIndex = accessFlag == 0 ? accessAddress(fIndex) : bankAddress(bsr, fIndex);
                        // Skips when W equals f.
                        if (memory[0xfe8] == memory[bIndex]) pc += 2;
                        else pc += 1;
                        break;
                    case "IORLW":
                        result = memory[0xfe8] | fIndex;
                        writeWreg(result);
                        pc += 1;
                        updateNegativeZero(result);
                        break;
                    case "IORWF":
                        bIndex = accessFlag == 0 ? accessAddress(fIndex) : bankAddress(bsr, fIndex);
                        result = memory[bIndex] | memory[0xfe8];
                        writeDest(destBit, result, bIndex);
                        pc += 1;
                        updateNegativeZero(result);
                        break;
                    case "CLRWDT":
                        // Sets bits 2 and 3 of 0xfd0; SLEEP clears bit 2 and sets bit 3.
                        setBit(0xfd0, 2, 1);
                        setBit(0xfd0, 3, 1);
                        pc += 1;
                        break;
                    case "DAW":
                        // Only advances pc; W does not change.
                        pc += 1;
                        break;
                    case "NEGF":
                        bIndex = accessFlag == 0 ? accessAddress(fIndex) : bankAddress(bsr, fIndex);
                        // Two's complement negation. Example: 5 gives 0xFB, while 0 gives 0x100,
                        // which stores 0 and sets carry and zero.
                        result = ((~memory[bIndex] & 0xff) + 1);
                        writeFile(result, bIndex);
                        updateArithmeticFlags(result);
                        pc += 1;
                        break;
                    case "COMF":
                        bIndex = accessFlag == 0 ? accessAddress(fIndex) : bankAddress(bsr, fIndex);
                        // Example: 0x0F becomes 0xF0. No flags change.
                        result = (~memory[bIndex] & 0xff);
                        writeDest(destBit, result, bIndex);
                        pc += 1;
                        break;
                    case "BSF":
                        bIndex = accessFlag == 0 ? accessAddress(fIndex) : bankAddress(bsr, fIndex);
                        // destBit here carries the bit number, not a destination.
                        setBit(bIndex, destBit, 1);
                        pc += 1;
                        break;
                    case "BCF":
                        bIndex = accessFlag == 0 ? accessAddress(fIndex) : bankAddress(bsr, fIndex);
                        setBit(bIndex, destBit, 0);
                        pc += 1;
                        break;
                    case "RRCF":
                        bIndex = accessFlag == 0 ? accessAddress(fIndex) : bankAddress(bsr, fIndex);
                        // The old carry goes into bit 7 and the old bit 0 becomes the new carry.
                        // Example: 0x01 with carry 0 gives 0x00 with carry 1 and zero set.
                        r1 = (testBit(0xfd8, 0)) ? 1 : 0;
                        carry = (testBit(bIndex, 0)) ? 1 : 0;
                        memory[bIndex] = memory[bIndex] >> 1;
                        setBit(bIndex, 7, r1);
                        result = (memory[bIndex] & 0xff);
                        setBit(0xfd8, 0, carry);
                        writeDest(destBit, result, bIndex);
                        updateNegativeZero(result);
                        pc += 1;
                        break;
                    case "BTG":
                        //Toggles bit
                        bIndex = accessFlag == 0 ? accessAddress(fIndex) : bankAddress(bsr, fIndex);
                        // destBit carries the bit number to flip.
                        toggleBit(bIndex, destBit);
                        pc += 1;
                        break;
                    case "SUBLW":
                        // k - W
                        result = fIndex - memory[0xfe8];
                        writeWreg(result);
                        setBit(0xfd8, 0, (result >= 0) ? 1 : 0);
                        updateNegativeZero(result);
                        pc += 1;
                        break;
                    case "SUBWF":
                        // Subtract W from f, result goes to dest
                        bIndex = accessFlag == 0 ? accessAddress(fIndex) : bankAddress(bsr, fIndex);
                        result = memory[bIndex] - memory[0xfe8];
                        writeDest(destBit, result, bIndex);
                        pc += 1;
                        // Carry means no borrow: it is set for a zero or positive difference such
                        // as 7 - 5, and cleared for 5 - 7.
                        setBit(0xfd8, 0, (result >= 0) ? 1 : 0);
                        updateNegativeZero(result);
                        break;
                    case "XORLW":
                        // XOR with W and literal
                        result = memory[0xfe8] ^ fIndex;
                        writeWreg(result);
                        pc += 1;
                        updateNegativeZero(result);
                        break;
                    case "XORWF":
                        // XOR with W and f, result to d, accessFlag selects the access bank
                        bIndex = accessFlag == 0 ? accessAddress(fIndex) : bankAddress(bsr, fIndex);
                        result = memory[0xfe8] ^ memory[bIndex];
                        writeDest(destBit, result, bIndex);
                        pc += 1;
                        updateNegativeZero(result);
                        break;
                    case "PUSH":
                        // Pushes the index of the next instruction and keeps running in a straight
                        // line.
                        pc += 1;
                        push();
                        break;
                    case "POP":
                        // pop overwrites pc with the popped return index, so the next index is
                        // saved in r and put back, and the top entry is simply discarded.
                        pc += 1;
                        r = pc;
                        pop();
                        pc = r;
                        break;
                    case "SUBFWFB":
                        // Computes W - f - borrow. Flags come from the raw value, so a negative
                        // difference such as -2 sets carry, because bit 8 of -2 is 1.
                        bIndex = accessFlag == 0 ? accessAddress(fIndex) : bankAddress(bsr, fIndex);
                        r = 0;
                        if (!testBit(0xfd8, 0)) r = 1;
                        result = memory[0xfe8] - memory[bIndex] - r;
                        writeDest(destBit, result, bIndex);
                        updateArithmeticFlags(result);
                        pc += 1;
                        break;
                    case "GOTO":
                        // Unconditional jump through the same address-to-index lookup as the
                        // branches.
                        pc = AsmParser.instructionAddresses.indexOf(fIndex);
                        break;
                    case "DECFSZ":
                        bIndex = accessFlag == 0 ? accessAddress(fIndex) : bankAddress(bsr, fIndex);
                        result = memory[bIndex] - 1;
                        writeDest(destBit, result, bIndex);
                        // Example: f 1 gives 0, which stores 0 and skips the next instruction. No
                        // flags change.
                        pc += ((result & 0xff) == 0) ? 2 : 1;
                        break;
                    case "DECFSNZ":
                        bIndex = accessFlag == 0 ? accessAddress(fIndex) : bankAddress(bsr, fIndex);
                        result = memory[bIndex] - 1;
                        writeDest(destBit, result, bIndex);
                        // The opposite of DECFSZ: 2 - 1 = 1 is nonzero, so the next instruction is
                        // skipped, while 1 - 1 = 0 just continues.
                        pc += ((result & 0xff) == 0) ? 1 : 2;
                        break;
                    case "INFSNZ":
                        bIndex = accessFlag == 0 ? accessAddress(fIndex) : bankAddress(bsr, fIndex);
                        result = memory[bIndex] + 1;
                        writeDest(destBit, result, bIndex);
                        // Skips unless the increment wraps to 0. Example: 5 gives 6 and a skip,
                        // while 0xFF gives 0 and continues.
                        pc += ((result & 0xff) == 0) ? 1 : 2;
                        break;
                }
            }
        }
    }
}
