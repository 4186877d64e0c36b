/*
 * Robolectric tests that drive the editor through a fresh project and then read the surface's own
 * lists to check its rules. They cover five cases: a step-to-step wire is refused with a help
 * dialog and a toast, blocks added while zoomed keep fixed offsets, selection still works after
 * the init step is deleted, the interrupt chooser lists its six entries once after the editor is
 * rebuilt, and a second project still routes taps to the right block.
 */
package com.example.fastindustrialdevelopment.IOBlockPart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.Spinner;

import com.example.fastindustrialdevelopment.IOBlockPart.blockui.StepBlockView;
import com.example.fastindustrialdevelopment.IOBlockPart.blockui.TransitionBlock;
import com.grafcetstudio.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Rules the editor's jobs rest on: which wires are refused, where new blocks land, shared lists. */
@RunWith(RobolectricTestRunner.class)
public class EditorRulesTest extends EditorHarness {

    @Test
    public void stepToStepIsRefusedWithItsHelpAndInputFirstRestartsTheWire() {
        newProject("Refused");
        layOutSeed();
        click(R.id.step);
        // The click added a second step, and index 0 holds the seed's step.
        StepBlockView other = surface.stepBlocks.get(1);
        place(other, 500, 700);
        wire(surface.stepBlocks.get(0), other);
        // No wire is made between two steps; the refusal shows both a help dialog naming the rule
        // and the Impossibleconnection toast.
        assertEquals(0, surface.wires.size());
        Dialog help = ShadowDialog.getLatestDialog();
        assertTrue(textOf(help.getWindow().getDecorView()).contains("step cannot be wired"));
        assertEquals(main.getString(R.string.Impossibleconnection), ShadowToast.getTextOfLatestToast());

        TransitionBlock t = surface.transitionBlocks.get(0);
        // An input tapped before any output arms nothing, so the output tap that follows does not
        // complete a wire.
        tapInput(t);
        tapOutput(surface.rootBlock);
        assertEquals("an input tapped first joins nothing", 0, surface.wires.size());
        // The output tapped just before is now armed, so this input tap completes the wire from
        // the root to t.
        tapInput(t);
        assertEquals("the output tapped next starts a wire", 1, surface.wires.size());
        // Both ends list the same wire, the only one on the surface.
        assertEquals(surface.rootBlock.outputWires, t.inputWires);
    }

    @Test
    public void blocksAddedWhileZoomedLandWhereTheyDoAtAnyZoom() {
        newProject("Zoomed");
        menu(surface.rootBlock, R.id.delete);
        // Four presses of the zoom-in button reach the zoomScale checked next.
        for (int i = 0; i < 4; i++) click(R.id.pzoomButton);
        assertEquals(2.5f, surface.zoomScale, 0);
        click(R.id.macro_close);
        StepBlockView close = surface.stepBlocks.get(1);
        // With the root deleted, macro_close brings in a step and a new init step, and both must
        // sit at the same height.
        assertEquals("a new init step lands level with the step added with it", close.posY, surface.rootBlock.posY, 0.01);
        click(R.id.transition);
        click(R.id.macros);
        TransitionBlock t = surface.transitionBlocks.get(2);
        // Five grid steps of 20 units give 100 units between the macro block and the new
        // transition, even at zoom 2.5.
        assertEquals("the macro block lands five grid steps right of a new transition",
                5 * 20, surface.macroBlocks.get(0).posX - t.posX, 0.01);
    }

    @Test
    public void withoutAnInitStepASelectedBlockStillMovesAndATapOnEmptySpaceDeselectsIt() {
        newProject("NoInit");
        layOutSeed();
        menu(surface.rootBlock, R.id.delete);
        StepBlockView seed = surface.stepBlocks.get(0);
        float oldX = seed.posX;
        // Surface units times zoomScale give screen pixels, so the press lands 100 units below the
        // seed's top at any zoom.
        longPress(x(seed), (seed.top + 100) * surface.zoomScale);
        assertTrue(surface.selectionMode);
        drag(x(seed), (seed.top + 100) * surface.zoomScale, x(seed) + 200, (seed.top + 100) * surface.zoomScale);
        // A 200 pixel drag must move the block by more than 150 units.
        assertTrue("the selected block moves with the finger", seed.posX > oldX + 150);
        tap(1100, 1500);
        assertFalse(surface.selectionMode);
        assertFalse("the tap on empty space clears the selection", seed.highlighted);
    }

    @Test
    public void theInterruptChooserListsEachInterruptOnceAfterTheEditorIsRecreated() {
        // The harness's editor is torn down and the main screen started again, so the chooser is
        // filled by a recreated editor.
        controller.pause().stop().destroy();
        startMainScreen();
        newProject("Interrupts");
        click(R.id.macro_open);
        StepBlockView macro = surface.stepBlocks.get(1);
        place(macro, 500, 100);
        menu(macro, R.id.setting);
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonChooseInterrupt).performClick();
        Spinner interrupts = ShadowDialog.getLatestDialog().findViewById(R.id.spinner);
        // Exactly six entries, with TIMER1_INTERRUPT first, show that the rebuild added no
        // duplicates.
        assertEquals(6, interrupts.getAdapter().getCount());
        assertEquals("TIMER1_INTERRUPT", interrupts.getAdapter().getItem(0));
    }

    @Test
    public void aNewProjectAfterAnotherStillSendsEachTapToTheTappedBlock() {
        newProject("First");
        layOutSeed();
        wire(surface.rootBlock, surface.transitionBlocks.get(0));
        newProject("Second");
        layOutSeed();
        // Equal listener counts mean each block's touch listener still pairs with its click
        // listener after the second project.
        assertEquals(surface.onTouchBlockListeners.size(), surface.onClickBlockListeners.size());
        // Index 1 is the second project's seed transition.
        TransitionBlock t = surface.transitionBlocks.get(1);
        wire(surface.stepBlocks.get(0), t);
        assertEquals(1, surface.wires.size());
        assertEquals(surface.stepBlocks.get(0).outputWires, t.inputWires);
    }
}
