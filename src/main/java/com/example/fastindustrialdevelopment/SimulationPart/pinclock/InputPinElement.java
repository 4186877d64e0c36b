/*
 * Models one input pin of a simulated circuit panel, which the user can wire up on the run surface
 * and which is linked to a bit of the panel CPU's memory. The constructor registers the pin in the
 * panel, surface and global run-state lists and takes its register addresses and bit from the
 * panel's pin tables at the pin's own index. Touch callbacks start wire connections through
 * ConnectionHandler, and wire callbacks keep connections2 in line with surface.assetWires.
 * updateVoltage moves values between wires and memory in a direction set by a memory bit, and draw
 * caches the on-screen pin square that the hit tests use.
 */
package com.example.fastindustrialdevelopment.SimulationPart.pinclock;

import android.content.Context;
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
import com.grafcetstudio.R;

import app.callbacks.BundleListener;
import app.callbacks.MotionListener;
import app.callbacks.StateSaver;
import app.callbacks.TouchFilter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.NoSuchElementException;

public final class InputPinElement extends CircuitComponent implements TouchFilter, MotionListener, StateSaver, Refreshable, IndexCallback, TouchHandler {
    public final int kind;
    private String label = "";
    public final int bitIndex;
    public final int group;
    /**
     * Position relative to the panel origin, kept so the pin can be placed again when the panel
     * moves; posX and posY hold the absolute position.
     */
    private final float offsetX;
    private final float offsetY;
    public float posX;
    public float posY;
    private float sizeX = 20.0f;
    private float sizeY = 20.0f;
    private Paint borderPaint;
    private Paint highlightPaint;
    private Paint bodyPaint;
    private Paint pinPaint;
    private Paint labelPaint;
    public final int index;
    private final RunSurface surface;
    /**
     * Holds indices into surface.assetWires of the wires attached here, not wire objects, so they
     * must be shifted whenever a wire is removed from that list.
     */
    public List<Integer> connections2 = new ArrayList();
    /**
     * Screen-space corner of the pin square, set only by draw, so the hit tests use where the pin
     * was last drawn.
     */
    private float pinX;
    private float pinY;
    private boolean pressed;
    private int onColor;
    private int offColor;
    private BlockConfig pinModel;
    private float voltage = 0.0f;
    private final AboutPanel panel;
    private  BundleListener actionDispatcher;
    public  TouchHandler selfAsMovable;
    public  TouchFilter selfAsMoveListener;
    public  MotionListener selfAsWireListener;
    public  StateSaver selfAsConnector;
    private final IndexCallback selfAsWireIndexListener;
    private final Refreshable selfAsSavable;
    private Context context;

    public InputPinElement(AboutPanel simulation, float x, float y) {
        this.context = simulation.context;
        this.panel = simulation;
        initPaints();
        surface = simulation.surface;
        posX = simulation.originX + x;
        posY = simulation.originY + y;
        offsetX = x;
        offsetY = y;
        offColor = Color.GRAY;
        onColor = context.getResources().getColor(R.color.colorAccent);
        selfAsMovable = this;
        selfAsMoveListener = this;
        selfAsWireListener = this;
        selfAsConnector = this;
        actionDispatcher = ConnectionHandler.connectionListener;
        selfAsWireIndexListener = this;
        selfAsSavable = this;
        simulation.touchHandlers.add(this);
        surface.touchBlocks.add(selfAsMoveListener);
        surface.clickBlocks.add(selfAsWireListener);
        // This must come before the indexOf calls below; otherwise indexOf returns -1 and the
        // bottomPins and rightPins lookups throw.
        simulation.inputBlocks.add(this);
        RunSurface.logAssetWireDeleteListeners.add(this);
        pinModel = new BlockConfig(
                "FIDinputPin",
                simulation.inputBlocks.indexOf(this),
                y,
                x,
                null,
                connections2,
                "null",
                0,
                null,
                false
        );
        RunState.pendingBlocks.add(pinModel);

        RunState.components.add(this);
        index = simulation.inputBlocks.indexOf(this);
        // group is the memory address whose bit decides whether the pin reads its wires or drives
        // them, kind is the address holding the pin's value, and bitIndex selects the bit in both.
        group = simulation.bottomPins.get(index).getAddress();
        kind = simulation.rightPins.get(index).getAddress();
        bitIndex = simulation.rightPins.get(index).getBit();
        label = codeToLabel(kind);
        updatePosition();
    }

    // maps the port register address to its port letter
    private String codeToLabel(int code) {
        switch(code) {
            case 3968: return "A";
            case 3969: return "B";
            case 3970: return "C";
            case 3971: return "D";
            case 3972: return "E";
            case 3973: return "F";
            case 3974: return "G";
            case 3975: return "H";
            case 3976: return "J";
            default: return "";
        }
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
        highlightPaint.setColor(context.getResources().getColor(R.color.colorAccent));
        highlightPaint.setAntiAlias(true);
        highlightPaint.setStrokeWidth(12);
        highlightPaint.setStyle(Paint.Style.STROKE);
        highlightPaint.setStrokeJoin(Paint.Join.ROUND);
        highlightPaint.setStrokeCap(Paint.Cap.ROUND);
        bodyPaint = new Paint();
        pinPaint = new Paint();
        labelPaint = new Paint();
        labelPaint.setColor(Color.BLACK);
        labelPaint.setTextSize(55);
    }

    @Override
    public void handleTouch(MotionEvent event) {
        // Adding (origin - pos) + offset reduces to pos = origin + offset, so with originX 100 and
        // offsetX 30 posX becomes 130 whatever it was before.
        posX += (panel.originX - posX) + offsetX;
        posY += (panel.originY - posY) + offsetY;
        pressed = false;
        updatePosition();
    }

    @Override
    public boolean onTouchIntercept(MotionEvent e) {
        pressed = false;
        float px = e.getX();
        float py = e.getY();
        float x1 = pinX;
        float zoom = surface.zoom;
        float y1 = pinY;
        float x2 = (pinX + sizeX) * zoom;
        float y2 = (pinY + sizeY) * zoom;
        if (px >= x1 * zoom && px < x2 &&
                py >= y1 * zoom && py < y2) {
            surface.panning = true;
        }
        return true;
    }

    @Override
    public void onSave(Bundle data) {
        // getBoolean gives false when the key is absent, so only bundles that mark a pin-input
        // connection attach a wire.
        Boolean hasConnection = data.getBoolean("isConnectPinInput");
        // A disconnect removes the wire currently held by ConnectionHandler.wireManager. Because
        // wireIndex is an Integer, remove deletes that index value from the list rather than the
        // element at that position.
        if (data.getString("action").equals("disconnectWirePointerPinInput")) {
            inputWires.remove(ConnectionHandler.wireManager);
            Integer wireIndex = surface.assetWires.indexOf(ConnectionHandler.wireManager);
            connections2.remove(wireIndex);
        }
        if (hasConnection) {
            // Terminal 1 of the wire is bound to this pin, and its position in assetWires is
            // recorded for saving.
            ConnectionHandler.wireManager.attachTerminal(this, 1);
            inputWires.add(ConnectionHandler.wireManager);
            Integer wireIndex = surface.assetWires.indexOf(ConnectionHandler.wireManager);
            connections2.add(wireIndex);
        }
    }

    @Override
    public void onIndexSelected(int index) {
        Integer wireIndex = index;
        // Boxing index makes contains and remove match by value, not by position.
        if (connections2.contains(wireIndex)) {
            connections2.remove(wireIndex);
            inputWires.remove(surface.assetWires.get(index));
        }
        // Iterates over a copy so set can change connections2 during the loop. Any stored index at
        // or above the removed one drops by one: with [2, 5] and wire 3 removed, the list becomes
        // [2, 4].
        for (Integer it_wireIndex : getConnections2()) {
            if (it_wireIndex >= wireIndex) {
                connections2.set(connections2.indexOf(it_wireIndex), it_wireIndex - 1);
            }
        }
    }

    @Override
    public void onMotion(MotionEvent e) {
        float px = e.getX();
        float py = e.getY();
        float x1 = pinX;
        float zoom = surface.zoom;
        float y1 = pinY;
        float x2 = (pinX + sizeX) * zoom;
        float y2 = (pinY + sizeY) * zoom;
        if (px >= x1 * zoom && px < x2 &&
                py >= y1 * zoom && py < y2) {
            pressed = true;
            Bundle data = new Bundle();
            data.putString("action", "connect");
            data.putBoolean("isConnectPinInput", true);
            // The first pin tapped becomes pendingFirst with normalDirection true; a pin tapped
            // while pendingFirst is already set becomes pendingSecond.
            if (ConnectionHandler.pendingFirst == null) {
                data.putBoolean("normalDirection", true);
                ConnectionHandler.pendingFirst = selfAsConnector;
            } else {
                data.putBoolean("normalDirection", false);
                ConnectionHandler.pendingSecond = selfAsConnector;
            }
            data.putFloat("x", posX + sizeX);
            data.putFloat("y", posY + sizeX);
            // The dispatcher was read from ConnectionHandler.connectionListener in the
            // constructor, so a listener replaced later is not seen here.
            actionDispatcher.onBundle(data);
        } else {
            pressed = false;
        }
    }

    @Override
    public void refresh() {
        pinModel.setPosX(offsetX);
        pinModel.setPosY(offsetY);
        pinModel.setOutputIndices(connections2);
        pinModel.reserveSlot(panel.inputBlocks.indexOf(this));
        RunState.pendingBlocks.set(RunState.pendingBlocks.indexOf(pinModel), pinModel);
    }

    public List<Integer> getConnections2() {
        return new ArrayList<>(connections2);
    }

    public void delete() {
        pressed = false;
        Bundle data = new Bundle();
        data.putString("action", "delete");
        actionDispatcher.onBundle(data);
        // Unregisters from every list the constructor joined, so the removed pin gets no more
        // callbacks and is no longer saved.
        RunSurface.logAssetWireDeleteListeners.remove(selfAsWireIndexListener);
        surface.clickBlocks.remove(selfAsWireListener);
        surface.touchBlocks.remove(selfAsMoveListener);
        panel.touchHandlers.remove(selfAsMovable);
        RunState.components.remove(selfAsSavable);
        for (WireView inputWire : getInputWires()) {
            surface.removeAssetWire(inputWire);
        }
        // Removing from inputBlocks last shifts the index of every later pin, which changes the
        // numbers draw shows and the slots refresh reserves.
        RunState.pendingBlocks.remove(pinModel);
        panel.inputBlocks.remove(this);
    }

    public void draw(Canvas c) {
        // The square is drawn half a size to the right of posX and shifted by the surface scroll
        // offset.
        float x = posX + sizeX / 2;
        pinX = x + surface.offsetX;
        float y = posY;
        pinY = y + surface.offsetY;
        c.drawRect(pinX, pinY, pinX + sizeX, pinY + sizeX, borderPaint);
        pinPaint.setColor(pressed ? onColor : offColor);
        bodyPaint.setColor(offColor);
        // After a successful build the fill shows the voltage (red when non-zero, blue when zero),
        // replacing the pressed or idle colour.
        if(RunFragment.buildSucceeded){
            pinPaint.setColor(voltage != 0 ? Color.RED : Color.BLUE);
        }
        c.drawRect(pinX, pinY, pinX + sizeX, pinY + sizeX, pinPaint);

        labelPaint.setColor(Color.parseColor("#ffffff"));
        labelPaint.setTextSize(14);
        // The port letter plus bit number goes above the square and the pin's list index below it.
        c.drawText( label+bitIndex, pinX+3, pinY-15, labelPaint);
        labelPaint.setColor(RunFragment.buildSucceeded?Color.parseColor("#ffffff"):Color.BLACK);
        labelPaint.setTextSize(12);
        c.drawText("" + panel.inputBlocks.indexOf(this), pinX+3, pinY+15, labelPaint);
    }

    public void updateVoltage() {

        // bit set in the direction register: the pin reads the voltage of its wires
        if((panel.cpu.memory[group]&0xFF&(1<<bitIndex))!=0) {
            try {
                // The pin takes the lowest voltage among its wires. With no wires, Collections.min
                // throws NoSuchElementException and the voltage becomes 0.
                List<Float> voltagesToGet = new ArrayList<>();
                for (WireView it : getInputWires())
                    try {
                        // A wire whose data cannot be read is skipped instead of stopping the
                        // loop.
                        voltagesToGet.add(it.getData().getFloat("voltage", 0));
                    } catch (Exception e) {

                    }
                voltage = (Float) Collections.min(voltagesToGet);
            } catch (ClassCastException | NoSuchElementException ex) {
                voltage = 0;
            }
            //передача значения в приватную ячейку
            if ((panel.cpu.memory[0xFC2] & 0x01) == 0x01 && kind == 3968) {
                int v = panel.cpu.memory[0xFC2] & 0xFF;
                if ((v >> 2) == bitIndex) {
                    int val = (int) (voltage * 1000) & 0xFFFF;
                    panel.cpu.memory[0xFC3] = val & 0xFF;
                    panel.cpu.memory[0xFC4] = (val >> 8) & 0xFF;
                    panel.cpu.memory[0xFC2] = v & ~0x02;
                }
            }
            // Sets or clears only this pin's bit. With bitIndex 3, memory[kind] 0x00 and a
            // non-zero voltage, it becomes 0x08.
            panel.cpu.memory[kind] = (voltage!=0)?(panel.cpu.memory[kind]&0xFF)|(1<<bitIndex):(panel.cpu.memory[kind]&0xFF)&~(1<<bitIndex);
            // The voltage is reduced to 1 or 0 after use, so draw and later reads see a logic
            // level.
            voltage = voltage!=0?1.0f:0.0f;
        }
        else {
            Bundle data = new Bundle();
            data.putString("type", "ACTIVE");
            // In this direction the pin drives all of its wires, with VccView.supplyVoltage when
            // its memory bit is set and 0 otherwise.
            voltage = ((panel.cpu.memory[kind]&0xFF)&(1<<bitIndex))!=0?VccView.supplyVoltage:0;
            for (WireView inputWire : getInputWires()) {
                data.putFloat("voltage", voltage);
                inputWire.setData(data);
            }
        }
    }

    public void updatePosition() {
        // Updates the bounds inherited from CircuitComponent from the current position.
        maxX = posX + sizeX;
        minY = posY + sizeX;
    }
}
