/*
 * Runs a motor block on the simulation surface. The constructor adds it to the RunSurface's touch,
 * click, manager and motor lists and to RunState's component and pending-block lists, and
 * handleAction's delete branch removes it from each of them again. onTouchIntercept drags the
 * block, and onMotion sends a tap either to connectWire, which passes a connect bundle through
 * ConnectionHandler's listener, or to openManageDialog, whose result returns through handleAction.
 * refresh copies position, rotation, name, color and wire indices into the BlockConfig held in
 * RunState.pendingBlocks. While RunFragment.buildSucceeded is true, editing is blocked and draw
 * spins the motor icon by the lowest input-wire voltage.
 */
package com.example.fastindustrialdevelopment.SimulationPart.synoptic;

import android.content.Context;
import android.content.Intent;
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
import com.example.fastindustrialdevelopment.SimulationPart.ActivityResultListener;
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

public final class SynopticMotorView extends CircuitComponent implements TouchFilter, ActivityResultListener, MotionListener, StateRestorer, StateSaver, Refreshable, IndexCallback {
    /**
     * Indices into surface.assetWires of the wires on the input pin. onSave appends to it, and
     * onIndexSelected keeps it aligned when a wire is removed from that list.
     */
    public List<Integer> connectedPins;
    public String color;
    public int rotation;
    /**
     * Cumulative icon rotation in degrees during a run, reset to 0 once it passes 360.
     */
    public int spinAngle;
    public RunSurface surface;
    public MotionListener motionListener;
    public TouchFilter touchFilter;
    public StateSaver stateSaver;
    /**
     * originX and originY are unzoomed positions changed by dragging; draw derives screenX and
     * screenY from them.
     */
    public float originY;
    public float originX;
    public String name;
    private int activeColor;
    private int idleColor;
    private Paint labelPaint;
    private Paint selectPaint;
    private Paint highlightPaint;
    private Paint strokePaint;
    private Paint knobPaint;
    private Paint fillPaint;
    private Paint inputPinPaint;
    private Paint outputPinPaint;
    private boolean pinOneHover;
    private boolean pinTwoHover;
    private Bitmap motorIcon;
    /**
     * Half the width, so 100 for the default width of 200; it is both the rotation pivot offset
     * and the knob radius base.
     */
    private float radius;
    private BlockConfig blockModel;
    private float width;
    private float height;
    /**
     * Cached by draw, so hit tests in onTouchIntercept and onMotion use the position of the last
     * frame and see 0 before the first draw.
     */
    private float screenX;
    private float screenY;
    /**
     * Keeps its last value when no voltage can be read, so a run with no input wires leaves it at
     * 0 and the icon does not spin.
     */
    private float minVoltage;
    private boolean highlighted;
    /**
     * This field, refreshable and activityResultListener all hold this object; handleAction uses
     * them to remove the same references the constructor registered.
     */
    private final IndexCallback indexCallback;
    private boolean dragging;
    private float dragTouchX;
    private float dragTouchY;
    private float dragStartX;
    private float dragOriginX;
    private float hitMargin;
    private Context context;
    private final Refreshable refreshable;
    private final ActivityResultListener activityResultListener;
    private BundleListener bundleListener;

    /**
     * The block is added to synopticMotors before its index is read, so the first motor gets index
     * 0 in both its BlockConfig and its name. originX and originY are still 0 when the BlockConfig
     * is built.
     */
    public SynopticMotorView(RunSurface surface) {
        super();
        this.color = "#ff2222";
        this.width = 200.0f;
        this.height = 215.0f;
        this.highlighted = false;
        this.minVoltage = 0.0f;
        this.connectedPins = new ArrayList<>();
        this.rotation = 180;
        this.spinAngle = 180;
        this.radius = width / 2.0f;
        this.context = surface.getContext();

        // Must come after context is set, because the bitmap decode in initPaints reads resources
        // from it.
        initPaints();

        this.surface = surface;

        this.idleColor = Color.GRAY;
        this.activeColor = Color.parseColor("#0066aa");

        touchFilter = this;
        motionListener = this;
        stateSaver = this;
        activityResultListener = this;
        // The listener is read once from the static field here; later changes to
        // ConnectionHandler.connectionListener do not reach this block.
        bundleListener = ConnectionHandler.connectionListener;
        indexCallback = this;
        refreshable = this;

        this.surface.managerListeners.add(this);

        this.surface.touchBlocks.add(touchFilter);
        this.surface.clickBlocks.add(motionListener);
        this.surface.synopticMotors.add(this);

        RunSurface.logAssetWireDeleteListeners.add(this);
        blockModel = new BlockConfig("SynopticMotorView", surface.synopticMotors.indexOf(this), originY, originX, null, connectedPins, rotation);
        RunState.pendingBlocks.add(blockModel);
        RunState.components.add(this);
        this.color = "#ff2222";
        name = "SY MOTOR " + surface.synopticMotors.indexOf(this);
    }

    /**
     * Starts or finishes a wire at the input pin, only in edit mode. The first block tapped fills
     * pendingFirst and sends normalDirection true; a second block fills pendingSecond and sends
     * false.
     */
    private void connectWire() {
        if (!RunFragment.buildSucceeded) {
            highlighted = false;
            pinTwoHover = false;
            pinOneHover = true;
            Bundle bundle = new Bundle();
            bundle.putString("action", "connect");
            boolean isNormalDirection = true;
            bundle.putBoolean("isConnectPinInput", true);
            if (ConnectionHandler.pendingFirst == null)
                ConnectionHandler.pendingFirst = stateSaver;
            else {
                ConnectionHandler.pendingSecond = stateSaver;
                isNormalDirection = false;
            }
            bundle.putBoolean("normalDirection", isNormalDirection);

            // The bundle carries the pin location for the current rotation, computed in unzoomed
            // surface units by pinPosition.
            Point pin = pinPosition(rotation);

            bundle.putFloat("x", pin.x);
            bundle.putFloat("y", pin.y);
            bundleListener.onBundle(bundle);
            updatePinPosition();
        }
    }

    /**
     * Opens the object menu at the block's zoom-scaled position, 100 units below its top. The
     * menu's result is routed to handleAction, and the system UI is hidden again afterwards.
     */
    private void openManageDialog() {
        if (!RunFragment.buildSucceeded) {
            new ObjectMenuDialog(context, this.surface, surface.zoom * screenX, surface.zoom * (screenY + 100), new StateRestorer() {
                @Override
                public void onRestore(Bundle bundle) {
                    surface.panning = false;
                    handleAction(bundle);
                    ScreenOrientationHelper.hideSystemUi(surface.activity);
                }
            });
            surface.tapPending = false;
            highlighted = true;
            pinOneHover = false;
            pinTwoHover = false;
            updatePinPosition();
        }
    }

    /**
     * The bundle must carry a non-null "action". "delete" unregisters the block, "manage" does
     * nothing here, "rotate" turns it 90 degrees, and any other value only clears the highlight
     * and hover flags.
     */
    private void handleAction(Bundle bundle) {
        highlighted = false;
        pinOneHover = false;
        pinTwoHover = false;
        String action = bundle.getString("action");
        if (action.equals("delete")) {
            Snackbar snackbar =
                    Snackbar.make(this.surface, "Synoptic MOTOR " + this.surface.synopticMotors.indexOf(this) + " deleted", Snackbar.LENGTH_SHORT);

            snackbar.setAction("Action", null);
            snackbar.show();

            Bundle deleteDataBundle = new Bundle();
            deleteDataBundle.putString("action", "delete");

            // Tells the connection listener about the deletion before the block leaves the surface
            // lists.
            bundleListener.onBundle(deleteDataBundle);

            RunSurface.logAssetWireDeleteListeners.remove(indexCallback);
            this.surface.clickBlocks.remove(motionListener);
            this.surface.touchBlocks.remove(touchFilter);
            this.surface.managerListeners.remove(activityResultListener);
            RunState.components.remove(refreshable);
            // Input wires are removed from the surface before the BlockConfig and the motor entry
            // are dropped.
            for (WireView inputWire : this.getInputWires()) this.surface.removeAssetWire(inputWire);
            RunState.pendingBlocks.remove(blockModel);
            this.surface.synopticMotors.remove(this);
        } else if (!action.equals("manage")) {
            if (action.equals("rotate")) {
                // Rotation cycles 0, 90, 180, 270 and back to 0: 270 + 90 gives 360, which is
                // above 270, so it resets to 0.
                rotation += 90;
                if (rotation > 270) rotation = 0;
                updatePinPosition();
            }
        }
    }

    // Location of the wire pin for the given rotation
    private Point pinPosition(int rotationAngle) {
        // The pin starts at originX + width on the top edge, then shifts per rotation. For
        // example, originX 50, originY 40 and rotation 180 give (250, 240), and rotation 90 gives
        // (350, 140). Rotation 0 keeps the base point, and the int cast truncates fractions.
        float x = originX + this.width;
        float y = originY;
        switch (rotationAngle) {
            case 90:
                x += radius;
                y += radius;
                break;
            case 180:
                y += width;
                break;
            case 270:
                x -= radius;
                y += radius;
                break;
        }
        return new Point((int) x, (int) y);
    }

    /**
     * Only fixed styles are set here; draw sets the colors of the two pin paints and the highlight
     * paint on each frame. The icon is scaled to 162 by 162 so it fits inside the 200-unit body.
     */
    private void initPaints() {
        this.fillPaint = new Paint();
        this.fillPaint.setColor(Color.BLACK);
        this.fillPaint.setAntiAlias(true);
        this.fillPaint.setStrokeWidth(3.0f);
        this.fillPaint.setStyle(Paint.Style.FILL);
        this.fillPaint.setStrokeJoin(Paint.Join.ROUND);
        this.fillPaint.setStrokeCap(Paint.Cap.ROUND);

        this.strokePaint = new Paint();
        this.strokePaint.setColor(Color.parseColor("#777788"));
        this.strokePaint.setAntiAlias(true);
        this.strokePaint.setStrokeWidth(3.0f);
        this.strokePaint.setStyle(Paint.Style.STROKE);
        this.strokePaint.setStrokeJoin(Paint.Join.ROUND);
        this.strokePaint.setStrokeCap(Paint.Cap.ROUND);

        this.knobPaint = new Paint();
        this.knobPaint.setColor(Color.parseColor("#9999aa"));
        this.knobPaint.setAntiAlias(true);
        this.knobPaint.setStrokeWidth(3.0f);
        this.knobPaint.setStyle(Paint.Style.FILL);
        this.knobPaint.setStrokeJoin(Paint.Join.ROUND);
        this.knobPaint.setStrokeCap(Paint.Cap.ROUND);

        this.selectPaint = new Paint();
        this.selectPaint.setColor(Color.parseColor("#006699"));
        this.selectPaint.setAntiAlias(true);
        this.selectPaint.setStrokeWidth(6f);
        this.selectPaint.setStyle(Paint.Style.STROKE);
        this.selectPaint.setStrokeJoin(Paint.Join.ROUND);
        this.selectPaint.setStrokeCap(Paint.Cap.ROUND);
        this.highlightPaint = new Paint();
        this.inputPinPaint = new Paint();
        this.outputPinPaint = new Paint();
        this.labelPaint = new Paint();
        this.labelPaint.setColor(Color.parseColor("#0066aa"));
        this.labelPaint.setTextSize(12f);
        this.motorIcon = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.motor_helice), 162, 162, true);
    }

    @Override
    public boolean onTouchIntercept(MotionEvent event) {
        this.highlighted = false;
        this.pinOneHover = false;
        this.pinTwoHover = false;
        float touchX = event.getX();
        float touchY = event.getY();
        float blockX = this.screenX;
        float blockY = this.screenY;
        float zoom = this.surface.zoom;
        float right = (blockX + this.width) * zoom;
        float bottom = (blockY + this.height) * zoom;
        float scaledMargin = 30.0f * zoom;
        this.hitMargin = scaledMargin;
        // The hit box reaches 30*zoom past each edge. At zoom 1 it covers x from screenX-30 up to
        // screenX+width+30. screenX and screenY are unzoomed values cached by the last draw.
        if (touchX >= (blockX * zoom) - scaledMargin && touchX < right + scaledMargin && touchY >= (blockY * zoom) - scaledMargin && touchY < bottom + scaledMargin && !this.dragging) {
            this.surface.panning = true;
            // Because the hit-box branch requires !dragging, once ACTION_DOWN sets dragging, every
            // later event falls to the else branch, which is the one that moves the block.
            if (!RunFragment.buildSucceeded && event.getAction() == MotionEvent.ACTION_DOWN)
                this.dragging = true;
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // Records the zoomed origin and the raw touch point; dragOriginX holds the zoomed
                // originY.
                float currentZoom = this.surface.zoom;
                this.dragStartX = this.originX * currentZoom;
                this.dragOriginX = this.originY * currentZoom;
                this.dragTouchX = event.getRawX();
                this.dragTouchY = event.getRawY();
            }
            // In run mode this returns before updatePinPosition, so nothing moves.
            if (RunFragment.buildSucceeded)
                return true;
        } else {
            // Outside the block: keep moving it only while a drag is in progress
            if (!dragging || RunFragment.buildSucceeded)
                return true;
            surface.panning = true;
            float newX = event.getRawX();
            float newY = event.getRawY();
            // New origin = zoomed start + raw movement, rounded to int, then divided back
            // to unzoomed units. At zoom 2, start 100 and movement 41, this gives 141 / 2 = 70.5.
            originX = Math.round(dragStartX + newX - dragTouchX);
            originX /= this.surface.zoom;
            originY = Math.round(dragOriginX + newY - dragTouchY);
            originY /= this.surface.zoom;
            // ACTION_UP ends the drag even when the finger is outside the hit box.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                dragging = false;
                highlighted = false;
                pinOneHover = false;
                pinTwoHover = false;
            }
        }
        // Keeps the inherited pin coordinates in step with the new origin.
        updatePinPosition();
        return true;
    }

    @Override
    public void onSave(Bundle bundle) {
        boolean isConnectPinInput = bundle.getBoolean("isConnectPinInput");
        bundle.getBoolean("isConnectPinOutput");
        String action = bundle.getString("action");
        if (action.equals("disconnectWirePointerPinInput")) {
            this.inputWires.remove(ConnectionHandler.wireManager);
            // The index is boxed, so the next line calls remove(Object) and removes that value,
            // not the element at that position.
            Integer index = this.surface.assetWires.indexOf(ConnectionHandler.wireManager);
            this.connectedPins.remove(index);
        }
        if (isConnectPinInput) {
            ConnectionHandler.wireManager.attachTerminal(this, 1);
            this.inputWires.add(ConnectionHandler.wireManager);
            this.connectedPins.add(this.surface.assetWires.indexOf(ConnectionHandler.wireManager));
        }
    }

    @Override
    public void onRestore(Bundle bundle) {
        handleAction(bundle);
    }

    @Override
    public void onIndexSelected(int index) {
        Integer currentIndex = index;
        if (this.connectedPins.contains(currentIndex)) {
            this.connectedPins.remove(currentIndex);
            WireView wire = this.surface.assetWires.get(index);
            this.inputWires.remove(wire);
        }
        // The loop runs over a copy from getConnectedPins, so set() on the live list does not
        // disturb the iteration.
        for (Integer oldIndex : this.getConnectedPins()) {
            if (oldIndex >= currentIndex) {
                Integer newIndex = oldIndex - 1;
                this.connectedPins.set(this.connectedPins.indexOf(oldIndex), newIndex);
            }
        }
    }

    @Override
    public void onMotion(MotionEvent event) {
        dragging = false;

        float touchX = event.getX();
        float touchY = event.getY();

        float blockX = screenX;
        float blockY = screenY;

        float zoom = surface.zoom;

        float scaledX = blockX * zoom;
        float scaledY = blockY * zoom;

        float right = (blockX + width) * zoom;
        float bottom = (blockY + height) * zoom;

        float scaledMargin = 30f * zoom;
        hitMargin = scaledMargin;
        // A tap on the pin side starts a wire, a tap on the body opens the menu
        switch (rotation) {
            case 0:
                if (touchX >= scaledX && touchX < right && touchY >= scaledY - scaledMargin && touchY < scaledY + scaledMargin + 50f) {
                    connectWire();
                    return;
                }

                if (touchX >= scaledX && touchX < right && touchY >= scaledY && touchY < bottom) {
                    openManageDialog();
                    return;
                }
                break;

            case 90:
                if (touchX >= right - scaledMargin && touchX < right + scaledMargin && touchY + 50f >= scaledY && touchY < bottom) {
                    connectWire();
                    return;
                }

                if (touchX >= scaledX && touchX < right && touchY >= scaledY && touchY < bottom) {
                    openManageDialog();
                    return;
                }
                break;

            case 180:
                // At 180 degrees the pin is on the bottom edge, so the band is centred on bottom
                // instead of scaledY.
                if (touchX >= scaledX && touchX < right && touchY >= bottom - scaledMargin && touchY < bottom + scaledMargin + 50f) {
                    connectWire();
                    return;
                }

                if (touchX >= scaledX && touchX < right && touchY >= scaledY && touchY < bottom) {
                    openManageDialog();
                    return;
                }
                break;

            case 270:
                if (touchX >= scaledX - scaledMargin && touchX < scaledX + scaledMargin && touchY + 50f >= scaledY && touchY < bottom) {
                    connectWire();
                    return;
                }

                if (touchX >= scaledX && touchX < right && touchY >= scaledY && touchY < bottom) {
                    openManageDialog();
                    return;
                }
                break;

            // Any rotation other than the four right angles returns without clearing the hover
            // flags.
            default:
                return;
        }
        // Reached only when the tap misses both the pin zone and the body.
        this.highlighted = false;
        this.pinOneHover = false;
        this.pinTwoHover = false;
    }

    @Override
    public void refresh() {
        blockModel.setPosX(originX);
        blockModel.setPosY(originY);
        blockModel.setDelimiter(name);
        blockModel.setColorHex(color);
        blockModel.setOutputIndices(connectedPins);
        blockModel.setGroup(rotation);
        blockModel.reserveSlot(this.surface.synopticMotors.indexOf(this));
        RunState.pendingBlocks.set(RunState.pendingBlocks.indexOf(blockModel), blockModel);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        String blockType = data.getStringExtra("typeName");
        int index = data.getIntExtra("index", -1);

        if (blockType.equals("SynopticMOTOR") && index == this.surface.managerListeners.indexOf(this.activityResultListener)) {
            this.name = data.getStringExtra("name");
            this.color = data.getStringExtra("color");
        }
    }

    public List<Integer> getConnectedPins() {
        // Returns a copy so callers such as onIndexSelected can iterate while the live list
        // changes.
        return new ArrayList<>(this.connectedPins);
    }

    /**
     * Draws the body rotated about its centre, which is offset by radius from the stored origin
     * and by the surface pan offsets. The fill and stroke cover a width-by-width square, and the
     * knob circle has radius 95 with the defaults.
     */
    public void draw(Canvas canvas) {
        this.screenX = this.originX + this.radius + this.surface.offsetX;
        this.screenY = this.originY + this.surface.offsetY;
        canvas.save();
        canvas.rotate(
                this.rotation,
                this.screenX + this.radius,
                this.screenY + this.radius
        );
        canvas.drawRect(
                this.screenX,
                this.screenY,
                this.screenX + this.width,
                this.screenY + this.width,
                this.fillPaint
        );
        canvas.drawRect(
                this.screenX,
                this.screenY,
                this.screenX + this.width,
                this.screenY + this.width,
                this.strokePaint
        );
        canvas.drawCircle(
                this.screenX + this.radius,
                this.screenY + this.radius,
                this.radius - 5f,
                this.knobPaint
        );
        if (RunFragment.buildSucceeded) {
            try {
                // Collects the input wire voltages. With no wires, Collections.min throws
                // NoSuchElementException, which is caught, so minVoltage keeps its previous value.
                List<Float> voltages = new ArrayList<>();
                for (WireView wire : this.getInputWires()) {
                    voltages.add(wire.getData().getFloat("voltage"));
                }
                minVoltage = Collections.min(voltages);
            } catch (ClassCastException | NoSuchElementException ignored) {
            }
            // The angle grows by eight times the lowest voltage and is truncated to int. For
            // example, 180 + 5 × 8 gives 220, and a step past 360 resets the angle to 0 rather
            // than wrapping.
            this.spinAngle = (int) (this.spinAngle + minVoltage * 8);
            if (this.spinAngle > 360) {
                this.spinAngle = 0;
            }
            canvas.rotate(
                    this.spinAngle,
                    this.screenX + this.radius,
                    this.screenY + this.radius
            );
            // The 162-unit icon is drawn at offset (20, 15) inside the 200-unit body, after the
            // spin rotation.
            canvas.drawBitmap(this.motorIcon, this.screenX + 20, this.screenY + 15, this.fillPaint);
            // The extra rotation after the icon is undone by the canvas.restore below.
            canvas.rotate(
                    this.rotation,
                    this.screenX + this.radius,
                    this.screenY + this.radius
            );
        } else {
            canvas.drawBitmap(this.motorIcon, this.screenX + 20, this.screenY + 15, this.fillPaint);
            if (!this.highlighted) {
                this.outputPinPaint.setColor(this.pinOneHover ? this.activeColor : this.idleColor);
                this.inputPinPaint.setColor(this.pinTwoHover ? this.activeColor : this.idleColor);
                this.highlightPaint.setColor(this.idleColor);
                // The pin is a 15-by-15 square centred on the top edge, drawn before restore so
                // the block's rotation moves it to the matching side.
                canvas.drawRect(
                        this.screenX + this.radius - 7.5f,
                        this.screenY - 15,
                        this.screenX + this.radius + 7.5f,
                        this.screenY,
                        this.outputPinPaint
                );
            } else {
                canvas.drawRect(
                        this.screenX,
                        this.screenY,
                        this.screenX + this.width,
                        this.screenY + this.width,
                        this.selectPaint
                );
                this.highlightPaint.setColor(Color.parseColor("#006699"));
                canvas.drawRect(
                        this.screenX + this.radius - 7.5f,
                        this.screenY - 15,
                        this.screenX + this.radius + 7.5f,
                        this.screenY,
                        this.highlightPaint
                );
            }
        }
        // Restores the canvas first, so the label below is drawn unrotated at the body's
        // lower-left corner.
        canvas.restore();
        this.labelPaint.setColor(Color.parseColor("#0066aa"));
        this.labelPaint.setTextSize(14f);
        canvas.drawText(this.name, this.screenX, this.screenY + this.width, this.labelPaint);
    }

    /**
     * Stores the current pin location in the inherited maxX and minY fields. It is called after
     * each drag step, rotation, wire start and menu opening, so those fields track the pin.
     */
    public void updatePinPosition() {
        Point pin = pinPosition(this.rotation);
        this.maxX = pin.x;
        this.minY = pin.y;
    }
}
