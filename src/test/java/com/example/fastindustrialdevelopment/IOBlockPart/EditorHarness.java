package com.example.fastindustrialdevelopment.IOBlockPart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.example.fastindustrialdevelopment.MainScreenSetup;
import com.example.fastindustrialdevelopment.IOBlockPart.block.BlockStore;
import com.example.fastindustrialdevelopment.IOBlockPart.block.WorkspaceRestorer;
import com.example.fastindustrialdevelopment.IOBlockPart.blockui.BlockElement;
import com.example.fastindustrialdevelopment.Util.MainActivity;
import com.google.android.material.navigation.NavigationView;
import com.grafcetstudio.R;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Starts the app's main screen and drives the grafcet editor page as a user does. */
abstract class EditorHarness {
    ActivityController<MainActivity> controller;
    MainActivity main;
    BaseSurface surface;
    private long downTime;

    @Before
    public void startMainScreen() {
        MainScreenSetup.prepare();
        BlockStore.tempIndex = 0;
        BlockStore.saveCount = 0;
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        idle();
        surface = main.ioFragment.surface;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The drawer's "new project" item, then a name in the app's own name dialog. */
    void newProject(String name) {
        boolean open = !MainActivity.currentProjectName.equals("emptyProjet");
        navigate(R.id.new_projet);
        if (open) confirm();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editText)).setText(name);
        dialog.findViewById(R.id.button4).performClick();
        idle();
        draw();
    }

    void navigate(int itemId) {
        NavigationView nav = main.findViewById(R.id.navigation_main);
        main.onNavigationItemSelected(nav.getMenu().findItem(itemId));
        idle();
    }

    void click(int viewId) {
        main.ioFragment.getView().findViewById(viewId).performClick();
        idle();
        draw();
    }

    /** Draws the surface once: the blocks take their screen place (left/top) while drawing. */
    void draw() {
        surface.draw(new Canvas(Bitmap.createBitmap(1200, 1600, Bitmap.Config.ARGB_8888)));
    }

    void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        if (action == MotionEvent.ACTION_DOWN) downTime = now;
        MotionEvent event = MotionEvent.obtain(downTime, now, action, x, y, 0);
        surface.dispatchTouchEvent(event);
        event.recycle();
    }

    void tap(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
        idle();
        draw();
    }

    void longPress(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        touch(MotionEvent.ACTION_UP, x, y);
        idle();
        draw();
    }

    void drag(float x, float y, float toX, float toY) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_MOVE, (x + toX) / 2, (y + toY) / 2);
        touch(MotionEvent.ACTION_MOVE, toX, toY);
        touch(MotionEvent.ACTION_UP, toX, toY);
        idle();
        draw();
    }

    /** Puts a block at a free place of the workspace (the seed stacks its blocks). */
    void place(BlockElement b, float posX, float posY) {
        b.posX = posX;
        b.posY = posY;
        draw();
    }

    /** The seed program laid out: init step, transition, step, transition in a column. */
    void layOutSeed() {
        place(surface.rootBlock, 100, 100);
        place(surface.transitionBlocks.get(0), 100, 400);
        place(surface.stepBlocks.get(0), 100, 700);
        place(surface.transitionBlocks.get(1), 100, 1000);
    }

    /** Lays the seed out and wires it into a loop: init → T0 → step → T1 → init. */
    void wireSeedLoop() {
        layOutSeed();
        wire(surface.rootBlock, surface.transitionBlocks.get(0));
        wire(surface.transitionBlocks.get(0), surface.stepBlocks.get(0));
        wire(surface.stepBlocks.get(0), surface.transitionBlocks.get(1));
        wire(surface.transitionBlocks.get(1), surface.rootBlock);
    }

    /** Left part of a block: wires run down the middle (the block's stem) and would take the tap. */
    float x(BlockElement b) {
        return (b.left + 15) * surface.zoomScale;
    }

    /** The input band (top edge), the body, the output band (bottom edge) of a block. */
    void tapInput(BlockElement b) {
        tap(x(b), (b.top + 20) * surface.zoomScale);
    }

    void tapOutput(BlockElement b) {
        tap(x(b), (b.top + b.height - 20) * surface.zoomScale);
    }

    void tapBody(BlockElement b) {
        tap(x(b), (b.top + b.height / 2) * surface.zoomScale);
    }

    /** Opens the block's menu (ObjectMenuDialog) and presses one of its buttons. */
    void menu(BlockElement b, int buttonId) {
        tapBody(b);
        Dialog menu = ShadowDialog.getLatestDialog();
        menu.findViewById(buttonId).performClick();
        idle();
        draw();
    }

    /** Joins a wire from a's output band to b's input band. */
    void wire(BlockElement a, BlockElement b) {
        tapOutput(a);
        tapInput(b);
    }

    /** Runs what the activity started for a result and hands its result back, as Android does. */
    static <T extends Activity> T open(Class<T> type, Intent intent) {
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static void reply(Activity caller, Intent request, Activity callee) {
        assertEquals(Activity.RESULT_OK, shadowOf(callee).getResultCode());
        shadowOf(caller).receiveResult(request, Activity.RESULT_OK, shadowOf(callee).getResultIntent());
        idle();
    }

    Intent started() {
        return shadowOf(main).getNextStartedActivity();
    }

    /** Waits, running the main looper, until the app's worker threads have brought the condition. */
    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue("the app's worker thread finished", condition.getAsBoolean());
    }

    /** Waits for the project loader thread (WorkspaceRestorer) to end. */
    static void awaitRestorer() throws InterruptedException {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t instanceof WorkspaceRestorer) t.join(10000);
        }
        idle();
    }

    /** All the text a view shows, e.g. a dialog's window. */
    static String textOf(View view) {
        if (view instanceof TextView) return ((TextView) view).getText() + "\n";
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) text.append(textOf(((ViewGroup) view).getChildAt(i)));
        }
        return text.toString();
    }

    /** Answers yes to the latest question. */
    static void confirm() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }
}
