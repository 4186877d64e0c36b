/*
 * Encodes parsed assembly entries into 16-bit instruction words and publishes the outcome through
 * static fields that other classes read after a run. The assembler instance walks the parallel
 * entry arrays once and fills each opcode template from PicAsmTables with operand bits. It records
 * each word as hex by address, as little-endian ROM bytes and with its source line, then assigns
 * all static fields together at the end. A failed range check returns false before any static
 * field changes, so readers keep seeing the last successful run. getProgramBytes copies the ROM
 * image out only once assembled is true.
 */
package com.example.fastindustrialdevelopment.ASMPart;

import com.example.fastindustrialdevelopment.SimulationPart.RunFragment;
import com.example.fastindustrialdevelopment.Util.App;
import com.grafcetstudio.R;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * Stores the result of assembling.
 */

public final class AssemblyResult {

    /**
     * Set true at the end of a successful assemble and never reset here; getProgramBytes and
     * HexFileTask check it before reading the other fields.
     */
    public static boolean assembled = false;
    public static String[] dataValues;
    /**
     * Maps each entry's address, as a decimal string, to its word as four upper-case hex digits;
     * the LinkedHashMap keeps entry order.
     */
    public static Map<String, String> addressToCode;
    /**
     * Source line number per emitted word, added in the same order as addressToCode entries.
     */
    public static LinkedList<String> lineIndices;
    public static String[] instructions;
    public static int[] addresses;
    /**
     * Backing ROM image, longer than its used part; only the first romLength bytes are meaningful.
     */
    private static byte[] romBytes;
    private static int ramUsed;
    private static int romUsed;
    private static int romLength;

    /**
     * Single implementation used for assembling; it carries nothing between calls except the
     * static fields it assigns at the end.
     */
    public static Assembler assembler = new Assembler() {
        // Expresses the stored usage counts as percentages of fixed capacities, e.g. ramUsed 100
        // gives 100 * 100 / 3861 = 2.5900..., cut to "2.5900".
        private String buildUsageSummary() {
            double ramPercent = Double.valueOf(ramUsed) * 100.0 / 3861.0;
            double romPercent = Double.valueOf(romUsed) * 100.0 / 131070.0;
            String ramPercentStr = String.valueOf(ramPercent);
            String romPercentStr = String.valueOf(romPercent);
            // A percent string shorter than six characters, such as "0.0", throws; because ROM is
            // cut first, that case also leaves the RAM string uncut.
            try {
                romPercentStr = romPercentStr.substring(0, 6);
                ramPercentStr = ramPercentStr.substring(0, 6);
            } catch (Exception e) {
            }
            return "\tRAM: " + ramPercentStr + "% \t\tROM: " + romPercentStr + "%";
        }

        // The arrays are parallel and indexed by entry.
        @Override
        public boolean assemble(StringBuffer resultBuffer, int[] ligneNumbers, String[] contenuNamesT,
                                int[] memory_adressesT, String[] nomTypeT, String[] data_globale0T, String[] data_globale1T,
                                String[] data_globale2T, String[] data_globale3T, int labelCount, int ram_usedT,
                                int rom_usedT, String[] data_value, boolean silent) {
            // hexStr keeps the previous entry's hex word across iterations.
            String hexStr = null;
            String offset = null;
            // valueStr also carries across iterations: at the end of each pass it receives
            // nextValue, which is how a prepared second word reaches the following entry.
            String valueStr = null;
            // Upper 12 bits of the last CALL/GOTO target, used by the following NOP word
            String result = null;
            Map<String, String> resultMap = new LinkedHashMap<>();
            LinkedList<String> lineIndicesL = new LinkedList<>();

            int romLengthL = 0;

            // The loop writes two bytes per entry plus the filler of ORG gaps, which stay within
            // the 131070-byte program space.
            byte[] romBytesL = new byte[memory_adressesT.length + 131070];

            // Only the first labelCount entries are encoded, so every array must hold at least
            // that many; the gap check below uses the address array's own length instead.
            for (int i = 0; i < labelCount; i++) {
                // Binary word for the next entry; two-word instructions set their second word here
                String nextValue = valueStr;
                // Each case fills an opcode template by replacing placeholder letters with operand
                // bit strings; String.replace rewrites every occurrence of a letter in the
                // template.
                switch (nomTypeT[i]) {

                    case "BYTE_TO_BYTE":
                        // Two-word move: the first word takes the 12-bit source from
                        // data_globale1, and the second word, 1111 followed by data_globale2, is
                        // queued in nextValue.
                        valueStr = PicAsmTables.doubleWordOpcodes.get(data_globale0T[i])
                                .replace("ffffffffffff", data_globale1T[i]);
                        nextValue = ("1111") + data_globale2T[i];
                        break;


                    case "BIT_ORIENTED":

                        valueStr = PicAsmTables.bitOpcodes.get(data_globale0T[i])
                                .replace("bbb", data_globale2T[i])
                                .replace("a", data_globale3T[i]);
                        valueStr = valueStr.replace("ffffffff", data_globale1T[i]);
                        break;

                    case "LITTERAL":

                        // LFSR splits its literal bit string: the first four bits go into this
                        // word and the rest follow 11110000 in the queued second word.
                        if (data_globale0T[i].equals("LFSR")) {
                            valueStr = PicAsmTables.literalOpcodes.get(data_globale0T[i])
                                    .replace("ff", data_globale1T[i])
                                    .replace("kkkk", data_globale2T[i].substring(0, 4));

                            nextValue = ("11110000") + data_globale2T[i].substring(4).toUpperCase();
                        } else if (data_globale0T[i].equals("MOVLB")) {
                            valueStr = PicAsmTables.literalOpcodes.get(data_globale0T[i]).replace("kkkk", data_globale1T[i]);


                        } else {
                            valueStr = PicAsmTables.literalOpcodes.get(data_globale0T[i]).replace("kkkkkkkk", data_globale1T[i]);


                        }
                        break;

                    case "CONTROL":
                        if (data_globale0T[i].equals("CALL")) {


                            // The binary byte address is halved to a word address and zero-padded
                            // to 20 bits; the low 8 bits go into this word and the high 12 stay in
                            // result. Example: target 0x1234 gives 0x91A, offset 00011010 and
                            // result 000000001001, so the second word becomes F009.
                            String aa = String.format("%20s", Integer.toBinaryString((Integer.parseInt(data_globale1T[i], 2)) >> 1)).replaceAll(" ", "0");
                            offset = aa.substring(12);
                            result = aa.substring(0, 12);
                            valueStr = PicAsmTables.branchOpcodes.get(data_globale0T[i])
                                    .replace("s", data_globale2T[i])
                                    .replace("kkkkkkkk", offset);

                        } else if (data_globale0T[i].equals("GOTO")) {
                            String aa = String.format("%20s", Integer.toBinaryString((Integer.parseInt(data_globale1T[i], 2)) >> 1)).replaceAll(" ", "0");
                            offset = aa.substring(12);
                            result = aa.substring(0, 12);
                            valueStr = PicAsmTables.branchOpcodes.get(data_globale0T[i]).replace("kkkkkkkk", offset);

                        } else if (data_globale0T[i].equals("BRA")
                                || data_globale0T[i].equals("RCALL")) {
                            // Distance in words from the address after this instruction: at 0x100
                            // with target 0xF0, (0xF0 - 0x100 - 2) / 2 = -9.
                            int adresse_cible = Integer.valueOf(Integer
                                    .parseInt(data_globale1T[i], 2)
                                    - memory_adressesT[i] - 2) / 2;
                            // Outside the signed 11-bit range -1024..1023 the error naming the
                            // line is appended and false is returned before any static field is
                            // touched.
                            if (adresse_cible < -0x400 || adresse_cible > 0x3FF) {
                                resultBuffer.append(App.getInstance().getResources().getString(R.string.Erreur) + " -> " + App.getInstance().getResources().getString(R.string.Ligne) + " " + ligneNumbers[i] + ":  " + App.getInstance().getResources().getString(R.string.Error_TypeRetour) + "[FC00-3FF]\n\n");
                                return false;
                            }
                            // Masking with 0x7FF keeps the low 11 two's-complement bits, so -9
                            // becomes 0x7F7, 11111110111; positive offsets are zero-padded, e.g. 5
                            // becomes 00000000101.
                            if (adresse_cible < 0) {
                                offset = String.format("%11s", Integer.toBinaryString(adresse_cible & 0x7FF)).replaceAll(" ", "1");
                            } else {
                                offset = String.format("%11s", Integer.toBinaryString(adresse_cible & 0x7FF)).replaceAll(" ", "0");
                            }
                            valueStr = PicAsmTables.branchOpcodes.get(data_globale0T[i]).replace("nnnnnnnnnnn", offset);

                        } else if (data_globale0T[i].equals("RETLW")) {
                            valueStr = PicAsmTables.branchOpcodes.get(data_globale0T[i]).replace("kkkkkkkk", data_globale1T[i]);

                        } else if (data_globale0T[i].equals("RETURN")
                                || data_globale0T[i].equals("RETFIE")) {
                            valueStr = PicAsmTables.branchOpcodes.get(data_globale0T[i]).replace("s", data_globale1T[i]);

                        } else {
                            // Remaining branch mnemonics use a signed 8-bit word offset computed
                            // the same way, limited to -128..127 and masked with 0xFF.
                            int adresse_cible = Integer.valueOf(Integer
                                    .parseInt(data_globale1T[i], 2)
                                    - memory_adressesT[i] - 2) / 2;
                            if (adresse_cible < -0x80 || adresse_cible > 0x7F) {
                                resultBuffer.append(App.getInstance().getResources().getString(R.string.Erreur) + " -> " + App.getInstance().getResources().getString(R.string.Ligne) + " " + ligneNumbers[i] + ":  " + App.getInstance().getResources().getString(R.string.Error_TypeRetour) + "[FF80-007F]\n\n");
                                return false;
                            }
                            if (adresse_cible < 0) {
                                offset = String.format("%8s", Integer.toBinaryString(adresse_cible & 0xFF)).replaceAll(" ", "1");
                            } else {
                                offset = String.format("%8s", Integer.toBinaryString(adresse_cible & 0xFF)).replaceAll(" ", "0");
                            }

                            valueStr = PicAsmTables.branchOpcodes.get(data_globale0T[i]).replace("nnnnnnnn", offset);
                        }
                        break;

                    case "BYTE_ORIENTED":
                        // Mnemonics in AsmParser.fileRegisterInstructions get no d bit; the others
                        // also take the destination bit from data_globale2.
                        if (AsmParser.fileRegisterInstructions.contains(data_globale0T[i])) {

                            valueStr = PicAsmTables.byteOpcodes.get(data_globale0T[i])
                                    .replace("a", data_globale3T[i]);

                            valueStr = valueStr.replace("ffffffff", data_globale1T[i]);

                        } else {

                            valueStr = PicAsmTables.byteOpcodes.get(data_globale0T[i])
                                    .replace("d", data_globale2T[i])
                                    .replace("a", data_globale3T[i]);

                            valueStr = valueStr.replace("ffffffff", data_globale1T[i]);
                        }
                        break;

                    case "DATA_MEMORY":
                        valueStr = PicAsmTables.tableOpcodes.get(data_globale0T[i]);


                        break;

                    case "TYPE_NOP":
                        valueStr = PicAsmTables.branchOpcodes.get(data_globale0T[i]);


                        break;

                    case "BYTE_TO_BYTE_NOP":
                    case "LFSR_NOP":
                        // The second word was prepared by the previous instruction
                        break;

                    // The second word is 1111 plus the 12 high address bits saved in result, so
                    // these entries must come after their CALL or GOTO and before the next one
                    // overwrites result.
                    case "CALL_NOP":
                    case "GOTO_NOP":

                        valueStr = "1111" + result;
                        nextValue = valueStr;


                        break;

                    default:
                        valueStr = hexStr;
                        break;
                }

                // The binary word becomes four upper-case hex digits, e.g. 0000111000000101 is
                // 0x0E05, stored as "0E05".
                int value = Integer.parseInt(valueStr, 2);
                hexStr = String.format("%4s", Integer.toHexString(value)).replaceAll(" ", "0").toUpperCase();

                // A repeated address replaces the earlier word but keeps its original position in
                // the map.
                resultMap.put(String.valueOf(memory_adressesT[i]), hexStr);
                // Stores the source line; a slot without one (a second word, or the instruction
                // after an inserted MOVLB) takes the line of the slot before it.
                lineIndicesL.add(ligneNumbers[i] == 0 && i > 0 ? lineIndicesL.getLast() : String.valueOf(ligneNumbers[i]));
                // ROM bytes are little-endian: 0x0E05 is written as 05 then 0E.
                romBytesL[romLengthL] = (byte) (value & 0xFF);
                romBytesL[romLengthL + 1] = (byte) ((value & 0xFF00) >> 8);
                romLengthL += 2;

                // When the next address is more than two bytes ahead, the gap is filled with 0xFF
                // so each word keeps its distance from the previous one; addresses 0x10 then 0x20
                // add 14 filler bytes.
                if (i < memory_adressesT.length - 1) {
                    int diff = memory_adressesT[i + 1] - memory_adressesT[i] - 2;
                    if (diff > 0) {
                        for (int j = 0; j < diff; j++) {
                            romBytesL[romLengthL + j] = (byte) (255);
                        }
                        romLengthL += diff;
                    }
                }
                valueStr = nextValue;
            }

            // The arrays are stored as the same objects the caller passed in, not copies.
            addresses = memory_adressesT;
            ramUsed = ram_usedT;
            romUsed = rom_usedT;
            romBytes = romBytesL;
            romLength = romLengthL;
            addressToCode = resultMap;
            lineIndices = lineIndicesL;
            instructions = contenuNamesT;
            dataValues = data_value;
            assembled = true;

            // Silent runs skip the usage message and call onDismiss on RunFragment.instance
            // instead; whichever static instance is used must be set.
            if (!silent) {
                AsmFragment.instance.onMessage(buildUsageSummary());
            } else {
                RunFragment.instance.onDismiss();
            }

            return true;
        }

    };

    /**
     * Returns a new array holding only the used romLength bytes, so callers cannot alter the
     * stored image; null until an assembly has succeeded.
     */
    public static byte[] getProgramBytes() {
        if (assembled) {
            byte[] programBytes = new byte[romLength];
            for (int i = 0; i < romLength; i++) {
                programBytes[i] = romBytes[i];
            }
            return programBytes;
        } else return null;
    }
}
