/*
 * A voltmeter part on the simulation surface. On construction it registers with the surface's
 * touch, click and voltmeter lists and with global run-state lists, and keeps a BlockConfig
 * snapshot in RunState.pendingBlocks. onTouchIntercept drags it while no build has succeeded.
 * onMotion turns taps on the top or bottom pin into a "connect" bundle for ConnectionHandler, and
 * a tap on the body opens an ObjectMenuDialog whose result reaches handleAction. onSave and
 * onIndexSelected keep wire lists and their assetWires indices aligned. After a successful build,
 * draw reads wire voltages, writes passive data back and prints the difference.
 */
package com.example.fastindustrialdevelopment.SimulationPart.synoptic;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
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
 * The class implements its own callback interfaces, so the same object serves as touch filter,
 * click listener, dialog-result receiver, wire-save handler, refresh target and wire-deletion
 * index callback.
 */
public class VoltMeterPart extends CircuitComponent implements TouchFilter, MotionListener, StateRestorer, StateSaver, Refreshable, IndexCallback {

    /**
     * screenX and screenY are recomputed in draw from posX, posY and the surface offset, before
     * zoom; the touch methods multiply them by surface.zoom, so hit tests use the position from
     * the last frame drawn.
     */
    private float screenX;
    private float screenY;
    /**
     * touchStartX and touchStartY are the raw screen position at ACTION_DOWN; with dragStartX and
     * dragStartY they anchor each drag.
     */
    private float touchStartX;
    private float touchStartY;
    private float dragStartY;
    /**
     * These three flags only affect draw: dialogOpen draws the blue outline, and the pin flags
     * colour one pin with onColor. Almost every input callback resets them.
     */
    private boolean dialogOpen = false;
    private boolean inputPinActive;
    private boolean outputPinActive;

    /**
     * minVoltageA is the lowest input-wire voltage, minVoltageB the lowest output-wire voltage,
     * and voltageDiff is their difference, shown once a build has succeeded.
     */
    private float minVoltageA = 0;
    private float minVoltageB = RunFragment.zoomLimit;
    private float voltageDiff = 0;
    /**
     * Only the hit tests use height; draw and updateBounds use width for the vertical extent as
     * well.
     */
    private float width = 100;  // Draw size.
    private float height = 100;
    /**
     * This field is overwritten on each touch: onTouchIntercept sets 30 × zoom for dragging and
     * onMotion sets 20 × zoom for pin taps.
     */
    private float hitRadius;  // Touch radius proportional to zoom.
    private float dragStartX;
    private Paint textPaint;   // Text display
    private Paint blueStrokePaint;    // blue stroke
    private Paint selectedPaint;

    private Paint inputPinPaint;
    private Paint outputPinPaint;
    private Paint bodyPaint;
    private Paint highlightPaint;  // Light blue fill for the outline box.
    private Paint outlinePaint;

    private int offColor;
    private int onColor;

    /**
     * Each entry is a position in surface.assetWires, kept parallel to the inherited outputWires
     * and inputWires lists; voltMeterNode receives these same list objects at construction.
     */
    public List<Integer> outputPinIndices = new ArrayList<>();
    public List<Integer> inputPinIndices = new ArrayList<Integer>();

    public float posX;  // world coords
    public float posY;

    public TouchFilter touchListener;
    public MotionListener connectListener;
    private BundleListener runner;
    public StateSaver dialogListener;
    private Context context;
    public RunSurface surface;
    /**
     * These final aliases of this are the exact objects the delete branch removes from the
     * registries.
     */
    private final IndexCallback itemListener;
    private final Refreshable blockListener;
    private BlockConfig voltMeterNode;

    // ───────────────────── ctor ────────────────────────────────────────
    public VoltMeterPart(final RunSurface surface) {
        // The context comes from the constructor argument, so it is available before this.surface
        // is assigned below.
        context = surface.getContext();

        // 1) Create all Paint objects
        initPaints();

        // 2) Initialize core fields
        this.surface = surface;

        // 4) Define your ON/OFF colors
        this.offColor = Color.GRAY;
        this.onColor = Color.parseColor(("#" + "0066" + "aa"));

        // 5) Bind listeners
        touchListener = this;
        connectListener = this;
        dialogListener = this;
        runner = ConnectionHandler.connectionListener;
        itemListener = this;
        blockListener = this;


        // Registering here makes the surface route touches, clicks, wire deletions and refresh
        // calls to this part; the delete action in handleAction undoes each registration.
        this.surface.touchBlocks.add(this);
        this.surface.clickBlocks.add(connectListener);

        this.surface.voltMeters.add(this);
        RunSurface.logAssetWireDeleteListeners.add(this);


        // The BlockConfig takes this part's index in voltMeters, which is the last index because
        // of the add just above; posX and posY are still 0 here, and refresh later copies the real
        // values in.
        voltMeterNode = new BlockConfig(
                "VoltMeterView",
                surface.voltMeters.indexOf(this),
                posY,
                posX,
                outputPinIndices,
                inputPinIndices,
                "null",0, null,
                false);

        // Both global lists hold this part until a delete action removes it.
        RunState.pendingBlocks.add(voltMeterNode);
        RunState.components.add(this);
    }

    /**
     * Handle the “manage” or “delete” action sent back from the menu.
     */
    private void handleAction(Bundle bundle) {
        // Reset all flags
        dialogOpen = false;
        inputPinActive = false;
        outputPinActive = false;

        // The menu bundle names the chosen action under the "action" key; only "delete" changes
        // state.
        String action = bundle.getString("action");

        // Delete order: first the runner is notified, then the surface stops dispatching to this
        // part, then its wires are removed from the surface, and finally its block record and
        // voltmeter entry are dropped.
        if (action.equals("delete")) {
            // 1) Notify listeners of the deletion
            Bundle countBundle = new Bundle();
            countBundle.putString("action", "delete");
            runner.onBundle(countBundle);

            // 2) Remove all listeners from RunSurface
            surface.clickBlocks.remove(connectListener);
            surface.touchBlocks.remove(touchListener);
            RunState.components.remove(blockListener);
            RunSurface.logAssetWireDeleteListeners.remove(itemListener);

            // 3) Remove all wires connected to this part
            for (WireView wire : getInputWires()) {
                surface.removeAssetWire(wire);
            }
            for (WireView wire : getOutputWires()) {
                surface.removeAssetWire(wire);
            }
            RunState.pendingBlocks.remove(voltMeterNode);
            // Removing this entry shifts the voltMeters index of every later voltmeter; refresh
            // re-reserves each slot from the current index.
            surface.voltMeters.remove(this);

        } else if (action.equals("manage")) {
            // Nothing to do.
        } else if (action.equals("viewCode")) {
            // Nothing to do.
        }

        // 4) Reset dialog flags at the end
        dialogOpen = false;
        inputPinActive = false;
        outputPinActive = false;
    }

    /**
     * Each paint is created once. The selected and pin paints keep default settings and only get
     * colours in draw.
     */
    private void initPaints() {
        // Outline
        outlinePaint = new Paint();
        outlinePaint.setColor(Color.BLACK);
        outlinePaint.setAntiAlias(true);
        outlinePaint.setStrokeWidth(2f);
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setStrokeJoin(Paint.Join.ROUND); // round segment joins
        outlinePaint.setStrokeCap(Paint.Cap.ROUND); // round line ends

        // Highlight
        highlightPaint = new Paint();
        highlightPaint.setColor(Color.parseColor(("#" + "a5e0" + "ea")));
        highlightPaint.setAntiAlias(true);
        highlightPaint.setStrokeWidth(6f);
        highlightPaint.setStyle(Paint.Style.FILL);
        highlightPaint.setStrokeJoin(Paint.Join.ROUND); // round segment joins
        highlightPaint.setStrokeCap(Paint.Cap.ROUND); // round line ends

        // Blue stroke
        blueStrokePaint = new Paint();
        blueStrokePaint.setColor(Color.parseColor(("#" + "0066" + "99")));
        blueStrokePaint.setAntiAlias(true);
        blueStrokePaint.setStrokeWidth(6f);
        blueStrokePaint.setStyle(Paint.Style.STROKE);
        blueStrokePaint.setStrokeJoin(Paint.Join.ROUND); // round segment joins
        blueStrokePaint.setStrokeCap(Paint.Cap.ROUND); // round line ends

        // Selected
        selectedPaint = new Paint();

        // Output pin
        outputPinPaint = new Paint();

        // Input pin
        inputPinPaint = new Paint();

        // Body
        bodyPaint = new Paint();
        bodyPaint.setColor(Color.parseColor(("#" + "cccc" + "cc")));
        bodyPaint.setAntiAlias(true);
        bodyPaint.setStrokeWidth(6f);
        bodyPaint.setStyle(Paint.Style.FILL);
        bodyPaint.setStrokeJoin(Paint.Join.ROUND); // round segment joins
        bodyPaint.setStrokeCap(Paint.Cap.ROUND); // round line ends

        // Text
        textPaint = new Paint();
        textPaint.setColor(Color.parseColor(("#" + "0066" + "aa")));
        // draw sets this colour and size again on every frame, because the result text switches
        // them to black at size 14.
        textPaint.setTextSize(12);
    }

    // ───────────────────── touch for panning / dragging ───────────────
    @Override
    public boolean onTouchIntercept(MotionEvent component) {
        // 0) Always reset the dialog flag at the start of every touch
        dialogOpen = false;
        inputPinActive = false;
        outputPinActive = false;

        // These are view coordinates, so they are compared against the screen rectangle scaled by
        // zoom.
        float mx = component.getX(), my = component.getY();

        // 2) Compute on‐screen rectangle of this component
        float cL = screenX * surface.zoom;
        float cT = screenY * surface.zoom;
        float cR = (screenX + width) * surface.zoom;
        float cB = (screenY + height) * surface.zoom;
        // Example: zoom 1 and screenX 100 accept x from 70 up to 230.
        hitRadius = 30f * surface.zoom; // touch radius scales with zoom

        // 3) Only handle if inside the component plus the hit radius
        if (mx < cL - hitRadius || mx >= cR + hitRadius ||
                my < cT - hitRadius || my >= cB + hitRadius) {
            // Touches outside the expanded rectangle return true without moving the part or
            // claiming panning.
            return true; // ignore touches outside
        }

        // 4) Claim panning
        surface.panning = true;


        // ACTION_DOWN records the anchors, MOVE drags and UP only clears flags. Any other action,
        // such as cancel, returns false and skips the bounds update.
        switch (component.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // 1a) Record starting positions
                dragStartX = posX;
                dragStartY = posY;
                touchStartX = component.getRawX();
                touchStartY = component.getRawY();
                break;

            case MotionEvent.ACTION_MOVE:
                // The position stays fixed while a build has succeeded, which locks the layout
                // during a run.
                if (!RunFragment.buildSucceeded) {
                    // Raw screen deltas are added to the world position without dividing by zoom,
                    // then truncated and offset by 1. For example, dragStartX 50, touchStartX 200
                    // and rawX 260 give dx 110, so posX becomes 111.
                    int dx = (int) (dragStartX + component.getRawX() - touchStartX);
                    int dy = (int) (dragStartY + component.getRawY() - touchStartY);
                    posX = dx + 1;
                    posY = dy + 1;

                }
                break;

            case MotionEvent.ACTION_UP:
                // When finger is lifted, ensure dialog remains closed
                dialogOpen = false;
                inputPinActive = false;
                outputPinActive = false;
                break;

            default:
                return false;
        }

        // 6) Keep bounds in sync
        if (!RunFragment.buildSucceeded) {
            // The bounds follow the new position only while editing, matching the drag condition
            // above.
            updateBounds(); // updates minX…maxY
        }
        return true;
    }

    @Override
    public void onSave(Bundle bundle) {
        // The bundle either names a disconnect action, a new connection flag, or both. Every case
        // uses the shared ConnectionHandler.wireManager as the wire involved.
        boolean isInput = bundle.getBoolean("isConnectPinInput"); // Input pin
        boolean isOutput = bundle.getBoolean("isConnectPinOutput"); // Output pin
        String message = bundle.getString("action");
        Integer index;
        // A disconnect action removes the current wire from the pin's lists
        if (message.equals("disconnectWirePointerPinInput")) {
            this.inputWires.remove(ConnectionHandler.wireManager);


            // index is a boxed Integer, so remove(index) deletes that value from the list, not the
            // element at that position. If the wire is not in assetWires, indexOf gives -1 and
            // nothing matches.
            index = this.surface.assetWires.indexOf(ConnectionHandler.wireManager);
            inputPinIndices.remove(index);

        } else if (message.equals("disconnectWirePointerPinOutput")) {
            this.outputWires.remove(ConnectionHandler.wireManager);


            index = this.surface.assetWires.indexOf(ConnectionHandler.wireManager);
            outputPinIndices.remove(index);
        }

        // When one bundle carries both a disconnect and a connect, the disconnect above runs
        // first.
        if (isInput) {
            // --- This is a NEW connection to an INPUT pin ---
            ConnectionHandler.wireManager.attachTerminal(this, 1);
            this.inputWires.add(ConnectionHandler.wireManager);

            // The index is taken from assetWires at this moment; if the wire is not in that list
            // yet, -1 is stored.
            inputPinIndices.add(surface.assetWires.indexOf(ConnectionHandler.wireManager));
        } else if (isOutput) {
            // --- This is a NEW connection to an OUTPUT pin ---
            ConnectionHandler.wireManager.attachTerminal(this, 2);
            outputWires.add(ConnectionHandler.wireManager);

            outputPinIndices.add(surface.assetWires.indexOf(ConnectionHandler.wireManager));
        }

        // Reset flags to normal display after handling the action
        dialogOpen = false;
        inputPinActive = false;
        outputPinActive = false;
    }

    // ───────────────────── action callback ─────────────────────────────
    @Override
    public void onRestore(Bundle bundle) {
        // Restored actions take the same path as menu selections, through handleAction.
        handleAction(bundle);
    }

    @Override
    public void onIndexSelected(int index) {
        // index is the assetWires position of a wire being deleted. assetWires.get(index) below
        // requires the list to still hold an entry at that position.
        dialogOpen = false;
        inputPinActive = false;
        outputPinActive = false;
        if (outputPinIndices.contains(index)) {
            // The cast selects remove(Object), so the value index is removed rather than the
            // element at position index.
            outputPinIndices.remove((Integer) index);
            outputWires.remove(surface.assetWires.get(index));

        }
        if (inputPinIndices.contains(index)) {
            inputPinIndices.remove((Integer) index);
            inputWires.remove(surface.assetWires.get(index));
        }
        // Shift the remaining indices down past the removed wire
        for (Integer inputPinIndex : getInputPinIndices()) {
            if (inputPinIndex >= index) {
                inputPinIndices.set(
                        inputPinIndices.indexOf(inputPinIndex),
                        inputPinIndex - 1
                );
            }
        }
        for (Integer outputPinIndex : getOutputPinIndices()) {
            if (outputPinIndex >= index) {
                outputPinIndices.set(outputPinIndices.indexOf(outputPinIndex),
                        outputPinIndex - 1);
            }
        }
    }

    // ───────────────────── handle motion for pins ─────────────────────
    @Override
    public void onMotion(MotionEvent e) {
        // Taps are tested in a fixed order: a band of ±hitRadius around the top edge (input pin),
        // then around the bottom edge (output pin), then the body itself.
        float mx = e.getX(), my = e.getY();

        // 1) Compute on‐screen rectangle of this component
        float cL = screenX * surface.zoom;
        float cT = screenY * surface.zoom;
        float cR = (screenX + width) * surface.zoom;
        float cB = (screenY + height) * surface.zoom;
        hitRadius = 20f * surface.zoom;

        // 2) Check if input pin was tapped (top side)
        if (mx >= cL && mx < cR && my >= cT - hitRadius && my < cT + hitRadius) {
            if (!RunFragment.buildSucceeded) {
                dialogOpen = false;
                inputPinActive = true;
                outputPinActive = false;

                Bundle payload = new Bundle();
                payload.putString("action", "connect");
                payload.putBoolean("isConnectPinInput", true);

                // An empty pendingFirst means this tap starts a new wire in normal direction;
                // otherwise this part becomes the second end.
                if (ConnectionHandler.pendingFirst == null) {
                    payload.putBoolean("normalDirection", true);
                    ConnectionHandler.pendingFirst = dialogListener;
                } else {
                    payload.putBoolean("normalDirection", false);
                    ConnectionHandler.pendingSecond = dialogListener;
                }

                // The pin position is sent in world coordinates, without offset or zoom.
                payload.putFloat("x", posX + width);
                payload.putFloat("y", posY);
                runner.onBundle(payload);
            } else {
                return;
            }
        }
        // 3) Check if output pin was tapped (bottom side)
        else if (mx >= cL && mx < cR && my >= cB - hitRadius && my < cB + hitRadius) {
            if (!RunFragment.buildSucceeded) {
                dialogOpen = false;
                inputPinActive = false;
                outputPinActive = true;

                Bundle payload = new Bundle();
                payload.putString("action", "connect");
                payload.putBoolean("isConnectPinOutput", true);

                if (ConnectionHandler.pendingFirst == null) {
                    payload.putBoolean("normalDirection", true);
                    ConnectionHandler.pendingFirst = dialogListener;
                } else {
                    payload.putBoolean("normalDirection", false);
                    ConnectionHandler.pendingSecond = dialogListener;
                }

                // The output pin is reported at posY + width, the same bottom edge draw uses for
                // that pin.
                payload.putFloat("x", posX + width);
                payload.putFloat("y", posY + width);
                runner.onBundle(payload);
            } else {
                return;
            }
        }
        // 4) Missed the pins: a tap inside the component opens the menu
        else {
            // A body tap opens the menu at the zoomed screen x, 100 units below the top. The
            // callback clears panning, handles the action and hides the system UI again.
            if (mx >= cL && mx < cR && my >= cT && my < cB) {
                if (RunFragment.buildSucceeded) return;

                new ObjectMenuDialog(
                        context,
                        surface,
                        screenX * surface.zoom,
                        (screenY + 100) * surface.zoom,
                        new StateRestorer() {
                            @Override
                            public void onRestore(Bundle bundle) {
                                surface.panning = false;
                                handleAction(bundle); // e.g. “manage” or “delete”
                                ScreenOrientationHelper.hideSystemUi(surface.activity);

                            }
                        }
                );

                // tapPending is cleared, and dialogOpen makes draw show the blue selection outline
                // until a callback resets it.
                surface.tapPending = false;
                dialogOpen = true;

            } else {
                // A tap outside the part clears the selection outline.
                dialogOpen = false;
            }
            inputPinActive = false;
            outputPinActive = false;
        }
    }

    @Override
    public void refresh() {
        // The node receives the current position, index lists and voltMeters slot, then is written
        // back at its own position in pendingBlocks. Once delete has removed the node, indexOf
        // returns -1 and set throws IndexOutOfBoundsException.
        voltMeterNode.setPosX(posX);
        voltMeterNode.setPosY(posY);
        voltMeterNode.setOutputIndices(inputPinIndices);
        voltMeterNode.setInputIndices(outputPinIndices);
        voltMeterNode.reserveSlot(surface.voltMeters.indexOf(this));
        RunState.pendingBlocks.set(RunState.pendingBlocks.indexOf(voltMeterNode), voltMeterNode);
    }

    /**
     * Both getters return copies, so callers, and the loops in onIndexSelected, cannot change the
     * live lists.
     */
    public List<Integer> getInputPinIndices() {
        return new ArrayList<>(inputPinIndices);
    }

    public List<Integer> getOutputPinIndices() {
        return new ArrayList<>(outputPinIndices);
    }

    // ───────────────────── draw ────────────────────────────────────────
    public void draw(Canvas canvas) {
        // With width 100, halfSize is 50. It centres the body circle and the pins, and pins are 15
        // high.
        float halfSize = width / 2;
        float pinHeight = 15f;

        // 2a) Compute on-screen coordinates
        screenX = posX + halfSize + surface.offsetX;
        // For example, posX 10, offsetX 5 and halfSize 50 give screenX 65; the circle is centred
        // at screenX + 50, so it spans screenX to screenX + 100.
        screenY = posY + surface.offsetY;

        // Voltages are only read and written while a build has succeeded; otherwise the body is
        // drawn without a reading.
        if (RunFragment.buildSucceeded) {
            voltageDiff = 0;
            minVoltageA = 0;
            // minVoltageA

            List<Float> voltageLists = new ArrayList<>();

            // Collections.min on an empty list throws NoSuchElementException, which is caught, so
            // a meter without input wires reads 0. Inputs at 5.0 and 3.0 give 3.0.
            try {
                for (WireView wireManager : getInputWires()) {
                    Bundle data = wireManager.getData();
                    voltageLists.add(data.getFloat("voltage", 0));
                }
                minVoltageA = Collections.min(voltageLists);
            } catch (ClassCastException | NoSuchElementException e) {
                minVoltageA = 0;

            }
            // minVoltageB
            minVoltageB = RunFragment.zoomLimit;
            try {
                voltageLists = new ArrayList<>();
                for (WireView wireManager : getOutputWires()) {
                    Bundle data = wireManager.getData();
                    // Output wires without a voltage key count as RunFragment.zoomLimit, and the
                    // same value is the fallback when there are no output wires.
                    voltageLists.add(data.getFloat("voltage", RunFragment.zoomLimit));
                }
                minVoltageB = Collections.min(voltageLists);
            } catch (ClassCastException | NoSuchElementException e) {
                minVoltageB = RunFragment.zoomLimit;
            }
            // Construct Data
            Bundle newData = new Bundle();
            // All input wires share one bundle carrying the lowest input voltage. Output wires get
            // a separate bundle fixed at RunFragment.zoomLimit, so the two groups never share
            // data.
            newData.putFloat("voltage", minVoltageA);

            newData.putString("type", "PASSIVE");
            for (WireView wireManager : getInputWires()) {

                wireManager.setData(newData);
            }

            newData = new Bundle();
            newData.putFloat("voltage", RunFragment.zoomLimit);

            newData.putString("type", "PASSIVE");
            for (WireView wireManager : getOutputWires()) {

                wireManager.setData(newData);
            }
            // For example, minVoltageA 3.0 and minVoltageB 1.0 give a reading of 2.0.
            voltageDiff = minVoltageA - minVoltageB;
        }

        // 2b) Draw main body (circle)
        canvas.drawCircle(
                screenX + halfSize,
                screenY + halfSize,
                halfSize,
                bodyPaint
        );

        // The display window is inset 20 from each side and spans 20 to 60 below the top. It is
        // filled first, then outlined, so the outline stays visible.
        canvas.drawRect(
                screenX + 20,                // left
                screenY + 20,       // top
                screenX - 20 + width,          // right
                screenY + 60,                // bottom
                highlightPaint
        );
        canvas.drawRect(
                screenX + 20,                // left
                screenY + 20,       // top
                screenX - 20 + width,          // right
                screenY + 60,                // bottom
                outlinePaint
        );

        // Colour and size are reset on every frame because the result text below changes both.
        textPaint.setColor(Color.parseColor(("#" + "0066" + "aa")));
        textPaint.setTextSize(12);
        canvas.drawText("DC Volts",
                screenX + 25,
                screenY + 75,
                textPaint
        );

        // 2e) Choose input pin paint based on input‐pin state
        if (!dialogOpen && !inputPinActive) {
            // A pin uses onColor when the dialog is open or that pin was the last tapped;
            // otherwise it uses offColor.
            inputPinPaint.setColor(offColor);
        } else {
            inputPinPaint.setColor(onColor);
        }

        // 2f) Output pin → same logic
        if (!dialogOpen && !outputPinActive) {
            outputPinPaint.setColor(offColor);
        } else {
            outputPinPaint.setColor(onColor);
        }

        // 3) Draw the pins; when the dialog is open, draw the blue outline instead
        if (!dialogOpen) {
            selectedPaint.setColor(offColor);

            // Each pin is a 15-wide rectangle centred on the body: the input sits just above
            // screenY, the output starts at screenY + width.
            canvas.drawRect(
                    screenX + halfSize - 7.5f,              // left
                    screenY - pinHeight,                  // top
                    screenX + halfSize + 7.5f,              // right
                    screenY,                              // bottom
                    inputPinPaint
            );

            // Draw output pin (bottom side)
            canvas.drawRect(
                    screenX + halfSize - 7.5f,              // left
                    screenY + width,                    // top
                    screenX + halfSize + 7.5f,              // right
                    screenY + width + pinHeight,          // bottom
                    outputPinPaint
            );
        } else {
            // 2d) Dialog open: blue outline around the body
            canvas.drawCircle(
                    screenX + halfSize,
                    screenY + halfSize,
                    halfSize,
                    blueStrokePaint
            );
            // The blue stroke is drawn over the body circle and display window to mark the part as
            // selected.
            canvas.drawRect(
                    screenX + 20,                // left
                    screenY + 20,       // top
                    screenX - 20 + width,          // right
                    screenY + 60,                // bottom
                    blueStrokePaint
            );
            // While the dialog is open, both pins share selectedPaint, so neither shows its own
            // active state.
            selectedPaint.setColor(Color.parseColor(("#" + "0066" + "99")));
            canvas.drawRect(
                    screenX + halfSize - 7.5f,              // left
                    screenY - pinHeight,                  // top
                    screenX + halfSize + 7.5f,              // right
                    screenY,                              // bottom
                    selectedPaint
            );

            // Draw output pin (bottom side)
            canvas.drawRect(
                    screenX + halfSize - 7.5f,              // left
                    screenY + width,                    // top
                    screenX + halfSize + 7.5f,              // right
                    screenY + width + pinHeight,          // bottom
                    selectedPaint
            );
        }
        if (RunFragment.buildSucceeded) {
            // The reading is drawn in black at size 14 inside the display window, over the label
            // area.
            textPaint.setColor(Color.parseColor(("#" + "0000" + "00")));
            textPaint.setTextSize(14);
            String newData = "" + voltageDiff;
            // Shorten the mantissa of values in exponent notation
            try {
                // For example, "1.2345678E-5" has E at 9, so the result is "1.23" + "E-5" =
                // "1.23E-5". Text without E gives indexOf -1, substring(-1) throws and is caught,
                // so "2.0" stays as is.
                int index = newData.indexOf('E');
                String suffix = newData.substring(index);
                newData = newData.substring(0, Math.min(4, index)) + suffix;
            } catch (Exception e) {
                newData = "" + voltageDiff;
            }
            canvas.drawText(newData,
                    screenX + 25,
                    screenY + 50,
                    textPaint
            );
        }
    }

    /**
     * Updates the bounds from the current position.
     */
    public void updateBounds() {
        // The bounds are set from posX and posY: maxX and maxXAlt lie at posX + width, and the
        // vertical span runs from posY to posY + width.
        maxX = posX + width;
        minY = posY;
        maxXAlt = posX + width;
        maxY = posY + width;
    }
}
