/*
 * Checks the rules beneath the simulation jobs by reaching into the surface, the boards and CPU
 * memory directly, rather than only through gestures. Pin tests write a board's memory array, call
 * updateVoltage and read the voltage stored in a wire's data bundle, or set that bundle and read
 * the memory back. The loader test saves the surface and rebuilds it with RunPartLoader. The
 * running tests feed fake sensor and microphone input through Robolectric shadows while polling
 * wires, and the fake audio source is cleared after every test.
 */
package com.example.fastindustrialdevelopment.SimulationPart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.widget.EditText;
import android.widget.RadioButton;

import com.example.fastindustrialdevelopment.IOBlockPart.block.BlockConfig;
import com.example.fastindustrialdevelopment.SimulationPart.mega.ClockTimer;
import com.example.fastindustrialdevelopment.SimulationPart.pic18f.PicOutputPin;
import com.example.fastindustrialdevelopment.SimulationPart.pinclock.AboutPanel;
import com.example.fastindustrialdevelopment.SimulationPart.pinclock.InputPinElement;
import com.example.fastindustrialdevelopment.SimulationPart.pinclock.PwmOutputPin;
import com.example.fastindustrialdevelopment.SimulationPart.registry.RunPartLoader;
import com.example.fastindustrialdevelopment.SimulationPart.registry.RunState;
import com.example.fastindustrialdevelopment.SimulationPart.scope.WaveTable;
import com.example.fastindustrialdevelopment.SimulationPart.synoptic.FunctionGeneratorView;
import com.example.fastindustrialdevelopment.SimulationPart.synoptic.SynopticButton;
import com.example.fastindustrialdevelopment.SimulationPart.synoptic.SynopticLedView;
import com.example.fastindustrialdevelopment.SimulationPart.synoptic.VoltMeterPart;
import com.example.fastindustrialdevelopment.SimulationPart.synoptic.WireView;
import com.grafcetstudio.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

/**
 * The rules the simulation jobs rest on: how a pin's voltage travels along a wire, what the
 * loader rebuilds from a save, and the parts that make their own signals.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SimulationRulesTest extends SimulationHarness {

    @After
    public void noRecordedSound() {
        // Removes the fake microphone source set in a running test, so later tests do not read its
        // samples.
        ShadowAudioRecord.clearSource();
    }

    /**
     * Gives -1 when the bundle holds no voltage, so an unset wire can be told apart from 0 V.
     */
    private static float voltage(WireView wire) {
        return wire.getData().getFloat("voltage", -1);
    }

    /**
     * The FID board's pins follow its direction registers: with the TRIS bit clear a pin drives
     * its port bit onto its wires; set, it reads the lowest of its wires into the port bit.
     */
    @Test
    public void boardPinsDriveOrReadTheirWiresByDirection() {
        drawer(R.id.synoptic_button);
        drawer(R.id.voltmeter);
        AboutPanel board = surface.fidBodies.get(0);
        SynopticButton button = surface.synopticButtons.get(0);
        VoltMeterPart meter = surface.voltMeters.get(0);
        drag(100, 50, 300, 400);           // the voltmeter, off the board's pins
        // Wires the button's pin to in0 at (59, 390), out0 at (62, 75) to the meter's upper pin,
        // and the meter's lower pin to the board's second input at (89, 390), as the assertions
        // below confirm.
        tap(buttonX(button), buttonY(button) + 10);
        tap(59, 390);
        tap(62, 75);
        tap(meter.posX + 100, meter.posY + 5);
        tap(meter.posX + 100, meter.posY + 95);
        tap(89, 390);
        InputPinElement in0 = board.inputBlocks.get(0);
        PwmOutputPin out0 = board.outputBlocks.get(0);
        WireView fromButton = in0.inputWires.get(0);
        WireView toMeter = out0.outputWires.get(0);
        WireView fromMeter = meter.outputWires.get(0);
        assertSame(toMeter, meter.inputWires.get(0));
        assertSame(fromMeter, board.inputBlocks.get(1).inputWires.get(0));

        // Wire ends sit on the pins they join, also after the board moves.
        drag(440, 300, 40, 60);
        // After the board is dragged by 40 and 60 and a frame is drawn, its origin should be about
        // 41. Each wire end is then checked against its pin: out0 at originX + 62 and originY +
        // 65, the meter's pin at posX + 100.
        frame();
        assertEquals("the board moves", 41, board.originX, 1);
        // The wire may hold out0 at either end, so the end whose terminal is out0 is the one
        // compared.
        assertEquals(board.originX + 42 + 20, toMeter.endTerminal == out0 ? toMeter.endX : toMeter.startX, 1);
        assertEquals(board.originY + 65, toMeter.endTerminal == out0 ? toMeter.endY : toMeter.startY, 1);
        assertEquals(meter.posX + 100, fromMeter.endTerminal == meter ? fromMeter.endX : fromMeter.startX, 1);

        // The array belongs to the board's CPU, so writes here are what the pins act on when
        // updateVoltage runs.
        int[] memory = board.cpu.memory;
        memory[0xF95] = 0;                // TRISD: out0 drives
        memory[0xF83] = 1;                // PORTD bit 0
        out0.updateVoltage();
        // A driving pin puts 5 V on its wire for a set port bit and 0 V for a clear one.
        assertEquals(5f, toMeter.getData().getFloat("voltage"), 0);
        memory[0xF83] = 0;
        out0.updateVoltage();
        assertEquals(0f, toMeter.getData().getFloat("voltage"), 0);

        memory[0xF93] = 1;                // TRISB: in0 reads
        // A wire's voltage is kept in a Bundle under the key "voltage". With 5 V on the button's
        // wire, in0 sets PORTB bit 0 when it updates, and 0 V clears it.
        android.os.Bundle pressed = new android.os.Bundle();
        pressed.putFloat("voltage", 5);
        fromButton.setData(pressed);
        in0.updateVoltage();
        assertEquals(1, memory[0xF81] & 1);
        android.os.Bundle released = new android.os.Bundle();
        released.putFloat("voltage", 0);
        fromButton.setData(released);
        in0.updateVoltage();
        assertEquals(0, memory[0xF81] & 1);

        // Flipping both TRIS bits swaps the roles of the same pin objects. This shows that
        // direction is taken from memory on each update, not fixed when the pin is made.
        memory[0xF95] = 1;                // out0 now reads its wire back into PORTD
        toMeter.setData(pressed);
        out0.updateVoltage();
        assertEquals(1, memory[0xF83] & 1);
        memory[0xF93] = 0;                // in0 now drives PORTB bit 0 onto the button's wire
        memory[0xF81] = 1;
        in0.updateVoltage();
        assertEquals(5f, fromButton.getData().getFloat("voltage"), 0);
    }

    /**
     * A save rebuilt by RunPartLoader gives the same parts, wires and settings: the PIC18F keeps
     * its 20 + 20 pins, the workspace entry is stored once, and making parts again leaves the
     * sine table as it is.
     */
    @Test
    public void loaderRebuildsTheSavedSurface() {
        // The PIC18F is added beside the FID board, and the LED's pin is wired to the point (152,
        // 75), which the restored wire shows is PIC output pin 3.
        drawer(R.id.piç18);
        drawer(R.id.synoptic_led);
        drawer(R.id.function);
        drawer(R.id.clock);
        SynopticLedView led = surface.synopticLEDs.get(0);
        tap(ledX(led), ledY(led) + 125);
        tap(152, 75);
        // Settings are written to the fields directly, so the restore can be checked against known
        // values.
        led.name = "Lamp";
        led.color = "#6666ff";
        led.rotation = 270;
        FunctionGeneratorView generator = surface.functionGenerators.get(0);
        generator.waveForm = "Sine";
        generator.frequency = 50;
        surface.offsetX = 30;
        surface.zoom = 1.3f;
        // The sine table is copied before saving, so the rebuild can be checked to leave it
        // unchanged.
        float[] sine = WaveTable.values.clone();
        // Two saves in a row, then saveRunPart, give the workspace entry chances to repeat, yet
        // the count below must still be one.
        surface.saveProject();
        surface.saveProject();
        new RunState(main).saveRunPart();
        int workspaces = 0;
        for (BlockConfig block : RunState.pendingBlocks) {
            if (block.getBlockName().equals("workspaceConfiguration")) workspaces++;
        }
        assertEquals(1, workspaces);

        // restore rebuilds into the same surface, so the checks read the lists afresh and look the
        // LED up again.
        new RunPartLoader(main, surface).restore();
        idle();
        assertEquals(20, surface.pic18fOutputPins.size());
        assertEquals(20, surface.pic18fInputPins.size());
        assertEquals(1, surface.synopticLEDs.size());
        led = surface.synopticLEDs.get(0);
        assertEquals("Lamp", led.name);
        assertEquals("#6666ff", led.color);
        assertEquals(270, led.rotation);
        assertEquals(1, surface.assetWires.size());
        PicOutputPin pin3 = surface.pic18fOutputPins.get(3);
        assertSame(surface.assetWires.get(0), pin3.outputWires.get(0));
        assertSame(surface.assetWires.get(0), led.inputWires.get(0));
        assertEquals("Sine", surface.functionGenerators.get(0).waveForm);
        assertEquals(50f, surface.functionGenerators.get(0).frequency, 0);
        assertEquals(1, surface.clocks.size());
        assertEquals(20, surface.fidBodies.get(0).outputBlocks.size());
        assertEquals(30, surface.offsetX);
        assertEquals(1.3f, surface.zoom, 0);
        assertTrue(Arrays.equals(sine, WaveTable.values));
        // One table entry is pinned to 126, so a change to how the table is filled shows up here.
        assertEquals(126f, WaveTable.values[64], 0);
    }

    /**
     * While the program runs, the function generator, the phone's temperature sensor (through
     * SensorManager) and its microphone (through AudioRecord) put their signals on their wires.
     */
    @Test
    public void generatorAndPhoneSensorsFeedTheirWiresWhileRunning() throws Exception {
        SensorManager sensors = (SensorManager) main.getSystemService(Context.SENSOR_SERVICE);
        Sensor thermometer = org.robolectric.shadows.ShadowSensor.newInstance(Sensor.TYPE_AMBIENT_TEMPERATURE);
        shadowOf(sensors).addSensor(thermometer);
        // The fake microphone fills every read with 13107, so the expected level is 13107 /
        // 13107.2, just under 1 V.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audio, int offset, int size, boolean blocking) {
                Arrays.fill(audio, offset, offset + size, (short) 13107);
                return size;
            }
        });
        drawer(R.id.scope);
        drawer(R.id.function);
        FunctionGeneratorView generator = surface.functionGenerators.get(0);
        drag(generator.posX + 100, generator.posY + 40, 400, 600);
        tap(generator.posX + 100, generator.posY + 40);
        objectMenu(R.id.setting);
        Dialog wave = ShadowDialog.getLatestDialog();
        ((RadioButton) wave.findViewById(R.id.square)).setChecked(true);
        ((EditText) wave.findViewById(R.id.editText)).setText("2000");
        wave.findViewById(R.id.button4).performClick();
        // Each pair of taps joins a part's pin to a scope input point: the generator to (20, 200),
        // the microphone to (20, 150) and the thermometer to (20, 100), three wires in all.
        tap(generator.posX + 100, generator.posY + 90);
        tap(20, 200);
        drawer(R.id.phone_mic);
        tap(400, 245);
        tap(20, 150);
        drawer(R.id.synoptic_temperature);
        tap(500, 245);
        tap(20, 100);
        assertEquals(3, surface.assetWires.size());

        play();
        // The 42 °C event is sent after play, while the running thermometer part listens, and the
        // test expects it as 0.42 V.
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(thermometer).setValues(new float[]{42}).build());
        WireView square = generator.outputWires.get(0);
        WireView sound = surface.phoneMicSensors.get(0).outputWires.get(0);
        WireView heat = surface.synopticTemperatures.get(0).outputWires.get(0);
        boolean high = false, lowAfterHigh = false;
        // Stops once the square wave has gone low after being high and the other two wires have
        // reached their levels. Otherwise it stops after 500 passes of at least 5 ms each.
        for (int i = 0; i < 500 && !(lowAfterHigh && voltage(sound) > 0.99f && voltage(heat) > 0.41f); i++) {
            frame();
            Thread.sleep(5);
            // lowAfterHigh is updated before high, so a low counts only after a high seen on an
            // earlier pass.
            lowAfterHigh |= high && voltage(square) == 0;
            high |= voltage(square) == 5;
        }
        assertTrue("the generator's square wave", lowAfterHigh);
        assertEquals("the microphone's level", 13107 / 13107.2f, voltage(sound), 0.001);
        assertEquals("the thermometer's 42 °C as 0.42 V", 0.42f, voltage(heat), 0.001);
        press(R.id.pause);
    }

    /** The Arduino Mega's Timer0 counts its ticks and flags TMR0IF when it overflows. */
    @Test
    public void megaTimer0CountsToItsOverflow() {
        drawer(R.id.arduino_mega);
        int[] memory = surface.arduinoMegaBoard.cpu.memory;
        // The timer is built on the Mega board, so tickTimer0 works on that board's memory.
        ClockTimer timer = new ClockTimer(surface.arduinoMegaBoard);
        memory[0xFD5] = 0x88;             // T0CON: on, no prescaler
        // With no prescaler each call adds one to the count at 0xFD6. Three calls count 1, 2 and 3
        // with flag bit 0x04 of 0xFF2 still clear, and the fourth call wraps the count to 0 and
        // sets the flag.
        for (int tick = 1; tick < 4; tick++) {
            timer.tickTimer0();
            assertEquals(tick, memory[0xFD6]);
            assertEquals(0, memory[0xFF2] & 0x04);
        }
        timer.tickTimer0();
        assertEquals(0x04, memory[0xFF2] & 0x04);
        assertEquals(0, memory[0xFD6]);
        // The flag is cleared so the next overflow can be seen.
        memory[0xFF2] = 0;
        memory[0xFD5] = 0x81;             // prescaler 1:4
        // With 1:4 each count takes four calls, so the four counts to overflow take 16 calls:
        // after 15 the flag is still clear, and the 16th sets it.
        for (int call = 0; call < 4 * 4 - 1; call++) timer.tickTimer0();
        assertEquals(0, memory[0xFF2] & 0x04);
        timer.tickTimer0();
        assertEquals(0x04, memory[0xFF2] & 0x04);
    }
}
