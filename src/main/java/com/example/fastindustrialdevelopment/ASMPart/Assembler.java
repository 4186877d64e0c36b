/*
 * Contract for turning parsed per-entry arrays into machine code; the implementation in
 * AssemblyResult appends errors to the buffer and returns false on failure.
 */
package com.example.fastindustrialdevelopment.ASMPart;

public interface Assembler {
    boolean assemble(StringBuffer resultBuffer, int[] ligne_nombre, String[] content,
                     int[] memory_adresse, String[] nomType, String[] data_globale0,
                     String[] data_globale1, String[] data_globale2, String[] data_globale3,
                     int labelCount, int ram_used, int rom_used, String[] data_value, boolean silent);
}
