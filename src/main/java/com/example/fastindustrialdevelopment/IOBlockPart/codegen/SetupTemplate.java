package com.example.fastindustrialdevelopment.IOBlockPart.codegen;

/**
 * The Arduino sketch that BaseSurface.setupCode holds before the first generation: an empty
 * setup followed by the empty loop that BaseSurface.generateCode closes every sketch with.
 */
public final class SetupTemplate {

    public static String defaultCode = "void setup(){\n\n}void loop(){}";
}
