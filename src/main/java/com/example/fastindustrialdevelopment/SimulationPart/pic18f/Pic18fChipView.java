/*
 * Renders a simulated microcontroller chip on the run surface and drives its simulation. The
 * constructor creates a PicCpu and a RealTimeClock and shares the CPU memory and two pin-to-memory
 * tables with the IO fragment. It then registers with the surface and RunState and creates 20
 * output and 20 input pin views. Each draw() starts or stops the CPU thread and the pin thread
 * according to RunFragment.buildSucceeded. The pin thread, which is this object's own run(),
 * refreshes every pin view and ticks the clock. Touches drag the chip, and a tap opens a menu
 * whose delete action tears all of this down.
 */
package com.example.fastindustrialdevelopment.SimulationPart.pic18f;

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
import com.example.fastindustrialdevelopment.SimulationPart.cpu.PicCpu;
import com.example.fastindustrialdevelopment.SimulationPart.registry.RunState;
import com.example.fastindustrialdevelopment.SimulationPart.synoptic.PinDescriptor;
import com.example.fastindustrialdevelopment.SimulationPart.synoptic.TouchHandler;
import com.example.fastindustrialdevelopment.Util.ScreenOrientationHelper;
import com.grafcetstudio.R;

import app.callbacks.MotionListener;
import app.callbacks.StateRestorer;
import app.callbacks.TouchFilter;

import java.util.ArrayList;
import java.util.List;

public class Pic18fChipView extends Thread implements TouchFilter, MotionListener, StateRestorer, Refreshable {

    /**
     * Static flag, set true by the constructor and false by the delete action.
     */
    public static boolean running;

    public final PicCpu cpu;
    private final RealTimeClock clock;
    /**
     * Replaced by a fresh Thread on every restart, because a finished Thread cannot be started
     * again.
     */
    private Thread cpuThread;

    public TouchFilter selfTouchListener;
    public MotionListener selfDrawListener;
    private final Refreshable actionListener;
    private boolean selected = false;

    private final Paint gridPaint = new Paint();
    private Paint strokePaint, fillPaint, labelPaint, selectPaint;

    private float originX, originY;
    private float touchDownX, touchDownY;
    private RectF bounds;
    private Bitmap logoBitmap;

    private BlockConfig ioBlock;
    public float posX;
    public float posY;
    private float screenX, screenY;
    //PIC18F4550 chip size
    private float chipWidth = 600;
    /**
     * The hit box in onTouchIntercept and onMotion and the drawn body are derived from these two
     * sizes.
     */
    private float chipHeight = 450;

    public Context context;
    public RunSurface surface;

    public List<PinDescriptor> portPins = new ArrayList<>();
    public List<PinDescriptor> pinItems = new ArrayList<>();
    /**
     * Volatile because the UI thread writes it in startPinThread and stopPinThread while the pin
     * thread reads it in its loops.
     */
    private volatile boolean pinLoopRunning = true;
    public List<TouchHandler> touchHandlers;
    private List<PicOutputPin> pic18FOutputPinsView = new ArrayList<>();
    private List<PicInputPin> pic18FInputPinsView = new ArrayList<>();
    private Thread pinThread;


    public Pic18fChipView(RunSurface surface) {
        //Initialize touch handler for Pic18fChipView
        this.touchHandlers = new ArrayList<>();
        //new thread Activate
        cpu = new PicCpu(surface.activity.ioFragment.surface);
        // Must follow the cpu assignment, because the RealTimeClock constructor writes into
        // owner.cpu.memory.
        clock = new RealTimeClock(this);
        cpu.running = true;
        cpuThread = new Thread(cpu, "CPU");
        //Association of cpu pinBits with codeSurface pinBits
        surface.activity.ioFragment.pinBits = cpu.memory;
        surface.activity.ioFragment.pinItems = pinItems;
        surface.activity.ioFragment.pinItemsCache = portPins;

        //Conversion (Memory Index/Pin Number) = (blockIndex_Pic18fChip / pinNumber_Pic18fChip)
        portPins.add(0, new PinDescriptor(0xf83, 0));
        portPins.add(1, new PinDescriptor(0xf83, 1));
        portPins.add(2, new PinDescriptor(0xf83, 2));
        portPins.add(3, new PinDescriptor(0xf83, 3));
        portPins.add(4, new PinDescriptor(0xf83, 4));
        portPins.add(5, new PinDescriptor(0xf83, 5));
        portPins.add(6, new PinDescriptor(0xf83, 6));
        portPins.add(7, new PinDescriptor(0xf83, 7));

        portPins.add(8,  new PinDescriptor(0xf84, 0));
        portPins.add(9,  new PinDescriptor(0xf84, 1));
        portPins.add(10, new PinDescriptor(0xf84, 2));
        portPins.add(11, new PinDescriptor(0xf84, 3));
        portPins.add(12, new PinDescriptor(0xf84, 4));
        portPins.add(13, new PinDescriptor(0xf84, 5));
        portPins.add(14, new PinDescriptor(0xf84, 6));
        portPins.add(15, new PinDescriptor(0xf84, 7));

        portPins.add(16, new PinDescriptor(0xf82, 0));
        portPins.add(17, new PinDescriptor(0xf82, 1));
        portPins.add(18, new PinDescriptor(0xf82, 2));
        portPins.add(19, new PinDescriptor(0xf82, 3));

        pinItems.add(0, new PinDescriptor(0xf81, 0));
        pinItems.add(1, new PinDescriptor(0xf81, 1));
        pinItems.add(2, new PinDescriptor(0xf81, 2));
        pinItems.add(3, new PinDescriptor(0xf81, 3));
        pinItems.add(4, new PinDescriptor(0xf81, 4));
        pinItems.add(5, new PinDescriptor(0xf81, 5));
        pinItems.add(6, new PinDescriptor(0xf81, 6));
        pinItems.add(7, new PinDescriptor(0xf81, 7));

        pinItems.add(8,  new PinDescriptor(0xf80, 0));
        pinItems.add(9,  new PinDescriptor(0xf80, 1));
        pinItems.add(10, new PinDescriptor(0xf80, 2));
        pinItems.add(11, new PinDescriptor(0xf80, 3));
        pinItems.add(12, new PinDescriptor(0xf80, 4));
        pinItems.add(13, new PinDescriptor(0xf80, 5));

        pinItems.add(14, new PinDescriptor(0xf86, 0));
        pinItems.add(15, new PinDescriptor(0xf86, 1));
        pinItems.add(16, new PinDescriptor(0xf86, 2));
        pinItems.add(17, new PinDescriptor(0xf86, 3));
        pinItems.add(18, new PinDescriptor(0xf86, 4));
        pinItems.add(19, new PinDescriptor(0xf86, 5));

        this.surface = surface;
        this.context = surface.getContext();

        // Must come after context is set, because initPaints loads the logo through
        // context.getResources().
        initPaints();
        selfDrawListener = this;
        selfTouchListener = this;
        this.actionListener = this;
        this.surface.touchBlocks.add(selfTouchListener);
        this.surface.clickBlocks.add(selfDrawListener);
        this.surface.pic18fBoard = this;

        //Initialize block config associated with the PIC18F view
        ioBlock = new BlockConfig("PIC18FView", 0, this.posY, this.posX, null, null, "null", 0, null, false);

        running = true;
        RunState.pendingBlocks.add(ioBlock);
        RunState.components.add(this.actionListener);

        //Initialize each PIC18F Output pin N°20 and Input pin N°20
        pic18FOutputPinsView = new ArrayList<>();
        pic18FInputPinsView = new ArrayList<>();

        float initX = 0;
        // Pin i sits at x = 42 + 30·i for outputs at y 65 and at x = 39 + 30·i for inputs at y
        // 380, so pin 19 lands at x 612 and 609. The instances are not kept in the local lists;
        // refreshPins and delete reach them through the surface's getters.
        for (int i = 0; i < 20; i++) {
            new PicOutputPin(surface, 42 + initX, 65);
            new PicInputPin(surface, 39 + initX, 380);
            initX = initX + 30;
        }

        // Created but not started; draw() starts it through startPinThread once a build has
        // succeeded.
        pinThread = new Thread(this, "Pin thread");
    }

    /**
     * Clears the selection outline for any action; only "delete" does further work.
     */
    private void handleAction(Bundle bundle) {
        selected = false;
        String action = bundle.getString("action");
        switch (action) {
            case "manage":
                break;
            case "delete":
                //Stop CPU(PicCpu) thread
                stopCpuThread();
                cpuThread = null;
                stopPinThread();
                pinThread = null;
                Bundle b = new Bundle();
                b.putString("action", "delete");
                running = false;
                surface.clickBlocks.remove(selfDrawListener);
                surface.touchBlocks.remove(selfTouchListener);
                RunState.components.remove(this.actionListener);
                RunState.pendingBlocks.remove(this.ioBlock);

                List<PicOutputPin> pinList = surface.getPIC18FOutputPinViewInstance();
                for (PicOutputPin pin : pinList) {
                    pin.delete();
                }
                List<PicInputPin> pinIn = surface.getPIC18FInputPinViewInstance();
                for (PicInputPin pin : pinIn) {
                    pin.delete();
                }
                surface.pic18fBoard = null;

                break;
            default:
                break;
        }
    }

    /**
     * Runs on the pin thread, once per pass of the inner loop in run(), and updates every output
     * and every input pin view from the surface.
     */
    private void refreshPins() {
        List<PicOutputPin> pinList = surface.getPIC18FOutputPinViewInstance();
        for (PicOutputPin pin : pinList) {
            pin.updateVoltageState();
        }
        List<PicInputPin> pinIn = surface.getPIC18FInputPinViewInstance();
        for (PicInputPin pin : pinIn) {
            pin.updateVoltageState();
        }
    }


    private void initPaints() {
        strokePaint = new Paint();
        strokePaint.setColor(Color.parseColor("#b9aedd"));
        strokePaint.setAntiAlias(true);
        strokePaint.setStrokeWidth(6);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);

        fillPaint = new Paint();
        fillPaint.setColor(Color.parseColor("#b9aedd"));
        fillPaint.setAntiAlias(true);
        fillPaint.setStrokeWidth(6);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setStrokeJoin(Paint.Join.ROUND);
        fillPaint.setStrokeCap(Paint.Cap.ROUND);

        labelPaint = new Paint();
        labelPaint.setColor(Color.parseColor("#0066aa"));
        labelPaint.setTextSize(30);
        labelPaint.setAntiAlias(true);
        labelPaint.setStrokeWidth(2);
        labelPaint.setStrokeJoin(Paint.Join.ROUND);

        gridPaint.setColor(Color.BLACK);
        gridPaint.setAntiAlias(true);
        gridPaint.setStrokeWidth(2);
        gridPaint.setStrokeJoin(Paint.Join.ROUND);

        selectPaint = new Paint();
        selectPaint.setColor(Color.parseColor("#006699"));
        selectPaint.setAntiAlias(true);
        selectPaint.setStrokeWidth(6);
        selectPaint.setStyle(Paint.Style.STROKE);
        selectPaint.setStrokeJoin(Paint.Join.ROUND);
        selectPaint.setStrokeCap(Paint.Cap.ROUND);

        // The logo is scaled to 204×50; draw() centres it with the 102 offset, which is half of
        // that width.
        logoBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.microchip_logo);
        logoBitmap = Bitmap.createScaledBitmap(logoBitmap, 204, 50, true);
    }

    @Override
    public boolean onTouchIntercept(MotionEvent motionEvent) {
        selected = false;

        // While a build is running the chip cannot be dragged, so the event is accepted without
        // any hit test.
        if (RunFragment.buildSucceeded) {
            return true;
        }

        //Touch event around PIC18F4550 Chip, impact on all Send/Recv pins
        float x = motionEvent.getX();
        float y = motionEvent.getY();
        float innerW = (chipWidth / 2);
        float innerH = (chipHeight / 2);
        // The hit box starts chipWidth/4 = 150 units right of and below the chip origin and spans
        // 300×225. With screenX 100 and zoom 1, x must fall in [250, 550). Both edges are scaled
        // by zoom, because event coordinates are in screen pixels.
        float currentX = (this.screenX + (chipWidth / 2) / 2) * 1;
        float currentY = (this.screenY + (chipWidth / 2) / 2) * 1;

        if (x < currentX * surface.zoom
                || x >= (currentX + innerW) * surface.zoom
                || y < currentY * surface.zoom
                || y >= (currentY + innerH) * surface.zoom) {
            return true;
        }
        surface.panning = true;
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Stores the start position in screen pixels and the raw touch point, so each MOVE
                // can add the finger's total travel to that start.
                originX = posX * surface.zoom;
                originY = posY * surface.zoom;
                touchDownX = motionEvent.getRawX();
                touchDownY = motionEvent.getRawY();
                break;

            case MotionEvent.ACTION_MOVE:
                // The new position is the start plus the raw delta, truncated to int, plus 1, then
                // divided by zoom back into model units. For example, at zoom 2 with posX 100 and
                // a 40 px move, (int)(200 + 40) + 1 = 241, giving 120.5.
                posX = (int) (originX + motionEvent.getRawX() - touchDownX) + 1;
                posX = posX / surface.zoom;
                posY = (int) (originY + motionEvent.getRawY() - touchDownY) + 1;
                posY = posY / surface.zoom;
                break;

            case MotionEvent.ACTION_UP:
                selected = false;
                break;

            default:
                // Actions other than DOWN, MOVE and UP are not forwarded to the touch handlers.
                return false;
        }

        dispatchTouch(motionEvent);

        return true;
    }

    @Override
    public void onRestore(Bundle bundle) {
        handleAction(bundle);
    }


    /**
     * Dispatch iterates over this copy, so a handler may add or remove handlers without disturbing
     * the loop.
     */
    public List<TouchHandler> getTouchHandlers() {
        return new ArrayList<>(touchHandlers);
    }

    @Override
    public void onMotion(MotionEvent motionEvent) {
        // Uses the same hit box as onTouchIntercept; taps outside it leave the selection and the
        // menu untouched.
        float x = motionEvent.getX();
        float y = motionEvent.getY();
        float innerW = (chipWidth / 2);
        float innerH = (chipHeight / 2);
        float currentX = (this.screenX + (chipWidth / 2) / 2) * 1;
        float currentY = (this.screenY + (chipWidth / 2) / 2) * 1;

        if (x < currentX * this.surface.zoom
                || x >= (currentX + innerW) * this.surface.zoom
                || y < currentY * this.surface.zoom
                || y >= (currentY + innerH) * this.surface.zoom) {
            return;
        }
        selected = true;

        // The menu is placed at the hit box's left edge, 100 units below its top, in screen
        // pixels. Its callback re-enables panning, applies the chosen action and hides the system
        // UI again.
        new ObjectMenuDialog(context,
                surface,
                currentX * this.surface.zoom,
                (currentY + 100) * this.surface.zoom,
                new StateRestorer() {
                    @Override
                    public void onRestore(Bundle bundle) {
                        surface.panning = false;
                        handleAction(bundle);
                        ScreenOrientationHelper.hideSystemUi(surface.activity);
                    }
                });
        surface.tapPending = false;
    }

    @Override
    public void refresh() {
        ioBlock.setPosX(posX);
        ioBlock.setPosY(posY);
        int index = RunState.pendingBlocks.indexOf(ioBlock);
        RunState.pendingBlocks.set(index, ioBlock);
    }

    public void draw(Canvas canvas) {

        // Runs on every frame. The start methods do nothing while their thread is alive, so
        // repeated calls do not spawn extra threads.
        if (RunFragment.buildSucceeded)
        {
            startCpuThread();
            startPinThread();
        }
        else
        {
            stopCpuThread();
            stopPinThread();
        }

        // The model position plus the surface pan offset gives the screen origin used for all
        // drawing below.
        this.screenX = this.posX + surface.offsetX;
        this.screenY = this.posY + surface.offsetY;

        // With screenX = screenY = 0, the body spans (35, 90) to (660, 375), a rectangle of
        // 625×285.
        this.bounds = new RectF(
                screenX + 35,
                screenY + 90,
                screenX + chipWidth + 60,
                screenY - 75 + chipHeight);
        canvas.drawRoundRect(bounds, 10, 10, fillPaint);

        // The logo's left edge is at screenX + 300 − 102 + 50 = screenX + 248, and its top is at
        // screenY + 175.
        canvas.drawBitmap(logoBitmap,
                screenX + (chipWidth / 2) - 102 + 50,
                screenY + (chipHeight / 2) - 50,
                strokePaint);

        if (selected) {
            // Redraws the outline of the same rectangle with selectPaint, on top of the filled
            // body, while the chip is selected.
            this.bounds = new RectF(
                    screenX + 35,
                    screenY + 90,
                    screenX + chipWidth + 60,
                    screenY - 75 + chipHeight);
            canvas.drawRoundRect(bounds, 10, 10, selectPaint);
        }

        // Resets the label colour on every draw, which overrides the colour set in initPaints.
        labelPaint.setColor(Color.GRAY);
        canvas.drawText("PIC18F4550-I/P(e3)",
                screenX + (chipWidth / 2) - 52,
                screenY + (chipHeight / 2) - 55,
                labelPaint);
    }

    public void dispatchTouch(MotionEvent event) {
        List<TouchHandler> copy = getTouchHandlers();
        for (TouchHandler t : copy) {
            t.handleTouch(event);
        }
    }

    /**
     * The running flag is set before start() so the new CPU loop sees it as true from its first
     * check.
     */
    public void startCpuThread() {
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
            pinLoopRunning = true;
            pinThread.start();
        }
    }

    /**
     * Clears the flag and then waits at most 10 ms for the thread to end. The loop repeats the
     * wait only if join throws; otherwise it breaks after one wait, whether or not the thread has
     * finished.
     */
    public void stopCpuThread() {
        if (cpuThread == null) return;
        cpu.running = false;
        if (cpuThread.isAlive()) {
            while (true) {
                try {
                    cpuThread.join(10);
                    break;
                } catch (Exception ignored) {
                }
            }
        }
    }

    public void stopPinThread() {
        if (pinThread == null) {
            return;
        }
        // Ends both loops of run() on their next check of pinLoopRunning.
        pinLoopRunning = false;
        if (pinThread.isAlive()) {
            while (true) {
                try {
                    pinThread.join(10);
                    break;
                } catch (Exception ignored) {
                }
            }
        }
    }

    @Override
    public void run() {
        // While the build flag is false, this outer loop spins with yield and keeps cpu.pc at 0,
        // so the program counter starts from zero once a build succeeds.
        while (pinLoopRunning) {
            Thread.yield();
            cpu.pc = 0;
            // Runs with no sleep between passes. An exception from one pass is swallowed so the
            // loop keeps sampling.
            while (RunFragment.buildSucceeded) {
                try {
                    // !! High Sampling rate !! //
                    refreshPins();
                    clock.tick();
                    if (!pinLoopRunning) break;
                } catch (Exception ignored) {
                }
            }
        }
    }

}
