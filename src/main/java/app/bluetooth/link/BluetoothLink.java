/*
 * Keeps one Bluetooth RFCOMM client connection to a device chosen by address and turns its events
 * into Listener callbacks on the main thread. connect starts a ConnectThread that opens the
 * socket. On success that thread hands the socket to manageConnectedSocket, which starts a
 * ConnectedThread that reads until an error and writes on demand. The worker threads only post
 * handler messages, and the handler on the main looper records the state and calls the listener,
 * so write works only after the online message has been handled. The synchronized methods guard
 * the two thread fields.
 */
package app.bluetooth.link;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class BluetoothLink {

    /**
     * Service record UUID the RFCOMM socket is created for; the remote device must offer a
     * matching service for connect to succeed.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    // handler message codes, also stored as the link state
    private static final int STATE_CONNECTING = 0;
    private static final int STATE_ONLINE = 1;
    private static final int STATE_CONNECTION_FAILED = 3;
    private static final int STATE_DEVICE_DISCONNECTED = 4;
    /**
     * Codes 5 and 6 carry data in the message and, unlike the others, leave state unchanged.
     */
    private static final int MESSAGE_BYTES_RECEIVED = 5;
    private static final int MESSAGE_BYTES_WRITTEN = 6;
    private static final int STATE_DISCONNECT_FAILED = 7;
    private static final int STATE_CONNECTION_LOST = 8;
    private static final int STATE_WRITE_FAILED = 9;
    private static final int STATE_COMMUNICATION_LOST = 10;

    /**
     * Starts at -1, which matches no code, so write does nothing until the main thread has handled
     * STATE_ONLINE; it is assigned only inside handleMessage.
     */
    private int state = -1;

    private Handler handler;

    private BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

    private ConnectThread connectThread;
    private ConnectedThread connectedThread;

    private Listener listener;

    public BluetoothLink(Listener callback){
        this.listener = callback;

        // Worker threads post here, and the main looper runs messages in posting order, so every
        // listener callback and state update happens on the main thread.
        handler = new Handler(Looper.getMainLooper()){
            @Override
            public void handleMessage(Message m){
                switch (m.what){
                    case STATE_ONLINE:
                        BluetoothLink.this.state = STATE_ONLINE;
                        BluetoothLink.this.listener.onConnected();
                        break;
                    case STATE_CONNECTING:
                        BluetoothLink.this.state = STATE_CONNECTING;
                        BluetoothLink.this.listener.onConnecting();
                        break;
                    case STATE_CONNECTION_FAILED:
                        BluetoothLink.this.state = STATE_CONNECTION_FAILED;
                        BluetoothLink.this.listener.onConnectionFailed();
                        break;
                    case STATE_COMMUNICATION_LOST:
                        BluetoothLink.this.state = STATE_COMMUNICATION_LOST;
                        BluetoothLink.this.listener.onCommunicationLost();
                        break;
                    case STATE_CONNECTION_LOST:
                        BluetoothLink.this.state = STATE_CONNECTION_LOST;
                        BluetoothLink.this.listener.onConnectionLost();
                        break;
                    case STATE_DEVICE_DISCONNECTED:
                        BluetoothLink.this.state = STATE_DEVICE_DISCONNECTED;
                        BluetoothLink.this.listener.onDeviceDisconnected();
                        break;
                    case STATE_DISCONNECT_FAILED:
                        BluetoothLink.this.state = STATE_DISCONNECT_FAILED;
                        BluetoothLink.this.listener.onDisconnectFailed();
                        break;
                    case STATE_WRITE_FAILED:
                        BluetoothLink.this.state = STATE_WRITE_FAILED;
                        BluetoothLink.this.listener.onWriteFailed();
                        break;
                    // arg1 holds the count returned by read and obj a copy of the whole 1024-byte
                    // buffer, so only the first arg1 bytes are new.
                    case MESSAGE_BYTES_RECEIVED: BluetoothLink.this.listener.onBytesReceived((byte[]) m.obj, m.arg1); break;
                    case MESSAGE_BYTES_WRITTEN: BluetoothLink.this.listener.onBytesWritten((byte[]) m.obj); break;
                }
            }
        };
    }

    /**
     * Cancels any pending attempt or live connection before starting a new attempt. It shares one
     * lock with manageConnectedSocket and the hand-off in ConnectThread.run.
     */
    public synchronized void connect(String address){
        // Resolved before anything is cancelled, so an address that getRemoteDevice rejects with
        // an exception leaves the current connection untouched.
        BluetoothDevice device = adapter.getRemoteDevice(address);

        if (connectThread != null) {
            connectThread.cancel();
            connectThread = null;
        }
        if (connectedThread != null)  {connectedThread.cancel(); connectedThread = null;}

        connectThread = new ConnectThread(device);
        connectThread.start();

        handler.obtainMessage(STATE_CONNECTING).sendToTarget();
    }

    /**
     * Reached from ConnectThread.run while that thread already holds this lock, which Java lets it
     * re-enter. The connect thread is dropped without cancel because cancel would close the very
     * socket being handed over.
     */
    public synchronized void manageConnectedSocket(BluetoothSocket socket){
        if (connectThread != null) {
            connectThread = null;
        }
        
        if (connectedThread != null) {connectedThread.cancel(); connectedThread = null;}

        connectedThread = new ConnectedThread(socket);
        connectedThread.start();

        // Posted after the reader has started, so a received-bytes message can reach the listener
        // before onConnected.
        handler.obtainMessage(STATE_ONLINE).sendToTarget();
    }
    
    /**
     * Runs on the caller's thread and blocks in the socket stream. The outcome comes back on the
     * main thread as onBytesWritten or onWriteFailed, and null input or any state other than
     * online drops the bytes silently.
     */
    public void write(byte[] out){
        if (out != null && connectedThread != null && state == STATE_ONLINE) connectedThread.write(out);
    }

    /**
     * Closing the sockets makes a blocked connect or read throw, so each worker ends on its own
     * after posting CONNECTION_FAILED or CONNECTION_LOST.
     */
    public synchronized void stop(){
        if (connectThread != null){
            connectThread.cancel();
            connectThread = null;
        }
        if (connectedThread != null) {
            connectedThread.cancel();
            connectedThread = null;
        }
    }

    public interface Listener {
        void onConnecting();
        void onConnected();
        void onCommunicationLost();
        void onConnectionFailed();
        void onDisconnectFailed();
        void onWriteFailed();
        void onConnectionLost();
        void onDeviceDisconnected();
        void onBytesReceived(byte[] bytes, int size);
        void onBytesWritten(byte[] bytes);
    }

    // connecting as client by device

    private class ConnectThread extends Thread {
        private BluetoothSocket socket;

        /**
         * Runs on the thread that called connect. If socket creation throws, socket stays null,
         * the failure is posted at once and run returns.
         */
        ConnectThread(BluetoothDevice device){
            BluetoothSocket tmp = null;
            try {
                tmp = device.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
            } catch (IOException e) {
                handler.obtainMessage(STATE_CONNECTION_FAILED).sendToTarget();
            }
            socket = tmp;
        }

        void cancel() {
            if (socket == null) return;
            try {
                socket.close();
            } catch (IOException e) { }
        }

        @Override
        public void run() {
            // No socket was created; the failure has already been posted.
            if (socket == null) return;

            // Cancel discovery before connecting
            if (adapter.isDiscovering()) adapter.cancelDiscovery();

            try {
                // Blocks until the device accepts, the attempt fails, or cancel closes the socket.
                socket.connect();
            } catch (IOException connectException) {
                handler.obtainMessage(STATE_CONNECTION_FAILED).sendToTarget();
                try {
                    socket.close();
                } catch (IOException closeException) { }
                return;
            }

            // Ownership of the connected socket passes to the reader thread here, unless a newer
            // connect() or stop() has already replaced this attempt.
            synchronized (BluetoothLink.this) {
                if (connectThread != this) {
                    handler.obtainMessage(STATE_CONNECTION_FAILED).sendToTarget();
                    try {
                        socket.close();
                    } catch (IOException closeException) { }
                    return;
                }
                manageConnectedSocket(socket);
            }
        }
    }

    private class ConnectedThread extends Thread{
        private final BluetoothSocket socket;
        private final InputStream inputStream;
        private final OutputStream outputStream;

        ConnectedThread(BluetoothSocket socket){
            this.socket = socket;
            InputStream tmpIn = null;
            OutputStream tmpOut = null;

            // Get the input and output streams, using temp objects because member streams are final
            try {
                tmpIn = this.socket.getInputStream();
                tmpOut = this.socket.getOutputStream();
            } catch (IOException e) {
                // Both streams stay null in this case.
                handler.obtainMessage(STATE_COMMUNICATION_LOST).sendToTarget();
            }

            inputStream = tmpIn;
            outputStream = tmpOut;
        }

        void cancel(){
            try {
                socket.close();
            } catch (IOException e) { }
        }

        void write(byte[] bytes){
            try {
                outputStream.write(bytes);
                handler.obtainMessage(MESSAGE_BYTES_WRITTEN, bytes).sendToTarget();
            } catch (IOException e){
                handler.obtainMessage(STATE_WRITE_FAILED).sendToTarget();
            }
        }

        @Override
        public void run() {
            byte[] buffer = new byte[1024];  // buffer store for the stream
            int bytes; // bytes returned from read()

            // Keep listening to the InputStream until an exception occurs
            while (true) {
                try {
                    bytes = inputStream.read(buffer, 0, buffer.length);
                    // The next read reuses buffer while the main thread may not yet have handled
                    // this message. For example, two 10-byte reads before the handler runs would
                    // otherwise both show the second chunk, so each message carries a clone.
                    handler.obtainMessage(MESSAGE_BYTES_RECEIVED, bytes, -1, buffer.clone()).sendToTarget();
                } catch (IOException e) {
                    // Any read error ends the loop, including the one caused by cancel closing the
                    // socket.
                    handler.obtainMessage(STATE_CONNECTION_LOST).sendToTarget();
                    break;
                }
            }
        }
    }

}
