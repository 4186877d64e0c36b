/*
 * Builds, on an AsyncTask worker thread, either an Intel HEX text or a listing from the static
 * results in AssemblyResult, and reports start, progress and completion to a HexTaskListener on
 * the UI thread. execute(1) runs buildHex, which lays FFFF filler over a program map and
 * overwrites it with assembled words. It then writes 16-byte data records for that map, an
 * all-FFFF block at upper address 0x00F0 and one 14-byte record from EEData at upper address
 * 0x0030. execute(2) runs buildListing. Percentages go through publishProgress to
 * onProgressUpdate, which also sets the progress field the build loops check.
 */
package com.example.fastindustrialdevelopment.ASMPart;

import android.os.AsyncTask;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class HexFileTask extends AsyncTask<Integer, String, StringBuffer> {
    private HexTaskListener callback;
    /**
     * Static, so all tasks share it. fillDefaut clears it and refills the even addresses up to
     * 0xFFFF.
     */
    static private Map<String, String> MIrom = new LinkedHashMap<String, String>();
    public StringBuffer result = null;
    private Map<String, String> MIram = new LinkedHashMap<String, String>();
    private String codeInMemory;
    private int progress = 0;
    public StringBuffer texte;

    public HexFileTask(HexTaskListener asyncTaskCallback) {
        // Each task keeps its own listener until it finishes; the caller keeps no other
        // reference to it.
        this.callback = asyncTaskCallback;
    }

    /**
     * Swap the two bytes of a 16-bit word
     */
    private String swapEndianness(String code) {
        // Turns "0E05" into "050E", putting the low byte first as the records store it.
        return code.substring(2) + code.substring(0,2);
    }

    /**
     * Checksum byte of a hex record: two's complement of the low byte of the sum
     */
    private static String twosComplement(int adresse) {
        // E.g. a sum of 0x1F3 gives (-0x1F3) & 0xFF = 0x0D, padded to "0D".
        String hex = Integer.toHexString(0x000000FF & ((~adresse + 0x00000001)));
        hex = String.format("%2s", hex).replaceAll(" ", "0");
        return hex.toUpperCase();
    }

    /**
     * Fill Ram and Flash with 0xFFFF value
     */
    private void fillDefaut() {
        // Keys are five-digit upper-case hex, the same form buildHex gives label addresses, e.g.
        // 0x24 becomes "00024".
        codeInMemory = "0000";
        MIrom.clear();
        String adresse;
        for (int i = 0; i <= 0xFFFF; i = i + 2) {
            adresse = String.format("%5s", Integer.toHexString(i)).replaceAll(" ", "0");
            MIrom.put(adresse.toUpperCase(), "FFFF");
            // Only the 512 even addresses 0x0000..0x03FE also go into MIram; it is not cleared,
            // but every call writes the same keys with FFFF.
            if (i <= 0x03FF)
                MIram.put(adresse.toUpperCase(), "FFFF");
        }
    }

    public StringBuffer buildHex(Map<String, String> labelTable, String[] EEData) {

        fillDefaut();
        // indice counts words in the current record, checkSum sums its bytes and toto holds the
        // record's 16-bit load offset.
        int indice = 0, checkSum = 0, toto = 00;
        progress = 0;
        String adresse;

        // Extended linear address record setting the upper address word to 0000 for the program
        // data.
        texte = new StringBuffer(":020000040000FA\n");

        // Ram iterates the program map MIrom and Flash the 512-entry MIram; the label writes below
        // only replace values of existing keys, so their order stays.
        Set<String> Ram = MIrom.keySet();
        Set<String> Flash = MIram.keySet();

        // taille counts label, program-map and EEData steps; the 512 MIram steps add to cmp but
        // not to taille, so the computed percentage can pass 100 near the end.
        double cmp = 0, taille = MIrom.size() + EEData.length + labelTable.size();
        String value;
        // Label keys are decimal address strings, converted to the five-digit hex key form so each
        // assembled word replaces the filler at its address.
        for (String key : labelTable.keySet()) {
            adresse = String.format("%5s", Integer.toHexString(Integer.parseInt(key))).replaceAll(" ", "0")
                    .toUpperCase();
            value = labelTable.get(key).toUpperCase();
            MIrom.put(adresse, value);
            if (progress < 100) {
                cmp++;
                publishProgress(String.valueOf((int) ((cmp / taille) * 100.0)));
            }
        }
        /**
         * Build RAM Hex code
         */
        String code;
        int data = 0;
        // Eight words make one 16-byte record: the first opens it with :10, the offset and type
        // 00, the eighth appends the checksum and advances the offset by 0x10. With the 32768
        // filler addresses the map ends on a record boundary, leaving indice at 0 for the next
        // block.
        for (String key : Ram) {
            code = swapEndianness(MIrom.get(key));
            data = Integer.decode("0X" + code);
            if (indice == 0) {
                // (x << 8) >> 8 leaves x unchanged here, but twosComplement keeps only the low
                // byte, so x + (x >> 8) counts as x's low plus high byte: 0x0E05 adds 0x0E13, low
                // byte 0x13 = 0x05 + 0x0E.
                checkSum = 0x10 + ((toto << 8) >> 8) + (toto >> 8) + 0 + ((data << 8) >> 8) + (data >> 8);
                texte.append(":10" + codeInMemory + "00");
            } else
                checkSum = checkSum + ((data << 8) >> 8) + (data >> 8);

            /* INDICE --> 8 mots de 16bits donc 8 données */
            if (indice <= 7) {
                texte.append(code);
                indice++;
            }

            if (indice == 8) {
                // One Line put --> Reset indice
                indice = 0;
                toto += 0x10;
                codeInMemory = String.format("%4s", Integer.toHexString(toto)).replaceAll(" ", "0").toUpperCase();
                texte.append(twosComplement(checkSum) + "\n"); // checkSum
            }

            // progress holds the last value delivered to onProgressUpdate on the UI thread, so
            // this check can lag behind what was published.
            if (progress < 100) {
                cmp++;
                publishProgress(String.valueOf((int) ((cmp / taille) * 100.0)));
            }
        }

        // Upper address word 0x00F0 places the next block at 0xF00000; its words are written
        // without a byte swap, which makes no difference for FFFF.
        texte.append(":0200000400F00A\n");
        codeInMemory = "0000";

        /**
         * Build FLASH Hex Code
         */
        toto = 00;
        checkSum = 0;
        for (String key : Flash) {
            String cle = "0X" + MIram.get(key);
            String mot = MIram.get(key);
            data = Integer.decode(cle);

            if (indice == 0) {
                checkSum = 0x10 + ((toto << 8) >> 8) + (toto >> 8) + ((data << 8) >> 8) + (data >> 8);// checkSum
                texte.append(":10").append(codeInMemory).append("00");
            } else
                checkSum = checkSum + ((data << 8) >> 8) + (data >> 8);

            if (indice <= 7) {
                texte.append(mot);
                indice++;
            }

            if (indice == 8) {
                indice = 0;
                toto += 0x10;
                codeInMemory = String.format("%4s", Integer.toHexString(toto)).replaceAll(" ", "0").toUpperCase();
                texte.append(twosComplement(checkSum)).append("\n");
            }

            if (progress < 100) {
                cmp++;
                publishProgress(String.valueOf((int) ((cmp / taille) * 100.0)));
            }
        }

        // Upper address word 0x0030, then the header of one 14-byte data record at offset 0000
        // whose data is EEData appended as given.
        texte.append(":020000040030CA\n") // --> line settings
                .append(":0E000000");

        toto = 0;

        /* Build User ID EEPROM Data */
        for (int i = 0; i < EEData.length; i++) {
            texte.append(EEData[i]);
            // Each entry is parsed as hex and added to the checksum; the 14 below adds the byte
            // count 0x0E, while offset 0000 and type 00 add nothing.
            toto += Integer.decode("0X" + EEData[i]);

            if (progress < 100) {
                cmp++;
                publishProgress(String.valueOf((int) ((cmp / taille) * 100.0)));
            } else {
                publishProgress("100");
            }
        }
        toto += 14;
        texte.append(twosComplement(toto)).append("\n");
        // End-of-file record.
        texte.append(":00000001FF\n");

        return texte;
    }

    /** Task Methods **/
    @Override
    protected StringBuffer doInBackground(Integer... arg) {
        // Without a successful assembly the task is cancelled, so AsyncTask skips onPostExecute
        // and calls onAborted from onCancelled on the UI thread.
        if (AssemblyResult.assembled) {

            if (arg[0] == 1) {
                // Inputs come from the last successful assembly; an arg[0] other than 1 or 2
                // leaves result null.
                result = buildHex(AssemblyResult.addressToCode, AssemblyResult.dataValues);
            } else if (arg[0] == 2) {
                result = buildListing();
            }

        } else {
            if (callback != null) {
                cancel(true);
            }
        }
        return result;
    }

    @Override
    protected void onCancelled(StringBuffer result) {
        if (callback != null) {
            callback.onAborted();
        }
    }

    /**
     * Writes one line per assembled word: the source line padded to three characters, the
     * five-digit hex address, the opcode and the instruction text. Relies on addressToCode
     * iterating in the same order as lineIndices and instructions.
     */
    public StringBuffer buildListing() {
        progress = 0;
        boolean assembledSuccesfully = AssemblyResult.assembled;
        StringBuffer listing = new StringBuffer("File.LAOI\n\nline:     Addres   Opcode   Instruc\n\n");

        if (assembledSuccesfully) {
            Set<String> RamKey = AssemblyResult.addressToCode.keySet();
            double pro = AssemblyResult.addressToCode.size();
            int conteur = 0;

            for (String adresse : RamKey) {
                listing.append(String.format("%3s", AssemblyResult.lineIndices.get(conteur)).replaceAll(" ", "0").toUpperCase() + ":     "
                        + String.format("%5s", Integer.toHexString(Integer.parseInt(adresse))).replaceAll(" ", "0").toUpperCase() + "     "
                        + AssemblyResult.addressToCode.get(adresse).toUpperCase() + "     " + AssemblyResult.instructions[conteur] + "\n");
                // conteur, which also indexes lineIndices and instructions, advances only while
                // progress is below 100.
                publishProgress(String.valueOf((int) (conteur / pro * 100)));
                if (progress < 100) {
                    conteur++;
                    publishProgress(String.valueOf((int) (conteur / pro * 100)));
                } else {
                    publishProgress("100");
                }
            }

            publishProgress("100");
            return listing;
        } else {
            // Without an assembly the listing is a single space, without the header.
            return new StringBuffer(" ");
        }
    }

    @Override
    protected void onPostExecute(StringBuffer result) {
        super.onPostExecute(result);

        // Here and in onCancelled, onProgressUpdate and onPreExecute, listener calls are skipped
        // when no listener was given.
        if (callback != null) {
            callback.onFinished(result);
        }
    }

    @Override
    protected void onProgressUpdate(String... values) {
        super.onProgressUpdate(values);
        if (callback != null) {
            callback.onProgress(values[0]);
            // Stored only when a listener exists, so without one the build loops never see
            // progress reach 100.
            progress = Integer.valueOf(values[0]);
        }
    }

    @Override
    protected void onPreExecute() {
        if (callback != null) {
            callback.onStart();
        }
    }

    /**
     * Calls arrive on the UI thread.
     */
    public interface HexTaskListener {
        /**
         * Receives the hex text or listing, or null when arg[0] was neither 1 nor 2.
         */
        void onFinished(StringBuffer result);

        void onAborted();

        void onStart();

        void onProgress(String progress);
    }
}
