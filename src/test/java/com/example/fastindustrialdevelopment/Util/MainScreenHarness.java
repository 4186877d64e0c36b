/*
 * Gives the main-screen tests one shared way to start activities under Robolectric, drive them and
 * tear them down. open builds each activity through setup and records its controller in
 * controllers, and closeScreens destroys each recorded one still alive after every test, so tests
 * need not clean up what they open. The helpers that press menu items, buttons or dialog buttons
 * idle the main looper afterwards, so posted work runs before the next assertion. waitFor and
 * started poll with short sleeps for results that come from work off the main thread. The static
 * projects counter keeps generated project names distinct across tests.
 */
package com.example.fastindustrialdevelopment.Util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.example.fastindustrialdevelopment.MainScreenSetup;
import com.example.fastindustrialdevelopment.ASMPart.GenerateActivity;
import com.google.android.material.navigation.NavigationView;
import com.grafcetstudio.R;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Starts the main screen and the activities it opens, drives its drawer and dialogs, and closes them after each test. */
abstract class MainScreenHarness {
    /**
     * Static and never reset by this code, so numbering runs on across tests: the first newProject
     * call gives a name ending in 1, and the next call, whatever its prefix, ends in 2.
     */
    static int projects;
    /**
     * Every controller built through open, in start order; closeScreens walks this list.
     */
    final List<ActivityController<? extends Activity>> controllers = new ArrayList<>();
    MainActivity main;

    @Before
    public void prepare() {
        // JUnit runs a superclass @Before before the subclass's own, so this preparation happens
        // before a subclass's start method launches the screen.
        MainScreenSetup.prepare(Manifest.permission.RECORD_AUDIO);
    }

    @After
    public void closeScreens() {
        for (ActivityController<? extends Activity> controller : controllers) {
            // Tests sometimes destroy a controller themselves, as after a close and relaunch, so
            // destroyed ones are skipped rather than driven through their lifecycle a second time.
            if (!controller.get().isDestroyed()) controller.pause().stop().destroy();
        }
        // Lets work posted by the destroy callbacks run before the next test starts.
        idle();
    }

    static void idle() {
        // Runs the tasks now due on the main looper, so handlers and runnables queued by the code
        // under test take effect before the caller checks anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls up to 500 times, idling the looper before each check and sleeping 20 ms after a miss,
     * so a condition set by another thread has about 10 seconds to turn true; the message names
     * what was awaited.
     */
    static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            idle();
            if (done.getAsBoolean()) return;
            Thread.sleep(20);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    MainActivity launch() {
        // Also stores the activity in main, which menu, title, warmUp and generate read.
        return main = open(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
    }

    <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup drives create, start, post-create, resume and visible, so the returned activity is
        // fully shown.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        controllers.add(controller);
        idle();
        return controller.get();
    }

    void menu(int id) {
        ((NavigationView) main.findViewById(R.id.navigation_main)).getMenu().performIdentifierAction(id, 0);
        idle();
    }

    /** The next intent the activity starts whose target or action matches, skipping the others. */
    static Intent started(Activity activity, String classOrAction) throws InterruptedException {
        // Each pass drains the started-activity queue, discarding intents that do not match, then
        // sleeps and idles so intents started by background work can arrive; gives up after 500
        // passes. Explicit intents match on their component's class name, implicit ones on their
        // action.
        for (int i = 0; i < 500; i++) {
            for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
                String name = intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getAction();
                if (classOrAction.equals(name)) return intent;
            }
            Thread.sleep(20);
            idle();
        }
        throw new AssertionError("not started: " + classOrAction);
    }

    /** Clicks the button with this label, so the layout's android:onClick handler runs. */
    static void click(Activity activity, String label) {
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText matches any view whose text contains the label, ignoring case, so the
        // exact comparison below picks the one button whose text is the label itself.
        activity.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            if (view instanceof Button && label.contentEquals(((Button) view).getText())) {
                view.performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no button " + label);
    }

    static AlertDialog alert() {
        // Only usable when the latest dialog is an androidx AlertDialog; any other dialog type
        // makes the cast throw.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Types a name into the open NewProjectDialog and presses OK. */
    static void typeName(String name) {
        // Relies on the name dialog being the most recently shown dialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editText)).setText(name);
        dialog.findViewById(R.id.button4).performClick();
        idle();
    }

    String newProject(String prefix) {
        // Pre-increment, so the first name in a run ends in 1.
        String name = prefix + (++projects);
        menu(R.id.new_projet);
        typeName(name);
        return name;
    }

    String title() {
        return ((TextView) main.findViewById(R.id.title)).getText().toString();
    }

    /** GenerateActivity's warm-up, which MainActivity starts at its creation (AsmFragment.instance). */
    void warmUp() throws InterruptedException {
        // Runs the GenerateActivity that main asked for at creation, using the very intent it
        // sent; tests that generate or program call this first.
        open(GenerateActivity.class, started(main, GenerateActivity.class.getName()));
    }

    /** Presses Generate and answers the "HEX or editor" question. */
    void generate(boolean hex) throws InterruptedException {
        click(main, "HEX");
        // The question can appear after background work, so it is polled; the instanceof check
        // also keeps alert() from failing its cast.
        waitFor("the HEX or editor question", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(main.getString(R.string.hexoreditor), message(alert()));
        // The positive button answers HEX, the negative one opens the editor instead.
        alert().getButton(hex ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
    }
}
