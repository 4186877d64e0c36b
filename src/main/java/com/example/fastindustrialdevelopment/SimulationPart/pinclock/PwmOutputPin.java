/*
 * Output pin block on the simulation surface that carries one CPU port bit to its attached wires,
 * or reads those wires back into the port, or drives the bit as a PWM waveform from a background
 * thread. The constructor registers the pin in the circuit, surface and RunState lists and derives
 * its port address, group address and bit from the pins at its position in outputBlocks; delete
 * removes those registrations. Each draw checks whether the pin's group and bit match an enabled
 * flag in IoBlockProgrammingFragment.enabledFlags, and starts or stops the thread to match.
 * updateVoltage handles all other pins. onMotion, onSave and onIndexSelected keep outputWires and
 * connectedIndexes consistent with surface.assetWires. circuit.cpu.memory and the voltage field
 * are shared between the PWM thread and the drawing and update code.
 */
package com.example.fastindustrialdevelopment.SimulationPart.pinclock;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.MotionEvent;

import com.example.fastindustrialdevelopment.IOBlockPart.IoBlockProgrammingFragment;
import com.example.fastindustrialdevelopment.IOBlockPart.block.BlockConfig;
import com.example.fastindustrialdevelopment.IOBlockPart.block.Refreshable;
import com.example.fastindustrialdevelopment.IOBlockPart.callbacks.IndexCallback;
import com.example.fastindustrialdevelopment.SimulationPart.ConnectionHandler;
import com.example.fastindustrialdevelopment.SimulationPart.RunFragment;
import com.example.fastindustrialdevelopment.SimulationPart.RunSurface;
import com.example.fastindustrialdevelopment.SimulationPart.registry.RunState;
import com.example.fastindustrialdevelopment.SimulationPart.synoptic.CircuitComponent;
import com.example.fastindustrialdevelopment.SimulationPart.synoptic.TouchHandler;
import com.example.fastindustrialdevelopment.SimulationPart.synoptic.VccView;
import com.example.fastindustrialdevelopment.SimulationPart.synoptic.WireView;
import com.grafcetstudio.R;

import app.callbacks.MotionListener;
import app.callbacks.StateSaver;
import app.callbacks.TouchFilter;
import app.callbacks.BundleListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.NoSuchElementException;

public final class PwmOutputPin extends CircuitComponent implements TouchFilter, MotionListener, StateSaver, Refreshable, IndexCallback, TouchHandler { // PWM output pin block
    private float pinSize = 20;

    private Paint strokePaint;
    private float hitX, hitY, hitSize = 20;
    private Paint backPaint, fillPaint, accentPaint, labelPaint;
    private boolean pressed;
    /**
     * Positions of this pin's wires within surface.assetWires. onSave adds and removes entries,
     * onIndexSelected shifts them, and refresh passes them to the saved BlockConfig.
     */
    public List<Integer> connectedIndexes = new ArrayList<>();
    /**
     * Set to 0 or VccView.supplyVoltage by the PWM thread and in updateVoltage's output path; the
     * input path stores 0 or 1. draw reads it to pick the fill colour.
     */
    private float voltage = 0;
    /**
     * The PWM loop reads this flag. startPwm sets it before starting the thread and stopPwm clears
     * it.
     */
    private volatile boolean running = false;

    private int onColor, offColor;
    /**
     * Offset from the circuit origin; handleTouch uses it to put the pin back at originX +
     * offsetX, originY + offsetY.
     */
    private final float offsetX, offsetY;
    public float posX, posY;
    private Context context;
    private final RunSurface surface;
    private final AboutPanel circuit;
    public TouchHandler pinHolder;
    public TouchFilter connectable;
    public MotionListener connectableMovable;
    public StateSaver deletable;
    private BundleListener actionHandler;
    private final IndexCallback connection;
    private final Refreshable drawable;
    /**
     * Saved description of this pin, kept in RunState.pendingBlocks and rewritten by refresh.
     */
    private BlockConfig wire;
    /**
     * Position of this pin in circuit.outputBlocks at construction, used to select the matching
     * entries of leftPins and topPins.
     */
    private final int index;
    /**
     * pinPort is the memory address whose bit pinBit selects output or input mode in
     * updateVoltage; pinGroup is the address whose bit pinBit is driven or read.
     */
    public final int pinPort, pinGroup, pinBit;
    private String pinLabel;
    private Runnable pwmRunnable;
    private Thread pwmThread;

    public PwmOutputPin(AboutPanel aboutPanel, float offX, float offY) {
        super();
        circuit = aboutPanel;
        context = circuit.context;
        // initPaints reads context for the accent colour, so it must run after context is
        // assigned.
        initPaints();
        surface = circuit.surface;
        posX = circuit.originX + offX;
        posY = circuit.originY + offY;
        offsetX = offX; offsetY = offY;
        offColor = Color.GRAY;
        onColor = context.getResources().getColor(R.color.colorAccent);

        pinHolder = this;
        connectable = this;
        connectableMovable = this;
        deletable = this;
        actionHandler = ConnectionHandler.connectionListener;
        connection = this; drawable = this;

        circuit.touchHandlers.add(this);
        surface.touchBlocks.add(connectable);
        surface.clickBlocks.add(connectableMovable);
        // Must come before the indexOf calls below; otherwise they would return -1 and
        // leftPins.get(-1) would throw.
        aboutPanel.outputBlocks.add(this);
        RunSurface.logAssetWireDeleteListeners.add(this);
        wire = new BlockConfig("FIDoutputPin", aboutPanel.outputBlocks.indexOf(this), offY, offX, connectedIndexes, null, "null", 0, null, false);
        RunState.pendingBlocks.add(wire);
        RunState.components.add(this);

        this.index = aboutPanel.outputBlocks.indexOf(this);
        this.pinPort = aboutPanel.leftPins.get(index).getAddress();
        this.pinGroup = aboutPanel.topPins.get(index).getAddress();
        this.pinBit = aboutPanel.topPins.get(index).getBit();
        this.pinLabel = pinLetter(this.pinGroup);

        // The outer loop yields while running is set but no build has succeeded. The inner loop
        // makes one PWM pass per iteration while RunFragment.buildSucceeded holds and checks
        // running only at the end of each pass. An exception in a pass is swallowed and the next
        // pass starts.
        pwmRunnable = new Runnable() {
            @Override
            public void run() {
                while (running) {
                    Thread.yield();
                    while (RunFragment.buildSucceeded) {
                        try {
                            Bundle dataBundle = new Bundle();
                            dataBundle.putString("type", "ACTIVE");
                            // Called before the comparisons below read memory[0x0fcc], so each
                            // pass can move the shared counter on.
                            circuit.busDriver.tickCounter();
                            boolean[] interrupts = IoBlockProgrammingFragment.enabledFlags;
                            // counter reaching the period sets the pin, reaching the duty value clears it
                            if (interrupts[0] && pinGroup == 0x0f82 && pinBit == 2) {
                                // Example for this branch: with period memory[0x0fcb] = 100 and
                                // memory[0x0fbc] = 30, the counter reaching 100 resets it to 0,
                                // sets the pin high and reloads 30 into 0x0fbd. The pin goes low
                                // again once the counter reaches 30.
                                if (circuit.cpu.memory[0x0fcc] >= circuit.cpu.memory[0x0fcb]) {
                                    circuit.cpu.memory[0x0fcc] = 0x00;
                                    voltage = VccView.supplyVoltage;
                                    circuit.cpu.memory[pinGroup] = circuit.cpu.memory[pinGroup] | (1 << pinBit);
                                    circuit.cpu.memory[0x0fbd] = circuit.cpu.memory[0x0fbc];
                                } else if (circuit.cpu.memory[0x0fcc] >= circuit.cpu.memory[0x0fbd]) {
                                    voltage = 0;
                                    circuit.cpu.memory[pinGroup] = circuit.cpu.memory[pinGroup] & ~(1 << pinBit);
                                }
                            } else if (interrupts[1] && pinGroup == 0x0f82 && pinBit == 1) {
                                if (circuit.cpu.memory[0x0fcc] >= circuit.cpu.memory[0x0fcb]) {
                                    circuit.cpu.memory[0x0fcc] = 0x00;
                                    voltage = VccView.supplyVoltage;
                                    circuit.cpu.memory[pinGroup] = circuit.cpu.memory[pinGroup] | (1 << pinBit);
                                    circuit.cpu.memory[0x0f50] = circuit.cpu.memory[0x0f4f];
                                } else if (circuit.cpu.memory[0x0fcc] >= circuit.cpu.memory[0x0f50]) {
                                    voltage = 0;
                                    circuit.cpu.memory[pinGroup] = circuit.cpu.memory[pinGroup] & ~(1 << pinBit);
                                }
                            } else if (interrupts[5] && pinGroup == 0x0f84 && pinBit == 6) {
                                if (circuit.cpu.memory[0x0fcc] >= circuit.cpu.memory[0x0fcb]) {
                                    circuit.cpu.memory[0x0fcc] = 0x00;
                                    voltage = VccView.supplyVoltage;
                                    circuit.cpu.memory[pinGroup] = circuit.cpu.memory[pinGroup] | (1 << pinBit);
                                    circuit.cpu.memory[0x0f73] = circuit.cpu.memory[0x0f72];
                                } else if (circuit.cpu.memory[0x0fcc] >= circuit.cpu.memory[0x0f73]) {
                                    voltage = 0;
                                    circuit.cpu.memory[pinGroup] = circuit.cpu.memory[pinGroup] & ~(1 << pinBit);
                                }
                            } else if (interrupts[6] && pinGroup == 0x0f84 && pinBit == 5) {
                                if (circuit.cpu.memory[0x0fcc] >= circuit.cpu.memory[0x0fcb]) {
                                    circuit.cpu.memory[0x0fcc] = 0x00;
                                    voltage = VccView.supplyVoltage;
                                    circuit.cpu.memory[pinGroup] = circuit.cpu.memory[pinGroup] | (1 << pinBit);
                                    circuit.cpu.memory[0x0f70] = circuit.cpu.memory[0x0f6f];
                                } else if (circuit.cpu.memory[0x0fcc] >= circuit.cpu.memory[0x0f70]) {
                                    voltage = 0;
                                    circuit.cpu.memory[pinGroup] = circuit.cpu.memory[pinGroup] & ~(1 << pinBit);
                                }
                            } else if (interrupts[7] && pinGroup == 0x0f84 && pinBit == 4) {
                                if (circuit.cpu.memory[0x0fcc] >= circuit.cpu.memory[0x0fcb]) {
                                    circuit.cpu.memory[0x0fcc] = 0x00;
                                    voltage = VccView.supplyVoltage;
                                    circuit.cpu.memory[pinGroup] = circuit.cpu.memory[pinGroup] | (1 << pinBit);
                                    circuit.cpu.memory[0x0f48] = circuit.cpu.memory[0x0f47];
                                } else if (circuit.cpu.memory[0x0fcc] >= circuit.cpu.memory[0x0f48]) {
                                    voltage = 0;
                                    circuit.cpu.memory[pinGroup] = circuit.cpu.memory[pinGroup] & ~(1 << pinBit);
                                }
                            } else if (interrupts[8] && pinGroup == 0x0f84 && pinBit == 3) {
                                if (circuit.cpu.memory[0x0fcc] >= circuit.cpu.memory[0x0fcb]) {
                                    circuit.cpu.memory[0x0fcc] = 0x00;
                                    voltage = VccView.supplyVoltage;
                                    circuit.cpu.memory[pinGroup] = circuit.cpu.memory[pinGroup] | (1 << pinBit);
                                    circuit.cpu.memory[0x0f45] = circuit.cpu.memory[0x0f44];
                                } else if (circuit.cpu.memory[0x0fcc] >= circuit.cpu.memory[0x0f45]) {
                                    voltage = 0;
                                    circuit.cpu.memory[pinGroup] = circuit.cpu.memory[pinGroup] & ~(1 << pinBit);
                                }
                            } else if (interrupts[9]) {
                                if (pinGroup == 0x0f84 && pinBit == 2) {
                                    if (circuit.cpu.memory[0x0fcc] >= circuit.cpu.memory[0x0fcb]) {
                                        circuit.cpu.memory[0x0fcc] = 0x00;
                                        voltage = VccView.supplyVoltage;
                                        circuit.cpu.memory[pinGroup] = circuit.cpu.memory[pinGroup] | (1 << pinBit);
                                        circuit.cpu.memory[0x0f42] = circuit.cpu.memory[0x0f41];
                                    } else if (circuit.cpu.memory[0x0fcc] >= circuit.cpu.memory[0x0f42]) {
                                        voltage = 0;
                                        circuit.cpu.memory[pinGroup] = circuit.cpu.memory[pinGroup] & ~(1 << pinBit);
                                    }
                                }
                            }

                            // Every pass pushes the current voltage to each attached wire, even
                            // when it has not changed.
                            for (WireView outputWire : getOutputWires()) {
                                dataBundle.putFloat("voltage", voltage);
                                outputWire.setData(dataBundle);
                            }

                            if (!running) {
                                return;
                            }

                        } catch (Exception e) {
                        }
                    }
                }
            }
        };
        // This thread is never started directly; Thread objects start only once, so startPwm
        // replaces any thread that is not alive with a new one.
        pwmThread = new Thread(pwmRunnable, "PWM thread");
        updatePosition();
    }

    /**
     * Maps group addresses 0x0f80..0x0f88 to A..H and J, with no I; any other address gives an
     * empty label, so only the bit number is shown.
     */
    private String pinLetter(int grp) {
        switch (grp) {
            case 0x0f80: return "A";
            case 0x0f81: return "B";
            case 0x0f82: return "C";
            case 0x0f83: return "D";
            case 0x0f84: return "E";
            case 0x0f85: return "F";
            case 0x0f86: return "G";
            case 0x0f87: return "H";
            case 0x0f88: return "J";
            default: return "";
        }
    }

    private void initPaints() {
        strokePaint = new Paint();
        strokePaint.setColor(Color.BLACK);
        strokePaint.setAntiAlias(true);
        strokePaint.setStrokeWidth(6);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);

        accentPaint = new Paint();
        accentPaint.setColor(context.getResources().getColor(R.color.colorAccent));
        accentPaint.setAntiAlias(true);
        accentPaint.setStrokeWidth(12);
        accentPaint.setStyle(Paint.Style.STROKE);
        accentPaint.setStrokeJoin(Paint.Join.ROUND);
        accentPaint.setStrokeCap(Paint.Cap.ROUND);

        backPaint = new Paint();
        fillPaint = new Paint();

        labelPaint = new Paint();
        labelPaint.setColor(Color.BLACK);
        labelPaint.setTextSize(55);
    }

    @Override
    public void handleTouch(MotionEvent event) {
        // Simplifies to posX = circuit.originX + offsetX (and the same for Y), so the pin follows
        // the circuit when it moves.
        posX = posX + (circuit.originX - posX + offsetX);
        posY = posY + (circuit.originY - posY + offsetY);
        pressed = false;
        updatePosition();
    }

    @Override
    public boolean onTouchIntercept(MotionEvent event) {
        pressed = false;
        float touchX = event.getX(), touchY = event.getY(), mX = hitX, mY = hitY;
        if (touchX >= mX * surface.zoom && touchX < (mX + pinSize) * surface.zoom && touchY >= mY * surface.zoom && touchY < (mY + hitSize) * surface.zoom) {
            surface.panning = true;
        }
        return true;
    }

    @Override
    public void onSave(Bundle bundle) {
        // getBoolean returns false when the key is absent, so only an explicit connect request
        // attaches a wire.
        Boolean isConnectPinOutput = bundle.getBoolean("isConnectPinOutput");
        String action = bundle.getString("action");
        // The bundle must contain "action"; if it is missing, equals is called on null and throws.
        if (action.equals("disconnectWirePointerPinOutput")) {
            outputWires.remove(ConnectionHandler.wireManager);
            Integer closestIndex = surface.assetWires.indexOf(ConnectionHandler.wireManager);
            // closestIndex is an Integer, so List.remove(Object) removes that value rather than
            // the element at that position.
            connectedIndexes.remove(closestIndex);
        }
        if (isConnectPinOutput) {
            // Passes this pin and terminal number 2 to the wire currently held by
            // ConnectionHandler, then records the wire and its asset index.
            ConnectionHandler.wireManager.attachTerminal(this, 2);
            outputWires.add(ConnectionHandler.wireManager);
            connectedIndexes.add(surface.assetWires.indexOf(ConnectionHandler.wireManager));
        }
    }

    @Override
    public void onIndexSelected(int index) {
        Integer indexPassed = index;
        Integer wireIndexOwn = indexPassed;
        if (connectedIndexes.contains(wireIndexOwn)) {
            // wireIndexOwn is boxed, so this removes the matching value and not a position.
            connectedIndexes.remove(wireIndexOwn);
            outputWires.remove(surface.assetWires.get(indexPassed));
        }
        // Iterates over a copy, so the set calls below do not disturb the iteration.
        for (Integer ownIndex : getConnectedIndexes()) {
            if (ownIndex >= indexPassed) {
                connectedIndexes.set(connectedIndexes.indexOf(ownIndex), ownIndex - 1);
            }
        }
    }

    @Override
    public void onMotion(MotionEvent event) {
        // Uses the same hit area as onTouchIntercept. The first pin touched becomes
        // ConnectionHandler.pendingFirst with normalDirection true; a later touch fills
        // pendingSecond with normalDirection false.
        float touchX = event.getX(), touchY = event.getY(), mX = hitX, mY = hitY;
        if (touchX >= mX * surface.zoom && touchX < (mX + pinSize) * surface.zoom && touchY >= mY * surface.zoom && touchY < (mY + hitSize) * surface.zoom) {
            pressed = true;
            Bundle bundle = new Bundle();
            bundle.putString("action", "connect");
            bundle.putBoolean("isConnectPinOutput", true);
            if (ConnectionHandler.pendingFirst == null) {
                bundle.putBoolean("normalDirection", true);
                ConnectionHandler.pendingFirst = deletable;
            } else {
                bundle.putBoolean("normalDirection", false);
                ConnectionHandler.pendingSecond = deletable;
            }
            // The wire end is anchored at the pin's right edge, the same point updatePosition
            // stores in maxXAlt and maxY.
            bundle.putFloat("x", posX + pinSize); bundle.putFloat("y", posY);
            // Sends the request to the ConnectionHandler.connectionListener captured at
            // construction, not any listener installed later.
            actionHandler.onBundle(bundle);
        } else {
            pressed = false;
        }
    }

    @Override
    public void refresh() {
        wire.setPosX(offsetX); wire.setPosY(offsetY);
        wire.setInputIndices(connectedIndexes);
        wire.reserveSlot(circuit.outputBlocks.indexOf(this));
        RunState.pendingBlocks.set(RunState.pendingBlocks.indexOf(wire), wire);
    }

    public List<Integer> getConnectedIndexes() {
        // Returns a copy so callers can change connectedIndexes while iterating.
        return new ArrayList<>(connectedIndexes);
    }

    /**
     * Undoes every registration made in the constructor. The PWM thread is stopped whatever the
     * current flags.
     */
    public void delete() {
        pressed = false;
        Bundle bundle = new Bundle();
        bundle.putString("action", "delete");
        actionHandler.onBundle(bundle);
        // Must run before pwmThread is nulled, because stopPwm returns early on null; afterwards
        // startPwm also returns at once, so draw cannot restart the thread.
        stopPwm();
        pwmThread = null;
        RunSurface.logAssetWireDeleteListeners.remove(connection);
        surface.clickBlocks.remove(connectableMovable); surface.touchBlocks.remove(connectable); circuit.touchHandlers.remove(pinHolder);
        RunState.components.remove(drawable);
        for (WireView assetWire : getOutputWires()) {
            surface.removeAssetWire(assetWire);
        }
        RunState.pendingBlocks.remove(wire);
        // Removing this pin shifts the outputBlocks positions of later pins, which draw and
        // refresh read through indexOf.
        circuit.outputBlocks.remove(this);
    }

    public void draw(Canvas canvas) {
        // While a build has succeeded, each frame starts the thread for a pin matching an enabled
        // flag and stops it otherwise. For non-PWM pins that means stopPwm runs every frame, which
        // only clears running when no thread is alive.
        if (RunFragment.buildSucceeded) {
            boolean[] interrupts = IoBlockProgrammingFragment.enabledFlags;
            if ((interrupts[0] && pinGroup == 0x0f82 && pinBit == 2)
                    || (interrupts[1] && pinGroup == 0x0f82 && pinBit == 1)
                    || (interrupts[5] && pinGroup == 0x0f84 && pinBit == 6)
                    || (interrupts[6] && pinGroup == 0x0f84 && pinBit == 5)
                    || (interrupts[7] && pinGroup == 0x0f84 && pinBit == 4)
                    || (interrupts[8] && pinGroup == 0x0f84 && pinBit == 3)
                    || (interrupts[9] && pinGroup == 0x0f84 && pinBit == 2)) {
                startPwm();
            } else {
                stopPwm();
            }
        }
        // The hit area stored here is what onTouchIntercept and onMotion test, so touches follow
        // the last drawn position and the surface offset.
        hitX = posX + pinSize / 2 + surface.offsetX;
        hitY = posY + surface.offsetY;
        canvas.drawRect(hitX, hitY, hitX + pinSize, hitY + pinSize, strokePaint);

        fillPaint.setColor(pressed ? onColor : offColor);
        backPaint.setColor(offColor);
        if (RunFragment.buildSucceeded) {
            // While a build has succeeded, this replaces the pressed colour: red for any nonzero
            // voltage, blue for zero.
            fillPaint.setColor(voltage != 0 ? Color.RED : Color.BLUE);
        }
        canvas.drawRect(hitX, hitY, hitX + pinSize, hitY + pinSize,
                fillPaint);

        labelPaint.setColor(Color.parseColor("#ffffff"));
        labelPaint.setTextSize(14);
        canvas.drawText(pinLabel + pinBit, hitX + 3, hitY + 40, labelPaint);
        labelPaint.setColor(RunFragment.buildSucceeded ? Color.parseColor("#ffffff") : Color.BLACK);
        labelPaint.setTextSize(12);
        canvas.drawText(circuit.outputBlocks.indexOf(this) + "", hitX + 3, hitY + 15, labelPaint);
    }

    public void updatePosition() {
        // Inherited fields that hold the wire anchor at the pin's right edge.
        maxXAlt = posX + pinSize;
        maxY = posY;
    }

    /**
     * Only for pins not driven by PWM. A clear bit pinBit in memory[pinPort] makes the pin an
     * output that copies the bit in memory[pinGroup] to its wires. A set bit makes it an input
     * that takes the lowest wire voltage and writes it back as that bit.
     */
    public void updateVoltage() {
        boolean[] interrupts = IoBlockProgrammingFragment.enabledFlags;
        if ((interrupts[0] && pinGroup == 0x0f82 && pinBit == 2)
                || (interrupts[1] && pinGroup == 0x0f82 && pinBit == 1)
                || (interrupts[5] && pinGroup == 0x0f84 && pinBit == 6)
                || (interrupts[6] && pinGroup == 0x0f84 && pinBit == 5)
                || (interrupts[7] && pinGroup == 0x0f84 && pinBit == 4)
                || (interrupts[8] && pinGroup == 0x0f84 && pinBit == 3)
                || (interrupts[9] && pinGroup == 0x0f84 && pinBit == 2)) {
            // these pins are driven by the PWM thread
        } else {
            Boolean manualMode = ((circuit.cpu.memory[pinPort] & 0xff) & (1 << pinBit)) == 0;
            if (manualMode) {
                Bundle dataBundle = new Bundle();
                dataBundle.putString("type", "ACTIVE");
                voltage = ((circuit.cpu.memory[pinGroup] & 0xff) & (1 << pinBit)) != 0 ? VccView.supplyVoltage : 0;
                for (WireView outputWire : getOutputWires()) {
                    dataBundle.putFloat("voltage", voltage);
                    outputWire.setData(dataBundle);
                }
            } else {
                try {
                    List<Float> wireVoltages = new ArrayList<>();
                    for (WireView outputWire : getOutputWires()) {
                        // A wire whose data cannot be read is skipped rather than counted as 0.
                        try { wireVoltages.add(outputWire.getData().getFloat("voltage", 0)); } catch (Exception e) {}
                    }
                    // Example: wires at 5.0 and 0 give 0, so the bit is cleared; no wires also
                    // gives 0, and the isEmpty check keeps Collections.min from throwing on an
                    // empty list.
                    voltage = wireVoltages.isEmpty() ? 0 : Collections.min(wireVoltages);
                } catch (ClassCastException | NoSuchElementException e) {
                    voltage = 0;
                }
                int portVal = circuit.cpu.memory[pinGroup];
                portVal = (portVal & 0xff);
                if (voltage != 0) {
                    // In this path the voltage is stored as 1, not VccView.supplyVoltage.
                    voltage = 1;
                    circuit.cpu.memory[pinGroup] = portVal | (1 << pinBit);
                } else {
                    voltage = 0;
                    circuit.cpu.memory[pinGroup] = portVal & ~(1 << pinBit);
                }
            }
        }
    }

    public void startPwm() {
        // Copied to a local so the null and isAlive checks use one reference.
        Thread pwmThread = this.pwmThread;
        if (pwmThread == null) {
            return;
        }
        // running is set before start so the new thread's loop does not exit at once. A thread
        // that is still alive is left running.
        if (!pwmThread.isAlive()) {
            this.pwmThread = new Thread(pwmRunnable, "PWM thread");
            running = true;
            this.pwmThread.start();
        }
    }

    public void stopPwm() {
        Thread pwmThread = this.pwmThread;
        if (pwmThread == null) {
            return;
        }
        // The thread sees this only at the end of an inner pass or on its next outer loop check.
        running = false;
        if (pwmThread.isAlive()) {
            while (true) {
                try {
                    // Waits at most 10 ms and then breaks whether or not the thread has ended; the
                    // loop repeats only if join throws.
                    this.pwmThread.join(10);
                    break;
                } catch (Exception e) {
                }
            }
        }
    }
}
