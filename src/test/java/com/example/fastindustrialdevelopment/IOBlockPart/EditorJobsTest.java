/*
 * Robolectric tests of the grafcet editor surface, built on EditorHarness. The harness starts the
 * main screen before each test and supplies the taps, drags, block menus and result hand-offs used
 * here. Each test names a new project, which seeds an init step, two transitions and a step. It
 * then adds, moves, wires, edits, saves or pictures blocks and checks the surface's block and wire
 * lists. It also checks static values kept by IoBlockProgrammingFragment, InitStepBlockView and
 * BaseSurface. Manager screens are run with open and handed back with reply, mirroring Android's
 * result round trip. Work done on the app's worker threads is awaited with waitUntil or
 * awaitRestorer.
 */
package com.example.fastindustrialdevelopment.IOBlockPart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.example.fastindustrialdevelopment.IOBlockPart.DialogView.ViewBlockCode;
import com.example.fastindustrialdevelopment.IOBlockPart.ManagerView.InitStepManagerActivity;
import com.example.fastindustrialdevelopment.IOBlockPart.ManagerView.OperationEditActivity;
import com.example.fastindustrialdevelopment.IOBlockPart.ManagerView.StepManagerActivity;
import com.example.fastindustrialdevelopment.IOBlockPart.ManagerView.TransitionManagerActivity;
import com.example.fastindustrialdevelopment.IOBlockPart.blockui.BlockElement;
import com.example.fastindustrialdevelopment.IOBlockPart.blockui.InitStepBlockView;
import com.example.fastindustrialdevelopment.IOBlockPart.blockui.MacrosBlock;
import com.example.fastindustrialdevelopment.IOBlockPart.blockui.StepBlockView;
import com.example.fastindustrialdevelopment.IOBlockPart.blockui.TransitionBlock;
import com.example.fastindustrialdevelopment.Util.MainActivity;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.grafcetstudio.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Collections;

/** The editor's seven jobs, each from the app's main screen on a project built in the test. */
@RunWith(RobolectricTestRunner.class)
public class EditorJobsTest extends EditorHarness {

    @Test
    public void newProjectIsSeededWithInitStepTwoTransitionsAndAStep() {
        newProject("Seeded");
        assertEquals("Seeded", MainActivity.currentProjectName);
        assertNotNull(surface.rootBlock);
        assertEquals(2, surface.transitionBlocks.size());
        assertEquals(1, surface.stepBlocks.size());
        StepBlockView step = surface.stepBlocks.get(0);
        assertFalse("the seed step is a plain step", step.isMacro || step.isReturnBlock);
    }

    @Test
    public void toolbarAddsEachKindAndBlocksPanZoomSelectMoveLockAndDelete() {
        newProject("Toolbar");
        InitStepBlockView root = surface.rootBlock;
        click(R.id.fab);
        assertEquals(BottomSheetBehavior.STATE_EXPANDED,
                BottomSheetBehavior.from(main.ioFragment.getView().findViewById(R.id.bottomSheetBehavior2)).getState());
        // Presses six toolbar buttons in order: plain step, macro-open step, macro-close step,
        // transition, macro and init step. The steps go from 1 to 4 and the transitions from 2 to
        // 3. One macro appears, and the init step stays the same object.
        for (int button : new int[]{R.id.step, R.id.macro_open, R.id.macro_close, R.id.transition, R.id.macros, R.id.init_step}) {
            click(button);
        }
        assertSame("one init step per program", root, surface.rootBlock);
        assertEquals(3, surface.transitionBlocks.size());
        assertEquals(1, surface.macroBlocks.size());
        assertEquals(4, surface.stepBlocks.size());
        // Indexes 1 to 3 follow the click order, after the seed step at 0.
        StepBlockView step = surface.stepBlocks.get(1), open = surface.stepBlocks.get(2), close = surface.stepBlocks.get(3);
        assertFalse(step.isMacro || step.isReturnBlock);
        assertTrue(open.isMacro && !open.isReturnBlock);
        assertTrue(close.isReturnBlock && !close.isMacro);

        // Zooming in must give 1.3, and zooming out then gives 0.91, which is 1.3 × 0.7.
        click(R.id.pzoomButton);
        assertEquals(1.3f, surface.zoomScale, 1e-4);
        click(R.id.mzoomButton);
        assertEquals(0.91f, surface.zoomScale, 1e-4);
        // The seed is laid out in a column at x 100, leaving (900, 1500) empty, so the next drag
        // pans.
        layOutSeed();
        drag(900, 1500, 1100, 1500);
        assertTrue("a drag on empty space pans", surface.offsetX > 150);

        StepBlockView seed = surface.stepBlocks.get(0);
        float oldX = seed.posX;
        click(R.id.lockButton);
        // The drag starts inside the seed step, 100 units below its top, scaled by the zoom. With
        // the lock on, the step must not move.
        drag(x(seed), (seed.top + 100) * surface.zoomScale, x(seed) + 200, (seed.top + 100) * surface.zoomScale);
        assertEquals("a locked surface only pans", oldX, seed.posX, 0);
        click(R.id.lockButton);

        // A 700 ms hold in looper time enters selection mode and shows the delete button. The same
        // drag as before then moves the step by more than 150.
        longPress(x(seed), (seed.top + 100) * surface.zoomScale);
        assertTrue(surface.selectionMode);
        assertEquals(View.VISIBLE, main.ioFragment.getView().findViewById(R.id.deleteSelection).getVisibility());
        drag(x(seed), (seed.top + 100) * surface.zoomScale, x(seed) + 200, (seed.top + 100) * surface.zoomScale);
        assertTrue("the selected block moves with the finger", seed.posX > oldX + 150);

        // Deleting asks first, and confirm answers yes. The step is then gone and selection mode
        // ends.
        click(R.id.deleteSelection);
        confirm();
        assertFalse(surface.stepBlocks.contains(seed));
        assertFalse(surface.selectionMode);
    }

    @Test
    public void wiresJoinStepsToTransitionsAndATappedPairIsUnwired() {
        newProject("Wired");
        layOutSeed();
        TransitionBlock t = surface.transitionBlocks.get(0);
        // wire taps the first block's output band and then the second block's input band. One
        // WireView object ends up in the surface list, the source's outputs and the target's
        // inputs.
        wire(surface.rootBlock, t);
        assertEquals(1, surface.wires.size());
        WireView wire = surface.wires.get(0);
        assertSame(wire, surface.rootBlock.outputWires.get(0));
        assertSame(wire, t.inputWires.get(0));

        // A transition-to-transition wire is refused with a dialog whose text says so.
        wire(t, surface.transitionBlocks.get(1));
        assertEquals("transition to transition is refused", 1, surface.wires.size());
        assertTrue(textOf(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("transition cannot be wired"));

        // Repeating the tap pair on blocks already joined removes their wire from all three lists.
        wire(surface.rootBlock, t);
        assertEquals("tapping a joined pair again removes its wire", 0, surface.wires.size());
        assertTrue(surface.rootBlock.outputWires.isEmpty() && t.inputWires.isEmpty());
    }

    @Test
    public void managersEditEachBlockKindAndTheValuesComeBack() {
        newProject("Edited");
        layOutSeed();
        InitStepBlockView root = surface.rootBlock;
        // The menu's setting button starts the manager screen for a result. open checks the
        // intent's class and builds the screen from it.
        menu(root, R.id.setting);
        Intent request = started();
        InitStepManagerActivity init = open(InitStepManagerActivity.class, request);
        ((EditText) init.findViewById(R.id.out1)).setText("KM2");
        ((EditText) init.findViewById(R.id.in1)).setText("S1");
        ((RadioButton) init.findViewById(R.id.pwm1)).setChecked(true);
        ((EditText) init.findViewById(R.id.rate)).setText("500");
        ((EditText) init.findViewById(R.id.duty)).setText("200");
        // Ok is called directly with a null view. reply checks RESULT_OK and hands the result to
        // the caller, after which the values sit in the static maps and on the init block.
        init.Ok(null);
        reply(main, request, init);
        assertEquals("KM2", IoBlockProgrammingFragment.blockValues.get("out1"));
        assertEquals("S1", IoBlockProgrammingFragment.blockNames.get("in1"));
        assertEquals(500, root.pwmFrequency);
        assertEquals(200, root.pwmDutyCycle);

        StepBlockView step = surface.stepBlocks.get(0);
        menu(step, R.id.setting);
        request = started();
        StepManagerActivity manager = open(StepManagerActivity.class, request);
        ((CheckBox) manager.findViewById(R.id.out1)).setChecked(true);
        // The operation editor is started from the step manager, so its result goes back to the
        // manager, not the main screen.
        manager.newLogic(null);
        Intent logic = shadowOf(manager).getNextStartedActivity();
        OperationEditActivity edit = open(OperationEditActivity.class, logic);
        ((EditText) edit.findViewById(R.id.function)).setText("X");
        ((EditText) edit.findViewById(R.id.equation)).setText("S0 and S1");
        edit.Ok(null);
        reply(manager, logic, edit);
        manager.newArithm(null);
        Intent arithmetic = shadowOf(manager).getNextStartedActivity();
        edit = open(OperationEditActivity.class, arithmetic);
        ((EditText) edit.findViewById(R.id.function)).setText("Y");
        ((EditText) edit.findViewById(R.id.equation)).setText("A+B");
        edit.Ok(null);
        reply(manager, arithmetic, edit);
        // Opens the per-output option dialog. Its memory box comes back as storedActionState[1].
        manager.findViewById(R.id.option1).performClick();
        Dialog options = ShadowDialog.getLatestDialog();
        ((CheckBox) options.findViewById(R.id.checkBoxMemory)).setChecked(true);
        options.findViewById(R.id.buttonOk).performClick();
        manager.Ok(null);
        reply(main, request, manager);
        assertTrue(step.stepData[1]);
        assertEquals(Collections.singletonList("S0 and S1"), step.logicList);
        assertEquals("A+B", step.arithmeticValues.get("Y"));
        assertTrue("the per-output option comes back", step.storedActionState[1]);

        TransitionBlock t = surface.transitionBlocks.get(0);
        menu(t, R.id.setting);
        request = started();
        // Checking in1 and picking the second spinner entry set both dataStates[1] and
        // complementaryStates[1].
        TransitionManagerActivity transition = open(TransitionManagerActivity.class, request);
        ((CheckBox) transition.findViewById(R.id.in1)).setChecked(true);
        ((Spinner) transition.findViewById(R.id.spinner1)).setSelection(1);
        ((EditText) transition.findViewById(R.id.timing)).setText("2.5");
        transition.newComparator(null);
        Intent comparator = shadowOf(transition).getNextStartedActivity();
        edit = open(OperationEditActivity.class, comparator);
        ((EditText) edit.findViewById(R.id.equation)).setText("A<B");
        edit.Ok(null);
        reply(transition, comparator, edit);
        transition.Ok(null);
        reply(main, request, transition);
        assertTrue(t.dataStates[1]);
        assertTrue(t.complementaryStates[1]);
        assertEquals(2.5f, t.timing, 0);
        assertEquals(Collections.singletonList("A<B"), t.comparators);

        click(R.id.macro_open);
        StepBlockView macroStep = surface.stepBlocks.get(1);
        // The macro-open step is placed clear of the stacked seed so the tap on its body reaches
        // it. The name dialog then sets its label.
        place(macroStep, 500, 100);
        menu(macroStep, R.id.setting);
        Dialog name = ShadowDialog.getLatestDialog();
        ((EditText) name.findViewById(R.id.editText)).setText("PUMP");
        name.findViewById(R.id.button4).performClick();
        assertEquals("PUMP", macroStep.label);
        click(R.id.macros);
        MacrosBlock macro = surface.macroBlocks.get(0);
        place(macro, 500, 500);
        menu(macro, R.id.setting);
        Dialog chooser = ShadowDialog.getLatestDialog();
        // The macro's chooser offers the name given to the macro-open step and preselects it.
        assertEquals("PUMP", ((Spinner) chooser.findViewById(R.id.spinner)).getSelectedItem());
        chooser.findViewById(R.id.button4).performClick();
        assertEquals("PUMP", macro.label);
    }

    @Test
    public void initStepSetupTakesBlankFieldsTwoPwmChannelsAndDropsAnUncheckedPeripheral() {
        newProject("Setup");
        layOutSeed();
        menu(surface.rootBlock, R.id.setting);
        Intent request = started();
        InitStepManagerActivity init = open(InitStepManagerActivity.class, request);
        // Clicking both PWM radios turns on both channel flags.
        init.findViewById(R.id.pwm1).performClick();
        init.findViewById(R.id.pwm2).performClick();
        // In the keypad dialog, the second model with key4 left blank ends as 4*3. In the GSM
        // dialog, a blank buffer size ends as 64.
        init.findViewById(R.id.keypad16TextView).performClick();
        Dialog keypad = ShadowDialog.getLatestDialog();
        ((RadioButton) keypad.findViewById(R.id.radio2)).setChecked(true);
        ((EditText) keypad.findViewById(R.id.key4)).setText("");
        keypad.findViewById(R.id.button4).performClick();
        init.findViewById(R.id.GSMSIM800TextView).performClick();
        Dialog gsm = ShadowDialog.getLatestDialog();
        ((EditText) gsm.findViewById(R.id.editReceivingSMSBufferSize)).setText("");
        gsm.findViewById(R.id.button4).performClick();
        // The EEPROM row is opened and then unchecked, so the peripheral ends disabled.
        init.findViewById(R.id.EEPROMTextView).performClick();
        ((CheckBox) init.findViewById(R.id.EEPROMCheckBox)).setChecked(false);
        init.Ok(null);
        reply(main, request, init);
        assertTrue(IoBlockProgrammingFragment.enabledFlags[0] && IoBlockProgrammingFragment.enabledFlags[1]);
        assertEquals("4*3", InitStepBlockView.keypadModel);
        assertEquals(64, InitStepBlockView.gsmReceivingSmsBufferSize);
        assertFalse("an unchecked peripheral is not used", InitStepBlockView.eepromEnabled);
    }

    @Test
    public void blockMenuShowsTheBlockCodeAndTheWholeProgram() throws Exception {
        newProject("Coded");
        layOutSeed();
        // The info button starts ViewBlockCode for the seed step.
        menu(surface.stepBlocks.get(0), R.id.info);
        ViewBlockCode view = open(ViewBlockCode.class, started());
        TextView text = view.findViewById(R.id.text);
        assertTrue(text.getText().toString().contains("Step block code"));

        // Generation shows a dialog, and waitUntil runs the looper until the app's worker thread
        // has closed it.
        main.onclickGenrate(null);
        Dialog generating = ShadowDialog.getLatestDialog();
        waitUntil(() -> !generating.isShowing());
        view.onClickFullCodeBtn(null);
        // The full-code button shows BaseSurface.mainCode, which holds both the step's code and
        // GOTO START. The back button returns to the block's own code.
        assertEquals(BaseSurface.mainCode, text.getText().toString());
        assertTrue(BaseSurface.mainCode.contains("Step block code") && BaseSurface.mainCode.contains("GOTO START"));
        view.onClickBackBtn(null);
        assertFalse(text.getText().toString().contains("GOTO START"));
    }

    @Test
    public void undoRedoAndSaveCloseReopenBringTheProgramBack() throws Exception {
        newProject("Reopened");
        wireSeedLoop();
        assertEquals(4, surface.wires.size());
        // Undo removes the last wire laid, T1 to init, and redo restores it.
        click(R.id.undo);
        assertEquals("undo takes the last wire away", 3, surface.wires.size());
        click(R.id.redo);
        assertEquals("redo brings it back", 4, surface.wires.size());
        assertProgram();

        navigate(R.id.save_projet);
        navigate(R.id.close_projet);
        confirm();
        MainActivity closed = main;
        // waitUntil polls until the closed activity finishes. The current project name then falls
        // back to emptyProjet.
        waitUntil(closed::isFinishing);
        assertEquals("emptyProjet", MainActivity.currentProjectName);

        startMainScreen();
        navigate(R.id.open_projet);
        Intent browse = started();
        // Instead of running the browser, the test hands back the result it would give: a filePath
        // to the saved IO part file.
        shadowOf(main).receiveResult(browse, Activity.RESULT_OK,
                new Intent().putExtra("filePath", "/storage/Grafcet Studio/MySave/Reopened/Reopened_IOpart.fid"));
        // The restorer threads load the project. Once they end, the surface is taken again from
        // the new activity's fragment.
        awaitRestorer();
        surface = main.ioFragment.surface;
        draw();
        assertEquals("Reopened", MainActivity.currentProjectName);
        assertProgram();
    }

    /** init → T0 → step → T1 → init, each wire leaving an output band and reaching an input band. */
    private void assertProgram() {
        InitStepBlockView root = surface.rootBlock;
        assertNotNull(root);
        assertEquals(1, surface.stepBlocks.size());
        assertEquals(2, surface.transitionBlocks.size());
        assertEquals(4, surface.wires.size());
        StepBlockView step = surface.stepBlocks.get(0);
        TransitionBlock t0 = surface.transitionBlocks.get(0), t1 = surface.transitionBlocks.get(1);
        // The y positions set by layOutSeed, 400 and 700, must survive the round trip.
        assertEquals(400, t0.posY, 0);
        assertEquals(700, step.posY, 0);
        assertJoined(root, t0);
        assertJoined(t0, step);
        assertJoined(step, t1);
        assertJoined(t1, root);
    }

    private static void assertJoined(BlockElement from, BlockElement to) {
        // Each join needs the target to hold exactly this one input wire. The wire must start at
        // the source's bottom edge (posY + height) and end at the target's top (posY).
        WireView w = from.outputWires.get(0);
        assertEquals(Collections.singletonList(w), to.inputWires);
        assertEquals(from.posY + from.height, w.originY, 0);
        assertEquals(to.posY, w.anchorY, 0);
    }

    @Test
    public void screenshotOfTheSurfaceIsSavedAndShown() {
        newProject("Pictured");
        // The screenshot starts an ACTION_VIEW intent on a content URI and shows the success
        // toast. It also leaves a non-empty JPEG named after the project followed by IOPart.
        click(R.id.screenshotButton);
        Intent view = started();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("content", view.getData().getScheme());
        assertEquals(main.getString(R.string.Screenshotsuccessful), ShadowToast.getTextOfLatestToast());
        assertTrue(new File(android.os.Environment.getExternalStorageDirectory(),
                "Grafcet Studio/image/screenshot/PicturedIOPart.jpg").length() > 0);
    }
}
