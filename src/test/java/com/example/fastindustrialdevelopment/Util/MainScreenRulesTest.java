/*
 * Checks the rules and failure branches beneath the main screen's jobs, each test launching its
 * own screen or activity. Project names are tried through the new-project dialog, browser results
 * are injected straight into main with receiveResult, and compile failures are forced by planting
 * a refused output name or unmounting external storage. The download test points a system property
 * at a TemporaryFolder so the installer file is read from disk, and end clears the property. Other
 * tests drive Back with manual drawer frames, pick the overlay service from the started services,
 * and open the splash screen with a profile-view action.
 */
package com.example.fastindustrialdevelopment.Util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.example.fastindustrialdevelopment.IOBlockPart.IoBlockProgrammingFragment;
import com.grafcetstudio.R;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The rules, branches and error paths the main screen's jobs rest on: project names, the browser's
 * lists and its result, actions without a project, compile errors, the MicrochipDroid download,
 * Back, the overlay service and the forum's profile view.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenRulesTest extends MainScreenHarness {

    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    @After
    public void end() {
        // Cleared after every test so later launches do not read from a deleted temporary folder.
        System.clearProperty("firebase.storage.root");
    }

    private static List<Object> listed(BrowserActivity browser) {
        ListView list = browser.findViewById(R.id.browserList);
        List<Object> names = new ArrayList<>();
        // Collects the adapter's items in adapter order, which the tests compare with expected
        // lists.
        for (int i = 0; i < list.getAdapter().getCount(); i++) names.add(list.getAdapter().getItem(i));
        return names;
    }

    @Test
    public void projectNamesMustBeLettersDigitsOrSpaces() {
        launch();
        menu(R.id.new_projet);
        // The same dialog stays open across refused names, so it is kept to check isShowing after
        // each try.
        Dialog dialog = ShadowDialog.getLatestDialog();
        // "_" would cut the name when the project is opened again ("Tank_1_IOpart.fid" gives "Tank").
        for (String bad : new String[]{"", "   ", "Tank_1", "Tank-1", "Tänk"}) {
            typeName(bad);
            assertTrue(bad + " is refused", dialog.isShowing());
            assertEquals(main.getString(R.string.ErrorMakesurenameiscorrectcharacter), ShadowToast.getTextOfLatestToast());
            assertEquals("emptyProjet", MainActivity.currentProjectName);
        }
        // Leading and trailing spaces are trimmed and an inner space is allowed, so " Tank 2 "
        // becomes Tank 2.
        typeName(" Tank 2 ");
        assertFalse(dialog.isShowing());
        assertEquals("Tank 2", MainActivity.currentProjectName);
        assertEquals("Tank 2", title());
    }

    private void askedForAProject() {
        // Each action without a project shows the same prompt; it is dismissed so the next check
        // reads a new dialog.
        assertTrue(alert().isShowing());
        assertEquals(main.getString(R.string.CreateOpenaprojetbefore), message(alert()));
        alert().dismiss();
        idle();
    }

    @Test
    public void withoutAProjectSaveSaveAsGenerateAndProgramAskForOne() throws Exception {
        launch();
        menu(R.id.save_projet);
        askedForAProject();
        menu(R.id.save_to_name);
        askedForAProject();
        click(main, "HEX");
        askedForAProject();
        click(main, "Program");
        askedForAProject();
        assertEquals("emptyProjet", MainActivity.currentProjectName);
        // None of the refused actions creates an emptyProjet folder under MySave.
        assertFalse(new File(main.getExternalFilesDir("MySave"), "emptyProjet").exists());
    }

    @Test
    public void browserResultNamesTheProjectAndItsStateFilesOrIsRefused() throws Exception {
        launch();
        menu(R.id.open_projet);
        Intent request = started(main, BrowserActivity2.class.getName());
        // Open passes a single space as where, the value the local MySave browser also records as
        // its origin.
        assertEquals(" ", request.getStringExtra("where"));

        // A cancelled result leaves the project unchanged.
        shadowOf(main).receiveResult(request, Activity.RESULT_CANCELED, null);
        assertEquals("emptyProjet", MainActivity.currentProjectName);

        // A path whose file name is not a project part is refused with Unknownfile followed by the
        // file name.
        Intent notes = new Intent().putExtra("filePath", "/storage/x/notes.txt");
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, notes);
        idle();
        assertEquals(main.getString(R.string.Unknownfile) + ": notes.txt", message(alert()));
        assertEquals("emptyProjet", MainActivity.currentProjectName);
        alert().dismiss();

        // The project name is the file name up to its first underscore, so Valve 3_IOpart.fid
        // gives Valve 3, and each state and cache file name is that name plus a fixed suffix.
        Intent valve = new Intent().putExtra("filePath", "/storage/x/MySave/Valve 3/Valve 3_IOpart.fid");
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, valve);
        idle();
        assertEquals("Valve 3", MainActivity.currentProjectName);
        assertEquals("Valve 3", title());
        assertEquals("Valve 3RunPartCloseState.txt", MainActivity.runCloseStateFile);
        assertEquals("Valve 3IOPartCloseState.txt", MainActivity.ioCloseStateFile);
        assertEquals("Valve 3build2dcloseState.txt", MainActivity.build2dCloseStateFile);
        assertEquals("Valve 3IOPartCacheMemoryCount.txt", MainActivity.ioCacheCountFile);
        assertEquals("Valve 3RunPartCacheMemoryCount.txt", MainActivity.runCacheCountFile);
        assertEquals("Valve 3BUILD2DPartCacheMemoryCount.txt", MainActivity.build2dCacheCountFile);
    }

    @Test
    public void browsersListOnlyProjectsWithTheirGrafcetFile() throws Exception {
        // A bare activity only supplies the external files directory, without launching the main
        // screen.
        Activity app = Robolectric.buildActivity(Activity.class).get();
        File mySave = app.getExternalFilesDir("MySave");
        // Gamma and Alpha get IO parts while Beta has only a run part, so only Alpha and Gamma
        // should be listed.
        FileUtils.writeStringToFile(new File(mySave, "Gamma/Gamma_IOpart.fid"), "[]", "utf-8");
        FileUtils.writeStringToFile(new File(mySave, "Beta/Beta_RunPart.fid"), "[]", "utf-8");
        FileUtils.writeStringToFile(new File(mySave, "Alpha/Alpha_IOpart.fid"), "[]", "utf-8");
        File documents = new File(Environment.getExternalStorageDirectory(), "WhatsApp/Media/WhatsApp Documents");
        FileUtils.writeStringToFile(new File(documents, "Delta_IOpart.fid"), "[]", "utf-8");
        FileUtils.writeStringToFile(new File(documents, "Delta_RunPart.fid"), "[]", "utf-8");
        // In the documents folder only Delta has an IO part; the image is not listed.
        FileUtils.writeStringToFile(new File(documents, "photo.jpg"), "x", "utf-8");

        BrowserActivity local = open(BrowserActivity2.class,
                new Intent(app, BrowserActivity2.class).putExtra("where", " "));
        // Alpha comes before Gamma though Gamma was written first, so row 1 is Gamma and its IO
        // part path becomes the result.
        assertEquals(List.of("Alpha", "Gamma"), listed(local));
        ((ListView) local.findViewById(R.id.browserList)).performItemClick(null, 1, 1);
        // The result carries the IO part's absolute path, which main then parses for the project
        // name.
        assertEquals(new File(mySave, "Gamma/Gamma_IOpart.fid").getAbsolutePath(),
                shadowOf(local).getResultIntent().getStringExtra("filePath"));
        // origin records the where extra of the last browser opened.
        assertEquals(" ", BrowserActivity.origin);

        BrowserActivity whatsapp = open(BrowserActivity.class,
                new Intent(app, BrowserActivity.class).putExtra("where", "From whatsapp"));
        assertEquals(List.of("Delta"), listed(whatsapp));
        ((ListView) whatsapp.findViewById(R.id.browserList)).performItemClick(null, 0, 0);
        assertEquals(new File(documents, "Delta_IOpart.fid").getAbsolutePath(),
                shadowOf(whatsapp).getResultIntent().getStringExtra("filePath"));
        assertEquals("From whatsapp", BrowserActivity.origin);
    }

    @Test
    public void aProjectThatDoesNotAssembleShowsItsErrorsAndExportsNothing() throws Exception {
        launch();
        warmUp();
        String name = newProject("Broken");
        // An output name the assembler refuses, as InitStepManagerActivity saves it.
        IoBlockProgrammingFragment.blockValues.put("out0", "KM-1");

        // With the refused name HEX generation fails: the title is Compilationfailure, the message
        // quotes the name in parentheses, and no HEX file is written.
        generate(true);
        assertEquals(main.getString(R.string.Compilationfailure),
                ((TextView) alert().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertTrue(message(alert()).contains("(KM-1)"));
        assertFalse(new File(main.getExternalFilesDir("Release/PIC18F67K22"), name + ".hex").exists());
        alert().dismiss();

        click(main, "Program");
        // Program shows the same errors, and no started intent may name another package, so
        // nothing is sent out.
        waitFor("the compile errors", () -> alert().isShowing());
        assertTrue(message(alert()).contains("(KM-1)"));
        for (Intent intent; (intent = shadowOf(main).getNextStartedActivity()) != null; ) {
            assertNull(intent.getPackage());
        }
    }

    @Test
    public void anAssemblySourceThatCannotBeReadIsACompileFailure() throws Exception {
        launch();
        warmUp();
        newProject("Unread");
        // Unmounted storage leaves the assembly source unreadable, which is reported as a
        // compilation failure.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);

        generate(true);
        assertEquals(main.getString(R.string.Compilationfailure),
                ((TextView) alert().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
    }

    @Test
    public void withoutMicrochipDroidProgramDownloadsItAndStartsTheInstallerOnce() throws Exception {
        // Points the download at the temporary folder, where the file is placed under APK/.
        System.setProperty("firebase.storage.root", storage.getRoot().getPath());
        // The test only checks that these bytes arrive unchanged.
        byte[] apk = {'P', 'K', 3, 4, 1, 2, 3};
        FileUtils.writeByteArrayToFile(new File(storage.getRoot(), "APK/MicrochipDroid IPE.apk"), apk);
        launch();
        // Registers an activity that accepts APK view intents, so the install intent resolves.
        ComponentName installer = new ComponentName("com.android.packageinstaller", "com.android.packageinstaller.Install");
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(installer);
        IntentFilter apkFilter = new IntentFilter(Intent.ACTION_VIEW);
        apkFilter.addCategory(Intent.CATEGORY_DEFAULT);
        apkFilter.addDataType("application/vnd.android.package-archive");
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(installer, apkFilter);
        warmUp();
        newProject("Ipe");

        click(main, "Program");
        waitFor("the send choice", () -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog);
        alert().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        // Sending while the programming app is absent shows ApkDownloadDialog, which closes itself
        // when the download ends.
        Dialog download = ShadowDialog.getLatestDialog();
        assertTrue(download instanceof ApkDownloadDialog);
        assertEquals(main.getString(R.string.microchip_droid_ipe),
                ((TextView) download.findViewById(R.id.titleBar)).getText().toString());
        waitFor("the download", () -> !download.isShowing());

        // Exactly one VIEW intent must be started, typed as an APK and pointing through the app's
        // file provider at the downloaded copy, whose bytes must equal the source.
        List<Intent> installs = new ArrayList<>();
        for (Intent intent; (intent = shadowOf(main).getNextStartedActivity()) != null; ) {
            if (Intent.ACTION_VIEW.equals(intent.getAction())) installs.add(intent);
        }
        assertEquals("the installer starts once", 1, installs.size());
        assertEquals("application/vnd.android.package-archive", installs.get(0).getType());
        assertEquals("content://com.grafcetstudio.provider/external_files/tempFile/files/MicrochipDroid%20IPE.apk",
                installs.get(0).getDataString());
        assertArrayEquals(apk, FileUtils.readFileToByteArray(
                new File(main.getExternalFilesDir("tempFile"), "files/MicrochipDroid IPE.apk")));

        // Installed without a launch intent: nothing to download again.
        PackageInfo ipe = new PackageInfo();
        ipe.packageName = "com.lptech.microchipdroidipe";
        shadowOf(main.getPackageManager()).installPackage(ipe);
        click(main, "Program");
        // The wait excludes the earlier download dialog, so it finds the new send choice.
        waitFor("the send choice", () -> ShadowDialog.getLatestDialog() != download
                && ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog);
        alert().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        // This time no dialog stays open and no activity is started.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void backClosesTheDrawerFirstThenClosesTheApp() throws Exception {
        launch();
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // The drawer is open at launch, so the first Back must close it rather than leave.
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        main.onBackPressed();
        // Up to 100 frames of 16 ms, about 1.6 seconds, for the slide to finish.
        for (int frame = 0; frame < 100 && drawer.isDrawerOpen(GravityCompat.START); frame++) {
            // The drawer slides on its draw passes, which Robolectric does not run by itself.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            drawer.computeScroll();
        }
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertFalse(main.isFinishing());
        // The listener records whether each message arrives on the main looper; the second Back
        // must deliver exactly one, on the UI thread, and then finish.
        List<Boolean> onUiThread = new ArrayList<>();
        main.listeners.add(text -> onUiThread.add(Looper.myLooper() == Looper.getMainLooper()));
        main.onBackPressed();
        waitFor("the close", main::isFinishing);
        assertEquals("the fragments hear \"close projet\" on the UI thread", List.of(true), onUiThread);
        assertTrue(started(main, Intent.ACTION_MAIN).hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void withOverlayPermissionThePowerButtonServiceAddsItsOverlay() {
        // Overlay permission is granted before launch, so the service can add its overlay.
        ShadowSettings.setCanDrawOverlays(true);
        launch();
        Intent service = shadowOf(main).getNextStartedService();
        // Skips the other started services until PowerButtonService's intent.
        while (!PowerButtonService.class.getName().equals(service.getComponent().getClassName())) {
            service = shadowOf(main).getNextStartedService();
        }
        // Only create is run, so the overlay must be in place after onCreate.
        Robolectric.buildService(PowerButtonService.class, service).create();
        WindowManager windows = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Activity.WINDOW_SERVICE);
        List<View> overlays = new ArrayList<>();
        // Exactly one added view may have the application-overlay window type.
        for (View view : ((ShadowWindowManagerImpl) shadowOf(windows)).getViews()) {
            if (((WindowManager.LayoutParams) view.getLayoutParams()).type
                    == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) overlays.add(view);
        }
        assertEquals(1, overlays.size());
    }

    @Test
    public void theForumsProfileShowsTheForumIcon() {
        // The GROUP_PROFIT_VIEW action with a NAME extra makes the splash screen show the forum
        // icon and that name.
        SplashScreen splash = open(SplashScreen.class, new Intent(RuntimeEnvironment.getApplication(), SplashScreen.class)
                .putExtra("ACTION", "GROUP_PROFIT_VIEW").putExtra("NAME", "LPTECH FORUM"));
        ImageView image = splash.findViewById(R.id.image);
        assertEquals(R.drawable.lptech_icon, shadowOf(image.getDrawable()).getCreatedFromResId());
        assertEquals("LPTECH FORUM", ((TextView) splash.findViewById(R.id.textView2)).getText().toString());
    }
}
