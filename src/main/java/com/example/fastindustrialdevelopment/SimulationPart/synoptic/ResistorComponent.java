package com.example.fastindustrialdevelopment.SimulationPart.synoptic;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.MotionEvent;

import com.example.fastindustrialdevelopment.IOBlockPart.DialogView.BlockToolbar;
import com.example.fastindustrialdevelopment.IOBlockPart.block.BlockConfig;
import com.example.fastindustrialdevelopment.IOBlockPart.block.Refreshable;
import com.example.fastindustrialdevelopment.IOBlockPart.callbacks.IndexCallback;
import com.example.fastindustrialdevelopment.SimulationPart.ConnectionHandler;
import com.example.fastindustrialdevelopment.SimulationPart.RunFragment;
import com.example.fastindustrialdevelopment.SimulationPart.RunSurface;
import com.example.fastindustrialdevelopment.SimulationPart.registry.RunState;
import com.google.android.material.snackbar.Snackbar;
import com.grafcetstudio.R;

import app.callbacks.BundleListener;
import app.callbacks.MotionListener;
import app.callbacks.StateRestorer;
import app.callbacks.StateSaver;
import app.callbacks.TouchFilter;

import java.util.ArrayList;
import java.util.List;

/**
 * Resistor block on the run surface. It registers itself as its own touch, motion, save, restore,
 * refresh and index listener, and mirrors its position and wire indices into a BlockConfig for
 * RunState.
 */
public class ResistorComponent extends CircuitComponent implements TouchFilter, MotionListener, StateRestorer, StateSaver, Refreshable, IndexCallback {

    /** X coordinate in world space */
    public float posX;
    /** Y coordinate in world space */
    public float posY;

    /** Width of component in world space */
    private float width  = 100f;
    /** Height of component in world space */
    private float height = 100f;

    /** Whether the input pin is currently selected for a connection. */
    private boolean connectingInput;

    /** Whether the output pin is currently selected for a connection. */
    private boolean connectingOutput;

    /** Whether the popup menu dialog is currently open. */
    private boolean dialogOpen = false;

    /** List of output wire IDs connected to this component. */
    public List<Integer> outputConnections = new ArrayList<>();

    /** List of input wire IDs connected to this component. */
    public List<Integer> inputConnections = new ArrayList<>();



    /** Bitmap resources for drawing */
    private Bitmap scaledBitmap, originalBitmap;

    /** Context reference for resources */
    private Context context;



    /** Reference to the main surface */
    public RunSurface surface;

    /* Paint colors and styles */
    private Paint selectedBodyPaint, outputPinPaint, bodyPaint, inputPinPaint, highlightPaint, labelPaint;
    /** Default stroke paint for general drawing */
    private Paint strokePaint;
    private int selectedColor;
    private int unselectedColor;

    /* Self references registered with the surface */
    public TouchFilter inputListener;
    public MotionListener pinListener;
    public StateSaver directionListener;

    private BundleListener actionHandler;

    private final IndexCallback componentListener;
    private final Refreshable wireListener;
    private BlockConfig wireView;


    /** Coordinates where initial drag was captured */
    private float dragStartX, dragStartY;
    private float touchStartRawX, touchStartRawY;

    /** Current position on screen */
    private float screenX, screenY;

    /** Touch radius used for pin detection */
    private float hitRadius;


    /**
     * Constructor: initializes paints, registers listeners, and adds to surface collections.
     * @param surface Reference to parent RunSurface
     */
    public ResistorComponent(RunSurface surface) {
        // The paints need the context, which comes from the surface before this.surface is
        // assigned.
        context = surface.getContext();
        initPaints();

        this.surface = surface;

        unselectedColor = Color.GRAY;
        selectedColor = Color.parseColor("#0066aa");

        inputListener = this;
        pinListener = this;
        directionListener = this;
        actionHandler = ConnectionHandler.connectionListener;
        componentListener = this;
        wireListener = this;


        // Adding to resistors before building wireView makes indexOf return this component's slot
        // rather than -1. posX and posY are still 0 here, so the block starts at the origin.
        this.surface.touchBlocks.add(this);
        this.surface.clickBlocks.add(pinListener);
        this.surface.resistors.add(this);
        RunSurface.logAssetWireDeleteListeners.add(this);

        wireView = new BlockConfig(
                "ResistorView",
                surface.resistors.indexOf(this),
                posY,
                posX,
                outputConnections,
                inputConnections,
                "null", 0, null, false
        );

        RunState.pendingBlocks.add(wireView);

        RunState.components.add(this);

    }

    /**
     * Initializes all Paint objects for drawing styles.
     */
    private void initPaints() {
        strokePaint = new Paint();
        strokePaint.setColor(Color.BLACK);
        strokePaint.setAntiAlias(true);
        strokePaint.setStrokeWidth(3f);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);

        // Paint for highlighted/selected body
        selectedBodyPaint = new Paint();
        selectedBodyPaint.setColor(Color.parseColor("#006699"));
        selectedBodyPaint.setAntiAlias(true);
        selectedBodyPaint.setStrokeWidth(6f);
        selectedBodyPaint.setStyle(Paint.Style.STROKE);
        selectedBodyPaint.setStrokeJoin(Paint.Join.ROUND);
        selectedBodyPaint.setStrokeCap(Paint.Cap.ROUND);


        bodyPaint = new Paint();

        outputPinPaint = new Paint();
        inputPinPaint = new Paint();

        highlightPaint = new Paint();
        highlightPaint.setColor(Color.parseColor("#5555fd"));
        highlightPaint.setAntiAlias(true);
        highlightPaint.setStrokeWidth(6f);
        highlightPaint.setStyle(Paint.Style.FILL);
        highlightPaint.setStrokeJoin(Paint.Join.ROUND);
        highlightPaint.setStrokeCap(Paint.Cap.ROUND);

        labelPaint = new Paint();
        labelPaint.setColor(Color.parseColor("#0066aa"));
        labelPaint.setTextSize(12f);
    }

    /**
     * Handles touch intercept: claims the gesture and processes drag interactions.
     * @param event MotionEvent received
     * @return false for an unhandled action within the component bounds, true otherwise
     */
    @Override
    public boolean onTouchIntercept(MotionEvent event) {
        // Every intercept clears the pin and dialog flags. A touch elsewhere therefore drops this
        // component's highlight on the next draw.
        dialogOpen      = false;
        connectingInput = false;
        connectingOutput= false;

        float touchX = event.getX();
        float touchY = event.getY();

        // Transform coordinates based on scroll and zoom
        float leftX   = (screenX)  * surface.zoom;
        float topY    = (screenY) * surface.zoom;
        float rightX  = ((screenX) + width) * surface.zoom;
        float bottomY = ((screenY) + height) * surface.zoom;
        hitRadius = 30f * surface.zoom;

        // Check if touch falls within component bounds
        if (touchX >= leftX && touchX < rightX && touchY >= topY && touchY < bottomY) {
            surface.panning = true; // claim the gesture when interacting

            int action = event.getAction();
            if (action == MotionEvent.ACTION_DOWN) {
                dragStartX = posX * surface.zoom;
                dragStartY = posY * surface.zoom;
                touchStartRawX = event.getRawX();
                touchStartRawY = event.getRawY();

            } else if (action == MotionEvent.ACTION_MOVE) {
                // Dragging is disabled once a build has succeeded.
                if (!RunFragment.buildSucceeded) {
                    // Update position based on drag vector
                    posX = (int)(dragStartX + event.getRawX() - touchStartRawX) + 1;
                    posY = (int)(dragStartY + event.getRawY() - touchStartRawY) + 1;
                    posX = posX / surface.zoom;
                    posY = posY / surface.zoom;
                }
            } else if (action == MotionEvent.ACTION_UP) {
                dialogOpen      = false;
                connectingInput = false;
                connectingOutput= false;
            } else {
                return false;
            }


            if (!RunFragment.buildSucceeded) {
                updateBounds();
            }

        }
        return true;
    }

    /**
     * Responds to state save requests: manages wire connections and check input and output wire
     * @param data Bundle containing connection flags and action codes
     */
    @Override
    public void onSave(Bundle data) {
        // Bundle.getBoolean yields false for an absent key, so a bundle with neither flag only
        // runs the disconnect step.
        Boolean isNormalDirection = data.getBoolean("isConnectPinInput");
        Boolean isReverseDirection = data.getBoolean("isConnectPinOutput");
        // The bundle must carry "action". A missing key gives null and equals() throws.
        String action = data.getString("action");
        Integer index;

        // Disconnect undesired wire based on pin role
        if (action.equals("disconnectWirePointerPinInput")) {
            // The disconnect runs before the connect step, so one call can move the shared wire
            // from one pin to the other.
            inputWires.remove(ConnectionHandler.wireManager);

            index = surface.assetWires.indexOf(ConnectionHandler.wireManager);
            // Because index is an Integer, this resolves to remove(Object). It removes the stored
            // wire ID, not the entry at that position.
            inputConnections.remove(index);

        }
        else if (action.equals("disconnectWirePointerPinOutput")) {
            outputWires.remove(ConnectionHandler.wireManager);

            index = surface.assetWires.indexOf(ConnectionHandler.wireManager);
            outputConnections.remove(index);
        }

        // Connect input pin
        if (isNormalDirection) {
            ConnectionHandler.wireManager.attachTerminal(this, 1);
            inputWires.add(ConnectionHandler.wireManager);

            // Record connection ID
            inputConnections.add(surface.assetWires.indexOf(ConnectionHandler.wireManager)); }


            //Connect output pin




        else if(isReverseDirection) {
            ConnectionHandler.wireManager.attachTerminal(this, 2);
            outputWires.add(ConnectionHandler.wireManager);

            outputConnections.add(surface.assetWires.indexOf(ConnectionHandler.wireManager));
        }

    }

    /**
     * Responds to restore actions: delete react properly
     * @param data Bundle containing the action code
     */
    @Override
    public void onRestore(Bundle data) {
        dialogOpen      = false;

        connectingInput = false;
        connectingOutput= false;

        String action = data.getString("action");

        // Deregistration uses the stored self-references, which all point to this component.
        if (action.equals("delete")) { // Handle deletion rule

            Snackbar snackbar = Snackbar
                    .make(surface, "RESISTOR " + surface.resistors.indexOf(this) + " deleted", Snackbar.LENGTH_SHORT);
            snackbar.setAction("Action", null);
            snackbar.show();

            Bundle bundle = new Bundle();
            bundle.putString("action", "delete");
            actionHandler.onBundle(bundle);

            RunSurface.logAssetWireDeleteListeners.remove(componentListener);
            surface.clickBlocks.remove(pinListener);
            surface.touchBlocks.remove(inputListener);
            RunState.components.remove(wireListener);

            // This iterates over copies, so the loop is not disturbed if removing a wire changes
            // inputWires or outputWires.
            for (WireView wire : getInputWires()) {
                surface.removeAssetWire(wire);
            }

            for (WireView wire : getOutputWires()) {
                surface.removeAssetWire(wire);
            }

            RunState.pendingBlocks.remove(wireView);
            // This is removed last. Every later resistor's index, and with it its label and
            // reserved slot, shifts down by one.
            surface.resistors.remove(this);

        } else if (action.equals("manage")) {
        } else if (action.equals("viewCode")) {
        }
    }

    /**
     * Handles deletion index callback to fix connection indices.
     * @param id index
     */
    @Override
    public void onIndexSelected(int id) {

        // Check if the connection is in outputConnections and remove it
        if (outputConnections.contains(id)) {
            // Integer.valueOf forces removal by value. A plain int would remove by position.
            outputConnections.remove(Integer.valueOf(id));
            // This must run before the surface drops wire id from assetWires, or get(id) returns a
            // different wire.
            outputWires.remove(surface.assetWires.get(id));
        }

        // Check if the connection is in inputConnections and remove it
        if (inputConnections.contains(id)) {
            inputConnections.remove(Integer.valueOf(id));
            inputWires.remove(surface.assetWires.get(id));
        }

        // Shift the indices that follow the removed wire
        for (int inputIndex : getInputConnections()) {
            if (inputIndex >= id) {
                inputConnections.set(inputConnections.indexOf(inputIndex), (inputIndex - 1));
            }
        }
        for (int outputIndex : getOutputConnections()) {
            if (outputIndex >= id) {
                outputConnections.set(outputConnections.indexOf(outputIndex), (outputIndex - 1));
            }
        }

    }

    /**
     * Handles wiring logic: activates pin connectors and toolbar panel.
     * @param event MotionEvent passed from surface
     */
    @Override
    public void onMotion(MotionEvent event) {
        float touchX = event.getX();

        float touchY = event.getY();

        // Compute component bounds on screen
        float leftX   = (screenX)  * surface.zoom;
        float topY    = (screenY) * surface.zoom;
        float rightX  = ((screenX) + width) * surface.zoom;
        float bottomY = ((screenY) + height) * surface.zoom;
        Bundle bundle;
        hitRadius = 30f * surface.zoom;

        // Input connector region
        if (touchX >= leftX && touchX < rightX && touchY >= topY - hitRadius && touchY < topY + hitRadius) {
            if (RunFragment.buildSucceeded) {
            } else {
                dialogOpen      = false;
                connectingInput = true;
                connectingOutput= false;
                bundle = new Bundle();
                bundle.putString("action", "connect");

                // Determine direction for ConnectionHandler
                bundle.putBoolean("isConnectPinInput", true);
                // The first pin tapped becomes pendingFirst and the tap is flagged as normal
                // direction. The next pin tapped fills pendingSecond.
                if (ConnectionHandler.pendingFirst == null) {
                    bundle.putBoolean("normalDirection", true);
                    ConnectionHandler.pendingFirst = directionListener;
                } else {
                    bundle.putBoolean("normalDirection", false);
                    ConnectionHandler.pendingSecond = directionListener;
                }
                bundle.putFloat("x", (posX + width));
                bundle.putFloat("y", posY); // input = top
                actionHandler.onBundle(bundle);
            }
        }
        // Output connector region
        else if (touchX >= leftX && touchX < rightX && touchY >= bottomY - hitRadius && touchY < bottomY + hitRadius) {
            if (!RunFragment.buildSucceeded) {
                dialogOpen      = false;
                connectingInput = false;
                connectingOutput= true;
                bundle = new Bundle();
                bundle.putString("action", "connect");

                // Determine direction for ConnectionHandler
                bundle.putBoolean("isConnectPinOutput", true);
                if (ConnectionHandler.pendingFirst == null) {
                    bundle.putBoolean("normalDirection", true);
                    ConnectionHandler.pendingFirst = directionListener;
                } else {
                    bundle.putBoolean("normalDirection", false);
                    ConnectionHandler.pendingSecond = directionListener;
                }
                bundle.putFloat("x", (posX + width));
                // width is used as the height here. This is correct only because both are 100.
                bundle.putFloat("y", (posY + width)); // output = bottom
                actionHandler.onBundle(bundle);
            } else {

            }
        }
        // Main body region
        else if (touchX >= leftX && touchX < rightX && touchY >= topY && touchY < bottomY) {
            if (RunFragment.buildSucceeded) {
                return;
            } else {

                // The tap is routed to the new toolbar's touch listener and the pending tap is
                // cleared, so the surface does not also treat it as a click.
                surface.dialogPanel = new BlockToolbar(this, surface, screenX, screenY);
                surface.touchAction = surface.dialogPanel.touchListener;
                surface.tapPending  = false;
                dialogOpen      = true;
            }
            connectingInput = false;
            connectingOutput= false;
        } else { // touch outside bounds
            dialogOpen      = false;
            connectingInput = false;
            connectingOutput= false;
        }
    }

    /**
     * Writes the current position and connections into the block data.
     */
    @Override
    public void refresh() {
        wireView.setPosX(posX);
        wireView.setPosY(posY);

        // Only valid while wireView is still in pendingBlocks. After a delete, indexOf returns -1
        // and set() below throws.
        wireView.setOutputIndices(inputConnections);
        wireView.setInputIndices(outputConnections);

        wireView.reserveSlot(surface.resistors.indexOf(this));

        RunState.pendingBlocks.set(RunState.pendingBlocks.indexOf(wireView), wireView);
    }


    /**
     * Returns a copy of the input connection indices.
     * @return List of IDs
     */
    public List<Integer> getInputConnections() {
        // Callers get a copy and may change the live list while iterating.
        return new ArrayList<>(inputConnections);
    }

    /**
     * Returns a copy of the output connection indices.
     * @return List of IDs
     */
    public List<Integer> getOutputConnections() {
        return new ArrayList<>(outputConnections);
    }


    /**
     * Draw the component using the given Canvas.
     * @param c canvas
     */
    public void draw(Canvas c) {
        // Compute on-screen position with offset
        float vX = posX + width/2;
        // The bitmap is drawn half a width to the right of posX, and the hit boxes follow this
        // shifted screenX.
        screenX = vX   + surface.offsetX;
        screenY = (posY) + surface.offsetY;



        originalBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.resistor);

        int size = (int)(width);
        // The bitmap is scaled to width on both axes. Height never affects the drawing.
        scaledBitmap = Bitmap.createScaledBitmap(originalBitmap, size, size, true);
        c.drawBitmap(scaledBitmap, screenX, screenY, strokePaint);

        // The label paint is reset every frame, so changes made elsewhere last only until the next
        // draw.
        labelPaint.setColor(Color.parseColor("#0066aa"));
        labelPaint.setTextSize(12f);
        String displayName = "RESISTOR " + surface.resistors.indexOf(this);
        c.drawText(displayName, screenX + width, screenY + width, labelPaint);

        // Draw pins based on state
        if (dialogOpen) {
            // Full-body highlight
            c.drawRect(screenX, screenY, screenX + width, screenY + width, selectedBodyPaint);
            bodyPaint.setColor(Color.parseColor("#006699"));

            // Input pin
            c.drawRect(
                    screenX + width/2 - 7.5f,
                    screenY - 15f,
                    screenX + width/2 + 7.5f,
                    screenY,
                    bodyPaint
            );
            // Output pin
            c.drawRect(
                    screenX + width/2 - 7.5f,
                    screenY + width,
                    screenX + width/2 + 7.5f,
                    screenY + width + 15f,
                    bodyPaint
            );
        } else {
            // Input pin state
            inputPinPaint.setColor(connectingInput ? selectedColor : unselectedColor);
            // Output pin state
            outputPinPaint.setColor(connectingOutput ? selectedColor : unselectedColor);

            bodyPaint.setColor(unselectedColor);

            c.drawRect(
                    screenX + width/2 - 7.5f,
                    screenY - 15f,
                    screenX + width/2 + 7.5f,
                    screenY,
                    inputPinPaint
            );
            c.drawRect(
                    screenX + width/2 - 7.5f,
                    screenY + width,
                    screenX + width/2 + 7.5f,
                    screenY + width + 15f,
                    outputPinPaint
            );
        }
    }

    /**
     * Updates the bounds from the current position.
     */

    public void updateBounds() {
        // maxX and maxXAlt hold the same value. maxY uses width as the height.
        maxX = posX + width;
        minY = posY;
        maxXAlt = posX + width;
        maxY = posY + width;
    }
}
