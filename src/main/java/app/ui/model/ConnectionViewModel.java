package app.ui.model;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import app.bluetooth.printer.PrintClient;
import app.connection.callback.ConnectionCallback;
import app.connection.type.Edition;

import com.example.fastindustrialdevelopment.Util.App;
import com.grafcetstudio.R;

/**
 * The bootloader screen's model: holds the chosen channel and the PrintClient that sends the
 * program, and passes the client's texts and level on to the screen. Every callback comes on the
 * main thread (BluetoothLink's handler), so values are set, not posted: posting would keep only the
 * last of several messages of one reply.
 */
public class ConnectionViewModel extends ViewModel implements ConnectionCallback {
    private final MutableLiveData<String> primaryText = new MutableLiveData<>();
    private final MutableLiveData<String> secondaryText = new MutableLiveData<>();
    private final MutableLiveData<Integer> level = new MutableLiveData<>();
    private PrintClient printClient;
    private String title = "";
    private String device, address;
    private boolean connected;
    // Program waiting for the link to come up; sent once it reports "Connected".
    private byte[] pendingFlash, pendingEeprom;
    private boolean pending;

    public void initManager() {
        if (printClient == null) {
            printClient = new PrintClient(this);
        }
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public LiveData<String> getPrimaryText() {
        return primaryText;
    }

    public LiveData<String> getSecondaryText() {
        return secondaryText;
    }

    public LiveData<Integer> getLevel() {
        return level;
    }

    public void selectDevice(String device, String address) {
        if (connected && !this.address.equals(address)) {
            disconnect();
        }
        this.device = device;
        this.address = address;
    }

    /**
     * Sends the images over the chosen Bluetooth device, connecting first when needed.
     */
    public void connect(byte[] flash, byte[] eeprom) {
        // Only the Bluetooth channel has a transport.
        if (!"Bluetooth".equals(device) || address == null) {
            primaryText.setValue(App.getInstance().getResources().getString(R.string.select_channel));
            return;
        }
        if (connected) {
            printClient.printIfIdle(flash, eeprom, Edition.PIC18F67K22);
        } else {
            pendingFlash = flash;
            pendingEeprom = eeprom;
            pending = true;
            printClient.connect(address);
        }
    }

    public void disconnect() {
        pending = false;
        connected = false;
        if (printClient != null) {
            printClient.disconnect();
        }
    }

    @Override
    public void onPrimaryText(String text) {
        primaryText.setValue(text);
        // PrintClient reports the link state only through this text.
        connected = "Connected".equals(text);
        if (connected && pending) {
            pending = false;
            printClient.printIfIdle(pendingFlash, pendingEeprom, Edition.PIC18F67K22);
        }
    }

    @Override
    public void onSecondaryText(String text) {
        // One message a line in the screen's log.
        secondaryText.setValue(text + "\n");
    }

    @Override
    public void onLevel(int level) {
        this.level.setValue(level);
    }
}
