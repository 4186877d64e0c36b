package com.example.fastindustrialdevelopment.IOBlockPart.assembly;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Static registry shared by all callers. The assembly names (labels, used and pending names) and
 * the code-block keys are stored upper-cased, so names differing only in case count as one. The
 * Arduino names, prototypes and code blocks keep their case, because C is case-sensitive.
 */
public
class                                                                              MacroRegistry{

    public static List<String> labelNames                   =  new ArrayList<String>();

    public static List<String> transitionNames              =  new ArrayList<String>();

    public static List<String> clientNames                  =  new ArrayList<String>();

    public static List<String> serverNames                  =  new ArrayList<String>();

    public static List<String> macroNames                   =  new ArrayList<String>();

    public  static LinkedHashMap<String , String> codeBlocks   = new LinkedHashMap<>();

    public  static LinkedHashMap<String , String> headers      = new LinkedHashMap<>();

    public  static LinkedHashMap<String , String> footers      = new LinkedHashMap<>();

    public  static List<String> usedNames                      = new ArrayList<String>();

    public  static List<String> pendingNames                   = new ArrayList<String>();

    /**
     * Returns a copy of macroNames. Changing the returned list does not change the registry.
     */
    public static List<String> getUsedNames(){
        return new ArrayList<>(macroNames);
    }

    public static List<String> getLabelNames(){
        return new ArrayList<>(labelNames);
    }

    public static List<String> getTransitionNames(){
        return new ArrayList<>(transitionNames);
    }

    // Wraps every code block in its header and footer, stores the result back and joins all blocks
    public static String buildCode(){
            String macrosCode="";
        // LinkedHashMap keeps blocks in first-insertion order. The replace in appendCode does not
        // move an existing key.
        for( Map.Entry<String,String> entry : codeBlocks.entrySet()) {
            String value  = entry.getValue().toString();
            String key    = entry.getKey().toString();
            String   code = headers.get(key) + "\n" + value + "\n" + footers.get(key);
         // Writes the wrapped text back into codeBlocks, so after this call the map holds header,
         // body and footer together.
         entry.setValue(code);
            macrosCode += "\n" + code;
        }
        // Each block is preceded by a newline, so the joined result also starts with one.
        return macrosCode;
    }

    public static  List<String> getPendingNames(){
        return new ArrayList<>(pendingNames);
    }

    public static  List<String> getUsedNamesCopy(){
        return new ArrayList<>(usedNames);
    }

    public static  List<String> getServerNames(){
        return new ArrayList<>(serverNames);
    }

    public static  List<String> getClientNames(){
        return new ArrayList<>(clientNames);
    }

    /**
     * Added once, upper-cased, so "loop" and "LOOP" are the same label.
     */
    public static void addLabel(String name){
        if(!labelNames.contains(name.toUpperCase()))
            labelNames.add(name.toUpperCase());
    }

    public static void addTransition(String name){
        if(!transitionNames.contains(name))
            transitionNames.add(name);
    }

    /**
     * Appends to an existing block with a newline between, e.g. appending "x = 1;" twice under
     * "t1" stores "x = 1;\nx = 1;" under "T1".
     */
    public static void appendCode(String transitionName, String code){
       if(codeBlocks.containsKey(transitionName.toUpperCase())){
           String newCode = codeBlocks.get(transitionName.toUpperCase())+"\n"+code;
                  codeBlocks.replace(transitionName.toUpperCase() , newCode);
       }
       else
            codeBlocks.put(transitionName.toUpperCase(), code);
    }

    public static void addMacro(String macrosTitle) {
        if(!macroNames.contains(macrosTitle))
            macroNames.add(macrosTitle);
    }

    /**
     * The key is upper-cased, the code kept as given. Replacing keeps the key's original position
     * in the map.
     */
    public static void setFooter(String identity, String footerCode) {
        if(footers.containsKey(identity.toUpperCase()))
             footers.replace(identity.toUpperCase(),footerCode);
        else
            footers.put(identity.toUpperCase(),footerCode);
    }

    public static void addHeader(String identity, String headerCode) {
        if(headers.containsKey(identity.toUpperCase()))
            headers.replace(identity.toUpperCase(),headerCode);
        else
            headers.put(identity.toUpperCase(),headerCode);
    }

    public static void addClient(String macrosName) {
        if(!clientNames.contains(macrosName))
         clientNames.add(macrosName);
    }

    // A name is kept in only one of the pending and used lists
    public static void addPending(String pending) {
        if(!pendingNames.contains(pending.toUpperCase()) && !usedNames.contains(pending.toUpperCase()))
         pendingNames.add(pending.toUpperCase());
    }

    public static void addUsed(String used) {
        if(!usedNames.contains(used.toUpperCase()) && !pendingNames.contains(used.toUpperCase()))
            usedNames.add(used.toUpperCase());
    }

    /**
     * Looks in usedNames first and in pendingNames only if absent there. The add methods keep a
     * name in at most one of them.
     */
    public static void removeName(String name) {
        List<String>used  = usedNames;
        if(used.contains(name.toUpperCase()))
               used.remove(name.toUpperCase());
        else {
            used = pendingNames;
            if(used.contains(name.toUpperCase()))
               used.remove(name.toUpperCase());
        }
    }

    public static void removeLabel(String name) {
        if(labelNames.contains(name.toUpperCase()))
        labelNames.remove(name.toUpperCase());
    }

    /**
     * Puts a name's place in a print text into the ascending list of places found so far and
     * returns its slot there, so that the text generators queue names in the order of the text.
     * For places [3, 9], place 5 goes to slot 1.
     */
    public static int textOrderSlot(List<Integer> places, int place) {
        int slot = 0;
        while (slot < places.size() && places.get(slot) < place) slot++;
        places.add(slot, place);
        return slot;
    }

}
