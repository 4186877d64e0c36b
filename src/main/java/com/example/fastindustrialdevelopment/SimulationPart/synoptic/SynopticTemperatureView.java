/*
 * Draws and simulates a temperature-sensor block on the run surface. In edit mode the block can be
 * dragged, rotated, deleted through a menu and wired from its single output pin; while the build
 * has succeeded it shows a temperature and voltage and pushes that voltage to each output wire
 * every frame. The constructor enrols the view in the surface's touch, click, manager and
 * wire-delete lists and in RunState, and delete removes it from each of them. Touch handling reads
 * screenX and screenY, which only draw sets, so hit areas follow the last drawn frame. The value
 * comes from the ambient temperature sensor when one exists, otherwise from voltageLevel adjusted
 * by touches, and pinIndexes mirrors outputWires as positions in surface.assetWires.
 */
package com.example.fastindustrialdevelopment.SimulationPart.synoptic;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Shader;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.MotionEvent;
import android.widget.Toast;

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
import java.util.List;

public final class SynopticTemperatureView extends CircuitComponent implements SensorEventListener, TouchFilter, ActivityResultListener, MotionListener, StateRestorer, StateSaver, Refreshable, IndexCallback {

    /**
     * Positions in surface.assetWires of the wires attached to the output pin. onSave adds them,
     * onIndexSelected shifts them down when an earlier wire is deleted, and refresh copies them
     * into the block as its input indices.
     */
    public List<Integer> pinIndexes = new ArrayList<>();
    /**
     * wireListener, pinListener and lineListener all hold this view; handleAction uses them to
     * remove the view from the registries it joined in the constructor.
     */
    private final ActivityResultListener wireListener;
    private final IndexCallback pinListener;
    private final Refreshable lineListener;
    /**
     * Position in unzoomed model units; screen coordinates add the surface offset and hit tests
     * multiply by surface.zoom.
     */
    public float modelX;
    public float modelY;
    private boolean dragging;
    /**
     * Zoomed model position captured on ACTION_DOWN. Together with lastRawX and lastRawY, the raw
     * pointer at that down, each move computes the total travel since the down rather than since
     * the previous event.
     */
    private float dragStartX;
    private float dragStartY;
    private float lastRawX;
    private float lastRawY;
    public TouchFilter intentHandler;
    public MotionListener connectionListener;
    public StateSaver dialogListener;
    public String label;
    /**
     * Degrees, cycled 0, 90, 180, 270 by the rotate action; getPinPoint and onMotion only handle
     * those four values.
     */
    public int rotation = 180;
    /**
     * Kept between 0 and 1.5 by onTouchIntercept. Without a sensor, draw turns it into temperature
     * = voltageLevel * 100, so the default 0.25 reads 25°C.
     */
    public float voltageLevel = 0.25f;
    private BlockConfig block;
    /**
     * Recomputed as 30 units times zoom on each touch, before any hit test uses it.
     */
    private float touchRadius = 50;
    private float size = 100;

    /**
     * Height of the touch box in model units. It is larger than size, so at rotation 0 the box
     * reaches below the drawn pin.
     */
    private float bottomOffset = 150;
    /**
     * Computed once from size during field initialization; a later change to size does not update
     * it.
     */
    private float halfSize = size / 2;
    private Bitmap temperatureIcon;
    private Paint fillPaint,
            borderPaint,
            blackPaint,
            circlePaint,
            circleStrokePaint,
            textPaint, pinTwoPaint, pinOnePaint, gradientPaint;
    private BundleListener actionHandler;
    // Simulation properties
    private float temperature;
    private float voltage = 0;
    private SensorManager sensorManager;
    private Sensor temperatureSensor;
    /**
     * Colour strings parsed on every draw. onTouchIntercept darkens one pair while running, and
     * onMotion resets all four to these values.
     */
    private String topCircleColor = "#5555fd",
            topLineColor = "#ff0000",
            bottomCircleColor = "#5555fd",
            bottomLineColor = "#ff0000";
    /**
     * pinTwoHighlighted colours the output pin with onColor. startWireConnection sets it, and most
     * touch paths clear it.
     */
    private boolean pinOneHighlighted, pinTwoHighlighted;
    private int onColor, offColor;
    public SynopticTemperatureView(RunSurface view) {
        super();
        // context must be set before initPaints, which loads the icon from its resources.
        context = view.getContext();
        initPaints();
        surface = view;
        offColor = Color.GRAY;
        onColor = Color.parseColor("#0066aa");
        // Listeners
        intentHandler = this;
        connectionListener = this;
        dialogListener = this;
        wireListener = this;
        actionHandler = ConnectionHandler.connectionListener;
        pinListener = this;
        lineListener = this;
        surface.managerListeners.add(this);
        surface.touchBlocks.add(intentHandler);
        surface.clickBlocks.add(connectionListener);
        // The view is added to synopticTemperatures before the indexOf calls below, so the index
        // is its last position and not -1.
        surface.synopticTemperatures.add(this);
        RunSurface.logAssetWireDeleteListeners.add(this);

        // create first the block with the default configuration
        block = new BlockConfig(
                "SynopticTemperatureView",
                view.synopticTemperatures.indexOf(this),
                modelY,
                modelX,
                pinIndexes,
                null,
                rotation
        );
        RunState.pendingBlocks.add(block);
        RunState.components.add(this);

        // Uses the same index as the block, so the third view gets "SY LM35 2".
        label = "SY LM35 " + view.synopticTemperatures.indexOf(this);

        // Sensor setup
        try {
            sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            temperatureSensor = sensorManager.getDefaultSensor(Sensor.TYPE_AMBIENT_TEMPERATURE);
            if (temperatureSensor != null) {
                // A rate of 0 equals SensorManager.SENSOR_DELAY_FASTEST, the rate onResume also
                // uses.
                sensorManager.registerListener(this, temperatureSensor, 0);
            } else {
                Toast.makeText(context, context.getResources().getString(R.string.NoTemperatureSensor), Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {

        }
    }


    // Length of the gradient line, derived from the temperature
    private float gradientLength = 0;

    /**
     * Screen position of the drawn icon, written only by draw. Touch tests use whatever the last
     * frame stored.
     */
    private float screenY, screenX;
    public RunSurface surface;
    private Context context;
    // The increment (or decrement) to the voltage level that the model holds
    private float voltageStep = 0.01f;

    // Initialize Paint objects and colors
    private void initPaints() {
        // Paint for the model
        blackPaint = new Paint();
        blackPaint.setColor(Color.BLACK);
        blackPaint.setAntiAlias(true);
        blackPaint.setStrokeWidth(3f);
        blackPaint.setStyle(Paint.Style.STROKE);
        blackPaint.setStrokeJoin(Paint.Join.ROUND);
        blackPaint.setStrokeCap(Paint.Cap.ROUND);

        // Border paint
        borderPaint = new Paint();
        borderPaint.setColor(Color.parseColor("#006699"));
        borderPaint.setAntiAlias(true);
        borderPaint.setStrokeWidth(6f);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeJoin(Paint.Join.ROUND);
        borderPaint.setStrokeCap(Paint.Cap.ROUND);

        // Paints for the pins
        fillPaint = new Paint();
        pinTwoPaint = new Paint();
        pinOnePaint = new Paint();
        // Paint for the circles
        circlePaint = new Paint();
        circlePaint.setColor(Color.parseColor("#5555fd"));
        circlePaint.setAntiAlias(true);
        circlePaint.setStrokeWidth(2f);
        circlePaint.setStyle(Paint.Style.FILL);
        circlePaint.setStrokeJoin(Paint.Join.ROUND);
        circlePaint.setStrokeCap(Paint.Cap.ROUND);

        // Paint for the circle stroke
        circleStrokePaint = new Paint();
        circleStrokePaint.setColor(Color.parseColor("#FF0055"));
        circleStrokePaint.setAntiAlias(true);
        circleStrokePaint.setStrokeWidth(2f);
        circleStrokePaint.setStyle(Paint.Style.STROKE);
        circleStrokePaint.setStrokeJoin(Paint.Join.ROUND);
        circleStrokePaint.setStrokeCap(Paint.Cap.ROUND);

        // Paint for the gradient
        gradientPaint = new Paint();
        gradientPaint.setColor(Color.parseColor("#0000ff"));
        gradientPaint.setAntiAlias(true);
        gradientPaint.setStrokeWidth(7f);
        gradientPaint.setStyle(Paint.Style.FILL);
        gradientPaint.setStrokeJoin(Paint.Join.ROUND);
        gradientPaint.setStrokeCap(Paint.Cap.ROUND);

        // At this point screenX, screenY and gradientLength are still 0, so this shader starts at
        // (size, 72) with zero length; draw installs a new shader every frame.
        gradientPaint.setShader(new LinearGradient(screenX + size,
                screenY + 72,
                screenX + size,
                screenY + 72 + gradientLength, Color.BLUE, Color.RED,
                Shader.TileMode.MIRROR));

        // Paint for text and bitmap
        textPaint = new Paint();
        textPaint.setColor(Color.parseColor("#0066aa"));
        textPaint.setTextSize(12);

        // The icon is decoded once and scaled to 200 by 200 pixels, independent of size.
        temperatureIcon = Bitmap.createScaledBitmap(
                BitmapFactory.decodeResource(context.getResources(), R.drawable.temperature),
                200,
                200,
                true
        );
    }
    /**
     * Returns the output pin point in model units for the given rotation, starting from the corner
     * (modelX + size, modelY + size). Example: modelX 40 and modelY 60 give (90, 110) at 90 and
     * (140, 60) at 180. Any other angle keeps the corner, as 0 does. The locals maxX and maxY
     * shadow the inherited fields, which only updatePinPoint writes.
     */
    private Point getPinPoint(int rotation) {
        float maxX = modelX + size;
        float maxY = modelY + size;
        switch (rotation) {
            case 0:
                break;
            case 90:
                maxX -= halfSize;
                maxY -= halfSize;
                break;
            case 180:
                maxY -= size;
                break;
            case 270:
                maxX += halfSize;
                maxY -= halfSize;
                break;
        }
        return new Point((int) maxX, (int) maxY);
    }
    private void startWireConnection() {
        if (!RunFragment.buildSucceeded) {
            pinOneHighlighted = false;
            pinTwoHighlighted = true;

            Bundle data = new Bundle();
            data.putString("action", "connect");
            data.putBoolean("isConnectPinOutput", true);

            // The first view to start a connection becomes pendingFirst with normalDirection true.
            // A start made while pendingFirst is already set becomes pendingSecond with
            // normalDirection false.
            if (ConnectionHandler.pendingFirst == null) {
                data.putBoolean("normalDirection", true);
                ConnectionHandler.pendingFirst = dialogListener;
            } else {
                data.putBoolean("normalDirection", false);
                ConnectionHandler.pendingSecond = dialogListener;
            }

            // The pin point sent with the bundle is in unzoomed model units.
            Point pinPoint = getPinPoint(rotation);
            data.putFloat("x", pinPoint.x);
            data.putFloat("y", pinPoint.y);

            // actionHandler was read from ConnectionHandler.connectionListener once, in the
            // constructor.
            actionHandler.onBundle(data);
            updatePinPoint();
        }
    }

    private void openDialog() {
        // The menu is only shown while the simulation is not running
        if (!RunFragment.buildSucceeded) {
            // The dialog is anchored at the zoomed icon position, 100 units below its top. Its
            // callback clears panning, runs handleAction with the chosen bundle and hides the
            // system UI again.
            new ObjectMenuDialog(context, surface,
                    surface.zoom * screenX,
                    surface.zoom * (screenY + 100),
                    new StateRestorer() {
                        @Override
                        public void onRestore(Bundle bundle) {
                            surface.panning = false;
                            handleAction(bundle);
                            ScreenOrientationHelper.hideSystemUi(surface.activity);
                        }
                    });
            surface.tapPending = false;
            pinOneHighlighted = false;
            pinTwoHighlighted = false;
        }
        // Runs even while the build has succeeded, when no dialog opens.
        updatePinPoint();
    }

    // Processing a model properties menu
    private void handleAction(Bundle data) {
        // The bundle must hold an "action" string; a missing one makes action.equals throw
        // NullPointerException. "manage" and unknown actions only clear the highlights.
        pinOneHighlighted = false;
        pinTwoHighlighted = false;
        String action = data.getString("action");
        if (action.equals("delete")) {
            Snackbar snackbar = Snackbar.make(surface,
                    "Temperature " + surface.synopticTemperatures.indexOf(this) + " deleted", Snackbar.LENGTH_SHORT)
                    .setAction("Action", null);
            snackbar.show();

            // Tells the connection handler about the delete before the view detaches itself.
            Bundle bundle = new Bundle();
            bundle.putString("action", "delete");
            actionHandler.onBundle(bundle);

            // Removes the view from each list and registry the constructor added it to.
            RunSurface.logAssetWireDeleteListeners.remove(pinListener);
            surface.clickBlocks.remove(connectionListener);
            surface.touchBlocks.remove(intentHandler);
            surface.managerListeners.remove(wireListener);

            RunState.components.remove(lineListener);

            // Each output wire is also removed from the surface.
            for (WireView wire : getOutputWires()) {
                surface.removeAssetWire(wire);
            }

            RunState.pendingBlocks.remove(block);
            surface.synopticTemperatures.remove(this);
            // onPause unregisters the sensor listener, so the deleted view stops receiving
            // readings.
            onPause();

        } else if (action.equals("manage")) {

        } else if (action.equals("rotate")) {
            // Example: 270 + 90 = 360 wraps to 0, and the pin point is then recomputed for the new
            // angle.
            rotation += 90;
            if (rotation > 270) rotation = 0;
            updatePinPoint();
        }
    }

    // Draws a filled arrow head at (toX, toY), pointing away from (fromX, fromY)
    private void drawArrowHead(
            Canvas canvas,
            float fromX,
            float fromY,
            float toX,
            float toY,
            int color
    ) {
        double angle;
        final float arrowLength = 30;
        final float arrowAngle = (float) (Math.PI / 4);
        // angle is the direction from the tail point to the tip.
        angle = (float) Math.atan2(toY - fromY, toX - fromX);
        Path path = new Path();
        path.setFillType(Path.FillType.EVEN_ODD);
        path.moveTo(toX, toY);
        // The two base corners sit arrowLength 30 back from the tip, at ±arrowAngle/2 = ±22.5°
        // from the line. Example: from (0, 40) to (0, -40) the angle is -90°, so the corners land
        // at about (±11.5, -12.3), about 28 units below the tip, and the head points up.
        path.lineTo((float) (toX - arrowLength * Math.cos(angle - arrowAngle / 2)),
                (float) (toY - arrowLength * Math.sin(angle - arrowAngle / 2)));
        path.lineTo((float) (toX - arrowLength * Math.cos(angle + arrowAngle / 2)),
                (float) (toY - arrowLength * Math.sin(angle + arrowAngle / 2)));
        path.close();
        // A new Paint uses fill style by default, so the triangle is filled.
        Paint paint = new Paint();
        paint.setColor(color);
        canvas.drawPath(path, paint);
    }

    @Override
    public boolean onTouchIntercept(MotionEvent e) {
        // While running, each intercepted event in the upper half of the box adds voltageStep 0.01
        // and each in the lower half subtracts it, so 25 events in the upper half take the default
        // 0.25 to 0.50. In edit mode the method drags the model. It returns true except for an
        // unhandled action inside the box before a drag starts.
        pinOneHighlighted = false;
        pinTwoHighlighted = false;
        float touchX = e.getX();
        float touchY = e.getY();

        // The box spans size wide and bottomOffset tall from the last drawn screen position,
        // scaled by zoom.
        float left = surface.zoom * screenX;
        float right = surface.zoom * (screenX + size);
        float top = surface.zoom * screenY;
        float bottom = surface.zoom * (screenY + bottomOffset);
        touchRadius = surface.zoom * 30;

        float middleY1 = surface.zoom * (screenY + halfSize);
        if (RunFragment.buildSucceeded) {
            // The upper half raises the voltage, the lower half lowers it
            if (touchX >= left && touchX < right && touchY >= top && touchY < middleY1 && !dragging) {
                // The box is not rotated, but the drawing is. At the default rotation 180 the
                // circle drawn with the bottom colours appears on top, so pressing the upper half
                // darkens the upward arrow.
                bottomCircleColor = "#3333aa";
                bottomLineColor = "#880000";

                voltageLevel += voltageStep;
                if (voltageLevel > 1.5) {
                    voltageLevel = 1.5f;
                }

            } else if (touchX >= left && touchX < right && touchY >= middleY1 && touchY < bottom && !dragging) {
                topCircleColor = "#3333aa";
                topLineColor = "#880000";

                voltageLevel -= voltageStep;
                if (voltageLevel <= 0) {
                    voltageLevel = 0f;
                }
            }

        } else {
            // A first down or up inside the box sets dragging. Later events fail !dragging and
            // move the model in the else branch below.
            if (touchX >= left && touchX < right && touchY >= top && touchY < bottom && !dragging) {
                surface.panning = true;
                if (!RunFragment.buildSucceeded) {
                    dragging = true;
                }
                switch (e.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Stored zoomed, so the move branch can add raw pixel travel directly
                        // before dividing by zoom.
                        dragStartX = surface.zoom * modelX;
                        dragStartY = surface.zoom * modelY;
                        lastRawX = e.getRawX();
                        lastRawY = e.getRawY();
                        break;
                    case MotionEvent.ACTION_UP:
                        pinOneHighlighted = false;
                        pinTwoHighlighted = false;
                        break;
                    // Other actions inside the box return false before the pin point is updated,
                    // and start no drag.
                    default:
                        dragging = false;
                        return false;
                }
                if (RunFragment.buildSucceeded) {
                    return true;
                }
            } else {
                // Events outside the box with no drag in progress are consumed without any change.
                if (!dragging || RunFragment.buildSucceeded) {
                    return true;
                }
                surface.panning = true;
                float rawX = e.getRawX();
                float rawY = e.getRawY();
                // The new position is the start plus the raw pointer travel, rounded, divided back
                // into model units. For example, modelX 40 at zoom 2 with 31 px travel gives 80 +
                // 31 = 111, so 55.5.
                modelX = Math.round(dragStartX + rawX - lastRawX);
                modelX = modelX / surface.zoom;
                modelY = Math.round(dragStartY + rawY - lastRawY);
                modelY = modelY / surface.zoom;
                // Only an up ends the drag; each earlier move repositions the model from the same
                // start.
                if (e.getAction() == MotionEvent.ACTION_UP) {
                    dragging = false;
                    pinOneHighlighted = false;
                    pinTwoHighlighted = false;
                }
            }
            // Keeps the stored pin point in step with the moved model.
            updatePinPoint();
        }
        return true;
    }

    @Override
    public void onSave(Bundle bundle) {
        // Bundle.getBoolean gives false when the key is missing. The bundle must also hold an
        // "action" string, or equals throws NullPointerException.
        Boolean isConnectPinOutput = bundle.getBoolean("isConnectPinOutput");
        if (bundle.getString("action").equals("disconnectWirePointerPinOutput")) {
            // The wire being handled is ConnectionHandler.wireManager; its position in assetWires
            // is looked up to drop the matching pin entry.
            outputWires.remove(ConnectionHandler.wireManager);
            Integer pinIndex = surface.assetWires.indexOf(ConnectionHandler.wireManager);
            // pinIndex is an Integer, so this calls List.remove(Object) and removes the first
            // entry equal to that wire position, not the entry at that position.
            pinIndexes.remove(pinIndex);
        } else if (isConnectPinOutput) {
            // Terminal 2 is attached. The wire goes into outputWires and its assetWires position
            // into pinIndexes, keeping the two lists in step.
            ConnectionHandler.wireManager.attachTerminal(this, 2);
            outputWires.add(ConnectionHandler.wireManager);
            pinIndexes.add(surface.assetWires.indexOf(ConnectionHandler.wireManager));
        }
    }

    @Override
    public void onRestore(Bundle data) {
        handleAction(data);
    }

    @Override
    public void onIndexSelected(int index) {
        // Receives the position of an asset wire being deleted; when this view holds it,
        // surface.assetWires.get(index) needs that wire still at that position. Boxing makes the
        // remove below a remove-by-value.
        Integer pinIndex = Integer.valueOf(index);
        if (pinIndexes.contains(pinIndex)) {
            pinIndexes.remove(pinIndex);
            outputWires.remove(surface.assetWires.get(index));
        }

        // sync remaining pin indexes
        for (Integer pin : copyPinIndexes()) {
            if (pin >= pinIndex) {
                // The raw List accepts the autoboxed pin - 1, and indexOf finds the first entry
                // equal to pin.
                List pinLock = pinIndexes;
                pinLock.set(pinLock.indexOf(pin), pin - 1);
            }
        }
    }

    @Override
    public void onMotion(MotionEvent e) {
        // Handles click events. While running it resets the four arrow colours darkened in
        // onTouchIntercept. In edit mode it tests the pin band for the current rotation before the
        // whole box: a band hit starts a wire connection, another hit in the box opens the menu,
        // and anything else clears the highlights. A rotation outside the four handled angles
        // returns without clearing them.
        touchRadius = surface.zoom * 30;

        if (RunFragment.buildSucceeded) {
            bottomCircleColor = "#5555fd";
            bottomLineColor = "#ff0000";
            topCircleColor = "#5555fd";
            topLineColor = "#ff0000";
        } else {
            // Clearing dragging here lets the next touch inside the box start a new drag.
            dragging = false;

            float touchX = e.getX();
            float touchY = e.getY();

            float left = surface.zoom * screenX;
            float top = surface.zoom * screenY;
            float right = surface.zoom * (screenX + size);
            float bottom = surface.zoom * (screenY + bottomOffset);

            // The pin side depends on the rotation; a touch on the pin starts a wire, elsewhere opens the menu
            switch (rotation) {
                // The pin band is ±touchRadius (30 units scaled by zoom) around the drawn pin at
                // size below the top at 0, the left at 90, the top at 180 and the right at 270. It
                // is tested before the menu so a tap near the edge inside the box starts a wire.
                case 0:
                    if ((touchX >= left && touchX < right) && (touchY >= surface.zoom * (screenY + size) - touchRadius && touchY < surface.zoom * (screenY + size) + touchRadius)) {
                        startWireConnection();
                        return;
                    }
                    if ((touchX >= left && touchX < right) && (touchY >= top && touchY < bottom)) {
                        openDialog();
                        return;
                    }
                    break;
                case 90:
                    if ((touchX >= left - touchRadius && touchX < left + touchRadius) && (touchY >= top && touchY < bottom)) {
                        startWireConnection();
                        return;
                    }
                    if ((touchX >= left && touchX < right) && (touchY >= top && touchY < bottom)) {
                        openDialog();
                        return;
                    }
                    break;
                case 180:
                    if ((touchX >= left && touchX < right) && (touchY >= top - touchRadius && touchY < top + touchRadius)) {
                        startWireConnection();
                        return;
                    }
                    if ((touchX >= left && touchX < right) && (touchY >= top && touchY < bottom)) {
                        openDialog();
                        return;
                    }
                    break;
                case 270:
                    if ((touchX >= right - touchRadius && touchX < right + touchRadius) && (touchY >= top && touchY < bottom)) {
                        startWireConnection();
                        return;
                    }
                    if ((touchX >= left && touchX < right) && (touchY >= top && touchY < bottom)) {
                        openDialog();
                        return;
                    }
                    break;
                default:
                    return;
            }

            // Reached only when neither the pin band nor the box was hit.
            pinOneHighlighted = false;
            pinTwoHighlighted = false;
        }
    }

    @Override
    public void refresh() {
        // Copies the current position, label, pin list, rotation and voltageLevel into the block.
        // The slot is reserved again with the view's current index, which shifts when earlier
        // views are deleted.
        block.setPosX(modelX);
        block.setPosY(modelY);
        block.setDelimiter(label);
        block.setInputIndices(pinIndexes);
        block.setGroup(rotation);
        block.scale = voltageLevel;
        block.reserveSlot(surface.synopticTemperatures.indexOf(this));

        List<BlockConfig> blocks = RunState.pendingBlocks;
        // Puts the block back at its own position. The block must still be in pendingBlocks, since
        // after a delete indexOf returns -1 and set throws IndexOutOfBoundsException.
        blocks.set(blocks.indexOf(block), block);
    }

    @Override
    public void onActivityResult(int mainObjectID, int typeID, Intent data) {
        // The intent must carry "typeName", or equals throws NullPointerException. The name is
        // applied only when the type name is "SynopticTempearure" and the "index" extra equals
        // this view's position in managerListeners; a missing index reads as -1.
        String typeName = data.getStringExtra("typeName");
        int objectID = data.getIntExtra("index", -1);
        if (typeName.equals("SynopticTempearure") && objectID == surface.managerListeners.indexOf(wireListener)) {
            label = data.getStringExtra("name");
        }
    }

    // set temperature level on sensor value changing
    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.values.length > 0) {
            // For the ambient temperature sensor, values[0] is the temperature in °C.
            temperature = event.values[0];
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    public List<Integer> copyPinIndexes() {
        // A snapshot copy, so callers such as onIndexSelected can iterate while pinIndexes
        // changes.
        return new ArrayList<>(pinIndexes);
    }

    /**
     * Draws the rotated icon, arrows, gradient line and output pin, then the unrotated readout and
     * label. It also computes screenX and screenY for every hit test. While running it syncs
     * temperature with voltageLevel and sends the voltage to each output wire, so wires get a
     * value only as often as the view is drawn.
     */
    public void draw(Canvas canvas) {

        // Model position on screen
        screenX = modelX + halfSize + surface.offsetX;
        // screenX, set just above, adds halfSize, so the icon is drawn half a size to the right of
        // modelX plus the offset.
        screenY = modelY + surface.offsetY;

        // Save the canvas state
        canvas.save();

        // Rotate the canvas around the icon center
        canvas.rotate(rotation, screenX + halfSize, screenY + halfSize);

        // Draw the model bitmap
        canvas.drawBitmap(temperatureIcon, (float) screenX, (float) screenY, this.blackPaint);

        // Draw circles and arrow lines and update their colors
        circlePaint.setColor(Color.parseColor(topCircleColor));
        // The top circle is 25 units above the rotation centre, with an arrow whose tip is 40
        // above it pointing up. The bottom pair mirrors this below, with its arrow pointing down.
        canvas.drawCircle((float) screenX + 15, (float) screenY + halfSize - 25, 20, circlePaint);
        canvas.drawCircle((float) screenX + 15, (float) screenY + halfSize - 25, 20, circleStrokePaint);
        drawArrowHead(canvas, (float) screenX + 15, (float) screenY + halfSize + 40, (float) screenX + 15, (float) screenY + halfSize - 40, Color.parseColor(topLineColor));

        circlePaint.setColor(Color.parseColor(bottomCircleColor));
        canvas.drawCircle((float) screenX + 15, (float) screenY + halfSize + 25, 20, circlePaint);
        canvas.drawCircle((float) screenX + 15, (float) screenY + halfSize + 25, 20, circleStrokePaint);
        drawArrowHead(canvas, (float) screenX + 15, (float) screenY + halfSize - 40, (float) screenX + 15, (float) screenY + halfSize + 40, Color.parseColor(bottomLineColor));

        // Draw the gradient line
        float startX = screenX + size;
        float startY = screenY + 72;
        float endX = startX;
        // gradientLength is set later in the running branch, so the line uses the value from the
        // previous frame.
        float endY = startY + gradientLength;

        // Blue at startY turns to red 100 units lower and mirrors beyond. The line is fully red at
        // its end only when gradientLength reaches 100, which is temperature 150 or voltageLevel
        // 1.5.
        gradientPaint.setShader(new LinearGradient(
                startX,
                startY,
                startX,
                screenY + 172,
                Color.BLUE,
                Color.RED,
                Shader.TileMode.MIRROR
        ));

        canvas.drawLine(startX, startY, endX, endY, gradientPaint);

        pinOnePaint.setColor(pinOneHighlighted ? onColor : offColor);
        // pinTwoPaint colours the output pin drawn below: a 15 by 15 rectangle centred at screenX
        // + halfSize, just under size. It is rotated with the icon, so at 180 it appears above the
        // icon top, matching getPinPoint.
        pinTwoPaint.setColor(pinTwoHighlighted ? onColor : offColor);

        fillPaint.setColor(offColor);

        // Draw the output pin
        canvas.drawRect(
                (float) (screenX + halfSize) - 7.5f,
                (float) screenY + size,
                (float) (screenX + halfSize) + 7.5f,
                (float) screenY + size + 15,
                this.pinTwoPaint
        );

        // Restore the canvas to its previous save point
        canvas.restore();

        // Runtime readout
        if (RunFragment.buildSucceeded) {
            // Set the text color to red
            textPaint.setColor(Color.RED);
            textPaint.setTextSize(20); // Set the text size

            // Update the temperature value based on the sensor or manual adjustment

            if (temperatureSensor != null) {
                // With a sensor, the reading drives voltageLevel (23.5 °C gives 0.235) and
                // overrides any touch adjustment every frame. Without one, voltageLevel drives
                // temperature (0.25 gives 25 °C).
                voltageLevel = temperature / 100f;
            } else {
                temperature = voltageLevel * 100;
            }

            // Calculate the gradient length based on the temperature
            gradientLength = (float) (temperature / 1.5);

            // Rounding the temperature value to 3 decimal places
            float roundedTemperature = roundValue(temperature);
            float roundedvoltage = roundValue(voltageLevel);

            // The readout is drawn after restore, so it is unrotated and sits size units above
            // screenY.
            String startText = roundedTemperature + "°C" + "  " + roundedvoltage + "Volt";

            // Draw the text with the calculated temperature
            canvas.drawText(startText, screenX, screenY - size, textPaint);
            // Every output wire receives the same bundle, with key "voltage", on every running
            // frame.
            voltage = voltageLevel;
            // Send the voltage to all outgoing wires
            Bundle bundleData = new Bundle();
            bundleData.putFloat("voltage", voltage);
            for (WireView wire : getOutputWires()) {
                wire.setData(bundleData);
            }

        }

        // Model name
        // Set the text color and size for the model name
        textPaint.setColor(Color.parseColor("#0066aa"));
        // The label is drawn unrotated, 20 units below the unrotated icon bottom.
        textPaint.setTextSize(14);
        // Draw the model name on the canvas
        canvas.drawText(label, screenX, (float) (screenY + size + 20), textPaint);
    }

    // Helper function to round a float value to a specified number of decimal places
    private float roundValue(float value) {
        // Math.round on the scaled double, then division by 1000.0. Example: 23.45678 becomes
        // 23457, then 23.457.
        return (float) (Math.round(value * 1000.0) / 1000.0); // Round to 3 decimal places
    }

    public void onPause() {
        // Stops the sensor updates
        if (temperatureSensor != null) {
            // Skipped when no ambient sensor was found.
            sensorManager.unregisterListener(this);
        }
    }

    public void onResume() {
        // Restarts the sensor updates
        if (temperatureSensor != null) {
            // Re-registers at the fastest rate, the same rate the constructor used.
            sensorManager.registerListener(this, temperatureSensor, SensorManager.SENSOR_DELAY_FASTEST);
        }
    }



    // Updates the output pin position used by the wires
    public void updatePinPoint() {
        // Stores the pin point in the inherited maxXAlt and maxY fields. It is called after moves,
        // rotations, connection starts and menu taps, so the stored point matches the model.
        Point point = getPinPoint(rotation);
        maxXAlt = point.x;
        maxY = point.y;
    }

}
