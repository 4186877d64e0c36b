/*
 * Models an output pin of the simulated PIC18F board: a square at a fixed offset from the board
 * that drives every attached wire according to one bit of CPU memory. Construction registers the
 * pin in the surface's touch, click and pin lists and adds a BlockConfig to RunState. Connections
 * come through ConnectionHandler bundles, and onIndexSelected keeps wireIndices in step when a
 * wire leaves surface.assetWires. updateVoltageState reads the port bit and writes a voltage
 * bundle into each output wire. drawPin sets the pixel rectangle the touch tests depend on.
 */
package com.example.fastindustrialdevelopment.SimulationPart.pic18f;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.MotionEvent;

import app.callbacks.BundleListener;
import app.callbacks.MotionListener;
import app.callbacks.StateSaver;
import app.callbacks.TouchFilter;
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

import java.util.ArrayList;
import java.util.List;

public class PicOutputPin extends CircuitComponent implements TouchFilter, MotionListener, StateSaver, Refreshable, IndexCallback, TouchHandler {

    private final Refreshable pinHost;
    private final IndexCallback removable;
    public TouchHandler selectable;
    public TouchFilter drawable;
    public MotionListener touchable;
    public StateSaver connectable;
    /**
     * Positions in surface.assetWires of the wires this pin drives; refresh sets them on the model
     * with setInputIndices.
     */
    public List<Integer> wireIndices = new ArrayList<>();
    public float x, y;
    /**
     * Last voltage written by updateVoltageState; it picks the fill color after a build.
     */
    private float voltage = 0;
    public final int byteIndex;
    public final int bitIndex;
    /**
     * Position in pic18fOutputPins when built; it selects the portPins entry that supplies
     * byteIndex and bitIndex.
     */
    private final int pinIndex;
    private float width = 20, height = 20, pixelX, pixelY;
    private boolean dragging;
    private int offColor, onColor;
    private Paint borderPaint, highlightPaint, fillPaint, textPaint, unusedPaint;
    private BundleListener eventHandler;
    private final float offsetX, offsetY;
    private final RunSurface surface;
    private BlockConfig pinModel;


    public PicOutputPin(RunSurface surface, float offsetX, float offsetY) {
        surface.getContext();
        initPaints();
        this.surface = surface;
        this.x = surface.pic18fBoard.posX + offsetX;
        this.y = surface.pic18fBoard.posY + offsetY;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.offColor = Color.GRAY;
        this.onColor = Color.parseColor("#0066aa");
        this.selectable = this;
        this.drawable = this;
        this.touchable = this;
        this.connectable = this;
        this.eventHandler = ConnectionHandler.connectionListener;
        this.removable = this;
        this.pinHost = this;
        surface.pic18fBoard.touchHandlers.add(this);
        surface.touchBlocks.add(this.drawable);
        surface.clickBlocks.add(this.touchable);
        // The pin has to be in pic18fOutputPins before the indexOf lookups below, or
        // portPins.get(-1) would throw.
        surface.pic18fOutputPins.add(this);
        RunSurface.logAssetWireDeleteListeners.add(this);
        // wireIndices goes in the fifth argument here; the input pin passes its list in the sixth.
        pinModel = new BlockConfig("PIC18FoutputPin", surface.pic18fOutputPins.indexOf(this), offsetY, offsetX, wireIndices, null, "null", 0, null, false);
        RunState.pendingBlocks.add(pinModel);
        RunState.components.add(this);
        pinIndex = surface.pic18fOutputPins.indexOf(this);
        byteIndex = surface.pic18fBoard.portPins.get(pinIndex).getAddress();
        bitIndex = surface.pic18fBoard.portPins.get(pinIndex).getBit();
        updatePosition();
    }
    //*** INITIALIZATION ***

    private void initPaints() {
        borderPaint = new Paint();
        borderPaint.setColor(Color.BLACK);
        borderPaint.setAntiAlias(true);
        borderPaint.setStrokeWidth(6f);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeJoin(Paint.Join.ROUND);
        borderPaint.setStrokeCap(Paint.Cap.ROUND);
        highlightPaint = new Paint();
        highlightPaint.setColor(Color.parseColor("#006699"));
        highlightPaint.setAntiAlias(true);
        highlightPaint.setStrokeWidth(12f);
        highlightPaint.setStyle(Paint.Style.STROKE);
        highlightPaint.setStrokeJoin(Paint.Join.ROUND);
        highlightPaint.setStrokeCap(Paint.Cap.ROUND);
        unusedPaint = new Paint();
        fillPaint = new Paint();
        textPaint = new Paint();
        textPaint.setColor(Color.parseColor("#0066aa"));
        textPaint.setTextSize(55);
    }
    // *** TOUCH HANDLER ***

    @Override
    public void handleTouch(MotionEvent event) {
        // Reduces to x = posX + offsetX and y = posY + offsetY, pulling the pin back to its place
        // on the board.
        x += surface.pic18fBoard.posX - this.x + offsetX;
        y += surface.pic18fBoard.posY - this.y + offsetY;
        dragging = false;
        updatePosition();
    }

    // *** CLICK DETECTOR ***
    @Override
    public boolean onTouchIntercept(MotionEvent event) {
        dragging = false;
        float touchX = event.getX(), touchY = event.getY();
        // The touch is compared with the drawn square scaled by zoom. With pixelY 10, height 20
        // and zoom 1.5, it covers 15 up to, but not including, 45.
        float left = pixelX * surface.zoom, top = pixelY * surface.zoom;
        float right = (pixelX + width) * surface.zoom, bottom = (pixelY + height) * surface.zoom;

        if (touchX >= left && touchX < right && touchY >= top && touchY < bottom) {
            surface.panning = true;
        }
        return true;
    }

    @Override
    public void onSave(Bundle bundle) {
        // Without a default, getBoolean still returns false when the key is absent.
        Boolean isConnectPinOutput = bundle.getBoolean("isConnectPinOutput");
        String action = bundle.getString("action");
        if (action.equals("disconnectWirePointerPinOutput")) {
            outputWires.remove(ConnectionHandler.wireManager);
            // The Integer type makes remove delete the matching value instead of a position.
            Integer wirePointer = surface.assetWires.indexOf(ConnectionHandler.wireManager);
            wireIndices.remove(wirePointer);
        }

        if (isConnectPinOutput) {
            // Terminal 2 marks this pin as the driving end; the input pin attaches as terminal 1.
            ConnectionHandler.wireManager.attachTerminal(this, 2);
            outputWires.add(ConnectionHandler.wireManager);
            wireIndices.add(surface.assetWires.indexOf(ConnectionHandler.wireManager));
        }
    }

    // shift stored wire indices after a wire has been removed
    @Override
    public void onIndexSelected(final int removableIndex) {
        // The wire is looked up at removableIndex before indices shift, so it must not yet be gone
        // from assetWires.
        if (wireIndices.contains(removableIndex)) {
            wireIndices.remove(Integer.valueOf(removableIndex));
            outputWires.remove(surface.assetWires.get(removableIndex));
        }
        // Works on a copy and rewrites the live list: [1, 4] with 1 removed becomes [4], which is
        // then shifted to [3].
        List<Integer> old = copyWireIndices();
        for (Integer o : old) {
            if (o >= removableIndex) {
                wireIndices.set(wireIndices.indexOf(o), o - 1);
            }
        }
    }

    // *** MOTION LISTENER***
    @Override
    public void onMotion(MotionEvent event) {
        float touchX = event.getX(), touchY = event.getY();
        float left = pixelX * surface.zoom, top = pixelY * surface.zoom;
        float right = (pixelX + width) * surface.zoom, bottom = (pixelY + height) * surface.zoom;

        if (touchX >= left && touchX < right && touchY >= top && touchY < bottom) {
            dragging = true;
            Bundle bundle = new Bundle();
            bundle.putString("action", "connect");
            bundle.putBoolean("isConnectPinOutput", true);
            // If no pin is pending, this one starts the connection; otherwise it completes it as
            // pendingSecond.
            if (ConnectionHandler.pendingFirst == null) {
                bundle.putBoolean("normalDirection", true);
                ConnectionHandler.pendingFirst = connectable;
            } else {
                bundle.putBoolean("normalDirection", false);
                ConnectionHandler.pendingSecond = connectable;
            }
            // Refreshes the stored anchor before sending it; the anchor is the top right corner, x
            // + width and y.
            updatePosition();
            bundle.putFloat("x", x + width);
            bundle.putFloat("y", y);
            eventHandler.onBundle(bundle);
        } else {
            dragging = false;
        }
    }

    @Override
    public void refresh() {
        // The model keeps the board-relative offset, so restoring only needs the board position.
        pinModel.setPosX(offsetX);
        pinModel.setPosY(offsetY);
        pinModel.setInputIndices(wireIndices);
        pinModel.reserveSlot(surface.pic18fOutputPins.indexOf(this));
        List<BlockConfig> pendingBlocksClone = RunState.pendingBlocks;
        // Writes back through the shared RunState list; the lookup requires pinModel to still be
        // there.
        pendingBlocksClone.set(RunState.pendingBlocks.indexOf(pinModel), pinModel);
    }

    public List<Integer> copyWireIndices() {
        return new ArrayList<>(wireIndices);
    }

    /**
     * The listener is notified first; the pin then leaves every list it joined, removes each
     * output wire through the surface, and finally gives up its model and its pic18fOutputPins
     * slot.
     */
    public void delete() {
        this.dragging = false;
        Bundle bundle = new Bundle();
        bundle.putString("action", "delete");
        eventHandler.onBundle(bundle);
        RunSurface.logAssetWireDeleteListeners.remove(removable);
        surface.clickBlocks.remove(touchable);
        surface.touchBlocks.remove(drawable);
        surface.pic18fBoard.touchHandlers.remove(this.selectable);
        RunState.components.remove(this.pinHost);
        for (WireView wire : getOutputWires()) {
            surface.removeAssetWire(wire);
        }
        RunState.pendingBlocks.remove(pinModel);
        surface.pic18fOutputPins.remove(this);
    }

    // *** DRAW GUI ***
    public void drawPin(Canvas canvas) {
        float availableWidth = width / 2;
        // Half a width to the right plus the surface offset; these values are later scaled by zoom
        // in the hit tests.
        pixelX = x + availableWidth + surface.offsetX;
        pixelY = surface.offsetY + y;
        canvas.drawRect(pixelX, pixelY, pixelX + width, pixelY + width, borderPaint);
        fillPaint.setColor(dragging ? onColor : offColor);
        unusedPaint.setColor(offColor);

        // After a build, any nonzero voltage fills red and zero fills blue, whatever the dragging
        // state.
        if (RunFragment.buildSucceeded) {
            fillPaint.setColor((voltage != 0) ? Color.RED : Color.BLUE);
        }
        canvas.drawRect(pixelX, pixelY, pixelX + width, pixelY + width, fillPaint);
        textPaint.setColor(Color.parseColor("#0066aa"));
        textPaint.setTextSize(14);
        // The "Out" label sits below the square, while the input pin's "In" is drawn above it.
        canvas.drawText("Out", pixelX + 3, pixelY + 40, textPaint);
        if (RunFragment.buildSucceeded) textPaint.setColor(Color.parseColor("#ffffff"));
        textPaint.setTextSize(12);
        canvas.drawText(surface.pic18fOutputPins.indexOf(this) + "", pixelX + 3, pixelY + 15, textPaint);
    }


    public void updatePosition() {
        // Stores the wire anchor in maxXAlt and maxY, the same point onMotion reports.
        maxXAlt = x + width;
        maxY = y;
    }

    // drives the connected wires with the supply voltage when the port bit is set
    public void updateVoltageState() {
        Bundle bundle = new Bundle();
        bundle.putString("type", "ACTIVE");
        int portValue = surface.pic18fBoard.cpu.memory[byteIndex] & 0xFF;
        // The pin outputs VccView.supplyVoltage when its bit is set and 0 otherwise. With portValue 0x04 and
        // bitIndex 2, it drives VCC. The voltage is updated for drawing even with no wires
        // attached.
        voltage = ((portValue & (1 << bitIndex)) != 0) ? VccView.supplyVoltage : 0f;
        // One bundle object is filled once and handed to every wire, and each receives type ACTIVE
        // with the same voltage.
        for (WireView wire : getOutputWires()) {
            bundle.putFloat("voltage", voltage);
            wire.setData(bundle);
        }
    }
}
