/*
 * Builds PIC18 assembly text for a SIM800L GSM module on the serial port set up through TXSTA2 and
 * RCSTA2. buildSetup emits the shared read-byte, send-byte and initialization routines, and the
 * public command builders emit inline code that calls them. Every byte sent goes through the
 * shared buffer register and a CALL to the send routine, so buffer must be declared (definePins
 * registers it) and the setup routines must be in the output. Literal text is emitted one
 * character at a time. Names found in a message are sent from their registered variables, and
 * MacroRegistry records which variables and arrays the generated code needs.
 */
package com.example.fastindustrialdevelopment.IOBlockPart.gsm;

import com.example.fastindustrialdevelopment.IOBlockPart.assembly.MacroRegistry;
import com.example.fastindustrialdevelopment.IOBlockPart.blockui.InitStepBlockView;
import com.example.fastindustrialdevelopment.IOBlockPart.timing.DelayCodeGenerator;
import com.example.fastindustrialdevelopment.SimulationPart.cpu.PicCpu;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Génère le code assembleur du module GSM SIM800L
 *
 */
public class Sim800LCommands {


    // compteur des étiquettes de boucle d'écriture
    private int writeCounter = 0;


    /**
     * Emits the receive routine. It restarts TMR0 from zero and clears buffer and the timer flag,
     * then loops until a byte arrives or the timer flag sets. An arriving byte is copied from
     * 0XF1D into buffer. A set timer flag makes it return with buffer still 0, so a timeout leaves
     * 0 in buffer.
     */
    private String readByteCode(float baudrate) {
        String ASM;

        // Each pass of the wait loop clears CREN only when OERR is set, but always sets it again,
        // so an overrun is cleared before the timeout and byte checks.
        ASM = "" +
                "GSMSIM800L_read_byte:" + "\n" +
                "CLRF   TMR0H" + "\n" +
                "CLRF   TMR0L" + "\n" +
                "CLRF   buffer" + "\n" +
                "BCF INTCON, 0X02 //CLEAR TMR0IF" + "\n" +


                //Configuration de TMR0 en timer 16 bits
                "MOVLW  0X81" + "\n" +                              //Registre T0CON, configuration de TMR0
                "MOVWF  0XFD5" + "\n" +

                "GSMSIM800L_WAIT_BYTE:" + "\n" +
                "BTFSC  RCSTA2,OERR" + "\n" +
                "BCF  RCSTA2,CREN" + "\n" +
                "BSF  RCSTA2,CREN" + "\n" +

                "BTFSS INTCON, 0X02 //TEST TMR0IF" + "\n" +                                   //Timer 0 du micro
                "GOTO   GSMSIM800L_R_NEXT1" + "\n" +
                "RETURN "+"\n" +
                "GSMSIM800L_R_NEXT1:" + "\n" +

                "BTFSS  0XFA4, 5" + "\n" +                          //attente de réception d'un octet
                "BRA    GSMSIM800L_WAIT_BYTE" + "\n" +
                "MOVLB  0XF" + "\n" +
                "MOVFF  0XF1D,buffer" + "\n" +

        "return" + "\n";



        return ASM;
    }


    /**
     * Emits the send routine, which takes its byte from buffer. W is reloaded from buffer each
     * time bit 4 of 0XFA4 is polled. Once that bit is set, W is written to 0XF1C in bank 0xF and
     * bank 0 is selected again before returning.
     */
    private String sendByteCode(float baudrate) {
        String msg = "";

        msg += "" ;
        msg += "gsmsim800l_send_byte:" + "\n";
        msg += "MOVF   buffer,W" + "\n";
        msg += "MOVLB  0" + "\n";
        msg += "BTFSS  0XFA4, 4" + "\n";
        msg += "BRA    gsmsim800l_send_byte" + "\n";

        msg += "MOVLB  0XF" + "\n";
        msg += "MOVWF  0XF1C; TXREG2" + "\n";
        msg += "MOVLB  0" + "\n";
        msg += "return" + "\n";
        return msg;
    }

    /**
     * Emits the GSMSIM800L_INITIALIZATION routine: it sets up the serial registers, loads the baud
     * divisor into 0XF1E/0XF1F, then sends five AT commands. It relies on the send routine being
     * in the same output, as buildSetup provides.
     */
    public String initialization(Float baudrate) {
        String msg = "";


        // The divisor is clock / baud / 4 - 1, truncated by the int cast. For example, a clockRate
        // of 16000000 at 9600 baud gives 16000000 / 9600 / 4 - 1 = 415.67, so D = 415. That splits
        // into a low byte of 415 % 256 = 159 and a high byte of 415 >> 8 = 1.
        int D = (int) (((PicCpu.clockRate / (baudrate) / 4) - 1));
        int spbrg=D%256 ;
        int spbrgh=D>>8 ;

        msg += "GSMSIM800L_INITIALIZATION:" + "\n";
        msg += "MOVLB 0XF " + "\n";
        msg += "MOVLW 0X24;  TXEN=0 BRGH=1 SYNC=0 TX9=0" + "\n";                    //Initialisation du BR
        msg += "MOVWF TXSTA2; charger dans TXSTA" + "\n" ;
        msg += "MOVLW  0X90; SPEN=1 CREN=1 RX9=0" + "\n";
        msg += "MOVWF RCSTA2; charger dans RCSTA" + "\n";
        msg += "BSF INTCON,PEIE; activation interruption preripherique" + "\n";
        msg += "BSF 0XF20, 0X3 ;BAUDCON2 ,BRG16 " + "\n";
        // Both bytes are written as decimal literals. The & 0xFF mask keeps only 8 bits of the
        // high byte, so a divisor above 65535 keeps only its low 16 bits.
        msg += "MOVLW " + (spbrg & 0xFF) + "\n";
        msg += "MOVWF 0XF1E ;SPBRG2" + "\n";
        msg += "MOVLW " + ((spbrgh >> 0) & 0xFF) + "\n";
        msg += "MOVWF 0XF1F ;SPBRGH2" + " configuration vitesse de communication" + "\n";

        // Each command ends with a carriage return and is sent as literal W loads, with no wait
        // for the module's reply between commands.
        msg += encodeAsciiString("AT\r");//test gsm
        msg += encodeAsciiString("AT+CMEE=1\r");//détailler erreurs
        msg += encodeAsciiString("AT\r");//test gsm
        msg += encodeAsciiString("AT+CMGF=1\r");//format sms / retours =1
        msg += encodeAsciiString("AT+CNMI=2,2,2,0,0\r");//description retour de réponse

        msg += "RETURN" + "\n";

        return msg;
    }

    /**
     * Emits a dash-separated sequence. A "+" token or a single-digit token is sent as its
     * character code. Any other token is taken as a variable whose register is that name plus "1":
     * it is recorded with MacroRegistry.addUsed and copied into buffer. For example, "0-6-X" sends
     * 48 and 54, then MOVFF X1,buffer.
     */
    private String encodeSendSequence(String value_c) {
        String msg = "";

        int count_c;

        //split répétitions séparées par -
        String[] words = value_c.split("-");

        for (count_c = 0; count_c < words.length; count_c++) {
            //test si +
            if (words[count_c].equals("+")) {
                msg += "MOVLW " + (int) words[count_c].toCharArray()[0] + "//" + words[count_c].toCharArray()[0] + "\n";
                msg += "MOVWF buffer" + "\n";
                msg += "CALL " + "GSMSIM800L_send_byte" + "\n";
            }
            //test sur une variable et non variable ascii numérique
            else if ((words[count_c].length() == 1)) {
                // Float.valueOf succeeds for a single digit, so a one-character token that is not
                // a number falls into the catch and is treated as a variable.
                try {
                    float testfloat = Float.valueOf(words[count_c]);
                    //nombre
                    msg += "MOVLW " + (int) words[count_c].toCharArray()[0] + "//" + words[count_c].toCharArray()[0] + "\n";
                    msg += "MOVWF buffer" + "\n";
                    msg += "CALL " + "GSMSIM800L_send_byte" + "\n";
                }
                catch (Exception e){
                    MacroRegistry.addUsed(words[count_c]+ "1");
                    msg += "MOVFF " + words[count_c] + "1,buffer" + "\n";
                    msg += "CALL " + "GSMSIM800L_send_byte" + "\n";
                }
            }
            else {
                MacroRegistry.addUsed(words[count_c]+ "1");
                msg += "MOVFF " + words[count_c] + "1,buffer" + "\n";
                msg += "CALL " + "GSMSIM800L_send_byte" + "\n";
            }
        }
      return msg;
    }

    /**
     * Sends each character as a literal, using three instructions per character. For example,
     * "AT\r" loads 65, 84 and 13 in turn into buffer and calls the send routine after each.
     */
    private String encodeAsciiString(String value_c) {
        String msg = "";
        char[] chars = value_c.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            msg += "MOVLW " + (int) chars[i] + "//" + chars[i] + "\n";
            msg += "MOVWF buffer" + "\n";
            msg += "CALL " + "GSMSIM800L_send_byte" + "\n";
        }
      return msg;
    }

    /**
     * Answers an incoming call with ATA followed by a 500 ms delay from DelayCodeGenerator. The
     * first emitted line is an assembly comment, not a label, so this code runs inline where it is
     * placed.
     */
    public String acceptCall() {
        String msg = "";
        msg += "//GSMSIM800L_ACCEPT_CALL:\n";
        msg += encodeAsciiString("ATA\r");
        msg += new DelayCodeGenerator().buildDelayMillis(500.0) + "\n";
      return msg;
    }

    /**
     * Dials a number given as a dash-separated sequence (see encodeSendSequence), placed between
     * the ATD prefix and the closing ";\r".
     */
    public String dial(String value_c){
        String msg = "";
        msg += encodeAsciiString("ATD+ ");
        msg += encodeSendSequence(value_c);
        msg += encodeAsciiString(";\r");
       return msg;
    }

    /**
     * Registers buffer as pending and defines pin macros from the map's "RX" and "TX" entries; a
     * missing key is concatenated as the text null. TX is made an output and driven high, and RX
     * is made an input.
     */
    public String definePins(HashMap<String,String> pinsSelected){

        String msg = "";
        MacroRegistry.addPending("buffer");
        msg += "#DEFINE GSMSIM800L_RX_PIN " + pinsSelected.get("RX") + "\n";
        msg += "#DEFINE GSMSIM800L_TX_PIN " + pinsSelected.get("TX") + "\n";
        msg += "#DEFINE GSMSIM800L_RX_PIN_TRIS " + pinsSelected.get("RX") + "_TRIS" + "\n";
        msg += "#DEFINE GSMSIM800L_TX_PIN_TRIS " + pinsSelected.get("TX") + "_TRIS" + "\n";
        msg += "BCF GSMSIM800L_TX_PIN_TRIS" + "\n";
        msg += "BSF GSMSIM800L_RX_PIN_TRIS" + "\n";
        msg += "BSF GSMSIM800L_TX_PIN" + "\n";

        return msg;
    }

    /**
     * Emits an inline loop that reads nbVar bytes into the array nameVar through FSR0
     * post-increment. It registers nameVar:nbVar as a label entry and nameVarSize as the counter.
     * The loop label carries only counter, so each call in one program needs a different counter.
     * A count of 0 becomes 255 at the first DECFSZ, so the loop then runs 256 times.
     */
    public String readBytes(String nameVar, String nbVar,int counter){
        // ajoute les variables nescessaire
        MacroRegistry.addPending(nameVar + "Size");
        MacroRegistry.addLabel(nameVar + ":" + nbVar);
        // introduit dans w le nombre de variable à lire
        String msg = "";
        msg +=
                "MOVLW " + nbVar + "\n" +
                        "MOVWF " + nameVar + "Size" + "\n" ;
        // créer un pointeur sur la première variable du tableau
        msg+=
                "LFSR " + "FSR0," + nameVar + "\n";
        // Lire le byte qui arrive
        msg+=
                "GSMSIM800L_READ_BYTE_PROCESS"+counter+":" + "\n" +
                        "CALL GSMSIM800L_read_byte" +"\n" +
                        "MOVFF " + "buffer,POSTINC0" +"\n" ;
        // diminuer le registre et tanque pas nul reboucler
        msg+=
                "DECFSZ " + nameVar + "Size"+",f" +"\n" +
                        "BRA " +  "GSMSIM800L_READ_BYTE_PROCESS"+counter  +"\n";

        return msg;
    }

    /**
     * Builds inline SMS code in stages: text mode, then AT+CMGS with the quoted number from
     * encodeSendSequence, then the body from sendWithVariables. A DelayCodeGenerator delay follows
     * each stage. counter is passed on for the array loop labels.
     */
    public String sendSms(String number,String text,int counter){

        String msg = "";
        msg += "//GSMSIM800L_SendSMS:\n";
        msg += encodeAsciiString("AT+CMGF=1\r");
        msg += new DelayCodeGenerator().buildDelayMillis(100.0) + "\n";

        msg += encodeAsciiString("AT+CMGS=\"");
        msg += encodeSendSequence(number);
        msg += encodeAsciiString("\"\r");
        msg += new DelayCodeGenerator().buildDelayMillis(500.0) + "\n";


        msg += sendWithVariables(text,counter);
        msg += new DelayCodeGenerator().buildDelayMillis(500.0) + "\n";

        // 0x1A (Ctrl+Z) termine le SMS
        msg += "MOVLW 0x1A" + "\n";
        msg += "MOVWF buffer" + "\n";
        msg += "CALL " + "GSMSIM800L_send_byte" + "\n";
        msg += new DelayCodeGenerator().buildDelayMillis(500.0) + "\n";
        return msg;
    }

    /**
     * Has the same loop shape as readBytes, but each byte is copied from the array through FSR0
     * post-increment into buffer and sent. The label joins nameVar, counter and writeCounter, so
     * repeated calls on this instance with the same name and counter still get distinct labels.
     */
    public String writeBytes(String nameVar, String nbVar,int counter){
        // ajoute les variables nescessaire
        MacroRegistry.addPending(nameVar + "Size");
        MacroRegistry.addLabel(nameVar + ":" + nbVar);
        // introduit dans w le nombre de variable à envoyer
        String msg = "";
        msg +=
                "MOVLW " + nbVar + "\n" +
                        "MOVWF " + nameVar + "Size" + "\n" ;
                // créer un pointeur sur la première variable du tableau
        msg+=
                "LFSR " + "FSR0," + nameVar + "\n";
        // diminuer le registre et tanque pas nul reboucler
                msg+=nameVar + counter + "GSMSIM800L_WRITE_BYTE_PROCESS" + this.writeCounter + ":" + "\n" +
                        "MOVFF POSTINC0,buffer" +"\n"+
                        "CALL GSMSIM800L_send_byte" +"\n"+
                        "DECFSZ " + nameVar + "Size"+",f" +"\n"+
                        "BRA " + nameVar + counter + "GSMSIM800L_WRITE_BYTE_PROCESS" + this.writeCounter  +"\n";
        // Advancing writeCounter after each call keeps the next label of this instance distinct.
        this.writeCounter++;
      return msg;
    }

    /**
     * Concatenates the three shared routines, each given the baud rate parsed from
     * InitStepBlockView.gsmBaudRate. The command builders' CALLs rely on this code.
     */
    public String buildSetup() {
        // we create all the asm functions of GSM SIM800L
        String ASM = "";
        ASM += readByteCode(Float.valueOf(InitStepBlockView.gsmBaudRate));
        ASM += sendByteCode(Float.valueOf(InitStepBlockView.gsmBaudRate));
        ASM += initialization(Float.valueOf(InitStepBlockView.gsmBaudRate));

        return ASM;
    }

    /**
     * Emits a message that mixes literal text with variables. Names known to MacroRegistry that
     * appear in the text are replaced by a delimiter: label entries of the form name:count, and
     * used entries with their last character removed. The text is split at the delimiter, and each
     * literal segment is sent one character at a time, followed by the next queued variable.
     */
    public String sendWithVariables(String text, int counter) {


        // Only the text is upper-cased, so a name is found only when its own letters are upper
        // case. The matched key is then copied from the original text at the same position.
        String textCaps = text.toUpperCase();

        List<String> RemoveList = new ArrayList<>();
        List<Integer> RemoveListInteger = new ArrayList<Integer>();
        List<Integer> RemoveListPosition = new ArrayList<Integer>();
        List<String> allNames = new ArrayList<>();

        allNames.addAll(MacroRegistry.getLabelNames());
        allNames.addAll(MacroRegistry.getUsedNamesCopy());

        String delimiter = "////";
        int stringSpecial=0;
        int nbvar=0;

        String preText = text;
        for (String s : allNames) {
            String Name;
            int Number_int=0;
            if (s.contains(":")){
                Name = s.substring(0, s.indexOf(':'));
                try {
                    // A count that does not parse stays 0, so that name is then sent as a single
                    // register rather than as an array.
                    Number_int = Integer.valueOf(s.substring(s.indexOf(':') + 1).trim());
                }  catch (NumberFormatException nfe) {
                    }
            }
            else {
                // Dropping the last character of a used entry gives the name that is searched for
                // in the text.
                Name = s.substring(0, s.length() - 1);
            }

                if (textCaps.contains(Name)) {
                int findQuote = textCaps.indexOf(Name);//position dans le text  d'une variable
                int endofname = findQuote + (Name.length());// position de la fin de la variable = posdébutvariable + taille de la variable
                String Key = text.substring(findQuote, endofname);// copie la  variable de la variable String texte

                // Every occurrence of the name is replaced by the delimiter, and the variable is
                // queued for each occurrence, in the order of the text.
                preText = preText.replace(text.substring(findQuote, endofname), delimiter);//remplace la clé de la variable par ////
                // A key already queued is skipped, so its occurrences are not queued twice.
                // RemoveList and RemoveListInteger get the same index, so names and counts stay
                // paired, and stringSpecial counts the entries.
                if (!RemoveList.contains(Key)) {
                    for (int at = findQuote; at >= 0; at = text.indexOf(Key, at + Key.length())) {
                        int insertAt = MacroRegistry.textOrderSlot(RemoveListPosition, at);
                        RemoveList.add(insertAt, Key);//ajoute la variable à une liste
                        RemoveListInteger.add(insertAt, Number_int);
                        stringSpecial++;
                    }
                }
            }

        }
        // Example: with a used name TEMP1 and the text "T=TEMP", preText is "T=////". Splitting
        // gives "T=" and "", so 'T' and '=' are sent, then MOVFF TEMP1,buffer, and the empty last
        // segment adds nothing.
        String[] tabPreText = preText.split(delimiter, -1);

        String msg = "";
        // The negative limit keeps trailing empty strings, so every queued variable follows a
        // piece of text, an empty one between adjacent names.
        if (tabPreText.length == 0) {
            while (stringSpecial>0){
                stringSpecial--;
                String nameTemp = RemoveList.get(nbvar);
                int valueTemp = RemoveListInteger.get(nbvar);
                if (valueTemp>0){
                    msg += this.writeBytes(nameTemp,""+valueTemp,counter) + "\n";
                }else{
                    msg += "MOVFF  " + nameTemp +"1,buffer" +"\n";
                    msg += "CALL  GSMSIM800L_send_byte" +"\n";
                }
                nbvar++;
            }
        } else {
            for (String tabmsg : tabPreText) { // ("text1////text2////text3////text4")
                char[] chars = tabmsg.toCharArray();// ("text1")
                for (char C : chars) {
                    msg += "MOVLW  " + (int) C + "\n";
                    msg += "MOVWF  buffer" + "\n";
                    msg += "CALL  GSMSIM800L_send_byte" + "\n";
                }
                // Each text segment is followed by the next queued variable; the last segment by
                // none.
                if (stringSpecial>0){
                    stringSpecial--;//enlève remplacement de variable
                    String nameTemp = RemoveList.get(nbvar);
                    int valueTemp = RemoveListInteger.get(nbvar);
                    // A positive count marks an array, which is sent with writeBytes, and that
                    // also advances writeCounter. Otherwise the register named by the name plus
                    // "1" is copied into buffer.
                    if (valueTemp>0){
                        msg+= this.writeBytes(nameTemp,""+valueTemp,counter)+ "\n";
                    }else{
                        msg += "MOVFF  " + nameTemp +"1,buffer" +"\n";
                        msg += "CALL  GSMSIM800L_send_byte" +"\n";
                    }
                    nbvar++;
                }
            }


        }
        return msg ;
    }
}
