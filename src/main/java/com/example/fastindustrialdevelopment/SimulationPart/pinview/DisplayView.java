/*
 * Draws a simulated display board on a RunSurface and runs a background thread that refreshes the
 * board's input pins while a build has succeeded. The constructor registers the board for touches
 * and taps, publishes it as surface.tft2_4Board, records a BlockConfig in RunState and starts
 * polling. While no build has succeeded, a touch inside the body box drags the board and is passed
 * on to the listeners, so attached pins follow it. A tap in that box opens an ObjectMenuDialog,
 * and a "delete" result stops polling, unregisters the board and deletes its pins.
 */
package com.example.fastindustrialdevelopment.SimulationPart.pinview;

import android.content.Context;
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
import com.example.fastindustrialdevelopment.SimulationPart.registry.RunState;
import com.example.fastindustrialdevelopment.SimulationPart.synoptic.PinDescriptor;
import com.example.fastindustrialdevelopment.SimulationPart.synoptic.TouchHandler;
import com.example.fastindustrialdevelopment.Util.ScreenOrientationHelper;

import app.callbacks.MotionListener;
import app.callbacks.StateRestorer;
import app.callbacks.TouchFilter;

import java.util.ArrayList;
import java.util.List;

/**
 * Extends Thread, but startPolling hands it as the Runnable to a separate thread, so run() holds
 * the polling loop.
 */
public class DisplayView extends Thread implements TouchFilter, MotionListener, StateRestorer, Refreshable {
    private Paint redPaint, blackPaint, greyPaint, darkPaint, lightPaint, labelPaint, bluePaint;
    private Paint outlinePaint = new Paint();
    /**
     * One int word of pin bits, and each InputPinView sets or clears one bit of it.
     */
    public int[] pinStates = new int[1];
    /**
     * Values are unzoomed surface units. The hit box comes from panelWidth and panelHeight, while
     * bodyWidth and bodyHeight only size the inner rectangles.
     */
    private float panelWidth = 190, panelHeight = 265, bodyWidth = 160, bodyHeight = 240;
    /**
     * Set in draw() as position plus surface offset, so touch tests use the origin from the last
     * drawn frame.
     */
    private float panelX, panelY;
    public float posX, posY;
    private float dragStartX, dragStartY;
    private float rawStartX, rawStartY;
    private boolean dragging = false;
    public RunSurface surface;
    public List<PinDescriptor> slots;
    public List<TouchHandler> listeners;
    /**
     * volatile because the UI thread clears it in stopPolling while the pin thread reads it in
     * run().
     */
    private volatile boolean polling;
    private Thread pollThread;
    private BlockConfig pinBlock;
    /**
     * The same object kept under each interface type, so delete removes exactly the references the
     * constructor added.
     */
    public TouchFilter nodeRef;
    private final Refreshable bundleRef;
    public MotionListener listenerRef;
    public Context context;
    public DisplayView(RunSurface surface){
        listeners = new ArrayList<>();
        slots = new ArrayList<>();
        polling = true;
        // Each slot is built with 0 and its index. An InputPinView reads getAddress() and getBit()
        // from the slot at its own list index, so only twenty pins can get a slot.
        for(int i=0; i<20; i++){
            slots.add(i, new PinDescriptor(0, i));
        }
        this.surface = surface;
        context = surface.getContext();
        initPaints();
        nodeRef = this;
        listenerRef = this;
        bundleRef = this;
        surface.touchBlocks.add(nodeRef);
        surface.clickBlocks.add(listenerRef);
        // Must be set before any InputPinView is built, because pins read surface.tft2_4Board in their
        // constructor.
        surface.tft2_4Board = this;
        // posX and posY are still 0 here, and refresh() later writes the current position into
        // this block.
        pinBlock = new BlockConfig("TFT2_4View", 0, posY, posX, null, null, "null", 0, null, false);
        RunState.pendingBlocks.add(pinBlock);
        RunState.components.add(bundleRef);
        // The thread starts at once and spins with yield until RunFragment.buildSucceeded becomes
        // true.
        startPolling();
    }
    /**
     * Expects an "action" string, and a missing key makes equals() throw on null. On "delete" it
     * stops the pin thread before deleting pins, so no refresh pass touches a pin while it is
     * being removed.
     */
    private void handleBundle(Bundle data){
        dragging = false;
        String action = data.getString("action");
        if(action.equals("delete")){
            stopPolling();
            data = new Bundle();
            data.putString("action", "delete");
            surface.clickBlocks.remove(listenerRef);
            surface.touchBlocks.remove(nodeRef);
            RunState.components.remove(bundleRef);
            RunState.pendingBlocks.remove(pinBlock);
            List<InputPinView> pinInputs = surface.getTFT2_4InputPinViewInstance();
            for(InputPinView p : pinInputs){
                p.delete();
            }
            // Cleared last, because each pin's delete() still reads surface.tft2_4Board.listeners.
            surface.tft2_4Board = null;
        }else if(action.equals("manage")){
        }
    }
    private void refreshPins() {
        for(InputPinView pin : surface.getTFT2_4InputPinViewInstance()){
            pin.refreshVoltage();
        }
    }
    private void initPaints() {
        //outerPanel
        redPaint = new Paint();
        redPaint.setColor(Color.parseColor("#e11e58"));
        redPaint.setAntiAlias(true);
        redPaint.setStrokeWidth(6);
        redPaint.setStyle(Paint.Style.FILL);
        redPaint.setStrokeJoin(Paint.Join.ROUND);
        redPaint.setStrokeCap(Paint.Cap.ROUND);
        //Black bottom panel
        blackPaint = new Paint();
        blackPaint.setColor(Color.parseColor("#000000"));
        blackPaint.setAntiAlias(true);
        blackPaint.setStrokeWidth(6);
        blackPaint.setStyle(Paint.Style.FILL);
        blackPaint.setStrokeJoin(Paint.Join.ROUND);
        blackPaint.setStrokeCap(Paint.Cap.ROUND);
        //Grey panel
        greyPaint = new Paint();
        greyPaint.setColor(Color.parseColor("#cccccc"));
        greyPaint.setAntiAlias(true);
        greyPaint.setStrokeWidth(6);
        greyPaint.setStyle(Paint.Style.STROKE);
        greyPaint.setStrokeJoin(Paint.Join.ROUND);
        greyPaint.setStrokeCap(Paint.Cap.ROUND);
        //Display module panel
        darkPaint = new Paint();
        darkPaint.setColor(Color.parseColor("#333333"));
        darkPaint.setAntiAlias(true);
        darkPaint.setStrokeWidth(6);
        darkPaint.setStyle(Paint.Style.FILL);
        darkPaint.setStrokeJoin(Paint.Join.ROUND);
        darkPaint.setStrokeCap(Paint.Cap.ROUND);
        //Top right rect
        lightPaint = new Paint();
        lightPaint.setColor(Color.parseColor(("#aaaaaa")));
        lightPaint.setAntiAlias(true);
        lightPaint.setStrokeWidth(6);
        lightPaint.setStyle(Paint.Style.FILL);
        lightPaint.setStrokeJoin(Paint.Join.ROUND);
        lightPaint.setStrokeCap(Paint.Cap.ROUND);
        //Text
        labelPaint = new Paint();
        labelPaint.setColor(Color.GRAY);
        labelPaint.setTextSize(40);
        labelPaint.setAntiAlias(true);
        labelPaint.setStrokeWidth(12);
        labelPaint.setStrokeJoin(Paint.Join.ROUND);
        //Outline
        outlinePaint.setColor(Color.BLACK);
        outlinePaint.setAntiAlias(true);
        outlinePaint.setStrokeWidth(2);
        outlinePaint.setStrokeJoin(Paint.Join.ROUND);
        //blue
        bluePaint = new Paint();
        bluePaint.setColor(Color.parseColor("#006699"));
        bluePaint.setAntiAlias(true);
        bluePaint.setStrokeWidth(6);
        bluePaint.setStyle(Paint.Style.STROKE);
        bluePaint.setStrokeJoin(Paint.Join.ROUND);
        bluePaint.setStrokeCap(Paint.Cap.ROUND);
    }
    /**
     * Drags only while no build has succeeded. Before zoom, the hit box runs from panelWidth/4 to
     * 3*panelWidth/4 across, and from panelWidth/4 down by panelHeight/2, measured from the panel
     * origin. With the origin at 0,0 that is x 47.5–142.5 and y 47.5–180, then both are multiplied
     * by zoom. Returns true in every path except an unhandled action inside the box.
     */
    @Override
    public boolean onTouchIntercept(MotionEvent event) {
        dragging = false;
        if(!RunFragment.buildSucceeded){
            float touchX = event.getX();
            float touchY = event.getY();
            float bodyRectLeft = panelX+panelWidth/2/2;
            float bodyRectRight = bodyRectLeft+panelWidth/2;
            float bodyRectTop = panelY+panelWidth/2/2;
            float bodyRectBottom = bodyRectTop+panelHeight/2;
            bodyRectLeft *= surface.zoom;
            bodyRectRight *= surface.zoom;
            bodyRectTop *= surface.zoom;
            bodyRectBottom *= surface.zoom;
            if (touchX >= bodyRectLeft && touchX < bodyRectRight &&
                    touchY >= bodyRectTop && touchY < bodyRectBottom) {
                surface.panning = true;
                int action = event.getAction();
                switch(action){
                    case MotionEvent.ACTION_DOWN:
                        // Start position in screen units, so raw pixel deltas can be added to it
                        // directly.
                        dragStartX = posX*surface.zoom;
                        dragStartY = posY*surface.zoom;
                        rawStartX = event.getRawX();
                        rawStartY = event.getRawY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Example: posX 100 at zoom 2 gives dragStartX 200. A raw move of 30 gives
                        // 230, then 231 after the increment, then 115.5 after dividing by zoom.
                        posX = (int)(dragStartX + event.getRawX()-rawStartX);//Absolute position
                        posX++;
                        posX/=surface.zoom;//NonAbsolute position
                        posY = (int)(dragStartY + event.getRawY()-rawStartY);
                        posY++;
                        posY/=surface.zoom;
                        break;
                    case MotionEvent.ACTION_UP:
                        dragging = false;
                        break;
                    default:
                        return false;
                }
                // Pins place themselves from the new posX and posY in handleTouch, so this must
                // come after the position update.
                dispatchTouch(event);
            }
        }
        return true;
    }

    @Override
    public void onRestore(Bundle data) {
        handleBundle(data);
    }

    /**
     * Returns a copy, so dispatchTouch can iterate while pins add or remove themselves.
     */
    public List<TouchHandler> getListeners() {
        return new ArrayList<>(listeners);
    }

    /**
     * A tap is tested against the same body box as a drag, but in any build state. The menu opens
     * at the box's left edge, 100 zoomed units below its top.
     */
    @Override
    public void onMotion(MotionEvent event) {
        float touchX = event.getX();
        float touchY = event.getY();
        float bodyRectLeft = panelX+panelWidth/2/2;
        float bodyRectRight = bodyRectLeft+panelWidth/2;
        float bodyRectTop = panelY+panelWidth/2/2;
        float bodyRectBottom = bodyRectTop+panelHeight/2;
        bodyRectLeft *= surface.zoom;
        bodyRectRight *= surface.zoom;
        bodyRectTop *= surface.zoom;
        bodyRectBottom *= surface.zoom;
        if (touchX >= bodyRectLeft && touchX < bodyRectRight &&
                touchY >= bodyRectTop && touchY < bodyRectBottom) {
            dragging = true;
            new ObjectMenuDialog(context, surface, bodyRectLeft, bodyRectTop+100*surface.zoom, new StateRestorer() {
                @Override
                public void onRestore(Bundle args) {
                    // Runs when the dialog reports back. It ends panning, applies the action and
                    // then hides the system UI again.
                    surface.panning = false;
                    handleBundle(args);
                    ScreenOrientationHelper.hideSystemUi(surface.activity);
                }
            });
            surface.tapPending = false;
        }
    }

    /**
     * Writes the current position back into pendingBlocks at the block's own index. If the block
     * was already removed, indexOf gives -1 and set throws.
     */
    @Override
    public void refresh() {
        pinBlock.setPosX(posX);
        pinBlock.setPosY(posY);
        RunState.pendingBlocks.set(RunState.pendingBlocks.indexOf(pinBlock), pinBlock);
    }
    /**
     * Coordinates are unzoomed. Order matters, because each later rectangle paints over the red
     * outer panel.
     */
    public void draw(Canvas canvas){
        panelX = posX + surface.offsetX;
        panelY = posY + surface.offsetY;
        RectF panelRect = new RectF(panelX + 35, panelY + 90,  panelX + panelWidth + 85, panelY -50 + panelHeight);
        //Outer panel
        canvas.drawRect(panelX, panelY, panelX + panelWidth + 60, panelY+panelHeight+40, redPaint);
        canvas.drawRect(panelX + 25+10, panelY + 25,  panelX + 45+bodyWidth+10, panelY + 55+bodyHeight, blackPaint);
        canvas.drawRect(panelX + 30+10, panelY + 30,  panelX + 40+bodyWidth+10, panelY + 30+bodyHeight+20, greyPaint);
        //display panel
        canvas.drawRect(panelX + 35 + 10, panelY + 35,  panelX + 35+bodyWidth+10, panelY + 35+bodyHeight, darkPaint);
        // lightPaint serves two rectangles, so its colour is reset before each one on every frame.
        lightPaint.setColor(Color.parseColor("#aaaaaa"));
        canvas.drawRect(panelX + 20+panelWidth/2, panelY + 5, panelX + 20+panelWidth/2+35, panelY + 20, lightPaint);
        lightPaint.setColor(Color.parseColor("#ffffff"));
        canvas.drawRect(panelX + 25+panelWidth/2, panelY + 15, panelX + 30+panelWidth/2+20, panelY + 10, lightPaint);
        //text
        labelPaint.setColor(Color.parseColor("#0066aa"));
        labelPaint.setTextSize(12);
        canvas.drawText("ILI 9341\n160*240", panelX, panelY+panelHeight+50, labelPaint);
    }
    public void dispatchTouch(MotionEvent event){
        for(TouchHandler listener : getListeners()){
            listener.handleTouch(event);
        }
    }
    /**
     * Each call creates a new thread, and pollThread keeps only the latest one, so stopPolling
     * must come before a restart.
     */
    public void startPolling(){
        polling = true;
        pollThread = new Thread(this, "Pin thread");
        pollThread.start();
    }
    /**
     * Blocks the caller until run() returns, which happens at most one refreshPins pass after
     * polling is cleared. It returns at once when no thread is held, so a second call does
     * nothing.
     */
    public void stopPolling(){
        if(pollThread==null)
            return;
        polling = false;
        while(true) {
            try {
                // join() returns once the thread has ended. The loop only repeats when join throws.
                pollThread.join();
                break;
            } catch (Exception e) {
            }
        }
        pollThread = null;
    }
    /**
     * The outer loop yields while no build has succeeded, and the inner loop refreshes pins back
     * to back while one has. Exceptions from a pass are dropped, so a failing pin does not end the
     * thread. polling is checked after each pass, so stopPolling can end both loops.
     */
    @Override
    public void run() {
        while(polling){
            Thread.yield();
            while(RunFragment.buildSucceeded){
                try{
                    refreshPins();
                    if(!polling){
                        break;
                    }
                }catch (Exception e){
                }
            }
        }
    }

}
