/*
 * Draws and drives a function-generator block on the run surface. The constructor registers the
 * block in the surface's touch, click, manager and generator lists and in RunState, then starts a
 * worker thread. While RunFragment.buildSucceeded is true, that worker puts a square, sawtooth,
 * sine or triangle voltage into one reused Bundle and hands it to every output wire. While the
 * flag is false, touches drag the block, a tap on its pin band starts a wire connection through
 * ConnectionHandler, and a tap on its body opens a menu whose delete, manage and rotate actions go
 * through handleAction. The manage screen's result comes back through onActivityResult, which
 * recomputes the timings the worker reads, and refresh copies position, settings, wire indices and
 * rotation into the BlockConfig held in RunState.pendingBlocks.
 */
package com.example.fastindustrialdevelopment.SimulationPart.synoptic;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Bundle;
import android.view.MotionEvent;

import com.example.fastindustrialdevelopment.IOBlockPart.DialogView.ObjectMenuDialog;
import com.example.fastindustrialdevelopment.IOBlockPart.block.BlockConfig;
import com.example.fastindustrialdevelopment.IOBlockPart.block.Refreshable;
import com.example.fastindustrialdevelopment.IOBlockPart.callbacks.IndexCallback;
import com.example.fastindustrialdevelopment.SimulationPart.ActivityResultListener;
import com.example.fastindustrialdevelopment.SimulationPart.ConnectionHandler;
import com.example.fastindustrialdevelopment.SimulationPart.RunFragment;
import com.example.fastindustrialdevelopment.SimulationPart.RunSurface;
import com.example.fastindustrialdevelopment.SimulationPart.RuningObjet.Manager.ClockViewManageDialog;
import com.example.fastindustrialdevelopment.SimulationPart.RuningObjet.Manager.FunctionGeneratorViewManageActivity;
import com.example.fastindustrialdevelopment.SimulationPart.registry.RunState;
import com.example.fastindustrialdevelopment.SimulationPart.scope.WaveTable;
import com.example.fastindustrialdevelopment.Util.IntentCallback;
import com.example.fastindustrialdevelopment.Util.ScreenOrientationHelper;

import app.callbacks.BundleListener;
import app.callbacks.MotionListener;
import app.callbacks.StateRestorer;
import app.callbacks.StateSaver;
import app.callbacks.TouchFilter;

import java.util.ArrayList;
import java.util.List;

public class FunctionGeneratorView extends CircuitComponent implements Runnable, TouchFilter, MotionListener, StateSaver, StateRestorer, Refreshable, IndexCallback, ActivityResultListener {

    /**
     * Shared by both labels; draw resets its colour and size on each call before drawing each
     * label.
     */
    private Paint textPaint;

    private Thread worker;
    /**
     * Volatile because stopWorker clears it on the caller's thread while the worker thread reads
     * it.
     */
    private volatile boolean running = false;
    /**
     * Half the height of the band around the pin edge that counts as a pin tap: 30 px scaled by
     * zoom, recomputed in each touch handler.
     */
    private  float hitMargin;
    /**
     * Only inputHighlighted changes the colour of the pin as drawn; startWireConnect sets it.
     */
    private boolean inputHighlighted;
    private boolean outputHighlighted;

    private Paint outputPinPaint;
    private Paint borderPaint;
    private Paint selectedPaint;
    private Paint bodyPaint;
    private Paint pinFillPaint;
    private Paint inputPinPaint;

    /**
     * Top-left of the drawn body in unzoomed surface coordinates, written by draw and read by both
     * touch handlers, so hit tests follow the last drawn frame.
     */
    private float canvasX, canvasY;
    /**
     * draw uses width for both sides and the hit tests use height; both are 100, so the body is a
     * square.
     */
    private float width = 100, height = 100;
    public float posX, posY;
    private int defaultColor, activeColor;

    private boolean selected = false;
    private boolean dragging;

    /**
     * Indices into surface.assetWires of the wires on the output pin, kept in step by onSave and
     * onIndexSelected.
     */
    public List<Integer> connectedPins = new ArrayList<>();
    /**
     * Degrees, cycled through 0, 90, 180 and 270 by the rotate action.
     */
    public int rotation =0;

    /**
     * Computed once from the starting width, so it stays 50.
     */
    private float halfSize = width / 2;
    /**
     * Block position scaled by zoom at ACTION_DOWN; touchStartRawX and touchStartRawY hold the raw
     * screen touch from the same event.
     */
    private float dragOriginX, dragOriginY;
    private float touchStartRawX, touchStartRawY;
    public float frequency=100;
    /**
     * Nanoseconds between sine samples; it stays 0 until onActivityResult sets it.
     */
    private long sineStepDelay = 0;
    /**
     * Ramp value written by the worker for Sawtooth and Triangle, reset to 0 after each full ramp.
     */
    private float currentVoltage;


    /**
     * Nanoseconds per cycle, 1e9 / frequency; Triangle halves it so that it holds one ramp.
     */
    private float period;
    private float highTime;
    private float lowTime;
    /**
     * voltageStep is added per ramp step and stepCount is the number of steps per ramp, so each
     * ramp climbs toward 5 V.
     */
    private float voltageStep;
    private int stepCount;
    /**
     * Compared exactly against "Square", "Sawtooth", "Sine" and "Triangle"; any other value,
     * including this empty default, makes the worker write nothing.
     */
    public String waveForm ="";
    public float dutyCycle=50;
    private Context context;

    /**
     * The entry this block owns in RunState.pendingBlocks; refresh rewrites its fields and
     * handleAction removes it on delete.
     */
    private BlockConfig block;
    public RunSurface surface;
    /**
     * Self references placed in the surface's listener lists; delete removes these same
     * references.
     */
    public TouchFilter touchListener;
    public MotionListener connectionListener;
    public StateSaver wireEndpoint;
    private final ActivityResultListener surfaceListener;
    private final Refreshable blockActionListener;
    private final IndexCallback blockListener;
    /**
     * Captured once here, so later changes to ConnectionHandler.connectionListener do not reach
     * this block.
     */
    private BundleListener bundleSender;

    /**
     * Adds itself to functionGenerators before building the BlockConfig, so the indexOf call
     * returns this block's own slot. posX, posY and rotation are still their defaults at that
     * point.
     */
    public FunctionGeneratorView(RunSurface surface) {
        new WaveTable();

        this.context = surface.getContext();

        initPaints();
        this.surface = surface;
        defaultColor = Color.GRAY;
        activeColor = Color.parseColor("#0066aa");
        touchListener = this;
        connectionListener = this;
        wireEndpoint = this;
        this.surfaceListener = this;
        bundleSender = ConnectionHandler.connectionListener;
        this.blockListener = this;
        this.blockActionListener = this;
        surface.managerListeners.add(surfaceListener);
        surface.touchBlocks.add(touchListener);
        surface.clickBlocks.add(connectionListener);
        surface.functionGenerators.add(this);

        RunSurface.logAssetWireDeleteListeners.add(blockListener);
        block = new BlockConfig(
                "FunctionGeneratorView",
                surface.functionGenerators.indexOf(this),
                posY,
                posX,
                connectedPins,
                null,
                rotation
        );
        List<BlockConfig> blocks = RunState.pendingBlocks;
        blocks.add(block);
        RunState.components.add(this);


        // At the default 100 Hz, period is 10,000,000 ns and highTime and lowTime are 5,000,000 ns
        // each. waveForm is still empty here, so neither ramp branch runs.
        period = 1000000000 / frequency;
        highTime =        (float) (period * (dutyCycle / 100.0));
        lowTime = period - highTime;

        if (waveForm.equals("Sawtooth")) {
            // Sawtooth holds each step for 10,000 ns, so period * 0.0001 steps fill one period: at
            // 100 Hz, 1000 steps of 0.005 V.
            voltageStep = 5f / (int) (period * 0.0001);
            stepCount = (int) (period * 0.0001);
        } else if (waveForm.equals("Triangle")) {
            // A triangle ramps up and then down, so each ramp gets half a period. At 100 Hz,
            // stepCount = 1000, and 5,000 ns per step gives 5 ms per ramp.
            period = period / 2;
            voltageStep = 5f / (int) (period * 0.0002);
            stepCount = (int) (period * 0.0002);
        }
        // Set before start so the worker enters its loop.
        running = true;
        worker = new Thread(this, "Function generator thread");
        worker.start();
    }

    /**
     * Only acts while the build flag is false. It reports the output pin's position to the
     * connection listener as one end of a new wire.
     */
    private void startWireConnect() {
        if (!RunFragment.buildSucceeded) {
            selected = false;
            outputHighlighted = false;
            inputHighlighted = true;

            Bundle data = new Bundle();
            data.putString("action", "connect");
            data.putBoolean("isConnectPinOutput", true);

            // The first block tapped becomes pendingFirst with normalDirection true; the next one
            // becomes pendingSecond.
            if (ConnectionHandler.pendingFirst == null) {
                data.putBoolean("normalDirection", true);
                ConnectionHandler.pendingFirst = wireEndpoint;
            } else {
                data.putBoolean("normalDirection", false);
                ConnectionHandler.pendingSecond = wireEndpoint;
            }

            // The pin point is in unzoomed coordinates and does not include the surface offset.
            Point p = getPinPoint(rotation);

            data.putFloat("x", p.x);
            data.putFloat("y", p.y);
            bundleSender.onBundle(data);
            updateBounds();
        }
    }

    /**
     * Opens the block menu at the body's left edge, 100 px below its top, scaled to the screen by
     * zoom. The menu's result is routed into handleAction.
     */
    private void openSettingsDialog() {
        if (!RunFragment.buildSucceeded) {
            new ObjectMenuDialog(
                    context,
                    surface,
                    canvasX * surface.zoom,
                    (canvasY + 100) * surface.zoom,
                    new StateRestorer() {
                        @Override
                        public void onRestore(Bundle result) {
                            surface.panning = false;
                            handleAction(result);
                            ScreenOrientationHelper.hideSystemUi(surface.activity);
                        }
                    });

            surface.tapPending = false;
            // The block stays selected while the menu is open; handleAction clears this.
            selected = true;
            outputHighlighted = false;
            inputHighlighted = false;
            updateBounds();
        }
    }

    /**
     * Clears the selection first, then runs the action named by the Bundle's "action" string; a
     * Bundle without it throws NullPointerException.
     */
    private void handleAction(Bundle bundle) {
        selected = false;
        outputHighlighted = false;
        inputHighlighted = false;
        String action = bundle.getString("action");

        if (action.equals("delete")) {
            // Joins the worker before the wires are removed, so no voltage is written to a wire
            // after it leaves the surface.
            stopWorker();

            Bundle data = new Bundle();
            data.putString("action", "delete");
            bundleSender.onBundle(data);

            // Unregisters from every list the constructor joined, using the same references it
            // registered.
            RunSurface.logAssetWireDeleteListeners.remove(blockListener);
            surface.clickBlocks.remove(connectionListener);
            surface.touchBlocks.remove(touchListener);
            surface.managerListeners.remove(surfaceListener);
            RunState.components.remove(blockActionListener);

            for (WireView wireView : getOutputWires())
                surface.removeAssetWire(wireView);

            RunState.pendingBlocks.remove(block);
            surface.functionGenerators.remove(this);
        } else if (action.equals("manage")) {
            // The index sent with the intent is this block's slot in managerListeners;
            // onActivityResult accepts only a result that carries the same index.
            surface.onReset();

            Intent intent = new Intent(surface.activity, FunctionGeneratorViewManageActivity.class);
            intent.putExtra("index", surface.managerListeners.indexOf(surfaceListener));
            intent.putExtra("typeName", "FunctionGenerator");
            intent.putExtra("waveForm", waveForm);
            intent.putExtra("dutyCycle", dutyCycle);
            intent.putExtra("rate", frequency);
            new ClockViewManageDialog(context, intent, new IntentCallback() {
                @Override
                public void onIntent(Intent result) {
                    ScreenOrientationHelper.hideSystemUi(surface.activity);
                    onActivityResult(0, 0, result);
                }
            });
        } else if (action.equals("rotate")) {
            // Steps 0, 90, 180, 270 and then wraps back to 0.
            rotation += 90;

            if (rotation > 270) rotation = 0;

            updateBounds();
        }
    }

    /**
     * Returns the output pin's centre for a given rotation. The body spans posX+50 to posX+150, so
     * at rotation 0 the pin is at bottom-centre (posX+100, posY+100). The other rotations give
     * left-centre (posX+50, posY+50) at 90, top-centre (posX+100, posY) at 180 and right-centre
     * (posX+150, posY+50) at 270, matching the canvas rotation about the body's centre.
     */
    private Point getPinPoint(int rotation) {
        float pointX = posX + width;
        float pointY = posY + width;

        if (rotation == 90) {
            pointX -= halfSize;
            pointY -= halfSize;
        } else if (rotation == 180)
            pointY -= width;
        else if (rotation == 270) {
            pointX += halfSize;
            pointY -= halfSize;
        }

        return new Point((int) pointX, (int) pointY);
    }

    private void initPaints() {
        borderPaint = new Paint();
        borderPaint.setColor(Color.GRAY);
        borderPaint.setAntiAlias(true);
        borderPaint.setStrokeWidth(3f);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeJoin(Paint.Join.ROUND);
        borderPaint.setStrokeCap(Paint.Cap.ROUND);

        selectedPaint = new Paint();
        selectedPaint.setColor(Color.parseColor("#006699"));
        selectedPaint.setAntiAlias(true);
        selectedPaint.setStrokeWidth(6f);
        selectedPaint.setStyle(Paint.Style.STROKE);
        selectedPaint.setStrokeJoin(Paint.Join.ROUND);
        selectedPaint.setStrokeCap(Paint.Cap.ROUND);

        // No colours are set on these three paints here; draw sets them on every frame.
        pinFillPaint = new Paint();
        inputPinPaint = new Paint();
        outputPinPaint = new Paint();

        bodyPaint = new Paint();
        bodyPaint.setColor(Color.parseColor("#cccccc"));
        bodyPaint.setAntiAlias(true);
        bodyPaint.setStrokeWidth(6f);
        bodyPaint.setStyle(Paint.Style.FILL);
        bodyPaint.setStrokeJoin(Paint.Join.ROUND);
        bodyPaint.setStrokeCap(Paint.Cap.ROUND);

        textPaint = new Paint();
        textPaint.setStrokeJoin(Paint.Join.ROUND);
        textPaint.setStrokeCap(Paint.Cap.ROUND);
        textPaint.setAntiAlias(true);
        textPaint.setColor(Color.parseColor("#0066aa"));
        textPaint.setTextSize(12);

    }

    /**
     * Draws the body and pin rotated, then the labels unrotated.
     */
    public void draw(Canvas canvas) {
        canvasX = (posX + halfSize) + surface.offsetX;
        canvasY = (posY) + surface.offsetY;
        canvas.save();
        // Rotates about the body's centre; because the body is square its bounds are unchanged and
        // only the pin moves.
        canvas.rotate(rotation, canvasX + halfSize, canvasY + halfSize);

        canvas.drawRect(canvasX, canvasY, canvasX + width, canvasY + width, bodyPaint);
        canvas.drawRect(canvasX, canvasY, canvasX + width, canvasY + width, borderPaint);

        Paint ioPaint;
        float left;
        float top;
        float right;
        float bottom;

        // The pin is a 15 px square centred under the bottom edge. Unselected, it uses
        // inputPinPaint, coloured activeColor while inputHighlighted; selected, it is filled in
        // the selection blue.
        if (!selected) {
            if (outputHighlighted) outputPinPaint.setColor(activeColor);
            else outputPinPaint.setColor(defaultColor);
            if (inputHighlighted) inputPinPaint.setColor(activeColor);
            else inputPinPaint.setColor(defaultColor);

            pinFillPaint.setColor(defaultColor);
            left = canvasX + halfSize - 7.5f;
            top = canvasY + width;
            right = canvasX + halfSize + 7.5f;
            bottom = canvasY + width + 15;

            ioPaint = inputPinPaint;

        } else {
            canvas.drawRect(canvasX, canvasY, canvasX + width, canvasY + width, selectedPaint);

            pinFillPaint.setColor(Color.parseColor("#006699"));
            left = canvasX + halfSize - 7.5f;
            top = canvasY + width;
            right = canvasX + halfSize + 7.5f;
            bottom = canvasY + width + 15;

            ioPaint = pinFillPaint;

        }

        canvas.drawRect(left, top, right, bottom, ioPaint);
        // Restored before the text so the labels are never rotated.
        canvas.restore();
        textPaint.setColor(Color.parseColor("#000000"));
        textPaint.setTextSize(50);
        canvas.drawText("F(x)", canvasX + 5, canvasY + 60, textPaint);

        textPaint.setColor(Color.parseColor("#0066aa"));
        textPaint.setTextSize(18);
        canvas.drawText("Function Generator", canvasX, canvasY - 14, textPaint);
    }

    /**
     * Handles drag touches. Every path returns true.
     */
    @Override
    public boolean onTouchIntercept(MotionEvent event) {
        selected = false;
        outputHighlighted = false;
        inputHighlighted = false;

        float x = event.getX();
        float y = event.getY();

        float surfaceL = canvasX * surface.zoom;
        float surfaceR = (canvasX + width) * surface.zoom;
        float surfaceT = canvasY * surface.zoom;
        float surfaceB = (canvasY + height) * surface.zoom;
        hitMargin = 30 * surface.zoom;

        // The !dragging check sends every event after a drag starts to the move branch, even while
        // the finger is still over the body.
        if (
                x >= surfaceL
                        && x < surfaceR
                        && y >= surfaceT
                        && y < surfaceB
                        && !dragging
        ) {
            surface.panning = true;

            // A drag starts only on ACTION_DOWN and only while the build flag is false.
            if (!RunFragment.buildSucceeded && event.getAction() == MotionEvent.ACTION_DOWN) dragging = true;

            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                dragOriginX = posX * surface.zoom;
                dragOriginY = posY * surface.zoom;
                touchStartRawX = event.getRawX();
                touchStartRawY = event.getRawY();
            }

            // While the build flag is true, touches on the body are consumed with no drag and no
            // bounds update.
            if (RunFragment.buildSucceeded) {
                return true;
            }
        } else if (dragging && !RunFragment.buildSucceeded) {
            surface.panning = true;

            float currentTouchX = event.getRawX();
            float currentTouchY = event.getRawY();
            // The new position is the zoomed origin plus the raw finger movement, rounded and then
            // unscaled by zoom.
            float rawDragX = dragOriginX + currentTouchX - touchStartRawX;
            float rawDragY = dragOriginY + currentTouchY - touchStartRawY;

            // Example: zoom 2, posX 40 gives an origin of 80. A 21 px finger move gives 101, which
            // becomes posX 50.5.
            posX = Math.round(rawDragX);
            posX = posX / surface.zoom;

            posY = Math.round(rawDragY);
            posY = posY / surface.zoom;

            if (event.getAction() == MotionEvent.ACTION_UP) {
                dragging = false;
                selected = false;
                outputHighlighted = false;
                inputHighlighted = false;
            }
        } else {
            // Touches elsewhere while not dragging are consumed without moving the block.
            return true;
        }

        updateBounds();

        return true;
    }

    /**
     * Handles wire bundles for the output pin; getBoolean gives false when "isConnectPinOutput" is
     * absent.
     */
    @Override
    public void onSave(Bundle data) {
        Boolean isConnectPinOutput = data.getBoolean("isConnectPinOutput");
        String action = data.getString("action");
        Integer index;

        if (action.equals("disconnectWirePointerPinOutput")) {
            outputWires.remove(ConnectionHandler.wireManager);
            index = surface.assetWires.indexOf(ConnectionHandler.wireManager);
            // index is an Integer, so this calls remove(Object) and drops the matching wire index
            // by value, not by position.
            connectedPins.remove(index);
        } else if (isConnectPinOutput) {
            // Attaches this block to the pending wire's terminal 2 and records the wire's current
            // index in assetWires.
            ConnectionHandler.wireManager.attachTerminal(this, 2);
            outputWires.add(ConnectionHandler.wireManager);
            connectedPins.add(surface.assetWires.indexOf(ConnectionHandler.wireManager));
        }
    }

    @Override
    public void onRestore(Bundle data) {
        handleAction(data);
    }

    /**
     * Returns a copy, so callers cannot change connectedPins through it.
     */
    public List<Integer> getConnectedPins() {

        return new ArrayList<>(connectedPins);
    }

    /**
     * Runs when the wire at index is deleted: it drops that wire and moves each higher stored
     * index down by one. Example: pins [1, 4, 6] and deleting wire 3 gives [1, 3, 5].
     */
    @Override
    public void onIndexSelected(int index) {
        if (connectedPins.contains(index)) {
            connectedPins.remove((Integer) index);
            outputWires.remove(surface.assetWires.get(index));
        }

        // Loops over a copy so the set calls do not disturb the iteration.
        for (Integer connectedPin : getConnectedPins()) {
            if (connectedPin >= index) {
                connectedPins.set(
                        connectedPins.indexOf(connectedPin),
                        connectedPin - 1
                );
            }
        }
    }

    /**
     * Handles taps. Each rotation checks the 2 * hitMargin band around the pin edge first, so a
     * tap just inside the body near the pin starts a wire instead of opening the menu.
     */
    @Override
    public void onMotion(MotionEvent event) {
        dragging = false;

        float x = event.getX();
        float y = event.getY();

        float surfaceL = canvasX * surface.zoom;
        float surfaceT = canvasY * surface.zoom;
        float surfaceR = (canvasX + width) * surface.zoom;
        float surfaceB = (canvasY + height) * surface.zoom;

        hitMargin = 30 * surface.zoom;

        switch (rotation) {
            case 0:
                if (
                        x >= surfaceL
                                && x < surfaceR
                                && y >= surfaceB - hitMargin
                                && y < surfaceB + hitMargin
                ) {
                    startWireConnect();
                    return;
                } else if (
                        x >= surfaceL
                                && x < surfaceR
                                && y >= surfaceT
                                && y < surfaceB
                ) {
                    openSettingsDialog();
                    return;
                }

                break;
            case 90:
                if (
                        x >= surfaceL - hitMargin
                                && x < surfaceL + hitMargin
                                && y >= surfaceT
                                && y < surfaceB
                ) {
                    startWireConnect();
                    return;
                } else if (
                        x >= surfaceL
                                && x < surfaceR
                                && y >= surfaceT
                                && y < surfaceB
                ) {
                    openSettingsDialog();
                    return;
                }

                break;
            case 180:
                if (
                        x >= surfaceL
                                && x < surfaceR
                                && y >= surfaceT - hitMargin
                                && y < surfaceT + hitMargin
                ) {
                    startWireConnect();
                    return;
                } else if (
                        x >= surfaceL
                                && x < surfaceR
                                && y >= surfaceT
                                && y < surfaceB
                ) {
                    openSettingsDialog();
                    return;
                }

                break;
            case 270:
                if (
                        x >= surfaceR - hitMargin
                                && x < surfaceR + hitMargin
                                && y >= surfaceT
                                && y < surfaceB
                ) {
                    startWireConnect();
                    return;
                } else if (
                        x >= surfaceL
                                && x < surfaceR
                                && y >= surfaceT
                                && y < surfaceB
                ) {
                    openSettingsDialog();
                    return;
                }

                break;
            // Any other rotation value returns without clearing the flags.
            default:
                return;
        }

        // Reached only when the tap missed both the pin band and the body.
        selected = false;
        outputHighlighted = false;
        inputHighlighted = false;
    }

    /**
     * Copies the current state into the block's config: waveForm to code, frequency to speed,
     * dutyCycle to gain, wire indices and rotation.
     */
    @Override
    public void refresh() {
        block.setPosX(posX);
        block.setPosY(posY);
        block.code = waveForm;
        block.speed = (float) frequency;
        block.gain = (float) dutyCycle;
        block.setInputIndices(connectedPins);
        block.setGroup(rotation);
        block.reserveSlot(surface.functionGenerators.indexOf(FunctionGeneratorView.this));

        List<BlockConfig> blocks = RunState.pendingBlocks;
        // Puts the same object back at its own slot. If the block is not in the list, indexOf
        // gives -1 and set throws IndexOutOfBoundsException.
        blocks.set(blocks.indexOf(block), block);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        String typeName = data.getStringExtra("typeName");
        int referenceE = data.getIntExtra("index", -1);

        // Every generator receives the result; only the one whose managerListeners index matches
        // applies it.
        if (typeName.equals("FunctionGenerator") && referenceE == surface.managerListeners.indexOf(surfaceListener)) {
            // The rate arrives as a string and is parsed here, while dutyCycle arrives as a float
            // extra. A rate of 0 or below keeps the current frequency.
            float newFrequency = Float.valueOf(data.getStringExtra("rate"));
            if (newFrequency > 0) frequency = newFrequency;

            // one sine table step: a period split into 256 samples
            sineStepDelay = (long)(1000000000 / 256 / frequency);
            waveForm = data.getStringExtra("waveForm");
            dutyCycle = data.getFloatExtra("dutyCycle", 50);
            period = 1000000000 / frequency;


            // Example: 1000 Hz at 25% gives period 1,000,000 ns, highTime 250,000 ns and lowTime
            // 750,000 ns.
            highTime =        (float) (period * (dutyCycle / 100.0));
            lowTime = period - highTime;

            if (waveForm.equals("Sawtooth")) {
                voltageStep = 5f / (int) (period * 0.0001);
                stepCount = (int) (period * 0.0001);
            } else if (waveForm.equals("Triangle")) {
                period = period / 2;
                voltageStep = 5f / (int) (period * 0.0002);
                stepCount = (int) (period * 0.0002);
            }
        }
    }

    /**
     * Stores the pin point in the inherited maxXAlt and maxY; it is called after every move,
     * rotation and selection change.
     */
    public void updateBounds() {
        Point point = getPinPoint(rotation);
        maxXAlt = point.x;
        maxY = point.y;
    }

    /**
     * Stops and joins the worker; after that worker is null, so further calls return at once.
     */
    public void stopWorker() {
        if (worker == null) return;

        running = false;

        // keep waiting until the worker thread has been joined
        while (true) {
            try {
                // join() returns once the worker has ended. The loop only repeats when the join is
                // interrupted.
                worker.join();

                worker = null;

                break;
            } catch (Exception e) {

            }
        }
    }

    /**
     * Idles while the build flag is false. Inside the inner loop, each pass writes one full square
     * cycle or ramp, or a single sine sample, and then checks running, so stopWorker waits at most
     * for the current pass to finish.
     */
    @Override
    public void run() {
        // A single Bundle is reused for every write; only its "voltage" entry changes between
        // writes.
        Bundle data = new Bundle();
        data.putString("type", "ACTIVE");
        int sineIndex = 0;

        while (running) {
            Thread.yield();

            while (RunFragment.buildSucceeded) {
                if (waveForm.equals("Square")) {
                    for (WireView wireView : getOutputWires()) {
                        data.putFloat("voltage", (float) 5);
                        wireView.setData(data);
                    }
                    // Holds 5 V for highTime and then 0 V for lowTime, in nanoseconds.
                    new SpinWaiter().busyWaitNanos((long) highTime);
                    for (WireView wireView : getOutputWires()) {
                        data.putFloat("voltage", (float) 0);
                        wireView.setData(data);
                    }
                    new SpinWaiter().busyWaitNanos((long) lowTime);
                }

                // Writes stepCount values from 0 upward; at 100 Hz the last value written is 4.995
                // V before the ramp resets.
                if (waveForm.equals("Sawtooth")) {
                    for (int i = 0; i < stepCount; i++) {
                        for (WireView wireView : getOutputWires()) {
                            data.putFloat("voltage", currentVoltage);
                            wireView.setData(data);
                        }
                        currentVoltage += voltageStep;
                        new SpinWaiter().busyWaitNanos(10000);
                    }
                    currentVoltage = 0; // reset voltage back to 0
                } else if (waveForm.equals("Sine")) {

                    for (WireView wireView : getOutputWires()) {
                        data.putFloat("voltage", WaveTable.values[sineIndex]);
                        wireView.setData(data);
                    }
                    // Wraps after the 256th sample, so the 256 entries of WaveTable.values repeat
                    // in order.
                    sineIndex++;
                    if (sineIndex >= 256) sineIndex = 0;
                    new SpinWaiter().busyWaitNanos(sineStepDelay);
                }
                // Climbs for stepCount steps and then descends for the same number, each held
                // 5,000 ns: at 100 Hz, 0 to 5 V and back over about 10 ms.
                if (waveForm.equals("Triangle")) {
                    for (int i = 0; i < stepCount; i++) {
                        for (WireView wireView : getOutputWires()) {
                            data.putFloat("voltage", currentVoltage);
                            wireView.setData(data);
                        }
                        currentVoltage += voltageStep;
                        new SpinWaiter().busyWaitNanos(5000);
                    }
                    for (int i = 0; i < stepCount; i++) {
                        for (WireView wireView : getOutputWires()) {
                            data.putFloat("voltage", currentVoltage);
                            wireView.setData(data);
                        }
                        currentVoltage -= voltageStep;
                        new SpinWaiter().busyWaitNanos(5000);
                    }
                    currentVoltage = 0; // reset voltage back to 0
                }

                // Lets stopWorker end the inner loop even while the build flag is still true.
                if (!running) break;
            }
        }
    }
}
