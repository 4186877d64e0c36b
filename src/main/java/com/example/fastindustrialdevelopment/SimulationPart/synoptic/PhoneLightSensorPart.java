/*
 * Draws and drives a light-sensor block on the simulation surface. While
 * RunFragment.buildSucceeded is false the block can be dragged, opened into a menu, rotated,
 * deleted or wired from its single output pin; once it is true, touches on the upper or lower half
 * of the body step a voltage between 0 and 1.5, and each draw pushes that voltage to every output
 * wire. The constructor registers the object in the surface's listener lists and in RunState, and
 * builds a BlockConfig that refresh keeps in step with position, label, wires, rotation and
 * voltage. Wires are tracked in connectedPins as indices into surface.assetWires, shifted by
 * onIndexSelected whenever a wire is deleted. Hit tests use screenX and screenY as computed by the
 * last draw.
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
import android.graphics.Point;
import android.graphics.Shader;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.MotionEvent;
import android.widget.Toast;

import com.example.fastindustrialdevelopment.SimulationPart.ActivityResultListener;
import com.example.fastindustrialdevelopment.SimulationPart.ConnectionHandler;
import com.example.fastindustrialdevelopment.SimulationPart.RunFragment;
import com.example.fastindustrialdevelopment.SimulationPart.RunSurface;
import com.example.fastindustrialdevelopment.SimulationPart.registry.RunState;
import com.example.fastindustrialdevelopment.IOBlockPart.block.BlockConfig;
import com.example.fastindustrialdevelopment.IOBlockPart.block.Refreshable;
import com.example.fastindustrialdevelopment.IOBlockPart.callbacks.IndexCallback;
import com.example.fastindustrialdevelopment.IOBlockPart.DialogView.ObjectMenuDialog;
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

/**
 * The object serves as its own surface listener for each interface; the constructor stores this
 * under each interface type and adds those references to the surface lists, and the delete action
 * removes the same references.
 */
public final class PhoneLightSensorPart extends CircuitComponent
        implements
        TouchFilter, // touch filter Simulation
        ActivityResultListener, // listener Simulation
        MotionListener, // motion click listener Build
        StateRestorer,
        StateSaver,
        Refreshable, // sensor block config Update callback
        IndexCallback // asset wire delete listener

{

    // === ATTRIBUTS ===
    public List<Integer> connectedPins = new ArrayList<>();
    /**
     * Block position in unzoomed surface units; draw adds the surface offsets, while touch code
     * multiplies by surface.zoom.
     */
    public float posX;
    public float posY;
    private Paint textPaint, borderPaint, bodyPaint, lowerPinPaint, upperPinPaint, accentPaint, trackPaint;
    private final Sensor lightSensor;
    private final SensorManager sensorManager;
    private final ActivityResultListener surfaceListener;
    private final IndexCallback touchHandler;
    /**
     * width is 100 and height 150; width also doubles as the vertical offset of the pin because
     * the icon is scaled to 100 by 100. maxRange stays 0 when the device has no light sensor.
     */
    private float width, height, maxRange;
    private int idleColor, activeColor;
    /**
     * Recomputed on each draw, with screenX shifted right by halfWidth, so touch hit tests always
     * use the last drawn frame.
     */
    private float screenX, screenY, halfWidth;
    /**
     * Degrees; handleAction cycles it through 0, 90, 180 and 270, and getPinPoint and onMotion
     * switch on those values.
     */
    public int rotation ;
    /**
     * Read by draw to choose the active or idle colour of the pins.
     */
    private boolean upperPinActive, lowerPinActive;
    /**
     * Amount added or removed per touch event in run mode.
     */
    private float voltageStep;
    /**
     * Reassigned per event: 30 times the zoom in onMotion, 50 times the zoom in onTouchIntercept.
     */
    private float touchMargin;
    private final Refreshable connectHandler;
    private float lux;
    private Bitmap icon;
    private int color = Color.parseColor("#5555fd");
    private Paint barPaint;
    private BundleListener bundleListener;
    public String label = "";
    private BlockConfig sensorBlock;
    public RunSurface surface;
    public TouchFilter activityResultHandler;
    public MotionListener bundleHandler;
    public StateSaver connectionHandler;
    private boolean dragging;
    private float startPosX;
    private float startPosY;
    private float touchDownX;
    private float touchDownY;
    private Context context;
    /**
     * Copy of voltage taken just before it is sent to the wires in draw.
     */
    private float sentVoltage;
    /**
     * Height of the gradient-filled segment drawn at the top of the voltage bar.
     */
    private float barHeight = 25;
    /**
     * Volts; kept between 0 and 1.5 by the run-mode touch handling.
     */
    public float voltage = 0.25f;
    private Paint strokePaint2;

    // === CONSTRUCTEUR ===
    public PhoneLightSensorPart(RunSurface surface) {
        this.touchMargin = 50f;
        this.barHeight = 25f;
        this.voltage = 0.25f;
        this.voltageStep = 0.01f;
        this.lux = 0f;
        this.width = 100;
        this.maxRange=0;
        this.height = 150;
        // The context must be set before initPaints, which decodes the icon through
        // context.getResources().
        this.context = surface.getContext();
        this.sentVoltage = 0;
        // Derived from width, so it must follow it: 100 / 2 gives 50, the centre of the icon.
        this.halfWidth = width / 2f;
        this.rotation = 180;
        initPaints();
        this.surface = surface;
        this.idleColor = Color.GRAY;
        this.activeColor = Color.parseColor("#0066aa");
        // Each self-reference is typed as one interface so the same reference can be added here
        // and removed in handleAction.
        this.activityResultHandler = this;
        this.bundleHandler = this;
        this.connectionHandler = this;
        this.surfaceListener = this;
        // The wire-connection listener is captured once here; startConnectWire and the delete
        // action send their bundles to it.
        this.bundleListener = ConnectionHandler.connectionListener;
        this.touchHandler = this;
        connectHandler = this;
        // Registration order matters only for the index lookups: phoneLightSensors gets this
        // before the index below is read.
        surface.managerListeners.add(surfaceListener);
        surface.touchBlocks.add(activityResultHandler);
        surface.clickBlocks.add(bundleHandler);
        surface.phoneLightSensors.add(this);
        RunSurface.logAssetWireDeleteListeners.add(this);
        // The index is read after the add on the line above, so the first sensor gets 0; posX and
        // posY are still 0 here and refresh fills in real values later.
        this.sensorBlock = new BlockConfig(
                "PhoneLightSensorView",
                surface.phoneLightSensors.indexOf(this),
                posY,
                posX,
                connectedPins,
                null,
                rotation
        );
        RunState.pendingBlocks.add(sensorBlock);
        RunState.components.add(this);
        // Same index as the block, e.g. the third sensor created is labelled "Light sensor 2".
        label = "Light sensor " + surface.phoneLightSensors.indexOf(this);
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        lightSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT); // capteur de luminosité
        // Without a light sensor the user is warned and maxRange keeps its value of 0.
        if (lightSensor == null) {
            Toast.makeText(context, context.getResources().getString(R.string.notLightSensor), Toast.LENGTH_LONG).show();
        } else {
            maxRange = lightSensor.getMaximumRange(); // portée maximum éventuel
        }
    }

    /**
     * Starts or completes a wire in build mode. If no wire end is pending, this block becomes the
     * first end with normalDirection true; otherwise it becomes the second end with
     * normalDirection false. The pin coordinates for the current rotation go to the connection
     * listener, and the lower pin is lit.
     */
    private void startConnectWire() {
        if (!RunFragment.buildSucceeded) {
            // reset pins
            upperPinActive = false;
            lowerPinActive = true;
            Bundle bundle = new Bundle();
            bundle.putString("action", "connect");
            bundle.putBoolean("isConnectPinOutput", true);
            if (ConnectionHandler.pendingFirst == null) {
                bundle.putBoolean("normalDirection", true);
                ConnectionHandler.pendingFirst = connectionHandler;
            } else {
                bundle.putBoolean("normalDirection", false);
                ConnectionHandler.pendingSecond = connectionHandler;
            }
            Point pinPoint = getPinPoint(rotation);
            bundle.putFloat("x", pinPoint.x);
            bundle.putFloat("y", pinPoint.y);
            bundleListener.onBundle(bundle);
            updatePinPosition(); // mise à jour pin
        }
    }

    /**
     * Opens the object menu at the zoomed screen position, 100 units below the block top; the menu
     * callback clears panning, runs the chosen action and hides the system UI again. Pin
     * highlights are cleared in build mode, and the pin point is refreshed in either mode.
     */
    private void showDialog() {
        if (!RunFragment.buildSucceeded) {
            new ObjectMenuDialog(context, surface, surface.zoom * screenX, surface.zoom * (screenY + 100), new StateRestorer() {
                @Override
                public void onRestore(Bundle bundle) {
                    surface.panning = false;
                    handleAction(bundle);
                    ScreenOrientationHelper.hideSystemUi(surface.activity);
                }
            });
            surface.tapPending = false;
            upperPinActive = false;
            lowerPinActive = false;
        }
        updatePinPosition(); // mise à jour pin
    }

    /**
     * Dispatches a menu result: delete unregisters the block, manage does nothing, and rotate
     * turns the block by 90 degrees.
     */
    private void handleAction(Bundle bundle) {
        upperPinActive = false;
        lowerPinActive = false;
        String action = bundle.getString("action");
        if (action.equals("delete")) {
            // The index is read before this block leaves phoneLightSensors at the end of this
            // branch.
            Snackbar.make(surface, "LightSensor " + surface.phoneLightSensors.indexOf(this) + " deleted", Snackbar.LENGTH_SHORT)
                    .setAction("Action", null).show();
            Bundle del = new Bundle();
            del.putString("action", "delete");
            bundleListener.onBundle(del);
            // Unregistration uses the same references the constructor added, so each list loses
            // exactly this block.
            RunSurface.logAssetWireDeleteListeners.remove(touchHandler);
            surface.clickBlocks.remove(bundleHandler);
            surface.touchBlocks.remove(activityResultHandler);
            surface.managerListeners.remove(surfaceListener);
            RunState.components.remove(connectHandler);
            for (WireView wire : getOutputWires())
                surface.removeAssetWire(wire);
            RunState.pendingBlocks.remove(sensorBlock);
            // Removing this entry shifts the index of every later sensor down by one; their next
            // refresh reserves the new index.
            surface.phoneLightSensors.remove(this);
            }
        else if (action.equals("manage")) {
                // rien à gérer
            }
            else if (action.equals("rotate"))
            {
                // 270 plus 90 gives 360, which exceeds 270 and wraps to 0, so rotation stays
                // within the four handled angles.
                rotation += 90;
                if (rotation > 270) {
                    rotation = 0;
                }
                updatePinPosition(); // mise à jour pin
            }
        }
    /**
     * Starts from (posX + 100, posY + 100) and moves it by rotation. With posX 10 and posY 20: 0
     * gives (110, 120), 180 gives (110, 20), 90 gives (60, 70) and 270 gives (160, 70). Any other
     * angle keeps the base point, and the int cast truncates fractions.
     */
    private Point getPinPoint(int rotation) {
        float px = posX + width; // position X de la pin selon rotation
        float py = posY + width;
        switch (rotation) {
            case 180:
                py -= width;
                break;
            case 90:
                px -= halfWidth;
                py -= halfWidth;
                break;
            case 270:
                px += halfWidth;
                py -= halfWidth;
                break;
        }
        return new Point((int) px, (int) py);
    }
    /**
     * Scales by 1000, rounds and divides back, e.g. 12.34567 becomes 12346 / 1000 = 12.346.
     */
    private float roundValue(float value) {
        value = (float) (Math.round(value * 1000.0) / 1000.0); // arrondi à trois décimales
        return value;
    }
    /**
     * Builds every Paint once; draw only changes colours, text size and the bar shader on them.
     */
    private void initPaints() {
            // Style noir initialise
            strokePaint2 = new Paint();
            strokePaint2.setColor(Color.BLACK);
            strokePaint2.setAntiAlias(true);
            strokePaint2.setStrokeWidth(2);
            strokePaint2.setStyle(Paint.Style.STROKE);
            strokePaint2.setStrokeJoin(Paint.Join.ROUND);
            strokePaint2.setStrokeCap(Paint.Cap.ROUND);
            // Style bleu initialise
            borderPaint = new Paint();
            borderPaint.setColor(Color.parseColor("#006699"));
            borderPaint.setAntiAlias(true);
            borderPaint.setStrokeWidth(6);
            borderPaint.setStyle(Paint.Style.STROKE);
            borderPaint.setStrokeJoin(Paint.Join.ROUND);
            borderPaint.setStrokeCap(Paint.Cap.ROUND);
            bodyPaint = new Paint();
            lowerPinPaint = new Paint();
            upperPinPaint = new Paint();
            accentPaint = new Paint();
            accentPaint.setColor(color);
            accentPaint.setAntiAlias(true);
            accentPaint.setStrokeWidth(2);
            accentPaint.setStyle(Paint.Style.FILL);
            accentPaint.setStrokeJoin(Paint.Join.ROUND);
            accentPaint.setStrokeCap(Paint.Cap.ROUND);
            barPaint = new Paint();
            barPaint.setColor(Color.parseColor("#0000ff"));
            barPaint.setAntiAlias(true);
            barPaint.setStrokeWidth(7);
            barPaint.setStyle(Paint.Style.FILL);
            barPaint.setStrokeJoin(Paint.Join.ROUND);
            barPaint.setStrokeCap(Paint.Cap.ROUND);
            trackPaint = new Paint();
            trackPaint.setColor(Color.parseColor("#cccccc"));
            trackPaint.setAntiAlias(true);
            trackPaint.setStrokeWidth(7);
            trackPaint.setStyle(Paint.Style.FILL);
            trackPaint.setStrokeJoin(Paint.Join.ROUND);
            trackPaint.setStrokeCap(Paint.Cap.ROUND);
            textPaint = new Paint();
            textPaint.setAntiAlias(true);
            textPaint.setStrokeJoin(Paint.Join.ROUND);
            textPaint.setStrokeCap(Paint.Cap.ROUND);
            textPaint.setColor(Color.parseColor("#0066aa"));
            textPaint.setTextSize(12f);
            Bitmap photo = BitmapFactory.decodeResource(context.getResources(), R.drawable.ligh_sensor);
            // Scaled to 100 by 100 so the icon matches width and the canvas rotation pivot in
            // draw.
            icon = Bitmap.createScaledBitmap(photo, 100, 100, true);
    }

        /**
         * Handles wire events from the connection handler. A disconnect drops
         * ConnectionHandler.wireManager from the output wires; otherwise, when the bundle marks
         * the output pin, the wire is attached at terminal 2 and its position in
         * surface.assetWires is recorded. A missing isConnectPinOutput key reads as false, so
         * nothing is attached.
         */
        @Override
        public void onSave(Bundle bundle) {
            Boolean isConnectPinOutput = bundle.getBoolean("isConnectPinOutput");
            String action = bundle.getString("action");
            if (action.equals("disconnectWirePointerPinOutput")) {
                this.outputWires.remove(ConnectionHandler.wireManager);
                Integer index = surface.assetWires.indexOf(ConnectionHandler.wireManager);
                connectedPins.remove(index);
            } else {
                if (isConnectPinOutput) {
                    ConnectionHandler.wireManager.attachTerminal(this,2);
                    this.outputWires.add(ConnectionHandler.wireManager);
                    Integer index = surface.assetWires.indexOf(ConnectionHandler.wireManager);
                    connectedPins.add(index);
                }
            }
        }
        /**
         * Menu results from the dialog arrive here as well and take the same path as the dialog
         * callback.
         */
        @Override
        public void onRestore(Bundle bundle) {
            handleAction(bundle);
        }
        /**
         * Called when the surface deletes the asset wire at deletedIndex; that wire must still be
         * in surface.assetWires. The matching entry is dropped, then every index at or above it is
         * lowered by one. Example: [2, 5] with 2 deleted becomes [5], then [4]. The loop walks a
         * copy, so set does not disturb the iteration.
         */
        @Override
        public void onIndexSelected(int deletedIndex) {
            Integer delete = deletedIndex;
            if (this.connectedPins.contains(delete)) {
                this.connectedPins.remove(delete);
                this.outputWires.remove(surface.assetWires.get(deletedIndex));
            }
            for (Integer original : getConnectedPins()) {
                if (original >= delete) {
                    connectedPins.set(connectedPins.indexOf(original), original - 1);
                }
            }
        }
        /**
         * Build-mode tap handling. For each rotation a band of touchMargin around the pin edge is
         * tested before the body, so a tap near the pin starts a wire rather than opening the
         * menu. The band lies along the icon bottom for 0, the top edge for 180, the left edge for
         * 90 and the right edge for 270.
         */
        @Override
        public void onMotion(MotionEvent event) {
        if (!RunFragment.buildSucceeded) {
            dragging = false; // reset drag state
            float evX = event.getX(),
                    evY = event.getY(),
                    left = screenX * surface.zoom,
                    top = screenY * surface.zoom,
                    right = (screenX + width) * surface.zoom,
                    bottom = (screenY + height) * surface.zoom;
            // Example: at zoom 2 the band reaches 60 pixels on each side of the edge.
            touchMargin = 30f * surface.zoom;
            switch (rotation) {
                case 0:
                    if (evX >= left && evX < right
                            && evY >= (screenY + width) * surface.zoom - touchMargin
                            && evY < (screenY + width) * surface.zoom + touchMargin) {
                        startConnectWire();
                        return;
                    }
                    if (evX >= left && evX < right
                            && evY >= top && evY < bottom) {
                        showDialog();
                        return;
                    }
                    break;
                case 180:
                    // upper pin (top middle)
                    if (evX >= left && evX < right
                            && evY >= top - touchMargin && evY < top + touchMargin) {

                        startConnectWire();
                        return;
                    }
                    // body → open menu
                    if (evX >= left && evX < right
                            && evY >= top && evY < bottom) {

                        showDialog();
                        return;
                    }
                    break;
                case 90:

                    // LEFT pin
                    if (evX >= left - touchMargin && evX < left + touchMargin
                            && evY >= top && evY < bottom) {
                        startConnectWire();
                        return;
                    }

                    if (evX >= left && evX < right
                            && evY >= top && evY < bottom) {
                        showDialog();
                        return;
                    }
                    break;
                case 270:
                    if (evX >= right - touchMargin && evX < right + touchMargin
                            && evY >= top && evY < bottom) {
                        startConnectWire();
                        return;
                    }

                    if (evX >= left && evX < right
                            && evY >= top && evY < bottom) {
                        showDialog();
                        return;
                    }
                    break;
                // Any other angle returns at once, leaving the pin flags untouched.
                default:
                    return;
            }
            // Reached only when the tap missed both the pin band and the body.
            upperPinActive = false; // reset upper pin
            lowerPinActive = false; // reset lower pin
        }
    }
    /**
     * In run mode it steps the voltage. In build mode it moves the block with the finger.
     */
    @Override
    public boolean onTouchIntercept(MotionEvent event) {
        upperPinActive = false; // reset upper pin
        lowerPinActive = false; // reset lower pin
        float evX = event.getX();
        float evY = event.getY();
        float left = screenX * surface.zoom;
        float top = screenY * surface.zoom;
        float right = (screenX + width) * surface.zoom;
        float bottom = (screenY + height) * surface.zoom;
        touchMargin = 50f * surface.zoom;
        int action = event.getAction();
        if (RunFragment.buildSucceeded) {
            // handle button presses
            float buttonY1 = screenY * surface.zoom;
            // The upper band spans halfWidth, 50 units from the top; the rest of the 150-unit body
            // down to bottom is the lower band.
            float buttonY2 = (screenY + halfWidth) * surface.zoom;
            if (evX >= left && evX < right && evY >= buttonY1 && evY < buttonY2 && !dragging) {
                // upper half raises the voltage
                voltage += voltageStep;
                // Each event inside a band steps once, so down, move and up all count. Example:
                // 1.495 plus 0.01 gives 1.505, which is clamped to 1.5.
                if (voltage > 1.5) {
                    voltage = 1.5f;
                }
            } else if (evX >= left && evX < right && evY >= buttonY2 && evY < bottom && !dragging) {
                // lower half lowers the voltage
                voltage -= voltageStep;
                if (voltage <= 0) {
                    voltage = 0f;
                }
            }
        }
        else {
            // A down or up inside the body while not dragging sets dragging at once. Later events
            // then fall through to the move branch below.
            if (evX >= left && evX < right
                    && evY >= top && evY < bottom && !dragging) {
                surface.panning = true;
                if (!RunFragment.buildSucceeded) {
                    dragging = true;
                }
                // Down records the start position in zoomed units and the raw finger position; up
                // only clears the pins. Any other action inside the body cancels the new drag and
                // returns false.
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        startPosX = posX * surface.zoom;
                        startPosY = posY * surface.zoom;
                        touchDownX = event.getRawX();
                        touchDownY = event.getRawY();
                        break;
                    case MotionEvent.ACTION_UP:
                        upperPinActive = false; // reset upper pin
                        lowerPinActive = false; // reset lower pin
                        break;
                    default:
                        dragging = false;
                        return false;
                }
                if (RunFragment.buildSucceeded) {
                    return true;
                }
            } else {
                // Drag move: the new position is the zoomed start plus the raw finger delta,
                // divided back by zoom. Example: posX 100 at zoom 2 gives startPosX 200; a
                // 40-pixel move gives 240 / 2 = 120, i.e. 20 units.
                if (dragging) {
                    if (!RunFragment.buildSucceeded) {
                        surface.panning = true;
                        float rawX = event.getRawX();
                        float rawY = event.getRawY();
                        // mouvement=position de depart+deplacement curseur -coordonnees de l'evenemen
                        posX = Math.round(startPosX + rawX - touchDownX);
                        posX = posX / surface.zoom;
                        posY = Math.round(startPosY + rawY - touchDownY);
                        posY = posY / surface.zoom;
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            dragging = false;
                            upperPinActive = false; // reset upper pin
                            lowerPinActive = false; // reset lower pin
                        }
                    }
                } else {
                    // Touches outside the body with no drag in progress are consumed without
                    // updating the pin point.
                    return true;
                }
            }
            updatePinPosition(); // mise à jour pin
        }
        return true; // consomme l'event
    }
    /**
     * Copies the current state into sensorBlock, with voltage stored as scale and the current
     * sensor index reserved. sensorBlock must still be in RunState.pendingBlocks, as it is until a
     * delete action.
     */
    @Override
    public void refresh() {
        sensorBlock.setPosX(posX);
        sensorBlock.setPosY(posY);
        sensorBlock.setDelimiter(label);
        sensorBlock.setInputIndices(connectedPins);
        sensorBlock.setGroup(rotation);
        sensorBlock.scale = voltage; // mise à jour voltage
        sensorBlock.reserveSlot(surface.phoneLightSensors.indexOf(this));
        RunState.pendingBlocks.set(RunState.pendingBlocks.indexOf(sensorBlock), sensorBlock);
        // update block
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Renames the block only when the result targets this type and its index equals this
        // listener's position in surface.managerListeners.
        String typeName = data.getStringExtra("typeName");
        int targetIndex = data.getIntExtra("index", -1);
        if (typeName.equals("PhoneLightSensor")) {
            if (targetIndex == surface.managerListeners.indexOf(surfaceListener)) {
                label = data.getStringExtra("name");
                return;
            }
        }
    }
    // === GETTERS ===
    public List<Integer> getConnectedPins() {
        // Returns a copy so callers such as onIndexSelected can change connectedPins while
        // iterating.
        return new ArrayList<>(connectedPins);
    }
    /**
     * Recomputes screen coordinates, then draws the icon, voltage bar and pin inside a rotated
     * canvas. The canvas is restored before the text, so text is never rotated. In run mode every
     * frame shows the readings and sends the voltage to each output wire.
     */
    public void draw(Canvas canvas) {
        screenX = posX + halfWidth + surface.offsetX;
        screenY = posY + surface.offsetY;
        canvas.save();
        // The pivot is the icon centre, 50 units right and down from its corner, matching the 100
        // by 100 bitmap.
        canvas.rotate(rotation, screenX + halfWidth, screenY + halfWidth);
        canvas.drawBitmap(icon, (float) ((screenX)), (float) (screenY), strokePaint2);
        // The bar lies 10 to 40 units right of the icon and is 100 units tall, with the gradient
        // set on the same corners.
        float voltagebarX1 = screenX + width + 40;
        float voltagebarY1 = screenY;
        float voltagebarX2 = (screenX + width + 10);
        float voltagebarY2 = (screenY + 100);
        barPaint.setShader(new LinearGradient(
                voltagebarX1, voltagebarY1, voltagebarX2, voltagebarY2,
                Color.parseColor("#555555"), 0xFFFFFF00, Shader.TileMode.MIRROR));

        canvas.drawRect(voltagebarX1, voltagebarY1, voltagebarX2, voltagebarY2, trackPaint);

        canvas.drawRect(voltagebarX1, voltagebarY1, voltagebarX2, voltagebarY2, strokePaint2);
        canvas.drawRect(voltagebarX1, voltagebarY1, voltagebarX2, (screenY + barHeight), barPaint);
        upperPinPaint.setColor(upperPinActive ? activeColor : idleColor);
        lowerPinPaint.setColor(lowerPinActive ? activeColor : idleColor);
        bodyPaint.setColor(idleColor);
        // draw pins
        canvas.drawRect((screenX + halfWidth - 7.5f), (screenY + width), (screenX + halfWidth + 7.5f), (screenY + width + 15), lowerPinPaint);
        canvas.restore();
        if (RunFragment.buildSucceeded) {
            textPaint.setColor(Color.RED);
            textPaint.setTextSize(20f);
            canvas.drawText(roundValue(lux) + "Lx  " + voltage + "Volt", (float) (screenX), (float) (screenY - width), textPaint); // display value
            // Sent on every frame, not only when the voltage changes.
            sentVoltage = voltage;
            Bundle bundle = new Bundle();
            bundle.putFloat("voltage", sentVoltage);
            for (WireView wire : getOutputWires())
                wire.setData(bundle);
        }
        // write label
        textPaint.setColor(Color.parseColor("#0066aa"));
        textPaint.setTextSize(14f);
        canvas.drawText(label, (float) screenX, (float) (screenY + width + 20), textPaint);
    }

    public void onPause() { }
    public void onResume() { }
    /**
     * Stores the pin point for the current rotation in the inherited maxXAlt and maxY fields, so
     * it must run after any move or rotation.
     */
    public void updatePinPosition() {
        Point pinPoint = getPinPoint(rotation); // get pin pos
        maxXAlt = pinPoint.x;
        maxY = pinPoint.y;
    }
}
