package com.example.fastindustrialdevelopment.bootloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.example.fastindustrialdevelopment.bootloader._1_view_and_controler.ManageChannelActivity;
import com.grafcetstudio.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

/** The channel screen's Bluetooth list: discovery results, and a device without Bluetooth. */
@RunWith(RobolectricTestRunner.class)
public class BootloaderChannelTest {

    @Test
    public void discoveryReceiverIsRegisteredOnceAndUnregisteredOnLeaving() {
        ActivityController<ManageChannelActivity> controller = Robolectric.buildActivity(ManageChannelActivity.class).setup();
        ManageChannelActivity channels = controller.get();
        channels.findViewById(R.id.bluetooth).performClick();
        channels.findViewById(R.id.bluetooth).performClick();
        assertEquals(1, foundReceivers());

        BluetoothDevice found = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:12:6F:3C:5A:02");
        shadowOf(found).setName("HC-05");
        channels.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = channels.findViewById(R.id.listView2);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("HC-05\n00:12:6F:3C:5A:02", list.getAdapter().getItem(0));

        controller.pause().stop().destroy();
        assertEquals(0, foundReceivers());
    }

    @Test
    public void withoutBluetoothTheButtonSaysSo() {
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        ManageChannelActivity channels = Robolectric.buildActivity(ManageChannelActivity.class).setup().get();
        channels.findViewById(R.id.bluetooth).performClick();
        assertEquals(channels.getString(R.string.no_bluetooth), ShadowToast.getTextOfLatestToast());
        assertEquals(0, ((ListView) channels.findViewById(R.id.listView2)).getAdapter().getCount());
        assertFalse(channels.isFinishing());
    }

    private static int foundReceivers() {
        int count = 0;
        for (ShadowApplication.Wrapper wrapper : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            if (wrapper.getIntentFilter().hasAction(BluetoothDevice.ACTION_FOUND)) count++;
        }
        return count;
    }
}
