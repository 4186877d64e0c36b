package com.example.fastindustrialdevelopment.SimulationPart.synoptic;

import android.content.Context;
import android.content.Intent;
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
import com.example.fastindustrialdevelopment.SimulationPart.ActivityResultListener;
import com.example.fastindustrialdevelopment.SimulationPart.ConnectionHandler;
import com.example.fastindustrialdevelopment.SimulationPart.RunFragment;
import com.example.fastindustrialdevelopment.SimulationPart.RunSurface;
import com.example.fastindustrialdevelopment.SimulationPart.RuningObjet.Manager.SyLEDViewManageActivity;
import com.example.fastindustrialdevelopment.SimulationPart.RuningObjet.Manager.SyLEDViewManageDialog;
import com.example.fastindustrialdevelopment.SimulationPart.registry.RunState;
import com.example.fastindustrialdevelopment.Util.IntentCallback;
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

public final class SynopticLedView extends CircuitComponent
        implements TouchFilter,
        ActivityResultListener,
        MotionListener,
        StateRestorer,
        StateSaver,
        Refreshable,
        IndexCallback {


    /**
     * Registers this LED in every surface list and RunState list that the delete branch of
     * handleAction later removes it from. synopticLEDs.add must run before the two indexOf calls
     * below, or they would return -1.
     */
    public SynopticLedView(RunSurface surface) {
        super();
        this.context = surface.getContext();
        initPaints();
        this.surface = surface;
        greyColor = Color.GRAY;
        selectedColor = Color.parseColor("#0066aa");
        activityListener = this;
        valueListener = this;
        actionListener = this;
        runListener = this;
        // The handler is read once here from the static field, so a later change to
        // ConnectionHandler.connectionListener does not reach this LED.
        actionHandler = ConnectionHandler.connectionListener;
        dragListener = this;
        blockDragListener = this;
        // Register for activity results
        this.surface.managerListeners.add(this);
        // Set list of interceptors
        this.surface.touchBlocks.add(activityListener);
        // Set list of interceptors
        this.surface.clickBlocks.add(valueListener);
        // Set list of blocks
        this.surface.synopticLEDs.add(this);
        // Set layer of delete listeners
        RunSurface.logAssetWireDeleteListeners.add(this);
        // initially set block data
        blockData = new BlockConfig("SynopticLEDView", surface.synopticLEDs.indexOf(this),
                posY, posX, null, pinIndexes, rotation);
        // Add block data to interface data
        RunState.pendingBlocks.add(blockData);
        // Add data refresher
        RunState.components.add(this);
        // set default color and name
        color = "#ff2222";
        // The number is this LED's position in synopticLEDs at creation. For example, the third
        // LED gets "SY LED 2". It is not renamed when earlier LEDs are deleted.
        name = "SY LED " + surface.synopticLEDs.indexOf(this);
    }

    /**
     * Called from the constructor. Field initializers have already run by then, so these paints
     * replace nothing.
     */
    private void initPaints() {
        outlinePaint = new Paint();
        outlinePaint.setColor(Color.BLACK);
        outlinePaint.setAntiAlias(true);
        outlinePaint.setStrokeWidth(3f);
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setStrokeJoin(Paint.Join.ROUND);
        outlinePaint.setStrokeCap(Paint.Cap.ROUND);

        selectedPaint = new Paint();
        selectedPaint.setColor(Color.parseColor("#006699"));
        selectedPaint.setAntiAlias(true);
        selectedPaint.setStrokeWidth(6f);
        selectedPaint.setStyle(Paint.Style.STROKE);
        selectedPaint.setStrokeJoin(Paint.Join.ROUND);
        selectedPaint.setStrokeCap(Paint.Cap.ROUND);

        indicatorPaint = new Paint();
        manageIconPaint = new Paint();
        connectIconPaint = new Paint();

        bodyPaint = new Paint();
        bodyPaint.setColor(Color.parseColor("#cccccc"));
        bodyPaint.setAntiAlias(true);
        bodyPaint.setStrokeWidth(6f);
        bodyPaint.setStyle(Paint.Style.FILL);
        bodyPaint.setStrokeJoin(Paint.Join.ROUND);
        bodyPaint.setStrokeCap(Paint.Cap.ROUND);

        labelPaint = new Paint();
        labelPaint.setColor(Color.parseColor("#0066aa"));
        labelPaint.setTextSize(12f);
    }

    private void startConnect() {
        // block while running
        if (!RunFragment.buildSucceeded) {
            // reset
            selected = false;
            manageActive = false;
            connectActive = true;
            Bundle actionBundle = new Bundle();
            actionBundle.putString("action", "connect");
            actionBundle.putBoolean("isConnectPinInput", true);
            // The first LED to start a connection becomes pendingFirst with normalDirection true.
            // If a first end is already pending, this LED becomes the second end and the direction
            // flag is false.
            if (ConnectionHandler.pendingFirst == null) {
                actionBundle.putBoolean("normalDirection", true);
                ConnectionHandler.pendingFirst = actionListener;
            } else {
                actionBundle.putBoolean("normalDirection", false);
                ConnectionHandler.pendingSecond = actionListener;
            }
            Point outputPos = getInputPinPoint(this.rotation);
            actionBundle.putFloat("x", outputPos.x);
            actionBundle.putFloat("y", outputPos.y);
            // forward action
            actionHandler.onBundle(actionBundle);
            // update refresh
            updatePinPoints();
        }
    }

    /**
     * With size 100 the input pin is at (posX+100, posY) for rotation 0, (posX+150, posY+50) for
     * 90, (posX+100, posY+100) for 180 and (posX+50, posY+50) for 270. Any other rotation uses the
     * rotation 0 point. The int cast truncates fractions.
     */
    private Point getInputPinPoint(int rotation) {
        float x, y;
        x = posX + size;
        y = posY;
        if (rotation == 90) {
            x = x + halfSize;
            y = y + halfSize;
        } else if (rotation == 180) {
            y += size;
        } else if (rotation == 270) {
            x = x - halfSize;
            y = y + halfSize;
        }
        return new Point((int) x, (int) y);
    }

    /**
     * Mirrors the input pin. Output is at (posX+100, posY+100) for rotation 0, (posX+50, posY+50)
     * for 90, (posX+100, posY) for 180 and (posX+150, posY+50) for 270.
     */
    private Point getOutputPinPoint(int rotation) {
        float x, y;
        x = posX + size;
        y = posY + size;
        if (rotation == 90) {
            x = x - halfSize;
            y = y - halfSize;
        } else if (rotation == 180) {
            y = y - size;
        } else if (rotation == 270) {
            x = x + halfSize;
            y = y - halfSize;
        }
        return new Point((int) x, (int) y);
    }

    /**
     * Hit box in view pixels. The margin is subtracted on the left and top and added on the right
     * and bottom. At zoom 1 with screenX 200, x from 170 up to but not including 330 is accepted.
     * Every path returns true.
     */
    @Override
    public boolean onTouchIntercept(MotionEvent event) {
        // reset
        selected = false;
        manageActive = false;
        connectActive = false;
        // Get touch event coordinates
        float rawX = event.getX();
        float rawY = event.getY();
        // range off thresholds
        float thresholdL = (screenX) * surface.zoom;
        float thresholdT = (screenY) * surface.zoom;
        float thresholdR = (screenX + size) * surface.zoom;
        float thresholdB = (screenY + bodyHeight) * surface.zoom;
        touchMargin = 30 * surface.zoom;
        // check touch event within bound while not dragging
        if (rawX >= thresholdL - touchMargin && rawX < thresholdR + touchMargin
                && rawY >= thresholdT - touchMargin && rawY < thresholdB + touchMargin
                && !dragging) {
            // flag surface panning
            surface.panning = true;
            // allow moving when run stopped
            if (!RunFragment.buildSucceeded && event.getAction() == MotionEvent.ACTION_DOWN) {
                // Once dragging is set, the !dragging test above fails, so every later event goes
                // to the else branch and moves the block, whether or not the finger is still
                // inside the box.
                dragging = true;
            }
            // handle start down press
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // Get the current x and y positions
                dragStartPosX = posX * surface.zoom;
                dragStartPosY = posY * surface.zoom;
                dragStartRawX = event.getRawX();
                dragStartRawY = event.getRawY();
            }
            // allow select when run started
            if (RunFragment.buildSucceeded) {
                // While running, a press inside the box returns before updatePinPoints.
                return true;
            }
        } else {
            // ignore when not dragging or while running
            if (!dragging || RunFragment.buildSucceeded) {
                // Events are reported as consumed even when they are ignored.
                return true;
            }
            // flag surface panning
            surface.panning = true;
            // Get the new mouse x and y location
            float newRawX = event.getRawX();
            float newRawY = event.getRawY();
            // assign new position models
            posX = Math.round(dragStartPosX + newRawX - dragStartRawX);
            posX = posX / surface.zoom;
            posY = Math.round(dragStartPosY + newRawY - dragStartRawY);
            posY = posY / surface.zoom;
            // handle release up press
            if (event.getAction() == MotionEvent.ACTION_UP) {
                dragging = false;
                // reset
                selected = false;
                manageActive = false;
                connectActive = false;
            }
        }
        // update refresh
        updatePinPoints();
        return true;
    }

    @Override
    public void onRestore(Bundle data) {
        // get object attributes
        handleAction(data);
    }

    /**
     * The bundle must hold an "action" string. Values other than delete, manage and rotate only
     * clear the three flags.
     */
    private void handleAction(Bundle data) {
        // reset
        selected = false;
        connectActive = false;
        manageActive = false;
        // get action type
        String actionName = data.getString("action");
        // check handled action
        if (actionName.equals("delete")) {
            // prompt snack bar
            Snackbar warSnack = Snackbar.make(surface, "Synoptic LED " + surface.synopticLEDs.indexOf(this) + " deleted", Snackbar.LENGTH_SHORT);
            warSnack.setAction("Action", null).show();
            //  forward delete action
            Bundle actionBundle = new Bundle();
            actionBundle.putString("action", "delete");
            actionHandler.onBundle(actionBundle);
            // unregister listener
            RunSurface.logAssetWireDeleteListeners.remove(dragListener);
            // unregister motion callbacks
            surface.clickBlocks.remove(valueListener);
            surface.touchBlocks.remove(activityListener);
            // unregister activity callbacks
            surface.managerListeners.remove(runListener);
            // remove refreshable
            RunState.components.remove(blockDragListener);
            // free up wires connections
            for (WireView wire : getInputWires()) {
                surface.removeAssetWire(wire);
            }
            // de-register from frame block list
            RunState.pendingBlocks.remove(blockData);
            // remove LED from block list.
            surface.synopticLEDs.remove(this);
        } else if (actionName.equals("manage")) {
            // The index passed is this LED's position in managerListeners. onActivityResult
            // compares the result against the same position.
            surface.onReset();
            // get internal manager dialog intent
            Intent intent = new Intent(surface.activity, SyLEDViewManageActivity.class);
            // add check data
            intent.putExtra("index", surface.managerListeners.indexOf(runListener));
            intent.putExtra("typeName", "SynopticLED");
            intent.putExtra("name", name);
            intent.putExtra("color", color);
            // on process manager intent
            new SyLEDViewManageDialog(this.context, intent, new IntentCallback() {
                @Override
                public void onIntent(Intent data) {
                    // hide status
                    ScreenOrientationHelper.hideSystemUi(surface.activity);
                    // get parsed settings
                    name = data.getStringExtra("name");
                    color = data.getStringExtra("color");
                }
            });
        } else if (actionName.equals("rotate")) {
            // increase rotation by 90 deg
            rotation = rotation + 90;
            if (rotation > 270) {
                rotation = 0;
            }
            // update refresh
            updatePinPoints();
        }
    }

    private void showPinDialog() {
        // only when not running
        if (!RunFragment.buildSucceeded) {
            // The menu is anchored at the block's left screen edge, 100 units below its top,
            // scaled by zoom.
            new ObjectMenuDialog(context, this.surface,
                    screenX * surface.zoom,
                    (screenY + 100) * surface.zoom,
                    new StateRestorer() {
                        @Override
                        public void onRestore(Bundle data) {
                            surface.panning = false;
                            handleAction(data);
                            ScreenOrientationHelper.hideSystemUi(surface.activity);
                        }
                    });
            surface.tapPending = false;
            // open context
            selected = true;
            // reset
            connectActive = false;
            manageActive = false;
            // update refresh
            updatePinPoints();
        }
    }

    /**
     * getBoolean yields false when the key is absent, so such bundles add no wire.
     */
    @Override
    public void onSave(Bundle data) {
        // check connectPinInput state [output/input]
        Boolean isConnectPinInput = data.getBoolean("isConnectPinInput");
        // drop active connection on [disconnectWirePointerPinInput]
        if (data.getString("action").equals("disconnectWirePointerPinInput")) {
            // remove wire entry
            inputWires.remove(ConnectionHandler.wireManager);
            // get connected wire index
            Integer wireIndex = surface.assetWires.indexOf(ConnectionHandler.wireManager);
            // remove pin index
            pinIndexes.remove(wireIndex);
        }
        // forward on input pin status
        if (isConnectPinInput) {
            // set target index of output pin
            ConnectionHandler.wireManager.attachTerminal(this, 1);
            // set wire entry
            inputWires.add(ConnectionHandler.wireManager);
            // set connected wire index
            Integer wireIndex = surface.assetWires.indexOf(ConnectionHandler.wireManager);
            // add pin index
            pinIndexes.add(wireIndex);
        }
    }

    /**
     * index is the position of a wire being removed from surface.assetWires. get(index) needs the
     * wire still at that position when this runs. After the matching entry is dropped, higher
     * indexes shift down: pins [2, 5] with wire 2 removed become [4].
     */
    @Override
    public void onIndexSelected(int index) {
        // re-index connected wire ids after wire removal above the wire id chronology
        Integer chronology = index;
        // remove enlisted pin
        if (pinIndexes.contains(chronology)) {
            // remove wire entry
            pinIndexes.remove(chronology);
            inputWires.remove(surface.assetWires.get(index));
        }
        // reset all attached indexes to resolve change on deeper wires above the deleted one.
        for (Integer pin : getPinIndexes()) {
            if (pin >= chronology) {
                pinIndexes.set(pinIndexes.indexOf(pin), (pin - 1));
            }
        }
    }

    /**
     * Tap handling. The pin band is checked before the body, so where the two overlap a tap
     * connects instead of opening the menu. The extra 50 is not scaled by zoom. A rotation outside
     * the four cases only clears dragging.
     */
    @Override
    public void onMotion(MotionEvent event) {
        dragging = false;
        // Get the current mouse x and y locations
        float mouseX = event.getX();
        float mouseY = event.getY();
        // range off thresholds
        float thresholdL = (screenX) * surface.zoom;
        float thresholdT = (screenY) * surface.zoom;
        float thresholdR = (screenX + size) * surface.zoom;
        float thresholdB = (screenY + bodyHeight) * surface.zoom;
        touchMargin = 30 * surface.zoom;
        // check rotated pins
        switch (rotation) {
            // At zoom 1 the top band runs from T-30 to T+80. Of the 115-high body, only the lower
            // part below T+80 opens the menu.
            case 0:
                if (mouseX >= thresholdL && mouseX < thresholdR
                        && mouseY >= thresholdT - touchMargin && mouseY < thresholdT + touchMargin + 50) {
                    // start connection event
                    startConnect();
                } else if (mouseX >= thresholdL && mouseX < thresholdR
                        && mouseY >= thresholdT && mouseY < thresholdB) {
                    // open context menu
                    showPinDialog();
                } else {
                    // reset
                    selected = false;
                    connectActive = false;
                    manageActive = false;
                }
                break;
            // Pin band straddles the right edge by the margin and reaches 50 above the top.
            case 90:
                if (mouseX >= thresholdR - touchMargin && mouseX < thresholdR + touchMargin
                        && mouseY + 50 >= thresholdT && mouseY < thresholdB) {
                    // start connection event
                    startConnect();
                } else if (mouseX >= thresholdL && mouseX < thresholdR
                        && mouseY >= thresholdT && mouseY < thresholdB) {
                    // open context menu
                    showPinDialog();
                } else {
                    // reset
                    selected = false;
                    connectActive = false;
                    manageActive = false;
                }
                break;
            case 180:
                if (mouseX >= thresholdL && mouseX < thresholdR
                        && mouseY >= thresholdB - touchMargin && mouseY < thresholdB + touchMargin + 50) {
                    // start connection event
                    startConnect();
                } else if (mouseX >= thresholdL && mouseX < thresholdR
                        && mouseY >= thresholdT && mouseY < thresholdB) {
                    // open context menu
                    showPinDialog();
                } else {
                    // reset
                    selected = false;
                    connectActive = false;
                    manageActive = false;
                }
                break;
            // Pin band straddles the left edge, matching the 270 input pin side.
            case 270:
                if (mouseX >= thresholdL - touchMargin && mouseX < thresholdL + touchMargin
                        && mouseY + 50 >= thresholdT && mouseY < thresholdB) {
                    // start connection event
                    startConnect();
                } else if (mouseX >= thresholdL && mouseX < thresholdR
                        && mouseY >= thresholdT && mouseY < thresholdB) {
                    // open context menu
                    showPinDialog();
                } else {
                    // reset
                    selected = false;
                    connectActive = false;
                    manageActive = false;
                }
                break;
        }
    }

    /**
     * blockData must still be in pendingBlocks, because set uses the position that indexOf finds.
     * The slot follows the LED's current place in synopticLEDs, so it changes after earlier LEDs
     * are deleted.
     */
    @Override
    public void refresh() {
        // set x position
        blockData.setPosX(posX);
        // set y position
        blockData.setPosY(posY);
        // set delimiter
        blockData.setDelimiter(name);
        // set color
        blockData.setColorHex(color);
        // set pin indexes
        blockData.setOutputIndices(pinIndexes);
        // set orientation
        blockData.setGroup(rotation);
        // set block index
        blockData.reserveSlot(surface.synopticLEDs.indexOf(this));
        // Update list changes
        int index = RunState.pendingBlocks.indexOf(blockData);
        RunState.pendingBlocks.set(index, blockData);
    }

    /**
     * Results for other types, or for other components' positions in managerListeners, are
     * ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // get index selector
        String typeName = data.getStringExtra("typeName");
        // get index manager
        int index = data.getIntExtra("index", -1);
        // set name on index compliance
        if (typeName.equals("SynopticLED") && index == this.surface.managerListeners.indexOf(runListener)) {
            // set name
            name = data.getStringExtra("name");
            // set color
            color = data.getStringExtra("color");
        }
    }

    // Returns a copy of the connected wire indexes.
    public List<Integer> getPinIndexes() {
        return new ArrayList<>(pinIndexes);
    }

    /*---------------------- Drawings ------------------------
     *
     *  Effect on moving or changing dimension attributes will
     * reflect on this draw method.
     *
     * */
    public void draw(Canvas canvas) {
        // calculate rendering position based on adopted offset
        screenX = posX + halfSize + surface.offsetX;
        screenY = posY + surface.offsetY;

        // Set new active path if rotated
        canvas.save();
        // Rotates about the circle centre. Pin points are computed separately in model
        // coordinates.
        canvas.rotate(rotation, screenX + halfSize, screenY + halfSize);

        // draw body
        canvas.drawCircle(screenX + halfSize, screenY + halfSize, halfSize, outlinePaint);
        String colorState = "#cccccc";
        // set input parameters
        if (RunFragment.buildSucceeded) {
            // The LED lights only if the lowest wire voltage reaches threshold. For example, [5,
            // 3] lights it and [5, 0] does not. With no wires, Collections.min throws
            // NoSuchElementException, and minVoltage keeps its value from an earlier frame.
            try {
                List<Float> voltages = new ArrayList<>();
                // set condition on connected voltage quantity
                for (WireView wire : getInputWires()) {
                    voltages.add(wire.getData().getFloat("voltage"));
                }
                // in case of many wires, with power only on first
                // disables overall switched on power state.
                minVoltage = Collections.min(voltages);
            } catch (ClassCastException ignored) {
            } catch (NoSuchElementException ignore) {
            }
            colorState = minVoltage >= threshold ? color : colorState;
        }
        bodyPaint.setColor(Color.parseColor(colorState));
        // Inset keeps the fill inside the outline stroke.
        canvas.drawCircle(screenX + halfSize, screenY + halfSize, halfSize - strokeInset, bodyPaint);
        if (!selected) {
            // set intensity to input LED state
            connectIconPaint.setColor(connectActive ? selectedColor : greyColor);
            // set intensity to input LED state
            manageIconPaint.setColor(manageActive ? selectedColor : greyColor);
            indicatorPaint.setColor(greyColor);
            // The 15 by 15 connector tab sits just above the top edge. It is drawn before restore,
            // so it turns with the body.
            canvas.drawRect(screenX + halfSize - 7.5f, screenY - 15, screenX + halfSize + 7.5f, screenY, connectIconPaint);
        } else {
            // draw circle highlight
            canvas.drawCircle(screenX + halfSize, screenY + halfSize, halfSize, selectedPaint);
            indicatorPaint.setColor(context.getResources().getColor(R.color.colorAccent));
            canvas.drawRect(screenX + halfSize - 7.5f, screenY - 15, screenX + halfSize + 7.5f, screenY, indicatorPaint);
        }
        canvas.restore();
        // Drawn after restore so the label stays upright. The text size is reset to 14 on every
        // frame, overriding the 12 set in initPaints.
        labelPaint.setColor(Color.parseColor("#0066aa"));
        labelPaint.setTextSize(14f);
        canvas.drawText(name, screenX + size, screenY + size, labelPaint);
    }

    /**
     * The input pin is stored in maxX and minY, the output pin in maxXAlt and maxY.
     */
    public void updatePinPoints() {
        // input pin position
        Point inputPos = getInputPinPoint(rotation);
        this.maxX = inputPos.x;
        this.minY = inputPos.y;
        // output pin position
        Point outputPos = getOutputPinPoint(rotation);
        this.maxXAlt = outputPos.x;
        this.maxY = outputPos.y;
    }

    // Assets configurations & dimensions
    public String color = "#ff2222";
    public String name;
    public float posX, posY;
    public RunSurface surface;
    /**
     * halfSize is taken from size once at construction. Changing size later leaves halfSize at 50.
     */
    private float size = 100;
    private float bodyHeight = 115;
    public List<Integer> pinIndexes = new ArrayList<>();
    public int rotation = 180;
    // UI managers
    private float halfSize = size / 2;
    private Context context;
    private float screenX, screenY;
    private float strokeInset = 2f;
    private boolean connectActive = false, manageActive = false;
    private int selectedColor, greyColor;
    private float touchMargin;

    // Paint managers
    private Paint outlinePaint, selectedPaint, indicatorPaint, manageIconPaint,
            connectIconPaint, bodyPaint, labelPaint;
    // Drag managers
    private boolean dragging;
    private float dragStartPosX;
    private float dragStartPosY;
    private float dragStartRawX;
    private float dragStartRawY;

    // Listeners
    public TouchFilter activityListener;
    public MotionListener valueListener;
    public StateSaver actionListener;
    private final ActivityResultListener runListener;
    private BundleListener actionHandler;
    private final IndexCallback dragListener;
    private final Refreshable blockDragListener;

    // Data managers
    private BlockConfig blockData;
    private boolean selected = false;
    /**
     * Minimum input voltage for the LED to show its color.
     */
    private float threshold = 2f;
    /**
     * Kept between frames, so a frame that cannot read voltages reuses the last minimum.
     */
    private float minVoltage = 0f;

}
