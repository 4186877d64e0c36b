/*
 * Builds assembly text for a bit-banged serial port. pinDefines aliases RX_PIN, TX_PIN and their
 * _TRIS names from a pin map, and sets TX as an idle-high output and RX as an input. buildRoutines
 * emits the subroutines uart_soft_read_byte, uart_soft_read_byte_block and uart_soft_send_byte,
 * timed from InitStepBlockView.uartBaudRate through DelayCodeGenerator. buildSendCode,
 * buildArrayReadCode and buildArrayWriteCode emit call sites that jump to those labels and move
 * data through the shared buffer variable, so their output only assembles together with
 * buildRoutines' output. All generators but pinDefines also register the names and labels they
 * rely on in MacroRegistry.
 */
package com.example.fastindustrialdevelopment.IOBlockPart.uartsoft;

import com.example.fastindustrialdevelopment.IOBlockPart.assembly.MacroRegistry;
import com.example.fastindustrialdevelopment.IOBlockPart.blockui.InitStepBlockView;
import com.example.fastindustrialdevelopment.IOBlockPart.timing.DelayCodeGenerator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class UartSoftCodeGenerator {


  /**
   * Passes the ratio through unchanged. Reads use 100, and sends use the per-rate value chosen in
   * sendByteCode.
   */
  private String delayCode(float baud,float ratio) {
    DelayCodeGenerator DLY = new DelayCodeGenerator();
    return DLY.delayFromRatio(baud,ratio);
  }


  /**
   * Waits for RX to drop, delays one bit time, then samples RX eight times, one bit delay apart.
   * Each sample is folded in at bit 7 before a right rotate through carry. RLCF after the loop
   * rotates back once, and a final delay follows, leaving the received byte in buffer.
   */
  private String readByteCode(float baud) {

    // register the working variables
    MacroRegistry.addPending("buffer");
    MacroRegistry.addPending("byte_num");

    String code="";
    code = code+"uart_soft_read_byte: \n";
    // byte_num counts the eight data bits down, and decfsz exits the loop when it reaches zero.
    code = code+"movlw 8\n";
    code = code+"movwf byte_num\n";
    code = code+"clrf buffer \n" ;
    code = code+"clrf WREG \n" ;
    code = code+"bsf RX_PIN_TRIS\n";// RX pin as input
    code = code+"uart_soft_waitStartBit:\n" ;

    // The "//" text is part of the emitted assembly line, not a Java comment. btfsc skips the
    // branch once RX reads low, so the loop spins while the line is high.
    code = code+"btfsc RX_PIN//start bit always zero\n" ;
    code = code+"bra uart_soft_waitStartBit\n" ;

    code = code+delayCode(baud,100)+"\n";

    code = code+"uart_soft_read_bit:\n" ;
    code = code+"movf buffer,w\n" ;
    code = code+"btfsc RX_PIN\n" ;
    code = code+"addlw 0x80\n" ;    // set the top bit when RX is high

    code = code+"movwf buffer\n" ;
    code = code+"RRCF buffer,f\n" ;

    code = code+delayCode(baud,100)+"\n";
    code = code+"decfsz byte_num,f\n" ;    // loop until all bits are read
    code = code+"bra uart_soft_read_bit\n" ;
    code = code+"RLCF buffer,f\n" ;
    // Trailing bit delay; the block variant below omits it.
    code = code+delayCode(baud,100)+"\n";
    code = code+"return\n";
    return code;
  }

  /**
   * Same receive loop under uart_soft_block_ labels, but without setting RX_PIN_TRIS and without
   * the trailing delay. buildArrayReadCode sets the TRIS bit once and then calls this once per
   * element.
   */
  private String readByteBlockCode(float baud) {

    // register the working variables
    MacroRegistry.addPending("buffer");
    MacroRegistry.addPending("byte_num");

    String code="";
    code = code+"uart_soft_read_byte_block: \n";
    code = code+"movlw 8\n";
    code = code+"movwf byte_num\n";
    code = code+"clrf buffer \n" ;
    code = code+"clrf WREG \n" ;
    code = code+"uart_soft_block_waitStartBit:\n" ;

    code = code+"btfsc RX_PIN//start bit always zero\n" ;
    code = code+"bra uart_soft_block_waitStartBit\n" ;

    code = code+delayCode(baud,100)+"\n";

    code = code+"uart_soft_block_read_bit:\n" ;
    code = code+"movf buffer,w\n" ;
    code = code+"btfsc RX_PIN\n" ;
    code = code+"addlw 0x80\n" ;    // set the top bit when RX is high

    code = code+"movwf buffer\n" ;
    code = code+"RRCF buffer,f\n" ;

    code = code+delayCode(baud,100)+"\n";
    code = code+"decfsz byte_num,f\n" ;    // loop until all bits are read
    code = code+"bra uart_soft_block_read_bit\n" ;
    code = code+"RLCF buffer,f\n" ;


    code = code+"return\n";
    return code;
  }


  private String sendByteCode(float baud) {

    // register the working variable
    MacroRegistry.addPending("byte_num");
    int delayRatio = 100;
    // bit delay tuned for the common baud rates
    switch ((int) baud) {
      case 9600: {
        delayRatio = 96;
        break;
      }
      case 19200: {
        delayRatio = 99;
        break;
      }
      default:
        delayRatio = 100;
    }

    String code="";
    code = code+"uart_soft_send_byte:\n";
    code = code+"bcf TX_PIN_TRIS\n";// TX pin as output
    code = code+"bcf TX_PIN//start bit always zero\n" ;
    // Runs nine passes. The first branches straight to the delay, so the start bit just driven low
    // lasts one bit time, and the remaining eight send the data bits. RRCF moves bit 0 into carry
    // first, so bits go out least significant first.
    code = code+"movlw 9\n" ;
    code = code+"movwf byte_num\n" ;
    code = code+"bra uart_soft_sendByte_next_step\n" ;

    code = code+"uart_soft_send_bit:\n" ;
    code = code+"RRCF buffer,f\n" ;    // next bit into carry
    // btfss skips the branch when carry is set, falling into the high-bit path.
    code = code+"btfss STATUS, C//CARRY BIT\n" ;
    code = code+"bra uart_soft_low_bit\n" ;

    code = code+"uart_soft_high_bit:\n" ;
    code = code+"bsf TX_PIN//high\n" ;
    code = code+"bra uart_soft_sendByte_next_step\n" ;

    code = code+"uart_soft_low_bit:\n" ;
    code = code+"bcf TX_PIN //low\n" ;

    code = code+"uart_soft_sendByte_next_step:\n";
    code = code+delayCode(baud,delayRatio)+"\n";

    code = code+"DECFSZ byte_num,f\n" ;

    code = code+"bra uart_soft_send_bit\n" ;
    // After the ninth decrement reaches zero the branch is skipped, and the stop bit follows,
    // holding TX high for one more bit time.
    code = code+"nop\n" ;
    code = code+"bsf TX_PIN//stop bit always one\n" ;
    code = code+delayCode(baud,delayRatio)+"\n";


    code = code+"return\n";
    return code;
  }

  //---------------------------------------------------------------------------------------
  public String pinDefines(HashMap<String,String> map) {
    String codes="";
    codes = codes + "#DEFINE RX_PIN "+map.get("RX")+"\n";
    codes = codes + "#DEFINE TX_PIN "+map.get("TX")+"\n";
    codes = codes + "#DEFINE RX_PIN_TRIS "+map.get("RX")+"_TRIS\n";
    codes = codes + "#DEFINE TX_PIN_TRIS "+map.get("TX")+"_TRIS\n";

    //set Tris value: TX output idling high, RX input
    codes = codes + "BCF TX_PIN_TRIS\n";
    codes = codes + "BSF TX_PIN\n";
    codes = codes + "BSF RX_PIN_TRIS\n";

    return codes;
  }

  public String buildRoutines() {
    String code = "";
    // All three routines use the same rate, converted with Float.valueOf.
    code = code + readByteCode(Float.valueOf(InitStepBlockView.uartBaudRate));
    code = code + readByteBlockCode(Float.valueOf(InitStepBlockView.uartBaudRate));
    code = code + sendByteCode(Float.valueOf(InitStepBlockView.uartBaudRate));
    return code;
  }

  //---------------------------------------------------------------------------------------
  //mode -> 1: software send, otherwise hardware TXREG1
  public String buildSendCode(int mode,String data,int ratio) {
    String actCode;

    MacroRegistry.addUsed("buffer");

    // names are matched case-insensitively and cut out of the original text
    String upperData = data.toUpperCase();
    // sData becomes the text with each matched name replaced by the "////" marker. A literal
    // "////" in the input also acts as a name slot.
    String sData = data;
    List<String> names=new ArrayList<>();
    List<Integer> sizes=new ArrayList<>();
    List<Integer> starts=new ArrayList<>();

    // labels may carry an array size as "NAME:SIZE"
    List<String> labelList = new ArrayList<>();
    // Labels come first, then used names; output follows the order in the text.
    labelList.addAll(MacroRegistry.getLabelNames());
    labelList.addAll(MacroRegistry.getUsedNamesCopy());

    int counter = 0;
    // An entry "NAME:SIZE" yields NAME and its size, with an unparsable size counted as 0. Any
    // other entry loses its last character, e.g. "TEMP1" becomes "TEMP", and the "1" is added back
    // when the byte is sent.
    for (String name : labelList) {
      String nameTrim;
      int sizeCount =0 ;
      if(name.contains(":")) {
        nameTrim = name.substring(0,name.indexOf(':'));
        try {
          String size = name.substring(name.indexOf(':')+1).trim();
          sizeCount = Integer.valueOf(size);
        }
        catch (NumberFormatException nfe)
        {
          sizeCount =0;
        }

      }
      else {
        nameTrim = name.substring(0,name.length()-1);
      }
      // The name must appear in the upper-cased text, but scannedName is cut from the original
      // text, so it keeps the user's case. replace then swaps every occurrence of that spelling
      // for the marker.
      if(upperData.contains(nameTrim)) {
        int startIndex = upperData.indexOf(nameTrim);
        int endIndex = nameTrim.length()+startIndex;

        String scannedName = data.substring(startIndex, endIndex);
        sData = sData.replace(data.substring(startIndex, endIndex),"////");
        // Each occurrence of a new name is inserted at the slot textOrderSlot returns for its
        // position, which keeps names and sizes parallel, and counter counts them. A name already
        // collected is not added again.
        if(!names.contains(scannedName)){
          for (int at = data.indexOf(scannedName); at >= 0; at = data.indexOf(scannedName, at + scannedName.length())) {
            int slot = MacroRegistry.textOrderSlot(starts, at);
            names.add(slot, scannedName);
            sizes.add(slot,sizeCount);
            counter++;
          }
        }
      }
    }
    // The negative limit keeps trailing empty pieces, so "T=////" gives ["T=", ""] and "////" gives ["", ""].
    String[] datas = sData.split("////", -1);

    if(datas.length==0) {
      actCode = "";
      int arrayCounter=0;
      while (counter>0){
        counter--;
        String name = names.get(arrayCounter);
        int size = sizes.get(arrayCounter);
        if(size>0) {
          actCode = actCode+buildArrayWriteCode(name,size+"",ratio);
          actCode=actCode+"\n";
        }
        else {
          if(mode==1) {
            actCode = actCode + "MOVFF  " + name + "1,buffer\n";
            actCode = actCode + "CALL  uart_soft_send_byte\n";
          }
          else {
            actCode = actCode + "MOVFF  " + name + "1,TXREG1\n";
          }
        }
        arrayCounter++;
      }
      return  actCode;
    }

    actCode = "";
    int arrayCounter=0;
    // Pieces and names alternate: after each piece, the next collected name is emitted while any
    // remain. For "T=TEMP" with used name "TEMP1", the pieces are "T=" and "", so the output sends
    // 84 and 61, then TEMP1, then nothing.
    for(String _data:datas){
      // literal text is sent character by character
      for (char c : _data.toCharArray()) {
        // The operand is the character's decimal code, e.g. 'A' gives "MOVLW  65".
        actCode = actCode + "MOVLW  "+(int)c+"\n";
        actCode = actCode + "MOVWF  buffer\n";
        if(mode==1) {
          actCode = actCode + "CALL  uart_soft_send_byte\n";
        }
        else {
          actCode = actCode + "MOVFF  buffer,TXREG1\n";
        }
      }
      if(counter>0){
        counter--;
        String name = names.get(arrayCounter);
        int size = sizes.get(arrayCounter);
        // A positive size marks an array label, which is sent element by element through
        // buildArrayWriteCode with the caller's ratio.
        if(size>0) {

          actCode = actCode + buildArrayWriteCode(name, size + "", ratio);
          actCode = actCode + "\n";
        }
        else {
          actCode = actCode + "MOVFF  " + name + "1,buffer\n";
          if(mode==1) {
            actCode = actCode + "CALL  uart_soft_send_byte\n";
          }
          else {
            actCode = actCode + "MOVFF  buffer,TXREG1\n";
          }
        }
        arrayCounter++;
      }

    }




    String code = actCode;

    return code;
  }

  /**
   * Registers NAMESize and the label "NAME:SIZE", the form buildSendCode parses. FSR0 walks the
   * array from its start, POSTINC0 stores each received byte and advances, and NAMESize counts
   * down to zero. The loop label joins name and ratio, so two calls with the same pair produce
   * duplicate labels.
   */
  public String buildArrayReadCode(String name,String size,int ratio) {
    String code = "";
    MacroRegistry.addPending(name+"Size");
    MacroRegistry.addLabel(name+":"+size);


    code = code + "bsf RX_PIN_TRIS\n";// RX pin as input
    code = code + "MOVLW "+size+"\n";
    code = code + "MOVWF "+name+"Size\n";
    code = code + "LFSR FSR0,"+name+"\n";
    code = code + name+ratio+"_READ_BYTE_PROCESS:\n";
    code = code + "CALL uart_soft_read_byte_block\n";

    code = code+"MOVFF buffer,POSTINC0\n";
    code = code+"DECFSZ "+name+"Size,f\n";
    code = code+"BRA "+name+ratio+"_READ_BYTE_PROCESS\n";
    return code;
  }

  /**
   * Mirrors the read loop: POSTINC0 loads each element into buffer for uart_soft_send_byte. Its
   * label adds uart_soft_WRITE_, so it never collides with the read loop for the same name and
   * ratio.
   */
  public String buildArrayWriteCode(String name,String size,int ratio) {
    String code = "";
    MacroRegistry.addPending(name+"Size");
    MacroRegistry.addLabel(name+":"+size);

    code = code + "MOVLW "+size+"\n";
    code = code + "MOVWF "+name+"Size\n";
    code = code + "LFSR FSR0,"+name+"\n";
    code = code + name+ratio+"uart_soft_WRITE_BYTE_PROCESS:\n";

    code = code+"MOVFF POSTINC0,buffer\n";
    code = code + "CALL uart_soft_send_byte\n";
    code = code+"DECFSZ "+name+"Size,f\n";
    code = code+"BRA "+name+ratio+"uart_soft_WRITE_BYTE_PROCESS\n";

    return code;
  }
}
