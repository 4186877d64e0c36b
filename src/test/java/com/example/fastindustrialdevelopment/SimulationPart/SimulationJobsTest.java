/*
 * Drives the simulation page end to end through the harness's gestures. Drawer picks add parts,
 * taps and drags act in screen coordinates, objectMenu and the parts' dialogs change settings, and
 * play, pause and undo are pressed as buttons. Each test then reads the surface's part lists,
 * wires and fields to check what a gesture changed. The running tests poll with short sleeps,
 * because the simulation moves on while the test thread waits. The two private helpers at the end
 * repeat the rotate-from-menu and wire-to-in0 steps used for turned parts.
 */
package com.example.fastindustrialdevelopment.SimulationPart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.widget.EditText;
import android.widget.RadioButton;

import androidx.appcompat.app.AlertDialog;

import com.example.fastindustrialdevelopment.IOBlockPart.blockui.StepBlockView;
import com.example.fastindustrialdevelopment.SimulationPart.registry.RunState;
import com.example.fastindustrialdevelopment.SimulationPart.synoptic.Amplifier;
import com.example.fastindustrialdevelopment.SimulationPart.synoptic.ClockView;
import com.example.fastindustrialdevelopment.SimulationPart.synoptic.FunctionGeneratorView;
import com.example.fastindustrialdevelopment.SimulationPart.synoptic.MicSensor;
import com.example.fastindustrialdevelopment.SimulationPart.synoptic.PhoneLightSensorPart;
import com.example.fastindustrialdevelopment.SimulationPart.synoptic.SynopticButton;
import com.example.fastindustrialdevelopment.SimulationPart.synoptic.SynopticLedView;
import com.example.fastindustrialdevelopment.SimulationPart.synoptic.SynopticMotorDC;
import com.example.fastindustrialdevelopment.SimulationPart.synoptic.SynopticPotentiometer;
import com.example.fastindustrialdevelopment.SimulationPart.synoptic.SynopticTemperatureView;
import com.example.fastindustrialdevelopment.SimulationPart.synoptic.WireView;
import com.example.fastindustrialdevelopment.Util.MainActivity;
import com.grafcetstudio.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

import java.util.List;

/**
 * The simulation screen's jobs, each from the app's start: a new project from the main
 * menu, then the RunFragment page as a user works it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SimulationJobsTest extends SimulationHarness {

    /** Each drawer item adds its part; the LED (added last, so on top) is dragged, rotated, deleted. */
    @Test
    public void drawerAddsEveryPartThenOneIsMovedRotatedAndDeleted() {
        // A fresh project already holds one board. Adding the fid_device item below raises the
        // count to two, while each other drawer item adds to its own list.
        assertEquals("a new project starts with the board", 1, surface.fidBodies.size());
        // Twenty-one items, each picked once, so every single-part list checked below must hold
        // exactly one part.
        int[] items = {R.id.fid_device, R.id.phone_speaker, R.id.button, R.id.synoptic_button,
                R.id.synoptic_temperature, R.id.synoptic_potentiometer, R.id.phone_light, R.id.phone_mic,
                R.id.synoptic_ventilator, R.id.synoptic_motor, R.id.gnd, R.id.vcc, R.id.voltmeter,
                R.id.synoptic_gain, R.id.clock, R.id.piç18, R.id.arduino_mega, R.id.tft_2_4inch, R.id.scope,
                R.id.function, R.id.synoptic_led};
        for (int item : items) {
            drawer(item);
        }
        assertEquals(2, surface.fidBodies.size());
        // Sixteen single-part lists. The four boards are checked by their pin lists instead, since
        // each board adds a set of pins rather than one entry.
        for (List<?> parts : new List<?>[]{surface.phoneSpeakers, surface.buttons, surface.synopticButtons,
                surface.synopticTemperatures, surface.synopticPotentiometers, surface.phoneLightSensors,
                surface.phoneMicSensors, surface.synopticMotors, surface.synopticMotorDCs, surface.gnds,
                surface.vccs, surface.voltMeters, surface.amplifiers, surface.clocks, surface.functionGenerators,
                surface.synopticLEDs}) {
            assertEquals(1, parts.size());
        }
        assertNotNull(surface.pic18fBoard);
        // The boards bring their pins with them: 20 PIC18F outputs, 20 Mega inputs, 15 TFT inputs
        // and 4 scope channels. A change to any board's pin layout shows up here.
        assertEquals(20, surface.pic18fOutputPins.size());
        assertNotNull(surface.arduinoMegaBoard);
        assertEquals(20, surface.arduinoMegaInputPins.size());
        assertNotNull(surface.tft2_4Board);
        assertEquals(15, surface.tft2_4InputPins.size());
        assertNotNull(surface.scopeBoard);
        assertEquals(4, surface.scopeInputPins.size());

        SynopticLedView led = surface.synopticLEDs.get(0);
        float x = led.posX;
        float y = led.posY;
        // Drags from 50 px below the LED's reference point, by 120 right and 300 down. The checks
        // expect one pixel past the drag distance with 1 px tolerance, e.g. posX moves from x to x
        // + 121.
        drag(ledX(led), ledY(led) + 50, 120, 300);
        assertEquals(x + 121, led.posX, 1);
        assertEquals(y + 301, led.posY, 1);

        // A tap on the LED body selects it, so the object menu acts on the LED. A single rotate
        // leaves rotation at 270.
        tap(ledX(led), ledY(led) + 40);
        objectMenu(R.id.rotate);
        assertEquals(270, led.rotation);

        // Each placed part holds one pending block in RunState, so the delete must remove exactly
        // one. The part must also leave the surface's touch list.
        int blocks = RunState.pendingBlocks.size();
        tap(ledX(led) + 10, ledY(led) + 40);
        objectMenu(R.id.delete);
        assertTrue(surface.synopticLEDs.isEmpty());
        assertEquals(blocks - 1, RunState.pendingBlocks.size());
        assertFalse(surface.touchBlocks.contains(led));
    }

    /** Wires the push button's pin to the LED's, then deletes the wire from its menu. */
    @Test
    public void pinsAreWiredAndTheWireIsDeleted() {
        drawer(R.id.synoptic_button);
        drawer(R.id.synoptic_led);
        SynopticButton button = surface.synopticButtons.get(0);
        SynopticLedView led = surface.synopticLEDs.get(0);
        // Moving the LED 300 px down keeps its pin apart from the button's, so each of the two
        // taps below hits one pin.
        drag(ledX(led), ledY(led) + 50, 0, 300);
        // A tap on one pin starts a wire and a tap on a second pin ends it. The wire is then
        // listed as an output of the button and an input of the LED, with button pin 0 recorded.
        tap(buttonX(button), buttonY(button) + 10);
        tap(ledX(led), ledY(led) + 125);
        assertEquals(1, surface.assetWires.size());
        WireView wire = surface.assetWires.get(0);
        assertTrue(button.outputWires.contains(wire));
        assertTrue(led.inputWires.contains(wire));
        assertEquals(0, (int) button.connectedPins.get(0));

        frame();
        // The tap lands on the wire's vertical midpoint at its start x. Adding the surface offset
        // turns the wire's coordinates into screen coordinates.
        tap(wire.startX + surface.offsetX, (wire.startY + wire.endY) / 2 + surface.offsetY);
        objectMenu(R.id.delete);
        assertTrue(surface.assetWires.isEmpty());
        // Deleting the wire also clears the bookkeeping at both ends: the button's connected pins
        // and the LED's input wires.
        assertTrue(button.connectedPins.isEmpty());
        assertTrue(led.inputWires.isEmpty());
    }

    /** The object menu's settings: the parts' own manage dialogs. */
    @Test
    public void manageDialogsRenameAndSetColourGainRateAndWave() {
        drawer(R.id.synoptic_button);
        SynopticButton button = surface.synopticButtons.get(0);
        tap(buttonX(button), buttonY(button) + 100);
        objectMenu(R.id.setting);
        // Each settings dialog is fetched as the latest dialog shown, so it must be read right
        // after objectMenu and before another dialog opens. In each of these dialogs, button4
        // applies the entry.
        Dialog rename = ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.editText)).setText("Start");
        rename.findViewById(R.id.button4).performClick();
        assertEquals("Start", button.name);

        drawer(R.id.synoptic_led);
        SynopticLedView led = surface.synopticLEDs.get(0);
        tap(ledX(led), ledY(led) + 40);
        objectMenu(R.id.setting);
        Dialog colour = ShadowDialog.getLatestDialog();
        colour.findViewById(R.id.blue).performClick();
        colour.findViewById(R.id.button4).performClick();
        // Picking the blue choice stores the colour as the hex string checked here.
        assertEquals("#6666ff", led.color);

        drawer(R.id.synoptic_gain);
        Amplifier amplifier = surface.amplifiers.get(0);
        tap(amplifier.posX + 100, amplifier.posY + 50);
        objectMenu(R.id.setting);
        Dialog gain = ShadowDialog.getLatestDialog();
        ((EditText) gain.findViewById(R.id.editText1)).setText("3");
        gain.findViewById(R.id.button4).performClick();
        // The text "3" is parsed to the float gain 3 and checked with no tolerance.
        assertEquals(3f, amplifier.gain, 0);

        drawer(R.id.clock);
        ClockView clock = surface.clocks.get(0);
        tap(clock.posX + 100, clock.posY + 40);
        objectMenu(R.id.setting);
        Dialog rate = ShadowDialog.getLatestDialog();
        // The rate dialog opens with the square option already checked.
        assertTrue(((RadioButton) rate.findViewById(R.id.square)).isChecked());
        ((EditText) rate.findViewById(R.id.editText)).setText("250");
        rate.findViewById(R.id.button4).performClick();
        // Reopening the dialog shows the saved rate as "250.0". The rate is therefore kept as a
        // number and written back with one decimal, not kept as the typed text.
        tap(clock.posX + 100, clock.posY + 40);
        objectMenu(R.id.setting);
        assertEquals("250.0", ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.editText)).getText().toString());

        drawer(R.id.function);
        FunctionGeneratorView generator = surface.functionGenerators.get(0);
        tap(generator.posX + 100, generator.posY + 40);
        objectMenu(R.id.setting);
        Dialog wave = ShadowDialog.getLatestDialog();
        ((RadioButton) wave.findViewById(R.id.sine)).setChecked(true);
        ((EditText) wave.findViewById(R.id.editText)).setText("50");
        wave.findViewById(R.id.button4).performClick();
        // The sine choice is stored as the string "Sine" and the frequency as the float 50.
        assertEquals("Sine", generator.waveForm);
        assertEquals(50f, generator.frequency, 0);
    }

    /** Main menu save, close (the app goes home), start again and open: then a drag and undo. */
    @Test
    public void savedPartsAndWiresComeBackAfterCloseAndUndoGoesBackOneChange() throws Exception {
        // The project name is read before closing. The reopen step builds the save path from it,
        // and the test later checks that the same name comes back.
        String project = MainActivity.currentProjectName;
        drawer(R.id.synoptic_button);
        drawer(R.id.synoptic_led);
        SynopticLedView led = surface.synopticLEDs.get(0);
        drag(ledX(led), ledY(led) + 50, 0, 300);
        tap(buttonX(surface.synopticButtons.get(0)), buttonY(surface.synopticButtons.get(0)) + 10);
        tap(ledX(led), ledY(led) + 125);
        // The LED's y after the drag is the value that both the reload and the undo must
        // reproduce.
        float ledY = led.posY;

        menu(R.id.save_projet);
        menu(R.id.close_projet);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Polls up to 100 times at 50 ms, about 5 s in all, running idle() between sleeps because
        // the close does not finish at once.
        for (int i = 0; i < 100 && !main.isFinishing(); i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue("closing ends the main screen", main.isFinishing());

        // A fresh MainActivity stands for the restarted app. main and controller are replaced so
        // the harness gestures act on it.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        idle();
        menu(R.id.open_projet);
        // The open action starts a browser for a result. The test answers it directly with the
        // run-part save path built from the project name, /MySave/<name>/<name>_RunPart.fid.
        Intent browser = shadowOf(main).getNextStartedActivityForResult().intent;
        Intent chosen = new Intent().putExtra("filePath", "/MySave/" + project + "/" + project + "_RunPart.fid");
        shadowOf(main).receiveResult(browser, Activity.RESULT_OK, chosen);
        MainActivity.viewPager.setCurrentItem(1);
        // The surface is looked up again, because the old reference belongs to the closed
        // activity.
        surface = main.simulationFragment.runSurface;
        // The save loads without blocking, so this waits up to about 5 s for the LED to appear
        // before the checks.
        for (int i = 0; i < 100 && surface.synopticLEDs.isEmpty(); i++) {
            Thread.sleep(50);
            idle();
        }
        idle();
        assertEquals(project, MainActivity.currentProjectName);
        assertEquals(1, surface.synopticButtons.size());
        assertEquals(1, surface.synopticLEDs.size());
        assertEquals(1, surface.assetWires.size());
        WireView wire = surface.assetWires.get(0);
        // assertSame checks that both ends hold the one reloaded wire object, so the loader
        // relinks the wire rather than giving each end a copy.
        assertSame(wire, surface.synopticButtons.get(0).outputWires.get(0));
        assertSame(wire, surface.synopticLEDs.get(0).inputWires.get(0));
        led = surface.synopticLEDs.get(0);
        assertEquals(ledY, led.posY, 0);

        // A 100 px drag moves the LED to ledY + 101 within 1 px. One undo returns it exactly and
        // leaves the wire in place.
        drag(ledX(led), ledY(led) + 50, 0, 100);
        assertEquals(ledY + 101, surface.synopticLEDs.get(0).posY, 1);
        press(R.id.undo);
        assertEquals("undo puts the LED back", ledY, surface.synopticLEDs.get(0).posY, 0);
        assertEquals(1, surface.assetWires.size());
    }

    /**
     * The editor's grafcet drives out0 from in0; the board's in0 is wired to a push button, its
     * out0 to an LED. Play assembles and runs it; pressing the button lights the LED and the
     * editor (page 0) highlights the step; Pause stops.
     */
    @Test
    public void playRunsTheGrafcetAButtonLightsItsLedAndPauseStops() throws Exception {
        MainActivity.viewPager.setCurrentItem(0);
        idle();
        grafcetDrivingOut0FromIn0();
        MainActivity.viewPager.setCurrentItem(1);
        idle();
        drawer(R.id.synoptic_button);
        drawer(R.id.synoptic_led);
        SynopticButton button = surface.synopticButtons.get(0);
        SynopticLedView led = surface.synopticLEDs.get(0);
        // Joins the button's pin to the board's in0, then the LED's pin to the board's out0,
        // matching the grafcet's input and output.
        tap(buttonX(button), buttonY(button) + 10);
        tap(59, 390);
        tap(ledX(led), ledY(led) + 125);
        tap(62, 75);

        // After play, a frame is drawn and 200 ms pass before the first check. The LED must still
        // be off until the button is pressed.
        play();
        frame();
        Thread.sleep(200);
        assertEquals(0xffcccccc, ledColour(led));
        // The step block is taken from the editor fragment's surface. It must not be highlighted
        // until the button drives in0.
        StepBlockView step = main.ioFragment.surface.stepBlocks.get(0);
        MainActivity.viewPager.setCurrentItem(0);
        idle();
        assertFalse(step.highlighted);
        // The finger stays down while the test polls up to 1000 times at 20 ms for the lit colour,
        // so the press lasts as long as the run needs. The finger is lifted before the checks.
        fingerDown(buttonX(button), buttonY(button) + 100);
        for (int i = 0; i < 1000 && ledColour(led) != 0xffff2222; i++) Thread.sleep(20);
        fingerUp(buttonX(button), buttonY(button) + 100);
        assertEquals("the LED the grafcet drives is on", 0xffff2222, ledColour(led));
        assertTrue("the editor highlights the active step", step.highlighted);

        MainActivity.viewPager.setCurrentItem(1);
        // Pause must clear buildSucceeded, re-enable the play button and return the LED to its off
        // colour.
        press(R.id.pause);
        assertFalse(RunFragment.buildSucceeded);
        assertTrue(main.simulationFragment.getView().findViewById(R.id.play).isEnabled());
        assertEquals(0xffcccccc, ledColour(led));
    }

    /** A 20 kHz clock wired to channel 0: while running, the channel's samples rise and fall. */
    @Test
    public void scopeShowsTheClocksWave() throws Exception {
        drawer(R.id.scope);
        drawer(R.id.clock);
        ClockView clock = surface.clocks.get(0);
        // The clock is moved 400 right and 600 down, off the scope, before its rate is set to
        // 20000. Its pin is then tapped and joined to the scope input point.
        drag(clock.posX + 100, clock.posY + 40, 400, 600);
        tap(clock.posX + 100, clock.posY + 40);
        objectMenu(R.id.setting);
        Dialog rate = ShadowDialog.getLatestDialog();
        ((EditText) rate.findViewById(R.id.editText)).setText("20000");
        rate.findViewById(R.id.button4).performClick();
        tap(clock.posX + 100, clock.posY + 90);
        tap(20, 100);
        assertEquals(1, surface.scopeInputPins.get(0).inputWires.size());

        play();
        int rises = 0;
        // Polls up to 1000 times at 10 ms. Each pass counts rises, a 0 sample followed by a 255
        // sample, and two rises show the wave repeats rather than stepping once.
        for (int i = 0; i < 1000 && rises < 2; i++) {
            Thread.sleep(10);
            // The copy gives one scan a fixed set of samples while the run keeps writing the
            // channel array.
            float[] samples = surface.scopeBoard.ch0Samples.clone();
            // Rises are recounted from zero on each pass, so only the latest snapshot decides.
            rises = 0;
            for (int s = 1; s < samples.length; s++) {
                if (samples[s - 1] == 0 && samples[s] == 255) rises++;
            }
        }
        assertTrue("channel 0 shows the clock's 0 / 255 square wave", rises >= 2);
        press(R.id.pause);
    }
    /** A 100 Hz sawtooth, then a triangle, wired to an LED: while running, the wire ramps within 0 to 5 V. */
    @Test
    public void generatorSawtoothAndTriangleRampWithinFiveVolts() throws Exception {
        drawer(R.id.synoptic_led);
        drawer(R.id.function);
        FunctionGeneratorView generator = surface.functionGenerators.get(0);
        SynopticLedView led = surface.synopticLEDs.get(0);
        // The generator is moved away so that its pin and the LED's pin are tapped separately. The
        // wire taken from its outputs is reused for both wave forms.
        drag(generator.posX + 100, generator.posY + 40, 400, 600);
        tap(generator.posX + 100, generator.posY + 90);
        tap(ledX(led), ledY(led) + 125);
        WireView wire = generator.outputWires.get(0);
        // Each wave form gets its own play and pause, so the second run starts from the new
        // setting.
        for (int wave : new int[]{R.id.sawtooth, R.id.triangle}) {
            tap(generator.posX + 100, generator.posY + 40);
            objectMenu(R.id.setting);
            Dialog dialog = ShadowDialog.getLatestDialog();
            ((RadioButton) dialog.findViewById(wave)).setChecked(true);
            ((EditText) dialog.findViewById(R.id.editText)).setText("100");
            dialog.findViewById(R.id.button4).performClick();
            play();
            float highest = 0;
            boolean midway = false;
            // Samples at least every 1 ms and stops once a mid-range reading has been seen and
            // more than 100 passes have run. That is at least 100 ms, about ten periods at 100 Hz,
            // so the highest value covers whole ramps.
            for (int i = 0; i < 500 && !(midway && i > 100); i++) {
                Thread.sleep(1);
                float volts = wire.getData().getFloat("voltage", 0);
                highest = Math.max(highest, volts);
                midway |= volts > 1 && volts < 4;
            }
            press(R.id.pause);
            // The 0.01 V margin allows for rounding at the 5 V top.
            assertTrue("the ramp stays within 5 V, got " + highest, highest <= 5.01f);
            assertTrue("the ramp passes through the middle", midway);
        }
    }

    /**
     * A part's drawn pin starts a wire also after the part is turned: the light sensor,
     * potentiometer, microphone and thermometer at 0°, the DC motor's left pin at 90°. Deleting the
     * thermometer ends its sensor updates.
     */
    @Test
    public void turnedPartsAreWiredFromTheirDrawnPinsAndADeletedThermometerStopsListening() {
        SensorManager sensors = (SensorManager) main.getSystemService(Context.SENSOR_SERVICE);
        // A temperature sensor is added first, so the thermometer part has a sensor to register
        // for and the listener checks at the end have something to read.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_AMBIENT_TEMPERATURE));
        drawer(R.id.phone_light);
        PhoneLightSensorPart light = surface.phoneLightSensors.get(0);
        drag(light.posX + 100, light.posY + 75, 300, 500);
        // Each of these parts is turned twice, then wired from the point 107 px below its
        // reference point.
        turn(light.posX + 100, light.posY + 40, 2);
        wireToIn0(light, light.posX + 100, light.posY + 107);

        drawer(R.id.synoptic_potentiometer);
        SynopticPotentiometer potentiometer = surface.synopticPotentiometers.get(0);
        // The potentiometer's position comes from positionX and positionY, and the thermometer's
        // from modelX and modelY, not posX and posY.
        drag(potentiometer.positionX + 100, potentiometer.positionY + 75, 600, 500);
        turn(potentiometer.positionX + 100, potentiometer.positionY + 40, 2);
        wireToIn0(potentiometer, potentiometer.positionX + 100, potentiometer.positionY + 107);

        drawer(R.id.phone_mic);
        MicSensor mic = surface.phoneMicSensors.get(0);
        drag(mic.posX + 100, mic.posY + 75, 0, 500);
        turn(mic.posX + 100, mic.posY + 40, 2);
        wireToIn0(mic, mic.posX + 100, mic.posY + 107);

        drawer(R.id.synoptic_temperature);
        SynopticTemperatureView thermometer = surface.synopticTemperatures.get(0);
        drag(thermometer.modelX + 100, thermometer.modelY + 75, 800, 500);
        turn(thermometer.modelX + 100, thermometer.modelY + 40, 2);
        wireToIn0(thermometer, thermometer.modelX + 100, thermometer.modelY + 107);

        drawer(R.id.synoptic_motor);
        SynopticMotorDC motor = surface.synopticMotorDCs.get(0);
        // The motor is turned three times from a tap on its body, then wired from a point 105 px
        // right of its reference point.
        turn(motor.posX + 200, motor.posY + 107, 3);
        wireToIn0(motor, motor.posX + 105, motor.posY + 107);

        // Adding the thermometer registered it as a SensorManager listener, and deleting it must
        // unregister it.
        assertTrue(shadowOf(sensors).hasListener(thermometer));
        tap(thermometer.modelX + 100, thermometer.modelY + 40);
        objectMenu(R.id.delete);
        assertTrue(surface.synopticTemperatures.isEmpty());
        assertFalse("the deleted thermometer no longer listens", shadowOf(sensors).hasListener(thermometer));
    }

    /** Opens the part's menu by a tap on its body and turns it, as often as given. */
    private void turn(float x, float y, int times) {
        // The tap is repeated before each rotate, so the menu opens on the same part every time.
        for (int i = 0; i < times; i++) {
            tap(x, y);
            objectMenu(R.id.rotate);
        }
    }

    /** Taps the part's pin, then the board's in0: a new wire joins the two. */
    private void wireToIn0(Object part, float pinX, float pinY) {
        // The new wire is expected at the old count, that is, appended to the end of assetWires.
        int wires = surface.assetWires.size();
        tap(pinX, pinY);
        tap(59, 390);
        assertEquals("a wire from " + part.getClass().getSimpleName(), wires + 1, surface.assetWires.size());
        WireView wire = surface.assetWires.get(wires);
        // The part may sit at either end of the wire, so both terminals are accepted.
        assertTrue(wire.startTerminal == part || wire.endTerminal == part);
    }
}
