package com.example.fastindustrialdevelopment.IOBlockPart.assembly;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Static registry shared by all callers. Every name and key is stored upper-cased, so names
 * differing only in case count as one.
 */
public
class                                                                              MacroRegistry{

    public static List<String> LABELS                       =  new ArrayList<String>();

    public static List<String> TRANSITION_NAMES             =  new ArrayList<String>();

    public static List<String> CLIENTS                      =  new ArrayList<String>();

    public static List<String> SERVERS                      =  new ArrayList<String>();

    public static List<String> MACROS_NAMES                 =  new ArrayList<String>();

    public  static LinkedHashMap<String , String> CODE_BLOCK   = new LinkedHashMap<>();

    public  static LinkedHashMap<String , String> HEADER       = new LinkedHashMap<>();

    public  static LinkedHashMap<String , String> FOOTER       = new LinkedHashMap<>();

    public  static List<String> USED_NAMES                     = new ArrayList<String>();

    public  static List<String> PENDING_NAMES                  = new ArrayList<String>();

    /**
     * Returns a copy of MACROS_NAMES. Changing the returned list does not change the registry.
     */
    public static List<String> getUsedNames(){
        return new ArrayList<>(MACROS_NAMES);
    }

    public static List<String> getLabels(){
        return new ArrayList<>(LABELS);
    }

    public static List<String> getTransitionNames(){
        return new ArrayList<>(TRANSITION_NAMES);
    }

    // Wraps every code block in its header and footer, stores the result back and joins all blocks
    public static String buildCode(){
            String macrosCode="";
        // LinkedHashMap keeps blocks in first-insertion order. The replace in appendCode does not
        // move an existing key.
        for( Map.Entry<String,String> entry : CODE_BLOCK.entrySet()) {
            String value  = entry.getValue().toString();
            String key    = entry.getKey().toString();
            String   code = HEADER.get(key) + "\n" + value + "\n" + FOOTER.get(key);
         // Writes the wrapped text back into CODE_BLOCK, so after this call the map holds header,
         // body and footer together.
         entry.setValue(code);
            macrosCode += "\n" + code;
        }
        // Each block is preceded by a newline, so the joined result also starts with one.
        return macrosCode.toUpperCase();
    }

    public static  List<String> getPendingNames(){
        return new ArrayList<>(PENDING_NAMES);
    }

    public static  List<String> getUsedNamesCopy(){
        return new ArrayList<>(USED_NAMES);
    }

    public static  List<String> getKlientList(){
        return new ArrayList<>(SERVERS);
    }

    public static  List<String> getCients(){
        return new ArrayList<>(CLIENTS);
    }

    /**
     * Added once, upper-cased, so "loop" and "LOOP" are the same label.
     */
    public static void addLabel(String name){
        if(!LABELS.contains(name.toUpperCase()))
            LABELS.add(name.toUpperCase());
    }

    public static void addTransition(String name){
        if(!TRANSITION_NAMES.contains(name.toUpperCase()))
            TRANSITION_NAMES.add(name.toUpperCase());
    }

    /**
     * Appends to an existing block with a newline between, e.g. appending "movlw 1" twice under
     * "t1" stores "MOVLW 1\nMOVLW 1" under "T1".
     */
    public static void appendCode(String transitionName, String code){
       if(CODE_BLOCK.containsKey(transitionName.toUpperCase())){
           String newCode = CODE_BLOCK.get(transitionName.toUpperCase())+"\n"+code;
                  CODE_BLOCK.replace(transitionName.toUpperCase() , newCode.toUpperCase());
       }
       else
            CODE_BLOCK.put(transitionName.toUpperCase(), code.toUpperCase());
    }

    public static void addMacro(String macrosTitle) {
        if(!MACROS_NAMES.contains(macrosTitle.toUpperCase()))
            MACROS_NAMES.add(macrosTitle.toUpperCase());
    }

    /**
     * Key and code are upper-cased. Replacing keeps the key's original position in the map.
     */
    public static void setFooter(String identity, String footerCode) {
        if(FOOTER.containsKey(identity.toUpperCase()))
             FOOTER.replace(identity.toUpperCase(),footerCode.toUpperCase());
        else
            FOOTER.put(identity.toUpperCase(),footerCode.toUpperCase());
    }

    public static void setHeader(String identity, String headerCode) {
        if(HEADER.containsKey(identity.toUpperCase()))
            HEADER.replace(identity.toUpperCase(),headerCode.toUpperCase());
        else
            HEADER.put(identity.toUpperCase(),headerCode.toUpperCase());
    }

    public static void addClient(String macrosName) {
        if(!CLIENTS.contains(macrosName.toUpperCase()))
         CLIENTS.add(macrosName.toUpperCase());
    }

    // A name is kept in only one of the pending and used lists
    public static void addPending(String pending) {
        if(!PENDING_NAMES.contains(pending.toUpperCase()) && !USED_NAMES.contains(pending.toUpperCase()))
         PENDING_NAMES.add(pending.toUpperCase());
    }

    public static void addUsed(String used) {
        if(!USED_NAMES.contains(used.toUpperCase()) && !PENDING_NAMES.contains(used.toUpperCase()))
            USED_NAMES.add(used.toUpperCase());
    }

    /**
     * Looks in USED_NAMES first and in PENDING_NAMES only if absent there. The add methods keep a
     * name in at most one of them.
     */
    public static void removeName(String name) {
        List<String>used  = USED_NAMES;
        if(used.contains(name.toUpperCase()))
               used.remove(name.toUpperCase());
        else {
            used = PENDING_NAMES;
            if(used.contains(name.toUpperCase()))
               used.remove(name.toUpperCase());
        }
    }

    public static void removeLabel(String name) {
        if(LABELS.contains(name.toUpperCase()))
        LABELS.remove(name.toUpperCase());
    }

}
