/*
 * Builds, once at class load, the regular expressions used to highlight assembly source and pairs
 * each with a color in patternColors. The keyword pattern is assembled from the mnemonic keys of
 * the opcode tables, so those tables must be filled before this block runs. patternColors is a
 * LinkedHashMap, so callers iterate the patterns in the order they are put here. Each color is a
 * 32-bit ARGB value whose top byte 0xFF makes it opaque.
 */
package com.example.fastindustrialdevelopment.ASMPart;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * SyntaxHighlighter : patterns and colors for highlighting assembly source.
 */

final class SyntaxHighlighter {

    public static final StringBuffer keywordList = new StringBuffer();
    public static final Pattern[] highlightPatterns = new Pattern[7];
    static int commentColor = 0xFF737373;
    static int keywordColor = 0xFF00FFFF;
    static int directiveColor = 0xFF4FA7FF;
    static int numberColor = 0xFFFF37FF;
    static int labelColor = 0xFFFF0000;
    public static Map<Pattern, Integer> patternColors = new LinkedHashMap<>();

    static {

        // Created for their side effects on the static tables read below
        new PicAsmTables();
        new AsmParser(null);

        // Every mnemonic from the five opcode tables is joined into one alternation, each followed
        // by |.
        for (Map.Entry<String, String> entry : PicAsmTables.doubleWordOpcodes.entrySet()) {
            keywordList.append(entry.getKey() + "|");
        }
        for (Map.Entry<String, String> entry : PicAsmTables.byteOpcodes.entrySet()) {
            keywordList.append(entry.getKey() + "|");
        }
        for (Map.Entry<String, String> entry : PicAsmTables.literalOpcodes.entrySet()) {
            keywordList.append(entry.getKey() + "|");
        }
        for (Map.Entry<String, String> entry : PicAsmTables.bitOpcodes.entrySet()) {
            keywordList.append(entry.getKey() + "|");
        }
        for (Map.Entry<String, String> entry : PicAsmTables.branchOpcodes.entrySet()) {
            keywordList.append(entry.getKey() + "|");
        }

        // \b on both sides keeps mnemonics from matching inside longer words.
        highlightPatterns[0] = Pattern.compile("\\b(" + keywordList + ")\\b");

        // Optionally signed hex literals with a 0x or 0X prefix, or decimal integers.
        highlightPatterns[1] = Pattern.compile("(\\b(\\+|-)?0(x|X)[0-9a-fA-F]+\\b)|\\b(\\+|-)?([0-9]\\d*|0)\\b");
        highlightPatterns[2] = Pattern.compile("(_CONFIG\\s|#INCLUDE\\s|#DEFINE\\s|\\sEQU\\s|GLOBALVAR\\s|ORG\\s|ENDGV*|END\\s*)");


        // Comments from ; or // to the end of the line, since . stops at line terminators.
        highlightPatterns[3] = Pattern.compile("(;.*|//.*)");

        // Greedy, so on a line with several colons it spans up to the last one.
        highlightPatterns[4] = Pattern.compile(".*:");

        // Table read and write mnemonics with their * modifiers, followed by whitespace.
        highlightPatterns[5] = Pattern.compile("(TBLRD[*]*\\s|TBLRD[*+]*\\s|TBLRD[*-]*\\s|TBLRD[+*]*\\s|TBLWT[*]*\\s|TBLWT[*+]*\\s|TBLWT[*-]*\\s|TBLWT[+*]*\\s \\b)");

        // HIGH, LOW and UPPER operators up to their opening parenthesis.
        highlightPatterns[6] = Pattern.compile("(HIGH.*\\(|\\)* |LOW.*\\(|\\)* |UPPER.*\\(|\\)*)");

        // keywordColor is shared by mnemonics and table instructions, directiveColor by directives
        // and the HIGH/LOW/UPPER operators.
        patternColors.put(highlightPatterns[0], keywordColor);
        patternColors.put(highlightPatterns[1], numberColor);
        patternColors.put(highlightPatterns[2], directiveColor);
        patternColors.put(highlightPatterns[3], commentColor);
        patternColors.put(highlightPatterns[4], labelColor);
        patternColors.put(highlightPatterns[5], keywordColor);
        patternColors.put(highlightPatterns[6], directiveColor);

    }
}
