/*
 * Puts a gain block on a RunSurface that users drag, wire and configure before a build, and that
 * computes a voltage once the build succeeds. onTouchIntercept moves the block, and onMotion picks
 * a pin or the body depending on rotation. A picked pin starts a wire through ConnectionHandler's
 * static pending slots, and the body opens a menu whose result goes to handleAction. Each wire is
 * tracked twice: as an object in the inherited input and output wire lists, and as its position in
 * surface.assetWires in the index lists, which onSave and onIndexSelected keep in step. A
 * background thread multiplies the lowest input voltage by gain and writes the result to every
 * output wire, and refresh copies the block's state into its BlockConfig in
 * RunState.pendingBlocks.
 */
package com.example.fastindustrialdevelopment.SimulationPart.synoptic;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Bundle;
import android.view.MotionEvent;

import app.callbacks.BundleListener;
import app.callbacks.MotionListener;
import app.callbacks.StateRestorer;
import app.callbacks.StateSaver;
import app.callbacks.TouchFilter;

import com.example.fastindustrialdevelopment.IOBlockPart.DialogView.ObjectMenuDialog;
import com.example.fastindustrialdevelopment.IOBlockPart.block.BlockConfig;
import com.example.fastindustrialdevelopment.IOBlockPart.block.Refreshable;
import com.example.fastindustrialdevelopment.IOBlockPart.callbacks.IndexCallback;
import com.example.fastindustrialdevelopment.SimulationPart.ActivityResultListener;
import com.example.fastindustrialdevelopment.SimulationPart.ConnectionHandler;
import com.example.fastindustrialdevelopment.SimulationPart.RunFragment;
import com.example.fastindustrialdevelopment.SimulationPart.RunSurface;
import com.example.fastindustrialdevelopment.SimulationPart.RuningObjet.Manager.AmplifierManageDialog;
import com.example.fastindustrialdevelopment.SimulationPart.RuningObjet.Manager.SyLEDViewManageActivity;
import com.example.fastindustrialdevelopment.SimulationPart.registry.RunState;
import com.example.fastindustrialdevelopment.Util.IntentCallback;
import com.example.fastindustrialdevelopment.Util.ScreenOrientationHelper;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * The block registers itself on the surface through several interface-typed fields that all hold
 * this, and removes those same references when it is deleted.
 */
public final class Amplifier extends CircuitComponent implements Runnable, TouchFilter, ActivityResultListener, MotionListener, StateRestorer, StateSaver, Refreshable, IndexCallback {

    /**
     * Unzoomed surface coordinates without the pan offset; draw adds halfWidth to x and adds the
     * surface offsets.
     */
    public float posX, posY;
    private Paint outlinePaint, inputPinPaint, outputPinPaint, fillPaint, pinPaint, labelPaint, borderPaint;
    /**
     * Screen origin of the symbol, set in draw, so hit tests use the position from the last frame
     * drawn.
     */
    private float left, top;
    /**
     * Reach of each pin's tap zone on either side of an edge: 20 scaled by zoom, so 40 at zoom 2.
     */
    private float pinHitSize;
    /**
     * width is also the symbol's height in draw and the anchor maths; height is used only in the
     * touch hit box.
     */
    private float width = 100;
    private float height = 115f;
    private boolean dragging;
    /**
     * Raw screen position at ACTION_DOWN, paired with the zoomed block position at that moment, as
     * the base of a drag.
     */
    private float touchStartX, touchStartY;
    private float dragOriginX, dragOriginY;
    private Bitmap symbolBitmap;
    private boolean menuOpen = false;
    private Context context;

    /**
     * Multiplier applied to the lowest input voltage; defaults to 11000.
     */
    public float gain;
    /**
     * Takes the values 0, 90, 180 and 270, which the rotate action cycles through.
     */
    public int rotation;
    private boolean inputActive, outputActive;
    private int idleColor, activeColor;
    /**
     * Cleared on the UI thread at delete and read by the worker loop; volatile makes that write
     * visible to the worker.
     */
    private volatile boolean running;
    private BundleListener controller;
    /**
     * Written by the worker thread and read by draw for the IN and OUT readouts.
     */
    private float inVoltage = 0f;
    private float outVoltage = 0f;
    /**
     * Positions of the connected wires in surface.assetWires.
     */
    public List<Integer> inputWireIndices, outputWireIndices;
    /**
     * Computed once from the initial width of 100, so it stays 50.
     */
    private float halfWidth = width / 2;
    private Thread worker;
    public String label;
    public RunSurface surface;
    private BlockConfig model;
    /**
     * These fields all hold this; delete removes the same references from the lists it was added
     * to.
     */
    public TouchFilter activityHandler;
    public MotionListener connectionHandler;
    public StateSaver actionHandler;
    private final ActivityResultListener wireSink;
    private final Refreshable pinValueListener;
    private final IndexCallback pinObserver;

    /**
     * The amplifiers list is filled before indexOf is read, so the first block gets index 0 and
     * the label Amplifier0. The worker thread starts only after every field and registration is
     * set.
     */
    public Amplifier(RunSurface surface) {
        this.inputWireIndices = new ArrayList<>();
        this.outputWireIndices = new ArrayList<>();
        this.gain = 11000;
        this.rotation = 270;
        this.running = true;

        // Must come before initPaints, which loads the symbol bitmap through this context.
        this.context = surface.getContext();
        initPaints();
        this.surface = surface;
        this.idleColor = Color.GRAY;
        this.activeColor = Color.parseColor("#0066aa");
        activityHandler = this;
        connectionHandler = this;
        actionHandler = this;
        wireSink = this;
        controller = ConnectionHandler.connectionListener;
        pinObserver = this;
        pinValueListener = this;
        this.surface.managerListeners.add(this);
        this.surface.touchBlocks.add(activityHandler);
        this.surface.clickBlocks.add(connectionHandler);
        this.surface.amplifiers.add(this);
        RunSurface.logAssetWireDeleteListeners.add(this);
        // The model records the index the block got in amplifiers and the position at creation,
        // which is 0, 0.
        this.model = new BlockConfig("AmplifierView", surface.amplifiers.indexOf(this), posY, posX, outputWireIndices, inputWireIndices, rotation);
        RunState.pendingBlocks.add(model);
        RunState.components.add(this);

        this.label = "Amplifier" + surface.amplifiers.indexOf(this);
        worker = new Thread(this);
        worker.start();
    }

    /**
     * Pin and fill colours stay unset here because draw picks them on every frame.
     */
    private void initPaints() {
        this.outlinePaint = new Paint();
        outlinePaint.setColor(Color.BLACK);
        outlinePaint.setAntiAlias(true);
        outlinePaint.setStrokeWidth(3);
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setStrokeJoin(Paint.Join.ROUND);
        outlinePaint.setStrokeCap(Paint.Cap.ROUND);

        this.borderPaint = new Paint();
        borderPaint.setColor(Color.parseColor("#006699"));
        borderPaint.setAntiAlias(true);
        borderPaint.setStrokeWidth(6);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeJoin(Paint.Join.ROUND);
        borderPaint.setStrokeCap(Paint.Cap.ROUND);

        this.fillPaint = new Paint();
        this.outputPinPaint = new Paint();
        this.inputPinPaint = new Paint();

        this.pinPaint = new Paint();
        pinPaint.setColor(Color.parseColor("#cccccc"));
        pinPaint.setAntiAlias(true);
        pinPaint.setStrokeWidth(6);
        pinPaint.setStyle(Paint.Style.FILL);
        pinPaint.setStrokeJoin(Paint.Join.ROUND);
        pinPaint.setStrokeCap(Paint.Cap.ROUND);

        this.labelPaint = new Paint();
        pinPaint.setAntiAlias(true);
        pinPaint.setStrokeJoin(Paint.Join.ROUND);
        pinPaint.setStrokeCap(Paint.Cap.ROUND);
        labelPaint.setColor(Color.parseColor("#0066aa"));
        labelPaint.setTextSize(12);

        // Scaled to 100 by 100 to match width, so the pin rectangles in draw sit on the symbol's
        // edges.
        symbolBitmap = BitmapFactory.decodeResource(context.getResources(), com.grafcetstudio.R.drawable.gain);
        int desiredWidth = 100;
        int desiredHeight = 100;
        symbolBitmap = Bitmap.createScaledBitmap(symbolBitmap, desiredWidth, desiredHeight, true);
    }

    /**
     * The canvas turns around the centre of the 100 px symbol. Example: posX 10 and offsetX 5 give
     * left 65 and a pivot x of 115.
     */
    public void draw(Canvas canvas) {
        this.left = (posX + halfWidth) + surface.offsetX;
        this.top = posY + surface.offsetY;


        canvas.save();
        canvas.rotate(rotation, left + halfWidth, top + halfWidth);

        canvas.drawBitmap(symbolBitmap, left, top, outlinePaint);

        // While the menu is open, the pins keep the colours they had before and only the fill
        // colour changes.
        if (!menuOpen) {
            inputPinPaint.setColor(inputActive ? activeColor : idleColor);
            outputPinPaint.setColor(outputActive ? activeColor : idleColor);
            fillPaint.setColor(idleColor);
        } else {
            fillPaint.setColor(Color.parseColor("#006699"));
        }

        // Input pin above the symbol, output pin below it
        canvas.drawRect((left + halfWidth) - 7.5f, top - 15, (left + halfWidth) + 7.5f, top, inputPinPaint);
        canvas.drawRect((left + halfWidth) - 7.5f, top + width, (left + halfWidth)+7.5f, top + width + 15, outputPinPaint);

        // Restored before the text, so labels stay upright whatever the rotation.
        canvas.restore();

        // Voltage readouts appear only after a successful build.
        if (RunFragment.buildSucceeded) {
            labelPaint.setColor(Color.RED);
            labelPaint.setTextSize(14);
            canvas.drawText("IN:" + inVoltage, left, top - 20, labelPaint);
            canvas.drawText("OUT:" + outVoltage, left, top, labelPaint);
        }

        // Reset because the readout branch above changes the colour and size.
        labelPaint.setColor(Color.parseColor("#0066aa"));
        labelPaint.setTextSize(14);
        canvas.drawText(label, left, top + width, labelPaint);
    }

    /**
     * Clears every highlight on each event. The hit box is in zoomed pixels: left 65, top 40 and
     * zoom 2 give x 130 to 330 and y 80 to 310. The method always returns true.
     */
    @Override
    public boolean onTouchIntercept(MotionEvent event) {
        menuOpen = false;
        outputActive = false;
        inputActive = false;

        float x = event.getX();
        float y = event.getY();
        float hitLeft = left * surface.zoom;
        float hitTop = top * surface.zoom;
        float hitRight = (left + width) * surface.zoom;
        float hitBottom = (top + height) * surface.zoom;
        pinHitSize = 20 * surface.zoom;
        // While a drag is under way this test fails even inside the box, so every later event goes
        // to the drag branch.
        if (x >= hitLeft && x < hitRight && y >= hitTop && y < hitBottom && !dragging) {
            surface.panning = true;
            // A drag can begin only on ACTION_DOWN and only before a build.
            if (!RunFragment.buildSucceeded && event.getAction() == MotionEvent.ACTION_DOWN)
                dragging = true;

            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                dragOriginX = posX * surface.zoom;
                dragOriginY = posY * surface.zoom;
                touchStartX = event.getRawX();
                touchStartY = event.getRawY();
            }
            // After a build, a touch on the body is taken but the block does not move.
            if (RunFragment.buildSucceeded)
                return true;
        } else {
            // A touch outside the block is ignored unless that touch started a drag.
            if (!dragging || RunFragment.buildSucceeded)
                return true;
            surface.panning = true;
            final float x2 = event.getRawX();
            final float y2 = event.getRawY();
            // Drag maths in zoomed pixels. Example: zoom 2 and posX 100 give an origin of 200. A
            // 41 px raw move gives dX 241, so posX becomes 241 / 2 = 120.5.
            final int dX = Math.round(dragOriginX + x2 - touchStartX);
            final int dY = Math.round(dragOriginY + y2 - touchStartY);
            posX = dX / surface.zoom;
            posY = dY / surface.zoom;

            // ACTION_UP ends the drag. The block keeps the position computed from this last event.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                dragging = false;
                inputActive = false;
                outputActive = false;
                menuOpen = false;
            }
        }
        // Moves the wire anchor points with the block.
        updatePoints();
        return true;
    }

    @Override
    public void onMotion(MotionEvent event) {
        dragging = false;
        float x = event.getX();
        float y = event.getY();
        float hitLeft = left * surface.zoom;
        float hitTop = top * surface.zoom;
        float hitRight = (left + width) * surface.zoom;
        float hitBottom = (top + height) * surface.zoom;
        pinHitSize = 20 * surface.zoom;

        switch (rotation) {
            case 0:
                // At 0 degrees the output sits on the bottom edge and the input on the top edge.
                // The input band reaches 50 px further into the body.
                if (x >= hitLeft && x < hitRight && y >= hitBottom - pinHitSize && y < hitBottom + pinHitSize) beginOutputConnection();
                else if (x >= hitLeft && x < hitRight && y >= hitTop - pinHitSize && y < (hitTop + pinHitSize + 50)) beginInputConnection();
                else if (x >= hitLeft && x < hitRight && y >= hitTop && y < hitBottom) openMenu();
                else {
                    menuOpen = false;
                    inputActive = false;
                    outputActive = false;
                }
                break;
            case 90:
                // At 90 degrees the output is on the left edge and the input on the right. Adding
                // 50 to y lets the input zone start 50 px above the box.
                if (x >= hitLeft - pinHitSize && x < hitLeft + pinHitSize && y >= hitTop && y < hitBottom) beginOutputConnection();
                else if (x >= hitRight - pinHitSize && x < hitRight + pinHitSize && y + 50 >= hitTop && y < hitBottom) beginInputConnection();
                else if (x >= hitLeft && x < hitRight && y >= hitTop && y < hitBottom) openMenu();
                else {
                    menuOpen = false;
                    inputActive = false;
                    outputActive = false;
                }
                break;
            case 180:
                // At 180 degrees the pins swap ends: the output is on top and the input at the
                // bottom.
                if (x >= hitLeft && x < hitRight && y >= hitTop - pinHitSize && y < hitTop + pinHitSize) beginOutputConnection();
                else if (x >= hitLeft && x < hitRight && y >= hitBottom - pinHitSize && y < (hitBottom + pinHitSize + 50)) beginInputConnection();
                else if (x >= hitLeft && x < hitRight && y >= hitTop && y < hitBottom) openMenu();
                else {
                    menuOpen = false;
                    inputActive = false;
                    outputActive = false;
                }
                break;
            case 270:
                // At 270 degrees the output is on the right edge and the input on the left.
                if (x >= hitRight - pinHitSize && x < hitRight + pinHitSize && y >= hitTop && y < hitBottom) beginOutputConnection();
                else if (x >= hitLeft - pinHitSize && x < hitLeft + pinHitSize && y + 50f >= hitTop && y < hitBottom) beginInputConnection();
                else if (x >= hitLeft && x < hitRight && y >= hitTop && y < hitBottom) openMenu();
                else {
                    menuOpen = false;
                    inputActive = false;
                    outputActive = false;
                }
                break;
        }
    }

    /**
     * The first pin tapped takes pendingFirst with normalDirection true, and the next takes
     * pendingSecond with false. The bundle gives the pin's anchor in unzoomed surface coordinates.
     */
    private void beginInputConnection() {
        if (!RunFragment.buildSucceeded) {
            menuOpen = false;
            outputActive = false;
            inputActive = true;
            Bundle b = new Bundle();
            b.putString("action", "connect");
            b.putBoolean("isConnectPinInput", true);
            if (ConnectionHandler.pendingFirst == null) {
                b.putBoolean("normalDirection", true);
                ConnectionHandler.pendingFirst = actionHandler;
            } else {
                b.putBoolean("normalDirection", false);
                ConnectionHandler.pendingSecond = actionHandler;
            }
            Point pos = getInputPoint(rotation);
            b.putFloat("x", pos.x);
            b.putFloat("y", pos.y);
            controller.onBundle(b);
            updatePoints();
        }
    }

    private void beginOutputConnection() {
        if (!RunFragment.buildSucceeded) {
            menuOpen = false;
            inputActive = false;
            outputActive = true;
            Bundle b = new Bundle();
            b.putString("action", "connect");
            b.putBoolean("isConnectPinOutput", true);
            if (ConnectionHandler.pendingFirst == null) {
                b.putBoolean("normalDirection", true);
                ConnectionHandler.pendingFirst = actionHandler;
            } else {
                b.putBoolean("normalDirection", false);
                ConnectionHandler.pendingSecond = actionHandler;
            }
            Point pos = getOutputPoint(rotation);
            b.putFloat("x", pos.x);
            b.putFloat("y", pos.y);
            controller.onBundle(b);
            updatePoints();
        }
    }

    /**
     * The menu opens just below the symbol, in zoomed coordinates, since top + 100 is the symbol's
     * bottom edge. Its choice comes back to handleAction.
     */
    private void openMenu() {
        if (!RunFragment.buildSucceeded) {
            new ObjectMenuDialog(context, surface, left * surface.zoom, (top + 100) * surface.zoom, new StateRestorer() {
                @Override
                public void onRestore(Bundle b) {
                    surface.panning = false;
                    handleAction(b);
                    ScreenOrientationHelper.hideSystemUi(surface.activity);
                }
            });
            // Marks the pending tap on the surface as handled.
            surface.tapPending = false;
            menuOpen = true;
            inputActive = false;
            outputActive = false;
            updatePoints();
        }
    }

    /**
     * Runs the menu choice: delete, manage or rotate. Any other action only clears the highlights.
     */
    private void handleAction(Bundle b) {
        menuOpen = false;
        outputActive = false;
        inputActive = false;
        String action = b.getString("action");
        if (action.equals("delete")) {
            // Ends the worker loop after its current pass. The thread is never joined.
            running = false;
            // The index is read before the block leaves amplifiers, so the message shows the
            // position the block had.
            Snackbar.make(surface, "Amplifier" + surface.amplifiers.indexOf(this) + " deleted", Snackbar.LENGTH_SHORT).setAction("Action", null).show();
            Bundle bundleDelete = new Bundle();
            bundleDelete.putString("action", "delete");
            controller.onBundle(bundleDelete);
            // Each removal uses the reference that was registered for that list.
            RunSurface.logAssetWireDeleteListeners.remove(pinObserver);
            this.surface.touchBlocks.remove(activityHandler);
            this.surface.clickBlocks.remove(connectionHandler);
            this.surface.managerListeners.remove(wireSink);
            RunState.components.remove(pinValueListener);

            for(WireView wireView:getInputWires()){
                this.surface.removeAssetWire(wireView);
            }
            for(WireView wireView:getOutputWires())
            {
                this.surface.removeAssetWire(wireView);
            }



            // Drops the thread reference. The thread stops by itself because running is now false.
            worker = null;
            RunState.pendingBlocks.remove(model);
            // Blocks after this one in amplifiers move down one index, which changes what later
            // refresh calls pass to reserveSlot.
            surface.amplifiers.remove(this);
        } else if (action.equals("manage")) {
            // The index sent is this block's place in managerListeners, the value onActivityResult
            // checks.
            surface.onReset();
            Intent sylEDViewManage = new Intent(surface.activity, SyLEDViewManageActivity.class);
            sylEDViewManage.putExtra("index", surface.managerListeners.indexOf(wireSink));
            sylEDViewManage.putExtra("typeName", "AmplifierView");
            sylEDViewManage.putExtra("name", label);
            sylEDViewManage.putExtra("gain", gain);
            new AmplifierManageDialog(context, sylEDViewManage, new IntentCallback() {
                @Override
                public void onIntent(Intent result) {
                    ScreenOrientationHelper.hideSystemUi(surface.activity);
                    label = result.getStringExtra("name");
                    // If the dialog returns no gain, the gain becomes 0.
                    gain = result.getFloatExtra("gain", 0f);
                }
            });
        } else if (action.equals("rotate")) {
            // Steps through the four rotations: 270 + 90 = 360 is above 270, so it wraps to 0.
            rotation += 90;
            if (rotation > 270) {
                rotation = 0;
            }
            updatePoints();
        }
    }

    /**
     * getBoolean gives false for a missing key. The input and output pins are handled separately,
     * and for each pin a disconnect action is checked before the connect flag.
     */
    @Override
    public void onSave(Bundle bundle) {
        Boolean isInput = bundle.getBoolean("isConnectPinInput");
        Boolean isOutput = bundle.getBoolean("isConnectPinOutput");
        String action = bundle.getString("action");
        Integer index;
        if (action.equals("disconnectWirePointerPinInput")) {
            // ConnectionHandler.wireManager is the wire being connected or disconnected.
            inputWires.remove(ConnectionHandler.wireManager);
            index = surface.assetWires.indexOf(ConnectionHandler.wireManager);
            // index is an Integer, so remove(Object) drops the entry with that value rather than
            // the one at that position. Example: [3, 5] with the wire at 5 leaves [3].
            inputWireIndices.remove(index);
        } else if (isInput) {
            // Terminal 1 marks the input side and terminal 2 the output side.
            ConnectionHandler.wireManager.attachTerminal(this, 1);
            inputWires.add(ConnectionHandler.wireManager);
            inputWireIndices.add(surface.assetWires.indexOf(ConnectionHandler.wireManager));

        }

        if (action.equals("disconnectWirePointerPinOutput")) {
            outputWires.remove(ConnectionHandler.wireManager);
            index = surface.assetWires.indexOf(ConnectionHandler.wireManager);
            outputWireIndices.remove(index);
        } else if (isOutput) {
            ConnectionHandler.wireManager.attachTerminal(this, 2);
            outputWires.add(ConnectionHandler.wireManager);
            outputWireIndices.add(surface.assetWires.indexOf(ConnectionHandler.wireManager));
        }
    }

    @Override
    public void onRestore(Bundle bundle) {
        handleAction(bundle);
    }

    /**
     * Called for each deleted wire, because the constructor registers this block in
     * logAssetWireDeleteListeners. method is that wire's position in assetWires. Example: method 4
     * and input indices [2, 4, 7] give [2, 7], then [2, 6].
     */
    @Override
    public void onIndexSelected(int method) {
        // Boxed so that remove below matches by value instead of by position.
        Integer integer = Integer.valueOf(method);

        if (inputWireIndices.contains(integer)){
            inputWireIndices.remove(integer);
            // The wire object is looked up by its position, so this relies on assetWires still
            // holding it at method.
            inputWires.remove(surface.assetWires.get(method));
        }

        // Shift the remaining indices down past the removed wire
        for(int k=0;k<inputWireIndices.size();k++)
        {
            Integer i=inputWireIndices.get(k);
            if(i.compareTo(Integer.valueOf(method))>=0)
            {
                // Each entry is updated at its own position, so equal values never collide.
                inputWireIndices.set(k,i-1);
            }
        }

        if (outputWireIndices.contains(integer)){
            outputWireIndices.remove(integer);
            outputWires.remove(surface.assetWires.get(method));
        }

        for(int k=0;k<outputWireIndices.size();k++)
        {
            Integer i=outputWireIndices.get(k);
            if(i.compareTo(Integer.valueOf(method))>=0)
            {
                outputWireIndices.set(k,i-1);
            }
        }
    }

    /**
     * Copies the current position, label, gain, wire indices and rotation into the model, then
     * writes it back into its own slot in RunState.pendingBlocks.
     */
    @Override
    public void refresh() {
        model.setPosX(posX);
        model.setPosY(posY);
        model.setDelimiter(label);
        model.setOffsetX(gain);
        model.setOutputIndices(inputWireIndices);
        model.setInputIndices(outputWireIndices);
        model.setGroup(rotation);
        // Uses the current index in amplifiers, which can differ from the one at construction
        // after other blocks are deleted.
        model.reserveSlot(surface.amplifiers.indexOf(this));
        RunState.pendingBlocks.set(RunState.pendingBlocks.indexOf(model), model);
    }

    /**
     * Applies a result only if its type and managerListeners index match this block. Here a
     * missing gain defaults to 50.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent result) {
        String n = result.getStringExtra("typeName");
        int i = result.getIntExtra("index", -1);
        if (n.equals("AmplifierView") && i == surface.managerListeners.indexOf(wireSink)) {
            label = result.getStringExtra("name");
            gain = result.getFloatExtra("gain", 50);
        }
    }

    /**
     * Loops with only Thread.yield between passes and does work only after a build. Example:
     * inputs 0.5 and 0.2 with gain 10 give IN 0.2 and OUT 2.0.
     */
    @Override
    public void run() {
        while (running) {
            if (RunFragment.buildSucceeded) {
                // The output is the lowest input voltage times the gain
                List<Float> inputValues = new ArrayList<>();
                try {
                    for (WireView wire : getInputWires()) {
                        // A wire whose data has no voltage counts as 0.
                        inputValues.add(wire.getData().getFloat("voltage", 0f));
                    }
                    // With no input wires, min throws NoSuchElementException and the input is
                    // taken as 0.
                    inVoltage = Collections.min(inputValues);
                } catch (ClassCastException | NoSuchElementException e) {
                    inVoltage = 0f;
                }

                outVoltage = inVoltage * gain;
                // One new bundle per pass is shared by every output wire.
                Bundle b = new Bundle();
                b.putFloat("voltage", outVoltage);
                for (WireView w : getOutputWires()) {
                    w.setData(b);
                }
            }
            Thread.yield();
        }
    }

    /**
     * Anchor points in unzoomed coordinates; the symbol's centre is posX + 100, posY + 50. At 0
     * degrees with posX 10 and posY 20, output is (110, 120) and input (110, 20). Any other
     * rotation value keeps the 0-degree points. The int cast drops fractions: 120.5 becomes 120.
     */
    private Point getOutputPoint(int rotation) {
        float x = posX + width;
        float y = posY + width;
        switch (rotation) {
            // At 90 degrees the output moves to the left edge at mid-height, matching the zone
            // onMotion tests.
            case 90:
                x -= halfWidth;
                y -= halfWidth;
                break;
            case 180:
                y -= width;
                break;
            case 270:
                x += halfWidth;
                y -= halfWidth;
                break;
        }
        return new Point((int) x, (int) y);
    }

    /**
     * Mirrors getOutputPoint. At 90 degrees the input lands at (posX + 150, posY + 50), the right
     * edge.
     */
    private Point getInputPoint(int rotation) {
        float x = posX + width;
        float y = posY;
        switch (rotation) {
            case 90:
                x += halfWidth;
                y += halfWidth;
                break;
            case 180:
                y += width;
                break;
            case 270:
                x -= halfWidth;
                y += halfWidth;
                break;
        }
        return new Point((int) x, (int) y);
    }

    /**
     * Copies the input anchor into the first pair of inherited coordinates and the output anchor
     * into the second. The touch handlers call it after each move or rotation.
     */
    public void updatePoints() {
        Point input = getInputPoint(rotation);
        this.maxX = input.x;
        this.minY = input.y;

        Point output = getOutputPoint(rotation);
        this.maxXAlt = output.x;
        this.maxY = output.y;
    }

    /**
     * Returns copies, so callers cannot change the block's index lists.
     */
    public List<Integer> getInputWires2() {
        return new ArrayList<>(inputWireIndices);
    }

    public List<Integer> getOutputWires2() {
        return new ArrayList<>(outputWireIndices);
    }
}
