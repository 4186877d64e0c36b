package com.example.fastindustrialdevelopment.SimulationPart;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.example.fastindustrialdevelopment.MainScreenSetup;
import com.example.fastindustrialdevelopment.ASMPart.GenerateActivity;
import com.example.fastindustrialdevelopment.IOBlockPart.BaseSurface;
import com.example.fastindustrialdevelopment.IOBlockPart.IoBlockProgrammingFragment;
import com.example.fastindustrialdevelopment.IOBlockPart.ManagerView.InitStepManagerActivity;
import com.example.fastindustrialdevelopment.IOBlockPart.ManagerView.StepManagerActivity;
import com.example.fastindustrialdevelopment.IOBlockPart.ManagerView.TransitionManagerActivity;
import com.example.fastindustrialdevelopment.IOBlockPart.blockui.BlockElement;
import com.example.fastindustrialdevelopment.IOBlockPart.blockui.InitStepBlockView;
import com.example.fastindustrialdevelopment.SimulationPart.synoptic.SynopticButton;
import com.example.fastindustrialdevelopment.SimulationPart.synoptic.SynopticLedView;
import com.example.fastindustrialdevelopment.Util.MainActivity;
import com.google.android.material.navigation.NavigationView;
import com.grafcetstudio.R;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import app.callbacks.StateRestorer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

/**
 * The app's start as the tests drive it: a new project from the main menu, then page 1
 * (RunFragment) with its drawer, taps and drags on the RunSurface and the object menus; page 0's
 * grafcet editor for the program that Play runs.
 */
abstract class SimulationHarness {
    private static int projects;
    ActivityController<MainActivity> controller;
    MainActivity main;
    RunSurface surface;

    @Before
    public void newProjectOnTheSimulationPage() {
        MainScreenSetup.prepare(Manifest.permission.RECORD_AUDIO);
        // Static state other tests of the JVM may leave behind.
        RunFragment.buildSucceeded = false;
        ConnectionHandler.pendingFirst = null;
        ConnectionHandler.pendingSecond = null;
        Arrays.fill(IoBlockProgrammingFragment.enabledFlags, false);
        InitStepBlockView.lcd16x2Enabled = InitStepBlockView.lcdI2cEnabled = InitStepBlockView.keypadEnabled = false;
        InitStepBlockView.uartSoftEnabled = InitStepBlockView.uartEnabled = InitStepBlockView.gsmEnabled = false;
        InitStepBlockView.timer1Enabled = InitStepBlockView.analogReadEnabled = InitStepBlockView.eepromEnabled = false;
        InitStepBlockView.stepperMotorEnabled = false;

        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        idle();
        // The GenerateActivity warm-up that MainActivity starts readies the assembler's screen.
        for (Intent started; (started = shadowOf(main).getNextStartedActivity()) != null; ) {
            if (started.getComponent() != null
                    && started.getComponent().getClassName().equals(GenerateActivity.class.getName())) {
                Robolectric.buildActivity(GenerateActivity.class, started).setup();
            }
        }
        menu(R.id.new_projet);
        Dialog name = ShadowDialog.getLatestDialog();
        ((EditText) name.findViewById(R.id.editText)).setText("Sim" + (char) ('A' + projects++ % 26));
        name.findViewById(R.id.button4).performClick();
        idle();
        MainActivity.viewPager.setCurrentItem(1);
        idle();
        surface = main.simulationFragment.runSurface;
    }

    /** Stops the parts' own threads through their delete action, then closes the screen. */
    @After
    public void stopParts() throws InterruptedException {
        RunFragment.buildSucceeded = false;
        frame();
        if (surface.scopeBoard != null || !surface.phoneMicSensors.isEmpty()) {
            Thread.sleep(300);    // the scope's and the microphone's last pass
        }
        Bundle delete = new Bundle();
        delete.putString("action", "delete");
        List<Object> parts = new ArrayList<>();
        parts.addAll(surface.clocks);
        parts.addAll(surface.functionGenerators);
        parts.addAll(surface.amplifiers);
        parts.addAll(surface.phoneMicSensors);
        parts.addAll(surface.phoneSpeakers);
        parts.add(surface.scopeBoard);
        parts.add(surface.tft2_4Board);
        for (Object part : parts) {
            try {
                ((StateRestorer) part).onRestore(delete);
            } catch (Exception ignored) {
            }
        }
        controller.pause().stop().destroy();
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    void menu(int id) {
        ((NavigationView) main.findViewById(R.id.navigation_main)).getMenu().performIdentifierAction(id, 0);
        idle();
    }

    /** An item of the simulation page's parts drawer. */
    void drawer(int id) {
        ((NavigationView) main.simulationFragment.getView().findViewById(R.id.io_nav_view)).getMenu()
                .performIdentifierAction(id, 0);
        idle();
    }

    /** A button of the simulation page (play, pause, undo, ...). */
    void press(int id) {
        main.simulationFragment.getView().findViewById(id).performClick();
        idle();
    }

    /** Draws the surface once; parts take their screen place while drawing. */
    Bitmap frame() {
        Bitmap bitmap = Bitmap.createBitmap(1400, 1400, Bitmap.Config.ARGB_8888);
        surface.draw(new Canvas(bitmap));
        return bitmap;
    }

    private long fingerDown;

    /** A finger put down and held, then lifted: a press of some length. */
    void fingerDown(float x, float y) {
        frame();
        fingerDown = SystemClock.uptimeMillis();
        touch(fingerDown, MotionEvent.ACTION_DOWN, x, y);
    }

    void fingerUp(float x, float y) {
        touch(fingerDown, MotionEvent.ACTION_UP, x, y);
        idle();
    }

    private void touch(long down, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        surface.dispatchTouchEvent(event);
        event.recycle();
    }

    void tap(float x, float y) {
        frame();
        long down = SystemClock.uptimeMillis();
        touch(down, MotionEvent.ACTION_DOWN, x, y);
        touch(down, MotionEvent.ACTION_UP, x, y);
        idle();
    }

    /** A finger drag in small steps, the surface redrawn between them as on a device. */
    void drag(float x, float y, float dx, float dy) {
        frame();
        long down = SystemClock.uptimeMillis();
        touch(down, MotionEvent.ACTION_DOWN, x, y);
        int steps = (int) Math.max(1, Math.max(Math.abs(dx), Math.abs(dy)) / 20);
        for (int i = 1; i <= steps; i++) {
            frame();
            touch(down, MotionEvent.ACTION_MOVE, x + dx * i / steps, y + dy * i / steps);
        }
        touch(down, MotionEvent.ACTION_UP, x + dx, y + dy);
        idle();
    }

    /** A button (R.id.delete, rotate, setting) of the object menu the last tap opened. */
    void objectMenu(int item) {
        ShadowDialog.getLatestDialog().findViewById(item).performClick();
        idle();
    }

    // Screen points of parts: their body is drawn 50 right of posX, 100 wide.
    float ledX(SynopticLedView led) {
        return led.posX + 100 + surface.offsetX;
    }

    float ledY(SynopticLedView led) {
        return led.posY + surface.offsetY;
    }

    float buttonX(SynopticButton button) {
        return button.posX + 100 + surface.offsetX;
    }

    float buttonY(SynopticButton button) {
        return button.posY + surface.offsetY;
    }

    /** The LED's centre pixel: #ff2222 when lit, #cccccc when off. */
    int ledColour(SynopticLedView led) {
        return frame().getPixel((int) led.posX + 100, (int) led.posY + 50);
    }

    void play() throws InterruptedException {
        press(R.id.play);
        for (int i = 0; i < 250 && !RunFragment.buildSucceeded; i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue("the program assembles and runs", RunFragment.buildSucceeded);
    }

    // ---- the grafcet editor on page 0 ----
    private void editorTap(float x, float y) {
        BaseSurface editor = main.ioFragment.surface;
        editor.draw(new Canvas(Bitmap.createBitmap(1600, 900, Bitmap.Config.ARGB_8888)));
        long t = SystemClock.uptimeMillis();
        editor.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        editor.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** From a block's output band to the next one's input band. */
    private void editorWire(BlockElement from, BlockElement to) {
        editorTap(from.left + 10, from.top + from.height - 10);
        editorTap(to.left + 10, to.top + 10);
    }

    /** The block's menu, settings: its manager screen, edited, then OK back to the editor. */
    private void editorSettings(BlockElement block, Class<? extends Activity> manager, Consumer<Activity> edit)
            throws Exception {
        editorTap(block.left + 10, block.top + block.height / 2);
        objectMenu(R.id.setting);
        Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
        Activity screen = Robolectric.buildActivity(manager, started).setup().get();
        edit.accept(screen);
        screen.getClass().getMethod("Ok", View.class).invoke(screen, (Object) null);
        shadowOf(main).receiveResult(started, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
        idle();
    }

    /** The seed grafcet wired in a loop: init step, "in0" to a step that sets "out0", "in1" back. */
    void grafcetDrivingOut0FromIn0() throws Exception {
        BaseSurface editor = main.ioFragment.surface;
        BlockElement[] row = {editor.rootBlock, editor.transitionBlocks.get(0), editor.stepBlocks.get(0),
                editor.transitionBlocks.get(1)};
        for (int i = 0; i < row.length; i++) {
            row[i].posX = 300 * i;
            row[i].posY = 100;
        }
        editorTap(1500, 800);    // a first touch on the editor's empty space
        for (int i = 0; i < row.length; i++) editorWire(row[i], row[(i + 1) % row.length]);
        editorSettings(row[0], InitStepManagerActivity.class,
                screen -> ((EditText) screen.findViewById(R.id.in1)).setText("S1"));
        editorSettings(row[1], TransitionManagerActivity.class,
                screen -> ((CheckBox) screen.findViewById(R.id.in0)).setChecked(true));
        editorSettings(row[2], StepManagerActivity.class,
                screen -> ((CheckBox) screen.findViewById(R.id.out0)).setChecked(true));
        editorSettings(row[3], TransitionManagerActivity.class,
                screen -> ((CheckBox) screen.findViewById(R.id.in1)).setChecked(true));
    }
}
