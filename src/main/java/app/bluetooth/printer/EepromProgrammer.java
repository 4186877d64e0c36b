/*
 * A thin programmer whose program call hands the flash image, EEPROM image and edition to the
 * shared protocol's startProgramming; the finish and status hooks are empty.
 */
package app.bluetooth.printer;

import app.connection.type.Edition;
import app.connection.callback.ConnectionCallback;

public class EepromProgrammer extends ProgrammerProtocol {

    public EepromProgrammer(ConnectionCallback view) {
        super(view);
    }

    public void onFinish() {

    }

    public void onStatus(String status){

    }

    public void program(byte[] flashData, byte[] eepromData, Edition version){

        startProgramming(flashData, eepromData, version);
    }

}
