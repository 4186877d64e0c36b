/*
 * Models one output pin of the simulated Mega board as a square drawn at a fixed offset from the
 * board, turning its port bit in CPU memory into a voltage on every attached wire. Construction
 * registers the block with the surface touch, click and pin lists, with the wire-delete listeners
 * and with RunState, and delete reverses each of those registrations. Touch, drag and the connect
 * and disconnect bundles handled in onSave work as for the input pin, except that wires go in the
 * inherited outputWires list and take terminal 2. sendVoltage reads the bit from cpu.memory and
 * writes supplyVoltage or 0 into each output wire's data.
 */
package com.example.fastindustrialdevelopment.SimulationPart.mega;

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
import com.example.fastindustrialdevelopment.SimulationPart.RunSurface;
import com.example.fastindustrialdevelopment.SimulationPart.registry.RunState;
import com.example.fastindustrialdevelopment.SimulationPart.synoptic.CircuitComponent;
import com.example.fastindustrialdevelopment.SimulationPart.synoptic.TouchHandler;
import com.example.fastindustrialdevelopment.SimulationPart.synoptic.VccView;
import com.example.fastindustrialdevelopment.SimulationPart.synoptic.WireView;

import app.callbacks.MotionListener;
import app.callbacks.StateSaver;
import app.callbacks.TouchFilter;
import app.callbacks.BundleListener;

import java.util.ArrayList;
import java.util.List;

public final class OutputPinBlock extends CircuitComponent implements TouchFilter, MotionListener, StateSaver,
        Refreshable, IndexCallback, TouchHandler {
    private final RunSurface surface;
    /**
     * Positions in surface.assetWires of the wires in outputWires. refresh stores them as the
     * record's input indices, and onIndexSelected renumbers them.
     */
    public List<Integer> wireIndices;
    private BlockConfig pin;
    private Paint labelPaint, offPaint, fillPaint, borderPaint, highlightPaint;
    private boolean connecting;
    private int offColor, onColor;
    private float width, height, screenX, screenY;
    public float posX, posY;
    private final float offsetX, offsetY;
    private float voltage;
    /**
     * Address and bit read by sendVoltage, taken from board.inputPins at this pin's index in
     * arduinoMegaOutputPins.
     */
    public final int port;
    public final int bit;
    public TouchHandler wireEndpoint;
    public TouchFilter pinNode;
    public MotionListener pinOwner;
    public StateSaver pinSource;
    private BundleListener bundleSender;
    private final Refreshable pinSink;
    private final IndexCallback pinListener;
    private final int pinIndex;

    public OutputPinBlock(RunSurface surface, float offsetX, float offsetY) {
        this.width = 20;
        this.height = 20;
        this.wireIndices = new ArrayList<>();
        this.voltage = 0;
        surface.getContext();
        initPaints();
        this.surface = surface;
        MegaSimulationThread board = surface.arduinoMegaBoard;
        this.posX = board.posX + offsetX;
        this.posY = board.posY + offsetY;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.offColor = Color.GRAY;
        this.onColor = Color.parseColor("#0066aa");
        wireEndpoint = this;
        pinNode = this;
        pinOwner = this;
        pinSource = this;
        bundleSender = ConnectionHandler.connectionListener;
        pinListener = this;
        pinSink = this;
        surface.arduinoMegaBoard.pinViews.add(this);
        surface.touchBlocks.add(pinNode);
        surface.clickBlocks.add(pinOwner);
        // Joining arduinoMegaOutputPins before the indexOf calls fixes pinIndex and the
        // BlockConfig slot to this pin's list position, so board.inputPins needs an entry at that
        // position.
        surface.arduinoMegaOutputPins.add(this);
        RunSurface.logAssetWireDeleteListeners.add(this);
        pin = new BlockConfig("ArduinoMegaOutputPin",surface.arduinoMegaOutputPins.indexOf(this),
                offsetY, offsetX, wireIndices,null, "null", 0, null, false);
        RunState.pendingBlocks.add(pin);
        RunState.components.add(this);
        pinIndex = surface.arduinoMegaOutputPins.indexOf(this);
        port = board.inputPins.get(pinIndex).getAddress();
        bit = board.inputPins.get(pinIndex).getBit();
        updateBounds();
    }

    private void initPaints() {
        borderPaint = new Paint();
        borderPaint.setColor(Color.BLACK);
        borderPaint.setAntiAlias(true);
        borderPaint.setStrokeWidth(6);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeJoin(Paint.Join.ROUND);
        borderPaint.setStrokeCap(Paint.Cap.ROUND);
        highlightPaint = new Paint();
        highlightPaint.setColor(Color.parseColor("#006699"));
        highlightPaint.setAntiAlias(true);
        highlightPaint.setStrokeWidth(12);
        highlightPaint.setStyle(Paint.Style.STROKE);
        highlightPaint.setStrokeJoin(Paint.Join.ROUND);
        highlightPaint.setStrokeCap(Paint.Cap.ROUND);
        offPaint = new Paint();
        fillPaint = new Paint();
        labelPaint = new Paint();
        labelPaint.setColor(Color.parseColor("#0066aa"));
        labelPaint.setTextSize(55);
    }

    @Override
    public void handleTouch(MotionEvent e) {
        MegaSimulationThread board = surface.arduinoMegaBoard;
        // Leaves posX = board.posX + offsetX whatever posX was before, so a board move carries the
        // pin with it.
        posX += board.posX - posX + offsetX;
        posY += board.posY - posY + offsetY;
        connecting = false;
        updateBounds();
    }

    public void draw(Canvas canvas) {
        // Same layout as the input pin: the square is shifted half a width right of posX, and
        // screenX and screenY cache the corner for the hit tests.
        float cx = posX + width / 2;
        float left = cx + surface.offsetX;
        float top = posY + surface.offsetY;
        float right = left + width;
        float bottom = top + height;
        screenX = left;
        screenY = top;
        canvas.drawRect(left, top, right, bottom, borderPaint);
        fillPaint.setColor(connecting ? onColor : offColor);
        offPaint.setColor(offColor);
        // After a successful build the fill shows the last voltage set by sendVoltage: red when
        // nonzero, blue when zero.
        if (RunFragment.buildSucceeded) fillPaint.setColor(voltage != 0 ? Color.RED : Color.BLUE);
        canvas.drawRect(left, top, left + width, top + height, fillPaint);

        if (RunFragment.buildSucceeded) labelPaint.setColor(Color.parseColor("#ffffff"));
        labelPaint.setTextSize(12);
        canvas.drawText("" + surface.arduinoMegaOutputPins.indexOf(this), screenX + 3, screenY + 15, labelPaint);
    }

    public void updateBounds() {
        maxXAlt = posX + width;
        maxY = posY;
    }

    @Override
    public boolean onTouchIntercept(MotionEvent e) {
        connecting = false;
        float px = e.getX();
        float py = e.getY();
        // The hit box is the cached screen box times zoom. The method always returns true, and
        // only a touch inside claims the gesture.
        float ux = screenX * surface.zoom;
        float uy = screenY * surface.zoom;
        float ux2 = (screenX + width) * surface.zoom;
        float uy2 = (screenY + height) * surface.zoom;
        if (px < ux || px >= ux2 || py < uy || py >= uy2) return true;
        surface.panning = true;
        return true;
    }

    @Override
    public void onSave(Bundle data) {
        boolean isOut = data.getBoolean("isConnectPinOutput");
        String action = data.getString("action");
        // Unlike the input pin, the disconnect and connect checks are separate. A bundle with both
        // the disconnect action and isConnectPinOutput set would detach the wire and then attach
        // it again.
        if (action.equals("disconnectWirePointerPinOutput")) {
            outputWires.remove(ConnectionHandler.wireManager);
            // Declared as Object so that remove uses remove(Object) and deletes the value, not a
            // position.
            Object o = surface.assetWires.indexOf(ConnectionHandler.wireManager);
            wireIndices.remove(o);
        }
        if (isOut) {
            // Terminal 2 is the slot an output pin takes on the wire.
            ConnectionHandler.wireManager.attachTerminal(this, 2);
            outputWires.add(ConnectionHandler.wireManager);
            wireIndices.add(surface.assetWires.indexOf(ConnectionHandler.wireManager));
        }
    }

    @Override
    public void onIndexSelected(int index) {
        // index is the position of a deleted asset wire and must still be valid in
        // surface.assetWires here.
        if (wireIndices.contains(index)) {
            wireIndices.remove(Integer.valueOf(index));
            Object o = surface.assetWires.get(index);
            outputWires.remove(o);
        }
        // Indices at or above the deleted one shift down by one, so [1, 4] with index 2 becomes
        // [1, 3]. The loop walks a copy while set edits wireIndices.
        for (int i : getWireIndices()) {
            if (i >= index) {
                List<Integer> list = wireIndices;
                list.set(list.indexOf(i), i - 1);
            }
        }
    }

    @Override
    public void onMotion(MotionEvent e) {
        float px = e.getX();
        float py = e.getY();
        float ux = screenX * surface.zoom;
        float uy = screenY * surface.zoom;
        float ux2 = (screenX + width) * surface.zoom;
        float uy2 = (screenY + height) * surface.zoom;
        if (px >= ux && px < ux2 && py >= uy && py < uy2) {
            connecting = true;
            Bundle data = new Bundle();
            data.putString("action", "connect");
            data.putBoolean("isConnectPinOutput", true);
            // The first pin touched becomes pendingFirst with normalDirection true; otherwise this
            // pin becomes pendingSecond.
            if (ConnectionHandler.pendingFirst == null) {
                data.putBoolean("normalDirection", true);
                ConnectionHandler.pendingFirst = pinSource;
            } else {
                data.putBoolean("normalDirection", false);
                ConnectionHandler.pendingSecond = pinSource;
            }
            // The anchor is at posX + width and posY, the top row, where the input pin uses posY +
            // width.
            data.putFloat("x", posX + width);
            data.putFloat("y", posY);
            bundleSender.onBundle(data);
        } else {
            connecting = false;
        }
    }

    @Override
    public void refresh() {
        pin.setPosX(offsetX);
        pin.setPosY(offsetY);
        pin.setInputIndices(wireIndices);
        pin.reserveSlot(surface.arduinoMegaOutputPins.indexOf(this));
        // Throws IndexOutOfBoundsException if pin is no longer in pendingBlocks, since indexOf
        // then gives -1.
        RunState.pendingBlocks.set(RunState.pendingBlocks.indexOf(pin), pin);
    }

    public List<Integer> getWireIndices() {
        return new ArrayList<>(wireIndices);
    }

    /**
     * Broadcasts the delete bundle before unregistering. It then removes each attached wire from
     * the surface and finally leaves arduinoMegaOutputPins, which renumbers the labels of later
     * pins.
     */
    public void delete() {
        connecting = false;
        Bundle data = new Bundle();
        data.putString("action", "delete");
        bundleSender.onBundle(data);
        RunSurface.logAssetWireDeleteListeners.remove(pinListener);
        surface.touchBlocks.remove(pinNode);
        surface.clickBlocks.remove(pinOwner);
        surface.arduinoMegaBoard.pinViews.remove(wireEndpoint);
        RunState.components.remove(pinSink);
        for (WireView wire : getOutputWires()) surface.removeAssetWire(wire);
        RunState.pendingBlocks.remove(pin);
        surface.arduinoMegaOutputPins.remove(this);
    }

    public void sendVoltage() {
        Bundle data = new Bundle();
        data.putString("type", "ACTIVE");
        // Masks memory[port] to its low byte and tests bit number bit. With bit 5, a value of 0x20
        // gives supplyVoltage and 0x00 gives 0.
        voltage = ((surface.arduinoMegaBoard.cpu.memory[port] & 0b11111111) & (1 << bit)) != 0 ? VccView.supplyVoltage : 0;
        // The same Bundle instance is passed to every wire. With no wires nothing is sent, but
        // voltage is still updated for draw.
        for (WireView wire : getOutputWires()) {
            data.putFloat("voltage", voltage);
            wire.setData(data);
        }
    }
}
