/*
 * Runs the main screen's user-facing jobs end to end under Robolectric: creating, saving,
 * renaming, closing and reopening a project, opening one from the shared documents folder,
 * generating the HEX file or the editor code, sending program bytes to an external programming
 * app, the app menu's wire and mode switches, sharing and the about screens, and pausing the
 * simulation when the screen goes off. Each test starts from a fresh launch in start, after static
 * flags that outlive an activity are reset. Activities that main starts are caught with started
 * and run with open, and their results are handed back with receiveResult, so every flow stays
 * inside one JVM.
 */
package com.example.fastindustrialdevelopment.Util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.example.fastindustrialdevelopment.ASMPart.AssemblyResult;
import com.example.fastindustrialdevelopment.ASMPart.GenerateActivity;
import com.example.fastindustrialdevelopment.FileManager.StorageHelper;
import com.example.fastindustrialdevelopment.SimulationPart.RunFragment;
import com.example.fastindustrialdevelopment.Util.About.AboutActivity;
import com.example.fastindustrialdevelopment.Util.About.AboutDevelopperActivity;
import com.example.fastindustrialdevelopment.Util.About.CopyrightActivity;
import com.example.fastindustrialdevelopment.Util.About.LibraryActivity;
import com.grafcetstudio.R;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;

/**
 * The main screen's jobs, each from the app's start: MainActivity built by Robolectric,
 * the drawer items through its own onNavigationItemSelected, the buttons through the onClick
 * handlers that activity_main names.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenJobsTest extends MainScreenHarness {

    @Before
    public void start() {
        // buildSucceeded and hideWire are statics that outlive an activity, so they are reset
        // before each launch rather than carried over from an earlier test.
        RunFragment.buildSucceeded = false;
        AppMenuDialog.hideWire = false;
        main = launch();
    }

    @After
    public void end() {
        // Cleared again after the test, since a test that ran the simulation leaves it true.
        RunFragment.buildSucceeded = false;
    }

    // ---- helpers ----

    private File saved(String project, String part) {
        // A saved part lives at MySave/<project>/<project><part> under external files; for Motor1
        // and _IOpart.fid that is MySave/Motor1/Motor1_IOpart.fid.
        return new File(main.getExternalFilesDir("MySave/" + project), project + part);
    }

    /** Opens the project the browser lists under this name and hands its result to MainActivity. */
    private void pick(Intent request, Class<? extends BrowserActivity> browserType, String project) {
        // The browser is opened with the same intent main sent, so its extras decide which folder
        // it lists.
        BrowserActivity browser = open(browserType, request);
        ListView list = browser.findViewById(R.id.browserList);
        int position = -1;
        // Keeps the index of the last matching row; the assertion below fails when no row matches.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (project.equals(list.getAdapter().getItem(i))) position = i;
        }
        assertTrue(project + " is listed", position >= 0);
        // Clicking with a real row view runs the browser's item listener, which sets the result
        // read next.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        assertEquals(Activity.RESULT_OK, shadowOf(browser).getResultCode());
        // Hands the browser's result to main as if the browser had returned, using the original
        // request intent so the request code lines up.
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, shadowOf(browser).getResultIntent());
        idle();
    }

    // ---- the jobs ----

    @Test
    public void projectIsCreatedSavedRenamedClosedAndOpenedAgain() throws Exception {
        String name = newProject("Motor");
        // currentProjectName is a static on MainActivity that tracks the open project; the title
        // shows the same name.
        assertEquals(name, MainActivity.currentProjectName);
        assertEquals(name, title());

        menu(R.id.save_projet);
        assertEquals(main.getString(R.string.ProjetSaved), message(alert()));
        // Saving writes the IO part into the project's own MySave folder.
        assertTrue(saved(name, "_IOpart.fid").isFile());

        menu(R.id.save_to_name);
        // Reuses the counter value of the project just created, so Motor1 becomes Pump1.
        String renamed = "Pump" + projects;
        // Save-as shows the same name dialog as a new project, so typeName answers it.
        typeName(renamed);
        assertEquals(renamed, title());
        menu(R.id.save_projet);
        assertTrue(saved(renamed, "_IOpart.fid").isFile());

        menu(R.id.close_projet);
        assertEquals(main.getString(R.string.Woulddoyoulikesaveandexit), message(alert()));
        // The positive answer saves and exits.
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Finishing happens after work on other threads, so it is polled.
        waitFor("the close", main::isFinishing);
        // Closing resets the project name to emptyProjet, the value a fresh screen also shows.
        assertEquals("emptyProjet", MainActivity.currentProjectName);
        // Closing sends the user to the home screen.
        assertTrue(started(main, Intent.ACTION_MAIN).hasCategory(Intent.CATEGORY_HOME));
        // The finished first activity is destroyed by hand before a second launch; closeScreens
        // later skips it because it is already destroyed.
        controllers.get(0).pause().stop().destroy();

        main = launch();
        menu(R.id.open_projet);
        // Open starts BrowserActivity2, where the renamed project must be listed.
        pick(started(main, BrowserActivity2.class.getName()), BrowserActivity2.class, renamed);
        assertEquals(renamed, title());
        // The close-state file name is the project name followed by IOPartCloseState.txt.
        assertEquals(renamed + "IOPartCloseState.txt", MainActivity.ioCloseStateFile);
        // The diagram is restored off the main thread, so the counts the test expects from a
        // freshly created and saved project are polled for.
        waitFor("the saved blocks", () -> main.ioFragment.surface.stepBlocks.size() == 1
                && main.ioFragment.surface.getTransistionBlockInstance().size() == 2);
    }

    @Test
    public void projectFromTheWhatsAppDocumentsFolderOpens() throws Exception {
        String sent = newProject("Sent");
        menu(R.id.save_projet);
        // The documents folder the WhatsApp entry reads from, under external storage.
        File documents = new File(Environment.getExternalStorageDirectory(), "WhatsApp/Media/WhatsApp Documents");
        String received = "Received" + projects;
        // Both part files are copied under a new prefix, so the browser lists the project under
        // that new name.
        FileUtils.copyFile(saved(sent, "_IOpart.fid"), new File(documents, received + "_IOpart.fid"));
        FileUtils.copyFile(saved(sent, "_RunPart.fid"), new File(documents, received + "_RunPart.fid"));

        menu(R.id.open_from_whatsapp);
        // Here the negative answer opens the browser on the documents folder, which the where
        // extra below confirms.
        alert().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        Intent request = started(main, BrowserActivity.class.getName());
        assertEquals("From whatsapp", request.getStringExtra("where"));
        pick(request, BrowserActivity.class, received);
        // BrowserActivity.origin is static and records which folder the last browser listed.
        assertEquals("From whatsapp", BrowserActivity.origin);
        assertEquals(received, title());
        waitFor("the received blocks", () -> main.ioFragment.surface.stepBlocks.size() == 1);
    }

    @Test
    public void generateExportsTheHexFileOfTheProject() throws Exception {
        // Generation needs the GenerateActivity started at launch to be running.
        warmUp();
        String name = newProject("Hex");
        generate(true);
        // The HEX file is written to Release/PIC18F67K22 under external files, named after the
        // project, on another thread, hence the wait.
        File hex = new File(main.getExternalFilesDir("Release/PIC18F67K22"), name + ".hex");
        waitFor("the HEX file", hex::isFile);
        String text = FileUtils.readFileToString(hex, "utf-8");
        // Only the first and last records of the file are checked, not its body.
        assertTrue(text.startsWith(":020000040000FA"));
        assertTrue(text.trim().endsWith(":00000001FF"));
        assertEquals(main.getString(R.string.filegenerate), ShadowToast.getTextOfLatestToast());
        // The closing dialog's message ends with the saved file's path.
        assertTrue(message(alert()).endsWith("PIC18F67K22/" + name + ".hex"));
    }

    @Test
    public void generateNoOpensTheEditorOnTheGeneratedCode() throws Exception {
        warmUp();
        newProject("Editor");
        generate(false);
        // The editor is a second GenerateActivity, run here with the intent main sent.
        Intent editorIntent = started(main, GenerateActivity.class.getName());
        assertFalse(editorIntent.hasExtra("openClose"));
        GenerateActivity editor = open(GenerateActivity.class, editorIntent);
        // The editor first asks for a code target through ChooserCodeDeviceTarget; pressing
        // buttonAsm there and passing its result back makes the editor fill editT with assembly.
        Intent chooser = started(editor, ChooserCodeDeviceTarget.class.getName());
        ChooserCodeDeviceTarget target = open(ChooserCodeDeviceTarget.class, chooser);
        target.findViewById(R.id.buttonAsm).performClick();
        shadowOf(editor).receiveResult(chooser, shadowOf(target).getResultCode(), shadowOf(target).getResultIntent());
        idle();
        String code = ((TextView) editor.findViewById(R.id.editT)).getText().toString();
        // Only two lines of the code are checked: the include of the device file and the jump to
        // START.
        assertTrue(code.contains("#Include \"PIC18F67K22.INC\""));
        assertTrue(code.contains("GOTO   START"));
    }

    @Test
    public void programLaunchesMicrochipDroidWithTheProgramBytes() throws Exception {
        // Registers the external programming app with a launcher filter, so Program finds it
        // installed and launches it instead of downloading it.
        ComponentName ipe = new ComponentName("com.lptech.microchipdroidipe", "com.lptech.microchipdroidipe.Main");
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(ipe);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(ipe, launcher);
        warmUp();
        newProject("Board");

        click(main, "Program");
        waitFor("the send choice", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        // On the send choice the negative answer hands the program to the external app.
        alert().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        Intent launch = started(main, ipe.getClassName());
        // The opcode extra must equal the assembled program bytes that AssemblyResult holds, and
        // must not be empty.
        assertArrayEquals(AssemblyResult.getProgramBytes(), launch.getByteArrayExtra("opcode"));
        assertTrue(launch.getByteArrayExtra("opcode").length > 0);
        // The launch also names this app's own package.
        assertEquals("com.grafcetstudio", launch.getStringExtra("packageName"));
    }

    @Test
    public void appMenuSwitchesToPcModeAndHidesTheWires() throws Exception {
        // The Menu button opens the app menu dialog.
        click(main, "Menu");
        Dialog menu = ShadowDialog.getLatestDialog();
        TextView wires = menu.findViewById(R.id.hideWire);
        // Each click flips the static hideWire, and the label then offers the opposite action.
        wires.performClick();
        assertTrue(AppMenuDialog.hideWire);
        assertEquals(main.getString(R.string.ShowWireOnSimulation), wires.getText().toString());
        wires.performClick();
        assertFalse(AppMenuDialog.hideWire);
        assertEquals(main.getString(R.string.HideWireOnSimulation), wires.getText().toString());

        TextView mode = menu.findViewById(R.id.switchtopc);
        assertEquals(main.getString(R.string.SwitchtoPCMODE), mode.getText().toString());
        // Switching mode asks for a restart; the positive answer finishes main and goes home.
        mode.performClick();
        idle();
        assertEquals(main.getString(R.string.Restartyourapptoappliedmodification), message(alert()));
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(main.isFinishing());
        assertTrue(started(main, Intent.ACTION_MAIN).hasCategory(Intent.CATEGORY_HOME));
        controllers.get(0).pause().stop().destroy();

        main = launch();
        // After the relaunch the saved choice is in force: ScreenOrientationHelper.orientation
        // holds the full-user value and the menu offers the way back to mobile mode.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_FULL_USER, ScreenOrientationHelper.orientation);
        click(main, "Menu");
        assertEquals(main.getString(R.string.SwitchtoMOBILEMODE),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.switchtopc)).getText().toString());
    }

    @Test
    public void theScreenTakesTheSavedMode() {
        // With no mode saved, the screen asks for portrait.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, main.getRequestedOrientation());
        // The mode is stored as the orientation constant's decimal text in the internal file
        // data8.encrypted; writing the full-user value there before a relaunch makes the screen
        // request it.
        StorageHelper.writeInternalFile(main, String.valueOf(ActivityInfo.SCREEN_ORIENTATION_FULL_USER), "data8.encrypted");
        main = launch();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_FULL_USER, main.getRequestedOrientation());
    }

    @Test
    public void shareInviteHelpMailAndTheAboutScreens() throws Exception {
        String name = newProject("Shared");
        menu(R.id.nav_send);
        // Sharing starts one send-multiple intent aimed at a single package and carrying three
        // part files of the project.
        Intent share = started(main, Intent.ACTION_SEND_MULTIPLE);
        assertEquals("com.whatsapp", share.getPackage());
        ArrayList<Uri> files = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(3, files.size());
        // The first URI is the IO part and the third the Build2D part; they are content URIs with
        // read permission granted to the receiver.
        assertTrue(files.get(0).toString().endsWith("MySave/" + name + "/" + name + "_IOpart.fid"));
        assertTrue(files.get(2).toString().endsWith(name + "_Build2DPart.fid"));
        assertEquals("content", files.get(0).getScheme());
        assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Writing new content to the saved IO part and reading it back through the shared URI
        // shows the URI reaches the live file.
        StorageHelper.saveToMySave(main, "steps", name + "_IOpart.fid");
        assertEquals("steps", IOUtils.toString(main.getContentResolver().openInputStream(files.get(0)), "UTF-8"));

        menu(R.id.nav_share);
        ShadowActivity.IntentForResult invite = shadowOf(main).getNextStartedActivityForResult();
        // Other started-for-result intents are skipped until the app-invite one, which must use
        // request code 1.
        while (!"com.google.android.gms.appinvite.ACTION_APP_INVITE".equals(invite.intent.getAction())) {
            invite = shadowOf(main).getNextStartedActivityForResult();
        }
        assertEquals(1, invite.requestCode);
        assertEquals(main.getString(R.string.invitation_title),
                invite.intent.getStringExtra("com.google.android.gms.appinvite.TITLE"));

        menu(R.id.help);
        assertEquals("https://www.youtube.com/watch?v=c8Un9qrqHcE&t=60s", started(main, Intent.ACTION_VIEW).getDataString());

        click(main, "Mail");
        // Mail wraps a SENDTO mailto intent in a chooser, so the inner intent is read from
        // EXTRA_INTENT.
        Intent mail = started(main, Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals("contact@support.example", mail.getData().getSchemeSpecificPart());

        menu(R.id.about);
        // Each About button starts its screen from the about activity, and each screen is run to
        // show it builds.
        AboutActivity about = open(AboutActivity.class, started(main, AboutActivity.class.getName()));
        click(about, "Developer");
        open(AboutDevelopperActivity.class, started(about, AboutDevelopperActivity.class.getName()));
        click(about, "Libraries");
        open(LibraryActivity.class, started(about, LibraryActivity.class.getName()));
        click(about, "Copyright");
        CopyrightActivity copyright = open(CopyrightActivity.class, started(about, CopyrightActivity.class.getName()));
        assertTrue(((TextView) copyright.findViewById(R.id.copyright_text)).getText().toString().startsWith("Grafcet Studio"));
    }

    @Test
    public void screenOffPausesAndScreenOnResumesTheSimulation() throws Exception {
        newProject("Screen");
        // Page 1 of the static view pager holds the simulation fragment, whose play button starts
        // the simulation.
        MainActivity.viewPager.setCurrentItem(1);
        idle();
        main.simulationFragment.getView().findViewById(R.id.play).performClick();
        // buildSucceeded turns true once the simulation runs, which can take background work.
        waitFor("the simulation", () -> RunFragment.buildSucceeded);

        // Android hands a receiver registered by an activity that activity as its context.
        BroadcastReceiver screen = null;
        // The screen receiver is found among the application's registered receivers by its
        // SCREEN_OFF action and called directly with main as its context.
        for (ShadowApplication.Wrapper wrapper : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            if (wrapper.getIntentFilter().hasAction(Intent.ACTION_SCREEN_OFF)) screen = wrapper.getBroadcastReceiver();
        }
        screen.onReceive(main, new Intent(Intent.ACTION_SCREEN_OFF));
        // Screen-off stops the simulation; screen-on restarts it and shows the resume message.
        assertFalse(RunFragment.buildSucceeded);
        screen.onReceive(main, new Intent(Intent.ACTION_SCREEN_ON));
        idle();
        assertTrue(RunFragment.buildSucceeded);
        assertEquals("Simulation resume", message(alert()));
        // Pausing at the end stops the running simulation before teardown.
        main.simulationFragment.getView().findViewById(R.id.pause).performClick();
        idle();
    }
}
