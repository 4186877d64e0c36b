/*
 * Robolectric tests of the Build2D page, each starting from the main screen with a freshly named
 * project and the pager moved to that page. The tests feed synthetic MotionEvents straight into
 * the page's Build2DSurface. After each event they idle the main looper and draw a frame, because
 * blocks take their screen place while drawing. They then check block sizes and positions, zoom,
 * lock, undo and redo, the play timer, and a save, close and reopen round trip. The fields main,
 * page and surface are reassigned whenever the main screen restarts or the page is shown again,
 * and downTime ties together the events of one gesture.
 */
package com.example.fastindustrialdevelopment.Build2D;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.example.fastindustrialdevelopment.MainScreenSetup;
import com.example.fastindustrialdevelopment.Build2D.vertice4.Vertice4Block;
import com.example.fastindustrialdevelopment.Build2D.workspace.BlockRegistry;
import com.example.fastindustrialdevelopment.Build2D.workspace.WorkspaceLoader;
import com.example.fastindustrialdevelopment.IOBlockPart.block.BlockConfig;
import com.example.fastindustrialdevelopment.Util.BrowserActivity2;
import com.example.fastindustrialdevelopment.Util.MainActivity;
import com.google.android.material.navigation.NavigationView;
import com.grafcetstudio.R;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** The Build2D page of the main screen, driven from the app's start with a new project open. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Build2DJobsTest {
    private MainActivity main;
    private Build2DFragment page;
    private Build2DSurface surface;
    /**
     * Set on every ACTION_DOWN and reused by each later event until the next one, so all events of
     * a gesture share one down time.
     */
    private long downTime;

    @Before
    public void startWithNewProjectOnBuild2DPage() {
        MainScreenSetup.prepare();
        // Cleared before the main screen starts, because the flag is static and is not reset with
        // each new activity.
        Build2DFragment.surfaceRunning = false;
        startMainScreen();
        navigate(R.id.new_projet);
        Dialog name = ShadowDialog.getLatestDialog();
        ((EditText) name.findViewById(R.id.editText)).setText("Plan" + System.nanoTime());
        name.findViewById(R.id.button4).performClick();
        idle();
        showBuild2DPage();
    }

    @Test
    public void blocksAreAddedDraggedResizedZoomedAndTheWorkspaceLocks() {
        // Five steps of 200 ms of looper time, each followed by a full-window draw into a 320 by
        // 470 bitmap, let the drawer's slide play out frame by frame before its state is read.
        for (int i = 0; i < 5; i++) {               // frames, for the drawer to slide in
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            main.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888)));
        }
        DrawerLayout drawer = page.getView().findViewById(R.id.drawer_layout);
        assertTrue("the new project opens the blocks drawer", drawer.isDrawerOpen(GravityCompat.END));
        addBlock();
        Vertice4Block block = surface.vertices.get(0);

        // Dragging the right handle from x 290 to 250 takes the width from the default 300 to 261
        // and leaves the height at 300.
        drag(290, 100, 250, 100);                 // the right handle
        assertEquals(261, block.width, 0);
        assertEquals(300, block.height, 0);
        // Moving the body by 50 and 70 takes the block from (0, 0) to (51, 71).
        drag(100, 100, 150, 170);                 // the body
        assertEquals(51, block.positionX, 0);
        assertEquals(71, block.positionY, 0);
        // One finger rests at (20, 30) while the second spreads from x 150 to 250, which must zoom
        // past 1.2.
        pinch(20, 30, 150, 250);                  // two fingers spread on the free workspace
        assertTrue("zoom " + surface.zoom, surface.zoom > 1.2f);
        surface.refresh();
        surface.refresh();
        BlockConfig workspace = null;
        // Scans the registry for entries named workspaceConfiguration and fails on a second one.
        // The single entry must store the current zoom as its bias.
        for (BlockConfig config : BlockRegistry.blocks) {
            if (config.getBlockName().equals("workspaceConfiguration")) {
                assertEquals("one workspace entry", null, workspace);
                workspace = config;
            }
        }
        assertEquals(surface.zoom, workspace.getBias(), 0);
        addBlock();
        assertEquals(2, surface.vertices.size());

        // With the workspace locked, a drag starting inside the block leaves it at x 51 and moves
        // offsetX instead.
        page.getView().findViewById(R.id.lockButton).performClick();
        idle();
        assertTrue(surface.locked);
        int offsetX = surface.offsetX;
        drag(150, 200, 200, 250);
        assertEquals("a locked block stays", 51, block.positionX, 0);
        assertNotEquals("the workspace pans instead", offsetX, surface.offsetX);
    }

    @Test
    public void undoAndRedoWalkTheMoves() {
        addBlock();
        drag(100, 100, 150, 170);
        drag(200, 200, 220, 210);
        // The first drag takes the block from (0, 0) to (51, 71), and the second drag's 20 and 10
        // take it to (72, 82).
        assertPosition(72, 82);
        click(R.id.undo);
        assertPosition(51, 71);
        click(R.id.undo);
        assertPosition(0, 0);
        click(R.id.redo);
        assertPosition(51, 71);
        click(R.id.redo);
        assertPosition(72, 82);
        // A redo past the newest move changes nothing.
        click(R.id.redo);
        assertPosition(72, 82);
        // A new move after the redos is recorded, so one undo brings the block back to (72, 82).
        drag(200, 200, 210, 230);
        click(R.id.undo);
        assertPosition(72, 82);
        assertEquals(1, surface.vertices.size());
    }

    @Test
    public void playRunsTheTimerAndPauseStopsIt() throws Exception {
        click(R.id.play);
        // The sleep uses real time while the looper stands still, so no invalidation may show
        // until the looper idles. The timer posts its redraw requests to the UI thread.
        shadowOf(surface).clearWasInvalidated();
        Thread.sleep(100);
        assertFalse("the redraws are asked for on the UI thread", shadowOf(surface).wasInvalidated());
        idle();
        assertTrue("the running timer keeps the surface redrawn", shadowOf(surface).wasInvalidated());
        // blueInTimerCorner looks for pure blue in the top-left 100 by 40 pixels of a fresh frame.
        assertTrue("the duration shows", blueInTimerCorner());
        // While the timer runs, adding is refused: no block appears and a dialog is showing.
        addBlock();
        assertEquals("no block is added while running", 0, surface.vertices.size());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        click(R.id.pause);
        // This sleep and idle let redraws already posted by the timer drain before the flag is
        // cleared. After that, a further 100 ms and an idle must bring no redraw.
        Thread.sleep(50);
        idle();
        shadowOf(surface).clearWasInvalidated();
        Thread.sleep(100);
        idle();
        assertFalse(shadowOf(surface).wasInvalidated());
        assertFalse(blueInTimerCorner());
        addBlock();
        assertEquals(1, surface.vertices.size());
    }

    @Test
    public void savedBlocksComeBackAfterCloseAndReopen() throws Exception {
        String project = MainActivity.currentProjectName;
        addBlock();
        drag(290, 100, 250, 100);
        drag(100, 100, 150, 170);
        addBlock();
        navigate(R.id.save_projet);
        // Closing asks a question, and the next line answers it with the positive button.
        navigate(R.id.close_projet);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MainActivity closed = main;
        // The activity does not finish at once, so this polls up to 250 times at 20 ms, about five
        // seconds, running the looper each time.
        for (int i = 0; i < 250 && !closed.isFinishing(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(closed.isFinishing());

        startMainScreen();
        navigate(R.id.open_projet);
        Intent browse = shadowOf(main).getNextStartedActivity();
        // The browser screen is built from the intent the main screen started, as Android would
        // run it.
        BrowserActivity2 browser = Robolectric.buildActivity(BrowserActivity2.class, browse).setup().get();
        ListView list = browser.findViewById(R.id.browserList);
        // Walks the list until the saved project's name is found, then clicks that row so the
        // browser sets its result.
        int at = 0;
        while (!project.equals(list.getItemAtPosition(at))) at++;
        list.performItemClick(null, at, 0);
        // Hands the browser's result back to the main screen under the original request.
        shadowOf(main).receiveResult(browse, Activity.RESULT_OK, shadowOf(browser).getResultIntent());
        idle();
        // Joins every WorkspaceLoader thread, waiting up to ten seconds each, so the loaded blocks
        // are in place before the page is shown.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t instanceof WorkspaceLoader) t.join(10000);
        }
        showBuild2DPage();

        assertEquals(project, MainActivity.currentProjectName);
        assertEquals(2, surface.vertices.size());
        Vertice4Block moved = surface.vertices.get(0), added = surface.vertices.get(1);
        // The first block keeps its move and resize. The second keeps its defaults, x 0 and width
        // 300.
        assertEquals(51, moved.positionX, 0);
        assertEquals(71, moved.positionY, 0);
        assertEquals(261, moved.width, 0);
        assertEquals(0, added.positionX, 0);
        assertEquals(300, added.width, 0);
    }

    private void startMainScreen() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
    }

    private void showBuild2DPage() {
        // Index 2 is the Build2D page. The idle lets the pager attach its fragment before the list
        // is searched, and the last Build2DFragment found is kept.
        MainActivity.viewPager.setCurrentItem(2);
        idle();
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof Build2DFragment) page = (Build2DFragment) f;
        }
        surface = page.surface;
        draw();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Calls the activity's navigation listener directly with the drawer's menu item, instead of
     * tapping the drawer.
     */
    private void navigate(int itemId) {
        NavigationView nav = main.findViewById(R.id.navigation_main);
        main.onNavigationItemSelected(nav.getMenu().findItem(itemId));
        idle();
    }

    private void addBlock() {
        NavigationView drawer = page.getView().findViewById(R.id.io_nav_view);
        // Fires the vertice4 item of the blocks drawer, which adds one block.
        drawer.getMenu().performIdentifierAction(R.id.vertice4, 0);
        idle();
        draw();
    }

    private void click(int viewId) {
        page.getView().findViewById(viewId).performClick();
        idle();
        draw();
    }

    /** A frame of the surface: the blocks take their screen place while drawing. */
    private Bitmap draw() {
        Bitmap frame = Bitmap.createBitmap(surface.getWidth(), surface.getHeight(), Bitmap.Config.ARGB_8888);
        surface.draw(new Canvas(frame));
        return frame;
    }

    private boolean blueInTimerCorner() {
        Bitmap frame = draw();
        for (int x = 0; x < 100; x++) {
            for (int y = 0; y < 40; y++) {
                if (frame.getPixel(x, y) == Color.BLUE) return true;
            }
        }
        return false;
    }

    private void assertPosition(float x, float y) {
        Vertice4Block block = surface.vertices.get(0);
        assertEquals(x, block.positionX, 0);
        assertEquals(y, block.positionY, 0);
    }

    /**
     * A single move goes straight to the target, so the surface sees the whole distance in one
     * step.
     */
    private void drag(float x, float y, float toX, float toY) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_MOVE, toX, toY);
        touch(MotionEvent.ACTION_UP, toX, toY);
    }

    /** The first finger rests at (x0, y0); the second moves along y0 from fromX to toX. */
    private void pinch(float x0, float y0, float fromX, float toX) {
        touch(MotionEvent.ACTION_DOWN, x0, y0);
        // Pointer index 1 is shifted into the action bits to mark the second finger as the one
        // going down, placed at fromX.
        touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x0, y0, fromX, y0);
        // Moves in 25-pixel steps from fromX + 25 up to toX. For 150 to 250, that is x 175, 200,
        // 225 and 250.
        for (float x = fromX + 25; x <= toX; x += 25) touch(MotionEvent.ACTION_MOVE, x0, y0, x, y0);
        touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x0, y0, toX, y0);
        touch(MotionEvent.ACTION_UP, x0, y0);
    }

    private void touch(int action, float... xy) {
        long now = SystemClock.uptimeMillis();
        if (action == MotionEvent.ACTION_DOWN) downTime = now;
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // Meta state and button state are 0, precision is 1 on both axes, the device is 0, and the
        // source is the touchscreen, with no edge flags and no flags.
        MotionEvent event = MotionEvent.obtain(downTime, now, action, n, props, coords, 0, 0, 1, 1, 0, 0,
                InputDevice.SOURCE_TOUCHSCREEN, 0);
        surface.dispatchTouchEvent(event);
        // After dispatch, the event goes back to the pool. Idling and drawing then settle the
        // surface before the next event.
        event.recycle();
        idle();
        draw();
    }
}
