/*
 * Acts the way a user does, through real screens. newProject starts MainActivity under
 * Robolectric, warms up any GenerateActivity it launched, and creates a named project through the
 * navigation menu and its name dialog. After that, helpers send synthetic touches to the editor's
 * BaseSurface and work dialogs through view ids. Peripheral and macro settings are held in static
 * fields, so they are reset before each project. Most actions end with idle(), so dialogs, results
 * and started activities are in place before the next step. Methods that read a block's left and
 * top call redraw first.
 */
package com.example.fastindustrialdevelopment.IOBlockPart.codegen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.example.fastindustrialdevelopment.MainScreenSetup;
import com.example.fastindustrialdevelopment.ASMPart.GenerateActivity;
import com.example.fastindustrialdevelopment.IOBlockPart.BaseSurface;
import com.example.fastindustrialdevelopment.IOBlockPart.IoBlockProgrammingFragment;
import com.example.fastindustrialdevelopment.IOBlockPart.assembly.MacroRegistry;
import com.example.fastindustrialdevelopment.IOBlockPart.blockui.BlockElement;
import com.example.fastindustrialdevelopment.IOBlockPart.blockui.InitStepBlockView;
import com.example.fastindustrialdevelopment.Util.MainActivity;
import com.google.android.material.navigation.NavigationView;
import com.grafcetstudio.R;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;

/** Drives the app as a user does: the main screen, the editor's surface, its block menus and manager screens. */
final class FirmwareEditor {
    final MainActivity main;
    final BaseSurface surface;

    private FirmwareEditor(MainActivity main) {
        this.main = main;
        // The surface is taken once, from the fragment of the activity that created the project.
        this.surface = main.ioFragment.surface;
    }

    /** The app's start (with the GenerateActivity warm-up it launches) and File > New project. */
    static FirmwareEditor newProject(String name) {
        resetPeripherals();
        MainScreenSetup.prepare();
        // setup() runs the activity through create, start and resume.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // Drains every intent the start launched, building a GenerateActivity for each one aimed
        // at that class; all other intents are dropped.
        for (Intent it; (it = shadowOf(main).getNextStartedActivity()) != null; ) {
            if (it.getComponent() != null && it.getComponent().getClassName().equals(GenerateActivity.class.getName())) {
                Robolectric.buildActivity(GenerateActivity.class, it).setup();
            }
        }
        NavigationView nav = main.findViewById(R.id.navigation_main);
        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.new_projet));
        idle();
        // The latest dialog is the project-name dialog, and button4 confirms it.
        Dialog named = ShadowDialog.getLatestDialog();
        ((EditText) named.findViewById(R.id.editText)).setText(name);
        named.findViewById(R.id.button4).performClick();
        idle();
        return new FirmwareEditor(main);
    }

    /** Static peripheral settings outlive a test in the shared class loader. */
    static void resetPeripherals() {
        // Chained assignments set every listed flag to false.
        InitStepBlockView.lcd16x2Enabled = InitStepBlockView.lcdI2cEnabled = InitStepBlockView.keypadEnabled = false;
        InitStepBlockView.uartSoftEnabled = InitStepBlockView.uartEnabled = InitStepBlockView.gsmEnabled = false;
        InitStepBlockView.timer1Enabled = InitStepBlockView.analogReadEnabled = InitStepBlockView.eepromEnabled = false;
        InitStepBlockView.stepperMotorEnabled = false;
        Arrays.fill(IoBlockProgrammingFragment.enabledFlags, false);
        IoBlockProgrammingFragment.outputNames.clear();
        // The macro name lists are replaced with new empty lists rather than cleared.
        MacroRegistry.usedNames = new ArrayList<>();
        MacroRegistry.pendingNames = new ArrayList<>();
        MacroRegistry.labelNames = new ArrayList<>();
        MacroRegistry.clientNames = new ArrayList<>();
        MacroRegistry.transitionNames = new ArrayList<>();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Where the block lies on the surface (the stand-in for dragging it there). */
    void place(BlockElement block, float x, float y) {
        block.posX = x;
        block.posY = y;
        redraw();
    }

    void redraw() {
        // Drawing into an off-screen 1600x900 ARGB bitmap runs the surface's draw pass with no
        // window.
        surface.draw(new Canvas(Bitmap.createBitmap(1600, 900, Bitmap.Config.ARGB_8888)));
    }

    void tap(float x, float y) {
        long t = SystemClock.uptimeMillis();
        // Both events share one downTime, so together they form a single gesture 40 ms long at one
        // point.
        surface.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        surface.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** Taps the lower band of one block, then the upper band of the next. */
    void wire(BlockElement from, BlockElement to) {
        redraw();
        // Taps 10 units inside the bottom edge of from, then 10 units inside the top edge of to.
        tap(from.left + 10, from.top + from.height - 10);
        tap(to.left + 10, to.top + 10);
    }

    /** Taps the block's body and picks the settings item of its menu. */
    void menuSettings(BlockElement block) {
        redraw();
        // Taps the middle of the block's height to open its menu dialog.
        tap(block.left + 10, block.top + block.height / 2);
        ShadowDialog.getLatestDialog().findViewById(R.id.setting).performClick();
        idle();
    }

    /** Opens the block's manager screen (request 5) and returns the intent it was started with. */
    Intent openManager(BlockElement block, Class<? extends Activity> expected) {
        menuSettings(block);
        // Takes the next activity started for a result and fails if it is not the expected manager
        // class.
        Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(expected.getName(), started.getComponent().getClassName());
        return started;
    }

    /** Hands the manager's result back to the main screen, as the system does when it closes. */
    void returnResult(Intent started, Activity manager) {
        // The manager must have finished with RESULT_OK; its result intent is then delivered to
        // the main screen.
        assertEquals(Activity.RESULT_OK, shadowOf(manager).getResultCode());
        shadowOf(main).receiveResult(started, Activity.RESULT_OK, shadowOf(manager).getResultIntent());
        idle();
    }

    /** The main screen's HEX button: firmware generation, then "yes" to the hex file. Returns the exported file. */
    java.io.File exportHex() throws InterruptedException {
        // Clearing mainCode lets the loop below tell fresh output apart from an earlier run.
        BaseSurface.mainCode = "";
        main.onclickGenrate(null);
        // Polls for up to 400 × 25 ms, that is 10 s, until the generated code ends with END.
        for (int i = 0; i < 400 && !BaseSurface.mainCode.endsWith("END"); i++) {
            Thread.sleep(25);
        }
        Dialog progress = ShadowDialog.getLatestDialog();
        // Waits up to 200 × 10 ms for a dialog other than the progress one to become the latest.
        for (int i = 0; i < 200 && ShadowDialog.getLatestDialog() == progress; i++) {
            Thread.sleep(10);
            idle();
        }
        ((androidx.appcompat.app.AlertDialog) dialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        java.io.File hex = new java.io.File(main.getExternalFilesDir("Release/PIC18F67K22"), MainActivity.currentProjectName + ".hex");
        // Waits up to 10 s for the file, then returns it either way, so callers must check
        // exists().
        for (int i = 0; i < 400 && !hex.exists(); i++) {
            Thread.sleep(25);
            idle();
        }
        return hex;
    }

    static Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Fails at once when no dialog has been shown.
        assertNotNull(d);
        return d;
    }

    static void type(Dialog d, int id, String text) {
        EditText edit = d.findViewById(id);
        edit.setText(text);
    }

    static void check(Dialog d, int id, boolean on) {
        ((CompoundButton) d.findViewById(id)).setChecked(on);
    }

    static void choose(Dialog d, int group, int id) {
        ((RadioGroup) d.findViewById(group)).check(id);
    }

    static void click(Dialog d, int id) {
        View v = d.findViewById(id);
        v.performClick();
        idle();
    }

    /**
     * button4 is the confirm button, the same id the project-name dialog uses.
     */
    static void ok(Dialog d) {
        click(d, R.id.button4);
    }
}
