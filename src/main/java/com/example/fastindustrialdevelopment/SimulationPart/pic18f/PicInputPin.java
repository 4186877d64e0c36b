/*
 * Models an input pin of the simulated PIC18F board: a small square drawn at a fixed offset from
 * the board that wires can be attached to, and whose wire voltage is written into one bit of the
 * CPU memory. The constructor registers the pin in the surface's touch, click and pin lists and
 * records a BlockConfig in RunState. Wires are attached and detached through bundles exchanged
 * with ConnectionHandler, and onIndexSelected keeps wireIndices aligned with surface.assetWires.
 * drawPin must run before any hit test, because it is the only place pixelX and pixelY are set.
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
import com.example.fastindustrialdevelopment.SimulationPart.synoptic.WireView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.NoSuchElementException;

public class PicInputPin extends CircuitComponent implements TouchFilter, MotionListener, StateSaver, Refreshable, IndexCallback, TouchHandler {

    private final Refreshable pinHost;
    private final IndexCallback removable;
    public TouchHandler selectable;
    public TouchFilter drawable;
    public MotionListener touchable;
    public StateSaver connectable;
    /**
     * Positions in surface.assetWires of the wires attached to this pin; the list is passed to the
     * BlockConfig and set on it again in refresh.
     */
    public List<Integer> wireIndices = new ArrayList<>();
    /**
     * Index of this pin in surface.pic18fInputPins when it was built; it also selects the entry in
     * pinItems that gives the memory byte and bit this pin writes.
     */
    public final int pinIndex;
    public final int byteIndex;
    public final int bitIndex;
    public float x, y;
    /**
     * Size of the square in surface units; only width is used when drawing and anchoring.
     */
    private float width = 20, height = 20, pixelX, pixelY;
    private boolean dragging;
    /**
     * level holds 0 or 1 after updateVoltageState and picks the red or blue fill once a build has
     * succeeded.
     */
    private int offColor, onColor, level = 0;
    private Paint borderPaint, highlightPaint, fillPaint, textPaint, unusedPaint;
    private BundleListener eventHandler;
    /**
     * Fixed offset from the board origin, kept so the pin can be re-anchored when the board moves.
     */
    private final float offsetX, offsetY;
    private final RunSurface surface;
    private BlockConfig pinModel;

    public PicInputPin(RunSurface surface, float offsetX, float offsetY) {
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
        // The pin must be in pic18fInputPins before the indexOf calls below; otherwise indexOf
        // returns -1 and pinItems.get(-1) throws.
        surface.pic18fInputPins.add(this);
        RunSurface.logAssetWireDeleteListeners.add(this);
        // wireIndices goes in the sixth argument, the slot refresh later updates with
        // setOutputIndices; the output pin uses the fifth.
        pinModel = new BlockConfig("PIC18FinputPin", surface.pic18fInputPins.indexOf(this), offsetY, offsetX, null, wireIndices, "null", 0, null, false);
        RunState.pendingBlocks.add(pinModel);
        RunState.components.add(this);
        this.pinIndex = surface.pic18fInputPins.indexOf(this);
        this.byteIndex = surface.pic18fBoard.pinItems.get(pinIndex).getAddress();
        this.bitIndex = surface.pic18fBoard.pinItems.get(pinIndex).getBit();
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
        // Equivalent to x = posX + offsetX, so the pin snaps back to the board. Example: board at
        // 100, offset 30 and old x 95 gives 95 + 100 − 95 + 30 = 130. The event itself is not
        // read.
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
        // The hit box is the last drawn pixel rectangle scaled by zoom: pixelX 40 with zoom 2
        // covers 80 up to, but not including, 120.
        float left = pixelX * surface.zoom, top = pixelY * surface.zoom;
        float right = (pixelX + width) * surface.zoom, bottom = (pixelY + height) * surface.zoom;

        if (touchX >= left && touchX < right && touchY >= top && touchY < bottom) {
            surface.panning = true;
        }
        // Returns true whether or not the touch hit the pin; a hit only sets the surface's panning
        // flag.
        return true;
    }
    // *** STATE SAVER ***

    @Override
    public void onSave(Bundle bundle) {
        Boolean isConnectPinInput = bundle.getBoolean("isConnectPinInput", false);
        String action = bundle.getString("action");
        // The bundle must carry an action string, because equals is called on it; both branches
        // can run for one bundle.
        if (action.equals("disconnectWirePointerPinInput")) {
            inputWires.remove(ConnectionHandler.wireManager);
            // Boxed as Integer so remove(Object) deletes that value rather than the element at
            // that position.
            Integer wirePointer = surface.assetWires.indexOf(ConnectionHandler.wireManager);
            wireIndices.remove(wirePointer);
        }

        if (isConnectPinInput) {
            // Attaches this pin as terminal 1 of the wire being drawn; the output pin uses
            // terminal 2.
            ConnectionHandler.wireManager.attachTerminal(this, 1);
            inputWires.add(ConnectionHandler.wireManager);
            wireIndices.add(surface.assetWires.indexOf(ConnectionHandler.wireManager));


        }
    }

    // shift stored wire indices after a wire has been removed
    @Override
    public void onIndexSelected(final int removableIndex) {
        // Integer.valueOf selects remove(Object). inputWires is matched through
        // assetWires.get(removableIndex), which requires the removed wire to still be at that
        // index.
        if (wireIndices.contains(removableIndex)) {
            wireIndices.remove(Integer.valueOf(removableIndex));
            inputWires.remove(surface.assetWires.get(removableIndex));
        }
        // Iterates over a copy while set rewrites the live list. Example: [2, 5, 7] with 5 removed
        // becomes [2, 7], then 7 is shifted to 6, giving [2, 6].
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
            bundle.putBoolean("isConnectPinInput", true);
            // The first pin touched becomes pendingFirst with normalDirection true; a touch while
            // one is pending makes this pin pendingSecond with false.
            if (ConnectionHandler.pendingFirst == null) {
                bundle.putBoolean("normalDirection", true);
                ConnectionHandler.pendingFirst = connectable;
            } else {
                bundle.putBoolean("normalDirection", false);
                ConnectionHandler.pendingSecond = connectable;
            }
            // Sends the wire anchor as x + width and y + width, the same point updatePosition
            // stores.
            bundle.putFloat("x", x + width);
            bundle.putFloat("y", y + width);
            eventHandler.onBundle(bundle);
        } else {
            dragging = false;
        }
    }

    @Override
    public void refresh() {
        // Stores offsets, not absolute coordinates, so the saved model stays relative to the
        // board.
        pinModel.setPosX(offsetX);
        pinModel.setPosY(offsetY);
        pinModel.setOutputIndices(wireIndices);
        pinModel.reserveSlot(surface.pic18fInputPins.indexOf(this));
        // This is the same list as RunState.pendingBlocks, not a copy. pinModel must still be in
        // it, since set with index -1 throws.
        List<BlockConfig> pendingBlocksClone = RunState.pendingBlocks;
        pendingBlocksClone.set(RunState.pendingBlocks.indexOf(pinModel), pinModel);
    }

    public List<Integer> copyWireIndices() {
        return new ArrayList<>(wireIndices);
    }

    /**
     * Tells the connection listener about the delete first, then unregisters from every list it
     * joined in the constructor, removes its wires through the surface, and finally drops its
     * model and its slot in pic18fInputPins.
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
        for (WireView wire : getInputWires()) {
            surface.removeAssetWire(wire);
        }
        RunState.pendingBlocks.remove(pinModel);
        surface.pic18fInputPins.remove(this);
    }

    // *** DRAW GUI ***
    public void drawPin(Canvas canvas) {
        // Shifts the square right by half its width and by the surface pan offset. The result is
        // kept in pixelX and pixelY for the hit tests.
        float availableWidth = width / 2;
        pixelX = x + availableWidth + surface.offsetX;
        pixelY = surface.offsetY + y;
        canvas.drawRect(pixelX, pixelY, pixelX + width, pixelY + width, borderPaint);
        fillPaint.setColor(dragging ? onColor : offColor);
        unusedPaint.setColor(offColor);

        // After a successful build, the fill shows the logic level (red for 1, blue for 0) in
        // place of the dragging color.
        if (RunFragment.buildSucceeded) {
            fillPaint.setColor((level != 0) ? Color.RED : Color.BLUE);
        }
        canvas.drawRect(pixelX, pixelY, pixelX + width, pixelY + width, fillPaint);
        textPaint.setColor(Color.parseColor("#0066aa"));
        textPaint.setTextSize(14);
        canvas.drawText("In", pixelX + 3, pixelY - 15, textPaint);
        if (RunFragment.buildSucceeded) textPaint.setColor(Color.parseColor("#ffffff"));
        textPaint.setTextSize(12);
        // The drawn number comes from the current list position, so it follows later pins being
        // deleted.
        canvas.drawText(surface.pic18fInputPins.indexOf(this) + "", pixelX + 3, pixelY + 15, textPaint);
    }

    // the lowest voltage among the connected wires sets the port bit
    public void updateVoltageState() {
        // Reads "voltage" from each wire's data, defaulting to 0 when the key is absent and
        // skipping wires whose read throws. With no voltages, Collections.min throws
        // NoSuchElementException and the level stays 0.
        level = 0;
        try {
            List<Float> voltages = new ArrayList<>();
            for (WireView wire : getInputWires()) {
                try {
                    voltages.add(wire.getData().getFloat("voltage", 0));
                } catch (Exception ignore) {
                }
            }
            // The float is truncated toward zero, so 0.7 gives 0 and clears the bit, while 3.3
            // gives 3 and sets it.
            level = (int) Collections.min(voltages).floatValue();
        } catch (ClassCastException | NoSuchElementException ignore) {
            level = 0;
        }
        // Keeps the low 8 bits of the port byte. Setting bit 1 of 0x05 gives 0x07; clearing bit 0
        // of 0x05 gives 0x04.
        int portValue = surface.pic18fBoard.cpu.memory[byteIndex] & 0xFF;
        if (level != 0) {
            level = 1;
            surface.pic18fBoard.cpu.memory[byteIndex] = portValue | (1 << bitIndex);
        } else {
            level = 0;
            surface.pic18fBoard.cpu.memory[byteIndex] = portValue & ~(1 << bitIndex);
        }
    }

    public void updatePosition() {
        // Records the wire anchor on the inherited fields: the right edge and y + width, matching
        // the point onMotion sends.
        maxX = x + width;
        minY = y + width;
    }
}
