/*
 * Turns PIC18 assembly text into parallel per-slot arrays (instruction text, type, mnemonic,
 * program address, source line and binary operand strings) and hands them to an Assembler writer.
 * assemble reads every line and calls reset, then parseSource makes four passes: GLOBALVAR
 * variables get data addresses, EQU and #DEFINE constants are stored, _CONFIG lines fill
 * configBytes, and a main pass classifies each line and allots program slots. encodeInstructions
 * then runs resolveLabels on the symbols left pending and calls a per-type encoder for each slot.
 * Every problem goes through reportError into errorLog, which the listener receives whenever a
 * stage fails.
 */
package com.example.fastindustrialdevelopment.ASMPart;

import android.content.Context;

import com.example.fastindustrialdevelopment.FileManager.StorageHelper;
import com.example.fastindustrialdevelopment.Util.MainActivity;
import com.grafcetstudio.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Parses PIC18F67K22 assembly source and prepares the encoded instructions
 * for output.
 */

public class AsmParser {
    // Parser state flags
    private boolean inGlobalVarBlock;
    /**
     * Set when a main-pass ORG line carries a parseable address, even an odd one. Until then
     * classifyLine turns every instruction and label line into ERROR_ORG_NOT_DETECT, and that kind
     * ends parsing at once.
     */
    private boolean orgDetected;
    /**
     * Set only by the INCLUDE case of the main pass. While it is false, classifyLine answers
     * ERROR_DEVICE for every line except _CONFIG, DE and #INCLUDE, so the include line must come
     * before any code or constant in the main pass.
     */
    private boolean deviceSelected;
    /**
     * Set by isValidOperandValue when a CALL operand has a comma followed by text, e.g. "CALL
     * SUB,1". The CONTROL case reads it right after checkOperand and clears it when it takes that
     * branch.
     */
    private boolean pendingCallPage;
    /**
     * Set instead of the page flag when the CALL comma is followed by nothing, e.g. "CALL SUB,".
     * The CONTROL case then appends "0" as the second operand and clears the flag.
     */
    private boolean pendingCallFlag;
    /**
     * Raised by every reportError call. Callers of resolveOperands test it right after the call,
     * so a value left true by an earlier slot would make the next slot fail too;
     * encodeInstructions clears it for that reason.
     */
    private boolean hasError;
    /**
     * Raised by resolveLabels and by encoders that fail. Once it is set, assemble skips the output
     * writer and sends errorLog to the listener.
     */
    private boolean hasFatalError;
    /**
     * Only stored here and forwarded to the output writer.
     */
    private boolean verbose;

    // Line and memory tracking
    private int lineNumber;
    /**
     * Last value decoded by isAddressLiteral. The ORG case reads it straight after that call to
     * choose the new program address.
     */
    private int parsedAddress;
    /**
     * Next free index in the parallel slot arrays and, after parsing, the number of slots. Labels
     * are keyed by its value at the moment the label line is read, which is the index the next
     * instruction will take.
     */
    private int instructionCount;
    /**
     * Comma count of the current byte-oriented operand text (0, 1 or 2), set by encodeByteOriented
     * before each resolveOperands call. The BYTE_ORIENTED case of resolveOperands branches on it
     * together with destinationMode.
     */
    private int operandIndex;
    /**
     * Program address given to the next slot. Each slot, filler NOPs and inserted MOVLB lines
     * included, advances it by 2, and an accepted ORG replaces it.
     */
    private int currentAddress;
    /**
     * Suffix counter that keeps label keys unique when several labels point at the same slot
     * index.
     */
    private int labelCounter;
    /**
     * Next free data address for GLOBALVAR variables; it starts at 0 and grows by each variable's
     * size.
     */
    private int dataAddress;
    /**
     * 1-based source line being processed by the main pass; errors raised during that pass are
     * reported against it.
     */
    private int currentLine;
    /**
     * Number of distinct data addresses recorded by markMemoryUsed; it is passed to the output
     * writer.
     */
    private int usedMemoryCount;
    /**
     * Program address reached at the END line; it is passed to the output writer.
     */
    private int endAddress;
    /**
     * Low bit of the third resolved operand, set by the encoders. When it is 0 the slot text keeps
     * the full hex address; when it is 1 the text keeps only the low byte in decimal.
     */
    int accessBit;

    // Parsed tokens
    private String deviceName;
    /**
     * Scratch name and value of the constant being parsed. isAddressLiteral also overwrites
     * defineValue with its decimal form when the value decodes.
     */
    private String defineName;
    private String defineValue;
    /**
     * First word of the line most recently classified, e.g. "MOVWF" or "LOOP:". The main-pass
     * cases read it after classifyLine returns.
     */
    private String currentMnemonic;
    /**
     * Bank number last emitted as a MOVLB by insertBankSelect. reset sets it to "20", which
     * bankFromAddress never returns, so the first symbolic file access always emits a MOVLB.
     */
    private String currentBank;

    // Assembled code storage
    private String configBytes[];
    /**
     * Per-slot instruction text. It is rewritten in stages: source text first, then symbol and
     * LOW/HIGH/UPPER substitution, then the normalized form each encoder writes.
     */
    private String encodedLines[];
    /**
     * Per-slot type string. It picks the encoder in encodeInstructions and the resolution rules in
     * resolveOperands and resolveLabels; filler types such as "CALL_NOP" match no encoder case.
     */
    private String instructionTypes[];
    /**
     * Per-slot program address. resolveLabels turns a label's slot index into an address through
     * this array.
     */
    private int instructionAddressMap[];
    /**
     * Per-slot 1-based source line, read by getLineNumber for errors raised after the main pass.
     */
    private int sourceLineNumbers[];


    /**
     * Every program address handed out so far. checkAddressUnique consults it before each new
     * address is appended.
     */
    public static List<Integer> instructionAddresses;
    /**
     * Names of variables and constants in definition order. isValidOperandValue accepts any name
     * found here as an operand.
     */
    public static List<String> globalVarNames = new ArrayList<>();
    /**
     * Accumulates every reported error text. assemble sends it to the listener when parsing,
     * resolution or output fails.
     */
    private StringBuffer errorLog;
    /**
     * Listing of variables and constants with their source lines. parseSource saves it to a ".VC"
     * project file.
     */
    public static StringBuffer globalVarLog;
    /**
     * Needed for every string resource, so assemble stores it before reset builds errorLog.
     */
    private Context appContext;
    private OutputListener listener;
    /**
     * Writer that receives the finished arrays; it is taken from AssemblyResult.assembler when the
     * parser is built.
     */
    private Assembler outputWriter;
    /**
     * Set by encodeByteOriented: NODESTINATION for fileRegisterInstructions, which have no
     * destination operand, and DESTINATION for the rest.
     */
    private Destination destinationMode;

    protected enum Destination {
        DESTINATION,
        NODESTINATION
    }

    // Symbol tables built during assembly
    public static Map<String, String> labelAddresses;
    /**
     * Label name to suffixed key. It is filled only for labels that needed a suffixed key.
     */
    public static Map<String, String> labelToAddress;
    /**
     * GLOBALVAR variable name to its data address.
     */
    public static Map<String, Integer> variableAddresses;
    /**
     * Slot index to the symbol still to be resolved for that slot, in insertion order.
     * resolveLabels replaces each symbol with a number or reports it as undeclared.
     */
    private Map<Integer, String> pendingOperands;
    /**
     * Constant name to value text. A comma list is stored as one string such as "2,3", already
     * resolved one level.
     */
    private static Map<String, String> variableValues;
    /**
     * Data addresses recorded by markMemoryUsed.
     */
    private static List<Integer> usedMemory;

    /**
     * Maps the quoted #INCLUDE argument, as it reads after upper-casing, to the device name that
     * the INCLUDE case checks.
     */
    private static final Map<String, String> deviceMap = new LinkedHashMap<>();

    /**
     * Membership marks the control-flow mnemonics for classifyLine and isReservedName. The value
     * is the largest operand accepted; isValidOperandValue and the CONTROL branch of resolveLabels
     * enforce it only when it is above 1023, and the CALL branch of resolveLabels enforces it for
     * CALL.
     */
    private static final Map<String, Integer> controlLimits = new LinkedHashMap<>();

    protected enum ErrorKind {
        UNKNOWN,
        UNKNOWN_DEVICE,
        DEVICE_NOT_DEFINED,
        CONSTANT_ALREADY_DEFINED,
        DEVICE_ALREADY_DEFINED,
        BAD_LABEL,
        LABEL_NOT_DEFINED,
        VARIABLE_ALREADY_DEFINED,
    }

    /**
     * Result of classifyLine. The main pass acts on some kinds and sends the rest (EQU, DEFINE,
     * CONFIG, DE, GLOBALVAR, ENDGV, VARIABLE_G and the block-state kinds) to its default case,
     * because the earlier passes handle those lines.
     */
    private enum LineKind {
        DEVICE_ALREADY_DEFINED,
        ERROR_SYNTAX,
        ERROR_DEVICE,
        UNKNOWN,
        ERROR_ORG_NOT_DETECT,
        INCLUDE,
        DEFINE,
        ORG,
        END,
        EQU,
        LABEL,
        INSTRUCTION_BYTE_ORIENTED,
        INSTRUCTION_BYTE_TO_BYTE,
        INSTRUCTION_BIT_ORIENTED,
        INSTRUCTION_LITTERAL,
        INSTRUCTION_CONTROL,
        INSTRUCTION_DATA_MEMORY,
        INSTRUCTION_WDT_DAW_NOP_POP_PUSH_SLEEP,
        GLOBALVAR_EVER_DEFINED,
        ERROR_ENDGV_NOT_DETECT,
        GLOBALVAR,
        ENDGV,
        GLOBALVAR_NOT_DETECT,
        VARIABLE_G,
        GLOBALVAR_NOT_DEFINED,
        CONFIG,
        DE,
    }

    /**
     * Character codes that make a name invalid for containsInvalidChar and isInvalidLabel.
     * Letters, digits, '_' and '@' are not in the list, so they are allowed.
     */
    private static final List<Integer> invalidChars = new ArrayList<>();

    /**
     * The integers 0 to 9. isValidOperandValue compares them with a single character parsed by
     * Integer.valueOf.
     */
    private static final List<Integer> digitChars = new ArrayList<>();
    /**
     * Mnemonics that take no operand; classifyLine rejects them as UNKNOWN when anything follows
     * on the line.
     */
    public static final List<String> noOperandInstructions = new ArrayList<>();
    /**
     * Byte-oriented mnemonics without a destination operand. encodeByteOriented switches them to
     * NODESTINATION, so their second operand is taken as the access bit.
     */
    public static final List<String> fileRegisterInstructions = new ArrayList<>();
    /**
     * Per-slot mnemonic, including "NOP" for filler slots and "MOVLB" for inserted bank selects.
     */
    public static String opcodes[];

    /**
     * Per-slot binary string of the first encoded field: file address, literal, FSR number or jump
     * target, zero-padded to the field width.
     */
    public static String binaryOperand1[];

    /**
     * Per-slot binary string of the second field (bit number, destination, 12-bit literal or CALL
     * flag); null where the instruction has none.
     */
    public static String binaryOperand2[];

    /**
     * Per-slot binary string of the third field, the access bit of file-register forms; null where
     * the instruction has none.
     */
    public static String binaryOperand3[];


    /**
     * Fills the static lookup lists and maps. The lists are static and are appended again on each
     * construction; every lookup on them uses contains, so repeated entries do not change any
     * result.
     */
    public AsmParser(OutputListener listener) {
        globalVarLog = new StringBuffer(" ");
        this.listener = listener;
        // The writer present in AssemblyResult at construction time is the one every later
        // assemble call uses.
        this.outputWriter = AssemblyResult.assembler;
        // The device tables are needed by isReservedName in the passes before the #INCLUDE line.
        new PicAsmTables();
        // The key keeps the double quotes because the INCLUDE argument is compared exactly as
        // written after upper-casing.
        deviceMap.put("\"PIC18F67K22.INC\"", "18F67k22");
        noOperandInstructions.add("WDT");
        noOperandInstructions.add("DAW");
        noOperandInstructions.add("NOP");
        noOperandInstructions.add("POP");
        noOperandInstructions.add("PUSH");
        noOperandInstructions.add("SLEEP");
        noOperandInstructions.add("CLRWDT");
        noOperandInstructions.add("RESET");
        fileRegisterInstructions.add("CLRF");
        fileRegisterInstructions.add("CPFSEQ");
        fileRegisterInstructions.add("CPFSGT");
        fileRegisterInstructions.add("CPFSLT");
        fileRegisterInstructions.add("MOVWF");
        fileRegisterInstructions.add("MULWF");
        fileRegisterInstructions.add("NEGF");
        fileRegisterInstructions.add("SETF");
        fileRegisterInstructions.add("TSTFSZ");
        // Limits: 127 for the short conditional branches, 1023 for BRA and RCALL, and 131070 for
        // CALL and GOTO. RETURN and RETFIE get 1, and encodeInstructions encodes their operand in
        // one bit.
        controlLimits.put("BC", 127);
        controlLimits.put("BN", 127);
        controlLimits.put("BNC", 127);
        controlLimits.put("BNN", 127);
        controlLimits.put("BNOV", 127);
        controlLimits.put("BNZ", 127);
        controlLimits.put("BOV", 127);
        controlLimits.put("BRA", 1023);
        controlLimits.put("BZ", 127);
        controlLimits.put("CALL", 131070);
        controlLimits.put("GOTO", 131070);
        controlLimits.put("RCALL", 1023);
        controlLimits.put("RETURN", 1);
        controlLimits.put("RETFIE", 1);

        // Values of the decimal digits 0-9
        for (int i = 0; i <= 9; ++i) {
            digitChars.add(i);
        }

        // Collect ASCII codes of characters that cannot appear in labels or operands
        for (int i = 32; i <= 47; ++i) {
            invalidChars.add(i);
        }
        for (int i = 58; i <= 63; ++i) {
            invalidChars.add(i);
        }
        for (int i = 91; i <= 94; ++i) {
            invalidChars.add(i);
        }
        invalidChars.add(96);
        for (int i = 123; i <= 126; ++i) {
            invalidChars.add(i);
        }
        // Codes 128 to 255 reject every character of that range; characters above 255 are not
        // listed.
        for (int i = 128; i <= 255; ++i) {
            invalidChars.add(i);
        }
    }

    /**
     * Splits off the first word, sets currentMnemonic and returns the line's kind. The main pass
     * relies on its side effects: it toggles inGlobalVarBlock on GLOBALVAR and ENDGV, sets
     * deviceName for a known include, and fills defineName and defineValue for EQU and #DEFINE
     * lines. Checks run in a fixed order (directives, device, block and ORG, instruction tables,
     * labels, END, #DEFINE), so the first check that matches decides the kind.
     */
    private LineKind classifyLine(String raw, Context context) {
        String trimmed = raw.trim();
        int firstSpace = trimmed.indexOf(' ');
        int lastSpace = trimmed.lastIndexOf(' ');
        // The mnemonic is the text before the first space, or the whole line when there is none:
        // "MOVWF CNT,0" gives "MOVWF" and "LOOP:" gives "LOOP:".
        currentMnemonic = trimmed.substring(0, firstSpace == -1 ? trimmed.length() : firstSpace).trim();

        String args = new String();
        args = trimmed.substring(currentMnemonic.length()).trim();
        int argSpace = args.indexOf(' ');

        // _CONFIG and DE are matched before the device check, so they never yield ERROR_DEVICE;
        // the main pass ignores both kinds.
        if (currentMnemonic.equals("_CONFIG")) {
            return LineKind.CONFIG;
        } else if (currentMnemonic.equals("DE")) {
            return LineKind.DE;
        } else if (trimmed.contains("EQU")) {
            if (!deviceSelected) {
                return LineKind.ERROR_DEVICE;
            } else if (inGlobalVarBlock) {
                return LineKind.ERROR_ENDGV_NOT_DETECT;
            } else if (trimmed.length() >= 7 && firstSpace != -1 && lastSpace != -1) {
                // A failing substring is swallowed, and the line then falls through to the later
                // checks.
                try {
                    String token = trimmed.substring(firstSpace, lastSpace).trim();
                    if (token.equals("EQU")) {
                        if (trimmed.length() - firstSpace > 3) {
                            defineName = trimmed.substring(0, firstSpace).trim();
                            defineValue = trimmed.substring(lastSpace).trim();
                        } else {
                            defineValue = ".";
                        }
                        return LineKind.EQU;
                    }
                } catch (Exception e) {
                }
            }
        }

        // The argument after the first space must be a deviceMap key. A second include of a known
        // device gives DEVICE_ALREADY_DEFINED, and an unknown file gives UNKNOWN.
        if (currentMnemonic.equals("#INCLUDE")) {
            if (deviceSelected) {
                if (deviceMap.containsKey(trimmed.substring(firstSpace).trim())) {
                    return LineKind.DEVICE_ALREADY_DEFINED;
                } else {
                    return LineKind.UNKNOWN;
                }
            } else if (deviceMap.containsKey(trimmed.substring(firstSpace).trim())) {
                deviceName = deviceMap.get(trimmed.substring(firstSpace).trim());
                return LineKind.INCLUDE;
            } else {
                return LineKind.UNKNOWN;
            }
        }

        // Every kind checked from here on requires the device to be selected.
        if (!deviceSelected) {
            return LineKind.ERROR_DEVICE;
        } else if (currentMnemonic.equals("GLOBALVAR")) {
            if (inGlobalVarBlock) {
                return LineKind.GLOBALVAR_EVER_DEFINED;
            } else {
                inGlobalVarBlock = true;
                return LineKind.GLOBALVAR;
            }
        } else if (currentMnemonic.equals("ENDGV")) {
            if (!inGlobalVarBlock) {
                return LineKind.GLOBALVAR_NOT_DEFINED;
            } else {
                inGlobalVarBlock = false;
                return LineKind.ENDGV;
            }
        } else if (currentMnemonic.equals("ORG")) {
            return inGlobalVarBlock ? LineKind.ERROR_ENDGV_NOT_DETECT : LineKind.ORG;
        } else if (PicAsmTables.bitOpcodes.containsKey(currentMnemonic)) {
            // bitOpcodes lines are encoded as bit-oriented and doubleWordOpcodes (MOVFF) lines as
            // byte-to-byte. Each branch reports a missing ORG ahead of an open GLOBALVAR block.
            LineKind kind = inGlobalVarBlock ? LineKind.ERROR_ENDGV_NOT_DETECT : LineKind.INSTRUCTION_BIT_ORIENTED;
            return !orgDetected ? LineKind.ERROR_ORG_NOT_DETECT : kind;
        } else if (PicAsmTables.byteOpcodes.containsKey(currentMnemonic)) {
            LineKind kind = inGlobalVarBlock ? LineKind.ERROR_ENDGV_NOT_DETECT : LineKind.INSTRUCTION_BYTE_ORIENTED;
            return !orgDetected ? LineKind.ERROR_ORG_NOT_DETECT : kind;
        } else if (PicAsmTables.doubleWordOpcodes.containsKey(currentMnemonic)) {
            LineKind kind = inGlobalVarBlock ? LineKind.ERROR_ENDGV_NOT_DETECT : LineKind.INSTRUCTION_BYTE_TO_BYTE;
            return !orgDetected ? LineKind.ERROR_ORG_NOT_DETECT : kind;
        } else if (controlLimits.containsKey(currentMnemonic)) {
            LineKind kind = inGlobalVarBlock ? LineKind.ERROR_ENDGV_NOT_DETECT : LineKind.INSTRUCTION_CONTROL;
            return !orgDetected ? LineKind.ERROR_ORG_NOT_DETECT : kind;
        } else if (PicAsmTables.literalOpcodes.containsKey(currentMnemonic)) {
            LineKind kind = inGlobalVarBlock ? LineKind.ERROR_ENDGV_NOT_DETECT : LineKind.INSTRUCTION_LITTERAL;
            return !orgDetected ? LineKind.ERROR_ORG_NOT_DETECT : kind;
        } else if (PicAsmTables.tableOpcodes.containsKey(currentMnemonic)) {
            // Table mnemonics must stand alone: equal lengths mean nothing follows the mnemonic,
            // and any trailing text gives UNKNOWN.
            if (trimmed.length() == currentMnemonic.length()) {
                LineKind kind = inGlobalVarBlock ? LineKind.ERROR_ENDGV_NOT_DETECT : LineKind.INSTRUCTION_DATA_MEMORY;
                return !orgDetected ? LineKind.ERROR_ORG_NOT_DETECT : kind;
            } else if (inGlobalVarBlock) {
                return LineKind.ERROR_ENDGV_NOT_DETECT;
            } else {
                return LineKind.UNKNOWN;
            }
        } else if (noOperandInstructions.contains(currentMnemonic)) {
            if (trimmed.length() == currentMnemonic.length()) {
                LineKind kind = inGlobalVarBlock ? LineKind.ERROR_ENDGV_NOT_DETECT : LineKind.INSTRUCTION_WDT_DAW_NOP_POP_PUSH_SLEEP;
                return !orgDetected ? LineKind.ERROR_ORG_NOT_DETECT : kind;
            } else if (inGlobalVarBlock) {
                return LineKind.ERROR_ENDGV_NOT_DETECT;
            } else {
                return LineKind.UNKNOWN;
            }
        } else if (currentMnemonic.endsWith(":")) {
            LineKind kind = inGlobalVarBlock ? LineKind.ERROR_ENDGV_NOT_DETECT : LineKind.LABEL;
            return !orgDetected ? LineKind.ERROR_ORG_NOT_DETECT : kind;
        } else if (currentMnemonic.equals("END")) {
            return LineKind.END;
        } else if (currentMnemonic.equals("#DEFINE")) {
            if (inGlobalVarBlock) {
                return LineKind.ERROR_ENDGV_NOT_DETECT;
            } else if (trimmed.length() >= 11 && argSpace != -1) {
                try {
                    defineName = args.substring(0, argSpace).trim();
                    defineValue = args.substring(argSpace).trim();
                    return LineKind.DEFINE;
                } catch (Exception e) {
                    return LineKind.UNKNOWN;
                }
            } else {
                return LineKind.ERROR_SYNTAX;
            }
        } else if (inGlobalVarBlock) {
            return LineKind.VARIABLE_G;
        } else {
            return LineKind.UNKNOWN;
        }
    }

    /**
     * Returns one byte of value as decimal text: bits 0-7 for LOW, 8-15 for HIGH, 16-23 for UPPER,
     * or "error" when none of these words appears. directive is the whole statement and LOW is
     * searched first. Example for 0x12345: LOW gives 69 (0x45), HIGH gives 35 (0x23) and UPPER
     * gives 1.
     */
    private String extractByte(String directive, String value) {
        int n = Integer.decode(value);
        int result;
        if (directive.contains("LOW")) {
            result = 255 & n;
        } else if (directive.contains("HIGH")) {
            result = (65280 & n) >> 8;
        } else {
            if (!directive.contains("UPPER")) {
                return "error";
            }
            result = (16711680 & n) >> 16;
        }
        return String.valueOf(result);
    }

    /**
     * True for 0-95 and 3936-4095 (0x000-0x05F and 0xF60-0xFFF). Callers set the third operand to
     * "0" for these addresses and "1" otherwise, so 0x20 gives 0 and 0x120 gives 1.
     */
    private boolean isAccessBank(int address) {
        return address >= 0 && address <= 95 || address >= 3936 && address <= 4095;
    }

    /**
     * Decodes s with Integer.decode (decimal, 0x hex, or octal with a leading 0) and rewrites it
     * as "0X" plus lowercase hex padded to three digits: "10" becomes "0X00a" and "4095" becomes
     * "0Xfff". Longer values keep all their digits, so "4096" becomes "0X1000". Integer.decode
     * accepts this form back, which the encoders rely on.
     */
    private static String formatHex(String s) {
        String res = "0X" + String.format("%3s", Integer.toHexString(Integer.decode(s))).replaceAll(" ", "0");
        return res;
    }

    /**
     * Sets hasError before appending, so a report from any helper makes the caller's next hasError
     * test fail. The text is the localized error and line words, the line number and the message;
     * no separator is added, so callers that want spacing put "\n\n" in the message.
     */
    private void reportError(int line, String message) {
        hasError = true;

        String err = appContext.getResources().getString(R.string.Erreur) + " -> " + appContext.getResources().getString(R.string.Ligne) + " " + line + ":  " + message;
        errorLog.append(err);
    }

    /**
     * Encodes one bit-oriented slot (f,b,a) after resolveLabels. The comma count chooses how the
     * operand text is split before resolveOperands. With no comma, the whole text is one constant
     * whose value carries the commas, e.g. LED defined as "0X20,3". One comma means f,b; two
     * commas mean f,b,a, and an empty a is treated like f,b. Fields are masked to 8, 3 and 1 bits
     * and stored as binary strings.
     */
    private boolean encodeBitOriented(String line, int i) {
        String op1, op2, op3, op = opcodes[i].trim();
        String args = line.substring(op.length()).trim();
        int count = this.countOperands(args);
        if (count == 0) {
            String operands[] = this.resolveOperands(args, null, null, instructionTypes[i], i);
            if (this.hasError) {
                return false;
            }
            // The access bit comes from the masked third operand, which resolveOperands filled
            // either from the source or from isAccessBank.
            this.accessBit = Integer.decode(operands[2]) & 1;

            // The hex form of the full address is kept for the text written when the access bit is
            // 0.
            operands[0] = formatHex(operands[0]);
            op1 = String.valueOf(Integer.decode(operands[0]) & 255);
            op2 = String.valueOf(Integer.decode(operands[1]) & 7);
            op3 = String.valueOf(Integer.decode(operands[2]) & 1);

            // Example for f=0xF81, b=3 and a=0: op1 is "129", op2 "3" and op3 "0", stored as
            // "10000001", "011" and "0", with slot text "BSF 0Xf81,3,0".
            binaryOperand1[i] = String.format("%8s", Integer.toBinaryString(Integer.valueOf(Integer.decode(op1)))).replaceAll(" ", "0");
            binaryOperand2[i] = String.format("%3s",Integer.toBinaryString(Integer.valueOf(Integer.decode(op2)))).replaceAll(" ", "0");
            binaryOperand3[i] = String.format("%1s",Integer.toBinaryString(Integer.valueOf(Integer.decode(op3)))).replaceAll(" ", "0");
            if (this.accessBit == 0) {
                this.encodedLines[i] = op + " " + operands[0] + "," + op2 + "," + op3;
            } else {
                this.encodedLines[i] = op + " " + op1 + "," + op2 + "," + op3;
            }

            return true;
        }
        // Form f,b. A trailing comma with an empty b passes null, so a constant in f can supply
        // its own bit, as in "BSF LED," with LED defined as "0X20,3".
        if (count == 1) {
            String f = args.substring(0, args.indexOf(',')).trim();
            String b = args.substring(args.indexOf(',') + 1).trim();
            String operands[] = this.resolveOperands(f, b.isEmpty() ? null : b, null, instructionTypes[i], i);
            if (this.hasError) {
                return false;
            }
            this.accessBit = Integer.decode(operands[2]) & 1;

            operands[0] = formatHex(operands[0]);
            op1 = String.valueOf(Integer.decode(operands[0]) & 255);
            op2 = String.valueOf(Integer.decode(operands[1]) & 7);
            op3 = String.valueOf(Integer.decode(operands[2]) & 1);

            binaryOperand1[i] = String.format("%8s", Integer.toBinaryString(Integer.valueOf(Integer.decode(op1)))).replaceAll(" ", "0");
            binaryOperand2[i] = String.format("%3s",Integer.toBinaryString(Integer.valueOf(Integer.decode(op2)))).replaceAll(" ", "0");
            binaryOperand3[i] = String.format("%1s",Integer.toBinaryString(Integer.valueOf(Integer.decode(op3)))).replaceAll(" ", "0");
            this.markMemoryUsed(operands[0]);
            if (this.accessBit == 0) {
                this.encodedLines[i] = op + " " + operands[0] + "," + op2 + "," + op3;
            } else {
                this.encodedLines[i] = op + " " + op1 + "," + op2 + "," + op3;
            }
            return true;
        }
        // Form f,b,a. f and b go through checkOperand first; an empty or invalid one sets hasError
        // and fails, and encodeInstructions then marks the run fatal.
        if (count == 2) {
            int comma1 = args.indexOf(',');
            int comma2 = args.lastIndexOf(',');
            String f = args.substring(0, comma1).trim();
            String b = args.substring(comma1 + 1, comma2).trim();
            String a = args.substring(comma2 + 1).trim();
            if (!this.checkOperand(f, "none")) {
                this.hasError = true;
                return false;
            }
            if (!this.checkOperand(b, "none")) {
                this.hasError = true;
                return false;
            }
            // "BSF 0X20,3," has an empty a, so it is handled like f,b and a comes from
            // isAccessBank.
            if (a.isEmpty()) {
                String operands[] = this.resolveOperands(f, b, null, instructionTypes[i], i);
                if (this.hasError) {
                    return false;
                }
                operands[0] = formatHex(operands[0]);
                this.accessBit = Integer.decode(operands[2]) & 1;
                op1 = String.valueOf(Integer.decode(operands[0]) & 255);
                op2 = String.valueOf(Integer.decode(operands[1]) & 7);
                op3 = String.valueOf(Integer.decode(operands[2]) & 1);

                binaryOperand1[i] = String.format("%8s", Integer.toBinaryString(Integer.valueOf(Integer.decode(op1)))).replaceAll(" ", "0");
                binaryOperand2[i] = String.format("%3s",Integer.toBinaryString(Integer.valueOf(Integer.decode(op2)))).replaceAll(" ", "0");
                binaryOperand3[i] = String.format("%1s",Integer.toBinaryString(Integer.valueOf(Integer.decode(op3)))).replaceAll(" ", "0");
                this.markMemoryUsed(operands[0]);
                if (this.accessBit == 0) {
                    this.encodedLines[i] = op + " " + operands[0] + "," + op2 + "," + op3;
                } else {
                    this.encodedLines[i] = op + " " + op1 + "," + op2 + "," + op3;
                }
                return true;
            }
            // An explicit a goes through the three-operand branch of resolveOperands, which
            // validates each operand through the tables or Integer.decode.
            String operands[] = this.resolveOperands(f, b, a, instructionTypes[i], i);
            if (this.hasError) {
                return false;
            }
            operands[0] = formatHex(operands[0]);
            this.accessBit = Integer.decode(operands[2]) & 1;
            op1 = String.valueOf(Integer.decode(operands[0]) & 255);
            op2 = String.valueOf(Integer.decode(operands[1]) & 7);
            op3 = String.valueOf(Integer.decode(operands[2]) & 1);

            binaryOperand1[i] = String.format("%8s", Integer.toBinaryString(Integer.valueOf(Integer.decode(op1)))).replaceAll(" ", "0");
            binaryOperand2[i] = String.format("%3s",Integer.toBinaryString(Integer.valueOf(Integer.decode(op2)))).replaceAll(" ", "0");
            binaryOperand3[i] = String.format("%1s",Integer.toBinaryString(Integer.valueOf(Integer.decode(op3)))).replaceAll(" ", "0");
            this.markMemoryUsed(operands[0]);
            if (this.accessBit == 0) {
                this.encodedLines[i] = op + " " + operands[0] + "," + op2 + "," + op3;
            } else {
                this.encodedLines[i] = op + " " + op1 + "," + op2 + "," + op3;
            }
            return true;
        }
        // Three or more commas in the operand text end here.
        this.hasError = true;
        return false;
    }

    /**
     * Encodes a MOVFF-style slot whose two operands are full 12-bit addresses; the instruction's
     * second word is the separate BYTE_TO_BYTE_NOP filler slot. The one-comma form "src,dst"
     * resolves both operands through resolveOperands and resolveOperandPair, masks each to 12 bits
     * and records both as used memory.
     */
    private boolean encodeByteToByte(String line, int i) {
        String op = opcodes[i];
        String args = line.substring(op.length());
        int commas = this.countOperands(args);
        // With no comma, the text after the first space goes to resolveOperands alone, which can
        // split a constant whose value holds the comma.
        if (commas == 0) {
            int space1 = args.indexOf(' ');
            String rest = args.substring(space1).trim();
            String[] operands = this.resolveOperands(rest, null, null, instructionTypes[i], i);
            if (this.hasError) {
                return false;
            }
            String op1 = String.valueOf(Integer.decode(operands[0]) & 4095);
            String op2 = String.valueOf(Integer.decode(operands[1]) & 255);
            op1 = formatHex(op1);
            op2 = formatHex(op2);

            binaryOperand1[i] = String.format("%12s", Integer.toBinaryString(Integer.valueOf(Integer.decode(op1)))).replaceAll(" ", "0");
            binaryOperand2[i] = String.format("%12s",Integer.toBinaryString(Integer.valueOf(Integer.decode(op2)))).replaceAll(" ", "0");
            binaryOperand3[i] =null;
            this.markMemoryUsed(operands[0]);
            this.markMemoryUsed(operands[1]);
            this.encodedLines[i] = op + " " + op1 + "," + op2;
        }
        if (commas == 1) {
            int comma = args.indexOf(',');
            String src = args.substring(0, comma).trim();
            String dst = args.substring(comma + 1).trim();
            String[] operands = this.resolveOperands(src, dst, null, instructionTypes[i], i);
            if (this.hasError) {
                return false;
            }
            // Example "MOVFF 0X20,0X1F0": op1 becomes "0X020" and op2 "0X1f0", stored as
            // "000000100000" and "000111110000", with slot text "MOVFF 0X020,0X1f0".
            String op1 = String.valueOf(Integer.decode(operands[0]) & 4095);
            String op2 = String.valueOf(Integer.decode(operands[1]) & 4095);
            op1 = formatHex(op1);
            op2 = formatHex(op2);

            binaryOperand1[i] = String.format("%12s", Integer.toBinaryString(Integer.valueOf(Integer.decode(op1)))).replaceAll(" ", "0");
            binaryOperand2[i] = String.format("%12s",Integer.toBinaryString(Integer.valueOf(Integer.decode(op2)))).replaceAll(" ", "0");
            // MOVFF has no third field.
            binaryOperand3[i]= null;
            // Both addresses are recorded, and markMemoryUsed skips any that are SFR addresses.
            this.markMemoryUsed(operands[0]);
            this.markMemoryUsed(operands[1]);
            this.encodedLines[i] = op + " " + op1 + "," + op2;
            return true;
        }
        this.hasError = true;
        return false;
    }

    /**
     * Encodes a byte-oriented slot: f,d,a for most mnemonics and f,a for fileRegisterInstructions.
     * Before each resolveOperands call it sets destinationMode and operandIndex (the comma count),
     * which the BYTE_ORIENTED case of that method reads to decide how to split the text and when
     * to compute a missing access bit. Outputs match the bit encoder: an 8-bit f, a one-digit d
     * and a 1-bit a; the no-destination forms do not write a d field.
     */
    private boolean encodeByteOriented(String line, int i) {
        String op = opcodes[i].trim();
        String args = line.substring(op.length()).trim();
        String op1, op2, op3;
        int count = this.countOperands(args);
        if (count == 0) {
            // No comma and no destination, e.g. "CLRF CNT": a starts as "0" and is then chosen by
            // isAccessBank; a constant valued "0X20,1" can supply both f and a.
            if (fileRegisterInstructions.contains(op)) {
                this.destinationMode = Destination.NODESTINATION;
                this.operandIndex = 0;
                String[] operands = this.resolveOperands(args, null, null, instructionTypes[i], i);
                if (this.hasError) {
                    return false;
                }
                this.accessBit = Integer.decode(operands[2]) & 1;

                operands[0] = formatHex(operands[0]);
                op1 = String.valueOf(Integer.decode(operands[0]) & 255);
                op3 = String.valueOf(this.accessBit);

                binaryOperand1[i] = String.format("%8s", Integer.toBinaryString(Integer.valueOf(Integer.decode(op1)))).replaceAll(" ", "0");
                binaryOperand2[i] = null;
                binaryOperand3[i] = String.format("%1s",Integer.toBinaryString(Integer.valueOf(Integer.decode(op3)))).replaceAll(" ", "0");
                this.markMemoryUsed(operands[0]);
                if (this.accessBit == 0) {
                    this.encodedLines[i] = op + " " + operands[0] + "," + op3;
                } else {
                    this.encodedLines[i] = op + " " + op1 + "," + op3;
                }
                return true;
            }
            // No comma on a destination mnemonic: this is accepted only when the operand is a
            // constant whose value holds "f,d"; otherwise resolveOperands reports the line as
            // incorrect.
            this.destinationMode = Destination.DESTINATION;
            this.operandIndex = 0;
            String[] operands = this.resolveOperands(args, null, null, instructionTypes[i], i);
            if (this.hasError) {
                return false;
            }
            this.accessBit = Integer.decode(operands[2]) & 1;

            operands[0] = formatHex(operands[0]);
            op1 = String.valueOf(Integer.decode(operands[0]) & 255);
            op2 = String.valueOf(Integer.decode(operands[1]) & 7);
            op3 = String.valueOf(Integer.decode(operands[2]) & 1);

            binaryOperand1[i] = String.format("%8s", Integer.toBinaryString(Integer.valueOf(Integer.decode(op1)))).replaceAll(" ", "0");
            binaryOperand2[i] = String.format("%1s",Integer.toBinaryString(Integer.valueOf(Integer.decode(op2)))).replaceAll(" ", "0");
            binaryOperand3[i] = String.format("%1s",Integer.toBinaryString(Integer.valueOf(Integer.decode(op3)))).replaceAll(" ", "0");
            this.markMemoryUsed(operands[0]);
            if (this.accessBit == 0) {
                this.encodedLines[i] = op + " " + operands[0] + "," + op2 + "," + op3;
            } else {
                this.encodedLines[i] = op + " " + op1 + "," + op2 + "," + op3;
            }
            return true;
        }
        // One comma, "f,x": x is d for destination mnemonics and a for no-destination ones. An
        // empty x (trailing comma) is handled like the no-comma forms, with operandIndex 1.
        if (count == 1) {
            int comma = args.indexOf(',');
            String f = args.substring(0, comma).trim();
            String b = args.substring(comma + 1).trim();
            String operands[] ;
            if (b.isEmpty()) {
                if (fileRegisterInstructions.contains(op)) {
                    this.destinationMode = Destination.NODESTINATION;
                    this.operandIndex = 1;
                    operands = this.resolveOperands(f, null, null, instructionTypes[i], i);
                    if (this.hasError) {
                        return false;
                    }
                    operands[0] = formatHex(operands[0]);
                    this.accessBit = Integer.decode(operands[2]) & 1;
                    op1 = String.valueOf(Integer.decode(operands[0]) & 255);
                    op3 = String.valueOf(Integer.decode(operands[2]) & 1);

                    binaryOperand1[i] = String.format("%8s", Integer.toBinaryString(Integer.valueOf(Integer.decode(op1)))).replaceAll(" ", "0");
                    binaryOperand3[i] = String.format("%1s",Integer.toBinaryString(Integer.valueOf(Integer.decode(op3)))).replaceAll(" ", "0");
                    this.markMemoryUsed(operands[0]);
                    if (this.accessBit == 0) {
                        this.encodedLines[i] = op + " " + operands[0] + "," + op3;
                    } else {
                        this.encodedLines[i] = op + " " + op1 + "," + op3;
                    }
                    return true;
                }
                this.destinationMode = Destination.DESTINATION;
                this.operandIndex = 1;
                operands = this.resolveOperands(f, null, null, instructionTypes[i], i);
                if (this.hasError) {
                    return false;
                }
                operands[0] = formatHex(operands[0]);
                this.accessBit = Integer.decode(operands[2]) & 1;
                op1 = String.valueOf(Integer.decode(operands[0]) & 255);
                op2 = String.valueOf(Integer.decode(operands[1]) & 7);
                op3 = String.valueOf(Integer.decode(operands[2]) & 1);

                binaryOperand1[i] = String.format("%8s", Integer.toBinaryString(Integer.valueOf(Integer.decode(op1)))).replaceAll(" ", "0");
                binaryOperand2[i] = String.format("%1s",Integer.toBinaryString(Integer.valueOf(Integer.decode(op2)))).replaceAll(" ", "0");
                binaryOperand3[i] = String.format("%1s",Integer.toBinaryString(Integer.valueOf(Integer.decode(op3)))).replaceAll(" ", "0");
                this.markMemoryUsed(operands[0]);
                if (this.accessBit == 0) {
                    this.encodedLines[i] = op + " " + operands[0] + "," + op2 + "," + op3;
                } else {
                    this.encodedLines[i] = op + " " + op1 + "," + op2 + "," + op3;
                }
                return true;
            }
            // "CLRF f,a": b is passed as the third operand, so it is taken as the access bit.
            if (fileRegisterInstructions.contains(op)) {
                this.destinationMode = Destination.NODESTINATION;
                this.operandIndex = 1;
                operands = this.resolveOperands(f, null, b, instructionTypes[i], i);
                if (this.hasError) {
                    return false;
                }
                operands[0] = formatHex(operands[0]);
                this.accessBit = Integer.decode(operands[2]) & 1;
                op1 = String.valueOf(Integer.decode(operands[0]) & 255);
                op3 = String.valueOf(Integer.decode(operands[2]) & 1);

                binaryOperand1[i] = String.format("%8s", Integer.toBinaryString(Integer.valueOf(Integer.decode(op1)))).replaceAll(" ", "0");
                binaryOperand3[i] = String.format("%1s",Integer.toBinaryString(Integer.valueOf(Integer.decode(op3)))).replaceAll(" ", "0");
                this.markMemoryUsed(operands[0]);
                if (this.accessBit == 0) {
                    this.encodedLines[i] = op + " " + operands[0] + "," + op3;
                } else {
                    this.encodedLines[i] = op + " " + op1 + "," + op3;
                }
                return true;
            }
            // Example "ADDWF 0X20,1": d is 1 and a is chosen by isAccessBank(32), giving 0, so the
            // slot text becomes "ADDWF 0X020,1,0".
            this.destinationMode = Destination.DESTINATION;
            this.operandIndex = 1;
            operands = this.resolveOperands(f, b, null, instructionTypes[i], i);
            if (this.hasError) {
                return false;
            }
            operands[0] = formatHex(operands[0]);
            this.accessBit = Integer.decode(operands[2]) & 1;
            op1 = String.valueOf(Integer.decode(operands[0]) & 255);
            op2 = String.valueOf(Integer.decode(operands[1]) & 7);
            op3 = String.valueOf(Integer.decode(operands[2]) & 1);

            binaryOperand1[i] = String.format("%8s", Integer.toBinaryString(Integer.valueOf(Integer.decode(op1)))).replaceAll(" ", "0");
            binaryOperand2[i] = String.format("%1s",Integer.toBinaryString(Integer.valueOf(Integer.decode(op2)))).replaceAll(" ", "0");
            binaryOperand3[i] = String.format("%1s",Integer.toBinaryString(Integer.valueOf(Integer.decode(op3)))).replaceAll(" ", "0");
            this.markMemoryUsed(operands[0]);
            if (this.accessBit == 0) {
                this.encodedLines[i] = op + " " + operands[0] + "," + op2 + "," + op3;
            } else {
                this.encodedLines[i] = op + " " + op1 + "," + op2 + "," + op3;
            }
            return true;
        }
        // Two commas, "f,d,a". An empty a, as in "ADDWF 0X20,1,", is computed from the address.
        if (count == 2) {
            this.operandIndex = 2;
            this.destinationMode = Destination.DESTINATION;
            int comma1 = args.indexOf(',');
            int comma2 = args.lastIndexOf(',');
            String f = args.substring(0, comma1).trim();
            String b = args.substring(comma1 + 1, comma2).trim();
            String a = args.substring(comma2 + 1).trim();
            if (a.isEmpty()) {
                String[] operands = this.resolveOperands(f, b, null, instructionTypes[i], i);
                if (this.hasError) {
                    return false;
                }
                operands[0] = formatHex(operands[0]);
                this.accessBit =  Integer.decode(operands[2]) & 1;
                op1 = String.valueOf(Integer.decode(operands[0]) & 255);
                op2 = String.valueOf(Integer.decode(operands[1]) & 7);
                op3 = String.valueOf(Integer.decode(operands[2]) & 1);

                binaryOperand1[i] = String.format("%8s", Integer.toBinaryString(Integer.valueOf(Integer.decode(op1)))).replaceAll(" ", "0");
                binaryOperand2[i] = String.format("%1s",Integer.toBinaryString(Integer.valueOf(Integer.decode(op2)))).replaceAll(" ", "0");
                binaryOperand3[i] = String.format("%1s",Integer.toBinaryString(Integer.valueOf(Integer.decode(op3)))).replaceAll(" ", "0");
                this.markMemoryUsed(operands[0]);
                if (this.accessBit == 0) {
                    this.encodedLines[i] = op + " " + operands[0] + "," + op2 + "," + op3;
                } else {
                    this.encodedLines[i] = op + " " + op1 + "," + op2 + "," + op3;
                }
                return true;
            }
            String[] operands = this.resolveOperands(f, b, a, instructionTypes[i], i);
            if (this.hasError) {
                return false;
            }
            operands[0] = formatHex(operands[0]);
            this.accessBit = Integer.decode(operands[2]) & 1;
            op1 = String.valueOf(Integer.decode(operands[0]) & 255);
            op2 = String.valueOf(Integer.decode(operands[1]) & 7);
            op3 = String.valueOf(Integer.decode(operands[2]) & 1);

            binaryOperand1[i] = String.format("%8s", Integer.toBinaryString(Integer.valueOf(Integer.decode(op1)))).replaceAll(" ", "0");
            binaryOperand2[i] = String.format("%1s",Integer.toBinaryString(Integer.valueOf(Integer.decode(op2)))).replaceAll(" ", "0");
            binaryOperand3[i] = String.format("%1s",Integer.toBinaryString(Integer.valueOf(Integer.decode(op3)))).replaceAll(" ", "0");
            this.markMemoryUsed(operands[0]);
            if (this.accessBit == 0) {
                this.encodedLines[i] = op + " " + operands[0] + "," + op2 + "," + op3;
            } else {
                this.encodedLines[i] = op + " " + op1 + "," + op2 + "," + op3;
            }
            return true;
        }
        // More than two commas end here.
        this.hasError = true;
        return false;
    }

    /**
     * Cuts the line at "//" when present, otherwise at the first ';', and trims the result: "MOVLW
     * 5 ; load" gives "MOVLW 5". A "//" anywhere on the line is preferred over an earlier ';'.
     */
    private String stripComment(String source) {
        int end;
        if (source.contains("//")) {
            end = source.indexOf("//");
        } else {
            end = source.indexOf(';') == -1 ? source.length() : source.indexOf(';');
        }
        String re = source.substring(0, end).trim();
        return re;
    }

    /**
     * True for an empty name or for any character listed in invalidChars. "LED_1" passes, "A-B"
     * fails on '-' (45), and any space fails (32).
     */
    private boolean containsInvalidChar(char[] chars) {
        String s = String.copyValueOf(chars);
        if (s.isEmpty()) {
            return true;
        }
        for (char ch : chars) {
            if (!invalidChars.contains((int) ch)) continue;
            return true;
        }
        return false;
    }

    /**
     * Reports and returns true on the first match among processor bit names, SFR names, operand
     * flag names, directive words, every mnemonic table and END; callers stop on true. The report
     * is made at lineNumber, so callers set it first.
     */
    private boolean isReservedName(String name) {
        if (PicAsmTables.registerBitPositions.containsKey(name)) {
            this.reportError(this.lineNumber, this.appContext.getResources().getString(R.string.Error_ImpossibleRedefinir) + "(" + name + "): " + this.appContext.getResources().getString(R.string.Error_BitProccesseur));
            return true;
        }
        if (PicAsmTables.sfrAddresses.containsKey(name)) {
            this.reportError(this.lineNumber, this.appContext.getResources().getString(R.string.Error_ImpossibleRedefinir) + "(" + name + "): " + this.appContext.getResources().getString(R.string.Error_RegistreProccesseur));
            return true;
        }
        if (PicAsmTables.operandFlags.containsKey(name)) {
            this.reportError(this.lineNumber, this.appContext.getResources().getString(R.string.Error_ImpossibleRedefinir) + "(" + name + "): " + this.appContext.getResources().getString(R.string.Error_Constprocesseur));
            return true;
        }
        if (name.equals("GLOBALVAR")) {
            this.reportError(this.lineNumber, this.appContext.getResources().getString(R.string.Error_GlobalVar));
            return true;
        }
        if (name.equals("#DEFINE")) {
            this.reportError(this.lineNumber, "#DEFINE " + this.appContext.getResources().getString(R.string.Error_etreVariable));
            return true;
        }
        if (name.equals("#INCLUDE")) {
            this.reportError(this.lineNumber, "#INCLUDE " + this.appContext.getResources().getString(R.string.Error_etreVariable));
            return true;
        }
        if (name.equals("ORG")) {
            this.reportError(this.lineNumber, "#ORG " + this.appContext.getResources().getString(R.string.Error_etreVariable));
            return true;
        }
        if (PicAsmTables.doubleWordOpcodes.containsKey(name)) {
            this.reportError(this.lineNumber, "(" + name + "): " + this.appContext.getResources().getString(R.string.Error_etreVariable));
            return true;
        }
        if (PicAsmTables.byteOpcodes.containsKey(name)) {
            this.reportError(this.lineNumber, "(" + name + "): " + this.appContext.getResources().getString(R.string.Error_etreVariable));
            return true;
        }
        if (PicAsmTables.bitOpcodes.containsKey(name)) {
            this.reportError(this.lineNumber, "(" + name + "): " + this.appContext.getResources().getString(R.string.Error_etreVariable));
            return true;
        }
        if (controlLimits.containsKey(name)) {
            this.reportError(this.lineNumber, "(" + name + "): " + this.appContext.getResources().getString(R.string.Error_etreVariable));
            return true;
        }
        if (PicAsmTables.literalOpcodes.containsKey(name)) {
            this.reportError(this.lineNumber, "(" + name + "): " + this.appContext.getResources().getString(R.string.Error_etreVariable));
            return true;
        }
        if (PicAsmTables.tableOpcodes.containsKey(name)) {
            this.reportError(this.lineNumber, "(" + name + "): " + this.appContext.getResources().getString(R.string.Error_etreVariable));
            return true;
        }
        if (noOperandInstructions.contains(name)) {
            this.reportError(this.lineNumber, "(" + name + "): " + this.appContext.getResources().getString(R.string.Error_etreVariable));
            return true;
        }
        if (name.equals("END")) {
            this.reportError(this.lineNumber, "END" + this.appContext.getResources().getString(R.string.Error_etreVariable));
            return true;
        }
        return false;
    }

    /**
     * True when the label contains a character from invalidChars. Example: "LOOP:" passes and
     * "MY-LOOP:" fails.
     */
    private boolean isInvalidLabel(char[] chars) {
        int len = chars.length;
        // Overwrites the last character, the label's ':', with code 0, which is not in
        // invalidChars. The caller passes a fresh toCharArray copy, so the label text itself is
        // unchanged. The array must not be empty; a LABEL mnemonic always ends in ':'.
        chars[len - 1] = 0;
        for (char ch : chars) {
            if (!invalidChars.contains((int) ch)) continue;
            return true;
        }
        return false;
    }

    /**
     * Runs the four passes and returns true when assembly must stop. At END it returns hasError,
     * so false means the slots are ready for encodeInstructions. The first three passes each scan
     * all lines on their own; the main pass walks cleanedLines from the first line up to the last
     * END line.
     */
    private boolean parseSource(List<String> source, BufferedReader br, Context context) {
        // Upper-cased, trimmed copies of the lines, with comments stripped except on lines skipped
        // as comments or blanks. The main pass reads from this array.
        String[] cleanedLines = new String[source.size()];
        globalVarLog = new StringBuffer("**********GlobalVar***********\n\n\n");
        this.dataAddress = 0;
        for (int i = 0; i < source.size(); ++i) {
            this.lineNumber = i + 1;
            cleanedLines[i] = source.get(i).toUpperCase().trim();
            if (cleanedLines[i].startsWith(";") || cleanedLines[i].startsWith("//") || cleanedLines[i].isEmpty()) continue;
            cleanedLines[i] = this.stripComment(cleanedLines[i]);
            // Only a line that is exactly "GLOBALVAR" starts a block scan; the inner loop then
            // reads raw lines until one is exactly "ENDGV".
            if (!cleanedLines[i].trim().equals("GLOBALVAR")) continue;
            int j = i + 1;
            // GLOBALVAR on the final line cannot be followed by an ENDGV.
            if (j == source.size()) {
                this.reportError(this.lineNumber, this.appContext.getResources().getString(R.string.Error_ENGV));
                return true;
            }
            while (!source.get(j).toUpperCase().trim().equals("ENDGV")) {
                this.lineNumber = j + 1;
                String line = source.get(j).toUpperCase().trim();
                // Reaching END, or the last line, before ENDGV reports the missing ENDGV at that
                // line.
                if (line.equals("END") || j == source.size() - 1) {
                    this.reportError(this.lineNumber, this.appContext.getResources().getString(R.string.Error_ENGV));
                    return true;
                }
                if (line.isEmpty()) {
                    ++j;
                    continue;
                }
                if (this.isReservedName(line.trim())) {
                    return true;
                }
                // A space inside a declaration is rejected, so sized variables are written without
                // spaces, e.g. "BUF:16".
                if (line.trim().contains(" ")) {
                    this.reportError(this.lineNumber, this.appContext.getResources().getString(R.string.Error_LabelIncorrect) + " (" + line + ")");
                    return true;
                }
                // The duplicate check uses the name before ':', so "CNT" and "CNT:2" clash.
                if (!variableAddresses.containsKey(line.contains(":") ? line.substring(0, line.indexOf(':')).trim() : line)) {
                    // Allocation stops with an error once dataAddress has reached 3862.
                    if (this.dataAddress < 3862) {
                        // "NAME:SIZE" reserves SIZE bytes. With dataAddress 5, "BUF:0X10" sets BUF
                        // to 5 and moves the next address to 21; a plain "CNT" takes one byte.
                        if (line.contains(":")) {
                            String value = line.substring(line.indexOf(':') + 1).trim();
                            String name = line.substring(0, line.indexOf(':')).trim();
                            try {
                                int size = Integer.decode(value);
                                this.dataAddress = Integer.decode("0X" + Integer.toHexString(this.dataAddress));
                                variableAddresses.put(name, this.dataAddress);
                                globalVarLog.append(this.appContext.getResources().getString(R.string.Ligne1) + this.lineNumber + ":\t\t\t" + name + "=0X" + Integer.toHexString(this.dataAddress) + "\n\n");
                                globalVarNames.add(name);
                                this.dataAddress+= size;
                            } catch (Exception e) {
                                // Reached when the size does not decode as a number.
                                this.reportError(this.lineNumber, "(" + value + ") " + this.appContext.getResources().getString(  R.string.Error_NonSupporte));
                                return true;
                            }
                        } else {
                            this.dataAddress = Integer.decode("0X" + Integer.toHexString(this.dataAddress));
                            variableAddresses.put(line, this.dataAddress);
                            globalVarLog.append(this.appContext.getResources().getString(R.string.Ligne1) + this.lineNumber + ":\t\t\t" + line + "=0X" + Integer.toHexString(this.dataAddress) + "\n\n");
                            globalVarNames.add(line);
                            ++this.dataAddress;
                        }
                    } else {
                        this.reportError(this.lineNumber, this.appContext.getResources().getString(R.string.Error_FullRam));
                        return true;
                    }
                } else {
                    this.reportError(this.lineNumber, this.appContext.getResources().getString(R.string.Error_VariableDejaDefini) + " (" + line + ")");
                    return true;
                }
                ++j;
            }
        }
        // Pass two collects EQU and #DEFINE constants.
        globalVarLog.append("***********Constant***********\n\n\n");
        int endLine = 0;
        for (int i = 0; i < source.size(); ++i) {
            this.lineNumber = i + 1;
            String line = source.get(i).toUpperCase().trim();
            if (line.startsWith(";") || line.startsWith("//") || line.isEmpty()) continue;
            line = this.stripComment(line);
            // endLine keeps the index of the last line that is exactly END; the main pass stops
            // after that line.
            if (line.equals("END")) {
                endLine = i;
            }
            // The EQU and #DEFINE parsing repeats classifyLine's splitting, so the constants found
            // here are the lines that pass treats as EQU and DEFINE.
            int space1 = line.indexOf(' ');
            int space2 = line.lastIndexOf(' ');
            this.currentMnemonic = line.substring(0, space1 == -1 ? line.length() : space1).trim();
            String rest1 = line.substring(this.currentMnemonic.length()).trim();
            int space3 = rest1.indexOf(' ');
            boolean isConstant = false;
            // An EQU value containing a comma is rejected, while #DEFINE accepts comma lists.
            if (line.contains("EQU")) {
                if (line.length() >= 7 && space1 != -1 && space2 != -1) {
                    String token = line.substring(space1, space2).trim();
                    if (token.equals("EQU")) {
                        if (line.length() - space1 > 3) {
                            defineName = line.substring(0, space1).trim();
                            defineValue = line.substring(space2).trim();
                            isConstant = true;
                            if (defineValue.contains(",")) {
                                this.reportError(this.lineNumber, "(" + defineValue + ")" + this.appContext.getResources().getString(R.string.Error_Incorrect));
                                return true;
                            }
                        } else {
                            this.reportError(this.lineNumber, "(" + line + ")" + this.appContext.getResources().getString(R.string.Error_Incorrect));
                            return true;
                        }
                    }
                }
            } else if (this.currentMnemonic.equals("#DEFINE")) {
                // "#DEFINE LED 0X20,3": rest1 is "LED 0X20,3", giving name LED and value "0X20,3".
                // A shorter line, or one with no value, is reported.
                if (line.length() >= 11 && space3 != -1) {
                    defineName = rest1.substring(0, space3).trim();
                    defineValue = rest1.substring(space3).trim();
                    isConstant = true;
                } else {
                    this.reportError(this.lineNumber, "(" + line + ")" + this.appContext.getResources().getString(R.string.Error_Incorrect));
                    return true;
                }
            }
            if (!isConstant) continue;
            if (this.isReservedName(defineName.trim())) {
                return true;
            }
            // A constant may not reuse a GLOBALVAR variable name.
            if (variableAddresses.containsKey(defineName)) {
                this.reportError(this.lineNumber, "(" + defineName + ")" + this.appContext.getResources().getString(R.string.Error_DejaDefinirCommeVariable));
                return true;
            }
            // A value naming another constant takes that constant's stored value: after "A EQU 5",
            // "B EQU A" stores "5" for B. Stored values are already resolved, so one lookup is
            // enough.
            if (variableValues.containsKey(defineValue)) {
                defineValue = variableValues.get(defineValue);
            }
            // Comma list: each section is replaced by a variable address or a constant value, and
            // the result is stored without a numeric check.
            if (defineValue.contains(",")) {
                if (this.containsInvalidChar(defineName.toCharArray())) {
                    this.reportError(this.lineNumber, "(" + defineName + ")" + this.appContext.getResources().getString(R.string.Error_NonSupporte));
                    return true;
                }
                String[] sections = defineValue.split(",");
                String compositeValue = " ";
                // Trace for "#DEFINE LED CNT,3" with CNT at 2: compositeValue goes from " " to "
                // 2," to "  2,3,", and the trailing comma and trim give "2,3".
                for (int j = 0; j < sections.length; ++j) {
                    String token = sections[j].trim();
                    if (variableAddresses.containsKey(token)) {
                        token = " " + String.valueOf(variableAddresses.get(token));
                        compositeValue = compositeValue + token + ",";
                        continue;
                    }
                    if (variableValues.containsKey(token)) {
                        token = " " + variableValues.get(token);
                        compositeValue = compositeValue + token + ",";
                        continue;
                    }
                    compositeValue = compositeValue + token + ",";
                }
                if (compositeValue.endsWith(",")) {
                    compositeValue = compositeValue.substring(0, compositeValue.lastIndexOf(",")).trim();
                }
                defineValue = compositeValue;
                variableValues.put(defineName, defineValue);
                globalVarLog.append(this.appContext.getResources().getString(R.string.Ligne1) + this.lineNumber + ":\t\t\t" + defineName + "     " + defineValue + "\n\n");
                globalVarNames.add(defineName);
                continue;
            }
            // isAddressLiteral normalizes defineValue to decimal when it succeeds
            if (this.containsInvalidChar(defineName.toCharArray()) || this.containsInvalidChar(defineValue.toCharArray()) || !this.isAddressLiteral(defineValue)) {
                // When both name and value are bad, two reports are made. A bad value on a name
                // that already exists is reported as a duplicate, and a bad name alone is reported
                // as an incorrect label.
                if (this.containsInvalidChar(defineName.toCharArray()) && (this.containsInvalidChar(defineValue.toCharArray()) || !this.isAddressLiteral(defineValue))) {
                    this.reportError(this.lineNumber, this.appContext.getResources().getString(R.string.Error_LabelIncorrect) + "(" + defineName + ")\n\n");
                    this.reportError(this.lineNumber, "(" + defineValue + ")" + this.appContext.getResources().getString(R.string.Error_Incorrect));
                    return true;
                }
                if (this.containsInvalidChar(defineValue.toCharArray()) || !this.isAddressLiteral(defineValue)) {
                    if (variableValues.containsKey(defineName)) {
                        this.reportError(this.lineNumber, "(" + defineName + ") " + this.appContext.getResources().getString(R.string.Error_DejaDefini));
                        return true;
                    }
                    this.reportError(this.lineNumber, "(" + defineValue + ") " + this.appContext.getResources().getString(R.string.Error_Incorrect));
                    return true;
                }
                if (this.containsInvalidChar(defineName.toCharArray())) {
                    this.reportError(this.lineNumber, this.appContext.getResources().getString(R.string.Error_LabelIncorrect) + "(" + defineName + ")\n\n");
                    return true;
                }
                continue;
            }
            // Duplicates of scalar constants are caught only after the value has passed
            // validation.
            if (variableValues.containsKey(defineName)) {
                this.reportError(this.lineNumber, "(" + defineName + ")" + this.appContext.getResources().getString(R.string.Error_DejaDefini));
                return true;
            }
            // isAddressLiteral accepts a variable name without changing defineValue, so this
            // lookup turns the name into its address: "#DEFINE P CNT" stores "2" when CNT is at 2.
            if (variableAddresses.containsKey(defineValue)) {
                defineValue = " " + String.valueOf(variableAddresses.get(defineValue));
            }
            variableValues.put(defineName, defineValue.trim());
            globalVarLog.append(this.appContext.getResources().getString(R.string.Ligne1) + this.lineNumber + ":\t\t\t" + defineName + "     " + defineValue.trim() + "\n\n");
            globalVarNames.add(defineName);
        }
        // The listing is saved under the current project name with ".VC" before the config and
        // main passes run, so it is written even when those passes fail.
        StorageHelper.saveToMySave(AsmFragment.appContext, String.valueOf(globalVarLog), MainActivity.currentProjectName +".VC");
        String defineId = "";

        // Pass three: lines starting with "_CONFIG " hold "CONFIGxx, value".
        for (int i = 0; i < source.size(); ++i) {
            String directive = source.get(i).toUpperCase().trim();
            this.lineNumber = i + 1;
            if (directive.startsWith(";") || directive.startsWith("//") || directive.isEmpty()) continue;
            directive = this.stripComment(directive);
            if (!directive.startsWith("_CONFIG ")) continue;
            try {
                // "_CONFIG CONFIG1L, 0X7F" gives id "CONFIG1L" and value "0X7F". Without a comma
                // the substring throws and the id is reported.
                defineId = directive.substring(directive.indexOf(' ') + 1, directive.indexOf(',')).trim();
                defineValue = directive.substring(directive.indexOf(',') + 1).trim();
            } catch (Exception e) {
                this.reportError(this.lineNumber, this.appContext.getResources().getString(R.string.Error_IncorrectValue) + " (" + defineId + ")\n\n");
                return true;
            }
            // Each name maps to a fixed configBytes index. CONFIG4H has no case, so it falls to
            // default and is reported, and index 7 keeps its reset value.
            switch (defineId) {
                case "CONFIG1L": {
                    if (this.encodeConfig(defineValue, 0, this.lineNumber)) continue;
                    return true;
                }
                case "CONFIG1H": {
                    if (this.encodeConfig(defineValue, 1, this.lineNumber)) continue;
                    return true;
                }
                case "CONFIG2L": {
                    if (this.encodeConfig(defineValue, 2, this.lineNumber)) continue;
                    return true;
                }
                case "CONFIG2H": {
                    if (this.encodeConfig(defineValue, 3, this.lineNumber)) continue;
                    return true;
                }
                case "CONFIG3L": {
                    if (this.encodeConfig(defineValue, 4, this.lineNumber)) continue;
                    return true;
                }
                case "CONFIG3H": {
                    if (this.encodeConfig(defineValue, 5, this.lineNumber)) continue;
                    return true;
                }
                case "CONFIG4L": {
                    if (this.encodeConfig(defineValue, 6, this.lineNumber)) continue;
                    return true;
                }

                case "CONFIG5L": {
                    if (this.encodeConfig(defineValue, 8, this.lineNumber)) continue;
                    return true;
                }
                case "CONFIG5H": {
                    if (this.encodeConfig(defineValue, 9, this.lineNumber)) continue;
                    return true;
                }
                case "CONFIG6L": {
                    if (this.encodeConfig(defineValue, 10, this.lineNumber)) continue;
                    return true;
                }
                case "CONFIG6H": {
                    if (this.encodeConfig(defineValue, 11, this.lineNumber)) continue;
                    return true;
                }
                case "CONFIG7L": {
                    if (this.encodeConfig(defineValue, 12, this.lineNumber)) continue;
                    return true;
                }
                case "CONFIG7H": {
                    if (this.encodeConfig(defineValue, 13, this.lineNumber)) continue;
                    return true;
                }

                default: {
                    this.reportError(this.lineNumber, this.appContext.getResources().getString(R.string.Error_IncorrectValue) + " (" + defineId + ")\n\n");
                    return true;
                }

            }
        }

        // Pass four (main). currentLine runs from 1 to endLine+1, i.e. cleanedLines indices 0 to
        // endLine. Without any END line, endLine stays 0, so only the first line is examined and,
        // unless it is END, the missing-END report follows.
        this.currentLine = 1;
        this.lineNumber = 1;
        while (this.currentLine < (endLine + 2)) {
            String line = cleanedLines[this.currentLine - 1].trim().toUpperCase();
            if (line.startsWith(";") || line.startsWith("//") || line.isEmpty()) {
                ++this.currentLine;
                // The program-space limit is also checked on skipped lines.
                if (this.currentAddress >= 131070) {
                    this.reportError(this.currentLine, this.appContext.getResources().getString(R.string.Error_SpaceMemory));
                    return true;
                }
                continue;
            }
            line = this.stripComment(line);
            // classifyLine may change inGlobalVarBlock, deviceName and the define fields; the
            // cases below read the currentMnemonic it set.
            switch (this.classifyLine(line, context)) {
                case ERROR_DEVICE: {
                    hasError = true;
                    reportError(currentLine, appContext.getResources().getString(R.string.Error_NoDevice));
                    return true;
                }
                // Reported, but parsing continues; END then returns true through hasError.
                case DEVICE_ALREADY_DEFINED: {
                    ErrorKind errorKind = ErrorKind.DEVICE_ALREADY_DEFINED;
                    reportError(currentLine, "(" + deviceName + ") " + appContext.getResources().getString(R.string.Error_DejaDefini));
                    break;
                }
                case INCLUDE: {
                    // deviceSelected is set only here, and the processor tables are rebuilt.
                    if (deviceName.equals("18F67k22")) {
                        new PicAsmTables();
                        deviceSelected = true;
                    }
                    break;
                }
                case ORG: {
                    // "ORG 0X100": denum is "0X100", isAddressLiteral sets parsedAddress to 256,
                    // and 256 is even, so currentAddress becomes 256. An odd address is reported
                    // and currentAddress is kept.
                    String denum = substringSafe(line, currentMnemonic.length());
                    if (isAddressLiteral(denum)) {
                        orgDetected = true;
                        if (parsedAddress % 2 != 0) {
                            reportError(currentLine, appContext.getResources().getString(R.string.Error_AddressImPair) + "(" + parsedAddress + ")");
                            break;
                        } else if (!(parsedAddress < 15728640 || parsedAddress > 15794175)) {
                            break;
                        } else {
                            currentAddress = parsedAddress;
                        }
                        break;
                    } else {
                        ErrorKind errorKind = ErrorKind.BAD_LABEL;
                        reportError(currentLine, appContext.getResources().getString(R.string.Error_AddressIncorrect) + " (" + denum + ")");
                        break;
                    }
                }
                case LABEL: {
                    // The label name is the word without ':'. A reserved name is reported by
                    // isReservedName and the label is dropped. A clash with a constant or variable
                    // is reported, but the label is still recorded.
                    if (!this.isReservedName(currentMnemonic.replace(':', ' ').trim())) {
                        if (variableValues.containsKey(currentMnemonic.replace(':', ' ').trim())) {
                            this.reportError(this.currentLine, "(" + this.currentMnemonic + ") " + this.appContext.getResources().getString(R.string.Error_DejaDefinirCommeVariable));
                        } else if (variableAddresses.containsKey(currentMnemonic.replace(':', ' ').trim())) {
                            this.reportError(this.currentLine, "(" + this.currentMnemonic + ") " + this.appContext.getResources().getString(R.string.Error_DejaDefinirCommeVariable));
                        }
                        // When a label is already keyed at this slot index, this one gets the key
                        // index+"L"+counter plus a labelToAddress entry. Example: "A:" then "B:"
                        // before slot 3 give the keys "3" and "3L0", and both resolve to
                        // instructionAddressMap[3].
                        if (labelAddresses.containsKey(String.valueOf(instructionCount))) {
                            if (this.isInvalidLabel(currentMnemonic.toCharArray())) {
                                ErrorKind errorKind = ErrorKind.BAD_LABEL;
                                reportError(currentLine, appContext.getResources().getString(R.string.Error_LabelIncorrect) + " (" + currentMnemonic + ")\n\n");
                                break;
                            }
                            if (labelAddresses.containsValue(currentMnemonic.replace(':', ' ').trim())) {
                                this.reportError(this.currentLine, this.appContext.getResources().getString(R.string.Error_LabelDejaUtiliser) + " (" + currentMnemonic + ")\n\n");
                            }
                            labelAddresses.put("" + this.instructionCount + "L" + labelCounter, currentMnemonic.replace(':', ' ').trim());
                            labelToAddress.put(currentMnemonic.replace(':', ' ').trim(), this.instructionCount + "L" + labelCounter);
                            labelCounter++;
                            break;
                        }
                        if (this.isInvalidLabel(currentMnemonic.toCharArray())) {
                            ErrorKind errorKind = ErrorKind.BAD_LABEL;
                            hasError = true;
                            reportError(currentLine, appContext.getResources().getString(R.string.Error_LabelIncorrect) + " (" + currentMnemonic + ")\n\n");
                            break;
                        }
                        if (labelAddresses.containsValue(currentMnemonic.replace(':', ' ').trim())) {
                            hasError = true;
                            this.reportError(this.currentLine, this.appContext.getResources().getString(R.string.Error_LabelDejaUtiliser) + " (" + currentMnemonic + ")\n\n");
                        }
                        // The key is the index the next instruction will take, so when
                        // insertBankSelect puts a MOVLB before that instruction, the label targets
                        // the MOVLB.
                        labelAddresses.put(String.valueOf(this.instructionCount), currentMnemonic.replace(':', ' ').trim());
                        break;
                    }
                    break;
                }
                // The raw text is stored. The type "TYPE_NOP" has no encoder case, so this slot
                // gets an address but no binary operands.
                case INSTRUCTION_WDT_DAW_NOP_POP_PUSH_SLEEP: {
                    sourceLineNumbers[instructionCount] = currentLine;
                    encodedLines[instructionCount] = line;
                    instructionTypes[instructionCount] = "TYPE_NOP";
                    opcodes[instructionCount] = currentMnemonic;
                    instructionAddressMap[instructionCount] = currentAddress;
                    // checkAddressUnique runs before the address is appended, so it only finds an
                    // earlier slot at the same address, e.g. after an ORG moved backward. The
                    // report and hasError are its only effect here.
                    checkAddressUnique(instructionAddressMap[instructionCount]);
                    instructionAddresses.add(currentAddress);
                    currentAddress += 2;
                    instructionCount++;
                    break;
                }
                case INSTRUCTION_BYTE_ORIENTED: {
                    sourceLineNumbers[instructionCount] = currentLine;
                    // insertBankSelect may take the current index for a MOVLB and advance
                    // instructionCount, so the first write lands on that MOVLB slot and the repeat
                    // below lands on the instruction's own slot.
                    String rep = insertBankSelect(line);
                    sourceLineNumbers[instructionCount] = currentLine;
                    encodedLines[instructionCount] = rep;
                    instructionTypes[instructionCount] = "BYTE_ORIENTED";
                    opcodes[instructionCount] = currentMnemonic;
                    instructionAddressMap[instructionCount] = currentAddress;
                    checkAddressUnique(instructionAddressMap[instructionCount]);
                    instructionAddresses.add(this.currentAddress);
                    this.currentAddress += 2;
                    // The result is a LOW/HIGH/UPPER inner symbol, a byte value, or "none".
                    // A symbol (its expression is still in the line) is kept for resolveLabels.
                    rep = this.extractLowHighOperand(encodedLines[instructionCount], instructionCount);
                    // The symbol is kept only while the line still holds "(", i.e. when the inner
                    // text was not a number that was already replaced.
                    if (!rep.equals("none") && encodedLines[instructionCount].contains("(")) {
                        this.pendingOperands.put(instructionCount, rep);
                    }
                    instructionCount++;
                    break;
                }
                // Two-word instruction. The second slot is a filler NOP typed BYTE_TO_BYTE_NOP,
                // which no encoder handles, so it takes an address but no binary operands.
                case INSTRUCTION_BYTE_TO_BYTE: {
                    sourceLineNumbers[instructionCount] = currentLine;
                    encodedLines[instructionCount] = line;
                    instructionTypes[instructionCount] = "BYTE_TO_BYTE";
                    opcodes[instructionCount] = currentMnemonic;
                    instructionAddressMap[instructionCount] = currentAddress;
                    checkAddressUnique(instructionAddressMap[instructionCount]);
                    instructionAddresses.add(this.currentAddress);
                    this.currentAddress += 2;
                    ++this.instructionCount;
                    encodedLines[instructionCount] = "NOP";
                    instructionTypes[instructionCount] = "BYTE_TO_BYTE_NOP";
                    opcodes[instructionCount] = "NOP";
                    instructionAddressMap[instructionCount] = currentAddress;
                    checkAddressUnique(instructionAddressMap[instructionCount]);
                    instructionAddresses.add(currentAddress);
                    currentAddress += 2;
                    instructionCount++;
                    lineNumber++;
                    break;
                }
                case INSTRUCTION_BIT_ORIENTED: {
                    sourceLineNumbers[instructionCount] = currentLine;
                    // The same bank-select handling and repeated source-line write as the
                    // byte-oriented case.
                    String rep = insertBankSelect(line);
                    sourceLineNumbers[instructionCount] = currentLine;
                    encodedLines[instructionCount] = rep;
                    instructionTypes[instructionCount] = "BIT_ORIENTED";
                    opcodes[instructionCount] = currentMnemonic;
                    instructionAddressMap[instructionCount] = currentAddress;
                    checkAddressUnique(instructionAddressMap[instructionCount]);
                    instructionAddresses.add(currentAddress);
                    currentAddress += 2;
                    rep = extractLowHighOperand(encodedLines[instructionCount], instructionCount);
                    if (!rep.equals("none") && encodedLines[instructionCount].contains("(")) {
                        pendingOperands.put(instructionCount, rep);
                    }
                    instructionCount++;
                    break;
                }
                // Literal instructions get no bank selection. LFSR takes two words, so a filler
                // LFSR_NOP slot follows it.
                case INSTRUCTION_LITTERAL: {
                    sourceLineNumbers[instructionCount] = currentLine;
                    encodedLines[instructionCount] = line;
                    instructionTypes[instructionCount] = "LITTERAL";
                    opcodes[instructionCount] = currentMnemonic;
                    instructionAddressMap[instructionCount] = currentAddress;
                    checkAddressUnique(instructionAddressMap[instructionCount]);
                    instructionAddresses.add(currentAddress);
                    currentAddress += 2;
                    String rep = extractLowHighOperand(encodedLines[instructionCount], instructionCount);
                    if (!rep.equals("none") && encodedLines[instructionCount].contains("(")) {
                        pendingOperands.put(instructionCount, rep);
                    }
                    instructionCount++;
                    if (currentMnemonic.equals("LFSR")) {
                        encodedLines[instructionCount] = "NOP";
                        instructionTypes[instructionCount] = "LFSR_NOP";
                        opcodes[instructionCount] = "NOP";
                        instructionAddressMap[instructionCount] = currentAddress;
                        checkAddressUnique(instructionAddressMap[instructionCount]);
                        instructionAddresses.add(currentAddress);
                        currentAddress += 2;
                        instructionCount++;
                        lineNumber++;
                    }
                    break;
                }
                case INSTRUCTION_CONTROL: {
                    sourceLineNumbers[this.instructionCount] = this.currentLine;
                    String f = substringSafe(line, currentMnemonic.length()).trim();
                    String rep;
                    // RETURN and RETFIE take an optional operand. A numeric operand stays, a
                    // non-numeric one is queued in pendingOperands (e.g. a constant name), and a
                    // missing one becomes " 0" so encodeInstructions finds a value after the
                    // space: "RETURN" becomes "RETURN 0".
                    if (this.currentMnemonic.equals("RETURN") || this.currentMnemonic.equals("RETFIE")) {
                        if (!f.trim().isEmpty()) {
                            if (this.containsInvalidChar(f.toCharArray())) {
                                hasError = true;
                                reportError(currentLine, appContext.getResources().getString(R.string.Error_LabelIncorrect) + " (" + f + ")");
                                break;
                            }
                            try {
                                Integer.decode(f);
                                encodedLines[instructionCount] = line;
                                instructionTypes[instructionCount] = "CONTROL";
                                opcodes[instructionCount] = currentMnemonic;
                                instructionAddressMap[instructionCount] = currentAddress;
                                checkAddressUnique(instructionAddressMap[instructionCount]);
                                instructionAddresses.add(currentAddress);
                                currentAddress += 2;
                                instructionCount++;
                            } catch (Exception e) {
                                encodedLines[instructionCount] = line;
                                instructionTypes[instructionCount] = "CONTROL";
                                opcodes[instructionCount] = currentMnemonic;
                                instructionAddressMap[instructionCount] = currentAddress;
                                checkAddressUnique(instructionAddressMap[instructionCount]);
                                instructionAddresses.add(currentAddress);
                                currentAddress += 2;
                                this.pendingOperands.put(instructionCount, f);
                                instructionCount++;
                            }
                        } else {
                            encodedLines[instructionCount] = line + " 0";
                            instructionTypes[instructionCount] = "CONTROL";
                            opcodes[instructionCount] = currentMnemonic;
                            instructionAddressMap[instructionCount] = currentAddress;
                            checkAddressUnique(instructionAddressMap[instructionCount]);
                            instructionAddresses.add(currentAddress);
                            currentAddress += 2;
                            instructionCount++;
                        }
                        break;
                    }
                    // checkOperand sets the CALL flags as a side effect before the branch is
                    // chosen.
                    if (this.checkOperand(f, this.currentMnemonic)) {
                        String inst;
                        // CALL without a comma gets ",0" appended. An odd numeric target is
                        // rounded down to even: "CALL 0X101" decodes to 257 and becomes "CALL
                        // 256,0". A non-numeric target is queued for resolveLabels, or its
                        // LOW/HIGH/UPPER inner symbol when one is present. Every CALL is followed
                        // by a CALL_NOP filler slot.
                        if (!f.contains(",") && !this.pendingCallPage && this.currentMnemonic.equals("CALL")) {
                            instructionTypes[instructionCount] = "CONTROL";
                            opcodes[instructionCount] = currentMnemonic;
                            instructionAddressMap[instructionCount] = currentAddress;
                            checkAddressUnique(instructionAddressMap[instructionCount]);
                            instructionAddresses.add(currentAddress);
                            currentAddress += 2;
                            try {
                                int v = Integer.decode(f);
                                if (v % 2 != 0) {
                                    --v;
                                    encodedLines[instructionCount] = line.replace(f, String.valueOf(v)) + ",0";
                                } else {
                                    encodedLines[instructionCount] = line + ",0";
                                }
                            } catch (Exception e) {
                                encodedLines[instructionCount] = line + ",0";

                                rep = this.extractLowHighOperand(this.encodedLines[this.instructionCount], this.instructionCount);
                                if (rep.equals("none")) {
                                    this.pendingOperands.put(this.instructionCount, f);
                                } else {
                                    inst = this.encodedLines[instructionCount];
                                    if (inst.contains("LOW") || inst.contains("HIGH") || inst.contains("UPPER")) {
                                        this.pendingOperands.put(instructionCount, rep);
                                    }
                                }
                            }
                            ++instructionCount;
                            encodedLines[instructionCount] = "NOP";
                            instructionTypes[instructionCount] = "CALL_NOP";
                            opcodes[instructionCount] = "NOP";
                            instructionAddressMap[instructionCount] = currentAddress;
                            checkAddressUnique(instructionAddressMap[instructionCount]);
                            instructionAddresses.add(currentAddress);
                            currentAddress += 2;
                            instructionCount++;
                            lineNumber++;
                        } else if (pendingCallFlag) {
                            pendingCallFlag = false;
                            instructionTypes[instructionCount] = "CONTROL";
                            opcodes[instructionCount] = currentMnemonic;
                            instructionAddressMap[instructionCount] = currentAddress;
                            checkAddressUnique(instructionAddressMap[instructionCount]);
                            instructionAddresses.add(currentAddress);
                            currentAddress += 2;
                            if (f.contains(",")) {
                                try {
                                    int v = Integer.decode(f.trim().substring(0, f.indexOf(",")));
                                    if (v % 2 != 0) {
                                        --v;
                                        encodedLines[instructionCount] = line.replace(f.trim().substring(0, f.indexOf(",")), String.valueOf(v)) + "0";
                                    } else {
                                        encodedLines[instructionCount] = line + "0";
                                    }
                                } catch (Exception e) {
                                    encodedLines[instructionCount] = line + "0";

                                    rep = this.extractLowHighOperand(this.encodedLines[this.instructionCount], this.instructionCount);
                                    if (rep.equals("none")) {
                                        this.pendingOperands.put(this.instructionCount, f.substring(0, f.indexOf(",")));
                                    } else {
                                        inst = this.encodedLines[instructionCount];
                                        if (inst.contains("LOW") || inst.contains("HIGH") || inst.contains("UPPER")) {
                                            this.pendingOperands.put(instructionCount, rep);
                                        }
                                    }
                                }
                            } else {
                                try {
                                    int v = Integer.decode(f);
                                    if (v % 2 != 0) {
                                        --v;
                                        encodedLines[instructionCount] = line.replace(f, String.valueOf(v)) + "0";
                                    } else {
                                        encodedLines[instructionCount] = line + "0";
                                    }
                                } catch (Exception e) {
                                    encodedLines[instructionCount] = line + "0";

                                    rep = this.extractLowHighOperand(this.encodedLines[this.instructionCount], this.instructionCount);
                                    if (rep.equals("none")) {
                                        this.pendingOperands.put(this.instructionCount, f);
                                    } else {
                                        inst = this.encodedLines[instructionCount];
                                        if (inst.contains("LOW") || inst.contains("HIGH") || inst.contains("UPPER")) {
                                            this.pendingOperands.put(instructionCount, rep);
                                        }
                                    }
                                }
                            }
                            ++instructionCount;
                            encodedLines[instructionCount] = "NOP";
                            instructionTypes[instructionCount] = "CALL_NOP";
                            opcodes[instructionCount] = "NOP";
                            instructionAddressMap[instructionCount] = currentAddress;
                            checkAddressUnique(instructionAddressMap[instructionCount]);
                            instructionAddresses.add(currentAddress);
                            currentAddress += 2;
                            instructionCount++;
                        } else if (pendingCallPage) {
                            pendingCallPage = false;
                            instructionTypes[instructionCount] = "CONTROL";
                            opcodes[instructionCount] = currentMnemonic;
                            instructionAddressMap[instructionCount] = currentAddress;
                            checkAddressUnique(instructionAddressMap[instructionCount]);
                            instructionAddresses.add(currentAddress);
                            currentAddress += 2;
                            if (f.contains(",")) {
                                try {
                                    int v = Integer.decode(f.trim().substring(0, f.indexOf(",")));
                                    if (v % 2 != 0) {
                                        --v;
                                        encodedLines[instructionCount] = line.replace(f.trim().substring(0, f.indexOf(",")), String.valueOf(v));
                                    } else {
                                        encodedLines[instructionCount] = line;
                                    }
                                } catch (Exception e) {
                                    encodedLines[instructionCount] = line;

                                    rep = this.extractLowHighOperand(this.encodedLines[this.instructionCount], this.instructionCount);
                                    if (rep.equals("none")) {
                                        this.pendingOperands.put(this.instructionCount, f.substring(0, f.indexOf(",")));
                                    } else {
                                        inst = this.encodedLines[instructionCount];
                                        if (inst.contains("LOW") || inst.contains("HIGH") || inst.contains("UPPER")) {
                                            this.pendingOperands.put(instructionCount, rep);
                                        }
                                    }
                                }
                            } else {
                                try {
                                    int v = Integer.decode(f.trim());
                                    if (v % 2 != 0) {
                                        --v;
                                        encodedLines[instructionCount] = line.replace(f, String.valueOf(v));
                                    } else {
                                        encodedLines[instructionCount] = line;
                                    }
                                } catch (Exception e) {
                                    encodedLines[instructionCount] = line;

                                }

                                this.pendingOperands.put(this.instructionCount, f);
                                rep = this.extractLowHighOperand(this.encodedLines[this.instructionCount], this.instructionCount);
                                if (!rep.equals("none")) {
                                    this.pendingOperands.put(instructionCount, rep);
                                }
                            }
                            ++instructionCount;
                            encodedLines[instructionCount] = "NOP";
                            instructionTypes[instructionCount] = "CALL_NOP";
                            opcodes[instructionCount] = "NOP";
                            instructionAddressMap[instructionCount] = currentAddress;
                            checkAddressUnique(instructionAddressMap[instructionCount]);
                            instructionAddresses.add(currentAddress);
                            currentAddress += 2;
                            instructionCount++;
                        } else {
                            encodedLines[instructionCount] = line;
                            instructionTypes[instructionCount] = "CONTROL";
                            opcodes[instructionCount] = currentMnemonic;
                            instructionAddressMap[instructionCount] = currentAddress;
                            checkAddressUnique(instructionAddressMap[instructionCount]);
                            instructionAddresses.add(currentAddress);
                            currentAddress += 2;
                            try {
                                int v = Integer.decode(f.trim());
                                if (v % 2 != 0) {
                                    --v;
                                    encodedLines[instructionCount] = line.replace(f, String.valueOf(v));
                                } else {
                                    encodedLines[instructionCount] = line;
                                }
                            } catch (Exception e) {
                                encodedLines[instructionCount] = line;
                                rep = this.extractLowHighOperand(this.encodedLines[this.instructionCount], this.instructionCount);
                                if (rep.equals("none")) {
                                    this.pendingOperands.put(this.instructionCount, f);
                                } else {
                                    inst = this.encodedLines[instructionCount];
                                    if (inst.contains("LOW") || inst.contains("HIGH") || inst.contains("UPPER")) {
                                        this.pendingOperands.put(instructionCount, rep);
                                    }
                                }
                            }
                            ++instructionCount;

                            if (currentMnemonic.equals("GOTO")) {

                                encodedLines[instructionCount] = "NOP";
                                instructionTypes[instructionCount] = "GOTO_NOP";
                                opcodes[instructionCount] = "NOP";
                                instructionAddressMap[instructionCount] = currentAddress;
                                checkAddressUnique(instructionAddressMap[instructionCount]);
                                instructionAddresses.add(currentAddress);
                                currentAddress += 2;
                                instructionCount++;
                                lineNumber++;
                            }
                        }
                        break;
                    }
                    // The operand failed checkOperand; no slot is created for this line.
                    this.reportError(this.currentLine, this.appContext.getResources().getString(R.string.Error_LabelIncorrect) + "(" + f + ")\n\n");
                    break;
                }

                case INSTRUCTION_DATA_MEMORY: {
                    sourceLineNumbers[instructionCount] = currentLine;
                    encodedLines[instructionCount] = line;
                    instructionTypes[instructionCount] = "DATA_MEMORY";
                    opcodes[instructionCount] = currentMnemonic;
                    instructionAddressMap[instructionCount] = currentAddress;
                    checkAddressUnique(instructionAddressMap[instructionCount]);
                    instructionAddresses.add(currentAddress);
                    currentAddress += 2;
                    instructionCount++;
                    break;
                }

                // Returns hasError, so reports raised earlier in this pass (duplicate device, bad
                // ORG, label problems, UNKNOWN lines) stop the run here even though parsing went
                // on.
                case END: {
                    endAddress = currentAddress;
                    return hasError;
                }
                case ERROR_ORG_NOT_DETECT: {
                    hasError = true;
                    reportError(currentLine, appContext.getResources().getString(R.string.Error_Org));
                    return true;
                }
                case ERROR_SYNTAX: {
                    hasError = true;
                    reportError(currentLine, appContext.getResources().getString(R.string.Error_Syntax) + "(" + line + ")\n\n");
                    break;
                }
                case UNKNOWN: {
                    hasError = true;
                    reportError(currentLine, appContext.getResources().getString(R.string.Error_NonSupporte));
                    break;
                }
                // Directive, definition and block lines were handled by the earlier passes and
                // take no slot.
                default: {
                    break;
                }
            }
            // Checked after every line; the report uses the number of the following line.
            if (currentAddress >= 131070) {
                reportError(++currentLine, appContext.getResources().getString(R.string.Error_SpaceMemory));
                return true;
            }
            ++currentLine;
        }
        // Reached when the source has no line that is exactly END.
        reportError(currentLine, appContext.getResources().getString(R.string.Error_EndNotDetect));
        return true;
    }

    /**
     * Encodes every LITTERAL slot: LFSR and the one-operand literal forms, including inserted
     * MOVLB lines. For LFSR the FSR number must be 0 to 2 and goes into 2 bits, and the literal
     * into 12 bits. Example "LFSR 1,0X100" becomes "LFSR 0X001,0X100" with binary "01" and
     * "000100000000".
     */
    private boolean encodeLfsr(String line, int i) {
        String dst, op = opcodes[i];
        if (op.trim().equals("LFSR")) {
            int comma = line.indexOf(',');
            String s;
            String k;
            if (comma == -1) {
                s = line.substring(op.length()).trim();
                k = null;
            } else {
                s = line.substring(op.length(), comma).trim();
                k = line.substring(line.indexOf(',') + 1).trim();
            }
            String[] operands = this.resolveOperands(s, k, null, instructionTypes[i], i);
            // f starts at 10, so a decoding failure also fails the 0-2 range check below.
            int f = 10;
            try {
                operands[0] = formatHex(operands[0]);
                f = Integer.decode(operands[0]);
                s = String.valueOf(f);
                s = formatHex(s);
            } catch (Exception e) {
                this.hasError = true;
            }
            if (f > 2) {
                this.reportError(this.sourceLineNumbers[i], "file not between[0-2]");
                this.hasError = true;
            }
            try {
                k = String.valueOf(Integer.decode(operands[1]) & 4095);
                k = formatHex(k);
            } catch (Exception e) {
                this.reportError(this.sourceLineNumbers[i], operands[1] + " not defined");
                this.hasError = true;
            }
            if (this.hasError) {
                return false;
            }
            binaryOperand1[i] = String.format("%2s", Integer.toBinaryString(Integer.valueOf(Integer.decode(s)))).replaceAll(" ", "0");
            binaryOperand2[i] = String.format("%12s", Integer.toBinaryString(Integer.valueOf(Integer.decode(k)))).replaceAll(" ", "0");
            binaryOperand3[i] = null;
            this.encodedLines[i] = op + " " + s + "," + k;
            return true;
        }
        // Single-operand literals: the operand is resolved and formatted as hex. MOVLB keeps only
        // 4 bits (0x12 becomes "0X002", binary "0010"); the others are stored as an 8-bit-padded
        // binary string without masking.
        String args = line.trim().substring(op.length());
        dst = args.trim();
        String[] resolved = this.resolveOperands(dst, null, null, instructionTypes[i], i);
        if (this.hasError) {
            return false;
        }
        dst = formatHex(resolved[0]);
        if (op.trim().equals("MOVLB")) {
            String res = String.valueOf(Integer.decode(resolved[0]) & 15);
            res = formatHex(res);
            binaryOperand1[i] = String.format("%4s", Integer.toBinaryString(Integer.valueOf(Integer.decode(res)))).replaceAll(" ", "0");
            binaryOperand3[i] = null;
            binaryOperand2[i] = null;
            this.encodedLines[i] = op + " " + res.trim();
        } else {
            binaryOperand1[i] = String.format("%8s", Integer.toBinaryString(Integer.valueOf(Integer.decode(dst)))).replaceAll(" ", "0");
            binaryOperand3[i] = null;
            binaryOperand2[i] = null;
            this.encodedLines[i] = op + " " + dst.trim();
        }
        return true;
    }

    /**
     * An empty operand is rejected; otherwise isValidOperandValue decides, and it may set the CALL
     * flags.
     */
    private boolean checkOperand(String operand, String op) {
        if (operand.isEmpty()) {
            return false;
        }
        return this.isValidOperandValue(operand, op);
    }

    /**
     * Replaces every pending symbol in queue order. First a label name becomes the address of its
     * slot. Then CALL lines, CONTROL lines and lines with LOW/HIGH/UPPER symbols resolve the
     * remaining names through the processor tables, variables and constants. An entry that nothing
     * resolved is reported as undeclared and marks the run fatal, and some failures return at
     * once, leaving the later entries unprocessed.
     */
    private void resolveLabels() {
        Set<String> lab = labelAddresses.keySet();
        Set<Integer> pendings = pendingOperands.keySet();
        Set<String> variables = variableAddresses.keySet();
        Set<String> var = variableValues.keySet();
        // Scratch array reused across all pending entries.
        String operands[] = new String[3];

        for (int x : pendings) {
            boolean resolved = false;

            // Example: pending "LOOP" at slot 5, with labelAddresses "2" to "LOOP" and
            // instructionAddressMap[2] = 260, turns "GOTO LOOP" into "GOTO 260".
            if (labelAddresses.containsValue(pendingOperands.get(x))) {
                for (String s : lab) {
                    if (labelAddresses.get(s).equals(pendingOperands.get(x))) {
                        if (s.contains("L")) {
                            s = s.substring(0, s.indexOf("L")).trim();
                        }
                        int address = instructionAddressMap[Integer.valueOf(s)];
                        // The replacement is done only in the text after the first space, so the
                        // mnemonic is untouched. Re-running extractLowHighOperand turns "MOVLW
                        // LOW(LOOP)", now "MOVLW LOW(260)", into "MOVLW 4".
                        encodedLines[x] = encodedLines[x].substring(0, encodedLines[x].indexOf(' ')) + encodedLines[x].substring(encodedLines[x].indexOf(' ')).replace(pendingOperands.get(x), String.valueOf(address));
                        extractLowHighOperand(encodedLines[x], x);
                        resolved = true;
                        break;
                    }
                }
            }
            // CALL text always has the form "CALL k,s", because the main pass appends or keeps the
            // comma.
            if (encodedLines[x].trim().substring(0, encodedLines[x].indexOf(' ')).trim().equals("CALL")) {
                operands[0] = encodedLines[x].trim().substring(0, encodedLines[x].indexOf(' ')).trim();
                operands[1] = encodedLines[x].trim().substring(encodedLines[x].indexOf(' '), encodedLines[x].indexOf(',')).trim();
                operands[2] = encodedLines[x].trim().substring(encodedLines[x].indexOf(',') + 1).trim();
                // A LOW/HIGH/UPPER symbol in a CALL target is resolved through operandFlags, then
                // variables, then constants, and the extracted byte is rebuilt into "CALL k,s".
                String rep = this.extractLowHighOperand(this.encodedLines[x], x);
                if (!rep.equals("none")) {
                    operands[1] = rep;

                    if (PicAsmTables.operandFlags.containsKey(operands[1])) {
                        operands[1] = String.valueOf(PicAsmTables.operandFlags.get(operands[1]));
                        encodedLines[x] = encodedLines[x].replace(rep, operands[1]);
                        this.extractLowHighOperand(this.encodedLines[x], x);
                        operands[1] = this.encodedLines[x].trim().substring(this.encodedLines[x].indexOf(' '), this.encodedLines[x].indexOf(',')).trim();
                        this.encodedLines[x] = operands[0] + " " + operands[1] + "," + operands[2];
                        resolved = true;
                    } else {
                        for (String c : variables) {
                            if (c.equals(operands[1])) {
                                operands[1] = String.valueOf(variableAddresses.get(c));
                                encodedLines[x] = encodedLines[x].replace(rep, operands[1]);
                                this.extractLowHighOperand(this.encodedLines[x], x);
                                operands[1] = this.encodedLines[x].trim().substring(this.encodedLines[x].indexOf(' '), this.encodedLines[x].indexOf(',')).trim();
                                this.encodedLines[x] = operands[0] + " " + operands[1] + "," + operands[2];
                                resolved = true;
                                break;
                            }
                        }
                        for (String c : var) {
                            if (c.equals(operands[1])) {
                                operands[1] = variableValues.get(c);
                                encodedLines[x] = this.encodedLines[x].replace(rep, operands[1]);
                                this.extractLowHighOperand(this.encodedLines[x], x);
                                operands[1] = this.encodedLines[x].trim().substring(this.encodedLines[x].indexOf(' '), this.encodedLines[x].indexOf(',')).trim();
                                encodedLines[x] = operands[0] + " " + operands[1] + "," + operands[2];
                                resolved = true;
                                break;
                            }
                        }
                    }
                    // No table matched the inner symbol, so the run is fatal and this method stops
                    // at once.
                    if (!resolved) {
                        this.hasFatalError = true;
                        this.reportError(this.getLineNumber(x), "(" + this.pendingOperands.get(x) + ")" + this.appContext.getResources().getString(R.string.Error_LabelNonDeclarer));
                        return;
                    }
                }
                // The s operand may be a flag name, a variable or a constant; after lookup it must
                // decode to 0 or 1.
                if (PicAsmTables.operandFlags.containsKey(operands[2])) {
                    operands[2] = String.valueOf(PicAsmTables.operandFlags.get(operands[2]));

                    encodedLines[x] = operands[0] + " " + operands[1] + "," + operands[2];
                    resolved = true;
                }
                for (String c : variables) {
                    if (c.equals(operands[2])) {
                        operands[2] = String.valueOf(variableAddresses.get(c));
                        encodedLines[x] = operands[0] + " " + operands[1] + "," + operands[2];
                        resolved = true;

                        break;
                    }
                }
                for (String c : var) {
                    if (c.equals(operands[2])) {

                        operands[2] = String.valueOf(variableValues.get(c));
                        encodedLines[x] = operands[0] + " " + operands[1] + "," + operands[2];
                        resolved = true;

                        break;
                    }
                }
                try {
                    int d = Integer.decode(operands[2]);
                    if (d < 0 || d > 1) {
                        this.hasFatalError = true;

                        this.reportError(this.getLineNumber(x), this.appContext.getResources().getString(R.string.Error_TypeRetour01));
                    } else if (!PicAsmTables.operandFlags.containsKey(operands[1])) {
                        for (String c : variables) {
                            if (c.equals(operands[1])) {
                                operands[1] = String.valueOf(variableAddresses.get(c));
                                encodedLines[x] = operands[0] + " " + operands[1] + "," + operands[2];
                                resolved = true;

                                break;
                            }
                        }
                        for (String c : var) {
                            if (c.equals(operands[1])) {
                                operands[1] = variableValues.get(c);
                                encodedLines[x] = operands[0] + " " + operands[1] + "," + operands[2];
                                resolved = true;
                                break;
                            }
                        }
                    } else {
                        operands[1] = String.valueOf(PicAsmTables.operandFlags.get(operands[1]));
                        this.encodedLines[x] = operands[0] + " " + operands[1] + "," + operands[2];
                        resolved = true;
                    }
                    // The CALL limit is 131070, so a larger resolved target is fatal.
                    if (controlLimits.containsKey(operands[0])) {
                        int limit = controlLimits.get(operands[0]);
                        d = Integer.decode(operands[1]);
                        if (d > limit) {
                            this.hasFatalError = true;

                            this.reportError(this.getLineNumber(x), this.appContext.getResources().getString(R.string.Error_TypeRetour) + "[0-" + limit + "]\n\n");
                        }
                    }
                } catch (Exception e) {
                    this.hasFatalError = true;
                    this.reportError(this.getLineNumber(x), this.appContext.getResources().getString(R.string.Error_TypeRetour01));
                }
            } else {
                String rep;
                switch (instructionTypes[x]) {
                    // "OP k" is split. When a LOW/HIGH/UPPER inner symbol exists it replaces k.
                    // Lookups run through operandFlags, registerBitPositions, then sfrAddresses or
                    // the variables and constants.
                    case "CONTROL":
                        operands[0] = encodedLines[x].trim().substring(0, encodedLines[x].indexOf(' ')).trim();
                        operands[1] = encodedLines[x].trim().substring(encodedLines[x].indexOf(' ')).trim();
                        String rep2 = this.extractLowHighOperand(this.encodedLines[x], x);
                        if (!rep2.equals("none")) {
                            operands[1] = rep2;
                        }
                        if (PicAsmTables.operandFlags.containsKey(operands[1])) {
                            operands[1] = String.valueOf(PicAsmTables.operandFlags.get(operands[1]));
                            if (!rep2.equals("none")) {
                                encodedLines[x] = encodedLines[x].replace(rep2, operands[1]);
                                this.extractLowHighOperand(this.encodedLines[x], x);
                                operands[1] = this.encodedLines[x].trim().substring(this.encodedLines[x].indexOf(' ')).trim();
                            }
                            encodedLines[x] = operands[0] + " " + operands[1];
                            resolved = true;
                        }
                        if (PicAsmTables.registerBitPositions.containsKey(operands[1])) {
                            operands[1] = String.valueOf(PicAsmTables.registerBitPositions.get(operands[1]));
                            if (!rep2.equals("none")) {
                                encodedLines[x] = encodedLines[x].replace(rep2, operands[1]);
                                this.extractLowHighOperand(this.encodedLines[x], x);
                                operands[1] = this.encodedLines[x].trim().substring(this.encodedLines[x].indexOf(' ')).trim();
                            }
                            encodedLines[x] = operands[0] + " " + operands[1];
                            resolved = true;
                        } else if (!PicAsmTables.sfrAddresses.containsKey(operands[1])) {
                            for (String c : variables) {
                                if (c.equals(operands[1].trim())) {
                                    operands[1] = String.valueOf(variableAddresses.get(c));
                                    if (!rep2.equals("none")) {
                                        encodedLines[x] = encodedLines[x].replace(rep2, operands[1]);
                                        this.extractLowHighOperand(this.encodedLines[x], x);
                                        operands[1] = this.encodedLines[x].trim().substring(this.encodedLines[x].indexOf(' ')).trim();
                                    }
                                    encodedLines[x] = operands[0] + " " + operands[1];
                                    resolved = true;

                                    break;
                                }
                            }
                            for (String c : var) {
                                if (c.equals(operands[1].trim())) {
                                    operands[1] = variableValues.get(c);
                                    if (!rep2.equals("none")) {
                                        encodedLines[x] = encodedLines[x].replace(rep2, operands[1]);
                                        this.extractLowHighOperand(this.encodedLines[x], x);
                                        operands[1] = this.encodedLines[x].trim().substring(this.encodedLines[x].indexOf(' ')).trim();
                                    }
                                    encodedLines[x] = operands[0] + " " + operands[1];
                                    resolved = true;
                                    break;
                                }
                            }
                        } else {
                            operands[1] = String.valueOf(PicAsmTables.sfrAddresses.get(operands[1]));
                            if (!rep2.equals("none")) {
                                this.encodedLines[x] = this.encodedLines[x].replace(rep2, operands[1]);
                                this.extractLowHighOperand(this.encodedLines[x], x);
                                operands[1] = this.encodedLines[x].trim().substring(this.encodedLines[x].indexOf(' ')).trim();
                            }
                            this.encodedLines[x] = operands[0] + " " + operands[1];
                            resolved = true;
                        }
                        // The limit is checked only when it is above 1023, which leaves GOTO here.
                        // A target that still fails to decode clears resolved, so an unknown name
                        // is reported as undeclared.
                        if (controlLimits.containsKey(operands[0])) {
                            try {
                                int limit = controlLimits.get(operands[0]);
                                int d = Integer.decode(operands[1]);
                                if (limit > 1023 && d > limit) {
                                    this.hasFatalError = true;
                                    this.reportError(this.getLineNumber(x), this.appContext.getResources().getString(R.string.Error_TypeRetour) + "[0-" + limit + "]\n\n");
                                    return;
                                }
                            } catch (Exception e) {
                                resolved = false;
                            }
                        }
                        break;
                    // These types are queued only for LOW/HIGH/UPPER inner symbols. The name is
                    // looked up and the expression is re-extracted to a byte; when rep is "none",
                    // resolved keeps what the label step set.
                    case "BYTE_ORIENTED":
                    case "LITTERAL":
                    case "BIT_ORIENTED":
                        rep = this.extractLowHighOperand(this.encodedLines[x], x);
                        if (!rep.equals("none")) {
                            operands[1] = rep;
                            if (PicAsmTables.registerBitPositions.containsKey(operands[1])) {
                                operands[1] = String.valueOf(PicAsmTables.registerBitPositions.get(operands[1]));
                                this.encodedLines[x] = this.encodedLines[x].replace(rep, operands[1]);
                                this.extractLowHighOperand(this.encodedLines[x], x);
                                resolved = true;
                            } else if (PicAsmTables.sfrAddresses.containsKey(operands[1])) {
                                operands[1] = String.valueOf(PicAsmTables.sfrAddresses.get(operands[1]));
                                this.encodedLines[x] = this.encodedLines[x].replace(rep, operands[1]);
                                this.extractLowHighOperand(this.encodedLines[x], x);
                                resolved = true;
                            } else if (!PicAsmTables.operandFlags.containsKey(operands[1])) {
                                for (String c : variables) {
                                    if (c.equals(operands[1])) {
                                        operands[1] = String.valueOf(variableAddresses.get(c));
                                        encodedLines[x] = encodedLines[x].replace(rep, operands[1]);
                                        this.extractLowHighOperand(this.encodedLines[x], x);
                                        resolved = true;
                                        break;
                                    }
                                }
                                for (String c : var) {
                                    if (c.equals(operands[1])) {
                                        operands[1] = variableValues.get(c);
                                        this.encodedLines[x] = this.encodedLines[x].replace(rep, operands[1]);
                                        this.extractLowHighOperand(this.encodedLines[x], x);
                                        resolved = true;
                                        break;
                                    }
                                }
                            } else {
                                operands[1] = String.valueOf(PicAsmTables.operandFlags.get(operands[1]));
                                this.encodedLines[x] = this.encodedLines[x].replace(rep, operands[1]);
                                this.extractLowHighOperand(this.encodedLines[x], x);
                                resolved = true;
                            }
                        }
                }
            }
            // Anything not resolved by a label or a table is reported with its symbol and marks
            // the run fatal.
            if (resolved) continue;
            this.hasFatalError = true;
            this.reportError(this.getLineNumber(x), "(" + this.pendingOperands.get(x) + ")" + this.appContext.getResources().getString(R.string.Error_LabelNonDeclarer));
        }
    }

    /**
     * Resolves up to three raw operand texts into a three-element array for the given slot type.
     * Problems are reported through reportError, and so through hasError, not through the return
     * value. Common steps come first: a variable name becomes its address, a '+' sum adds numbers
     * and variable addresses, and a constant name replaces the whole operand. The type case then
     * maps SFR, bit and flag names and, where a is missing, picks it with isAccessBank.
     */
    private String[] resolveOperands(String op1, String op2, String op3, String type, int i) {
        Set<String> var = variableValues.keySet();
        String[] operands = new String[3];
        operands[0] = op1;
        operands[1] = op2;
        operands[2] = op3;
        int a, j;
        String[] p;
        int sum = 0;
        boolean bReg = false;
        if (op1 != null) {
            p = new String[1];
            // Sum example: "BUF+2" with BUF at 0x10 gives "18". A term that is neither a number
            // nor a variable is reported and left out of the sum.
            if (op1.contains("+")) {
                p = op1.split("\\+");
                bReg = true;
            }
            if (variableAddresses.containsKey(op1)) {
                operands[0] = String.valueOf(variableAddresses.get(op1));

            } else if (bReg) {
                for (a = p.length, j = 0; j < a; j++) {
                    String aop1 = p[j].trim();
                    try {
                        sum += Integer.decode(aop1);

                    } catch (Exception e) {
                        if (variableAddresses.containsKey(aop1)) {
                            sum = sum + Integer.decode(String.valueOf(variableAddresses.get(aop1)));
                        } else {
                            this.reportError(this.getLineNumber(i), "(" + aop1 + ") unknow");
                        }
                    }
                }
                operands[0] = sum + "";
            }
        }
        bReg = false;
        if (op2 != null) {
            p = new String[1];
            sum = 0;
            if (op2.contains("+")) {
                p = op2.split("\\+");
                bReg = true;
            }
            if (variableAddresses.containsKey(op2)) {
                operands[1] = String.valueOf(variableAddresses.get(op2));

            } else if (bReg) {
                for (a = p.length, j = 0; j < a; j++) {
                    String aop1 = p[j].trim();
                    try {
                        sum += Integer.decode(aop1);

                    } catch (Exception e) {
                        if (variableAddresses.containsKey(aop1)) {
                            sum = sum + Integer.decode(String.valueOf(variableAddresses.get(aop1)));
                        } else {
                            this.reportError(this.getLineNumber(i), "(" + aop1 + ") unknow");
                        }
                    }
                }
                operands[1] = sum + "";
            }
        }
        bReg = false;
        if (op3 != null) {
            p = new String[1];
            sum = 0;
            if (op3.contains("+")) {
                p = op3.split("\\+");
                bReg = true;
            }
            if (variableAddresses.containsKey(op3)) {
                operands[2] = String.valueOf(variableAddresses.get(op3));

            } else if (bReg) {

                for (a = p.length, j = 0; j < a; j++) {
                    String aop1 = p[j].trim();
                    int d;
                    try {
                        d = Integer.decode(aop1);
                        sum += d;

                    } catch (Exception e) {
                        if (variableAddresses.containsKey(aop1)) {
                            d = Integer.decode(String.valueOf(variableAddresses.get(aop1)));
                            sum += d;
                        } else {
                            this.reportError(this.getLineNumber(i), "(" + aop1 + ") unknow");
                        }
                    }
                }
                operands[2] = sum + "";
            }
        }
        // Constant substitution runs last and overrides the steps above. Its value may carry
        // commas, which the type cases below split.
        if (op1 != null && (var.contains(op1))) {
            operands[0] = variableValues.get(op1);
        }
        if (op2 != null && (var.contains(op2))) {
            operands[1] = variableValues.get(op2);
        }
        if (op3 != null && (var.contains(op3))) {
            operands[2] = variableValues.get(op3);
        }
        switch (type) {
            // LITTERAL: with two operands (LFSR) the second may be an SFR or flag name. A single
            // operand may be a bit position name, an SFR (its address masked to the low byte), a
            // flag or a number; anything else is reported as incorrect.
            case "LITTERAL":
                if (operands[0] != null && operands[1] != null) {
                    if (PicAsmTables.sfrAddresses.containsKey(operands[1])) {
                        operands[1] = PicAsmTables.sfrAddresses.get(operands[1]);
                    } else if (PicAsmTables.operandFlags.containsKey(operands[1])) {
                        operands[1] = String.valueOf(PicAsmTables.operandFlags.get(operands[1]));
                    }
                } else if (operands[0] != null) {
                    if (!operands[0].contains(",") || !operands[0].equals("FSR")) {
                        if (PicAsmTables.registerBitPositions.containsKey(operands[0])) {
                            operands[0] = PicAsmTables.registerBitPositions.get(operands[0]);
                        } else if (PicAsmTables.sfrAddresses.containsKey(operands[0])) {
                            operands[0] = String.valueOf(Integer.decode(PicAsmTables.sfrAddresses.get(operands[0])) & 255);
                        } else if (PicAsmTables.operandFlags.containsKey(operands[0])) {
                            operands[0] = String.valueOf(PicAsmTables.operandFlags.get(operands[0]));
                        } else {
                            try {
                                Integer.decode(operands[0]);
                            } catch (Exception e) {
                                this.hasError = true;
                                this.reportError(this.getLineNumber(i), "(" + operands[0] + ") " + this.appContext.getResources().getString(R.string.Error_Incorrect));
                            }
                        }
                    } else {
                        operands[1] = operands[0].substring(operands[0].indexOf(',') + 1).trim();
                        operands[0] = operands[0].substring(0, operands[0].indexOf(',')).trim();
                        if (PicAsmTables.sfrAddresses.containsKey(operands[1])) {
                            operands[1] = PicAsmTables.sfrAddresses.get(operands[1]);
                        } else if (PicAsmTables.operandFlags.containsKey(operands[1])) {
                            operands[1] = String.valueOf(PicAsmTables.operandFlags.get(operands[1]));
                        }
                    }
                }
                return operands;
            // Three explicit bit-oriented operands: f goes through the SFR, bit and flag tables
            // and must decode, b through the bit positions or flags, and a through the flags or
            // Integer.decode.
            case "BIT_ORIENTED":
                if (operands[0] != null && operands[1] != null && operands[2] != null) {
                    if (!operands[0].contains(",")) {
                        if (PicAsmTables.sfrAddresses.containsKey(operands[0])) {
                            operands[0] = String.valueOf(Integer.decode(PicAsmTables.sfrAddresses.get(operands[0])));
                        } else if (PicAsmTables.registerBitPositions.containsKey(operands[0])) {
                            operands[0] = PicAsmTables.registerBitPositions.get(operands[0]);
                        } else if (PicAsmTables.operandFlags.containsKey(operands[0])) {
                            operands[0] = PicAsmTables.operandFlags.get(operands[0]);
                        }
                        try {
                            Integer.decode(operands[0]);
                        } catch (Exception e) {
                            this.reportError(this.getLineNumber(i), "(" + operands[0] + ") " + this.appContext.getResources().getString(R.string.Error_Incorrect));
                        }
                        if (PicAsmTables.registerBitPositions.containsKey(operands[1])) {
                            operands[1] = PicAsmTables.registerBitPositions.get(operands[1]);
                        } else if (PicAsmTables.operandFlags.containsKey(operands[1])) {
                            operands[1] = PicAsmTables.operandFlags.get(operands[1]);
                        } else {
                            try {
                                Integer.decode(operands[1]);
                            } catch (Exception e) {
                                this.reportError(this.getLineNumber(i), "(" + operands[1] + ") " + this.appContext.getResources().getString(R.string.Error_Incorrect));
                            }
                        }
                        if (PicAsmTables.operandFlags.containsKey(operands[2])) {
                            operands[2] = PicAsmTables.operandFlags.get(operands[2]);
                        } else {
                            try {
                                Integer.decode(operands[2]);
                            } catch (Exception e) {
                                this.reportError(this.getLineNumber(i), "(" + operands[2] + ") " + this.appContext.getResources().getString(R.string.Error_Incorrect));
                            }
                        }
                    } else {
                        this.reportError(this.getLineNumber(i), "(" + operands[0] + ") " + this.appContext.getResources().getString(R.string.Error_Incorrect));
                    }
                } else if (operands[0] != null && operands[1] != null && operands[2] == null) {
                    if (operands[0].indexOf(',') != -1) {
                        operands[2] = operands[1];
                        operands[1] = operands[0].substring(operands[0].indexOf(',') + 1).trim();
                        operands[0] = operands[0].substring(0, operands[0].indexOf(',')).trim();
                    }
                    if (PicAsmTables.sfrAddresses.containsKey(operands[0])) {
                        operands[2] = "0";
                        operands[0] = PicAsmTables.sfrAddresses.get(operands[0]);
                    } else {
                        try {
                            if (this.isAccessBank(Integer.decode(operands[0]))) {
                                operands[2] = "0";
                            } else {
                                operands[2] = "1";
                            }
                        } catch (Exception e) {
                            this.reportError(this.getLineNumber(i), "(" + operands[0] + ") " + this.appContext.getResources().getString(R.string.Error_Incorrect));
                        }

                    }
                    if (PicAsmTables.operandFlags.containsKey(operands[2])) {
                        operands[2] = PicAsmTables.operandFlags.get(operands[2]);
                    } else {
                        try {
                            Integer.decode(operands[2]);
                        } catch (Exception e) {
                            this.reportError(this.getLineNumber(i), "(" + operands[2] + ") " + this.appContext.getResources().getString(R.string.Error_Incorrect));
                        }
                    }
                    if (PicAsmTables.registerBitPositions.containsKey(operands[1])) {
                        operands[1] = PicAsmTables.registerBitPositions.get(operands[1]);
                    } else {
                        try {
                            Integer.decode(operands[1]);
                        } catch (Exception e) {
                            this.reportError(this.getLineNumber(i), "(" + operands[1] + ") " + this.appContext.getResources().getString(R.string.Error_Incorrect));
                        }
                    }
                } else if (operands[0] != null && operands[1] == null && operands[2] == null) {
                    if (operands[0].indexOf(',') != -1) {
                        operands[1] = operands[0].substring(operands[0].indexOf(',') + 1).trim();
                        operands[0] = operands[0].substring(0, operands[0].indexOf(',')).trim();
                        if (PicAsmTables.sfrAddresses.containsKey(operands[0])) {
                            operands[0] = PicAsmTables.sfrAddresses.get(operands[0]);
                            operands[2] = "0";
                        } else {
                            try {
                                if (this.isAccessBank(Integer.decode(operands[0]))) {
                                    operands[2] = "0";
                                } else {
                                    operands[2] = "1";
                                }
                            } catch (Exception e) {
                                this.reportError(this.getLineNumber(i), "(" + operands[0] + ") " + this.appContext.getResources().getString(R.string.Error_Incorrect));
                            }

                        }
                        if (PicAsmTables.registerBitPositions.containsKey(operands[1])) {
                            operands[1] = PicAsmTables.registerBitPositions.get(operands[1]);
                        } else {
                            try {
                                Integer.decode(operands[1]);
                            } catch (Exception e) {
                                this.reportError(this.getLineNumber(i), "(" + operands[1] + ") " + this.appContext.getResources().getString(R.string.Error_Incorrect));
                            }
                        }
                    } else {
                        this.reportError(this.getLineNumber(i), "(" + operands[0] + ") " + this.appContext.getResources().getString(R.string.Error_Incorrect));
                    }
                }
                return operands;
            // Both addresses go through resolveOperandPair; a single operand must carry the comma
            // from a constant.
            case "BYTE_TO_BYTE":
                if (operands[0] != null && operands[1] != null) {
                    operands = this.resolveOperandPair(operands[0], operands[1], i);
                } else if (operands[0] != null) {
                    if (!operands[0].contains(",")) {
                        this.reportError(this.getLineNumber(i), "(" + operands[0] + ") " + this.appContext.getResources().getString(R.string.Error_Incorrect));
                        return operands;
                    } else {
                        operands[1] = operands[0].substring(operands[0].indexOf(',') + 1).trim();
                        operands[0] = operands[0].substring(0, operands[0].indexOf(',')).trim();
                        operands = this.resolveOperandPair(operands[0], operands[1], i);
                    }
                }
                // Stack and program counter registers cannot be MOVFF operands
                Map<String, String> sfr = PicAsmTables.sfrAddresses;
                if (operands[1].equals(sfr.get("PCL")) || operands[1].equals(sfr.get("TOSL")) || operands[1].equals(sfr.get("TOSH"))
                        || operands[1].equals(sfr.get("TOSU")) || operands[0].equals(sfr.get("PCL"))
                        || operands[0].equals(sfr.get("TOSL")) || operands[0].equals(sfr.get("TOSH"))
                        || operands[0].equals(sfr.get("TOSU"))) {
                    this.reportError(this.getLineNumber(i), this.appContext.getResources().getString(R.string.Error_RegisterPile));
                }
                return operands;
            // Three explicit byte-oriented operands: f must be an SFR or a number, and d and a
            // must be flags or numbers. The first failure is reported and returned.
            case "BYTE_ORIENTED":
                if (operands[0] != null && operands[1] != null && operands[2] != null) {
                    if (operands[0].contains(",")) {
                        this.reportError(this.getLineNumber(i), "(" + operands[0] + ") " + this.appContext.getResources().getString(R.string.Error_Incorrect));
                        return operands;
                    }
                    if (PicAsmTables.sfrAddresses.containsKey(operands[0])) {
                        operands[0] = PicAsmTables.sfrAddresses.get(operands[0]);
                    } else {
                        try {
                            Integer.decode(operands[0]);
                        } catch (Exception e) {
                            this.reportError(this.getLineNumber(i), "(" + operands[0] + ") " + this.appContext.getResources().getString(R.string.Error_Incorrect));
                            return operands;
                        }
                    }
                    if (PicAsmTables.operandFlags.containsKey(operands[1])) {
                        operands[1] = String.valueOf(PicAsmTables.operandFlags.get(operands[1]));
                    } else {
                        try {
                            Integer.decode(operands[1]);
                        } catch (Exception e) {
                            this.reportError(this.getLineNumber(i), "(" + operands[1] + ") " + this.appContext.getResources().getString(R.string.Error_Incorrect));
                            return operands;
                        }
                    }
                    if (PicAsmTables.operandFlags.containsKey(operands[2])) {
                        operands[2] = String.valueOf(PicAsmTables.operandFlags.get(operands[2]));
                        return operands;
                    }
                    try {
                        Integer.decode(operands[2]);
                    } catch (Exception e) {
                        this.reportError(this.getLineNumber(i), "(" + operands[2] + ") " + this.appContext.getResources().getString(R.string.Error_Incorrect));
                    }
                    return operands;
                }
                // Only f is present (no comma, or a trailing comma). What happens depends on the
                // operandIndex and destinationMode set by encodeByteOriented.
                if (operands[0] != null && operands[1] == null && operands[2] == null) {
                    // Destination forms need f to carry ",d" from a constant; a is then computed
                    // from the resolved address.
                    if ((this.operandIndex == 1 || this.operandIndex == 0) && this.destinationMode == Destination.DESTINATION) {
                        if (operands[0].contains(",")) {
                            operands[1] = operands[0].substring(operands[0].indexOf(',') + 1).trim();
                            operands[0] = operands[0].substring(0, operands[0].indexOf(',')).trim();
                            operands[2] = "0";
                            operands = this.resolveDestOperands(operands[0], operands[1], operands[2], i, this.destinationMode);
                            if (this.hasError) {
                                return operands;
                            }
                            if (this.isAccessBank(Integer.decode(operands[0]))) {
                                operands[2] = "0";
                            } else {
                                operands[2] = "1";
                            }
                            return operands;
                        }
                        this.reportError(this.getLineNumber(i), "(" + encodedLines[i] + ") " + this.appContext.getResources().getString(R.string.Error_Incorrect));
                        return operands;
                    }
                    // No-destination form without a comma: a comma in a constant's value supplies
                    // a; otherwise a comes from isAccessBank.
                    if (this.operandIndex == 0 && this.destinationMode == Destination.NODESTINATION) {
                        if (operands[0].contains(",")) {
                            operands[2] = operands[0].substring(operands[0].indexOf(',') + 1).trim();
                            operands[0] = operands[0].substring(0, operands[0].indexOf(',')).trim();
                            return this.resolveDestOperands(operands[0], null, operands[2], i, this.destinationMode);
                        }
                        operands[2] = "0";
                        operands = this.resolveDestOperands(operands[0], null, operands[2], i, this.destinationMode);
                        if (this.hasError) {
                            return operands;
                        }
                        try {
                            if (this.isAccessBank(Integer.decode(operands[0]))) {
                                operands[2] = "0";
                            } else {
                                operands[2] = "1";
                            }
                        } catch (Exception e) {
                            this.hasError = true;
                        }
                        return operands;
                    }
                    // The one-comma no-destination form, e.g. "CLRF CNT,", requires a plain f.
                    if (this.operandIndex != 1 || this.destinationMode != Destination.NODESTINATION) {
                        return operands;
                    }
                    if (operands[0].contains(",")) {
                        this.reportError(this.getLineNumber(i), "(" + encodedLines[i] + ") " + this.appContext.getResources().getString(R.string.Error_Incorrect));
                        return operands;
                    }
                    operands[2] = "0";
                    operands = this.resolveDestOperands(operands[0], null, operands[2], i, this.destinationMode);
                    if (this.hasError) {
                        return operands;
                    }
                    operands = this.resolveDestOperands(operands[0], null, operands[2], i, this.destinationMode);
                    try {
                        if (this.isAccessBank(Integer.decode(operands[0]))) {
                            operands[2] = "0";
                        } else {
                            operands[2] = "1";
                        }
                    } catch (Exception e) {
                        this.hasError = true;
                    }
                    return operands;
                }
                // f and a present ("CLRF f,a"): f must be plain and is validated through
                // resolveDestOperands.
                if (operands[0] != null && operands[1] == null && operands[2] != null) {
                    if (!operands[0].contains(",")) {
                        return this.resolveDestOperands(operands[0], null, operands[2], i, this.destinationMode);
                    }
                    this.reportError(this.getLineNumber(i), "(" + encodedLines[i] + ") " + this.appContext.getResources().getString(R.string.Error_Incorrect));
                    return operands;
                }
                if (operands[0] == null || operands[1] == null || operands[2] != null) {
                    return operands;
                }
                // f and d with a missing: a comma in f from a constant shifts the operands;
                // otherwise a is computed from the address.
                if (this.operandIndex == 1 && this.destinationMode == Destination.DESTINATION) {
                    if (operands[0].contains(",")) {
                        operands[2] = operands[1];
                        operands[1] = operands[0].substring(operands[0].indexOf(',') + 1).trim();
                        operands[0] = operands[0].substring(0, operands[0].indexOf(',')).trim();
                        return this.resolveDestOperands(operands[0], operands[1], operands[2], i, this.destinationMode);
                    }
                    operands[2] = "0";
                    operands = this.resolveDestOperands(operands[0], operands[1], operands[2], i, this.destinationMode);
                    if (this.hasError) {
                        return operands;
                    }
                    try {
                        if (this.isAccessBank(Integer.decode(operands[0]))) {
                            operands[2] = "0";
                        } else {
                            operands[2] = "1";
                        }
                    } catch (Exception e) {
                        this.hasError = true;
                    }
                    return operands;
                }
                // f,d with an empty a ("ADDWF 0X20,1,"): a is computed from the address.
                if (this.operandIndex != 2 || this.destinationMode != Destination.DESTINATION) {
                    return operands;
                }
                if (operands[0].contains(",")) {
                    this.reportError(this.getLineNumber(i), "(" + encodedLines[i] + ") " + this.appContext.getResources().getString(R.string.Error_Incorrect));
                    return operands;
                }
                operands[2] = "0";
                operands = this.resolveDestOperands(operands[0], operands[1], operands[2], i, this.destinationMode);
                if (this.hasError) {
                    return operands;
                }
                try {
                    if (this.isAccessBank(Integer.decode(operands[0]))) {
                        operands[2] = "0";
                    } else {
                        operands[2] = "1";
                    }
                } catch (Exception e) {
                    this.hasError = true;
                }
                return operands;
        }
        return operands;
    }

    /**
     * Normalizes the address to 12 bits in uppercase "0X" hex and skips addresses that appear as
     * SFR values. usedMemoryCount grows only when the masked address is not already listed; e.g.
     * "0X1020" is checked as "0X020" (32).
     */
    private void markMemoryUsed(String address) {
        String f = formatHex(String.valueOf(Integer.decode(address) & 4095)).toUpperCase();
        int n = Integer.decode(f);
        if (!PicAsmTables.sfrAddresses.containsValue(f)) {
            if (!usedMemory.contains(n)) {
                usedMemory.add(Integer.decode(address));
                ++this.usedMemoryCount;
            }
        }
    }

    /**
     * Each of the two operands becomes an SFR address, a flag value or a decimal number; a failure
     * is reported, and result[2] stays null.
     */
    private String[] resolveOperandPair(String v1, String v2, int i) {
        String[] result = new String[3];
        result[0] = v1;
        result[1] = v2;
        if (PicAsmTables.sfrAddresses.containsKey(v1)) {
            result[0] = PicAsmTables.sfrAddresses.get(v1);
        } else if (PicAsmTables.operandFlags.containsKey(v1)) {
            result[0] = PicAsmTables.operandFlags.get(v1);
        } else {
            try {
                int n = Integer.decode(v1);
                result[0] = String.valueOf(n);
            } catch (Exception e) {
                this.reportError(this.getLineNumber(i), "(" + v1 + ") " + this.appContext.getResources().getString(R.string.Error_Incorrect));
            }
        }
        if (PicAsmTables.sfrAddresses.containsKey(v2)) {
            result[1] = PicAsmTables.sfrAddresses.get(v2);
        } else if (PicAsmTables.operandFlags.containsKey(v2)) {
            result[1] = PicAsmTables.operandFlags.get(v2);
        } else {
            try {
                int n = Integer.decode(v2);
                result[1] = String.valueOf(n);
            } catch (Exception e) {
                this.reportError(this.getLineNumber(i), "(" + v2 + ") " + this.appContext.getResources().getString(R.string.Error_Incorrect));
            }
        }
        return result;
    }

    /**
     * Maps f through the SFR table (decoded to decimal) and the flags, d (only for DESTINATION)
     * and a through the flags. Each must then decode; failures are reported, and all three values
     * are returned either way.
     */
    private String[] resolveDestOperands(String a, String b, String c, int i, Destination type) {
        String[] cols = new String[]{a, b, c};
        if (PicAsmTables.sfrAddresses.containsKey(cols[0])) {
            cols[0] = String.valueOf(Integer.decode(PicAsmTables.sfrAddresses.get(cols[0])));
        }
        if (PicAsmTables.operandFlags.containsKey(cols[0])) {
            cols[0] = PicAsmTables.operandFlags.get(cols[0]);
        }
        try {
            Integer.decode(cols[0]);
        } catch (Exception e) {
            this.reportError(this.getLineNumber(i), "(" + cols[0] + ") " + this.appContext.getResources().getString(R.string.Error_Incorrect));
        }
        if (type == Destination.DESTINATION) {
            if (PicAsmTables.operandFlags.containsKey(cols[1])) {
                cols[1] = PicAsmTables.operandFlags.get(cols[1]);
            }
            try {
                Integer.decode(cols[1]);
            } catch (Exception e) {
                this.reportError(this.getLineNumber(i), "(" + cols[1] + ") " + this.appContext.getResources().getString(R.string.Error_Incorrect));
            }
        }
        if (PicAsmTables.operandFlags.containsKey(cols[2])) {
            cols[2] = PicAsmTables.operandFlags.get(cols[2]);
        }
        try {
            Integer.decode(cols[2]);
        } catch (Exception e) {
            this.reportError(this.getLineNumber(i), "(" + cols[2] + ") " + this.appContext.getResources().getString(R.string.Error_Incorrect));
        }
        return cols;
    }

    /**
     * Resolves pending symbols, then encodes each slot by type. Any error in resolveLabels stops
     * it before encoding; otherwise every slot is tried, so all encoder errors are collected in
     * one run.
     */
    private void encodeInstructions() {
        this.hasError = false;
        this.resolveLabels();
        if (this.hasFatalError) {
            return;
        }
        if (this.hasError) {
            return;
        }
        for (int i = 0; i < this.instructionCount; ++i) {
            switch (this.instructionTypes[i]) {
                case "BYTE_TO_BYTE": {
                    if (!this.encodeByteToByte(this.encodedLines[i], i)) {
                        // Clearing hasError lets the following slots encode and report their own
                        // errors, while hasFatalError keeps the output from being written.
                        this.hasFatalError = true;
                        this.hasError = false;
                        break;
                    }
                    break;
                }
                case "BYTE_ORIENTED": {
                    if (!this.encodeByteOriented(this.encodedLines[i], i)) {
                        this.hasFatalError = true;
                        this.hasError = false;
                        break;
                    }
                    break;
                }
                case "BIT_ORIENTED": {
                    if (!this.encodeBitOriented(this.encodedLines[i], i)) {
                        this.hasFatalError = true;
                        this.hasError = false;
                        break;
                    }
                    break;
                }
                case "LITTERAL": {
                    if (!this.encodeLfsr(this.encodedLines[i], i)) {
                        this.hasFatalError = true;
                        this.hasError = false;
                        break;
                    }
                    break;
                }
                case "CONTROL": {
                    String op1, k;
                    // CALL text is "CALL k,s": k goes into a 20-bit field and s into 1 bit. "CALL
                    // 512,0" gives "00000000001000000000" and "0".
                    if (opcodes[i].equals("CALL")) {
                        String inst = this.encodedLines[i];
                        k = inst.substring(inst.indexOf(" "), inst.indexOf(",")).trim();
                        op1 = inst.substring(inst.indexOf(",") + 1).trim();
                        binaryOperand1[i] = String.format("%20s", Integer.toBinaryString(Integer.valueOf(Integer.decode(k)))).replaceAll(" ", "0");
                        binaryOperand2[i] = String.format("%1s", Integer.toBinaryString(Integer.valueOf(Integer.decode(op1)))).replaceAll(" ", "0");

                        break;
                    }
                    // GOTO target in a 20-bit field.
                    if (opcodes[i].equals("GOTO")) {
                        String inst = this.encodedLines[i];
                        k = inst.substring(inst.indexOf(" ")).trim();
                        binaryOperand1[i] = String.format("%20s", Integer.toBinaryString(Integer.valueOf(Integer.decode(k)))).replaceAll(" ", "0");
                        break;
                    }
                    // RCALL and BRA targets in 11 bits.
                    if (opcodes[i].equals("RCALL") || opcodes[i].equals("BRA")) {
                        String inst = this.encodedLines[i];
                        k = inst.substring(inst.indexOf(" ")).trim();
                        binaryOperand1[i] = String.format("%11s", Integer.toBinaryString(Integer.valueOf(Integer.decode(k)))).replaceAll(" ", "0");
                        break;
                    }
                    // RETURN and RETFIE operand in 1 bit; the main pass added " 0" when it was
                    // missing.
                    if (opcodes[i].equals("RETFIE") || opcodes[i].equals("RETURN")) {
                        String inst = this.encodedLines[i];
                        k = inst.substring(inst.indexOf(" ")).trim();
                        binaryOperand1[i] = String.format("%1s", Integer.toBinaryString(Integer.valueOf(Integer.decode(k)))).replaceAll(" ", "0");
                        break;
                    }
                    // The remaining branches put their target in 8 bits.
                    if (controlLimits.containsKey(opcodes[i])) {
                        String inst = this.encodedLines[i];
                        k = inst.substring(inst.indexOf(" ")).trim();
                        binaryOperand1[i] = String.format("%8s", Integer.toBinaryString(Integer.valueOf(Integer.decode(k)))).replaceAll(" ", "0");
                    }
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }

    /**
     * For a byte- or bit-oriented line whose first operand is a constant or variable, substitutes
     * the value and works out its bank. When that bank differs from currentBank, it emits a MOVLB
     * slot at the current index and returns the substituted line; when the bank matches, the
     * original text is returned and resolveOperands resolves the symbol later. Example: CNT at 261
     * (0x105) gives bank "1", so "MOVLB 1" is emitted.
     */
    private String insertBankSelect(String op) {
        String value;
        String address;
        if (op.indexOf(' ') == -1) {
            return op;
        }
        if (op.contains(",")) {
            address = op.substring(op.indexOf(' '), op.indexOf(','));
        } else {
            address = op.substring(op.indexOf(' '));
        }
        address = address.trim();
        if (variableValues.containsKey(address)) {
            value = variableValues.get(address);
        } else if (variableAddresses.containsKey(address)) {
            value = String.valueOf(variableAddresses.get(address));
        } else {
            return op;
        }
        // Only the first operand is substituted; the mnemonic and later operands are kept.
        String replaced = op.substring(0, op.indexOf(' ') + 1) + value + (op.contains(",") ? op.substring(op.indexOf(',')) : "");
        try {
            address = replaced.substring(replaced.indexOf(' '), replaced.indexOf(',') == -1 ? replaced.length() : replaced.indexOf(',')).trim();
        } catch (Exception e) {
            this.reportError(this.currentLine, "(" + op + ")" + this.appContext.getResources().getString(R.string.Error_Incorrect));
            address = null;
        }
        // A substituted value that is not numeric, such as a constant naming an SFR, returns the
        // original line with no MOVLB.
        try {
            Integer.decode(address);
        } catch (Exception e) {
            return op;
        }
        // Access-bank addresses are not treated specially, so 0x20 gives bank "0" and can also
        // trigger a MOVLB.
        String bank = this.bankFromAddress(address);
        if (this.currentBank.equals(bank)) {
            return op;
        }
        this.currentBank = bank;
        // The MOVLB takes the current index and address; the caller's instruction then goes into
        // the next slot.
        this.encodedLines[this.instructionCount] = "MOVLB " + bank;
        this.instructionTypes[this.instructionCount] = "LITTERAL";
        opcodes[this.instructionCount] = "MOVLB";
        this.instructionAddressMap[this.instructionCount] = this.currentAddress;
        this.checkAddressUnique(this.instructionAddressMap[this.instructionCount]);
        instructionAddresses.add(this.currentAddress);
        this.currentAddress+=2;
        ++this.instructionCount;
        return replaced;
    }

    /**
     * ANDs every '&'-separated chunk into 255; each chunk is a constant name (whose value may be a
     * config bit name), a configBits name or a number. Example "0X7F & 0XF0": 255 & 127 & 240 =
     * 112, stored as "70". A chunk that fails to decode is reported and stops the pass.
     */
    private boolean encodeConfig(String value, int index, int line) {
        String[] chunks = value.split("&");
        int result = 255;
        for (int i = 0; i < chunks.length; ++i) {
            String chunk = chunks[i].trim();
            int parsed = 0;
            try {
                if (variableValues.containsKey(chunk)) {
                    chunk = variableValues.get(chunk);
                    if (PicAsmTables.configBits.containsKey(chunk)) {
                        parsed = Integer.decode(PicAsmTables.configBits.get(chunk));
                        result &= parsed;
                    } else {
                        parsed = Integer.decode(chunk);
                        result &= parsed;
                    }
                } else if (PicAsmTables.configBits.containsKey(chunk)) {
                    parsed = Integer.decode(PicAsmTables.configBits.get(chunk));
                    result &= parsed;
                } else {
                    parsed = Integer.decode(chunk);
                    result &= parsed;
                }
            } catch (Exception e) {
                this.reportError(line, ":Incorrect Value (" + chunk + ")");
                return false;
            }
        }
        configBytes[index] = String.format("%2s", Integer.toHexString(result)).replaceAll(" ", "0").toUpperCase();
        return true;
    }

    /**
     * Reports when the address was already handed out. It must run before the address is appended,
     * or it would always find it.
     */
    private boolean checkAddressUnique(int index) {
        if (instructionAddresses.contains(index)) {
            this.reportError(this.currentLine, this.appContext.getResources().getString(R.string.Error_Instruction_deja_ici) + "(" + index + ")");
            return true;
        } else {
            return false;
        }
    }

    /**
     * Counts commas: "0X20,1,0" gives 2, and a trailing comma counts too.
     */
    private int countOperands(String entity) {
        int res = 0;
        for (int i = 0; i < entity.length(); ++i) {
            if (entity.toCharArray()[i] != ',') continue;
            ++res;
        }
        return res;
    }

    /**
     * Pads the hex address to three digits and takes the first digit as the bank, i.e. bits 8-11
     * below 0x1000: 0xF80 gives "15" and 0x105 gives "1". For 0x1000 and above the first of four
     * or more digits is taken, so 0x1234 gives "1".
     */
    private String bankFromAddress(String raw) {
        String hex = String.format("%3s", Integer.toHexString(Integer.decode(raw)));
        String bank = "0X" + hex.replaceAll(" ", "0");
        String selector = bank.substring(2, 3).toUpperCase();
        switch (selector) {
            case "0": {
                bank = "0";
                break;
            }
            case "1": {
                bank = "1";
                break;
            }
            case "2": {
                bank = "2";
                break;
            }
            case "3": {
                bank = "3";
                break;
            }
            case "4": {
                bank = "4";
                break;
            }
            case "5": {
                bank = "5";
                break;
            }
            case "6": {
                bank = "6";
                break;
            }
            case "7": {
                bank = "7";
                break;
            }
            case "8": {
                bank = "8";
                break;
            }
            case "9": {
                bank = "9";
                break;
            }
            case "A": {
                bank = "10";
                break;
            }
            case "B": {
                bank = "11";
                break;
            }
            case "C": {
                bank = "12";
                break;
            }
            case "D": {
                bank = "13";
                break;
            }
            case "E": {
                bank = "14";
                break;
            }
            case "F": {
                bank = "15";
                break;
            }
            default: {
                bank = this.currentBank;
            }
        }
        return bank;
    }

    /**
     * Handles LOW(, HIGH( and UPPER( expressions. For a numeric inner value it replaces the text
     * from after the first space through ')' in encodedLines[idx] with the byte and returns that
     * byte: "MOVLW HIGH(0X1234)" becomes "MOVLW 18". A symbolic inner value is returned as is for
     * later resolution, and a missing ')' is reported and gives "none", as does a line with no
     * such expression.
     */
    private String extractLowHighOperand(String stmt, int idx) {
        if (stmt.contains("LOW(") || stmt.contains("HIGH(") || stmt.contains("UPPER(")) {
            int close = stmt.lastIndexOf(')');
            if (close == -1) {
                this.hasError = true;
                this.reportError(this.currentLine, this.appContext.getResources().getString(R.string.Error_Parenthese));
                return "none";
            }
            String inner = stmt.substring(stmt.indexOf('(') + 1, close).trim();
            try {
                if (!this.isValidOperandValue(inner, "none")) {
                    return inner;
                }
                // close is an index into stmt but is used on encodedLines[idx]; every caller
                // passes encodedLines[idx] as stmt, so the two match.
                this.encodedLines[idx] = this.encodedLines[idx].replace(this.encodedLines[idx].substring(this.encodedLines[idx].indexOf(' ') + 1, close + 1), this.extractByte(stmt, String.valueOf(Integer.decode(inner))));
            } catch (Exception e) {
                return inner;
            }
            try {
                String extracted = this.extractByte(stmt, String.valueOf(Integer.decode(inner)));
                return extracted;
            } catch (Exception e) {
                return inner;
            }
        }
        return "none";
    }

    /**
     * Source line stored for the slot; used for errors found after the main pass.
     */
    private int getLineNumber(int index) {
        return this.sourceLineNumbers[index];
    }

    /**
     * Returns " " instead of throwing when start lies beyond the end of text.
     */
    private String substringSafe(String text, int start) {
        try {
            return text.substring(start).trim();
        } catch (Exception e) {
            return " ";
        }
    }

    /**
     * Uses appContext to build errorLog, so assemble stores the context first. It replaces the
     * symbol tables, the address list and the used-memory list, so each assembly starts with them
     * empty.
     */
    void reset() {

        this.inGlobalVarBlock = false;
        this.orgDetected = false;
        this.deviceSelected = false;
        this.hasError = false;
        this.pendingCallPage = false;
        this.pendingCallFlag = false;
        this.hasFatalError = false;
        this.lineNumber = 0;
        this.parsedAddress = 0;
        this.instructionCount = 0;
        this.operandIndex = 0;
        this.currentAddress = 0;
        this.labelCounter = 0;
        this.dataAddress = 0;
        this.currentLine = 0;
        this.usedMemoryCount = 0;
        this.endAddress = 0;
        this.deviceName = null;
        this.defineName = null;
        this.defineValue = null;
        this.currentMnemonic = null;
        this.currentBank = "20";
        // Default configuration bytes, one per index; _CONFIG lines overwrite individual entries.
        this.configBytes = new String[]{"59", "08", "7F", "7F", "01", "8B", "91", "00", "FF", "C0", "FF", "E0", "FF", "40"};
        this.errorLog = new StringBuffer(this.appContext.getResources().getString(R.string.ErrorInFile) + "\n");
        this.pendingOperands = new LinkedHashMap<Integer, String>();
        labelAddresses = new LinkedHashMap<String, String>();
        labelToAddress = new LinkedHashMap<String, String>();
        variableValues = new LinkedHashMap<String, String>();
        variableAddresses = new LinkedHashMap<String, Integer>();
        usedMemory = new ArrayList<Integer>();
        instructionAddresses = new ArrayList<Integer>();
    }

    /**
     * Reads the whole source, resets state, sizes the slot arrays, then runs parseSource,
     * encodeInstructions and the output writer in that order. The listener receives errorLog after
     * any failure or for an empty file; after a successful write this method sends it nothing.
     */
    public void assemble(BufferedReader br, Context context, boolean verbose) throws IOException {
        this.appContext = context;
        this.verbose = verbose;
        String line;
        this.reset();
        List<String> source = new ArrayList<String>();
        while ((line = br.readLine()) != null) {
            source.add(line);
        }
        br.close();
        // Arrays are twice the line count because each line fills at most two slots: an
        // instruction plus a filler NOP, or a MOVLB plus the instruction.
        this.encodedLines = new String[source.size() * 2];
        instructionTypes = new String[source.size() * 2];
        instructionAddressMap = new int[source.size() * 2];
        opcodes = new String[source.size() * 2];
        binaryOperand1 = new String[source.size() * 2];
        binaryOperand2 = new String[source.size() * 2];
        binaryOperand3 = new String[source.size() * 2];
        sourceLineNumbers = new int[source.size() * 2];
        if (source.size() != 0) {
            // parseSource receives the reader but works only from the list read above.
            if (this.parseSource(source, br, context)) {
                this.listener.onOutput(this.errorLog);
                return;
            }
            this.encodeInstructions();
            if (!this.hasFatalError) {
                // A false result from the writer sends errorLog to the listener.
                if (!this.outputWriter.assemble(this.errorLog, sourceLineNumbers, this.encodedLines, instructionAddressMap, instructionTypes, opcodes, binaryOperand1, binaryOperand2, binaryOperand3, instructionCount, usedMemoryCount, endAddress, configBytes, this.verbose)) {
                    this.listener.onOutput(this.errorLog);
                    return;
                }
                return;
            }
            this.listener.onOutput(this.errorLog);
        } else {
            errorLog.append(appContext.getResources().getString(R.string.Error_FichierVide));
            listener.onOutput(errorLog);
        }
    }

    /**
     * Returns true for a variable name (without touching defineValue) or for a value
     * Integer.decode accepts. On success it sets defineValue to the decimal text and parsedAddress
     * to the number; callers rely on both side effects.
     */
    public boolean isAddressLiteral(String value) {
        if (variableAddresses.containsKey(value)) {
            return true;
        }
        char[] chars = value.trim().toCharArray();
        // A single leading '0' not followed by 'X' is removed so the value is not read as octal:
        // "010" becomes 10 rather than 8, while "0X10" is left alone and gives 16.
        if (chars.length > 1 && (chars[0] != '0' || chars[1] != 'X')) {
            char ch = chars[0];
            if (ch == '0') {
                chars[0] = 32;
                value = String.copyValueOf(chars).trim();
            }
        }
        try {
            int k = Integer.decode(value);
            this.defineValue = String.valueOf(k);
            this.parsedAddress = k;
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Decides whether an operand is acceptable for the instruction. For CALL with a comma it sets
     * pendingCallFlag or pendingCallPage; CALL without a comma, known variable, constant and label
     * names, any GOTO operand and LOW/HIGH/UPPER expressions are accepted at once. An operand with
     * no digit characters also passes, so forward label references are left to resolveLabels; one
     * that contains a digit must decode as a number.
     */
    public boolean isValidOperandValue(String value, String instruction) {
        int comma = value.indexOf(',');
        String operand;
        if (instruction.equals("CALL") && comma != -1) {
            String trailing = value.substring(comma + 1).trim();
            if (trailing.isEmpty()) {
                this.pendingCallFlag = true;
                this.pendingCallPage = false;
            } else {
                if (this.containsInvalidChar(trailing.toCharArray())) {
                    return false;
                }
                this.pendingCallFlag = false;
                this.pendingCallPage = true;
            }
            operand = value.substring(0, comma);
        } else {
            if (instruction.trim().equals("CALL")) {
                return true;
            }
            operand = value;
        }
        if (globalVarNames.contains(operand)) {
            return true;
        }
        if (labelAddresses.containsValue(operand)) {
            return true;
        }

        if (instruction.equals("GOTO")) {
            return true;
        }
        if (value.contains("LOW(") || value.contains("HIGH(") || value.contains("UPPER(")) return true;
        char[] chars = operand.trim().toCharArray();
        int len = chars.length;
        // Scans for a digit; Integer.valueOf throws on other characters, which are skipped. At
        // each digit the operand is decoded, a failure rejects it, and "none" accepts it right
        // away.
        for (int j = 0; j < len; j++) {
            try {
                if (!digitChars.contains(Integer.valueOf(String.valueOf(chars[j])))) continue;
                if (len > 1 && (chars[0] != '0' || chars[1] != 'X')) {
                    char c = chars[0];
                    if (c == '0') {
                        chars[0] = 32;
                        operand = String.copyValueOf(chars).trim();
                    }
                }
            } catch (Exception e) {
                continue;
            }
            int n;
            try {
                n = Integer.decode(operand.trim());
            } catch (Exception e) {
                return false;
            }
            if (instruction.equals("none")) {
                return true;
            }
            // Only limits above 1023 are enforced here, so among the instructions that reach this
            // check only CALL-range style limits bound the value: n must not exceed the limit.
            if (controlLimits.containsKey(instruction)) {
                int limit = controlLimits.get(instruction);
                if (limit > 1023) {
                    return n <= limit;
                }
            }
        }
        return true;
    }
}
