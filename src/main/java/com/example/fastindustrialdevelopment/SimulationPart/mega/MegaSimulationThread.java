/*
 * Puts an Arduino Mega board on the run surface: it draws the board bitmap, lets the user drag it,
 * opens a menu on a tap, and drives the emulated CPU. The constructor builds the PicCpu, shares
 * its memory array and the pin descriptor lists with the IO fragment, and registers this object as
 * a touch, click and refresh listener along with a BlockConfig. draw(), called per frame, starts
 * the CPU and pin threads while RunFragment.buildSucceeded holds and stops them otherwise. The pin
 * thread executes run(), which polls the pin blocks and the ClockTimer. A "delete" action from the
 * menu stops both threads and unregisters everything.
 */
package com.example.fastindustrialdevelopment.SimulationPart.mega;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.MotionEvent;

import com.example.fastindustrialdevelopment.IOBlockPart.DialogView.ObjectMenuDialog;
import com.example.fastindustrialdevelopment.IOBlockPart.block.BlockConfig;
import com.example.fastindustrialdevelopment.IOBlockPart.block.Refreshable;
import com.example.fastindustrialdevelopment.SimulationPart.RunFragment;
import com.example.fastindustrialdevelopment.SimulationPart.RunSurface;
import com.example.fastindustrialdevelopment.SimulationPart.synoptic.PinDescriptor;
import com.example.fastindustrialdevelopment.SimulationPart.synoptic.TouchHandler;
import com.example.fastindustrialdevelopment.Util.ScreenOrientationHelper;
import com.grafcetstudio.R;

import app.callbacks.MotionListener;
import app.callbacks.StateRestorer;
import app.callbacks.TouchFilter;

import java.util.ArrayList;
import java.util.List;

public final class MegaSimulationThread extends Thread implements TouchFilter, MotionListener, StateRestorer, Refreshable {

    /**
     * Static, so it is shared by all boards: set true on construction and false on delete.
     */
    public static boolean isRunning;
    /**
     * Emulated processor; its memory array doubles as the register file read and written by
     * ClockTimer, the pin descriptors and the IO fragment.
     */
    public final com.example.fastindustrialdevelopment.SimulationPart.cpu.PicCpu cpu;
    private final ClockTimer clockTimer;
    public float posX, posY;
    public RunSurface surface;
    public Context context;
    public TouchFilter touchListener;
    public MotionListener clickListener;
    private final Refreshable pinListener;
    private BlockConfig boardView;
    /**
     * Board size in surface units, used both to scale the bitmap and to size the touch hit box.
     */
    private float boardWidth = 600, boardHeight = 450;
    private Paint textPaint, strokePaint, fillPaint, linePaint, blackPaint = new Paint();
    private Bitmap arduinoBitmap;
    /**
     * List index is the pin number; each descriptor names a register address and a bit within it.
     */
    public List<PinDescriptor> inputPins = new ArrayList<>();
    public List<PinDescriptor> outputPins = new ArrayList<>();
    public List<TouchHandler> pinViews = new ArrayList<>();
    /**
     * boardX/boardY are the on-screen origin recomputed in draw; touchStart and savedPin anchor a
     * drag between ACTION_DOWN and ACTION_MOVE.
     */
    private float boardX, boardY, touchStartX, touchStartY, savedPinX, savedPinY;
    private Thread cpuThread;
    private Thread pinThread;
    /**
     * Volatile because stopPinThread writes it from another thread while the pin thread loops on
     * it.
     */
    private volatile boolean pinThreadRunning = true;

    public MegaSimulationThread(RunSurface surface) {

        isRunning = true;

        // The CPU thread is created here but not started; draw starts it through startCpuThread
        // once a build succeeds.
        cpu = new com.example.fastindustrialdevelopment.SimulationPart.cpu.PicCpu(surface.activity.ioFragment.surface);
        clockTimer = new ClockTimer(this);
        cpu.running = true;
        cpuThread = new Thread(cpu, "CPU");
        // The fragment gets the same memory array and list objects, so later additions and
        // register writes are visible there.
        surface.activity.ioFragment.pinBits = cpu.memory;
        surface.activity.ioFragment.pinItems = outputPins;
        surface.activity.ioFragment.pinItemsCache = inputPins;

        // Input pins: register address and bit index
        inputPins.add(0, new PinDescriptor(0x0F83, 0));
        // Indices 0-7 are bits 0-7 of 0x0F83, 8-15 are bits 0-7 of 0x0F84, and 16-19 are bits 0-3
        // of 0x0F82.
        inputPins.add(1, new PinDescriptor(0x0F83, 1));
        inputPins.add(2, new PinDescriptor(0x0F83, 2));
        inputPins.add(3, new PinDescriptor(0x0F83, 3));
        inputPins.add(4, new PinDescriptor(0x0F83, 4));
        inputPins.add(5, new PinDescriptor(0x0F83, 5));
        inputPins.add(6, new PinDescriptor(0x0F83, 6));
        inputPins.add(7, new PinDescriptor(0x0F83, 7));
        inputPins.add(8, new PinDescriptor(0x0F84, 0));
        inputPins.add(9, new PinDescriptor(0x0F84, 1));
        inputPins.add(10, new PinDescriptor(0x0F84, 2));
        inputPins.add(11, new PinDescriptor(0x0F84, 3));
        inputPins.add(12, new PinDescriptor(0x0F84, 4));
        inputPins.add(13, new PinDescriptor(0x0F84, 5));
        inputPins.add(14, new PinDescriptor(0x0F84, 6));
        inputPins.add(15, new PinDescriptor(0x0F84, 7));
        inputPins.add(16, new PinDescriptor(0x0F82, 0));
        inputPins.add(17, new PinDescriptor(0x0F82, 1));
        inputPins.add(18, new PinDescriptor(0x0F82, 2));
        inputPins.add(19, new PinDescriptor(0x0F82, 3));

        // Output pins: register address and bit index
        outputPins.add(0, new PinDescriptor(0x0F81, 0));
        // Indices 0-7 are bits 0-7 of 0x0F81, 8-13 are bits 0-5 of 0x0F80, and 14-19 are bits 0-5
        // of 0x0F86.
        outputPins.add(1, new PinDescriptor(0x0F81, 1));
        outputPins.add(2, new PinDescriptor(0x0F81, 2));
        outputPins.add(3, new PinDescriptor(0x0F81, 3));
        outputPins.add(4, new PinDescriptor(0x0F81, 4));
        outputPins.add(5, new PinDescriptor(0x0F81, 5));
        outputPins.add(6, new PinDescriptor(0x0F81, 6));
        outputPins.add(7, new PinDescriptor(0x0F81, 7));
        outputPins.add(8, new PinDescriptor(0x0F80, 0));
        outputPins.add(9, new PinDescriptor(0x0F80, 1));
        outputPins.add(10, new PinDescriptor(0x0F80, 2));
        outputPins.add(11, new PinDescriptor(0x0F80, 3));
        outputPins.add(12, new PinDescriptor(0x0F80, 4));
        outputPins.add(13, new PinDescriptor(0x0F80, 5));
        outputPins.add(14, new PinDescriptor(0x0F86, 0));
        outputPins.add(15, new PinDescriptor(0x0F86, 1));
        outputPins.add(16, new PinDescriptor(0x0F86, 2));
        outputPins.add(17, new PinDescriptor(0x0F86, 3));
        outputPins.add(18, new PinDescriptor(0x0F86, 4));
        outputPins.add(19, new PinDescriptor(0x0F86, 5));


        this.surface = surface;
        this.context = surface.getContext();

        // Must follow the context assignment, because initPaints loads the bitmap through
        // context.getResources().
        initPaints();

        this.touchListener = this;
        this.clickListener = this;

        this.pinListener = this;
        surface.touchBlocks.add(touchListener);
        surface.clickBlocks.add(clickListener);

        // Register this board on the surface.
        surface.arduinoMegaBoard = this;

        // posX and posY are still 0 here; refresh later copies the dragged position into this
        // config.
        boardView = new BlockConfig("ArduinoMegaView", 0, posY, posX, null, null, "null", 0, null, false);

        com.example.fastindustrialdevelopment.SimulationPart.registry.RunState.pendingBlocks.add(boardView);
        com.example.fastindustrialdevelopment.SimulationPart.registry.RunState.components.add(this);

        // Created but not started, so startPinThread's null check passes; after a delete the field
        // is null and startPinThread returns early.
        pinThread = new Thread(this, "Pin thread");

    }

    /**
     * Handles menu results keyed by "action"; for "delete" both threads are stopped before the
     * listeners, registry entries and pin blocks are removed.
     */
    private void handleAction(Bundle state) {
        String action = state.getString("action");
        if (action.equals("delete")) {

            stopCpuThread();
            cpuThread = null;

            stopPinThread();
            pinThread = null;

            Bundle delete = new Bundle();
            delete.putString("action", "delete");

            this.isRunning = false;
            surface.clickBlocks.remove(this.clickListener);
            surface.touchBlocks.remove(this.touchListener);
            com.example.fastindustrialdevelopment.SimulationPart.registry.RunState.components.remove(this.pinListener);
            com.example.fastindustrialdevelopment.SimulationPart.registry.RunState.pendingBlocks.remove(this.boardView);

            // Delete the pin blocks of this board.
            for (OutputPinBlock pinView : surface.getArduinoMegaOutputPinViewInstance()) {
                pinView.delete();
            }
            for (InputPinBlock pinView : surface.getArduinoMegaInputPinViewInstance()) {
                pinView.delete();
            }

            // Clear the board marker when the Arduino Mega is removed.
            surface.arduinoMegaBoard = null;

        } else if (action.equals("manage")) {

        }

    }

    /**
     * Runs on every pass of the pin loop: output blocks push their voltage first, then input
     * blocks refresh theirs.
     */
    private void updatePins() {
        for (OutputPinBlock pinView : surface.getArduinoMegaOutputPinViewInstance()) {
            pinView.sendVoltage();
        }
        for (InputPinBlock pinView : surface.getArduinoMegaInputPinViewInstance()) {
            pinView.updatePinVoltage();
        }
    }

    private void initPaints() {

        strokePaint = new Paint();
        textPaint = new Paint();
        strokePaint.setColor(Color.parseColor("#b9aedd"));
        strokePaint.setAntiAlias(true);
        strokePaint.setStrokeWidth(6);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);

        fillPaint = new Paint();
        fillPaint.setColor(Color.parseColor("#0f7391"));
        fillPaint.setAntiAlias(true);
        fillPaint.setStrokeWidth(6);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setStrokeJoin(Paint.Join.ROUND);
        fillPaint.setStrokeCap(Paint.Cap.ROUND);

        textPaint.setColor(Color.GRAY);
        textPaint.setTextSize(40);
        textPaint.setAntiAlias(true);
        textPaint.setStrokeWidth(12);
        textPaint.setStrokeJoin(Paint.Join.ROUND);

        blackPaint.setColor(Color.BLACK);
        blackPaint.setAntiAlias(true);
        blackPaint.setStrokeWidth(2);
        blackPaint.setStrokeJoin(Paint.Join.ROUND);

        linePaint = new Paint();
        linePaint.setColor(Color.parseColor("#006699"));
        linePaint.setAntiAlias(true);
        linePaint.setStrokeWidth(6);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeJoin(Paint.Join.ROUND);
        linePaint.setStrokeCap(Paint.Cap.ROUND);

        arduinoBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.arduino_mega);
        // With the default 600 x 450 board this gives a 660 x 350 bitmap.
        arduinoBitmap = Bitmap.createScaledBitmap(arduinoBitmap, (int) (boardWidth + 60), (int) (boardHeight - 100), true);

    }

    @Override
    public boolean onTouchIntercept(MotionEvent event) {

        // While a build has succeeded, every touch is consumed without moving the board.
        if (RunFragment.buildSucceeded) return true;

        float x = event.getX();
        float y = event.getY();
        // Hit box in surface units: x spans [boardX+150, boardX+450) and y spans [boardY+150,
        // boardY+375) for the default size, and each edge is scaled by zoom before comparing with
        // the touch point.
        float radius = boardHeight / 2;
        float radius2 = boardWidth / 2f;
        float cx = boardX + radius2 / 2f;
        float cy = boardY + radius2 / 2f;

        if (x >= cx * surface.zoom && x < (cx + radius2) * surface.zoom && y >= cy * surface.zoom && y < (cy + radius) * surface.zoom) {

            surface.panning = true;

            int action = event.getAction();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    // The start position is stored in screen pixels so that raw touch deltas can
                    // be added to it directly.
                    savedPinX = posX * surface.zoom;
                    savedPinY = posY * surface.zoom;
                    touchStartX = event.getRawX();
                    touchStartY = event.getRawY();
                    break;

                case MotionEvent.ACTION_MOVE:
                    // Example at zoom 2 with posX 100: saved 200, a raw move of +40 gives 240, the
                    // increment makes 241, and dividing by zoom sets posX to 120.5.
                    int currentPinX = (int) (savedPinX + event.getRawX() - touchStartX);
                    int currentPinY = (int) (savedPinY + event.getRawY() - touchStartY);

                    currentPinX++;
                    currentPinY++;

                    posX = currentPinX / surface.zoom;
                    posY = currentPinY / surface.zoom;
                    break;

                case MotionEvent.ACTION_UP:
                    break;

                default:
                    // Actions other than down, move and up return false without forwarding the
                    // event to the pin handlers.
                    return false;
            }

            dispatchTouch(event);
            return true;
        }

        // Touches outside the hit box are still reported as handled.
        return true;
    }

    @Override
    public void onRestore(Bundle bundle) {
        handleAction(bundle);
    }

    public List<TouchHandler> getInputPinsCopy() {
        // Dispatch walks a snapshot, so the loop is unaffected if pinViews changes while handlers
        // run.
        return new ArrayList<>(pinViews);
    }

    @Override
    public void onMotion(MotionEvent event) {

        float x = event.getX();
        float y = event.getY();
        float radius = boardHeight / 2;
        float radius2 = boardWidth / 2f;
        float cx = boardX + radius2 / 2f;
        float cy = boardY + radius2 / 2f;

        // Uses the same hit box as onTouchIntercept; a tap inside opens the object menu 100 units
        // below the box's top edge.
        if (x >= cx * surface.zoom && x < (cx + radius2) * surface.zoom && y >= cy * surface.zoom && y < (cy + radius) * surface.zoom) {
            new ObjectMenuDialog(context, surface, cx * surface.zoom, (cy + 100) * surface.zoom, new StateRestorer() {
                @Override
                public void onRestore(Bundle bundle) {
                    // Clears the panning flag that onTouchIntercept set, then applies the chosen
                    // action.
                    surface.panning = false;
                    handleAction(bundle);
                    ScreenOrientationHelper.hideSystemUi(surface.activity);
                }
            });
            surface.tapPending = false;
        }


    }

    @Override
    public void refresh() {

        boardView.setPosX(posX);
        boardView.setPosY(posY);

        // Writes the config back at its own index in the pending list after updating its position.
        int idx = com.example.fastindustrialdevelopment.SimulationPart.registry.RunState.pendingBlocks.indexOf(boardView);
        com.example.fastindustrialdevelopment.SimulationPart.registry.RunState.pendingBlocks.set(idx, boardView);

    }

    public void draw(Canvas canvas) {

        // Runs on every frame; the start and stop calls do nothing more when the threads are
        // already in the requested state.
        if (RunFragment.buildSucceeded) {
            startCpuThread();
            startPinThread();
        } else {
            stopCpuThread();
            stopPinThread();
        }

        // Board origin in surface units, shifted by the surface pan offset; the bitmap is drawn at
        // +10, +90 from it.
        boardX = posX + surface.offsetX;
        boardY = posY + surface.offsetY;

        RectF box = new RectF(boardX + 35, boardY + 90, boardX + boardWidth + 60, boardY + boardHeight - 75);

        canvas.drawBitmap(arduinoBitmap, boardX + 10, boardY + 90, strokePaint);

    }

    public void dispatchTouch(MotionEvent event) {
        for (TouchHandler pinView : getInputPinsCopy()) {
            pinView.handleTouch(event);
        }
    }

    public void startCpuThread() {

        // A finished Thread cannot be restarted, so a new one is built; running is set before
        // start so the new thread sees it.
        if (!cpuThread.isAlive()) {
            cpuThread = new Thread(cpu, "CPU");
            cpu.running = true;
            cpuThread.start();
        }

    }

    public void startPinThread() {
        if (pinThread == null) return;
        if (!pinThread.isAlive()) {
            pinThread = new Thread(this, "Pin thread");
            pinThreadRunning = true;
            pinThread.start();
        }
    }

    /**
     * Clears the run flag, then waits at most about 10 ms for the thread to end; the loop repeats
     * only if join throws, for example on interruption.
     */
    public void stopCpuThread() {

        if (cpuThread == null) return;

        cpu.running = false;
        if (cpuThread.isAlive()) {
            while (true) {
                try {
                    cpuThread.join(10);
                    break;
                } catch (Exception e) {
                }
            }
        }

    }

    /**
     * Same pattern as stopCpuThread, using the volatile flag that run() checks.
     */
    public void stopPinThread() {
        if (pinThread == null) return;
        pinThreadRunning = false;
        if (pinThread.isAlive()) {
            while (true) {
                try {
                    pinThread.join(10);
                    break;
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Body of the pin thread. The outer loop yields while no build has succeeded and resets cpu.pc
     * to 0 before each polling phase. The inner loop updates pins, the clock and timer0 until the
     * build flag drops, returning as soon as pinThreadRunning is cleared. Exceptions from a pass
     * are swallowed so the thread keeps polling.
     */
    @Override
    public void run() {

        while (pinThreadRunning) {
            Thread.yield();
            cpu.pc = 0;
            while (RunFragment.buildSucceeded) {
                try {
                    updatePins();
                    clockTimer.updateClock();
                    clockTimer.tickTimer0();
                    if (!pinThreadRunning) return;
                } catch (Exception e) {
                }
            }
        }

    }

}
