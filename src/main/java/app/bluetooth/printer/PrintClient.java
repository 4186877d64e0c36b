/*
 * Ties the inherited programming protocol to a BluetoothLink. Bytes received from the device go
 * through processReceived, and any reply is written straight back. Link state changes become
 * status texts on the connection callback. BluetoothLink delivers every listener call on the main
 * thread, so these replies and cancel calls run there. connect must be called, and the link must
 * be online, before printIfIdle's trigger byte can be sent.
 */
package app.bluetooth.printer;

import android.widget.Toast;

import app.bluetooth.link.BluetoothLink;
import app.connection.callback.ConnectionCallback;
import app.connection.type.Edition;

import com.example.fastindustrialdevelopment.Util.App;
import com.grafcetstudio.R;

public class PrintClient extends ProgrammerProtocol{
    private BluetoothLink link;

    public PrintClient(ConnectionCallback callback){
        super(callback);
        link = new BluetoothLink(new BluetoothLink.Listener() {
            @Override
            public void onBytesReceived(byte[] bytes, int size) {
                // write drops a null reply, so nothing is sent back in that case.
                link.write(processReceived(bytes, size));
            }

            @Override
            public void onConnecting() {
                callback.onPrimaryText("Connecting...");
            }

            @Override
            public void onConnected() {
                callback.onPrimaryText("Connected");
            }

            // Each lost or failed link path here reports a text and then calls the inherited
            // cancel.
            @Override
            public void onCommunicationLost() {
                callback.onPrimaryText("communication lost");
                cancel();
            }

            @Override
            public void onConnectionFailed() {
                callback.onPrimaryText("connection failed try again");
                cancel();
            }

            @Override
            public void onDisconnectFailed() {
                callback.onPrimaryText("disconnected failed");
                cancel();
            }

            @Override
            public void onWriteFailed() {

            }

            @Override
            public void onConnectionLost() {
                callback.onPrimaryText("Connection Lost");
                cancel();
            }

            @Override
            public void onDeviceDisconnected() {
                callback.onPrimaryText("device disconnected");
                cancel();
            }

            @Override
            public void onBytesWritten(byte[] bytes) {}
        });
    }

    public void connect(String address){
        link.connect(address);
    }

    /**
     * Starts only when the protocol is not already running. The single "." byte is sent only if
     * startProgramming returns true, and write still drops it unless the link is online.
     */
    public void printIfIdle(byte[] flash, byte[] eeprom, Edition edition){
        if (!isRunning()){
            // start programming
            boolean can = startProgramming(flash, eeprom, edition);
            if (can){
                // trigger action
                link.write(".".getBytes());
            }
        } else {
            // show a message
            Toast.makeText(App.getInstance(), App.getInstance().getResources().getString(R.string.wait), Toast.LENGTH_SHORT).show();
        }
    }

    public void disconnect(){
        // Closing the sockets makes the worker threads post a failed or lost state, which reaches
        // cancel through the listener above.
        link.stop();
    }
}
