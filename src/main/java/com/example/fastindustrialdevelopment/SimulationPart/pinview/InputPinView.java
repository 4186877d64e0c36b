/*
 * Models one input pin of the display board. It follows the board when the board is dragged, joins
 * wires through ConnectionHandler, and turns the voltage on its wires into one bit of the board's
 * pinStates. The constructor needs surface.tft2_4Board set, and it registers the pin with the
 * board, the surface, the wire-delete listeners and RunState. delete() undoes those registrations
 * and removes the pin's wires. connectedIndices holds positions in surface.assetWires, and onSave
 * and onIndexSelected keep it in step. refreshVoltage is called from the board's pin thread.
 */
package com.example.fastindustrialdevelopment.SimulationPart.pinview;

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

import app.callbacks.BundleListener;
import app.callbacks.MotionListener;
import app.callbacks.StateSaver;
import app.callbacks.TouchFilter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.NoSuchElementException;

public class InputPinView extends CircuitComponent implements TouchFilter, MotionListener, StateSaver, Refreshable, IndexCallback, TouchHandler {
    private final RunSurface surface;
    private float size = 20;
    private float height = 20;
    private float pinX;
    private float pinY;
    public float posX;
    public float posY;
    /**
     * Offset from the board position. It stays fixed, so the pin can be placed again after each
     * board move.
     */
    private final float offsetX;
    private final float offsetY;
    private boolean connecting;
    /**
     * These are positions in surface.assetWires, not wire objects, so they must shift when earlier
     * wires are deleted.
     */
    public List<Integer> connectedIndices = new ArrayList<>();
    private int onColor;
    private int offColor;
    public TouchHandler ownerElement;
    public TouchFilter drawableRef;
    public MotionListener touchable;
    public StateSaver connector;
    private BundleListener actionHandler;
    private final IndexCallback removable;
    private final Refreshable pinListener;
    private int voltageState = 0;
    /**
     * Computed once from size, giving 10.
     */
    private float radius = size/2;
    private Paint borderPaint;
    private Paint blueStrokePaint;
    private Paint bgPaint;
    private Paint pinPaint;
    private Paint textPaint;
    private BlockConfig pinBlock;
    /**
     * index is the pin's place in tft2_4InputPins at construction. byteIndex and bitOffset come
     * from the board slot at that place and choose the bit this pin drives.
     */
    public final int index;
    public final int byteIndex;
    public final int bitOffset;
    /**
     * surface.tft2_4Board must already be set, because its position and slots are read here.
     */
    public InputPinView(RunSurface surface, float x, float y) {
        surface.getContext();
        initPaints();
        this.surface = surface;
        posX = surface.tft2_4Board.posX + x;
        posY = surface.tft2_4Board.posY + y;
        offsetX = x;
        offsetY = y;
        offColor = Color.parseColor("#bbbbbb");
        onColor = Color.parseColor("#0066aa");
        ownerElement = this;
        drawableRef = this;
        touchable = this;
        connector = this;
        actionHandler = ConnectionHandler.connectionListener;
        removable = this;
        pinListener = this;
        surface.tft2_4Board.listeners.add(ownerElement);
        surface.touchBlocks.add(drawableRef);
        surface.clickBlocks.add(touchable);
        surface.tft2_4InputPins.add(this);
        RunSurface.logAssetWireDeleteListeners.add(removable);
        // The block stores x and y as offsets from the board, as refresh() also does.
        pinBlock = new BlockConfig("TFT2_4InputPin", surface.tft2_4InputPins.indexOf(this), y, x, null, connectedIndices, "null", 0, null, false);
        RunState.pendingBlocks.add(pinBlock);
        RunState.components.add(pinListener);
        // Taken after this pin is added to the list. With twenty board slots, a twenty-first pin
        // makes slots.get throw.
        index = surface.tft2_4InputPins.indexOf(this);
        byteIndex = surface.tft2_4Board.slots.get(index).getAddress();
        bitOffset = surface.tft2_4Board.slots.get(index).getBit();
        updatePosition();
    }
    private void initPaints(){
        borderPaint = new Paint();
        borderPaint.setColor(Color.GRAY);
        borderPaint.setAntiAlias(true);
        borderPaint.setStrokeWidth(6);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeJoin(Paint.Join.ROUND);
        borderPaint.setStrokeCap(Paint.Cap.ROUND);
        blueStrokePaint = new Paint();
        blueStrokePaint.setColor(Color.parseColor("#006699"));
        blueStrokePaint.setAntiAlias(true);
        blueStrokePaint.setStrokeWidth(12);
        blueStrokePaint.setStyle(Paint.Style.STROKE);
        blueStrokePaint.setStrokeJoin(Paint.Join.ROUND);
        blueStrokePaint.setStrokeCap(Paint.Cap.ROUND);
        bgPaint = new Paint();
        pinPaint = new Paint();
        textPaint = new Paint();
        textPaint.setColor(Color.parseColor("#0066aa"));
        textPaint.setTextSize(55);
    }
    /**
     * Simplifies to board position plus offset, so the old posX drops out. With the board at 115.5
     * and offsetX 10, posX becomes 125.5.
     */
    @Override
    public void handleTouch(MotionEvent event) {
        posX = posX + (surface.tft2_4Board.posX - posX + offsetX);
        posY = posY + (surface.tft2_4Board.posY - posY + offsetY);
        connecting = false;
        updatePosition();
    }

    /**
     * The hit box is the 20x20 square at the drawn pin origin, scaled by zoom. A hit sets panning
     * so the surface does not pan. Returns true in all cases.
     */
    @Override
    public boolean onTouchIntercept(MotionEvent event) {
        connecting = false;
        float touchX = event.getX();
        float touchY = event.getY();
        float left = pinX;
        float top = pinY;
        float right = left + size;
        float bottom = top + height;
        left*=surface.zoom;
        right*=surface.zoom;
        top*=surface.zoom;
        bottom*=surface.zoom;
        if(touchX >= left && touchX < right &&
                touchY >= top && touchY < bottom){
            surface.panning = true;
        }
        return true;
    }

    /**
     * Requires an "action" string, and a missing "isConnectPinInput" reads as false. Disconnect is
     * handled before connect, so one bundle can do both.
     */
    @Override
    public void onSave(Bundle data) {
        Boolean isConnectPinInput = data.getBoolean("isConnectPinInput");
        String requestCode = data.getString("action");
        if(requestCode.equals("disconnectWirePointerPinInput")) {
            inputWires.remove(ConnectionHandler.wireManager);
            // Kept as Integer, so List.remove(Object) removes that value and not the entry at that
            // position.
            Integer index = surface.assetWires.indexOf(ConnectionHandler.wireManager);
            connectedIndices.remove(index);
        }
        if(isConnectPinInput) {
            ConnectionHandler.wireManager.attachTerminal(this, 1);
            inputWires.add(ConnectionHandler.wireManager);
            connectedIndices.add(surface.assetWires.indexOf(ConnectionHandler.wireManager));
        }
    }

    /**
     * Called when the asset wire at position is deleted. It drops that index, then lowers each
     * index at or above it so the rest still point at the same wires. For example, [2,5,7] with
     * position 5 becomes [2,7] and then [2,6]. The loop runs over a copy because set() writes into
     * the list.
     */
    @Override
    public void onIndexSelected(int position) {
        Integer p = position;
        if(connectedIndices.contains(p)){
            connectedIndices.remove(p);
            inputWires.remove(surface.assetWires.get(position));
        }
        for(Integer i : getConnectedIndices()){
            if(i >= p){
                connectedIndices.set(connectedIndices.indexOf(i), i-1);
            }
        }
    }

    /**
     * A tap on the pin starts or completes a wire. The first pin tapped becomes pendingFirst with
     * normalDirection true, and the next becomes pendingSecond. The reported point is posX+radius
     * and posY+radius, without the surface offset.
     */
    @Override
    public void onMotion(MotionEvent event) {
        float touchX = event.getX();
        float touchY = event.getY();
        float left = pinX;
        float top = pinY;
        float right = left + size;
        float bottom = top + height;
        left*=surface.zoom;
        right*=surface.zoom;
        top*=surface.zoom;
        bottom*=surface.zoom;
        if (touchX >= left && touchX < right &&
                touchY >= top && touchY < bottom) {
            connecting = true;
            Bundle data = new Bundle();
            data.putString("action", "connect");
            data.putBoolean("isConnectPinInput", true);
            if (ConnectionHandler.pendingFirst == null) {
                data.putBoolean("normalDirection", true);
                ConnectionHandler.pendingFirst = this.connector;
            } else {
                data.putBoolean("normalDirection", false);
                ConnectionHandler.pendingSecond = this.connector;
            }
            data.putFloat("x", posX + radius);
            data.putFloat("y", posY + radius);
            actionHandler.onBundle(data);
        } else {
            connecting = false;
        }
    }

    /**
     * Takes the slot from the current list position rather than the final index field, so it
     * reflects pins removed since construction.
     */
    @Override
    public void refresh() {
        pinBlock.setPosX(offsetX);
        pinBlock.setPosY(offsetY);
        pinBlock.setOutputIndices(connectedIndices);
        pinBlock.reserveSlot(surface.tft2_4InputPins.indexOf(this));
        RunState.pendingBlocks.set(RunState.pendingBlocks.indexOf(pinBlock), pinBlock);
    }

    public List<Integer> getConnectedIndices() {
        return new ArrayList<>(connectedIndices);
    }

    /**
     * Tells the connection handler first, then removes each registration made by the constructor,
     * along with every attached wire.
     */
    public void delete(){
        connecting = false;
        Bundle data = new Bundle();
        data.putString("action", "delete");
        actionHandler.onBundle(data);
        RunSurface.logAssetWireDeleteListeners.remove(removable);
        surface.clickBlocks.remove(touchable);
        surface.touchBlocks.remove(drawableRef);
        surface.tft2_4Board.listeners.remove(ownerElement);
        RunState.components.remove(pinListener);
        for(WireView wire : getInputWires()){
            surface.removeAssetWire(wire);
        }
        RunState.pendingBlocks.remove(pinBlock);
        surface.tft2_4InputPins.remove(this);
    }

    /**
     * pinX already includes one radius, and the centre adds another. With posX 125.5 and radius
     * 10, pinX is 135.5 and the centre is 145.5, so the circle fills the hit box from pinX to
     * pinX+20. After a build, red for non-zero voltage and blue for zero replace the connecting
     * colours.
     */
    public void draw(Canvas canvas) {
        pinX = posX + radius + surface.offsetX;
        pinY = posY + surface.offsetY;
        canvas.drawCircle(pinX + radius, pinY + radius, radius, borderPaint);
        pinPaint.setColor(connecting ? onColor : offColor);
        bgPaint.setColor(offColor);
        if(RunFragment.buildSucceeded){
            pinPaint.setColor(voltageState!=0? Color.RED:Color.BLUE);
        }
        canvas.drawCircle(pinX + radius, pinY + radius, radius, pinPaint);
    }

    /**
     * Takes the lowest voltage among the attached wires and truncates it to int. Voltages 3.3 and
     * 5.0 give 3, which sets the bit, while 0.7 gives 0 and clears it. A wire whose data read
     * throws is skipped.
     */
    public void refreshVoltage() {
        voltageState = 0;//Resetting the voltage state
        try{
            List<Float> voltages = new ArrayList<>();
            for(WireView w : getInputWires()){
                try{
                    float v = w.getData().getFloat("voltage", 0);
                    voltages.add(v);
                } catch(Exception e){}
            }
            voltageState = (int)(float)Collections.<Float>min(voltages);
        }catch (ClassCastException | NoSuchElementException e){
            voltageState = 0;
        }
        // DisplayView creates pinStates with one int, so byteIndex must be 0. Both branches keep
        // the other bits. With word 0x8003 and bitOffset 2, setting gives 0x8007 and
        // clearing gives 0x8003.
        surface.tft2_4Board.pinStates[byteIndex] = (voltageState != 0)?
                (surface.tft2_4Board.pinStates[byteIndex] | (1 << bitOffset))://Set bit if voltage is non-zero
                (surface.tft2_4Board.pinStates[byteIndex] & ~(1 << bitOffset));//Clear bit if voltage is zero
    }

    /**
     * Sets the inherited maxX to the pin's right edge and minY to its vertical middle.
     */
    public void updatePosition() {
        maxX = posX + size;
        minY = posY + radius;
    }

}
