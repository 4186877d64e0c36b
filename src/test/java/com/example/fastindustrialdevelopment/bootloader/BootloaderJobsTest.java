package com.example.fastindustrialdevelopment.bootloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.ViewModelProvider;

import app.board.LptBootloaderBoard;
import app.ui.model.ConnectionViewModel;

import com.example.fastindustrialdevelopment.MainScreenSetup;
import com.example.fastindustrialdevelopment.ASMPart.AssemblyResult;
import com.example.fastindustrialdevelopment.ASMPart.GenerateActivity;
import com.example.fastindustrialdevelopment.Util.MainActivity;
import com.example.fastindustrialdevelopment.bootloader._1_view_and_controler.BootLoaderActivity;
import com.example.fastindustrialdevelopment.bootloader._1_view_and_controler.ManageChannelActivity;
import com.grafcetstudio.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The bootloader's jobs from the app's start: a new project, Program → Bluetooth (request 7) → the
 * bootloader screen, the channel and paired board chosen, the program flashed into the board
 * stand-in over Robolectric's Bluetooth socket, errors retried, the link closed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BootloaderBoardSocket.class)
public class BootloaderJobsTest {
    private static final String ADDRESS = "00:12:6F:3C:5A:01";
    private static int projects;
    private LptBootloaderBoard board;
    private ActivityController<BootLoaderActivity> screen;

    @Before
    public void boardPairedAndStorageMounted() {
        MainScreenSetup.prepare();
        board = new LptBootloaderBoard();
        BootloaderBoardSocket.board = board;
        BootloaderBoardSocket.boardAddress = ADDRESS;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName("LPT board");
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
    }

    @After
    public void boardOff() {
        board.stop();
    }

    @Test
    public void choosesBluetoothAndThePairedBoard() throws Exception {
        BootLoaderActivity boot = openBootloaderFromApp();
        ImageView channel = boot.findViewById(R.id.d_active_device);
        assertNull("no channel yet", channel.getDrawable());

        String row = chooseBoard(boot);
        assertEquals("LPT board\n" + ADDRESS, row);
        assertEquals(R.drawable.bt, shadowOf(channel.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void flashesTheProgramAt0x800() throws Exception {
        BootLoaderActivity boot = openBootloaderFromApp();
        chooseBoard(boot);
        List<Integer> levels = new ArrayList<>();
        new ViewModelProvider(boot).get(ConnectionViewModel.class).getLevel().observeForever(levels::add);

        flash(boot);

        byte[] program = AssemblyResult.getProgramBytes();
        assertTrue(program.length > 2);
        assertArrayEquals(program, board.flash(0x800, program.length));
        assertErased(board.flash(0, 0x800));
        assertErased(board.flash(0x800 + program.length + program.length % 2, 0x100));
        assertEquals("100%", text(boot, R.id.tv_percent_f));
        assertEquals(100, ((ProgressBar) boot.findViewById(R.id.progressBar_f)).getProgress());
        assertEquals(0, (int) levels.get(0));
        for (int i = 1; i < levels.size(); i++) assertTrue(levels.toString(), levels.get(i) > levels.get(i - 1));
        assertInOrder(text(boot, R.id.tv_message_f), boot, R.string.IDENTIFICATION, R.string.PROGRAMMING_READY,
                R.string.SEND_HALF_SIZE_BUNDLE, R.string.READY_TO_GET_PROGRAM, R.string.SEND_BDLE1, R.string.SEND_BDLE2,
                R.string.SEND_PTR, R.string.WR_FLASH_RDY, R.string.WR_FLASH_OK, R.string.Succes);
        assertTrue(text(boot, R.id.tv_message_f).contains(boot.getString(R.string.SEND_PTR) + 0x800 + "\n"));
    }

    @Test
    public void retriesAChecksumErrorAndAnIdentificationError() throws Exception {
        BootLoaderActivity boot = openBootloaderFromApp();
        chooseBoard(boot);
        board.rejectIdentification(1);
        board.corruptChecksums(1);

        flash(boot);

        String log = text(boot, R.id.tv_message_f);
        assertTrue(log, log.contains(boot.getString(R.string.ERROR_IDENTIFICATION)));
        assertTrue(log, log.contains(boot.getString(R.string.CORRECT_ERROR_RCV)));
        byte[] program = AssemblyResult.getProgramBytes();
        assertArrayEquals(program, board.flash(0x800, program.length));
    }

    @Test
    public void leavingTheScreenDisconnects() throws Exception {
        BootLoaderActivity boot = openBootloaderFromApp();
        chooseBoard(boot);
        flash(boot);
        assertTrue(BootloaderBoardSocket.socket.isConnected());
        screen.recreate();
        assertTrue("kept across a rotation", BootloaderBoardSocket.socket.isConnected());
        boot = screen.get();

        boot.onBackPressed();
        screen.pause().stop().destroy();

        assertFalse(BootloaderBoardSocket.socket.isConnected());
    }

    /** Main screen → new project → Program → "Bluetooth" → Bluetooth enabled (request 7). */
    private BootLoaderActivity openBootloaderFromApp() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // The app's start also runs the code editor's warm-up (GenerateActivity "openClose").
        for (Intent started; (started = shadowOf(main).getNextStartedActivity()) != null; ) {
            if (GenerateActivity.class.getName().equals(started.getComponent() == null ? null : started.getComponent().getClassName())) {
                Robolectric.buildActivity(GenerateActivity.class, started).setup();
            }
        }
        idle();
        main.onNavigationItemSelected(new RoboMenuItem(R.id.new_projet));
        idle();
        Dialog name = ShadowDialog.getLatestDialog();
        ((EditText) name.findViewById(R.id.editText)).setText("board" + ++projects);
        name.findViewById(R.id.button4).performClick();
        idle();

        findButton(main.getWindow().getDecorView(), "Program").performClick();
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        IntentForResult enable = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.intent.getAction());
        assertEquals(7, enable.requestCode);
        shadowOf(main).receiveResult(enable.intent, Activity.RESULT_OK, null);
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(BootLoaderActivity.class.getName(), opened.getComponent().getClassName());
        screen = Robolectric.buildActivity(BootLoaderActivity.class, opened).setup();
        return screen.get();
    }

    /** Channel button → Bluetooth → the paired board's row; returns the row's text. */
    private String chooseBoard(BootLoaderActivity boot) {
        boot.findViewById(R.id.btn_choose_channel_f).performClick();
        IntentForResult pick = shadowOf(boot).getNextStartedActivityForResult();
        assertEquals(9, pick.requestCode);
        ActivityController<ManageChannelActivity> channels = Robolectric.buildActivity(ManageChannelActivity.class, pick.intent).setup();
        channels.get().findViewById(R.id.bluetooth).performClick();
        ListView list = channels.get().findViewById(R.id.listView2);
        View row = list.getAdapter().getView(0, null, list);
        list.performItemClick(row, 0, 0);
        assertTrue(channels.get().isFinishing());
        shadowOf(boot).receiveResult(pick.intent, shadowOf(channels.get()).getResultCode(), shadowOf(channels.get()).getResultIntent());
        channels.pause().stop().destroy();
        idle();
        return ((TextView) row).getText().toString();
    }

    private void flash(BootLoaderActivity boot) throws Exception {
        int done = board.sessionsDone();
        boot.findViewById(R.id.btn_boot_f).performClick();
        try {
            await(() -> board.sessionsDone() > done && text(boot, R.id.tv_message_f).contains(boot.getString(R.string.Succes)));
        } catch (AssertionError e) {
            throw new AssertionError("not flashed: " + text(boot, R.id.state_f) + "\n" + text(boot, R.id.tv_message_f), e);
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out");
            Thread.sleep(1);
        }
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static Button findButton(View view, String text) {
        if (view instanceof Button && text.contentEquals(((Button) view).getText())) return (Button) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = findButton(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void assertErased(byte[] memory) {
        byte[] erased = new byte[memory.length];
        Arrays.fill(erased, (byte) 0xFF);
        assertArrayEquals(erased, memory);
    }

    private static void assertInOrder(String log, Activity activity, int... strings) {
        int at = 0;
        for (int id : strings) {
            at = log.indexOf(activity.getString(id), at);
            assertTrue(activity.getString(id) + " in order in\n" + log, at >= 0);
        }
    }
}
