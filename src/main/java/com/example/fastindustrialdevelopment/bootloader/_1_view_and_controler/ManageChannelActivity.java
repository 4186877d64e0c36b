/*
 * Lets the user pick the link channel and, for Bluetooth, a particular device, then returns the
 * choice to the calling screen as a result with "device" and "add" extras. The jack, Wi-Fi and USB
 * buttons finish at once. The Bluetooth button turns the adapter on if needed, lists paired
 * devices and starts a scan, and the broadcast receiver adds what the scan finds to the same list.
 * Tapping a row finishes with that row's address, and the receiver also resumes the Bluetooth
 * listing once the adapter reports it is on.
 */
package com.example.fastindustrialdevelopment.bootloader._1_view_and_controler;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.example.fastindustrialdevelopment.Util.App;
import com.grafcetstudio.R;

import java.util.Set;

public class ManageChannelActivity extends AppCompatActivity {
    public BluetoothAdapter bluetoothAdapter;
    public ArrayAdapter<String> deviceAdapter;
    private Intent resultIntent;
    /**
     * Set only while an enable request is pending, so an adapter that turns on for another reason
     * does not start the listing.
     */
    private boolean waitingForBluetooth;

    private void onDeviceSelected(AdapterView<?> parent, View view, int position, long id) {
        TextView v = (TextView) view;
        String dev = v.getText().toString();
        // Rows are "name\naddress", and a Bluetooth address in its usual text form is 17
        // characters, so the tail is the address, e.g. "Sensor\n98:D3:31:F5:1A:2B" gives
        // "98:D3:31:F5:1A:2B"; the "device" extra was already put by onBluetoothSelected.
        String address = dev.substring(dev.length() - 17);
        resultIntent.putExtra("add", address);
        setResult(Activity.RESULT_OK, resultIntent);
        finish();
    }

    private void onJackSelected(View view) {
        setTitle("AudioJack");
        // Channels without a device address return "00" as the address and finish immediately.
        resultIntent.putExtra("add", "00");
        resultIntent.putExtra("device", "AudioJack");
        setResult(Activity.RESULT_OK, resultIntent);
        finish();
    }

    private void onBluetoothSelected(View view) {
        // A device without Bluetooth has no adapter.
        if (bluetoothAdapter == null) {
            Toast.makeText(this, R.string.no_bluetooth, Toast.LENGTH_SHORT).show();
            return;
        }
        if (!bluetoothAdapter.isEnabled()) {
            bluetoothAdapter.enable();
        }
        if (!bluetoothAdapter.isEnabled()) {
            // Enabling is asynchronous; the listing continues once the adapter reports STATE_ON.
            waitingForBluetooth = true;
            return;
        }
        setTitle("Bluetooth");
        // The device extra is put before the list is shown, so a row tap only has to add the
        // address.
        resultIntent.putExtra("device", "Bluetooth");
        Set<BluetoothDevice> devices = bluetoothAdapter.getBondedDevices();
        if (devices.size() > 0) {
            for (BluetoothDevice device : devices) {
                // Rows are matched as exact "name\naddress" strings, so pressing the button again
                // or finding a paired device during the scan adds no duplicate row.
                if (deviceAdapter.getPosition(device.getName() + "\n" + device.getAddress()) < 0) {
                    deviceAdapter.add(device.getName() + "\n" + device.getAddress());
                    deviceAdapter.notifyDataSetChanged();
                }
            }
        }
        // Paired devices appear at once, and the scan adds nearby ones later through
        // discoveryReceiver.
        startBluetoothDiscovery();
    }

    private void onWifiSelected(View view) {
        setTitle("Wifi");
        resultIntent.putExtra("add", "00");
        resultIntent.putExtra("device", "Wifi");
        setResult(Activity.RESULT_OK, resultIntent);
        finish();
    }

    private void onUsbSelected(View view) {
        setTitle("Usb");
        resultIntent.putExtra("add", "00");
        resultIntent.putExtra("device", "Usb");
        setResult(Activity.RESULT_OK, resultIntent);
        finish();
    }

    // Create a BroadcastReceiver for ACTION_FOUND.
    final BroadcastReceiver discoveryReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // When discovery finds a device
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // Get the BluetoothDevice object from the Intent
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Add the name and address to an array adapter to show in a ListView
                if (deviceAdapter.getPosition(device.getName() + "\n" + device.getAddress()) < 0) {
                    deviceAdapter.add(device.getName() + "\n" + device.getAddress());
                    deviceAdapter.notifyDataSetChanged();
                }

            } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action) && waitingForBluetooth
                    && intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)
                    == BluetoothAdapter.STATE_ON) {
                waitingForBluetooth = false;
                // Passing null works because the handler never reads its view argument. The flag
                // is cleared first, so later STATE_ON broadcasts do not repeat the listing.
                onBluetoothSelected(null);
            }
        }
    };

    public void startBluetoothDiscovery() {
        // A scan that is already running is cancelled, so each call starts a fresh one.
        if (bluetoothAdapter.isDiscovering()) {
            bluetoothAdapter.cancelDiscovery();
        }
        bluetoothAdapter.startDiscovery();
    }

    public AdapterView.OnItemClickListener itemClickListener = this::onDeviceSelected;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.peripherique_layout);
        setTitle(App.getInstance().getResources().getString(R.string.select_channel));

        resultIntent = new Intent();
        ListView deviceList = findViewById(R.id.listView2);
        Button buttonJack = findViewById(R.id.jack);
        Button buttonBluetooth = findViewById(R.id.bluetooth);
        Button buttonWifi = findViewById(R.id.wifi);
        Button buttonUsb = findViewById(R.id.usb);
        buttonJack.setOnClickListener(this::onJackSelected);
        buttonBluetooth.setOnClickListener(this::onBluetoothSelected);
        buttonWifi.setOnClickListener(this::onWifiSelected);
        buttonUsb.setOnClickListener(this::onUsbSelected);

        deviceAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        deviceList.setAdapter(deviceAdapter);
        deviceList.setOnItemClickListener(itemClickListener);
        // getDefaultAdapter returns null on hardware without Bluetooth, and onBluetoothSelected
        // checks for that before any adapter call.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Registered once for the screen's life, for the ACTION_FOUND results of every discovery
        // and for the adapter's state changes.
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        // Registration here is paired with unregisterReceiver in onDestroy.
        registerReceiver(discoveryReceiver, filter);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(discoveryReceiver);
        super.onDestroy();
    }
}
