/*
 * Models an LED on the simulation surface. The constructor registers it with the surface and the
 * run-state registries, and draw renders it. Once RunFragment.buildSucceeded is true, each draw
 * also reads voltages from the attached wires and writes new data back onto them. While that flag
 * is false, taps on a pin start a wire connection through ConnectionHandler, taps on the body open
 * a menu whose delete, manage or rotate choice goes to handleAction, and touches inside the body
 * drag it. Wires are attached through onSave, wire removals are handled by onIndexSelected, and
 * refresh copies the current state into the BlockConfig kept in RunState.pendingBlocks.
 */
package com.example.fastindustrialdevelopment.SimulationPart.synoptic;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Bundle;
import android.view.MotionEvent;

import com.example.fastindustrialdevelopment.IOBlockPart.DialogView.ObjectMenuDialog;
import com.example.fastindustrialdevelopment.IOBlockPart.block.BlockConfig;
import com.example.fastindustrialdevelopment.IOBlockPart.block.Refreshable;
import com.example.fastindustrialdevelopment.IOBlockPart.callbacks.IndexCallback;
import com.example.fastindustrialdevelopment.SimulationPart.ConnectionHandler;
import com.example.fastindustrialdevelopment.SimulationPart.RunFragment;
import com.example.fastindustrialdevelopment.SimulationPart.RunSurface;
import com.example.fastindustrialdevelopment.SimulationPart.registry.RunState;
import com.example.fastindustrialdevelopment.Util.ScreenOrientationHelper;
import com.google.android.material.snackbar.Snackbar;
import com.grafcetstudio.R;

import app.callbacks.BundleListener;
import app.callbacks.MotionListener;
import app.callbacks.StateRestorer;
import app.callbacks.StateSaver;
import app.callbacks.TouchFilter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * The object serves as its own touch filter, motion listener, state saver and restorer,
 * refreshable and index callback. The listener fields below all alias this object, so registration
 * and later removal use the same references.
 */
public class LedElement extends CircuitComponent implements TouchFilter, MotionListener, StateRestorer, StateSaver, Refreshable, IndexCallback {
    /**
     * Both are final aliases of this. The delete action removes these exact references from
     * RunSurface.logAssetWireDeleteListeners and RunState.components, matching what the
     * constructor added.
     */
    public final IndexCallback wireListener;
    public final Refreshable blockListener;
    /**
     * Positions in surface.assetWires of the wires attached to each pin. onSave and
     * onIndexSelected keep them in step with the inherited inputWires and outputWires lists, and
     * the list objects themselves are handed to the BlockConfig.
     */
    public List<Integer> inputWireIndices = new ArrayList<>();
    public List<Integer> outputWireIndices = new ArrayList<>();
    /**
     * Equals maxVoltage minus outputVoltage and is recomputed in every draw while the build flag
     * is set. The LED is drawn red only when this reaches thresholdVoltage on a closed circuit.
     */
    private float voltageDrop;

    /**
     * Holds the lowest voltage read from the input wires, not the highest, or 0 when no input wire
     * yields a value.
     */
    private float maxVoltage;
    /**
     * Lowest voltage among output wires flagged isCloseCircuit, or RunFragment.zoomLimit when
     * there is no such wire.
     */
    private float outputVoltage;
    private float current;
    /**
     * Fixed at 2.5. It is also added to outputVoltage to form the voltage sent back onto the input
     * wires.
     */
    private float thresholdVoltage;
    /**
     * True when at least one output wire reports isCloseCircuit. It is reset at the start of each
     * draw pass.
     */
    private boolean isClosedCircuit;

    public TouchFilter selectListener;
    public MotionListener connectListener;
    public StateSaver dragListener;
    public RunSurface surface;
    /**
     * Degrees, cycling through 0, 90, 180 and 270 under the rotate action. It picks the pin
     * geometry and the tap areas, and rotates the drawing.
     */
    public int rotation;

    private BundleListener eventBus;

    /**
     * Position at ACTION_DOWN multiplied by zoom, so the raw pixel delta of a drag can be added to
     * it directly.
     */
    private float dragOriginX;
    private float dragOriginY;
    public float positionX;
    public float positionY;
    private float touchStartX;
    private float touchStartY;
    /**
     * Top-left drawing origin computed in draw with the surface offsets applied. Both hit-test
     * methods read these, so they always reflect the most recent draw and are 0 before the first
     * one.
     */
    private float screenX, screenY;
    private float width;
    private float height;

    private Paint strokePaint;
    private Paint highlightPaint;
    private Paint inputPinPaint;
    private Paint outputPinPaint;
    private Paint closedPinPaint;
    private Paint fillPaint;
    private Paint labelPaint;

    private int colorOff;
    private int colorOn;
    /**
     * The connect methods set these, and most other input handlers clear them. Draw uses them to
     * color the pins with colorOn.
     */
    private boolean outputPinHighlighted;
    private boolean inputPinHighlighted;
    private boolean isSelected = false;
    /**
     * Recomputed as 30 times surface.zoom on every hit test.
     */
    private float pinHitMargin;
    private float halfSize;
    /**
     * Persisted description of this LED. It is added to RunState.pendingBlocks in the constructor
     * and updated in place by refresh.
     */
    private BlockConfig ledModel;

    private Context context;
    public LedElement(RunSurface surface){
        this.width = 100;
        this.height = 100;
        this.isClosedCircuit = false;
        this.thresholdVoltage = 2.5f;
        this.current = 0.01f;
        this.rotation = 0;
        this.maxVoltage = 0;
        this.outputVoltage = RunFragment.zoomLimit;
        this.voltageDrop = 0f;
        this.halfSize = width / 2;
        // The context is kept for loading the icon bitmap in draw and for building the menu
        // dialog.
        context = surface.getContext();
        initPaints();
        this.surface = surface;

        this.colorOff = Color.GRAY;
        this.colorOn = Color.parseColor("#0066aa");

        this.selectListener = this;
        this.connectListener = this;
        this.dragListener = this;

        this.eventBus = ConnectionHandler.connectionListener;

        this.wireListener = this;
        this.blockListener = this;


        // Registers with each list that the delete action later clears. surface.leds must receive
        // this before the BlockConfig below reads the index, because indexOf would otherwise
        // return -1.
        surface.touchBlocks.add(this);

        // Add the click listener to the surface's click listeners
        surface.clickBlocks.add(connectListener);

        // Add this LED to the surface's list

        surface.leds.add(this);

        RunSurface.logAssetWireDeleteListeners.add(this);

        //save block to pendingBlocks
        ledModel = new BlockConfig("LEDView", surface.leds.indexOf(this), positionY, positionX, outputWireIndices, inputWireIndices, rotation);
        // At this point positionX and positionY are still 0, so the stored block starts at the
        // origin until refresh writes real values.
        RunState.pendingBlocks.add(ledModel);
        RunState.components.add(this);
    }
    /**
     * Creates the paints once. The pin paints get their colors inside draw, and fillPaint's color
     * is set again on every draw from the voltage result.
     */
    private void initPaints() {
        this.strokePaint = new Paint();
        strokePaint.setColor(Color.BLACK);
        strokePaint.setAntiAlias(true);
        strokePaint.setStrokeWidth(3);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);

        this.highlightPaint = new Paint();
        highlightPaint.setColor(Color.parseColor("#006699"));
        highlightPaint.setAntiAlias(true);
        highlightPaint.setStrokeWidth(6);
        highlightPaint.setStyle(Paint.Style.STROKE);
        highlightPaint.setStrokeJoin(Paint.Join.ROUND);
        highlightPaint.setStrokeCap(Paint.Cap.ROUND);

        this.closedPinPaint = new Paint();
        this.inputPinPaint = new Paint();
        this.outputPinPaint = new Paint();


        this.fillPaint = new Paint();
        fillPaint.setColor(Color.parseColor("#cccccc"));
        fillPaint.setAntiAlias(true);
        fillPaint.setStrokeWidth(6);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setStrokeJoin(Paint.Join.ROUND);
        fillPaint.setStrokeCap(Paint.Cap.ROUND);

        this.labelPaint = new Paint();
        labelPaint.setColor(Color.parseColor("#0066aa"));
        labelPaint.setTextSize(12);

    }
    /**
     * Returns a copy so onIndexSelected can rewrite entries of inputWireIndices while iterating.
     */
    public List<Integer> getInputWires3() {
        return new ArrayList<>(inputWireIndices);
    }
    /**
     * Copy of the output index list, used the same way as getInputWires3.
     */
    public List<Integer> getOutputWires3() {
        return new ArrayList<>(outputWireIndices);
    }

    /**
     * Renders the LED. While the build flag is set, it first performs the voltage pass, which
     * reads and then rewrites the data on every attached wire, so this method also changes wire
     * state.
     */
    public void draw(Canvas canvas) {
        // Calculate the LED's position on the screen
        float screenHalfWidth = width / 2;
        // screenX is shifted right by half the width. The circle's center x is therefore positionX
        // + width + offsetX, the same x the pin position methods return before the offset is
        // added.
        this.screenX = (positionX + screenHalfWidth) + surface.offsetX;
        this.screenY = positionY + surface.offsetY;
        // Save the canvas state before rotating
        canvas.save();
        // Rotates about the circle's center. Everything up to canvas.restore is drawn rotated; the
        // label drawn afterwards is not.
        canvas.rotate(rotation, this.screenX + (width / 2), this.screenY + (height / 2));
        if (RunFragment.buildSucceeded) {
            //voltage calculations

            this.voltageDrop = 0;
            this.maxVoltage = 0f;
            // Collections.min throws NoSuchElementException on an empty list, which is caught here
            // and leaves maxVoltage at 0. A wire whose read throws is skipped on its own.
            try {
                List<Float> voltages = new ArrayList<>();
                for (WireView input : getInputWires()) {
                    try {
                        float voltage = input.getData().getFloat("voltage", 0f);
                        voltages.add(voltage);
                    } catch (Exception ignored) {

                    }
                }
                this.maxVoltage = (float) Collections.min(voltages);
            } catch (ClassCastException | NoSuchElementException ignored) {

            }

            try {
                List<Float> voltages = new ArrayList<>();
                // Both values are reset before the loop, so an output that is no longer closed
                // falls back to the defaults.
                isClosedCircuit = false;
                this.outputVoltage = RunFragment.zoomLimit;
                for (WireView input : getOutputWires()) {
                    // Only wires of a closed circuit contribute a voltage
                    if (!input.getData().getBoolean("isCloseCircuit", false))
                        continue;
                    isClosedCircuit = true;
                    try {
                        float voltage = input.getData().getFloat("voltage", RunFragment.zoomLimit);
                        voltages.add(voltage);
                    } catch (Exception ignored) {

                    }
                }

                // With no closed-circuit wire the list is empty, and the catch restores zoomLimit.
                this.outputVoltage = (float) Collections.min(voltages);
            } catch (ClassCastException | NoSuchElementException ignored) {
                this.outputVoltage = RunFragment.zoomLimit;
            }
            // Example: input wires at 5.0 and 4.0 give maxVoltage 4.0, and one closed output wire
            // at 1.0 gives outputVoltage 1.0. The drop is 3.0, which meets the 2.5 threshold, so
            // the fill turns red.
            this.voltageDrop = this.maxVoltage - this.outputVoltage;
            Bundle bundle = new Bundle();
            // Each input wire receives threshold plus outputVoltage (3.5 in the example above),
            // together with this LED's current and closed-circuit flag.
            bundle.putFloat("voltage", thresholdVoltage + outputVoltage);
            bundle.putFloat("current", current);
            bundle.putString("type", "PASSIVE");
            bundle.putBoolean("isCloseCircuit", isClosedCircuit);
            for (WireView wires : getInputWires()) {
                wires.setData(bundle);
            }

            // On a closed circuit with a nonzero input, the output wires get maxVoltage minus the
            // drop, which equals outputVoltage (1.0 in the example). A zero input sends 0, and an
            // open circuit passes maxVoltage through unchanged.
            if (isClosedCircuit) {
                // Input side carries a voltage
                if (maxVoltage != 0) {
                    Bundle bundle1 = new Bundle();
                    bundle1.putFloat("voltage", maxVoltage - this.voltageDrop);
                    bundle1.putBoolean("isCloseCircuit", isClosedCircuit);
                    bundle1.putString("type", "PASSIVE");
                    for (WireView wires : getOutputWires()) {
                        wires.setData(bundle1);
                    }
                } else {
                    Bundle bundle1 = new Bundle();
                    bundle1.putFloat("voltage", 0.0f);
                    bundle1.putBoolean("isCloseCircuit", isClosedCircuit);
                    bundle1.putString("type", "PASSIVE");
                    for (WireView wires : getOutputWires()) {
                        wires.setData(bundle1);
                    }
                }
            } else {
                Bundle bundle1 = new Bundle();
                bundle1.putFloat("voltage", maxVoltage);
                bundle1.putBoolean("isCloseCircuit", isClosedCircuit);
                bundle1.putString("type", "PASSIVE");
                for (WireView wires : getOutputWires()) {
                    wires.setData(bundle1);
                }
            }


            // The fill is red only when the drop reaches the threshold and a closed output wire
            // exists. Otherwise, and whenever the build flag is false, it is grey.
            if (this.voltageDrop >= this.thresholdVoltage && isClosedCircuit) {
                fillPaint.setColor(Color.parseColor("#ff0000"));
            } else {
                fillPaint.setColor(Color.parseColor("#cccccc"));
            }
        } else {
            fillPaint.setColor(Color.parseColor("#cccccc"));
        }
        canvas.drawCircle(this.screenX + (width / 2), this.screenY + (height / 2), width / 2, fillPaint);

        // If the LED is not selected, draw normal pins
        if (!isSelected) {
            // Unselected: each pin rectangle is grey or colorOn according to the highlight flags.
            // Each rectangle is 15 wide and 15 tall; the first sits just above the circle and the
            // second just below it.
            if (inputPinHighlighted) {
                outputPinPaint.setColor(colorOn);
            } else {
                outputPinPaint.setColor(colorOff);
            }

            if (outputPinHighlighted) {
                inputPinPaint.setColor(colorOn);
            } else {
                inputPinPaint.setColor(colorOff);
            }
            closedPinPaint.setColor(colorOff);
            canvas.drawRect(
                    this.screenX + (width / 2) - 7.5f,
                    this.screenY - 15,
                    this.screenX + (width / 2) + 7.5f,
                    this.screenY,
                    outputPinPaint);
            canvas.drawRect(
                    this.screenX + (width / 2) - 7.5f,
                    this.screenY + width,
                    this.screenX + (width / 2) + 7.5f,
                    this.screenY + width + 15,
                    inputPinPaint
            );
        } else {

            // Selected: an outlined circle, plus both pins in the highlight color.
            canvas.drawCircle(this.screenX + (width / 2), this.screenY + (height / 2), width / 2, highlightPaint);


            // Draw connection pins (input and output)
            closedPinPaint.setColor(Color.parseColor("#006699"));



            // Draw input pin at top
            canvas.drawRect(
                    this.screenX + (width / 2) - 7.5f,
                    this.screenY - 15,
                    this.screenX + (width / 2) + 7.5f,
                    this.screenY,
                    closedPinPaint
            );

            // Draw output pin at bottom
            canvas.drawRect(
                    this.screenX + (width / 2) - 7.5f,
                    this.screenY + width,
                    this.screenX + (width / 2) + 7.5f,
                    this.screenY + width + 15,
                    closedPinPaint
            );
        }

        // The icon is decoded and scaled to width by width on every draw call.
        Bitmap ledIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.led_);
        Bitmap ledIcon2 = Bitmap.createScaledBitmap(ledIcon, (int) width, (int) width, true);
        canvas.drawBitmap(ledIcon2, this.screenX, this.screenY, strokePaint);



        // Restore canvas state
        canvas.restore();

        // Drawn after restore, so the label stays unrotated at the bottom-right corner. The number
        // is the LED's current position in surface.leds, so it shifts when an earlier LED is
        // deleted.
        labelPaint.setColor(Color.parseColor("#0066aa"));
        labelPaint.setTextSize(12);
        String name = "LED " + surface.leds.indexOf(this);
        canvas.drawText(name, this.screenX + width, this.screenY + width, labelPaint);

    }

    /**
     * Starts a connection from the input pin. It highlights that pin, fills
     * ConnectionHandler.pendingFirst if empty and otherwise pendingSecond, and sends the pin's
     * unzoomed coordinates to the event bus. It does nothing while the build flag is true.
     */
    private void beginInputConnect() {
        if (!RunFragment.buildSucceeded) {
            // Deselect this LED
            this.isSelected = false;
            this.outputPinHighlighted = false;
            this.inputPinHighlighted = true;


            Bundle bundle = new Bundle();
            bundle.putString("action", "connect");
            bundle.putBoolean("isConnectPinInput", true);
            // Remember this LED as the first or second end of the connection
            if (ConnectionHandler.pendingFirst == null) {
                // normalDirection is true only when this LED becomes the first end of the pending
                // connection.
                bundle.putBoolean("normalDirection", true);
                ConnectionHandler.pendingFirst = this.dragListener;
            } else {
                bundle.putBoolean("normalDirection", false);
                ConnectionHandler.pendingSecond = this.dragListener;
            }

            // The pin position follows the current rotation, so a rotated LED connects from where
            // its input pin is actually drawn.
            Point pinPos = inputPinPosition(this.rotation);

            bundle.putFloat("x", pinPos.x);
            bundle.putFloat("y", pinPos.y);
            // Send the bundle to the event bus
            this.eventBus.onBundle(bundle);


            // Update pin positions
            updatePinPositions();
        }
    }



    /**
     * Mirrors beginInputConnect for the output pin, sending isConnectPinOutput instead of
     * isConnectPinInput.
     */
    private void beginOutputConnect() {
        if (!RunFragment.buildSucceeded) {
            // Deselect this LED
            this.isSelected = false;
            this.inputPinHighlighted = false;
            this.outputPinHighlighted = true;
            Bundle bundle = new Bundle();
            bundle.putString("action", "connect");
            bundle.putBoolean("isConnectPinOutput", true);
            // Remember this LED as the first or second end of the connection
            if (ConnectionHandler.pendingFirst == null) {
                bundle.putBoolean("normalDirection", true);
                ConnectionHandler.pendingFirst = this.dragListener;
            } else {
                bundle.putBoolean("normalDirection", false);
                ConnectionHandler.pendingSecond = this.dragListener;
            }

            Point pinPos = outputPinPosition(this.rotation);

            bundle.putFloat("x", pinPos.x);
            bundle.putFloat("y", pinPos.y);
            // Send the bundle to the event bus
            this.eventBus.onBundle(bundle);
            // Update pin positions
            updatePinPositions();
        }
    }

    /**
     * The dialog is placed in zoomed screen coordinates, 100 units below the LED's top. Its
     * callback ends panning and dispatches the chosen action.
     */
    private void openDialog() {
        // No menu opens while the build flag is true.
        if (!RunFragment.buildSucceeded) {
            // screenX and screenY already include the surface offset, so multiplying by zoom gives
            // a screen position.
            new ObjectMenuDialog(this.context, this.surface, (screenX * surface.zoom), (screenY + 100) * surface.zoom, new StateRestorer() {
                @Override
                public void onRestore(Bundle data) {
                    // End panning
                    surface.panning = false;
                    // Handle the action
                    handleAction(data);
                    // Hide system UI
                    ScreenOrientationHelper.hideSystemUi(surface.activity);
                }
            });
            // Set tapPending to false
            this.surface.tapPending = false;

            // Mark this LED as selected
            this.isSelected = true;
            this.inputPinHighlighted = false;
            this.outputPinHighlighted = false;

            // Update pin positions
            updatePinPositions();
        }
    }

    /**
     * Every action first clears the selection and pin highlights. Only delete, manage and rotate
     * have further effects; any other action string does nothing more.
     */
    private void handleAction(Bundle actionBundle) {
        // Deselect this LED
        this.isSelected = false;
        this.inputPinHighlighted = false;
        this.outputPinHighlighted = false;

        String action = actionBundle.getString("action");

        if (action.equals("delete")) {
            // The index is read before the LED leaves surface.leds, so the message shows the same
            // number as its label.
            Snackbar snackbar = Snackbar.make(surface, "LED " + this.surface.leds.indexOf(this) + " deleted", Snackbar.LENGTH_SHORT);

            snackbar.setAction("Action", null);
            snackbar.show();

            // A delete bundle goes to the event bus first. The removals below then undo each
            // registration made in the constructor.
            Bundle bundle = new Bundle();
            bundle.putString("action", "delete");
            this.eventBus.onBundle(bundle);

            RunSurface.logAssetWireDeleteListeners.remove(this.wireListener);
            // Remove this LED from the surface's click listeners
            surface.clickBlocks.remove(this.connectListener);

            // Remove this LED from the surface's touch listeners

            surface.touchBlocks.remove(this.selectListener);

            // Remove this LED from the list of refreshable components
            RunState.components.remove(this.blockListener);
            // Clear input and output wires
            for (WireView wire : getInputWires()) {
                surface.removeAssetWire(wire);
            }

            for (WireView wire : getOutputWires()) {
                surface.removeAssetWire(wire);
            }

            // Once ledModel leaves pendingBlocks, refresh could no longer find it. This object has
            // already been removed from RunState.components above.
            RunState.pendingBlocks.remove(ledModel);
            // Remove this LED from the surface's list
            surface.leds.remove(this);
        } else if (action.equals("manage")) {
            // Deselect this LED
            this.isSelected = false;
            this.inputPinHighlighted = false;
            this.outputPinHighlighted = false;
        } else if (action.equals("rotate")) {
            // Rotate 90 degrees clockwise

            this.rotation = this.rotation + 90;
            if (this.rotation > 270) {
                this.rotation = 0;
            }


            // Update pin positions
            updatePinPositions();
        }
    }

    /**
     * Input pin in unzoomed, unoffset coordinates, truncated to int; at rotation 0 it is the top
     * center of the circle. Example with positionX 200, positionY 50 and width 100: rotation 0
     * gives (300, 50), 90 gives (350, 100), 180 gives (300, 150) and 270 gives (250, 100).
     */
    private Point inputPinPosition(int _rotation) {
        float startPosX = positionX + this.width;
        float startPosY = this.positionY;
        switch (_rotation) {
            case 90:
                startPosX = startPosX + halfSize;
                startPosY = startPosY + halfSize;
                break;
            case 180:
                startPosY = startPosY + this.width;
                break;
            case 270:
                startPosX = startPosX - halfSize;
                startPosY = startPosY + halfSize;
                break;
            default:
                break;
        }
        Point point = new Point((int) startPosX, (int) startPosY);
        return point;
    }

    /**
     * Output pin, always opposite the input pin. With the same example, rotation 0 gives (300,
     * 150), 90 gives (250, 100), 180 gives (300, 50) and 270 gives (350, 100).
     */
    private Point outputPinPosition(int _rotation) {
        float startPosX = this.positionX + this.width;
        float startPosY = this.positionY + this.width;

        switch (_rotation) {
            case 90:
                startPosX = startPosX - halfSize;
                startPosY = startPosY - halfSize;
                break;
            case 180:
                startPosY = startPosY - this.width;
                break;
            case 270:
                startPosX = startPosX + halfSize;
                startPosY = startPosY - halfSize;
                break;
            default:
                break;
        }
        Point point = new Point((int) startPosX, (int) startPosY);
        return point;
    }

    /**
     * Handles drags on the body, comparing the event with the last drawn screenX and screenY
     * scaled by zoom. It returns true for any touch outside the body and for down, move and up
     * inside it. Any other action inside the body returns false and skips the pin update.
     */
    @Override
    public boolean onTouchIntercept(MotionEvent motionEvent) {

        // Deselect this LED
        this.isSelected = false;
        this.inputPinHighlighted = false;
        this.outputPinHighlighted = false;


        float eventX = motionEvent.getX();
        float eventY = motionEvent.getY();

        float pinLeft = this.screenX * surface.zoom;
        float pinTop = this.screenY * surface.zoom;

        float pinRight = (this.screenX + this.width) * surface.zoom;
        float pinBottom = (this.screenY + this.height) * surface.zoom;
        pinHitMargin = 30f * surface.zoom;

        if (eventX >= pinLeft && eventX < pinRight &&
                eventY >= pinTop && eventY < pinBottom) {
            // Any touch inside the body sets surface.panning; the menu callback clears it again.
            surface.panning = true;

            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:

                    // Store initial drag position
                    this.dragOriginX = this.positionX * surface.zoom;
                    this.dragOriginY = this.positionY * surface.zoom;

                    // Store initial touch position
                    touchStartX = motionEvent.getRawX();
                    touchStartY = motionEvent.getRawY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (!RunFragment.buildSucceeded) {
                        // Update position based on drag
                        this.positionX = (int) (this.dragOriginX + motionEvent.getRawX() - touchStartX) + 1;
                        this.positionX = this.positionX / surface.zoom;
                        this.positionY = (int) (this.dragOriginY + motionEvent.getRawY() - touchStartY) + 1;
                        this.positionY = this.positionY / surface.zoom;

                    }

                    break;
                case MotionEvent.ACTION_UP:
                    // Deselect this LED
                    this.isSelected = false;
                    this.inputPinHighlighted = false;
                    this.outputPinHighlighted = false;
                    break;
                default:
                    return false;

            }
            // Keeps the inherited pin bounds in step with the new position.
            if (!RunFragment.buildSucceeded) {
                updatePinPositions();
            }


        }
        return true;
    }

    /**
     * Receives a wire change at one of this LED's pins, with the wire taken from
     * ConnectionHandler.wireManager. Disconnect actions are applied first, then an
     * isConnectPinInput or isConnectPinOutput flag attaches the wire. Missing boolean keys read as
     * false, and a missing action string would fail at equals.
     */
    @Override
    public void onSave(Bundle data) {
        Boolean isConnectPinInput = data.getBoolean("isConnectPinInput");
        Boolean isConnectPinOutput = data.getBoolean("isConnectPinOutput");

        String action = data.getString("action");
        // Boxed so that List.remove removes the wire's index by value rather than by list
        // position.
        Integer index;
        if (action.equals("disconnectWirePointerPinInput")) {
            this.inputWires.remove(ConnectionHandler.wireManager);
            // The index is looked up in surface.assetWires at call time. If the wire is not there,
            // indexOf gives -1 and the remove finds nothing.
            index = this.surface.assetWires.indexOf(ConnectionHandler.wireManager);
            inputWireIndices.remove(index);

        } else if (action.equals("disconnectWirePointerPinOutput")) {
            // attachTerminal receives 1 when the output pin disconnects and 2 when it connects;
            // the input pin branches make no such call.
            ConnectionHandler.wireManager.attachTerminal(this, 1);
            this.outputWires.remove(ConnectionHandler.wireManager);
            index = this.surface.assetWires.indexOf(ConnectionHandler.wireManager);
            outputWireIndices.remove(index);
        }

        if (isConnectPinInput) {
            this.inputWires.add(ConnectionHandler.wireManager);
            inputWireIndices.add(surface.assetWires.indexOf(ConnectionHandler.wireManager));
        } else if (isConnectPinOutput) {
            ConnectionHandler.wireManager.attachTerminal(this, 2);
            this.outputWires.add(ConnectionHandler.wireManager);
            outputWireIndices.add(surface.assetWires.indexOf(ConnectionHandler.wireManager));
        }
        // Deselect this LED
        this.isSelected = false;
        this.inputPinHighlighted = false;
        this.outputPinHighlighted = false;
    }

    @Override
    public void onRestore(Bundle data) {
        handleAction(data);
    }

    /**
     * Called with the position of a wire removed from surface.assetWires. It drops that index from
     * both lists, then shifts every index at or above it down by one. Example: inputWireIndices
     * [1, 3, 5] with index 3 becomes [1, 5] and then [1, 4].
     */
    @Override
    public void onIndexSelected(int index) {
        // Deselect this LED
        this.isSelected = false;
        this.inputPinHighlighted = false;
        this.outputPinHighlighted = false;

        // Boxing makes contains and remove act on the value rather than on a list position.
        Integer insertedIndex = index;

        if (outputWireIndices.contains(insertedIndex)) {
            outputWireIndices.remove(insertedIndex);
            // Reads surface.assetWires at index, so this must run while the removed wire is still
            // at that position.
            this.outputWires.remove(surface.assetWires.get(index));
        }
        if (inputWireIndices.contains(insertedIndex)) {
            inputWireIndices.remove(insertedIndex);
            this.inputWires.remove(surface.assetWires.get(index));
        }

        // Iterates a copy so set can change the live list. indexOf finds the first equal entry,
        // which is the one being visited as long as the entries are distinct.
        for (Integer idx : getInputWires3()) {
            if (idx >= insertedIndex) {
                inputWireIndices.set(inputWireIndices.indexOf(idx), idx - 1);
            }
        }
        for (Integer idx : getOutputWires3()) {
            if (idx >= insertedIndex) {
                outputWireIndices.set(outputWireIndices.indexOf(idx), idx - 1);
            }
        }
    }

    /**
     * Handles taps, checking bands of pinHitMargin on each side of a pin edge before the body, so
     * a tap near a pin edge starts a connection instead of opening the menu. Example at rotation
     * 0, zoom 1 and top 50: a y from 20 up to 80 within the width hits the input pin.
     */
    @Override
    public void onMotion(MotionEvent motionEvent) {
        float eventX = motionEvent.getX();
        float eventY = motionEvent.getY();

        float left = this.screenX * surface.zoom;
        float top = this.screenY * surface.zoom;

        float right = (this.screenX + this.width) * surface.zoom;
        float bottom = (this.screenY + this.height) * surface.zoom;
        pinHitMargin = 30f * surface.zoom;

        // Which edge is the input pin follows inputPinPosition: top at 0, right at 90, bottom at
        // 180, left at 270. Any other rotation returns without clearing the selection.
        switch (rotation) {
            case 0:
                // Top pin
                if (eventX >= left && eventX < right &&
                        eventY >= top - pinHitMargin && eventY < top + pinHitMargin) {
                    beginInputConnect();
                    return;
                }

                // Bottom pin
                if (eventX >= left && eventX < right &&
                        eventY >= bottom - pinHitMargin && eventY < bottom + pinHitMargin) {
                    beginOutputConnect();
                    return;
                }

                // Body
                if (eventX >= left && eventX < right &&
                        eventY >= top && eventY < bottom) {
                    openDialog();
                    return;
                }
                break;
            case 90:
                // Right pin
                if (eventX >= right - pinHitMargin && eventX < right + pinHitMargin &&
                        eventY >= top && eventY < bottom) {
                    beginInputConnect();
                    return;
                }

                // Left pin
                if (eventX >= left - pinHitMargin && eventX < left + pinHitMargin &&
                        eventY >= top && eventY < bottom) {
                    beginOutputConnect();
                    return;
                }

                // Body
                if (eventX >= left && eventX < right &&
                        eventY >= top && eventY < bottom) {
                    openDialog();
                    return;
                }
                break;
            case 180:
                // Top pin
                if (eventX >= left && eventX < right &&
                        eventY >= top - pinHitMargin && eventY < top + pinHitMargin) {
                    beginOutputConnect();
                    return;
                }

                // Bottom pin
                if (eventX >= left && eventX < right &&
                        eventY >= bottom - pinHitMargin && eventY < bottom + pinHitMargin) {
                    beginInputConnect();
                    return;
                }

                // Body
                if (eventX >= left && eventX < right &&
                        eventY >= top && eventY < bottom) {
                    openDialog();
                    return;
                }
                break;
            case 270:
                // Left pin
                if (eventX >= left - pinHitMargin && eventX < left + pinHitMargin &&
                        eventY >= top && eventY < bottom) {
                    beginInputConnect();
                    return;
                }

                // Right pin
                if (eventX >= right - pinHitMargin && eventX < right + pinHitMargin &&
                        eventY >= top && eventY < bottom) {
                    beginOutputConnect();
                    return;
                }

                // Body
                if (eventX >= left && eventX < right &&
                        eventY >= top && eventY < bottom) {
                    openDialog();
                    return;
                }
                break;
            default:
                return;
        }

        // Deselect this LED if we get here
        this.isSelected = false;
        this.inputPinHighlighted = false;
        this.outputPinHighlighted = false;
    }

    /**
     * Stores the input pin in the inherited maxX and minY and the output pin in maxXAlt and maxY,
     * all in unzoomed, unoffset coordinates.
     */
    public void updatePinPositions() {

        Point inputPin = inputPinPosition(this.rotation);
        this.maxX = inputPin.x;
        this.minY = inputPin.y;
        Point outputPin = outputPinPosition(this.rotation);
        this.maxXAlt = outputPin.x;
        this.maxY = outputPin.y;
    }

    /**
     * Copies the position, both wire index lists, rotation and the current index in surface.leds
     * into ledModel. It then writes ledModel back at its own slot in RunState.pendingBlocks, so
     * ledModel must still be in that list; otherwise indexOf gives -1.
     */
    @Override
    public void refresh() {
        //set block properties
        ledModel.setPosX(this.positionX);
        ledModel.setPosY(this.positionY);
        ledModel.setOutputIndices(this.inputWireIndices);
        ledModel.setInputIndices(this.outputWireIndices);
        ledModel.setGroup(this.rotation);
        ledModel.reserveSlot(this.surface.leds.indexOf(this));
        List<BlockConfig> blocks = RunState.pendingBlocks;
        blocks.set(blocks.indexOf(ledModel), ledModel);
    }
}
