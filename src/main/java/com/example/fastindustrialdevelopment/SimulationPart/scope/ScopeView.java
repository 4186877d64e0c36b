/*
 * Draws a four-channel scope block on a RunSurface and runs its sampling. In build mode
 * (RunFragment.buildSucceeded) a pin thread keeps calling sampleVoltage on the surface's scope
 * input pins. drawScope plots each 512-sample channel buffer as a trace and turns rising-edge
 * counts into per-channel rates, averaged over 20 frames. Outside build mode, touches drag the
 * block, and a tap opens an object menu whose delete action stops the thread and unregisters the
 * block. Touch hit tests read the left and top fields set by the last drawScope, and refresh
 * copies the position into the saved BlockConfig.
 */
package com.example.fastindustrialdevelopment.SimulationPart.scope;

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
 * startThread does not start this object; it passes it as the Runnable of a new pin thread, so run
 * executes there while drawing and touch handling run on the caller's thread.
 */
public class ScopeView extends Thread implements TouchFilter, MotionListener, StateRestorer, Refreshable
{
    /**
     * Field initializers have already run, so the four arrays exist before going into
     * channelBuffers, and posX and posY are still 0 when the BlockConfig is built. Sampling starts
     * at the end, matching playing's initial true.
     */
    public ScopeView(RunSurface instance)
    {
        channelBuffers.add(0, ch0Samples);
        channelBuffers.add(1, ch1Samples);
        channelBuffers.add(2, ch2Samples);
        channelBuffers.add(3, ch3Samples);

        for(int i = 0 ; i < 20 ; i++)
        {
            inputPins.add(new PinDescriptor(0, i));
        }
        surface = instance;
        context = surface.getContext();
        initPaints();
        callbackTarget = this;
        listenerTarget = this;
        dialogListener = this;
        // The references in callbackTarget and listenerTarget are the ones handleAction later
        // removes, so these registrations must go through those fields.
        surface.touchBlocks.add(callbackTarget);
        surface.clickBlocks.add(listenerTarget);
        surface.scopeBoard = this;
        blockConfig = new BlockConfig("ScopeView", 0, posY, posX, null, null, "null", 0, null, false);
        RunState.pendingBlocks.add(blockConfig);
        RunState.components.add(this);
        startThread();
    }
    /**
     * The bundle must carry an "action" string; without one getString returns null and the equals
     * call throws. On delete the pin thread is stopped first, so no sampleVoltage pass runs while
     * the pins are deleted and scopeBoard is cleared.
     */
    private void handleAction(Bundle bundle)
    {
        selected = false;
        String action = bundle.getString("action");
        if(action.equals("delete"))
        {
            stopThread();
            bundle = new Bundle();
            bundle.putString("action", "delete");

            surface.clickBlocks.remove(listenerTarget);
            surface.touchBlocks.remove(callbackTarget);
            RunState.components.remove(dialogListener);
            RunState.pendingBlocks.remove(blockConfig);
            for(ScopeInputPinView pin : surface.getScopeInputPinViewInstance())
            {
                pin.delete();
            }
            surface.scopeBoard = null;
        }
        else if(action.equals("manage"))
        {
        }
    }
    /**
     * With the <= bound and a step of 50, the offsets are 0, 50, ..., 500: 11 lines each way
     * inside the 512 by 512 plot, none on the far edge.
     */
    private void drawGrid(Canvas canvas)
    {
        for(int row = 0; row <= gridHeight; row += gridStep)
        {
            canvas.drawLine( left + 45, top + 35 + row, left + 45 + gridWidth, top + 35 + row, gridPaint);
        }
        for(int column = 0; column <= gridWidth; column += gridStep)
        {
            canvas.drawLine( left + 45 + column, top + 35, left + 45 + column, top + 35 + gridHeight, gridPaint);
        }
    }
    /**
     * One sampling pass, run on the pin thread over every scope input pin the surface returns.
     */
    private void updatePins()
    {
        for(ScopeInputPinView pin : surface.getScopeInputPinViewInstance())
        {
            pin.sampleVoltage();
        }
    }
    /**
     * gridPaint already exists from its field initializer, so it is only configured here.
     * textPaint's color and size are changed again on every drawScope call.
     */
    private void initPaints()
    {
        bgPaint = new Paint();
        bgPaint.setColor(Color.parseColor("#bbbbbb"));
        bgPaint.setAntiAlias(true);
        bgPaint.setStrokeWidth(6);
        bgPaint.setStyle(Paint.Style.FILL);
        bgPaint.setStrokeJoin(Paint.Join.ROUND);
        bgPaint.setStrokeCap(Paint.Cap.ROUND);

        blackPaint = new Paint();
        blackPaint.setColor(Color.parseColor("#000000"));
        blackPaint.setAntiAlias(true);
        blackPaint.setStrokeWidth(6);
        blackPaint.setStyle(Paint.Style.FILL);
        blackPaint.setStrokeJoin(Paint.Join.ROUND);
        blackPaint.setStrokeCap(Paint.Cap.ROUND);

        borderPaint = new Paint();
        borderPaint.setColor(Color.parseColor("#cccccc"));
        borderPaint.setAntiAlias(true);
        borderPaint.setStrokeWidth(6);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeJoin(Paint.Join.ROUND);
        borderPaint.setStrokeCap(Paint.Cap.ROUND);

        darkPaint = new Paint();
        darkPaint.setColor(Color.parseColor("#333333"));
        darkPaint.setAntiAlias(true);
        darkPaint.setStrokeWidth(6);
        darkPaint.setStyle(Paint.Style.FILL);
        darkPaint.setStrokeJoin(Paint.Join.ROUND);
        darkPaint.setStrokeCap(Paint.Cap.ROUND);

        grayPaint = new Paint();
        grayPaint.setColor(Color.parseColor("#aaaaaa"));
        grayPaint.setAntiAlias(true);
        grayPaint.setStrokeWidth(6);
        grayPaint.setStyle(Paint.Style.FILL);
        grayPaint.setStrokeJoin(Paint.Join.ROUND);
        grayPaint.setStrokeCap(Paint.Cap.ROUND);

        tracePaint = new Paint();
        tracePaint.setColor(Color.parseColor("#e0a9e2"));
        tracePaint.setAntiAlias(true);
        tracePaint.setStrokeWidth(3);
        tracePaint.setStyle(Paint.Style.STROKE);
        tracePaint.setStrokeJoin(Paint.Join.ROUND);
        tracePaint.setStrokeCap(Paint.Cap.ROUND);

        textPaint = new Paint();
        textPaint.setColor(Color.GRAY);
        textPaint.setTextSize(40);
        textPaint.setAntiAlias(true);
        textPaint.setStrokeWidth(12);
        textPaint.setStrokeJoin(Paint.Join.ROUND);

        gridPaint.setColor(Color.parseColor("#aaaaaa"));
        gridPaint.setAntiAlias(true);
        gridPaint.setStrokeWidth(1);
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setStrokeJoin(Paint.Join.ROUND);
        gridPaint.setStrokeCap(Paint.Cap.ROUND);

        selectPaint = new Paint();
        selectPaint.setColor(Color.parseColor("#006699"));
        selectPaint.setAntiAlias(true);
        selectPaint.setStrokeWidth(6);
        selectPaint.setStyle(Paint.Style.STROKE);
        selectPaint.setStrokeJoin(Paint.Join.ROUND);
        selectPaint.setStrokeCap(Paint.Cap.ROUND);
    }
    /**
     * Bounds are the last drawn left and top scaled by surface.zoom. The method returns false only
     * for an action other than down, move or up inside the tested area; every other event,
     * including touches outside it, returns true.
     */
    @Override
    public boolean onTouchIntercept(MotionEvent event)
    {
        selected = false;
        float evX = event.getX();
        float evY = event.getY();

        float left = this.left * surface.zoom;
        float top = this.top * surface.zoom;
        float right = (this.left + width) * surface.zoom;
        float bottom = (this.top + height) * surface.zoom;

        if(RunFragment.buildSucceeded)
        {
            // In build mode only the plot area reacts, and a drag pans the traces instead of
            // moving the block; dispatchTouch is not called in this branch.
            if( evX >= ( this.left + 45) * surface.zoom && evX < (this.left + gridWidth + 45) * surface.zoom)
            {
                if(evY >= ( this.top + 35) * surface.zoom && evY < ( this.top + 35 + gridHeight) * surface.zoom)
                {
                    surface.panning = true;
                    switch(event.getAction())
                    {
                        case MotionEvent.ACTION_DOWN:
                        {
                            dragStartX = (float) offsetX * surface.zoom;
                            dragStartY = (float) offsetY * surface.zoom;
                            touchStartRawX = event.getRawX();
                            touchStartRawY = event.getRawY();
                            break;
                        }
                        case MotionEvent.ACTION_MOVE:
                        {
                            // offsetX stays an int, so the value is truncated after adding one and
                            // dividing by zoom. At zoom 1 from 0, a drag 100 px right gives 101
                            // and shiftOffset -101, which makes the first sample index negative; a
                            // drag 100 px left gives -99 and shiftOffset 99, so a trace runs until
                            // its index reaches 512.
                            offsetX = (int) (dragStartX + event.getRawX() - touchStartRawX);
                            offsetX += 1;
                            offsetX /= surface.zoom;
                            offsetY = (int) ( dragStartY + event.getRawY() - touchStartRawY);
                            offsetY += 1;
                            offsetY /= surface.zoom;
                            shiftOffset = -1 * offsetX;
                            break;
                        }
                        case MotionEvent.ACTION_UP:
                            selected = false;
                            break;
                        default: return false;
                    }
                }
            }
        }
        else if( evX >= left && evX < right)
        {
            if(evY >= top && evY < bottom)
            {
                surface.panning = true;
                switch(event.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                    {
                        // Outside build mode the drag moves the block: the start position is kept
                        // in screen units and raw finger travel is added on move.
                        dragStartX = posX * surface.zoom;
                        dragStartY = posY * surface.zoom;
                        touchStartRawX = event.getRawX();
                        touchStartRawY = event.getRawY();
                        break;
                    }
                    case MotionEvent.ACTION_MOVE:
                    {
                        // Example: posX 100 at zoom 2 gives a start of 200; after 40 px of travel,
                        // (int) 240 plus one is 241, divided by 2 is 120.5.
                        posX = (int) (dragStartX + event.getRawX() - touchStartRawX);
                        posX += 1;
                        posX /= surface.zoom;
                        posY = (int) ( dragStartY + event.getRawY() - touchStartRawY);
                        posY += 1;
                        posY /= surface.zoom;
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    {
                        selected = false;
                        break;
                    }
                    default: return false;
                }
                // Only edit-mode down, move and up events inside the block reach the registered
                // TouchHandlers, after the position update.
                dispatchTouch(event);
            }
        }
        return true;
    }
    @Override
    public void onRestore(Bundle bundle)
    {
        handleAction(bundle);
    }
    /**
     * In build mode the position is ignored and each call toggles playing, stopping or restarting
     * the pin thread so the traces freeze or resume. Otherwise the menu opens only inside a box
     * offset width/4 from left and top: left+155 to left+465 and top+155 to top+430, times zoom.
     */
    @Override
    public void onMotion(MotionEvent event)
    {
        float evX = event.getX();
        float evY = event.getY();

        float left = (this.left + (width / 2) / 2) * surface.zoom;
        float top = (this.top + (width / 2) / 2) * surface.zoom;
        float right = ((width / 2) + (this.left + (width / 2) / 2)) * surface.zoom;
        float bottom = ((height / 2) + (this.top + (width / 2) / 2)) * surface.zoom;

        if(RunFragment.buildSucceeded)
        {
            if(playing)
            {
                playing = false;
                stopThread();
            }
            else
            {
                playing = true;
                startThread();
            }
            return;
        }
        else if( evX >= left && evX < right)
        {
            if(evY >= top && evY < bottom)
            {
                selected = true;
                // The menu is anchored 100 units below the box corner; its callback clears
                // surface.panning, runs handleAction with the result and hides the system UI
                // again.
                new ObjectMenuDialog(context,surface, (this.left + (width / 2) / 2) * surface.zoom, (this.top + (width / 2) / 2 + 100) * surface.zoom, new StateRestorer() {
                    @Override
                    public void onRestore(Bundle bundle)
                    {
                        surface.panning = false;
                        handleAction(bundle);
                        ScreenOrientationHelper.hideSystemUi(surface.activity);
                    }
                });
                surface.tapPending = false;
            }
        }
    }
    /**
     * Writes the same object back at its own index, so it needs blockConfig to still be in
     * pendingBlocks; after a delete, indexOf returns -1 and set throws IndexOutOfBoundsException.
     */
    @Override
    public void refresh()
    {
        blockConfig.setPosX(posX);
        blockConfig.setPosY(posY);
        RunState.pendingBlocks.set(RunState.pendingBlocks.indexOf(blockConfig), blockConfig);
    }
    /**
     * Counts transitions from <= 0 to > 0; arrays shorter than two give 0. This also overwrites
     * timePerSample with timeWindow / sampleCount = 195.3125, so three edges return 585.
     */
    public long countRisingEdges(float[] data)
    {
        timePerSample = (float) timeWindow / sampleCount;

        long edgeCount = 0;
        for(int i = 1; i < data.length; i++)
        {
            if((data[i-1] <= 0) && (data[i] > 0 ))
            {
                edgeCount++;
            }
        }
        return (long) (edgeCount * timePerSample);
    }
    /**
     * Returns a copy, so a handler may add or remove listeners during dispatchTouch without
     * disturbing the loop.
     */
    public List<TouchHandler> getListeners()
    {
        return new ArrayList<TouchHandler>(listeners);
    }
    /**
     * left and top are recomputed here before drawing; touches test against the values of the last
     * draw.
     */
    public void drawScope(android.graphics.Canvas canvas)
    {
        left = posX + surface.offsetX;
        top = posY + surface.offsetY;

        // The body is width+60 by height+50, 680 by 600; the frames surround the plot area at
        // left+45 to left+557 and top+35 to top+547.
        bounds = new RectF(left, top, left + width + 60, top + height + 50);
        canvas.drawRoundRect(bounds, 15, 15, bgPaint);

        canvas.drawRect( left + 35, top + 25, left + 55 + gridWidth, top + 65 + gridHeight, blackPaint);
        canvas.drawRect( left + 40, top + 30, left + 50 + gridWidth, top + 60 + gridHeight, borderPaint);

        if(RunFragment.buildSucceeded)  darkPaint.setColor(Color.parseColor("#111111"));
        else                            darkPaint.setColor(Color.parseColor("#444444"));
        canvas.drawRect( left + 45, top + 35, left + gridWidth + 45, top + 35 + gridHeight, darkPaint);

        if(selected) canvas.drawRoundRect(bounds, 15, 15, selectPaint);
        // The icon is decoded and scaled to 50 by 50 each frame; the pause icon shows while
        // sampling runs.
        if(playing)  canvas.drawBitmap(Bitmap.createScaledBitmap( BitmapFactory.decodeResource(context.getResources(), android.R.drawable.ic_media_pause), 50, 50, true), left + gridWidth + 55, top + gridHeight, darkPaint);
        else         canvas.drawBitmap(Bitmap.createScaledBitmap( BitmapFactory.decodeResource(context.getResources(), android.R.drawable.ic_media_play), 50, 50, true), left + gridWidth + 55, top + gridHeight, darkPaint);

        textPaint.setColor(Color.parseColor("#0066aa"));
        textPaint.setTextSize(15);
        canvas.drawText("Scope", left, top + height + 50, textPaint);
        textPaint.setTextSize(17);
        textPaint.setColor(Color.parseColor("#3355aa"));
        // The rate labels are drawn in both modes but only change in build mode.
        canvas.drawText("Ch0: " + ch0Freq + "Hrz", left + 50, top + 55 + gridHeight, textPaint);
        textPaint.setColor(Color.parseColor("#00ff91"));
        canvas.drawText("Ch1: " + ch1Freq + "Hrz", left + 150, top + 55 + gridHeight, textPaint);
        textPaint.setColor(Color.parseColor("#ffff91"));
        canvas.drawText("Ch2: " + ch2Freq + "Hrz", left + 300, top + 55 + gridHeight, textPaint);
        textPaint.setColor(Color.parseColor("#e0a9e2"));
        canvas.drawText("Ch3: " + ch3Freq + "Hrz", left + 450, top + 55 + gridHeight, textPaint);

        if(RunFragment.buildSucceeded)
        {
            drawGrid(canvas);
            tracePaint.setColor(Color.parseColor("#311c91"));
            // sampleIndex runs 1 to 511, drawing segments from samples 0-1 up to 510-511, so 511
            // segments span the plot. A sample's y is top+35+baseline+value: 0 sits on the middle
            // line and positive values go down the screen.
            for(;;)
            {
                try
                {
                    canvas.drawLine( left + 45 + sampleIndex - 1, top + 35 + ch0Samples[shiftOffset + sampleOffset + sampleIndex - 1] + baseline, left + 45 + sampleIndex, top + 35 + ch0Samples[shiftOffset + sampleOffset + sampleIndex] + baseline, tracePaint);
                }
                catch( Exception exception)
                {
                    shiftOffset = 0;
                    offsetX = 0;
                    sampleOffset = 0;
                    break;
                }
                if(++sampleIndex >=  gridWidth) break;
            }
            ch0Count += countRisingEdges(ch0Samples);
            // Each loop leaves sampleIndex at 511 or where the catch stopped it, so it must be
            // reset before the next channel.
            sampleIndex = 1;

            tracePaint.setColor(Color.parseColor("#00ff91"));
            for(;;)
            {
                try
                {
                    canvas.drawLine( left + 45 + sampleIndex - 1, top + 35 + ch1Samples[shiftOffset + sampleOffset + sampleIndex - 1] + baseline, left + 45 + sampleIndex, top + 35 + ch1Samples[shiftOffset + sampleOffset + sampleIndex] + baseline, tracePaint);
                }
                catch( Exception exception)
                {
                    shiftOffset = 0;
                    offsetX = 0;
                    sampleOffset = 0;
                    break;
                }
                if(++sampleIndex >=  gridWidth) break;
            }
            ch1Count += countRisingEdges(ch1Samples);
            sampleIndex = 1;

            tracePaint.setColor(Color.parseColor("#ffff91"));
            for(;;)
            {
                try
                {
                    canvas.drawLine( left + 45 + sampleIndex - 1, top + 35 + ch2Samples[shiftOffset + sampleOffset + sampleIndex - 1] + baseline, left + 45 + sampleIndex, top + 35 + ch2Samples[shiftOffset + sampleOffset + sampleIndex] + baseline, tracePaint);
                }
                catch( Exception exception)
                {
                    shiftOffset = 0;
                    offsetX = 0;
                    sampleOffset = 0;
                    break;
                }
                if(++sampleIndex >=  gridWidth) break;
            }
            ch2Count += countRisingEdges(ch2Samples);
            sampleIndex = 1;

            tracePaint.setColor(Color.parseColor("#e0a9e2"));
            for(;;)
            {
                try
                {
                    canvas.drawLine( left + 45 + sampleIndex - 1, top + 35 + ch3Samples[shiftOffset + sampleOffset + sampleIndex - 1] + baseline, left + 45 + sampleIndex, top + 35 + ch3Samples[shiftOffset + sampleOffset + sampleIndex] + baseline, tracePaint);
                }
                catch( Exception exception)
                {
                    shiftOffset = 0;
                    offsetX = 0;
                    sampleOffset = 0;
                    break;
                }
                if(++sampleIndex >=  gridWidth) break;
            }
            ch3Count += countRisingEdges(ch3Samples);

            // Every 20 frames each rate becomes the integer mean of its sum. Example: 3 rising
            // edges in every frame add 585 per frame, 11700 over 20 frames, shown as 585Hrz.
            if(++frameCount == 20)
            {
                frameCount = 0;

                ch3Freq = ch3Count / 20;
                ch3Count = 0;
                ch2Freq = ch2Count / 20;
                ch2Count = 0;
                ch1Freq = ch1Count / 20;
                ch1Count = 0;
                ch0Freq = ch0Count / 20;
                ch0Count = 0;
            }
            sampleIndex = 1;
        }
    }
    public void dispatchTouch(MotionEvent event)
    {
        for(TouchHandler handler : getListeners())
        {
            handler.handleTouch(event);
        }
    }
    /**
     * running is set first so a thread started after stopThread doesn't leave its loop at once.
     */
    public void startThread()
    {
        running = true;
        pinThread = new Thread(this, "Pin thread");
        pinThread.start();
    }
    /**
     * Clears the run flag and waits for the pin thread to finish, retrying only if join
     * throws. A null thread makes repeated calls do nothing.
     */
    public void stopThread()
    {
        if(pinThread == null) return;
        running = false;
        while(true)
        {
            try
            {
                pinThread.join();
            }
            catch(Exception e)
            {
                continue;
            }
            pinThread = null;
            return;
        }
    }
    /**
     * While build mode is off the loop only yields and polls; while it is on, pins are sampled
     * back to back and running is checked after each pass, so stopThread's join returns within one
     * pass.
     */
    @Override
    public void run()
    {
        while(running)
        {
            Thread.yield();
            while(RunFragment.buildSucceeded)
            {
                updatePins();
                if(!running) break;
            }
        }
    }
    //ATTRIBUTES
    public RunSurface surface;
    public Context context;
    private Thread pinThread;

    /**
     * Block position before the surface offset is added; refresh saves it.
     */
    public float posX;
    public float posY;
    private float left;
    private float top;
    private float width = 620;
    private float height = 550;
    /**
     * gridWidth and gridHeight must stay declared above sampleCount and baseline, since field
     * initializers run in text order and would otherwise read 0.
     */
    public float gridWidth = 512;
    public float gridHeight = 512;
    private int gridStep = 50;
    /**
     * The constructor fills this with the same four array objects as ch0Samples to ch3Samples,
     * indexed by channel.
     */
    public List<float[]> channelBuffers = new ArrayList<>();
    public final int sampleCount = (int) gridWidth;

    /**
     * One value per plot column; drawScope adds shiftOffset to each column index, so indices must
     * stay in 0 to 511.
     */
    public float[] ch0Samples = new float[sampleCount];
    public float[] ch1Samples = new float[sampleCount];
    public float[] ch2Samples = new float[sampleCount];
    public float[] ch3Samples = new float[sampleCount];

    /**
     * Divided by sampleCount it gives timePerSample, 100000 / 512 = 195.3125, the factor applied
     * to edge counts.
     */
    private long timeWindow = 100000;
    private float timePerSample = timeWindow / gridWidth;
    /**
     * Sums of scaled edge counts in the current 20-frame block; the Freq fields hold the last
     * averages shown in the labels.
     */
    private long ch0Count = 0;
    private long ch1Count = 0;
    private long ch2Count = 0;
    private long ch3Count = 0;

    private long ch0Freq = 0;
    private long ch1Freq = 0;
    private long ch2Freq = 0;
    private long ch3Freq = 0;

    private Paint bgPaint;
    private Paint blackPaint;
    private Paint borderPaint;
    private Paint darkPaint;
    private Paint grayPaint;
    private Paint tracePaint;
    private Paint textPaint;
    private Paint gridPaint = new Paint();

    private float touchStartRawX;
    private float touchStartRawY;

    /**
     * Offset of the zero line, half of gridHeight: 256.
     */
    private float baseline = gridHeight / 2f;
    private float dragStartX;
    private float dragStartY;

    private boolean selected = false;
    private RectF bounds;
    private Paint selectPaint;

    public List<PinDescriptor> inputPins = new ArrayList<>();
    public List<TouchHandler> listeners = new ArrayList<>();

    public TouchFilter callbackTarget;
    public MotionListener listenerTarget;

    /**
     * Written by startThread and stopThread on the caller's side and read by the pin thread;
     * volatile makes the stop visible to run.
     */
    private volatile boolean running = true;

    private int sampleIndex = 1;
    private int sampleOffset = 0;
    /**
     * Starts true to match the thread started in the constructor; onMotion flips it together with
     * stopping or starting the thread.
     */
    private boolean playing = true;
    /**
     * Minus offsetX after a pan drag; added to every sample index in drawScope.
     */
    private int shiftOffset = 0;
    private int offsetX;
    private int offsetY;

    /**
     * Frames drawn since the last rate update, 0 to 19.
     */
    private int frameCount = 0;
    /**
     * This object as Refreshable, kept so delete removes the same reference from
     * RunState.components.
     */
    private final Refreshable dialogListener;
    private BlockConfig blockConfig;
}
