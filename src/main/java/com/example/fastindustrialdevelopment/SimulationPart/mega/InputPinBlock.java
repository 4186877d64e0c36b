/*
 * Models one input pin of the simulated Mega board as a small square drawn at a fixed offset from
 * the board. Wires can be attached to it, and it feeds their voltage into the CPU memory. The
 * constructor registers the block with the surface touch, click and pin lists, with the
 * wire-delete listeners and with RunState, and delete undoes each of those registrations. A drag
 * that ends inside the square (onMotion) sends a connect bundle through ConnectionHandler, and
 * onSave attaches or detaches ConnectionHandler.wireManager. updatePinVoltage takes the lowest
 * voltage among the attached wires and writes it into cpu.memory, both as a two-byte result and as
 * a port bit.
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
import com.example.fastindustrialdevelopment.SimulationPart.synoptic.WireView;

import app.callbacks.MotionListener;
import app.callbacks.StateSaver;
import app.callbacks.TouchFilter;
import app.callbacks.BundleListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.NoSuchElementException;

public final class InputPinBlock extends CircuitComponent implements TouchFilter, MotionListener, StateSaver,
        Refreshable, IndexCallback, TouchHandler {
    private final RunSurface surface;
    /**
     * Positions in surface.assetWires of the attached wires, kept alongside connectedWires.
     * onIndexSelected renumbers them when an asset wire is deleted, and refresh stores them as the
     * record's output indices.
     */
    public List<Integer> wireIndices;
    /**
     * Saved-block record for this pin. It is added to RunState.pendingBlocks in the constructor
     * and replaced in place by refresh.
     */
    private BlockConfig pin;
    public List<WireView> connectedWires;
    private Paint labelPaint, offPaint, fillPaint, borderPaint, highlightPaint;
    private boolean connecting;
    private int offColor, onColor;
    private float width, height, screenX, screenY;
    /**
     * World position, set to the board position plus offsetX and offsetY by the constructor and by
     * handleTouch; draw adds the surface offset on top.
     */
    public float posX, posY;
    private final float offsetX, offsetY;
    private float voltage;
    /**
     * Memory address and bit number this pin writes in cpu.memory, taken from board.outputPins at
     * this pin's index.
     */
    public final int port;
    public final int bit;
    /**
     * The constructor points each of these aliases at this object, and delete uses them to
     * unregister the same object it registered.
     */
    public TouchHandler wireEndpoint;
    public TouchFilter pinNode;
    public MotionListener pinOwner;
    public StateSaver pinSource;
    private BundleListener bundleSender;
    private final Refreshable pinSink;
    private final IndexCallback pinListener;
    public final int pinIndex;

    public InputPinBlock(RunSurface surface, float offsetX, float offsetY) {
        this.width = 20;
        this.height = 20;
        this.wireIndices = new ArrayList<>();
        this.voltage = 0;
        this.connectedWires = new ArrayList<>();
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
        // Joining arduinoMegaInputPins before the indexOf calls below makes the BlockConfig slot
        // and pinIndex equal this pin's position in that list, so board.outputPins must already
        // hold an entry at that position.
        surface.arduinoMegaInputPins.add(this);
        RunSurface.logAssetWireDeleteListeners.add(this);
        pin = new BlockConfig("ArduinoMegaInputPin", surface.arduinoMegaInputPins.indexOf(this),
                offsetY, offsetX, null, wireIndices, "null", 0, null, false);
        RunState.pendingBlocks.add(pin);
        RunState.components.add(this);
        pinIndex = surface.arduinoMegaInputPins.indexOf(this);
        port = board.outputPins.get(pinIndex).getAddress();
        bit = board.outputPins.get(pinIndex).getBit();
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
        // Adding (board.posX - posX + offsetX) leaves posX = board.posX + offsetX whatever posX
        // was before; a board at 300 and an offset of 40 give 340, so the pin follows the board.
        posX += board.posX - posX + offsetX;
        posY += board.posY - posY + offsetY;
        connecting = false;
        updateBounds();
    }

    /**
     * Caches the drawn top-left corner in screenX and screenY for the hit tests in
     * onTouchIntercept and onMotion, so until the first draw those tests use a box at 0,0.
     */
    public void draw(Canvas canvas) {
        // The square starts half a width right of posX: posX 100, width 20 and surface offset 0
        // give left 110 and right 130.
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
        // Once a build has succeeded, the connect colours are replaced by red for a nonzero
        // voltage and blue for zero.
        if (RunFragment.buildSucceeded) fillPaint.setColor(voltage != 0 ? Color.RED : Color.BLUE);
        canvas.drawRect(left, top, left + width, top + height, fillPaint);

        if (RunFragment.buildSucceeded) labelPaint.setColor(Color.parseColor("#ffffff"));
        labelPaint.setTextSize(12);
        // The label is the pin's current position in arduinoMegaInputPins, so it changes when an
        // earlier pin is deleted.
        canvas.drawText("" + surface.arduinoMegaInputPins.indexOf(this), screenX + 3, screenY + 15, labelPaint);
    }

    public void updateBounds() {
        maxX = posX + width;
        minY = posY + width;
    }

    @Override
    public boolean onTouchIntercept(MotionEvent e) {
        connecting = false;
        float px = e.getX();
        float py = e.getY();
        // The hit box is the cached screen box times zoom. For example, screenX 100, width 20 and
        // zoom 2 give 200 to 240. The method always returns true, and only a touch inside claims
        // the gesture.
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
        // The wire concerned is always ConnectionHandler.wireManager, not a value carried in the
        // bundle, and isConnectPinInput matters only when the action is not a disconnect.
        boolean isIn = data.getBoolean("isConnectPinInput");
        String action = data.getString("action");
        if (action.equals("disconnectWirePointerPinInput")) {
            connectedWires.remove(ConnectionHandler.wireManager);
            // Holding the index as Object makes wireIndices.remove take the remove(Object)
            // overload, so the matching value is removed rather than the element at that position.
            Object o = surface.assetWires.indexOf(ConnectionHandler.wireManager);
            wireIndices.remove(o);
        } else {
            if (isIn) {
                // Terminal 1 is the slot this input pin takes on the wire; the output pin block
                // uses 2.
                ConnectionHandler.wireManager.attachTerminal(this, 1);
                connectedWires.add(ConnectionHandler.wireManager);
                wireIndices.add(surface.assetWires.indexOf(ConnectionHandler.wireManager));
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
        // Uses the same zoomed box as onTouchIntercept; a release outside the box only clears
        // connecting.
        if (px >= ux && px < ux2 && py >= uy && py < uy2) {
            connecting = true;
            Bundle data = new Bundle();
            data.putString("action", "connect");
            data.putBoolean("isConnectPinInput", true);
            // The first pin touched becomes pendingFirst with normalDirection true. A pin touched
            // while another is pending becomes pendingSecond with normalDirection false.
            if (ConnectionHandler.pendingFirst == null) {
                data.putBoolean("normalDirection", true);
                ConnectionHandler.pendingFirst = pinSource;
            } else {
                data.putBoolean("normalDirection", false);
                ConnectionHandler.pendingSecond = pinSource;
            }
            // The anchor is in world coordinates, one width right of and below posX, posY; a pin
            // at 100,100 sends 120,120.
            data.putFloat("x", posX + width);
            data.putFloat("y", posY + width);
            bundleSender.onBundle(data);
        } else {
            connecting = false;
        }
    }

    @Override
    public void refresh() {
        // Stores the offsets, not posX and posY, so the saved record stays relative to the board.
        pin.setPosX(offsetX);
        pin.setPosY(offsetY);
        pin.setOutputIndices(wireIndices);
        pin.reserveSlot(surface.arduinoMegaInputPins.indexOf(this));
        // pin must still be in RunState.pendingBlocks. After delete, indexOf returns -1 and
        // set(-1, ...) throws IndexOutOfBoundsException.
        RunState.pendingBlocks.set(RunState.pendingBlocks.indexOf(pin), pin);
    }

    @Override
    public List<WireView> getInputWires() {
        // Returns a copy, so delete and updatePinVoltage can loop over it even if connectedWires
        // changes meanwhile.
        return new ArrayList<>(connectedWires);
    }

    public List<Integer> getWireIndices() {
        return new ArrayList<>(wireIndices);
    }

    /**
     * Sends the delete bundle first, then leaves every list the constructor joined, removing each
     * attached wire from the surface along the way.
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
        for (WireView wire : getInputWires()) surface.removeAssetWire(wire);
        RunState.pendingBlocks.remove(pin);
        surface.arduinoMegaInputPins.remove(this);
    }

    @Override
    public void onIndexSelected(int index) {
        // Receives the position of a deleted asset wire, and surface.assetWires.get(index) must
        // still be valid when this runs.
        if (wireIndices.contains(index)) {
            // Integer.valueOf selects remove(Object), so the value index is removed, not the
            // element at position index.
            wireIndices.remove(Integer.valueOf(index));
            Object o = surface.assetWires.get(index);
            connectedWires.remove(o);
        }
        // Every remaining index at or above the deleted one moves down by one: [2, 5, 7] with
        // index 5 becomes [2, 7] and then [2, 6]. Looping over a copy lets set edit wireIndices
        // during the loop.
        for (int i : getWireIndices()) {
            if (i >= index) {
                List<Integer> list = wireIndices;
                list.set(list.indexOf(i), i - 1);
            }
        }
    }

    /**
     * Takes the lowest voltage among the attached wires and leaves out any wire whose data cannot
     * be read. With no readings, Collections.min throws NoSuchElementException and the voltage
     * becomes 0.
     */
    public void updatePinVoltage() {
        try {
            List<Float> voltages = new ArrayList<>();
            for (WireView wire : getInputWires()) {
                try {
                    voltages.add(wire.getData().getFloat("voltage", 0));
                } catch (Exception ignored) {
                }
            }
            voltage = Collections.min(voltages);
        } catch (ClassCastException | NoSuchElementException e) {
            voltage = 0;
        }
        // A pending conversion on this pin's channel gets the voltage (x1000) in the two result bytes
        if ((surface.arduinoMegaBoard.cpu.memory[4034] & 0b00000001) == 1) {
            if (this.port == 0x0F80) {
                // Bits 2 and up of that byte must equal this pin's bit number.
                if ((surface.arduinoMegaBoard.cpu.memory[4034] & 0b11111111) >> 2 == bit) {
                    // A voltage of 5 gives 5000 = 0x1388, so 0x88 (136) goes in the low byte at
                    // 4035 and 0x13 (19) in the high byte at 4036; bit 1 of 4034 is then cleared.
                    surface.arduinoMegaBoard.cpu.memory[4035] = (int) (voltage * 1000) & 0b1111111111111111 & 0b11111111;
                    surface.arduinoMegaBoard.cpu.memory[4036] = ((int) (voltage * 1000) & 0b1111111111111111) >> 8;
                    surface.arduinoMegaBoard.cpu.memory[4034] = (surface.arduinoMegaBoard.cpu.memory[4034] & 0b11111111) & 0b11111101;
                }
            }
        }
        // The two-byte write above uses the raw minimum voltage. Only afterwards is voltage
        // reduced to 0 or 1 and mirrored into bit number bit of memory[port]; bit 3, for example,
        // ORs in 8 or clears it with ~8.
        if (voltage != 0) {
            voltage = 1;
            surface.arduinoMegaBoard.cpu.memory[port] = (surface.arduinoMegaBoard.cpu.memory[port] & 0b11111111) | (1 << bit);
        } else {
            voltage = 0;
            surface.arduinoMegaBoard.cpu.memory[port] = (surface.arduinoMegaBoard.cpu.memory[port] & 0b11111111) & ~(1 << bit);
        }
    }
}
