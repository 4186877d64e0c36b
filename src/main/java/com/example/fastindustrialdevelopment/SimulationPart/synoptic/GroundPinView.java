/*
 * Models a draggable ground symbol on the simulation surface with one wire pin, which can be
 * rotated or deleted through a menu. The constructor registers the same instance in the surface's
 * touch, click and ground lists, in the static wire-delete listener list, and in RunState as both
 * a component and a BlockConfig record; refresh copies live position, rotation and wire indices
 * back into that record. Touches reach onTouchIntercept for dragging and onMotion for taps, and a
 * tap starts a connection or opens the menu depending on which edge the rotation puts the pin on.
 * onSave and onIndexSelected keep connectedWireIndices in step with surface.assetWires, and draw
 * paints the symbol and, once a build has succeeded, drives every input wire to zero volts.
 */
package com.example.fastindustrialdevelopment.SimulationPart.synoptic;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Bundle;
import android.view.MotionEvent;

import app.callbacks.MotionListener;
import app.callbacks.StateRestorer;
import app.callbacks.StateSaver;
import app.callbacks.TouchFilter;
import app.callbacks.BundleListener;

import com.example.fastindustrialdevelopment.IOBlockPart.DialogView.ObjectMenuDialog;
import com.example.fastindustrialdevelopment.IOBlockPart.block.BlockConfig;
import com.example.fastindustrialdevelopment.IOBlockPart.block.Refreshable;
import com.example.fastindustrialdevelopment.IOBlockPart.callbacks.IndexCallback;
import com.example.fastindustrialdevelopment.SimulationPart.ConnectionHandler;
import com.example.fastindustrialdevelopment.SimulationPart.RunFragment;
import com.example.fastindustrialdevelopment.SimulationPart.RunSurface;
import com.example.fastindustrialdevelopment.SimulationPart.registry.RunState;
import com.example.fastindustrialdevelopment.Util.ScreenOrientationHelper;

import java.util.ArrayList;
import java.util.List;

public class GroundPinView extends CircuitComponent implements TouchFilter, MotionListener, StateRestorer, StateSaver, Refreshable, IndexCallback {

    private float width = 100, height = 100;
    /**
     * Computed once from the initial width, so changing width later leaves halfSize stale; with
     * width 100 it is 50.
     */
    private float halfSize = width / 2;
    /**
     * editing selects the highlighted drawing path in draw, and connecting colours the pin; every
     * tap, touch or menu action clears all three first.
     */
    private boolean editing = false, connecting, pinHighlighted;


    private Context context;
    private Paint linePaint, highlightPaint, boxPaint, pinPaint1, pinPaint2, fillPaint, labelPaint;
    private BundleListener actionHandler;

    /**
     * All of these listener fields hold this same instance; handleAction unregisters through
     * exactly these references, so they must stay the objects that were added in the constructor.
     */
    public MotionListener actionListener;
    public TouchFilter touchListener;
    public StateSaver connectListener;
    private final IndexCallback wireListener;

    /**
     * World coordinates, before surface offset and zoom are applied.
     */
    public float posX, posY;
    /**
     * Positions in surface.assetWires of the wires on the pin; onIndexSelected renumbers them
     * whenever a wire is removed from that list.
     */
    public List<Integer> connectedWireIndices = new ArrayList<>();
    public int rotation = 0;
    public RunSurface surface;

    private int offColor, onColor;

    private float dragStartX, dragStartY, touchStartX, touchStartY;
    /**
     * Set only in draw, so hit tests use the last drawn position, and both are 0 before the first
     * frame.
     */
    private float screenX, screenY;
    private float hitMargin;

    private final Refreshable moveListener;
    private BlockConfig gndBlock;

    public GroundPinView(RunSurface surface) {

        this.context = surface.getContext();
        initPaints();
        this.surface = surface;
        offColor = Color.GRAY;
        onColor = Color.parseColor("#0066aa");
        touchListener = this;
        actionListener = this;
        connectListener = this;
        actionHandler = ConnectionHandler.connectionListener;
        wireListener = this;
        moveListener = this;

        this.surface.touchBlocks.add(touchListener);
        this.surface.clickBlocks.add(actionListener);
        // Must happen before the BlockConfig is built, because the record is given this view's
        // index in surface.gnds and indexOf would otherwise return -1.
        this.surface.gnds.add(this);
        RunSurface.logAssetWireDeleteListeners.add(this);
        gndBlock = new BlockConfig("GNDView",surface.gnds.indexOf(this), posY,
                posX, null, connectedWireIndices, rotation);

        // The record starts with position 0,0 and rotation 0; refresh later writes the real values
        // into this same object.
        RunState.pendingBlocks.add(gndBlock);
        RunState.components.add(this);

    }

    private void startConnection() {
        // Connections can only be made while RunFragment.buildSucceeded is false; otherwise the
        // tap is ignored.
        if (!RunFragment.buildSucceeded) {
            editing = false;
            pinHighlighted = false;
            connecting = true;

            // --- Prepare and send connection request ---
            Bundle actionData = new Bundle();
            actionData.putString("action", "connect");
            actionData.putBoolean("isConnectPinInput", true);
            // The first pin tapped is stored as pendingFirst with normalDirection true, and the
            // second becomes pendingSecond with normalDirection false, so ConnectionHandler can
            // tell the two ends of the wire apart.
            if (ConnectionHandler.pendingFirst == null) {
                actionData.putBoolean("normalDirection", true);
                ConnectionHandler.pendingFirst = connectListener;
            } else {
                actionData.putBoolean("normalDirection", false);
                ConnectionHandler.pendingSecond = connectListener;
            }

            // The wire end is sent in world coordinates taken from the rotated pin point, not from
            // the touch location.
            Point pinPos = getPinPosition(rotation);
            actionData.putFloat("x", pinPos.x);
            actionData.putFloat("y", pinPos.y);

            actionHandler.onBundle(actionData);
            updatePosition();
        }
    }

    private void openDialog() {
        // The dialog is placed in zoomed screen space 100 units below the symbol, and its callback
        // clears panning, applies the chosen action and hides the system UI again.
        if (!RunFragment.buildSucceeded) {
            // --- Open menu dialog ---
            new ObjectMenuDialog(
                    context,
                    surface,
                    screenX * surface.zoom,
                    (screenY + 100) * surface.zoom,
                    new StateRestorer() {
                        @Override
                        public void onRestore(Bundle savedState) {
                            surface.panning = false;
                            handleAction(savedState);
                            ScreenOrientationHelper.hideSystemUi(surface.activity);
                        }
                    }
            );
            surface.tapPending = false;
            // editing stays true until handleAction runs, so draw shows the highlighted symbol
            // while the menu is open.
            editing = true;
            connecting = false;
            pinHighlighted = false;
            updatePosition();
        }
    }

    private void handleAction(Bundle actionData) {
        editing = false;
        connecting = false;
        pinHighlighted = false;

        // Only "delete" and "rotate" change anything; "manage" and any other value just clear the
        // three flags above.
        String action = actionData.getString("action");
        if (action.equals("delete")) {
            // Deletion notifies the handler, unregisters every listener reference, removes each
            // attached wire from the surface, drops the BlockConfig, and removes this view from
            // surface.gnds last.
            Bundle deleteData = new Bundle();
            deleteData.putString("action", "delete");
            actionHandler.onBundle(deleteData);
            RunSurface.logAssetWireDeleteListeners.remove(wireListener);
            surface.clickBlocks.remove(actionListener);
            surface.touchBlocks.remove(touchListener);
            RunState.components.remove(moveListener);

            for (WireView wire : getInputWires()) {
                surface.removeAssetWire(wire);
            }
            RunState.pendingBlocks.remove(gndBlock);
            surface.gnds.remove(this);
        } else if (!action.equals("manage") && action.equals("rotate")) {
            // Steps through 0, 90, 180, 270 and wraps: 270 + 90 = 360 > 270 gives 0.
            rotation += 90;
            if (rotation > 270) rotation = 0;
            updatePosition();
        }
    }

    // --- Get pin connection point based on rotation ---
    private Point getPinPosition(int rotation) {
        // The pin point starts at (posX + width, posY). With posX 10, posY 20, width 100 and
        // halfSize 50, rotation 0 gives (110,20), 90 gives (160,70), 180 gives (110,120) and 270
        // gives (60,70); any other value keeps the rotation-0 point. The result is truncated to
        // int.
        float px = posX + width;
        float py = posY;

        switch (rotation) {
            case 90:
                px += halfSize;
                py += halfSize;
                break;
            case 180:
                py += width;
                break;
            case 270:
                px -= halfSize;
                py += halfSize;
                break;
        }
        return new Point((int) px, (int) py);
    }

    private void initPaints() {
        // Black stroke paint
        linePaint = new Paint();
        linePaint.setColor(Color.BLACK);
        linePaint.setAntiAlias(true);
        linePaint.setStrokeWidth(3f);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeJoin(Paint.Join.ROUND);
        linePaint.setStrokeCap(Paint.Cap.ROUND);

        // Highlight paint (when selected)
        highlightPaint = new Paint();
        highlightPaint.setColor(Color.parseColor("#006699"));
        highlightPaint.setAntiAlias(true);
        highlightPaint.setStrokeWidth(6f);
        highlightPaint.setStyle(Paint.Style.STROKE);
        highlightPaint.setStrokeJoin(Paint.Join.ROUND);
        highlightPaint.setStrokeCap(Paint.Cap.ROUND);

        // These three paints get no colour here; draw sets their colours on every frame before
        // use.
        boxPaint = new Paint();
        pinPaint2 = new Paint();
        pinPaint1 = new Paint();

        // Filled paint (light gray)
        fillPaint = new Paint();
        fillPaint.setColor(Color.parseColor("#cccccc"));
        fillPaint.setAntiAlias(true);
        fillPaint.setStrokeWidth(6f);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setStrokeJoin(Paint.Join.ROUND);
        fillPaint.setStrokeCap(Paint.Cap.ROUND);

        // Text label
        labelPaint = new Paint();
        labelPaint.setColor(Color.parseColor("#0066aa"));
        labelPaint.setTextSize(12f);
    }

    @Override
    public boolean onTouchIntercept(MotionEvent event) {
        editing = false;
        connecting = false;
        pinHighlighted = false;

        float x = event.getX(), y = event.getY();
        // left and top are still unzoomed here and are multiplied by zoom in the test below, while
        // right and bottom are already scaled; with screenX 50, zoom 2 and width 100, x is
        // accepted from 100 up to but not including 300.
        float left = screenX;
        float zoom = surface.zoom;
        float top = screenY;
        float right = (screenX + width) * zoom;
        float bottom = (screenY + height) * zoom;

        // A touch outside the box still returns true; false is returned only for an action other
        // than down, move or up inside the box.
        if (x < left * zoom || x >= right || y < top * zoom || y >= bottom) {
            return true;
        }
        surface.panning = true;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // --- Record initial touch ---
                dragStartX = posX * surface.zoom;
                dragStartY = posY * surface.zoom;
                touchStartX = event.getRawX();
                touchStartY = event.getRawY();
                break;

            case MotionEvent.ACTION_MOVE:
                // --- Drag ---
                if (!RunFragment.buildSucceeded) {
                    // New position = truncated (start + raw delta) + 1, then divided by zoom; with
                    // posX 40 and zoom 2, dragStartX is 80, a 20-pixel move gives 101, and posX
                    // becomes 50.5.
                    posX = (int) (dragStartX + event.getRawX() - touchStartX) + 1;
                    posX /= surface.zoom;
                    posY = (int) (dragStartY + event.getRawY() - touchStartY) + 1;
                    posY /= surface.zoom;
                }
                break;

            case MotionEvent.ACTION_UP:
                // --- Reset state ---
                editing = false;
                connecting = false;
                pinHighlighted = false;
                break;

            default:
                return false;
        }
        // Keeps the inherited pin point current after a drag; it is skipped once a build has
        // succeeded, matching the frozen position.
        if (!RunFragment.buildSucceeded) {
            updatePosition();
        }
        return true;
    }

    @Override
    public void onSave(Bundle stateData) {
        // Bundle.getBoolean returns false when the key is absent, so a bundle without
        // isConnectPinInput attaches nothing.
        Boolean isConnectPinInput = stateData.getBoolean("isConnectPinInput");
        stateData.getBoolean("isConnectPinOutput");

        if (stateData.getString("action").equals("disconnectWirePointerPinInput")) {
            // Detaches the wire currently held by ConnectionHandler.wireManager. Because
            // toconnectindex is an Integer object, List.remove removes that value rather than the
            // element at that position.
            inputWires.remove(ConnectionHandler.wireManager);
            Integer toconnectindex = surface.assetWires.indexOf(ConnectionHandler.wireManager);
            connectedWireIndices.remove(toconnectindex);
        }

        if(isConnectPinInput){
            // Attaches this ground as terminal 1 of the wire being built, then records both the
            // wire and its current index in assetWires.
            ConnectionHandler.wireManager.attachTerminal(this,1);
            inputWires.add(ConnectionHandler.wireManager);
            Integer toconnectindex = surface.assetWires.indexOf(ConnectionHandler.wireManager);
            connectedWireIndices.add(toconnectindex);
        }
    }

    @Override
    public void onRestore(Bundle stateData) {
        // Process action from menu
        handleAction(stateData);
    }

    @Override
    public void onIndexSelected(int index) {

        // Boxing to Integer makes the remove below act on the value, not on the position in the
        // list.
        Integer toRemove = index;


        if(connectedWireIndices.contains(toRemove)) {
            connectedWireIndices.remove(toRemove);
            // The wire is looked up by index, so the wire must still be at that position in
            // surface.assetWires when this is called.
            inputWires.remove(surface.assetWires.get(index));
        }

        // Iterates a copy, so set can change connectedWireIndices safely; every index at or above
        // the removed one moves down by one, e.g. [2,5] with 2 removed becomes [5] and then [4].
        for (Integer indice : getConnectedWires()) {
            if(indice >= toRemove){
                connectedWireIndices.set(connectedWireIndices.indexOf(indice),indice-1);
            }
        }
    }

    @Override
    public void onMotion(MotionEvent e) {
        float x = e.getX();
        float y = e.getY();

        float left = screenX * surface.zoom;
        float top = screenY * surface.zoom;
        float right = (screenX + width) * surface.zoom;
        float bottom = (screenY + height) * surface.zoom;

        // The pin band reaches 30 world units, scaled by zoom, on both sides of the edge that
        // holds the pin: the top at 0, right at 90, bottom at 180 and left at 270.
        hitMargin = 30f * surface.zoom;

        switch (rotation) {
            case 0:
                // The pin test runs before the body test, so a tap in the band just inside the
                // edge connects instead of opening the menu; with zoom 1 and screenY 100, y from
                // 70 up to 130 connects and y from 130 up to 200 opens the dialog.
                if (x >= left && x < right && y >= top - hitMargin && y < top + hitMargin) {
                    startConnection();                 // Trigger connection
                } else if (x >= left && x < right && y >= top && y < bottom) {
                    openDialog();                      // Open menu dialog
                } else {
                    // --- Outside pin area: reset state ---
                    editing = false;
                    connecting = false;
                    pinHighlighted = false;
                }
                break;
            case 90:
                if (x >= right - hitMargin && x < right + hitMargin && y >= top && y < bottom) {
                    startConnection();
                } else if (x >= left && x < right && y >= top && y < bottom) {
                    openDialog();
                } else {
                    editing = false;
                    connecting = false;
                    pinHighlighted = false;
                }
                break;
            case 180:
                if (x >= left && x < right && y >= bottom - hitMargin && y < bottom + hitMargin) {
                    startConnection();
                } else if (x >= left && x < right && y >= top && y < bottom) {
                    openDialog();
                } else {
                    editing = false;
                    connecting = false;
                    pinHighlighted = false;
                }
                break;
            case 270:
                if (x >= left - hitMargin && x < left + hitMargin && y >= top && y < bottom) {
                    startConnection();
                } else if (x >= left && x < right && y >= top && y < bottom) {
                    openDialog();
                } else {
                    editing = false;
                    connecting = false;
                    pinHighlighted = false;
                }
                break;
        }
    }

    @Override
    public void refresh() {
        // Copies live state into the shared record and writes it back at its own slot; the
        // ground's index in surface.gnds is read again because deleting other grounds shifts it.
        gndBlock.setPosX(posX);
        gndBlock.setPosY(posY);
        gndBlock.setOutputIndices(connectedWireIndices);
        gndBlock.setGroup(rotation);
        gndBlock.reserveSlot(surface.gnds.indexOf(this));
        RunState.pendingBlocks.set(RunState.pendingBlocks.indexOf(gndBlock), gndBlock);
    }

    public List<Integer> getConnectedWires() {
        // Returns a copy so callers, including the loop in onIndexSelected, can change
        // connectedWireIndices while iterating.
        return new ArrayList<>(connectedWireIndices);
    }

    public void draw(Canvas canvas) {
        // Convert world to screen coordinates
        screenX = posX + halfSize + surface.offsetX;
        screenY = posY + surface.offsetY;

        canvas.save(); // Save canvas state

        // Rotates about the centre of the 100×100 box, so one drawing routine serves all four
        // orientations.
        canvas.rotate(rotation, screenX + halfSize, screenY + halfSize); // Rotate in place

        // --- Draw GND shape ---
        canvas.drawLine(screenX + halfSize, screenY, screenX + halfSize, screenY + halfSize, linePaint);
        // The three bars get shorter going down: with width 100 they are 100, 60 and 20 units
        // long, the last drawn from x+60 back to x+40.
        canvas.drawLine(screenX, screenY + halfSize, screenX + width, screenY + halfSize, linePaint);
        canvas.drawLine(screenX + 20, screenY + halfSize + 15, width + (screenX - 20), screenY + halfSize + 15, linePaint);
        canvas.drawLine(screenX + 60, screenY + halfSize + 30, width + (screenX - 60), screenY + halfSize + 30, linePaint);
        // While the built circuit runs, every frame sets each input wire to 0 volts, closed
        // circuit and type ACTIVE.
        if (RunFragment.buildSucceeded) {
            for (WireView wire : getInputWires()) {

                Bundle bundle = new Bundle();
                bundle.putFloat("voltage", 0);
                bundle.putBoolean("isCloseCircuit", true);
                bundle.putString("type", "ACTIVE");
                wire.setData(bundle);
            }
        }
        // --- Draw pin box, highlighted while editing ---
        if (!editing) {
            pinPaint1.setColor(connecting ? onColor : offColor);
            pinPaint2.setColor(pinHighlighted ? onColor : offColor);
            boxPaint.setColor(offColor);
            // The pin is a 15×15 square centred on the stem and sitting just above the box's top
            // edge.
            canvas.drawRect(screenX + halfSize - 7.5f, screenY - 15, screenX + halfSize + 7.5f, screenY, pinPaint1);
        } else {
            // --- Highlighted "editing" mode ---
            canvas.drawLine(screenX + halfSize, screenY, screenX + halfSize, screenY + halfSize, highlightPaint);
            canvas.drawLine(screenX, screenY + halfSize, screenX + width, screenY + halfSize, highlightPaint);
            canvas.drawLine(screenX + 20, screenY + halfSize + 15, width + (screenX - 20), screenY + halfSize + 15, highlightPaint);
            canvas.drawLine(screenX + 60, screenY + halfSize + 30, width + (screenX - 60), screenY + halfSize + 30, highlightPaint);

            boxPaint.setColor(Color.parseColor("#006699"));
            canvas.drawRect(screenX + halfSize - 7.5f, screenY - 15, screenX + halfSize + 7.5f, screenY, boxPaint);
        }

        // The label is drawn after the restore, so it stays upright whatever the rotation.
        canvas.restore(); // Reset canvas state

        // --- Draw label ---
        labelPaint.setColor(Color.parseColor("#0066aa"));
        labelPaint.setTextSize(12f);

        // Draw label text
        canvas.drawText("GND", screenX + width, screenY + width, labelPaint);
    }

    // --- Update connection point ---
    public void updatePosition() {
        // Stores the rotated pin point in the inherited maxX and minY fields; this runs after
        // connecting, opening the menu, dragging and rotating.
        Point pinPos = getPinPosition(rotation);
        maxX = pinPos.x;
        minY = pinPos.y;
    }
}
