/*
 * Provides the base for a block drawn on a BaseSurface that the user selects, drags and links to
 * wires. The constructor registers the block in the surface's touch, click, wire-delete and
 * manager listener lists and in BlockStore.blocks, and delete() takes it out of all of these and
 * deletes its wires. connectInput and connectOutput place this block's wire list and the block
 * itself in static fields of WireConnectionHandler, then send a "connect" bundle. onSave later
 * receives the chosen wire, WireConnectionHandler.selectedPin, and adds it to the wire lists. The
 * pin index lists hold each wire's position in surface.wires, and onIndexSelected renumbers them
 * when a wire is removed.
 */
package com.example.fastindustrialdevelopment.IOBlockPart.blockui;

import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.MotionEvent;

import com.example.fastindustrialdevelopment.ASMPart.AsmParser;
import com.example.fastindustrialdevelopment.IOBlockPart.BaseSurface;
import com.example.fastindustrialdevelopment.IOBlockPart.WireView;
import com.example.fastindustrialdevelopment.IOBlockPart.WireConnectionHandler;
import com.example.fastindustrialdevelopment.IOBlockPart.callbacks.IndexCallback;
import com.example.fastindustrialdevelopment.IOBlockPart.block.BlockConfig;
import com.example.fastindustrialdevelopment.IOBlockPart.block.BlockStore;
import com.example.fastindustrialdevelopment.IOBlockPart.block.Refreshable;
import com.example.fastindustrialdevelopment.SimulationPart.ActivityResultListener;
import com.example.fastindustrialdevelopment.SimulationPart.RunFragment;
import com.example.fastindustrialdevelopment.Util.feedback.SoundPlayer;
import com.grafcetstudio.R;

import app.callbacks.BundleListener;
import app.callbacks.MotionListener;
import app.callbacks.StateSaver;
import app.callbacks.TouchFilter;

import java.util.ArrayList;
import java.util.List;

/**
 * The block implements each callback interface itself and keeps a reference to itself in one field
 * per interface, so delete() can remove exactly the references the constructor registered.
 */
public abstract class BlockElement implements
        StateSaver,
        TouchFilter,
        MotionListener,
        IndexCallback,
        ActivityResultListener,
        Refreshable {


    /**
     * Translucent red fill paint. In this class it is set up only by the constructor.
     */
    public final Paint highlightPaint;
    public Paint linePaint, outlinePaint;
    /**
     * The context of the surface on which the object is
     **/
    public BaseSurface surface;
    public boolean pinned = false, frozen = false;
    public String label = "";
    public float height = 200, width = 100;
    /**
     * posX and posY are in unscaled surface units, because drag divides by zoomScale. left and top
     * are multiplied by zoomScale in the hit tests. The touchStart and dragStart values are in
     * scaled units and are recorded on ACTION_DOWN.
     */
    public float posX, posY, left, top, touchStartX, touchStartY, dragStartX, dragStartY;
    public BlockConfig pinConnector;
    protected int defaultColor;
    public int selectedColor, outlineColor, activeColor;
    /**
     * isClicking marks the block as selected, which onDragEvent requires. highlighted is also set
     * by toggleHighlight.
     */
    public boolean locked, released, isClicking = false, highlighted = false, isDragging, isConnectingInput, isConnectingOutput;
    /**
     * Set only by findSharedWire, which delete() calls before it reads this flag.
     */
    private boolean selfLinked;
    /**
     * Each index is the position of the matching wire in surface.wires. onSave and onIndexSelected
     * keep these lists in step with the wire lists.
     */
    public List<Integer> outputPinIndexes = new ArrayList<>();
    public List<Integer> inputPinIndexes = new ArrayList<>();
    public List<WireView> outputWires = new ArrayList<>();
    public List<WireView> inputWires = new ArrayList<>();
    public TouchFilter dragged;
    public MotionListener selectableItem;
    public StateSaver connector;
    public IndexCallback wireSink;
    public ActivityResultListener simulationItem;
    public Refreshable listenerItem;
    /**
     * Read once at construction time, so the block keeps whatever listener WireConnectionHandler
     * held at that moment.
     */
    public BundleListener commandHandler;

    protected BlockElement(BaseSurface executionMemory) {
        this.surface = executionMemory;

        highlightPaint = new Paint();
        highlightPaint.setColor(Color.RED);
        highlightPaint.setAntiAlias(true);
        highlightPaint.setStrokeWidth(7f);
        highlightPaint.setStyle(Paint.Style.FILL);
        highlightPaint.setStrokeJoin(Paint.Join.ROUND);
        highlightPaint.setStrokeCap(Paint.Cap.ROUND);
        highlightPaint.setAlpha(180);

        outlinePaint = new Paint();
        outlinePaint.setAntiAlias(true);
        outlinePaint.setStrokeWidth(7f);
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setStrokeJoin(Paint.Join.ROUND);
        outlinePaint.setStrokeCap(Paint.Cap.ROUND);

        this.dragged = this;
        this.selectableItem = this;
        this.connector = this;
        this.wireSink = this;
        this.simulationItem = this;
        this.listenerItem = this;

        // Every registration here is undone in delete(), through the same field references.
        executionMemory.onTouchBlockListeners.add(this);
        executionMemory.onClickBlockListeners.add(selectableItem);
        executionMemory.logWireDeleteListeners.add(wireSink);
        executionMemory.onManagerListeners.add(simulationItem);
        BlockStore.blocks.add(listenerItem);
        this.commandHandler = WireConnectionHandler.connectionListener;

        defaultColor = executionMemory.getContext().getResources().getColor(R.color.colorAccent);
        selectedColor = defaultColor;
        outlineColor = Color.BLACK;
        activeColor = Color.GREEN;

        linePaint = new Paint();
        // linePaint must exist before resetPaint sets its style.
        resetPaint();
    }

    // Pin number read from the label entry of the first input wire
    private int getLabelPinIndex() {
        String key;
        try {
            // If there are no input wires, get(0) throws, the exception is caught, and the method
            // returns 0.
            key = "LABEL_" + String.valueOf(inputPinIndexes.get(0));
        } catch (Exception ignored) {
            return 0;
        }
        // For input index 3 the key is "LABEL_3". The stored address text is cut before its first
        // marker character, trimmed and parsed as an integer.
        String pin = AsmParser.labelToAddress.get(key);
        return Integer.valueOf(pin.substring(0, pin.indexOf(76)).trim());
    }

    /**
     * Subclasses decide this. onTouchUp stores the result in released on ACTION_UP.
     */
    protected abstract boolean isReleaseValid();

    /**
     * Plays a sound, sends a "delete" bundle, unregisters every listener, and then deletes the
     * wires.
     */
    protected void delete() {
        new SoundPlayer(surface.getContext()).playBottle();
        Bundle result = new Bundle();
        result.putString("action", "delete");
        this.commandHandler.onBundle(result);
        surface.logWireDeleteListeners.remove(wireSink);
        surface.onClickBlockListeners.remove(selectableItem);
        surface.onTouchBlockListeners.remove(dragged);
        surface.onManagerListeners.remove(simulationItem);
        BlockStore.blocks.remove(listenerItem);
        // The shared wire is found before the loops, so that a wire linking this block's output to
        // its own input is deleted only once.
        WireView wireView = findSharedWire();
        for (WireView addLinePart : getInputWires()) {
            // A wire that is both an input and an output of this block is skipped by both loops
            // and deleted once below.
            if (addLinePart != wireView) {
                surface.deleteWire(addLinePart);
            }
        }
        for (WireView addLinePart2 : getOutputWires()) {
            if (addLinePart2 != wireView) {
                surface.deleteWire(addLinePart2);
            }
        }
        if (selfLinked && wireView != null) {
            surface.deleteWire(wireView);
        }
        // Removes this block's pinConnector from BlockStore.items.
        BlockStore.items.remove(pinConnector);
    }

    public void resetPaint() {
        linePaint.setColor(Color.BLACK);
        linePaint.setAntiAlias(true);
        linePaint.setStrokeWidth(6f);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeJoin(Paint.Join.ROUND);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
    }

    /**
     * Marks the block and every attached wire as hovered. The surface enters selection mode and
     * shows the edit controls only if it is not already in that mode.
     */
    public void select() {
        isClicking = true;
        highlighted = true;
        isConnectingInput = false;
        isConnectingOutput = false;
        for (WireView addLinePart : getInputWires()) {
            addLinePart.hovered = true;
        }
        for (WireView addLinePart2 : getOutputWires()) {
            addLinePart2.hovered = true;
        }
        if (!surface.selectionMode) {
            surface.selectionMode = true;
            surface.controller.showEditMode();
        }
        surface.invalidate();
    }

    /**
     * activeColor is green by default, and toggleHighlight switches it between green and red.
     */
    public void applyActivePaint() {
        linePaint.setColor(activeColor);
        linePaint.setAntiAlias(true);
        linePaint.setStrokeWidth(7f);
    }

    /**
     * Resets selectedColor to the accent color and applies it to the outline as well as to the
     * line.
     */
    public void applyHighlightPaint() {
        linePaint.setColor(defaultColor);
        selectedColor = defaultColor;
        outlinePaint.setColor(selectedColor);
        linePaint.setAntiAlias(true);
        linePaint.setStrokeWidth(9f);
    }

    @Override
    public void onSave(Bundle bundle) {
        // getBoolean returns false for a missing key, so a bundle without these flags only
        // disconnects.
        Boolean connectPinI = bundle.getBoolean("isConnectPinInput");
        Boolean connectPinO = bundle.getBoolean("isConnectPinOutput");
        String action = bundle.getString("action");
        // A disconnect removes the selected wire first. A connect flag then appends it again at
        // the end of the input or output lists.
        if (!action.equals("disconnectWirePointerPinInput")) {
            if (action.equals("disconnectWirePointerPinOutput")) {
                outputWires.remove(WireConnectionHandler.selectedPin);
                // Integer.valueOf makes List.remove drop the matching value rather than the
                // element at that position. If the wire is not in surface.wires, indexOf gives -1.
                outputPinIndexes.remove(Integer.valueOf(surface.wires.indexOf(WireConnectionHandler.selectedPin)));
            }
        } else {
            inputWires.remove(WireConnectionHandler.selectedPin);
            inputPinIndexes.remove(Integer.valueOf(surface.wires.indexOf(WireConnectionHandler.selectedPin)));
        }
        if (connectPinI) {
            inputWires.add(WireConnectionHandler.selectedPin);
            inputPinIndexes.add(surface.wires.indexOf(WireConnectionHandler.selectedPin));
        } else if (connectPinO) {
            outputWires.add(WireConnectionHandler.selectedPin);
            outputPinIndexes.add(surface.wires.indexOf(WireConnectionHandler.selectedPin));
        }
    }

    /**
     * Runs when the wire at position is removed from surface.wires. That wire must still be at
     * position when this is called, because surface.wires.get(position) looks it up.
     */
    @Override
    public void onIndexSelected(int position) {
        // Boxing makes contains and remove work by value. For example, with input indexes [2, 5]
        // and position 2, the entry 2 is removed and 5 becomes 4.
        Integer pos = (Integer) position;
        isConnectingInput = false;
        isConnectingOutput = false;
        if (outputPinIndexes.contains(pos)) {
            outputPinIndexes.remove(pos);
            outputWires.remove(surface.wires.get(position));
        }
        if (inputPinIndexes.contains(pos)) {
            inputPinIndexes.remove(pos);
            inputWires.remove(surface.wires.get(position));
        }
        // Each entry is lowered at its own position, so an entry already lowered is not found
        // again by value.
        for (int i = 0; i < inputPinIndexes.size(); i++) {
            Integer pinIndex = inputPinIndexes.get(i);
            if (pinIndex >= pos) {
                inputPinIndexes.set(i, pinIndex - 1);
            }
        }
        for (int i = 0; i < outputPinIndexes.size(); i++) {
            Integer pinIndex2 = outputPinIndexes.get(i);
            if (pinIndex2 >= pos) {
                outputPinIndexes.set(i, pinIndex2 - 1);
            }
        }
    }

    /**
     * Only ACTION_DOWN is handled. The Y start values are recorded only for blocks that are
     * neither pinned nor frozen, so such blocks move only horizontally.
     */
    public void startDrag(MotionEvent motionEvent) {
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            dragStartX = posX * this.surface.zoomScale;
            touchStartX = surface.snapX(motionEvent);
            if (!pinned && !frozen) {
                dragStartY = posY * this.surface.zoomScale;
                touchStartY = surface.snapY(motionEvent);
            }
        }
    }

    /**
     * Only ACTION_MOVE is handled. For example, with zoomScale 2 and posX 50, dragStartX is 100. A
     * touch that starts at 300 and moves to 340 gives (100 + 340 - 300) / 2, so posX becomes 70.
     */
    public void drag(MotionEvent motionEvent) {
        if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
            float snapX = surface.snapX(motionEvent);
            float snapY = surface.snapY(motionEvent);
            posX = (int) ((dragStartX + snapX) - touchStartX);
            posX /= surface.zoomScale;
            if (!pinned && !frozen) {
                posY = (int) ((dragStartY + snapY) - touchStartY);
                posY /= surface.zoomScale;
            }
        }
    }

    /**
     * Called after each drag step and on touch-up, to move the drawn shape to the new posX and
     * posY.
     */
    protected abstract void updateGeometry();

    protected void connectInput(String label) {
        highlighted = false;
        isConnectingOutput = false;
        isConnectingInput = true;
        Bundle bundle = new Bundle();
        bundle.putString("action", "connect");
        bundle.putString("pin", "input");
        bundle.putString("pinNature", "input");
        bundle.putString("nameBlock", label);
        // The static fields are set before onBundle so the handler can read which list and block
        // to update. The anchor point is the block's top-right corner.
        WireConnectionHandler.inputPins = inputWires;
        WireConnectionHandler.inputPinHandler = connector;
        bundle.putFloat("x", posX + width);
        bundle.putFloat("y", posY);
        commandHandler.onBundle(bundle);
    }

    protected void connectOutput(String label) {
        highlighted = false;
        isConnectingInput = false;
        isConnectingOutput = true;
        Bundle bundle = new Bundle();
        bundle.putString("action", "connect");
        bundle.putString("pin", "output");
        bundle.putString("pinNature", "output2");
        bundle.putString("nameBlock", label);
        // The anchor point for an output is the block's bottom-right corner.
        WireConnectionHandler.outputPins = outputWires;
        WireConnectionHandler.outputPinHandler = connector;
        bundle.putFloat("x", posX + width);
        bundle.putFloat("y", posY + height);
        commandHandler.onBundle(bundle);
    }

    /**
     * Uses scaled bounds that include the left and top edges and exclude the right and bottom. In
     * selection mode a hit also toggles selection. A hit returns true in either mode.
     */
    public boolean hitTest(MotionEvent point) {
        float x = point.getX();
        float y = point.getY();
        float scale = surface.zoomScale;
        float right = (this.left + this.width) * scale;
        float bottom = (this.top + this.height) * scale;
        if (x < this.left * scale || x >= right || y < this.top * scale || y >= bottom) {
            return false;
        }
        if (surface.selectionMode) {
            if (!isClicking) {
                select();
            } else {
                deselect();
            }
        }
        return true;
    }

    /**
     * Compares wires by reference, returns the first wire that is both an input and an output, and
     * records whether one was found in selfLinked.
     */
    public WireView findSharedWire() {
        for (WireView real : getInputWires()) {
            for (WireView real2 : getOutputWires()) {
                if (real == real2) {
                    selfLinked = true;
                    return real;
                }
            }
        }
        selfLinked = false;
        return null;
    }

    public void deselect() {
        isClicking = false;
        highlighted = false;
        isConnectingInput = false;
        isConnectingOutput = false;
        surface.invalidate();
    }

    /**
     * Unlike deselect, this restores linePaint and does not redraw the surface.
     */
    public void reset() {
        this.highlighted = false;
        isClicking = false;
        isConnectingInput = false;
        isConnectingOutput = false;
        resetPaint();
    }

    public void onTap(MotionEvent event) {
        // Taps are ignored while RunFragment.buildSucceeded is true.
        if (!RunFragment.buildSucceeded) {
            float x = event.getX();
            float y = event.getY();
            float left = this.left * this.surface.zoomScale;
            float top = this.top * this.surface.zoomScale;
            float right = (this.left + this.width) * this.surface.zoomScale;
            float bottom = (this.top + this.height) * this.surface.zoomScale;
            if (x >= left && x < right && y >= top && y < bottom) {
                if (!isClicking) {
                    select();
                } else {
                    deselect();
                }
            }
        }
    }

    public void onDragEvent(MotionEvent event) {
        // Only a selected block moves. startDrag and drag each act only on their own action type,
        // so calling both for every event is harmless.
        if (!isClicking) {
            return;
        }
        startDrag(event);
        drag(event);
        updateGeometry();
    }

    /**
     * Acts only when position matches the pin read from the label entry. An unlocked block swaps
     * activeColor between green and red. A locked block keeps its color but is still highlighted
     * and returns true.
     */
    public boolean toggleHighlight(int position) {
        if (position != this.getLabelPinIndex()) {
            return false;
        }
        if (!locked) {
            if (activeColor == Color.GREEN) {
                activeColor = Color.parseColor("#ff2222");
            } else {
                activeColor = Color.GREEN;
            }
        }
        highlighted = true;
        return true;
    }

    protected void onTouchUp(MotionEvent event) {
        // drag moves the block only for ACTION_MOVE. A selected block stays highlighted after
        // release.
        drag(event);

        if (event.getAction() == MotionEvent.ACTION_UP) {
            isDragging = false;
            if (!isClicking) {
                this.highlighted = false;
            }
            this.isConnectingInput = false;
            this.isConnectingOutput = false;
            released = isReleaseValid();
        }

        updateGeometry();
    }

    /**
     * Each getter returns a copy, so callers such as delete() can loop over it while the
     * underlying list changes.
     */
    public List<WireView> getInputWires() {
        return new ArrayList(inputWires);
    }

    public List<Integer> getInputPinIndexes() {
        return new ArrayList(inputPinIndexes);
    }

    public List<WireView> getOutputWires() {
        return new ArrayList(outputWires);
    }

    public List<Integer> getOutputPinIndexes() {
        return new ArrayList(outputPinIndexes);
    }


}
