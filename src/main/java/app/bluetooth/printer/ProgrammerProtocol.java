/*
 * Uploads a flash image and an optional EEPROM image to a device bootloader, one device reply at a
 * time. startProgramming resets the shared fields and sizes the images. Each reply then goes to
 * processReceived, which decodes it into a Response and passes it to handleResponse.
 * handleResponse switches on the current ProtocolState, moves to the next state and returns the
 * next command bytes. An 'I' reply is answered with "LPT" and an 'A' with "R". Each block then
 * goes through 'H' with its size, "D", its two halves, a 'P' pointer with its address, and "W" or
 * "E" to write it, with "S" sent after the last block. Flash goes first when present, then EEPROM,
 * in 128-byte blocks plus a zero-padded last block. In most states an error reply resends the last
 * command, and progress and status text go to the ConnectionCallback throughout.
 */
package app.bluetooth.printer;

import app.connection.type.Edition;
import app.connection.callback.ConnectionCallback;
import com.example.fastindustrialdevelopment.Util.App;
import com.grafcetstudio.R;

public abstract class ProgrammerProtocol {

    private ConnectionCallback view;

    /**
     * Decoded device reply; processReceived maps reply letters to these values, and handleResponse
     * acts only on the ones its current state expects.
     */
    private enum Response {
        IDENTIFICATION, ACK, ERROR_RECEPTION, DATA, BUNDLE, CMD, HALF_BUNDLE,
        END, READ_SAVE, CLEAR_MEMORY, POINTER, FIRST_HALF_BUNDLE_BYTE,
        SECOND_HALF_BUNDLE_BYTE, INIT
    }

    /**
     * Each state names the last command sent, and so the reply awaited: REQUEST_BOOT before
     * anything, LPT after "LPT", READY after "R", HALF_SIZE_BUNDLE after 'H',
     * ATORISATION_SEND_BUNDLE after "D", the two BYTE_IN_BUNDLE states after each half,
     * BLOC_POINTER after 'P', WRITE_FLASH and WRITE_EEPROM after "W" and "E", GOTO_MAIN_USER after
     * "S".
     */
    private enum ProtocolState {
        LPT, READY, HALF_SIZE_BUNDLE, FIRST_BYTE_IN_BUNDLE, SECOND_BYTE_IN_BUNDLE,
        ATORISATION_SEND_BUNDLE, BLOC_POINTER, WRITE_FLASH, WRITE_EEPROM,
        GOTO_MAIN_USER , REQUEST_BOOT
    }

    /**
     * Image currently being sent; it selects the data array, block counters, address base and
     * write command.
     */
    private enum MemoryType {
        FLASH, EEPROM
    }

    private enum Half {
        FISRT, SECOND
    }

    /**
     * Set by every call to processReceived, cleared only by the "OK" reply or by cancel.
     */
    private boolean running = false;
    private float progress = 0;
    /**
     * Last decoded reply; buildPointerCommand reads it so that blocks advance only on POINTER and
     * not on a pointer retry.
     */
    private Response event;
    private ProtocolState protocolState;
    private MemoryType memoryType;
    /**
     * receivedData is the latest raw reply, shown if the final reply is not "OK"; currentBundle is
     * the padded block being sent, built when 'C' answers 'H'.
     */
    private byte[] receivedData, currentBundle;
    private byte[] flashData, eepromData;
    /**
     * blockOffset is the byte offset, in the current image, of the block to build next;
     * pointerAddress is the device address of the block just sent.
     */
    private int blockOffset, pointerAddress;
    /**
     * Checksum of currentBundle, compared with the byte that follows a 'V' reply.
     */
    private byte checksum;
    private boolean eepromDone, flashDone;
    /**
     * Block indexes are 1-based and name the block to build next; halfIndex counts every half
     * sent, retries included, for status text.
     */
    private int eepromBlockIndex, flashBlockIndex,  halfIndex;
    /**
     * Number of full 128-byte blocks and the bytes left over in each image.
     */
    private int flashBlocks, flashRemainder, eepromBlocks, eepromRemainder;
    private boolean hasEepromData;
    /**
     * Image sizes in bytes, plus one when there is a partial last block; calcProgress divides by
     * their sum.
     */
    private float flashTotal, eepromTotal;
    /**
     * Length of the next block in 16-bit words, which is also the byte length of each half: 64 for
     * a full block, 23 for a 45-byte remainder padded to 46.
     */
    private byte bundleSize;

    ProgrammerProtocol(ConnectionCallback view){
        this.view = view;

    }


    /**
     * Copies the block at blockOffset of the current image: 128 bytes while the block index is
     * within the full blocks, otherwise the remainder, or an empty array when there is none.
     */
    private byte[] buildBundle() {
        byte[] imagePortion = new byte[0];
        if (memoryType == MemoryType.FLASH) {
            // With 2 full blocks, index 3 means the partial last block, e.g. bytes 256 to 299 of a
            // 300-byte image.
            if (flashBlockIndex > flashBlocks) {
                // last block
                if (flashRemainder > 0) {
                    if (flashRemainder % 2 > 0) {
                        // An even length lets the block split into two equal halves and into whole
                        // byte pairs for the checksum.
                        imagePortion = new byte[flashRemainder + 1];
                        System.arraycopy(flashData, blockOffset, imagePortion, 0, flashRemainder);
                        imagePortion[flashRemainder] = 0; // uneven number of bytes left in the last block - zero padded
                    } else {
                        imagePortion = new byte[flashRemainder];
                        System.arraycopy(flashData, blockOffset, imagePortion, 0, flashRemainder);
                    }
                }
            } else {
                imagePortion = new byte[128];
                System.arraycopy(flashData, blockOffset, imagePortion, 0, 128);
            }
        } else if (eepromBlockIndex > eepromBlocks) {
            //  last EEPROM block
            if (eepromRemainder > 0) {
                if (eepromRemainder % 2 > 0) {
                    imagePortion = new byte[eepromRemainder + 1];
                    System.arraycopy(eepromData, blockOffset, imagePortion, 0, eepromRemainder);
                    imagePortion[eepromRemainder] = 0; // uneven number of bytes left in the last block - zero padded
                } else {
                    imagePortion = new byte[eepromRemainder];
                    System.arraycopy(eepromData, blockOffset, imagePortion, 0, eepromRemainder);
                }
            }
        } else {
            imagePortion = new byte[128];
            System.arraycopy(eepromData, blockOffset, imagePortion, 0, 128);
        }

        // Refreshed for every block because processReceived compares it with the device's 'V'
        // reply.
        checksum = computeChecksum(imagePortion);
        return (imagePortion);
    }

    /**
     * Adds bytes as unsigned pairs, folds each pair's carry back into the low byte, accumulates in
     * a wrapping byte and inverts the result. Example: 0xFF and 0x02 sum to 0x101, fold to 0x01 +
     * 1 = 2, and a one-pair bundle yields ~2 = 0xFD; an empty bundle yields 0xFF.
     */
    private byte computeChecksum(byte[] bundle) {

        byte currSum = 0x00;

        for(int i = 0; i < bundle.length - 1; i = i + 2) {
            int temp = (bundle[i] & 0xFF) + (bundle[i+1] & 0xFF);
            // temp is at most 0x1FE, so bit 8 is the only carry to fold; a carry out of currSum
            // itself is lost to the byte wrap.
            currSum += (temp&0xFF) + ((temp&0x100) >> 8);
        }

        currSum = (byte) ~currSum;//invert bits
        return currSum;
    }

    /**
     * Returns the command to send for one decoded reply, or null when the current state does not
     * expect that reply, which also leaves the state unchanged. errorFromDevice is non-zero only
     * after a two-byte 'E' reply, where it is the offset to resend a half from.
     */
    private byte[] handleResponse(Response response, byte errorFromDevice){

        byte[] payload = null;

        switch (protocolState){

            case REQUEST_BOOT:
                // Checks the field rather than the parameter; both hold the same value because
                // processReceived passes event in.
                if (event == Response.IDENTIFICATION) {
                    protocolState = ProtocolState.LPT;
                    view.onSecondaryText(App.getInstance().getResources().getString(R.string.IDENTIFICATION));
                    payload = "LPT".getBytes();
                }
                break;

            case LPT:
                switch (response) {
                    case ACK:
                        protocolState = ProtocolState.READY;
                        payload = "R".getBytes();
                        view.onSecondaryText(App.getInstance().getResources().getString(R.string.PROGRAMMING_READY));
                        break;
                    case ERROR_RECEPTION:
                        protocolState = ProtocolState.LPT;
                        payload = "LPT".getBytes();
                        view.onSecondaryText(App.getInstance().getResources().getString(R.string.ERROR_IDENTIFICATION));
                        break;
                }
                break;

            case READY:{
                switch (response){
                    case ERROR_RECEPTION:
                        protocolState = ProtocolState.READY;
                        payload = "R".getBytes();
                        view.onSecondaryText(App.getInstance().getResources().getString(R.string.ERROR_START_BOOT));
                        break;
                    case BUNDLE:
                        // 'H' followed by the block size in words announces the next block.
                        byte[] buff = new byte[2];
                        protocolState = ProtocolState.HALF_SIZE_BUNDLE;

                        buff[0] = 'H';
                        buff[1] = bundleSize;
                        payload = buff;

                        view.onSecondaryText(App.getInstance().getResources().getString(R.string.SEND_HALF_SIZE_BUNDLE) + (int) buff[1]);
                        break;
                }
            }
            break;

            case HALF_SIZE_BUNDLE:
                switch (response){
                    case CMD:

                        protocolState = ProtocolState.ATORISATION_SEND_BUNDLE;
                        payload = "D".getBytes();
                        // The block is built only now, after the device accepted the size, from
                        // blockOffset as moved by the last pointer command.
                        currentBundle = buildBundle();
                        view.onSecondaryText(App.getInstance().getResources().getString(R.string.READY_TO_GET_PROGRAM));
                        break;

                    case ERROR_RECEPTION:
                        byte[] buff = new byte[2];

                        protocolState = ProtocolState.HALF_SIZE_BUNDLE;

                        buff[0] = 'H';
                        buff[1] = bundleSize;
                        payload = buff;

                        view.onSecondaryText(App.getInstance().getResources().getString(R.string.ERROR_HALF_SIZE_BUNDLE));
                        break;
                }
                break;


            case ATORISATION_SEND_BUNDLE:
                switch (response){
                    case FIRST_HALF_BUNDLE_BYTE:
                        protocolState = ProtocolState.FIRST_BYTE_IN_BUNDLE;
                        // A plain 'S' reply leaves errorFromDevice at 0, so the whole first half
                        // is sent.
                        payload = buildHalfBundle(Half.FISRT, errorFromDevice);
                        view.onSecondaryText(App.getInstance().getResources().getString(R.string.SEND_BDLE1)+halfIndex+": "+bundleSize+App.getInstance().getResources().getString(R.string.BYTE));
                        break;
                    case ERROR_RECEPTION:
                        protocolState = ProtocolState.ATORISATION_SEND_BUNDLE;
                        payload = "D".getBytes();
                        view.onSecondaryText(App.getInstance().getResources().getString(R.string.CORRECT_ERROR_RCV));
                        break;
                }
                break;

            case FIRST_BYTE_IN_BUNDLE:
                switch (response){
                    case SECOND_HALF_BUNDLE_BYTE:
                        protocolState = ProtocolState.SECOND_BYTE_IN_BUNDLE;
                        payload = buildHalfBundle(Half.SECOND, errorFromDevice);
                        view.onSecondaryText(App.getInstance().getResources().getString(R.string.SEND_BDLE2)+halfIndex+": "+bundleSize+App.getInstance().getResources().getString(R.string.BYTE));
                        break;
                    case ERROR_RECEPTION:
                        protocolState = ProtocolState.FIRST_BYTE_IN_BUNDLE;
                        // After a two-byte 'E' reply the device's code is the byte offset within
                        // the half to resend from.
                        payload = buildHalfBundle(Half.FISRT, errorFromDevice);
                        view.onSecondaryText(App.getInstance().getResources().getString(R.string.SEND_BDLE1_ERR));
                        break;
                }
                break;

            case SECOND_BYTE_IN_BUNDLE:
                switch (response){
                    case POINTER:
                        protocolState = ProtocolState.BLOC_POINTER;
                        // Reached only when the 'V' checksum matched, so the block counters
                        // advance here.
                        payload = buildPointerCommand();
                        String getPointer = App.getInstance().getResources().getString(R.string.SEND_PTR) + pointerAddress;
                        view.onSecondaryText(getPointer);
                        break;
                    case ERROR_RECEPTION:
                        protocolState = ProtocolState.SECOND_BYTE_IN_BUNDLE;
                        payload = buildHalfBundle(Half.SECOND, errorFromDevice);
                        view.onSecondaryText(App.getInstance().getResources().getString(R.string.SEND_BDLE2_ERR));
                        break;
                }
                break;

            case BLOC_POINTER:
                switch (response){
                    case CMD:

                        // Picks "W" or "E" by the image the pointer belongs to.
                        if(memoryType ==MemoryType.FLASH){
                            payload = "W".getBytes();
                            protocolState = ProtocolState.WRITE_FLASH;
                            view.onSecondaryText(App.getInstance().getResources().getString(R.string.WR_FLASH_RDY));

                        } else if (memoryType == MemoryType.EEPROM){
                            payload = "E".getBytes();
                            protocolState = ProtocolState.WRITE_EEPROM;
                            view.onSecondaryText(App.getInstance().getResources().getString(R.string.WR_EE_RDY));

                        }


                        break;
                    case ERROR_RECEPTION:
                        protocolState = ProtocolState.BLOC_POINTER;
                        // event is ERROR_RECEPTION here, so the pointer is resent with the same
                        // address and the block counters stay put.
                        payload = buildPointerCommand();
                        view.onSecondaryText(App.getInstance().getResources().getString(R.string.SEND_PTR_ERR));
                        break;
                }
                break;

            case WRITE_FLASH:
                switch (response){
                    case BUNDLE:

                        setProgress( progress + calcProgress());

                        // flashDone was set by the last pointer command once blockOffset reached
                        // the end of the image.
                        if(flashDone){
                            view.onSecondaryText(App.getInstance().getResources().getString(R.string.WR_FLASH_OK));
                            if(!hasEepromData){
                                protocolState = ProtocolState.GOTO_MAIN_USER;
                                // Returns at once so the 'H' announcement below is not sent.
                                return "S".getBytes();

                            } else {

                                // eepromBlockIndex is still 1 from startProgramming, and
                                // bundleSize is recomputed because it still holds the flash value.
                                memoryType = MemoryType.EEPROM;
                                // EEPROM blocks are taken from the start of the EEPROM image
                                blockOffset = 0;
                                if(eepromBlocks>0){
                                    bundleSize = 64;
                                }
                                else if (eepromRemainder % 2 > 0) {
                                    bundleSize = (byte) ((eepromRemainder + 1) >> 1);
                                } else {
                                    bundleSize = (byte) (eepromRemainder >> 1);
                                }

                            }
                        }
                        // Reached both for the next flash block and for the first EEPROM block.
                        protocolState = ProtocolState.HALF_SIZE_BUNDLE;
                        byte[] buff = new byte[2];
                        buff[0] = 'H';
                        buff[1] = bundleSize;
                        payload = buff;
                        view.onSecondaryText(App.getInstance().getResources().getString(R.string.SEND_HALF_SIZE_BUNDLE) + (int) buff[1]);
                        break;
                    case ERROR_RECEPTION:
                        protocolState = ProtocolState.WRITE_FLASH;
                        payload = "W".getBytes();
                        view.onSecondaryText(App.getInstance().getResources().getString(R.string.ERROR_W));
                        break;
                }
                break;

            case WRITE_EEPROM:
                switch (response){
                    case BUNDLE:
                        setProgress( progress + calcProgress());

                        if(eepromDone){
                            view.onSecondaryText(App.getInstance().getResources().getString(R.string.WR_EE_OK));
                            memoryType = MemoryType.EEPROM;
                            protocolState = ProtocolState.GOTO_MAIN_USER;

                            payload = "S".getBytes();
                        } else {
                            protocolState = ProtocolState.HALF_SIZE_BUNDLE;
                            byte[] buff2 = new byte[2];
                            buff2[0] = 'H';
                            buff2[1] = bundleSize;
                            payload = buff2;
                            view.onSecondaryText(App.getInstance().getResources().getString(R.string.SEND_HALF_SIZE_BUNDLE) + (int) buff2[1]);
                        }
                        break;

                    case ERROR_RECEPTION:
                        protocolState = ProtocolState.WRITE_EEPROM;
                        payload = "E".getBytes();
                        view.onSecondaryText(App.getInstance().getResources().getString(R.string.ERROR_E));
                        break;
                }
                break;

            case GOTO_MAIN_USER:

                // Only "OK" completes the run; any other reply is shown raw and no further command
                // is sent.
                if (response == Response.END) {
                    setProgress((float) 100);
                    view.onSecondaryText(App.getInstance().getResources().getString(R.string.Succes));
                } else {
                    view.onSecondaryText("..........." + new String(receivedData));
                }
                break;
        }


        return payload;
    }

    /**
     * Returns one half of currentBundle, from the given offset within that half to its end. For a
     * 128-byte bundle and offset 10, the first half is bytes 10 to 63 and the second 74 to 127, 54
     * bytes each.
     */
    private byte[] buildHalfBundle(ProgrammerProtocol.Half side, byte offset) {

        // offset is a signed byte, so codes above 127 arrive negative and, like offsets past the
        // half, fall back to 0; an offset equal to the half size yields an empty array.
        if (offset < 0 || offset > currentBundle.length / 2) {
            offset = 0;
        }

        byte[] temp = new byte[(currentBundle.length / 2) - offset];

        switch (side){

            case FISRT:
                System.arraycopy(currentBundle, offset, temp, 0, temp.length);
                break;
            case SECOND:
                System.arraycopy(currentBundle, (currentBundle.length / 2) + offset, temp, 0, temp.length);
                break;

        }
        halfIndex++;
        return temp;
    }

    /**
     * Percent for the block just written, from its size in words (bundleSize already holds the next
     * block's): 64 gives 126 / (flashTotal + eepromTotal) * 100. The total is never zero once
     * startProgramming returned true.
     */
    private float calcProgress(){
        return (float) (((currentBundle.length >> 1)-1)*2) / (flashTotal + eepromTotal) * 100;
    }

    /**
     * Builds 'P' plus the 24-bit device address of the block just sent, low byte first. Only when
     * the reply was POINTER does it advance: it bumps the block index, moves blockOffset, shrinks
     * bundleSize before a partial last block and sets the done flag once blockOffset reaches the
     * image end.
     */
    private byte[] buildPointerCommand(){

        byte[] command = new byte[4];

        switch(memoryType){
            case FLASH:

                if(event == Response.POINTER){
                    // The flash block at offset 128 is written to 0x0880.
                    pointerAddress = blockOffset + 0x0800;// flash addresses start at 0x0800
                    flashBlockIndex++;
                    blockOffset = ((flashBlockIndex-1) * 128);

                    // Holds when exactly the remainder is left, so the next block is the partial
                    // one. With 300 bytes, after the second block offset 256 leaves 44 and
                    // bundleSize becomes 22. A zero remainder matches once the image is used up,
                    // giving 0.
                    if((flashData.length - blockOffset) == flashRemainder){
                        if(flashRemainder>0){
                            if(flashRemainder % 2 > 0) {
                                bundleSize = (byte)((flashRemainder+1) >> 1);
                            } else {
                                bundleSize = (byte)(flashRemainder >> 1);
                            }
                        } else {
                            bundleSize = (byte) 0;
                        }
                    }

                    // With 300 bytes this becomes true after the third block, when blockOffset
                    // reaches 384.
                    flashDone = blockOffset >= flashData.length;
                }
                break;

            case EEPROM:
                if(event == Response.POINTER){
                    pointerAddress = blockOffset + 0;// EEPROM addresses start at 0
                    eepromBlockIndex++;
                    blockOffset = ((eepromBlockIndex-1) * 128);

                    if((eepromData.length - blockOffset) == eepromRemainder){
                        if(eepromRemainder>0){
                            if(eepromRemainder % 2 > 0) {
                                bundleSize = (byte)((eepromRemainder+1) >> 1);
                            } else {
                                bundleSize = (byte)(eepromRemainder >> 1);
                            }
                        } else {
                            bundleSize = (byte) 0;
                        }
                    }

                    eepromDone = blockOffset >= eepromData.length;
                }
                break;
        }

        command[0] = 'P';
        // Address 0x0880 gives 'P', 0x80, 0x08, 0x00.
        command[1] = (byte) (pointerAddress & 0x000000FF);
        command[2] = (byte) ((pointerAddress & 0x0000FF00)>>8);
        command[3] = (byte) ((pointerAddress & 0x00FF0000)>>16);

        return command;
    }



    /**
     * Resets the transfer, stores and sizes both images, and returns false when neither has data;
     * version must not be null. Flash is sized after EEPROM, so when both exist memoryType and
     * bundleSize end up set for flash, which is sent first. After this, only an 'I' reply moves on
     * from REQUEST_BOOT.
     */
    boolean startProgramming(byte[] flashData, byte[] eepromData, Edition version){

        this.event = Response.INIT;
        protocolState = ProtocolState.REQUEST_BOOT;

        blockOffset = pointerAddress = 0;
        checksum = 0;
        halfIndex = 0;
        eepromDone = flashDone = false;
        setProgress(0);

        int flashLength, eepromLength;
        boolean gotFlash =false;
        boolean success = true;

        // the edition is only dereferenced, no edition needs its own handling
        version.ordinal();

        // for EEPROM
        if ((eepromData != null) && (eepromData.length > 0)) {
            // execution here means we have eeprom data
            memoryType = MemoryType.EEPROM;
            hasEepromData = true;
            this.eepromData = eepromData;
            eepromLength = eepromData.length;
            // Shifting by 7 divides by 128: 300 bytes give 2 blocks and 300 - 256 = 44 left over.
            eepromBlocks = (eepromLength >> 7);
            eepromRemainder = eepromLength - (eepromBlocks << 7);

            // at least one block of eeprom received
            if (eepromBlocks > 0) {
                bundleSize = 64;
            }
            // less than one block of EEPROM data received
            else if (eepromRemainder % 2 > 0) {
                bundleSize = (byte) ((eepromRemainder + 1) >> 1);
            }
            else{
                bundleSize = (byte) (eepromRemainder >> 1);
            }
        } else{
            hasEepromData = false;
            eepromLength = 0;
        }

        // for FLASH
        if ((flashData != null) && (flashData.length > 1)) {
                // execution here means we have flash data
                memoryType =MemoryType.FLASH;
                // Reached only for a flash image of at least two bytes; a single byte counts as no
                // flash.
                this.flashData = flashData;
                flashLength = flashData.length;
                flashBlocks = (flashLength >>7);
                flashRemainder = flashLength - (flashBlocks << 7);

                // at least one block of flash received
                if (flashBlocks > 0) {
                    bundleSize = 64;
                }
                // less than one block of Flash data received
                else if(flashRemainder % 2 > 0) {
                    bundleSize = (byte)(( flashRemainder + 1) >> 1);
                }

                else{
                    bundleSize = (byte) (flashRemainder >> 1);
                }

                gotFlash = true;
        } else{
            flashLength = 0;
            gotFlash = false;
        }

        // With neither image usable, the caller gets false and nothing past the reset is prepared.
        if (!(gotFlash | hasEepromData)) {
            view.onSecondaryText("Empty Program ");
            return false;
        }

        // Starting at 1 lets buildBundle treat an index above the full-block count as the partial
        // last block.
        flashBlockIndex = eepromBlockIndex = 1;
        flashTotal = flashLength;
        eepromTotal = eepromLength;

        //correct for possible last block
        if (flashRemainder > 0) {
            // One extra unit for a partial block, e.g. 300 bytes of flash give flashTotal 301.
            flashTotal++;
        }
        if (eepromRemainder > 0) {
            eepromTotal++;
        }

        return success;
    }

    boolean isRunning() {
        return running;
    }

    /**
     * Decodes one reply into event and returns the command from handleResponse, or null. Two-byte
     * replies are "OK", 'V' plus a checksum, or 'E' plus an error code. Other replies are read by
     * their first letter only, and '-' or an unknown letter returns null without changing
     * protocolState.
     */
    byte[] processReceived(byte[] bytes, int length) {

        byte[] toSend = null;
        running = true;
        byte errorFromDevice=0;

        receivedData = bytes;

        if (length == 2) {
            if (bytes[0] == 'O' && bytes[1] == 'K') {
                event = Response.END;
                // Only "OK" clears running here.
                running = false;
            }
            else if (bytes[0] == 'V'){

                if(checksum == bytes[1]){
                    event = Response.POINTER;
                }
                else{
                    // A mismatch forces the resend path: in this state ERROR_RECEPTION answers
                    // "D", and the same currentBundle is sent again.
                    protocolState = ProtocolState.ATORISATION_SEND_BUNDLE;
                    event = Response.ERROR_RECEPTION;
                }
            }
            else if (bytes[0] == 'E'){
                // second byte is the error code from device
                event = Response.ERROR_RECEPTION;
                errorFromDevice = bytes[1];
            }
        } else if (length > 0) {


            switch (bytes[0]) {
                case 'A':
                    event = Response.ACK;
                    break;
                case 'E':
                    event = Response.ERROR_RECEPTION;
                    break;
                case 'I':
                    event = Response.IDENTIFICATION;
                    break;
                case 'B':
                    event = Response.BUNDLE;
                    break;
                case 'C':
                    event = Response.CMD;
                    break;
                case 'S':
                    event = Response.FIRST_HALF_BUNDLE_BYTE;
                    break;
                case 'O':
                    event = Response.SECOND_HALF_BUNDLE_BYTE;
                    break;
                case '-':
                    event = Response.CLEAR_MEMORY;
                    view.onSecondaryText(App.getInstance().getResources().getString(R.string.ClearMemory));

                    return null;
                default:
                    return null;
            }
        }


        toSend = handleResponse(event, errorFromDevice);

        return toSend;
    }

    /**
     * The callback gets the percent truncated to an int, e.g. 49.8 is reported as 49.
     */
    private void setProgress(float progress){
        this.progress = progress;
        view.onLevel((int) progress);

    }

    /**
     * Only clears the running flag; the protocol state and stored images are left as they are.
     */
    void cancel() {

        running = false;
    }
}
