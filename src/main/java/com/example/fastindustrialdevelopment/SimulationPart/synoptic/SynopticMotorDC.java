/*
 * Draws and edits a DC motor block on the simulation surface: a circle holding a propeller bitmap,
 * with an input pin on one side and an output pin on the other, turned by a rotation of 0, 90, 180
 * or 270 degrees. The constructor registers the object with the surface's touch, click, manager
 * and wire-delete lists and with RunState, and the delete action removes it from each of them.
 * While no build has succeeded, onTouchIntercept drags the block, and onMotion sends a tap either
 * to a pin or to the object menu; a pin tap starts a wire through a bundle sent to
 * ConnectionHandler's listener, and onSave records the wire that comes back. Once a build has
 * succeeded, dragging, pin taps and the menu stop, and draw spins the propeller by the voltage
 * difference between the input and output wires. refresh copies position, label, colour, wire
 * indices and rotation into the BlockConfig kept in RunState.pendingBlocks.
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
import com.example.fastindustrialdevelopment.SimulationPart.registry.RunState;
import com.example.fastindustrialdevelopment.Util.ScreenOrientationHelper;
import com.google.android.material.snackbar.Snackbar;
import com.grafcetstudio.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.NoSuchElementException;

public final class SynopticMotorDC extends CircuitComponent implements TouchFilter, ActivityResultListener, MotionListener, StateRestorer, StateSaver, Refreshable, IndexCallback {

    /**
     * posX and posY are the block's position in surface units without the pan offset; draw adds
     * offsetX/offsetY and a halfSize shift in x, and the pin points are computed from them.
     */
    public float posX, posY;
    /**
     * Drag snapshot taken on ACTION_DOWN: the start position multiplied by zoom and the raw screen
     * touch point, so each later move can be measured as a raw-pixel delta.
     */
    private float startPosX, startPosY;
    private float touchStartX, touchStartY;
    /**
     * Last drawn position, written only by draw; the hit tests in onTouchIntercept and onMotion
     * and the menu placement all use where the block was last painted.
     */
    private float screenX, screenY;

    private Bitmap propellerBitmap;

    private int unconnectedColor, connectedColor;
    private boolean dragging;
    private float hitMargin;

    /**
     * height (215) only sets the touch box; the circle, pins and pin points all use width (200)
     * and halfSize (100).
     */
    private float width, height, halfSize;
    /**
     * Lowest voltages read from the input and output wires during a run; they keep their last
     * value when a frame's read fails.
     */
    private float inputVoltage, minOutputVoltage;
    /**
     * rotation is the block orientation in degrees, stepped 0, 90, 180, 270 by the rotate action
     * and starting at 180; spinAngle is the propeller angle, an int kept within ±360.
     */
    public int rotation, spinAngle;

    /**
     * input1Active and input2Active mark the pin being connected so draw colours it; hovered marks
     * that the object menu is open and switches draw to the highlight style.
     */
    private boolean input1Active, input2Active;
    public  String label, color;
    private boolean hovered;
    private Context context;
    public RunSurface surface;
    /**
     * Positions in surface.assetWires of the wires on the output and input pins, added in onSave
     * and shifted down in onIndexSelected when an earlier wire goes.
     */
    public List<Integer> outputIndices, inputIndices;

    private Paint bitmapPaint, strokePaint, circlePaint, labelPaint,
            highlightPaint, activePaint, pin1Paint, pin2Paint;

    /**
     * resultHandler, dialogHandler, connectHandler and the final listener fields all hold this
     * object; the same references register it and later unregister it, so each remove finds the
     * entry that was added.
     */
    public TouchFilter resultHandler;

    private final IndexCallback wireListener;
    private final Refreshable pinListener;
    private final ActivityResultListener pinHandler;
    private BlockConfig blockModel;

    public MotionListener dialogHandler;
    public StateSaver connectHandler;

    /**
     * ConnectionHandler's listener, captured once at construction; connect and delete bundles go
     * to it.
     */
    private BundleListener commandSender;

    public SynopticMotorDC(RunSurface surface) {

        this.color = "#ff2222";
        this.width = 200;
        this.height = 215;
        this.hovered = false;
        this.inputVoltage = 0;
        this.minOutputVoltage = 0;

        this.outputIndices = new ArrayList<>();
        this.inputIndices = new ArrayList<>();

        this.rotation = 180;
        this.spinAngle = 180;
        this.halfSize = width / 2;

        // context must be set before initPaints, which decodes the propeller bitmap from its
        // resources.
        this.context = surface.getContext();
        initPaints();

        this.surface = surface;

        this.unconnectedColor = Color.GRAY;
        this.connectedColor = Color.parseColor("#0066aa");
        this.resultHandler = this;
        this.dialogHandler = this;
        this.connectHandler = this;
        this.pinHandler = this;

        this.commandSender = ConnectionHandler.connectionListener;
        this.wireListener = this;
        this.pinListener = this;

        this.surface.managerListeners.add(this);
        this.surface.touchBlocks.add(this.resultHandler);
        this.surface.clickBlocks.add(this.dialogHandler);
        this.surface.synopticMotorDCs.add(this);
        RunSurface.logAssetWireDeleteListeners.add(this);

        // indexOf runs after the add above, so the motor's index is its position in
        // synopticMotorDCs, e.g. 0 for the first one; posX and posY are still 0 here and refresh
        // writes the current values into blockModel.
        this.blockModel = new BlockConfig("SynopticMotorDCView", surface.synopticMotorDCs.indexOf(this), posY, posX, null, inputIndices, rotation);
        RunState.pendingBlocks.add(blockModel);
        RunState.components.add(this);

        this.color = "#ff2222";
        this.label = "SY MOTOR DC " + surface.synopticMotorDCs.indexOf(this);
    }

    /**
     * Starts a wire at the input pin unless a build has succeeded. If
     * ConnectionHandler.pendingFirst is empty, this pin becomes the wire's first end with
     * normalDirection true; if a first end is already pending, it fills pendingSecond with
     * normalDirection false. The bundle carries the pin point from getInputPinPoint and the
     * isConnectPinInput flag, the same key onSave checks.
     */
    private void startInputConnection() {
        if(!RunFragment.buildSucceeded)
        {
            hovered = false;
            input2Active = false;
            input1Active = true;

            Bundle bundle = new Bundle();
            bundle.putString("action", "connect");
            bundle.putBoolean("isConnectPinInput", true);

            if (ConnectionHandler.pendingFirst == null) {
                bundle.putBoolean("normalDirection", true);
                ConnectionHandler.pendingFirst = connectHandler;
            } else {
                bundle.putBoolean("normalDirection", false);
                ConnectionHandler.pendingSecond = connectHandler;
            }

            Point connectionPoint = getInputPinPoint(rotation);
            bundle.putFloat("x", connectionPoint.x);
            bundle.putFloat("y", connectionPoint.y);
            commandSender.onBundle(bundle);
            updatePinPoints();
        }

    }

    /**
     * Same as startInputConnection but for the output pin: it uses the isConnectPinInput2 flag and
     * getOutputPinPoint, and lights pin 2 instead of pin 1.
     */
    private void startOutputConnection() {
        if(!RunFragment.buildSucceeded)
        {
            hovered = false;
            input1Active = false;
            input2Active = true;

            Bundle bundle = new Bundle();
            bundle.putString("action", "connect");
            bundle.putBoolean("isConnectPinInput2", true);

            if (ConnectionHandler.pendingFirst == null) {
                bundle.putBoolean("normalDirection", true);
                ConnectionHandler.pendingFirst = connectHandler;
            } else {
                bundle.putBoolean("normalDirection", false);
                ConnectionHandler.pendingSecond = connectHandler;
            }

            Point connectionPoint = getOutputPinPoint(rotation);
            bundle.putFloat("x", connectionPoint.x);
            bundle.putFloat("y", connectionPoint.y);
            commandSender.onBundle(bundle);
            updatePinPoints();
        }

    }

    /**
     * Opens the object menu just below the block, placed from the last drawn position scaled by
     * zoom; the chosen action comes back through handleAction. hovered is set so draw shows the
     * highlight while the menu is open, and onMotion returns right after this call so the flag is
     * not cleared there.
     */
    private void openDeleteDialog() {
        if(!RunFragment.buildSucceeded)
        {

            new ObjectMenuDialog(context, surface, screenX * surface.zoom, (screenY + 100) * surface.zoom, new StateRestorer() {
                @Override
                public void onRestore(Bundle bundle) {
                    surface.panning = false;
                    handleAction(bundle);
                    ScreenOrientationHelper.hideSystemUi(surface.activity);
                }
            });
            surface.tapPending = false;
            hovered = true;
            input1Active = false;
            input2Active = false;
            updatePinPoints();
        }

    }

    /**
     * Runs a menu action after first clearing the hover and pin highlights; an action other than
     * delete, manage or rotate changes nothing else.
     */
    private void handleAction(Bundle params) {
        hovered = false;
        input1Active = false;
        input2Active = false;

        switch (params.getString("action")) {
            case "delete":
                // The snackbar reads the motor's index before the motor is removed from
                // synopticMotorDCs at the end of this case.
                Snackbar snackbar = Snackbar.make(
                        surface,
                        "Synoptic DC MOTOR " + surface.synopticMotorDCs.indexOf(this) + " deleted",
                        Snackbar.LENGTH_SHORT
                );
                snackbar.setAction("Action", null);
                snackbar.show();

                Bundle removeParams = new Bundle();
                removeParams.putString("action", "delete");
                commandSender.onBundle(removeParams);

                // Undoes each registration the constructor made, using the same references it
                // added.
                RunSurface.logAssetWireDeleteListeners.remove(wireListener);
                surface.clickBlocks.remove(dialogHandler);
                surface.touchBlocks.remove(resultHandler);
                surface.managerListeners.remove(pinHandler);
                RunState.components.remove(pinListener);

                // Wires on both pins are handed to surface.removeAssetWire, so deleting the block
                // also deletes its wires.
                for (WireView wire : getInputWires())
                    surface.removeAssetWire(wire);

                for (WireView wire : getConnections())
                    surface.removeAssetWire(wire);

                RunState.pendingBlocks.remove(blockModel);
                surface.synopticMotorDCs.remove(this);
                break;
            case "manage":
                break;
            case "rotate":
                // Steps a quarter turn: 0 to 90 to 180 to 270, then 360 is caught and wrapped to
                // 0; the pin points follow at once.
                rotation += 90;
                if (rotation > 270) {
                    rotation = 0;
                }
                updatePinPoints();
                break;

        }
    }

    /**
     * Input pin position in surface units for a given rotation, without the pan offset. It starts
     * at the top of the circle, (posX + width, posY), and turns clockwise about the centre (posX +
     * width, posY + halfSize), matching draw's canvas rotation. With posX = posY = 0: 0 gives
     * (200, 0), 90 gives (300, 100), 180 gives (200, 200), 270 gives (100, 100); any other value
     * keeps the base point.
     */
    private Point getInputPinPoint(int rotation) {
        float x = posX + width;
        float y = posY;

        switch (rotation) {
            case 0:
                break;
            case 90:
                x += halfSize;
                y += halfSize;
                break;
            case 180:
                y += width;
                break;
            case 270:
                x -= halfSize;
                y += halfSize;
                break;
        }

        return new Point((int) x, (int) y);
    }

    /**
     * Output pin position, opposite the input through the centre; it starts at the bottom, (posX +
     * width, posY + width). With posX = posY = 0: 0 gives (200, 200), 90 gives (100, 100), 180
     * gives (200, 0), 270 gives (300, 100). The int cast truncates the fractional positions left
     * by dragging.
     */
    private Point getOutputPinPoint(int rotation) {
        float x = posX + width;
        float y = posY + width;

        switch (rotation) {
            case 0:
                break;
            case 90:
                x -= halfSize;
                y -= halfSize;
                break;
            case 180:
                y -= width;
                break;
            case 270:
                x += halfSize;
                y -= halfSize;
                break;
        }

        return new Point((int) x, (int) y);
    }

    /**
     * Builds the paints once; pin1Paint, pin2Paint and activePaint get their colours in draw on
     * each frame.
     */
    private void initPaints() {
        bitmapPaint = new Paint();
        bitmapPaint.setColor(Color.BLACK);
        bitmapPaint.setAntiAlias(true);
        bitmapPaint.setStrokeWidth(3);
        bitmapPaint.setStyle(Paint.Style.FILL);
        bitmapPaint.setStrokeJoin(Paint.Join.ROUND);
        bitmapPaint.setStrokeCap(Paint.Cap.ROUND);

        strokePaint = new Paint();
        strokePaint.setColor(Color.parseColor("#777788"));
        strokePaint.setAntiAlias(true);
        strokePaint.setStrokeWidth(3);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);

        circlePaint = new Paint();
        circlePaint.setColor(Color.parseColor("#9999aa"));
        circlePaint.setAntiAlias(true);
        circlePaint.setStrokeWidth(3);
        circlePaint.setStyle(Paint.Style.FILL);
        circlePaint.setStrokeJoin(Paint.Join.ROUND);
        circlePaint.setStrokeCap(Paint.Cap.ROUND);

        highlightPaint = new Paint();
        highlightPaint.setColor(Color.parseColor("#006699"));
        highlightPaint.setAntiAlias(true);
        highlightPaint.setStrokeWidth(6);
        highlightPaint.setStyle(Paint.Style.STROKE);
        highlightPaint.setStrokeJoin(Paint.Join.ROUND);
        highlightPaint.setStrokeCap(Paint.Cap.ROUND);

        activePaint = new Paint();
        pin2Paint = new Paint();
        pin1Paint = new Paint();

        labelPaint = new Paint();
        labelPaint.setColor(Color.parseColor("#0066aa"));
        labelPaint.setTextSize(12);

        // Scaled to 162 by 162 so that, drawn at offset (20, 15), its centre (101, 96) falls near
        // the circle's centre (100, 100).
        propellerBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.helice_motor);
        propellerBitmap = Bitmap.createScaledBitmap(propellerBitmap, 162, 162, true);
    }

    /**
     * Moves the block by drag. A press inside the box always records the start snapshot, but it
     * arms a drag only when no build has succeeded. Every event returns true; the early returns
     * skip updatePinPoints when a build has succeeded, or when an event outside the box is not
     * part of a drag.
     */
    @Override
    public boolean onTouchIntercept(MotionEvent ev) {

        hovered = false;
        input1Active = false;
        input2Active = false;

        float gestureX = ev.getX();
        float gestureY = ev.getY();
        // Example at zoom 1 with screenX 0 and screenY 0: the box covers x in [-30, 230) and y in
        // [-30, 245).
        float blockLeft = screenX * surface.zoom;
        float blockTop = screenY * surface.zoom;
        float blockRight = (screenX + width) * surface.zoom;
        float blockBottom = (screenY + height) * surface.zoom;
        float scaledMargin = 30 * surface.zoom;

        hitMargin = scaledMargin;

        // The hit box reaches one margin past each edge. The !dragging test routes every later
        // event of an armed drag to the else branch, which moves the block.
        if (gestureX >= blockLeft - scaledMargin && gestureX < blockRight + scaledMargin &&
                gestureY >= blockTop - scaledMargin && gestureY < blockBottom + scaledMargin && !dragging) {
            surface.panning = true;

            if(!RunFragment.buildSucceeded && ev.getAction() == MotionEvent.ACTION_DOWN)
            {
                dragging = true;
            }

            if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                startPosX = posX * surface.zoom;
                startPosY = posY * surface.zoom;
                touchStartX = ev.getRawX();
                touchStartY = ev.getRawY();
            }
            if(RunFragment.buildSucceeded) return true;
        }
        else
        {
            if (!dragging || RunFragment.buildSucceeded) return true;

            surface.panning = true;

            float currentX = ev.getRawX();
            float currentY = ev.getRawY();

            // The offset is measured in raw screen pixels from the ACTION_DOWN snapshot, then
            // divided by zoom back to surface units. Example: zoom 2, posX 50 stored as 100,
            // finger moved 41, giving (100 + 41) / 2 = 70.5.
            posX = Math.round(startPosX + currentX - touchStartX);
            posX = posX / surface.zoom;
            posY = Math.round(startPosY + currentY - touchStartY);
            posY = posY / surface.zoom;

            // ACTION_UP ends the drag but keeps the position computed from this same event, so the
            // block stays where the finger lifted.
            if (ev.getAction() == MotionEvent.ACTION_UP) {

                dragging = false;
                hovered = false;
                input1Active = false;
                input2Active = false;

            }
        }
        updatePinPoints();
        return true;
    }

    /**
     * Attaches or detaches ConnectionHandler.wireManager according to the bundle, which must carry
     * an action string because equals is called on it directly. A disconnect action for a pin
     * removes the wire from that pin's list and its index. Otherwise isConnectPinInput attaches
     * the wire as terminal 1 on the input side, and isConnectPinInput2 attaches it as terminal 2
     * on the output side. The input flag is checked first, so with both flags set only the input
     * is attached.
     */
    @Override
    public void onSave(Bundle bundle) {

        boolean pendingConnectionInput = bundle.getBoolean("isConnectPinInput", false);
        boolean pendingConnectionOutput = bundle.getBoolean("isConnectPinInput2", false);
        String action = bundle.getString("action");

        if (!action.equals("disconnectWirePointerPinInput")) {
            if (pendingConnectionInput) {

                ConnectionHandler.wireManager.attachTerminal(this, 1);

                inputWires.add(ConnectionHandler.wireManager);
                inputIndices.add(surface.assetWires.indexOf(ConnectionHandler.wireManager));

            } else if (!action.equals("disconnectWirePointerPinOutput")) {
                if (pendingConnectionOutput) {

                    ConnectionHandler.wireManager.attachTerminal(this, 2);
                    connections.add(ConnectionHandler.wireManager);
                    outputIndices.add(surface.assetWires.indexOf(ConnectionHandler.wireManager));
                }
            } else {
                connections.remove(ConnectionHandler.wireManager);
                // The Integer cast makes List.remove drop the matching value rather than the
                // element at that position.
                outputIndices.remove((Integer) surface.assetWires.indexOf(ConnectionHandler.wireManager));
            }
        } else {
            inputWires.remove(ConnectionHandler.wireManager);
            inputIndices.remove((Integer) surface.assetWires.indexOf(ConnectionHandler.wireManager));
        }
    }

    @Override
    public void onRestore(Bundle bundle) {
        handleAction(bundle);
    }

    /**
     * Treats index as the position of a wire leaving surface.assetWires. It drops that wire from
     * either pin if attached, then lowers every stored index at or above it by one so the indices
     * keep naming the same wires. Example: inputIndices [2, 5] with index 2 becomes [5], then [4].
     * The wire is looked up with assetWires.get(index), so this must run while the wire is still
     * at that position.
     */
    @Override
    public void onIndexSelected(int index) {

        if (inputIndices.contains(index)) {
            inputIndices.remove((Integer) index);
            inputWires.remove(surface.assetWires.get(index));
        }

        if (outputIndices.contains(index)) {
            outputIndices.remove((Integer) index);
            connections.remove(surface.assetWires.get(index));
        }

        // This loop runs over a copy from getInputIndices while set rewrites inputIndices; set
        // never changes a list's size, so the direct loop over outputIndices below is allowed too.
        for (Integer idx : getInputIndices()) {
            if (idx >= index) {
                inputIndices.set(inputIndices.indexOf(idx), idx - 1);
            }
        }

        for (Integer idx : outputIndices) {
            if (idx >= index) {
                outputIndices.set(outputIndices.indexOf(idx), idx - 1);
            }
        }
    }

    /**
     * Routes a tap by rotation: a strip on the output side starts an output wire, a strip on the
     * input side starts an input wire, and the rest of the body opens the menu. The output strip
     * is tested first, so it wins where strips overlap. Each match returns at once; only a tap
     * that hits nothing reaches the highlight reset at the end, and a rotation outside the four
     * values returns without it.
     */
    @Override
    public void onMotion(MotionEvent ev) {
        dragging = false;

        float gestureX = ev.getX();
        float gestureY = ev.getY();
        float blockLeft = screenX * surface.zoom;
        float blockTop = screenY * surface.zoom;
        float blockRight = (screenX + width) * surface.zoom;
        float blockBottom = (screenY + height) * surface.zoom;
        float scaledMargin = 30 * surface.zoom;

        hitMargin = scaledMargin;

        switch (rotation) {
            case 0:
                // At rotation 0 the input is at the top and the output at the bottom. Example at
                // zoom 1 with screenY 0: output for y in [185, 245), input for y in [-30, 80),
                // menu for the rest of [0, 215). The extra 50 is in screen pixels and does not
                // scale with zoom.
                if (gestureX >= blockLeft && gestureX < blockRight) {
                    if (gestureY >= blockBottom - scaledMargin && gestureY < blockBottom + scaledMargin) {
                        startOutputConnection();
                        return;
                    }
                    if (gestureY >= blockTop - scaledMargin && gestureY < blockTop + scaledMargin + 50) {
                        startInputConnection();
                        return;
                    }
                    if (gestureY >= blockTop && gestureY < blockBottom) {
                        openDeleteDialog();
                        return;
                    }
                }

                break;
            case 90:
                // At 90 the output is on the left edge and the input on the right; gestureY + 50
                // >= blockTop lets the input strip reach 50 pixels above the box.
                if (gestureX >= blockLeft - scaledMargin && gestureX < blockLeft + scaledMargin &&
                        gestureY >= blockTop && gestureY < blockBottom) {
                    startOutputConnection();
                    return;
                }
                if (gestureX >= blockRight - scaledMargin && gestureX < blockRight + scaledMargin &&
                        gestureY + 50 >= blockTop && gestureY < blockBottom) {
                    startInputConnection();
                    return;
                }
                if (gestureX >= blockLeft && gestureX < blockRight &&
                        gestureY >= blockTop && gestureY < blockBottom) {
                    openDeleteDialog();
                    return;
                }
                break;
            case 180:
                // At 180 the pins swap: the output is at the top, and the input is at the bottom
                // with its strip reaching 50 pixels further down.
                if (gestureX >= blockLeft && gestureX < blockRight &&
                        gestureY >= blockTop - scaledMargin && gestureY < blockTop + scaledMargin) {
                    startOutputConnection();
                    return;
                }
                if (gestureX >= blockLeft && gestureX < blockRight &&
                        gestureY >= blockBottom - scaledMargin && gestureY < blockBottom + scaledMargin + 50) {
                    startInputConnection();
                    return;
                }
                if (gestureX >= blockLeft && gestureX < blockRight &&
                        gestureY >= blockTop && gestureY < blockBottom) {
                    openDeleteDialog();
                    return;
                }
                break;
            case 270:
                // At 270 the output is on the right edge and the input on the left, again with 50
                // extra pixels above for the input.
                if (gestureX >= blockRight - scaledMargin && gestureX < blockRight + scaledMargin &&
                        gestureY >= blockTop && gestureY < blockBottom) {
                    startOutputConnection();
                    return;
                }
                if (gestureX >= blockLeft - scaledMargin && gestureX < blockLeft + scaledMargin &&
                        gestureY + 50 >= blockTop && gestureY < blockBottom) {
                    startInputConnection();
                    return;
                }
                if (gestureX >= blockLeft && gestureX < blockRight &&
                        gestureY >= blockTop && gestureY < blockBottom) {
                    openDeleteDialog();
                    return;
                }
                break;
            default:
                return;
        }

        hovered = false;
        input1Active = false;
        input2Active = false;
    }

    /**
     * Copies the current state into blockModel, the record held in RunState.pendingBlocks, with
     * rotation stored as the group and reserveSlot given the motor's current position in
     * synopticMotorDCs. indexOf needs blockModel to still be in pendingBlocks; after delete it
     * returns -1 and set throws IndexOutOfBoundsException.
     */
    @Override
    public void refresh() {
        blockModel.setPosX(posX);
        blockModel.setPosY(posY);
        blockModel.setDelimiter(label);
        blockModel.setColorHex(color);
        blockModel.setOutputIndices(inputIndices);
        blockModel.setInputIndices(outputIndices);
        blockModel.setGroup(rotation);

        blockModel.reserveSlot(surface.synopticMotorDCs.indexOf(this));

        List<BlockConfig> pendingBlocks = RunState.pendingBlocks;
        pendingBlocks.set(pendingBlocks.indexOf(blockModel), blockModel);
    }

    /**
     * Takes a new label and colour from an edit result only when typeName matches and the result
     * index equals this motor's position in surface.managerListeners; that list, not
     * synopticMotorDCs, is the one compared.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        String type = data.getStringExtra("typeName");
        int index = data.getIntExtra("index", -1);

        if (type.equals("SynopticMOTORDC")){
            if (index == surface.managerListeners.indexOf(pinHandler)) {
                label = data.getStringExtra("name");
                color = data.getStringExtra("color");

            }
        }
    }

    /**
     * Returns a copy, so callers and the loop in onIndexSelected can change inputIndices without
     * disturbing the list they read.
     */
    public List<Integer> getInputIndices() {
        return new ArrayList<>(inputIndices);
    }

    /**
     * Paints the motor for the current frame and records screenX and screenY for the touch
     * handlers. Everything between save and restore is turned by rotation about the circle's
     * centre; the label is drawn after restore, so it stays upright.
     */
    public void draw(Canvas canvas) {
        screenX = posX + halfSize + surface.offsetX;
        screenY = posY + surface.offsetY;

        canvas.save();
        canvas.rotate(rotation, screenX + halfSize, screenY + halfSize);
        canvas.drawCircle(screenX + halfSize, screenY + halfSize, halfSize - 5, circlePaint);
        canvas.drawCircle(screenX + halfSize, screenY + halfSize, halfSize - 5, strokePaint);

        // During a run, each frame reads the lowest voltage on each side. Collections.min throws
        // on an empty list, so with no input wire the output side is not read either, and both
        // voltages keep their previous values, 0 at start.
        if (RunFragment.buildSucceeded) {
            try {
                List<Float> voltages = new ArrayList<>();
                for (WireView wire : getInputWires()) voltages.add(wire.getData().getFloat("voltage"));
                inputVoltage = Collections.min(voltages);

                List<Float> outputVoltages = new ArrayList<>();
                for (WireView wire : getConnections())
                    outputVoltages.add(wire.getData().getFloat("voltage"));
                minOutputVoltage = Collections.min(outputVoltages);
            } catch (ClassCastException | NoSuchElementException e) {
                // Ignored
            }

            // The propeller turns one way or the other depending on which side has the higher voltage
            if (inputVoltage > minOutputVoltage) {
                // The float product is narrowed into the int field. Example: input 5 V and output
                // 0 V take spinAngle from 180 to 220; from -100 the same step gives -60, which the
                // sign flip turns into 60, so the sign follows the turning direction.
                spinAngle += (inputVoltage - minOutputVoltage) * 8;
                if (spinAngle < 0) spinAngle *= -1;
            } else if (inputVoltage < minOutputVoltage) {
                spinAngle -= (minOutputVoltage - inputVoltage) * 8;
                if (spinAngle > 0) spinAngle *= -1;
            }

            // Past a full turn either way the angle restarts at 0 instead of wrapping by 360.
            if (spinAngle > 360 || spinAngle < -360) spinAngle = 0;

            canvas.rotate(spinAngle, screenX + halfSize, screenY + halfSize);
            canvas.drawBitmap(propellerBitmap, screenX + 20, screenY + 15, bitmapPaint);
            canvas.rotate(rotation, screenX + halfSize, screenY + halfSize);
        } else {
            canvas.drawBitmap(propellerBitmap, screenX + 20, screenY + 15, bitmapPaint);

            // In edit mode the pin being connected is drawn in the connected colour. With the menu
            // open, both pins and a ring use the highlight colour. Before the canvas rotation, the
            // 15-pixel pin squares sit just above the top and just below the bottom of the circle.
            if (!hovered) {
                pin1Paint.setColor(input1Active ? connectedColor : unconnectedColor);
                pin2Paint.setColor(input2Active ? connectedColor : unconnectedColor);
                activePaint.setColor(unconnectedColor);

                canvas.drawRect(screenX + halfSize - 7.5f, screenY - 15, screenX + halfSize + 7.5f, screenY, pin1Paint);
                canvas.drawRect(screenX + halfSize - 7.5f, screenY + width, screenX + halfSize + 7.5f, screenY + width + 15, pin2Paint);
            } else {
                canvas.drawCircle(screenX + halfSize, screenY + halfSize, halfSize - 5, highlightPaint);
                activePaint.setColor(Color.parseColor("#006699"));

                canvas.drawRect(screenX + halfSize - 7.5f, screenY - 15, screenX + halfSize + 7.5f, screenY, activePaint);
                canvas.drawRect(screenX + halfSize - 7.5f, screenY + width, screenX + halfSize + 7.5f, screenY + width + 15, activePaint);
            }
        }

        canvas.restore();

        labelPaint.setColor(Color.parseColor("#0066aa"));
        labelPaint.setTextSize(14);
        canvas.drawText(label, screenX, screenY + width, labelPaint);
    }

    /**
     * Stores the rotated input point in maxX and minY and the output point in maxXAlt and maxY. It
     * runs after each drag event, rotation, pin tap and menu opening, so these stay in step with
     * posX, posY and rotation.
     */
    public void updatePinPoints() {
        Point inputPoint = getInputPinPoint(rotation);
        maxX = inputPoint.x;
        minY = inputPoint.y;

        Point outputPoint = getOutputPinPoint(rotation);
        maxXAlt = outputPoint.x;
        maxY = outputPoint.y;
    }

}
