/*
 * Places a clock block on the simulation surface. While a build has succeeded, its own thread
 * drives a square wave of 255 and then 0 onto every wire attached to its output pin. The
 * constructor registers the view in the surface's touch, click, manager, clock and wire-delete
 * lists and in RunState, and the delete action in handleAction removes each of those
 * registrations. draw computes screenX and screenY, and onTouchIntercept and onMotion use them for
 * hit tests, so those tests follow the last drawn frame. Dragging, starting a wire and opening the
 * menu only work while RunFragment.buildSucceeded is false.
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
import com.example.fastindustrialdevelopment.SimulationPart.RuningObjet.Manager.ClockViewManageActivity;
import com.example.fastindustrialdevelopment.SimulationPart.RuningObjet.Manager.ClockViewManageDialog;
import com.example.fastindustrialdevelopment.SimulationPart.registry.RunState;
import com.example.fastindustrialdevelopment.SimulationPart.scope.WaveTable;
import com.example.fastindustrialdevelopment.Util.IntentCallback;
import com.example.fastindustrialdevelopment.Util.ScreenOrientationHelper;

import app.callbacks.MotionListener;
import app.callbacks.StateRestorer;
import app.callbacks.StateSaver;
import app.callbacks.TouchFilter;
import app.callbacks.BundleListener;

import java.util.ArrayList;
import java.util.List;

public class ClockView extends CircuitComponent
        implements Runnable,
        TouchFilter,
        MotionListener,
        StateRestorer,
        StateSaver,
        Refreshable,
        IndexCallback,
        ActivityResultListener {
    public float posX;
    public float posY;
    /**
     * Positions in surface.assetWires of the wires held in outputWires; onSave, onIndexSelected
     * and delete keep the two lists in step.
     */
    public List<Integer> wireIndices = new ArrayList<>();
    public int rotation = 0;
    public RunSurface surface;
    public TouchFilter wireEndpoint;
    public MotionListener clickListener;
    public StateSaver pinEndpoint;
    private float touchStartX, touchStartY, dragStartX, dragStartY;
    private float screenX, screenY;
    private float width = 100;
    private float height = 100;
    private Paint bodyPaint, borderPaint, highlightPaint, fillPaint, inputPaint, outputPaint;
    private Paint labelPaint;
    private boolean editing = false;
    private int onColor, offColor;
    /**
     * Computed once from the initial width of 100, so it is 50 and does not follow later changes
     * to width.
     */
    private float halfSize = width / 2;
    private Context context;
    /**
     * Cycles per second: the half period in onActivityResult is 500000000 / rate nanoseconds, so
     * 500 gives a 1 ms high, a 1 ms low and a 2 ms period.
     */
    private float  rate= 500;
    private BundleListener actionHandler;
    private final ActivityResultListener activityResultListener;
    private final IndexCallback indexCallback;
    private final Refreshable refreshable;
    private BlockConfig blockTemplate;
    private float hitMargin;
    /**
     * Volatile so that the clear in stopThread is seen by the loop in run, which runs on another
     * thread.
     */
    private volatile boolean running = false;
    private boolean outputActive;
    private boolean inputActive;
    /**
     * Nanoseconds per half cycle; 1,000,000 ns is 1 ms, which matches the default rate of 500.
     */
    private long highDuration = 1000000, lowDuration = 1000000;
    private String waveform = "squart";
    private Thread thread;

    public ClockView(RunSurface surface) {
        new WaveTable();
        context = surface.getContext();
        initPaints();
        this.surface = surface;
        this.offColor = Color.GRAY;
        this.onColor = Color.parseColor("#0066aa");
        this.wireEndpoint = this;
        this.clickListener = this;
        this.pinEndpoint = this;
        this.activityResultListener = this;
        this.actionHandler = ConnectionHandler.connectionListener;
        this.indexCallback = this;
        this.refreshable = this;
        surface.managerListeners.add(this);
        surface.touchBlocks.add(wireEndpoint);
        surface.clickBlocks.add(clickListener);
        surface.clocks.add(this);
        RunSurface.logAssetWireDeleteListeners.add(this);
        // posX and posY are still 0 here, so the record starts at the origin until refresh copies
        // the real position into it.
        blockTemplate = new BlockConfig("ClockView",
                surface.clocks.indexOf(this), posY, posX, wireIndices, null, rotation);
        RunState.pendingBlocks.add(blockTemplate);
        RunState.components.add(this);
        // The thread starts at once but only yields in the outer loop of run until a build
        // succeeds.
        startThread();
    }

    private void beginWire() {
        if (!RunFragment.buildSucceeded) {
            editing = false;
            outputActive = false;
            inputActive = true;
            Bundle bundle = new Bundle();
            bundle.putString("action", "connect");
            bundle.putBoolean("isConnectPinOutput", true);
            // The first pin tapped becomes pendingFirst with normalDirection true; a second pin
            // completes the pair as pendingSecond.
            if (ConnectionHandler.pendingFirst == null) {
                bundle.putBoolean("normalDirection", true);
                ConnectionHandler.pendingFirst = pinEndpoint;
            } else {
                bundle.putBoolean("normalDirection", false);
                ConnectionHandler.pendingSecond = pinEndpoint;
            }
            // The pin point is sent in world units without surface offset or zoom, the same values
            // updatePinPoint stores.
            Point pinLocation = getPinPoint(rotation);
            bundle.putFloat("x", pinLocation.x);
            bundle.putFloat("y", pinLocation.y);
            actionHandler.onBundle(bundle);
            updatePinPoint();
        }
    }

    private void showDialog() {
        if (!RunFragment.buildSucceeded) {
            // The menu is anchored 100 units below the block's top edge, scaled by zoom so it
            // lines up on screen.
            new ObjectMenuDialog(
                    context,
                    surface,
                    screenX * surface.zoom,
                    (screenY + 100) * surface.zoom,
                    new StateRestorer() {
                        @Override
                        public void onRestore(Bundle bundle) {
                            surface.panning = false;
                            handleAction(bundle);
                            ScreenOrientationHelper.hideSystemUi(surface.activity);
                        }
                    }
            );
            // These flags make draw show the highlighted border and pin while the menu is open;
            // handleAction clears them again.
            surface.tapPending = false;
            editing = true;
            outputActive = false;
            inputActive = false;
            updatePinPoint();
        }
    }

    private void handleAction(Bundle bundle) {
        editing = false;
        outputActive = false;
        inputActive = false;
        String action = bundle.getString("action");
        if (action.equals("delete")) {
            // The thread is stopped first so run no longer writes voltages to the wires that are
            // removed further down.
            stopThread();
            Bundle deleteBundle = new Bundle();
            deleteBundle.putString("action", "delete");
            actionHandler.onBundle(deleteBundle);
            RunSurface.logAssetWireDeleteListeners.remove(indexCallback);
            surface.clickBlocks.remove(clickListener);
            surface.touchBlocks.remove(wireEndpoint);
            surface.managerListeners.remove(activityResultListener);
            RunState.components.remove(refreshable);
            for (WireView wire : getOutputWires()) {
                surface.removeAssetWire(wire);
            }
            RunState.pendingBlocks.remove(blockTemplate);
            surface.clocks.remove(this);
        } else if (action.equals("manage")) {
            surface.onReset();
            Intent intent = new Intent(surface.activity, ClockViewManageActivity.class);
            // The position in managerListeners serves as this clock's identity; onActivityResult
            // accepts only results that carry the same index.
            intent.putExtra("index", surface.managerListeners.indexOf(activityResultListener));
            intent.putExtra("typeName", "Clock");
            intent.putExtra("rate", rate);
            // The clock only makes a square wave; the dialog shows it checked.
            intent.putExtra("waveForm", "Square");
            new ClockViewManageDialog(context, intent, new IntentCallback() {
                @Override
                public void onIntent(Intent intent) {
                    ScreenOrientationHelper.hideSystemUi(surface.activity);
                    onActivityResult(0, 0, intent);
                }
            });
        } else if (action.equals("rotate")) {
            // Rotation steps 0, 90, 180, 270 and then wraps to 0, so getPinPoint and onMotion only
            // ever see those four values.
            rotation += 90;
            if (rotation > 270) {
                rotation = 0;
            }
            updatePinPoint();
        }
    }

    private Point getPinPoint(int rot) {
        // With width 100 and halfSize 50, posX = posY = 0 gives (100, 100) at 0 (middle of the
        // bottom edge of the box drawn from x 50 to 150), (50, 50) at 90, (100, 0) at 180 and
        // (150, 50) at 270, which follows the pin as the canvas is rotated about the centre in
        // draw.
        float pinX = posX + width, pinY = posY + width;
        if (rot == 90) {
            pinX -= halfSize;
            pinY -= halfSize;
        } else if (rot == 180) {
            pinY -= width;
        } else if (rot == 270) {
            pinX += halfSize;
            pinY -= halfSize;
        }
        return new Point((int) pinX, (int) pinY);
    }

    private void initPaints() {
        borderPaint = new Paint();
        borderPaint.setColor(Color.GRAY);
        borderPaint.setAntiAlias(true);
        borderPaint.setStrokeWidth(3);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeJoin(Paint.Join.ROUND);
        borderPaint.setStrokeCap(Paint.Cap.ROUND);

        highlightPaint = new Paint();
        highlightPaint.setColor(Color.parseColor("#006699"));
        highlightPaint.setAntiAlias(true);
        highlightPaint.setStrokeWidth(6);
        highlightPaint.setStyle(Paint.Style.STROKE);
        highlightPaint.setStrokeJoin(Paint.Join.ROUND);
        highlightPaint.setStrokeCap(Paint.Cap.ROUND);

        fillPaint = new Paint();
        inputPaint = new Paint();
        outputPaint = new Paint();

        bodyPaint = new Paint();
        bodyPaint.setColor(Color.parseColor("#bbbbbb"));
        bodyPaint.setAntiAlias(true);
        bodyPaint.setStrokeWidth(6);
        bodyPaint.setStyle(Paint.Style.FILL);
        bodyPaint.setStrokeJoin(Paint.Join.ROUND);
        bodyPaint.setStrokeCap(Paint.Cap.ROUND);

        labelPaint = new Paint();
        labelPaint.setAntiAlias(true);
        labelPaint.setStrokeJoin(Paint.Join.ROUND);
        labelPaint.setStrokeCap(Paint.Cap.ROUND);
        labelPaint.setColor(Color.parseColor("#0066aa"));
        labelPaint.setTextSize(12);
    }

    @Override
    public boolean onTouchIntercept(MotionEvent event) {
        editing = false;
        outputActive = false;
        inputActive = false;
        float touchX = event.getX();
        float touchY = event.getY();
        float left = screenX * surface.zoom;
        float top = screenY * surface.zoom;
        float right = (screenX + width) * surface.zoom;
        float bottom = (screenY + height) * surface.zoom;
        hitMargin = 25 * surface.zoom;

        if (touchX < left || touchX >= right || touchY < top || touchY >= bottom) {
            return true;
        }
        // panning is set for any touch inside the box.
        surface.panning = true;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                dragStartX = posX * surface.zoom;
                dragStartY = posY * surface.zoom;
                touchStartX = event.getRawX();
                touchStartY = event.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (!RunFragment.buildSucceeded) {
                    // The drag keeps the offset from the touch start: at zoom 2, posX 100 gives a
                    // start of 200, and a raw move of 40 gives (int)(240) + 1 = 241, then 241 / 2
                    // = 120.5.
                    posX = (int) (dragStartX + event.getRawX() - touchStartX) + 1;
                    posX /= surface.zoom;
                    posY = (int) (dragStartY + event.getRawY() - touchStartY) + 1;
                    posY /= surface.zoom;
                }
                break;
            case MotionEvent.ACTION_UP:
                editing = false;
                outputActive = false;
                inputActive = false;
                break;
            default:
                // Actions other than down, move and up return false and skip the pin update below.
                return false;
        }

        if (!RunFragment.buildSucceeded) {
            updatePinPoint();
        }
        return true;
    }

    @Override
    public void onSave(Bundle bundle) {
        // getBoolean gives false when the key is absent, so a bundle without it only counts as a
        // connect when it is an output pin.
        Boolean isOutputPin = bundle.getBoolean("isConnectPinOutput");
        String action = bundle.getString("action");
        if (action.equals("disconnectWirePointerPinOutput")) {
            outputWires.remove(ConnectionHandler.wireManager);
            Integer wireIndex = surface.assetWires.indexOf(ConnectionHandler.wireManager);
            // wireIndex is an Integer object, so remove(Object) drops that value rather than the
            // entry at that position.
            wireIndices.remove(wireIndex);
        } else if (isOutputPin) {
            // Terminal slot 2 is the one used for this clock's output pin on the wire.
            ConnectionHandler.wireManager.attachTerminal(this, 2);
            outputWires.add(ConnectionHandler.wireManager);
            wireIndices.add(surface.assetWires.indexOf(ConnectionHandler.wireManager));
        }
    }

    @Override
    public void onRestore(Bundle bundle) {
        handleAction(bundle);
    }

    @Override
    public void onIndexSelected(int deletedIndex) {
        if (wireIndices.contains(deletedIndex)) {
            wireIndices.remove(Integer.valueOf(deletedIndex));
            outputWires.remove(surface.assetWires.get(deletedIndex));
        }
        // Shift the indices of wires that came after the deleted one
        for (Integer wireIndex : getConnectedWires()) {
            if (wireIndex >= deletedIndex) {
                wireIndices.set(wireIndices.indexOf(wireIndex), wireIndex - 1);
            }
        }
    }

    @Override
    public void onMotion(MotionEvent event) {
        float touchX = event.getX();
        float touchY = event.getY();
        float left = screenX * surface.zoom;
        float top = screenY * surface.zoom;
        float right = (screenX + width) * surface.zoom;
        float bottom = (screenY + height) * surface.zoom;
        hitMargin = 25 * surface.zoom;

        // The output pin sits on a different side depending on the rotation
        switch (rotation) {
            case 0:
                if (touchX >= left && touchX < right && touchY >= bottom - hitMargin && touchY < bottom + hitMargin) {
                    beginWire();
                } else if (touchX >= left && touchX < right && touchY >= top && touchY < bottom) {
                    showDialog();
                } else {
                    editing = false;
                    outputActive = false;
                    inputActive = false;
                }
                break;
            case 90:
                // At 90 the pin is on the left edge, so the band is vertical around left.
                if (touchX >= left - hitMargin && touchX < left + hitMargin && touchY >= top && touchY < bottom) {
                    beginWire();
                } else if (touchX >= left && touchX < right && touchY >= top && touchY < bottom) {
                    showDialog();
                } else {
                    editing = false;
                    outputActive = false;
                    inputActive = false;
                }
                break;
            case 180:
                if (touchX >= left && touchX < right && touchY >= top - hitMargin && touchY < top + hitMargin) {
                    beginWire();
                } else if (touchX >= left && touchX < right && touchY >= top && touchY < bottom) {
                    showDialog();
                } else {
                    editing = false;
                    outputActive = false;
                    inputActive = false;
                }
                break;
            case 270:
                // At 270 the pin is on the right edge, so the band is vertical around right.
                if (touchX >= right - hitMargin && touchX < right + hitMargin && touchY >= top && touchY < bottom) {
                    beginWire();
                } else if (touchX >= left && touchX < right && touchY >= top && touchY < bottom) {
                    showDialog();
                } else {
                    editing = false;
                    outputActive = false;
                    inputActive = false;
                }
                break;
        }
    }

    @Override
    public void refresh() {
        // Copies the live state into the block record and writes it back at the record's own
        // position in RunState.pendingBlocks.
        blockTemplate.setPosX(posX);
        blockTemplate.setPosY(posY);
        blockTemplate.setInputIndices(wireIndices);
        blockTemplate.setGroup(rotation);
        // The slot is the clock's current position in surface.clocks, which can shift when an
        // earlier clock is deleted.
        blockTemplate.reserveSlot(surface.clocks.indexOf(this));
        int blockIndex = RunState.pendingBlocks.indexOf(blockTemplate);
        RunState.pendingBlocks.set(blockIndex, blockTemplate);
    }

    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent intent) {
        String type = intent.getStringExtra("typeName");
        int index = intent.getIntExtra("index", -1);
        // The index check stops a result meant for another clock from changing this one's rate.
        if (type.equals("Clock") && index == surface.managerListeners.indexOf(activityResultListener)) {
            // A non-numeric string throws NumberFormatException. A rate of 0 or below keeps the
            // current rate.
            float newRate = Float.valueOf(intent.getStringExtra("rate"));
            if (newRate > 0) {
                rate = newRate;
                // Half period in nanoseconds
                lowDuration = highDuration = (long) (500000000 / rate);
            }
        }
    }

    public List<Integer> getConnectedWires() {
        return new ArrayList<>(wireIndices);
    }

    @Override
    public void run() {
        // One bundle is reused for every write; only its voltage value changes between the high
        // and low halves.
        Bundle bundle = new Bundle();
        bundle.putString("type", "ACTIVE");

        while (running) {
            // The outer loop spins, yielding, until a build succeeds and then switches to the wave
            // loop.
            Thread.yield();
            // Emit a square wave on all output wires while the simulation runs
            while (RunFragment.buildSucceeded) {
                // waveform keeps its initial value "squart" in this class, so the square-wave
                // branch is the one that runs.
                if (waveform.equals("squart")) {
                    for (WireView wire : getOutputWires()) {
                        bundle.putFloat("voltage", 255);
                        wire.setData(bundle);
                    }
                    // Busy-waits instead of sleeping to keep the half period close to the
                    // requested nanoseconds, at the cost of keeping a core busy.
                    new SpinWaiter().busyWaitNanos(highDuration);
                    for (WireView wire : getOutputWires()) {
                        bundle.putFloat("voltage", 0);
                        wire.setData(bundle);
                    }
                    new SpinWaiter().busyWaitNanos(lowDuration);
                }
                // running is only checked after a full high and low cycle, so stopThread can wait
                // up to two half periods, 2 ms at the default rate.
                if (!running) break;
            }
        }
    }

    public void draw(Canvas canvas) {
        // screenX is shifted right by halfSize, so the box spans posX + 50 to posX + 150 before
        // surface offset; the touch handlers use these values.
        screenX = posX + halfSize + surface.offsetX;
        screenY = posY + surface.offsetY;

        canvas.save();
        // Rotating about the box centre turns the body, symbol and pin together; the label is
        // drawn after restore so it stays upright.
        canvas.rotate(rotation, screenX + halfSize, screenY + halfSize);
        canvas.drawRect(screenX, screenY, screenX + width, screenY + width, bodyPaint);
        canvas.drawRect(screenX, screenY, screenX + width, screenY + width, borderPaint);
        Bitmap symbol = BitmapFactory.decodeResource(context.getResources(), com.grafcetstudio.R.drawable.clock_rate);
        canvas.drawBitmap(
                Bitmap.createScaledBitmap(symbol, (int) width, (int) width, true),
                screenX, screenY, borderPaint
        );

        // The pin is a 15 by 15 square under the bottom edge in the unrotated frame; it takes
        // onColor while inputActive is set by beginWire.
        if (!editing) {
            outputPaint.setColor(outputActive ? onColor : offColor);
            inputPaint.setColor(inputActive ? onColor : offColor);
            fillPaint.setColor(offColor);
            canvas.drawRect(
                    screenX + halfSize - 7.5f,
                    screenY + width,
                    screenX + halfSize + 7.5f,
                    screenY + width + 15,
                    inputPaint
            );
        } else {
            // While the menu is open the box gets the thicker highlight border and the pin is
            // filled with the highlight colour.
            canvas.drawRect(screenX, screenY, screenX + width, screenY + width, highlightPaint);
            fillPaint.setColor(Color.parseColor("#006699"));
            canvas.drawRect(
                    screenX + halfSize - 7.5f,
                    screenY + width,
                    screenX + halfSize + 7.5f,
                    screenY + width + 15,
                    fillPaint
            );
        }
        canvas.restore();

        labelPaint.setColor(Color.parseColor("#0066aa"));
        labelPaint.setTextSize(18);
        canvas.drawText("Clock", screenX, screenY - 14, labelPaint);
    }

    public void updatePinPoint() {
        // maxXAlt and maxY are inherited fields that hold the pin position used for wire ends.
        Point pinPoint = getPinPoint(rotation);
        maxXAlt = pinPoint.x;
        maxY = pinPoint.y;
    }

    public void startThread() {
        // running is set before start so that the first check in run does not end the thread at
        // once.
        running = true;
        thread = new Thread(this, "Clock thread");
        thread.start();
    }

    public void stopThread() {
        if (thread == null) return;
        // Clearing running ends both loops in run, but only after the current wave cycle finishes.
        running = false;
        while (true) {
            try {
                // join() returns once the thread has ended. The loop repeats only when join throws.
                thread.join();
            } catch (Exception e) {
                continue;
            }
            // The thread is cleared only after a successful join, so a second call returns at
            // once.
            thread = null;
            break;
        }
    }
}
