/*
 * End-to-end Robolectric tests of the assembly editor. Each test starts MainActivity, creates a
 * project with a fresh name, taps HEX and answers the dialog with its negative button. It then
 * builds GenerateActivity from the intent that was started and keeps the chooser request that the
 * editor launched for result. Tests type source, press build and read the toolbar and message
 * views, open the output tabs or answer the chooser. Results appear asynchronously, so await()
 * alternates between draining the main looper and short sleeps until a condition holds.
 */
package com.example.fastindustrialdevelopment.ASMPart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.example.fastindustrialdevelopment.MainScreenSetup;
import com.example.fastindustrialdevelopment.IOBlockPart.BaseSurface;
import com.example.fastindustrialdevelopment.Util.ChooserCodeDeviceTarget;
import com.example.fastindustrialdevelopment.Util.MainActivity;
import com.grafcetstudio.R;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

/**
 * The code editor's jobs from the app's start: main screen, a new project, HEX → "No" opens
 * GenerateActivity with AsmFragment, whose target chooser is answered or left open.
 */
@RunWith(RobolectricTestRunner.class)
public class AssemblerJobsTest {
    /**
     * VAR1 and VAR2 land at 0 and 1 (as the VC tab check confirms). The program mixes byte, bit,
     * two-word and GOTO forms, and several tests build it.
     */
    private static final String PROGRAM = "#INCLUDE \"PIC18F67K22.INC\"\n"
            + "GLOBALVAR\nVAR1\nVAR2\nENDGV\n"
            + "ORG 0x000\n"
            + "START:\n"
            + "MOVLW 0x55\n"
            + "MOVWF VAR1\n"
            + "BSF VAR1,3\n"
            + "BCF INTCON,GIE\n"
            + "MOVFF VAR1,VAR2\n"
            + "GOTO START\n"
            + "END\n";
    /**
     * Static, so each test in one run gets its own project name.
     */
    private static int projects;
    private String project;
    private GenerateActivity editor;
    private Intent chooser;

    @Before
    public void openTheEditorOfANewProject() throws Exception {
        MainScreenSetup.prepare();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // Drains the activities that the main screen starts by itself, so the next started
        // activity read later is the one that HEX leads to.
        while (shadowOf(main).getNextStartedActivity() != null) { }

        // The first test gets AsmA, the second AsmB, and so on.
        project = "Asm" + (char) ('A' + projects++);
        main.onNavigationItemSelected(new RoboMenuItem(R.id.new_projet));
        idle();
        // Naming dialog: the name goes into editText and button4 confirms it; the assertion checks
        // that MainActivity adopted it.
        Dialog naming = ShadowDialog.getLatestDialog();
        ((EditText) naming.findViewById(R.id.editText)).setText(project);
        naming.findViewById(R.id.button4).performClick();
        idle();
        assertEquals(project, MainActivity.currentProjectName);

        withText(main.getWindow().getDecorView(), "HEX").performClick();
        // ProgressDialog is itself an AlertDialog, so it is excluded while waiting for the
        // question dialog.
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Intent[] started = new Intent[1];
        // One-element array so that the lambda can hand out the intent it found.
        await(() -> (started[0] = shadowOf(main).getNextStartedActivity()) != null);
        assertEquals(GenerateActivity.class.getName(), started[0].getComponent().getClassName());
        editor = Robolectric.buildActivity(GenerateActivity.class, started[0]).setup().get();
        idle();
        // Started for result when the editor opens; tests that do not answer it leave it pending.
        chooser = shadowOf(editor).getNextStartedActivityForResult().intent;
    }

    @Test
    public void buildingACorrectProgramShowsRamAndRomUse() throws Exception {
        build(PROGRAM);
        // Usage is rounded to four decimals: 2 / 3861 × 100 = 0.0518 and 18 / 131070 × 100 =
        // 0.0137. The 18 bytes come from five one-word instructions (MOVLW, MOVLB, MOVWF, BSF,
        // BCF) and the two-word MOVFF and GOTO.
        assertTrue(text(R.id.toolbarr), text(R.id.toolbarr).contains("Build successful"));
        // Two of 3861 RAM bytes; 18 of 131070 ROM bytes.
        assertEquals("RAM: 0.0518% \t\tROM: 0.0137%", text(R.id.message).trim());
    }

    @Test
    public void buildingAFaultyProgramListsEachErrorWithItsLine() throws Exception {
        build("#INCLUDE \"PIC18F67K22.INC\"\nORG 0\nNOP\nFOO 0X20\nNOP\nBAR\nEND\n");
        assertTrue(text(R.id.toolbarr).contains("Build failed"));
        assertTrue(text(R.id.message), text(R.id.message).contains("Line 4:  " + editor.getString(R.string.Error_NonSupporte))
                && text(R.id.message).contains("Line 6:  " + editor.getString(R.string.Error_NonSupporte)));

        build("ORG 0\nNOP\nEND\n");
        assertTrue(text(R.id.message), text(R.id.message).contains("Line 1:  " + editor.getString(R.string.Error_NoDevice)));

        build("#INCLUDE \"PIC18F67K22.INC\"\nORG 0\nNOP\nGOTO NOWHERE\nEND\n");
        // An undeclared label is named in parentheses before Error_LabelNonDeclarer.
        assertTrue(text(R.id.message), text(R.id.message).contains("Line 4:  (NOWHERE)"
                + editor.getString(R.string.Error_LabelNonDeclarer)));
    }

    @Test
    public void hexTabShowsIntelHexWithValidChecksumsAndExportsIt() throws Exception {
        build(PROGRAM);
        withText(editor.getWindow().getDecorView(), "HexFile").performClick();
        TextView log = awaitLog("File.HEX");
        String hex = log.getText().toString().substring("File.HEX".length()).trim();
        // In an Intel HEX record, the bytes after ':' (count, address, type, data and checksum)
        // add up to 0 modulo 256. The loop adds each hex pair from index 1 and checks the low
        // byte.
        for (String record : hex.split("\n")) {
            int sum = 0;
            for (int i = 1; i < record.length(); i += 2) {
                sum += Integer.parseInt(record.substring(i, i + 2), 16);
            }
            assertEquals(record, 0, sum & 0xFF);
        }
        // MOVLW, MOVLB 0, MOVWF, BSF, BCF, MOVFF (2 words), GOTO (2 words), little-endian.
        assertTrue(hex, hex.startsWith(":020000040000FA\n:10000000550E0001006E0086F29E00C001F000EF"));
        // The record at 0x10 starts with GOTO's second word F000, stored as 00 F0, followed by FF
        // fill.
        assertTrue(hex, hex.contains("\n:1000100000F0FFFF"));
        // The end-of-file record closes the text.
        assertTrue(hex.endsWith(":00000001FF"));
        // The export is the same text, in Release/PIC18F67K22/<project>.hex under the app's
        // external files.
        File exported = new File(editor.getExternalFilesDir("Release/PIC18F67K22"), project + ".hex");
        assertEquals(hex, FileUtils.readFileToString(exported, "utf-8").trim());
    }

    @Test
    public void laoiTabListsAddressOpcodeAndLineAndVcTabListsVariables() throws Exception {
        build(PROGRAM);
        withText(editor.getWindow().getDecorView(), "LAOIFile").performClick();
        String listing = awaitLog("File.LAOI").getText().toString();
        assertTrue(listing, listing.contains("008:     00000     0E55     MOVLW 0X055\n"));
        assertTrue(listing, listing.contains("010:     00006     8600     BSF 0X000,3,0\n"));
        assertTrue(listing, listing.contains("012:     0000A     C000     MOVFF 0X000,0X001\n"));
        assertTrue(listing, listing.contains("013:     0000E     EF00     GOTO 0\n"));

        withText(editor.getWindow().getDecorView(), "VCFile").performClick();
        // The VC tab lists each global variable with its address.
        String variables = awaitLog("**********GlobalVar").getText().toString();
        assertTrue(variables, variables.contains("VAR1=0X0") && variables.contains("VAR2=0X1"));
    }

    @Test
    public void hexTabBeforeAnyBuildAsksForABuild() throws Exception {
        // Clears the flag left by a build in an earlier test, so the HEX tab sees nothing built.
        AssemblyResult.assembled = false;
        Thread[] writer = new Thread[1];
        ((TextView) editor.findViewById(R.id.message)).addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override public void afterTextChanged(Editable s) {
                writer[0] = Thread.currentThread();
            }
        });
        withText(editor.getWindow().getDecorView(), "HexFile").performClick();
        // Without a build the message asks for one, and the toolbar shows Compiler_GenerateError.
        await(() -> text(R.id.message).equals(editor.getString(R.string.CompilerBuildCode)));
        assertEquals(editor.getString(R.string.Compiler_GenerateError), text(R.id.toolbarr));
        assertEquals("the message is set on the UI thread", Looper.getMainLooper().getThread(), writer[0]);
    }

    @Test
    public void targetChooserLoadsAssemblyOrTheArduinoSketchAndExportsIt() throws Exception {
        assertEquals(ChooserCodeDeviceTarget.class.getName(), chooser.getComponent().getClassName());
        choose(R.id.buttonAsm);
        assertTrue(BaseSurface.mainCode.contains("PIC18F67K22.INC"));
        // The editor shows mainCode, which holds the device include, followed by four newlines.
        assertEquals(BaseSurface.mainCode + "\n\n\n\n", text(R.id.editT));

        editor.findViewById(R.id.btn_refresh).performClick();
        // Refresh opens the chooser again, and its new request replaces the stored one.
        chooser = shadowOf(editor).getNextStartedActivityForResult().intent;
        choose(R.id.buttonArduino);
        assertEquals(BaseSurface.setupCode + "\n\n\n\n", text(R.id.editT));
        ClipboardManager clipboard = (ClipboardManager) editor.getSystemService(Context.CLIPBOARD_SERVICE);
        // Choosing Arduino also copies setupCode to the clipboard and opens a dialog. Its negative
        // button writes the sketch to Release/Arduino/<project>.ino.
        assertEquals(BaseSurface.setupCode, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        File sketch = new File(editor.getExternalFilesDir("Release/Arduino"), project + ".ino");
        assertEquals(BaseSurface.setupCode, FileUtils.readFileToString(sketch, "utf-8"));
    }

    /**
     * Runs the chooser from the stored request, taps one button, checks that the tap finishes the
     * chooser, and hands its result code and intent back to the editor.
     */
    private void choose(int button) {
        Activity target = Robolectric.buildActivity(ChooserCodeDeviceTarget.class, chooser).setup().get();
        target.findViewById(button).performClick();
        assertTrue(target.isFinishing());
        shadowOf(editor).receiveResult(chooser, shadowOf(target).getResultCode(), shadowOf(target).getResultIntent());
        idle();
    }

    private void build(String source) throws Exception {
        ((EditText) editor.findViewById(R.id.editT)).setText(source);
        ((TextView) editor.findViewById(R.id.toolbarr)).setText("");
        editor.findViewById(R.id.btn_bluid).performClick();
        await(() -> text(R.id.toolbarr).startsWith("LPASM"));
    }

    private TextView awaitLog(String start) throws Exception {
        TextView[] log = new TextView[1];
        // Searches the tab area on every round, because the tab's text view appears later.
        await(() -> (log[0] = startingWith(editor.findViewById(R.id.mviewfilecompiled), start)) != null);
        return log[0];
    }

    /**
     * Depth-first search that returns the first TextView whose text starts with the prefix, or
     * null.
     */
    private static TextView startingWith(View view, String start) {
        if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(start)) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = startingWith(((ViewGroup) view).getChildAt(i), start);
                if (found != null) return found;
            }
        }
        return null;
    }

    private String text(int id) {
        return ((TextView) editor.findViewById(id)).getText().toString();
    }

    private static View withText(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // findViewsWithText also matches substrings without regard to case, so only an exact match
        // is returned.
        for (View view : found) {
            if (((TextView) view).getText().toString().equals(text)) return view;
        }
        throw new AssertionError("no view shows " + text);
    }

    private static void await(BooleanSupplier condition) throws Exception {
        // Up to 4000 rounds with 5 ms sleeps, at least 20 s, before timing out. The condition is
        // read after each idle, so tasks posted to the main thread have already run.
        for (int i = 0; i < 4000; i++) {
            idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(5);
        }
        throw new AssertionError("timed out");
    }

    private static void idle() {
        // Runs every task that is due on the main looper now.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
