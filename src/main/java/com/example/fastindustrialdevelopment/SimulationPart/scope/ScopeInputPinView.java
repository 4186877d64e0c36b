/*
 * Draws one round scope input pin at a fixed offset from the scope board and keeps its wire
 * connections and saved block model. The constructor registers the pin in the run surface's touch,
 * click, wire-delete and save lists, and delete removes those same references. A touch near the
 * pin during motion sends a "connect" bundle to the connection handler, whose later onSave call
 * attaches or detaches the pending wire and records its asset-wire index in pinIndices.
 * onIndexSelected keeps those indices in step when an asset wire is deleted. During simulation
 * sampleVoltage copies the wire voltage into a per-channel global and a ring buffer, and draw
 * colours the pin by selection or by voltage.
 */
package com.example.fastindustrialdevelopment.SimulationPart.scope;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.MotionEvent;

import com.example.fastindustrialdevelopment.IOBlockPart.block.BlockConfig;
import com.example.fastindustrialdevelopment.IOBlockPart.block.Refreshable;
import com.example.fastindustrialdevelopment.IOBlockPart.callbacks.IndexCallback;
import com.example.fastindustrialdevelopment.SimulationPart.ConnectionHandler;
import com.example.fastindustrialdevelopment.SimulationPart.RunFragment;
import com.example.fastindustrialdevelopment.SimulationPart.RunLayout;
import com.example.fastindustrialdevelopment.SimulationPart.RunSurface;
import com.example.fastindustrialdevelopment.SimulationPart.registry.RunState;
import com.example.fastindustrialdevelopment.SimulationPart.synoptic.CircuitComponent;
import com.example.fastindustrialdevelopment.SimulationPart.synoptic.SpinWaiter;
import com.example.fastindustrialdevelopment.SimulationPart.synoptic.TouchHandler;
import com.example.fastindustrialdevelopment.SimulationPart.synoptic.WireView;

import app.callbacks.BundleListener;
import app.callbacks.MotionListener;
import app.callbacks.StateSaver;
import app.callbacks.TouchFilter;

import java.util.ArrayList;
import java.util.List;

/**
 * Each listener field below points at this object, so delete can unregister exactly the references
 * that the constructor registered.
 */
public class ScopeInputPinView extends CircuitComponent implements TouchFilter, MotionListener, StateSaver,
        Refreshable, IndexCallback, TouchHandler {

    /**
     * Diameter of circle
     */
    private float width = 20;

    /**
     * Used with width for the touch hit boxes, in unzoomed units.
     */
    private float height = 20;

    /**
     * Next write position in this channel's sample buffer; it goes back to 0 when the buffer
     * fills.
     */
    private int sampleCount = 0;
    /**
     * Whether the pin is selected.
     */
    private boolean selected;

    /**
     * Indices of the wires connected to this pin.
     */
    public List<Integer> pinIndices = new ArrayList<>();
    /**
     * Last voltage read from the input wires; after a successful build a nonzero value draws the
     * pin red.
     */
    private float voltage = 0;
    /**
     * Top-left of the drawn box, set only in draw and used by the hit tests, so both stay 0 until
     * the first draw.
     */
    private float pinX, pinY;
    public float centerX, centerY;
    /**
     * runSurface
     */
    private final RunSurface surface;

    /**
     * Computed once from width when the field is initialised: 20 / 2 = 10.
     */
    private float radius = width / 2;

    private Paint outlinePaint, pinPaint, labelPaint, fillPaint, hoverPaint;

    public TouchHandler touchListener;

    public TouchFilter elementListener;

    public MotionListener connectionListener;

    public StateSaver baseListener;

    /**
     * Saved block state
     */
    private BlockConfig pinModel;

    /**
     * Fixed position relative to the scope board; it re-anchors the pin when the board moves and
     * is what refresh saves.
     */
    private final float offsetX;

    private final float offsetY;

    /**
     * Position in scopeInputPins at construction; draw and sampleVoltage look the position up
     * again, because removing earlier pins shifts it.
     */
    public final int index;

    private int onColor;

    private int offColor;

    /**
     * Captured once, so later changes to ConnectionHandler.connectionListener do not reach this
     * pin.
     */
    private BundleListener actionHandler;

    private final IndexCallback pinViewListener;

    private final Refreshable pinListener;

    public ScopeInputPinView(RunSurface surface, float x, float y){
        super();

        surface.getContext();
        initPaints();

        this.surface = surface;
        ScopeView scopeView = surface.scopeBoard;
        // Board position plus offset, e.g. a board at (100, 50) with offset (10, 30) gives a
        // centre of (110, 80).
        centerX = scopeView.posX + x;
        centerY = scopeView.posY + y;
        offsetX = x;
        offsetY = y;


        //COLOR_1
        offColor = Color.parseColor("#bbbbbb");
        onColor = Color.parseColor("#0066aa");

        //Initialisation
        touchListener = this;
        elementListener = this;
        connectionListener = this;
        baseListener = this;
        actionHandler = ConnectionHandler.connectionListener;
        pinViewListener = this;
        pinListener = this;

        //Add Listener
        surface.scopeBoard.listeners.add(this);
        surface.touchBlocks.add(elementListener);
        surface.clickBlocks.add(connectionListener);

        // Added before the BlockConfig is built, so indexOf returns this pin's slot rather than
        // -1.
        surface.scopeInputPins.add(this);

        RunSurface.logAssetWireDeleteListeners.add(this);



        //Block Properties
        pinModel = new BlockConfig("ScopeInputPinView", surface.scopeInputPins.indexOf(this), y, x, null,
               pinIndices, "null", 0, null , false);
        // refresh replaces this same model instance and delete removes it, both by identity.
        RunState.pendingBlocks.add(pinModel);

        //Saver Listeners
        RunState.components.add(this);

        // This must follow the add to scopeInputPins.
        index = surface.scopeInputPins.indexOf(this);

        updateCenter();

    }

    private void initPaints(){
        outlinePaint = new Paint();
        outlinePaint.setColor(Color.GRAY);
        outlinePaint.setAntiAlias(true);
        outlinePaint.setStrokeWidth(6f);
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setStrokeJoin(Paint.Join.ROUND);
        outlinePaint.setStrokeCap(Paint.Cap.ROUND);

        hoverPaint = new Paint();
        hoverPaint.setColor(Color.parseColor("#006699"));
        hoverPaint.setAntiAlias(true);
        hoverPaint.setStrokeWidth(12f);
        hoverPaint.setStyle(Paint.Style.STROKE);
        hoverPaint.setStrokeJoin(Paint.Join.ROUND);
        hoverPaint.setStrokeCap(Paint.Cap.ROUND);

        fillPaint = new Paint();

        //PINCOLOR
        pinPaint = new Paint();

        //LABELCOLOR
        labelPaint = new Paint();
        labelPaint.setColor(Color.parseColor("#0066aa"));
        labelPaint.setTextSize(55f);

    }



    /**
     * The additions reduce to centerX = posX + offsetX, e.g. 110 + (200 - 110) + 10 = 210 after
     * the board moves to x 200 with offset 10.
     */
    @Override
    public void handleTouch(MotionEvent evt) {

        //relative movement
        centerX += ((surface.scopeBoard.posX - centerX) + offsetX);
        centerY += ((surface.scopeBoard.posY - centerY) + offsetY);

        //Remove Selection
        selected = false;
        updateCenter();

    }

    /**
     * Only a touch inside the zoomed width-by-height box sets panning; true is returned for every
     * event.
     */
    @Override
    public boolean onTouchIntercept(MotionEvent e) {
        selected = false;
        float touchX = e.getX(), touchY = e.getY();
        float     x1 = pinX,
                x2 = pinX + width;
        x2 *= surface.zoom;
        float y1 = pinY,
                y2 = pinY + height;
        x1 *= surface.zoom;
        y1 *= surface.zoom;
        y2 *= surface.zoom;
        if (touchX >= x1 && touchX < x2 && touchY >= y1 && touchY < y2)
            surface.panning = true;

        return true;
    }

    @Override
    public void onSave(Bundle bundle) {

        Boolean isConnectPinInput = bundle.getBoolean("isConnectPinInput");

        // The disconnect branch runs before the connect branch, so a bundle that asks for both
        // detaches the current wire first.
        if (bundle.getString("action").equals("disconnectWirePointerPinInput")){

            // remove internal Connection.
            inputWires.remove(ConnectionHandler.wireManager);

            //Pin logic handling
            Integer wirePointerIndex = surface.assetWires.indexOf(ConnectionHandler.wireManager);

            pinIndices.remove(wirePointerIndex);

        }

        if (isConnectPinInput){

            ConnectionHandler.wireManager.attachTerminal(this, 1);

            inputWires.add(ConnectionHandler.wireManager);

            //Create logical pin connectivity
            int outputIndex = surface.assetWires.indexOf(ConnectionHandler.wireManager);

            //Handle Logical Indices from point of view of gate
            pinIndices.add(outputIndex);

        }

    }

    /**
     * Called with the index of an asset wire being deleted. Boxing to Integer makes remove match
     * by value, and the wire is fetched by that index before the indices shift.
     */
    @Override
    public void onIndexSelected(int index) {
        Integer removableIndex = index;

        // Check removable index exists, if so delete and remove from input
        if (this.pinIndices.contains(removableIndex)){
            pinIndices.remove(removableIndex);

            inputWires.remove(surface.assetWires.get(index));
        }


        // Decrement all appropriately
        for (Integer i : getPinIndices()){
            if (i >= removableIndex)
                pinIndices.set(pinIndices.indexOf(i), i - 1);
        }


    }

    /**
     * The connect hit box is larger than the panning box: with pinY 100 and zoom 1 it spans y 90
     * to 140 and extends 30 units past the right edge.
     */
    @Override
    public void onMotion(MotionEvent e) {
        float touchX = e.getX(), touchY = e.getY();
        float   x1 = pinX,
                x2 = pinX + width + 30;

        x1 *= surface.zoom;
        x2 *= surface.zoom;

        float   y1 = pinY - 10,
                y2 = pinY + height + 20;
        y1 *= surface.zoom;
        y2 *= surface.zoom;

        if (touchX >= x1 && touchX < x2 && touchY >= y1 && touchY < y2) {
            selected = true;

            Bundle bundle = new Bundle();
            bundle.putString("action", "connect");
            bundle.putBoolean("isConnectPinInput", true);

            // The first pin touched becomes pendingFirst with normalDirection true, and a second
            // pin becomes pendingSecond.
            if (ConnectionHandler.pendingFirst == null) {
                bundle.putBoolean("normalDirection", true);
                ConnectionHandler.pendingFirst = baseListener;
            } else {
                bundle.putBoolean("normalDirection", false);
                ConnectionHandler.pendingSecond = baseListener;
            }
            bundle.putFloat("x", centerX + radius);
            bundle.putFloat("y", centerY + radius);

            actionHandler.onBundle(bundle);
        } else {
            selected = false;
        }

    }

    /**
     * Copies the offset, the indices and the current list position into the model, then writes it
     * back at its own slot in pendingBlocks.
     */
    @Override
    public void refresh() {
        pinModel.setPosX(offsetX);
        pinModel.setPosY(offsetY);
        pinModel.setOutputIndices(pinIndices);
        pinModel.reserveSlot(surface.scopeInputPins.indexOf(this));
        RunState.pendingBlocks.set(RunState.pendingBlocks.indexOf(pinModel), pinModel);
    }

    /**
     * Returns a copy, so callers can iterate while pinIndices changes.
     */
    public List<Integer> getPinIndices() {
        return new ArrayList<>(pinIndices);
    }

    /**
     * The delete bundle is sent first, then the listeners are removed, then the wires; removing
     * the pin from scopeInputPins last shifts the channel numbers of later pins.
     */
    public void delete() {
        // Deselect pin
        this.selected = false;

        Bundle b = new Bundle();
        b.putString("action", "delete");
        actionHandler.onBundle(b);

        // Remove all event listeners
        RunSurface.logAssetWireDeleteListeners.remove(pinViewListener);
        surface.clickBlocks.remove(connectionListener);
        surface.touchBlocks.remove(elementListener);
        surface.scopeBoard.listeners.remove(touchListener);
        RunState.components.remove(pinListener);


        // Delete associated wires
        for (WireView wire : getInputWires())
            surface.removeAssetWire(wire);

        RunState.pendingBlocks.remove(pinModel);
        surface.scopeInputPins.remove(this);
    }

    public void draw(Canvas canvas) {

        // With centerX 110, radius 10 and surface offset 0, pinX is 120 and the circle is centred
        // at 130.
        pinX = centerX + radius + surface.offsetX;
        pinY = centerY + surface.offsetY;

        canvas.drawCircle(pinX + radius, pinY + radius, radius, outlinePaint);

        pinPaint.setColor(selected ? onColor : offColor);
        fillPaint.setColor(offColor);

        // After a successful build the fill shows the voltage instead of the selection state.
        if (RunFragment.buildSucceeded)
        {
            pinPaint.setColor(voltage != 0 ? Color.RED : Color.BLUE);
        }
        canvas.drawCircle(pinX + radius, pinY + radius, radius, pinPaint);




        labelPaint.setColor(Color.BLACK);
        labelPaint.setTextSize(14f);

        // The channel label uses the pin's current list position and is drawn 10 units above the
        // box.
        String label = "Ch" + surface.scopeInputPins.indexOf(this);
        canvas.drawText(label, pinX, pinY - 10, labelPaint);

    }



    /**
     * When several wires are attached the last one's voltage wins, and with no wires the previous
     * voltage is kept.
     */
    public void sampleVoltage() {

        for (WireView assets : getInputWires()){

            voltage = assets.getData().getFloat("voltage",0);

        }

        //Store Channel Voltage globally
        RunLayout.bounds[surface.scopeInputPins.indexOf(this)] = voltage;

        //add voltage to buffer
        try {
            // list.get throws before sampleCount++ runs when no buffer exists for this channel, so
            // no sample is counted; that exception is ignored.
            surface.scopeBoard.channelBuffers.get(surface.scopeInputPins.indexOf(this))[sampleCount++] = voltage;
        } catch (IndexOutOfBoundsException ignore) { }

        //if the buffer is full restart the filling process
        if (surface.scopeInputPins.indexOf(this) < surface.scopeBoard.channelBuffers.size()
                && sampleCount >= surface.scopeBoard.channelBuffers.get(surface.scopeInputPins.indexOf(this)).length) {
            sampleCount = 0;

            new SpinWaiter().busyWaitMillis(75);
        }

    }

    /**
     * Sets the superclass bounds from the centre: maxX = centerX + 20 and minY = centerY + 10.
     */
    public void updateCenter() {
        super.maxX = centerX + width;
        super.minY = centerY + radius;
    }
}
