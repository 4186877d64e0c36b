/*
 * Passes flash, EEPROM and edition data from printData to the inherited startProgramming; the
 * connection callback goes to the superclass.
 */
package app.bluetooth.printer;

import app.connection.callback.ConnectionCallback;
import app.connection.type.Edition;

public class BasicPrintClient extends ProgrammerProtocol {
    public BasicPrintClient(ConnectionCallback callback){
        super(callback);
    }

    public void printText(String text){
    }

    public void printData(byte[] flash, byte[] eeprom, Edition edition){
        // start programming
        startProgramming(flash, eeprom, edition);
    }

    public void reset(){
    }

}
