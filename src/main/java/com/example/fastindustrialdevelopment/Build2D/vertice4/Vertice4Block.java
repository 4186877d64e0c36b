/*
 * A block drawn as a rounded rectangle on a Build2DSurface that the user can move and resize. The
 * constructor adds it to the surface's touch, click and vertex lists, and adds a BlockConfig model
 * and the block itself to the static BlockRegistry lists. An onRestore call with "delete" removes
 * all of those entries. draw stores the screen left and top, and the zoomed hit tests in
 * onTouchIntercept and onMotion use those values. refresh copies position and size back into the
 * model so the registry can serialize them.
 */
package com.example.fastindustrialdevelopment.Build2D.vertice4;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.MotionEvent;

import com.example.fastindustrialdevelopment.Build2D.Build2DFragment;
import com.example.fastindustrialdevelopment.Build2D.Build2DSurface;
import com.example.fastindustrialdevelopment.Build2D.workspace.BlockRegistry;
import com.example.fastindustrialdevelopment.IOBlockPart.DialogView.BlockToolbar;
import com.example.fastindustrialdevelopment.IOBlockPart.block.BlockConfig;
import com.example.fastindustrialdevelopment.IOBlockPart.block.Refreshable;

import app.callbacks.MotionListener;
import app.callbacks.StateRestorer;
import app.callbacks.TouchFilter;

///Ce bloc dessine le graphisme d'un vertice

public class Vertice4Block extends Thread implements TouchFilter, MotionListener, StateRestorer, Refreshable
{
    public Build2DSurface surface;
    /**
     * The block holds these references to itself so that onRestore removes the same objects it
     * registered.
     */
    public TouchFilter self;
    public MotionListener selfCallback;
    private final Refreshable selfListener;
    /**
     * Model stored in BlockRegistry.blocks; refresh copies this block's state into it.
     */
    private BlockConfig model;

    public float width = 300, height = 300,positionY,positionX; // place de ce controle sur le surface graphique

    private Paint borderPaint, fillPaint, handlePaint;
    private Paint strokePaint;
    /**
     * touchStart holds raw screen coordinates at ACTION_DOWN; dragStart holds the base value that
     * the drag delta is added to.
     */
    private float top,left,touchStartX,touchStartY,dragStartX,dragStartY;
    /**
     * Running drag offsets for the bottom edge (rightDragOffset) and the right edge
     * (rightDragBase). They are never reset, so each new gesture continues from the last offset.
     */
    private int rightDragOffset = 0,rightDragBase=0;
    private Paint textPaint;
    private RectF bounds;
    /**
     * Half-width of the touch band around the bottom and right edges, and the thickness of the
     * drawn handle; it is not scaled by zoom.
     */
    private float handleSize=50;
    /**
     * Set on ACTION_MOVE and cleared by draw, so a handle shows only in frames that follow a
     * resize move.
     */
    private boolean resizeRight,resizeBottom;
    private Thread animationThread;
    /**
     * Set by onMotion; cleared by every onTouchIntercept and onRestore.
     */
    private boolean selected=false;
    private Paint selectPaint;

    public Vertice4Block(final Build2DSurface sfce)
    {
        // strokePaint is created here because initPaints configures it without creating it.
        strokePaint = new Paint();
        surface = sfce;
        surface.getContext();
        initPaints();
        this.self=this;
        this.selfCallback=this;
        this.selfListener=Vertice4Block.this;

        this.surface.touchBlocks.add(this);
        this.surface.clickBlocks.add(this.selfCallback);
        // The block is added to vertices before the model is built, so indexOf returns its index.
        // positionX and positionY are still 0, so the model gets real coordinates only when
        // refresh runs.
        this.surface.vertices.add(this);

        model = new BlockConfig("Vertice4View",this.surface.vertices.indexOf(this),positionY,positionX,width,height);

        BlockRegistry.blocks.add(model);
        BlockRegistry.listeners.add(this.selfListener);
        // The started thread runs this object's empty run method.
        startThread();
    }

    private void initPaints()
    {
        borderPaint = new Paint();
        borderPaint.setColor(Color.parseColor("#b9aedd"));
        borderPaint.setAntiAlias(true);
        borderPaint.setStrokeWidth(6);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeJoin(Paint.Join.ROUND);
        borderPaint.setStrokeCap(Paint.Cap.ROUND);

        fillPaint = new Paint();
        fillPaint.setColor(Color.parseColor("#999999"));
        fillPaint.setAntiAlias(true);
        fillPaint.setStrokeWidth(6);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setStrokeJoin(Paint.Join.ROUND);
        fillPaint.setStrokeCap(Paint.Cap.ROUND);

        handlePaint = new Paint();
        handlePaint.setColor(Color.parseColor("#446699"));
        handlePaint.setAntiAlias(true);
        handlePaint.setStrokeWidth(6);
        handlePaint.setStyle(Paint.Style.FILL);
        handlePaint.setStrokeJoin(Paint.Join.ROUND);
        handlePaint.setStrokeCap(Paint.Cap.ROUND);

        textPaint = new Paint();
        textPaint.setColor(Color.GRAY);
        textPaint.setTextSize(40);
        textPaint.setAntiAlias(true);
        textPaint.setStrokeWidth(12);
        textPaint.setStrokeJoin(Paint.Join.ROUND);


        strokePaint.setColor(Color.BLACK);
        strokePaint.setAntiAlias(true);
        strokePaint.setStrokeWidth(2);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);

        selectPaint = new Paint();
        selectPaint.setColor(Color.parseColor("#006699"));
        selectPaint.setAntiAlias(true);
        selectPaint.setStrokeWidth(6);
        selectPaint.setStyle(Paint.Style.STROKE);
        selectPaint.setStrokeJoin(Paint.Join.ROUND);
        selectPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void draw(Canvas canvas)
    {
        // Rectangle encadrant
        left = this.positionX+this.surface.offsetX;
        // Left and top are screen positions, the block position plus the surface offset. The hit
        // tests in onTouchIntercept and onMotion use the values from the last drawn frame.
        top = this.positionY+this.surface.offsetY;
        // bounds is reassigned by each drawRoundRect, so after draw it holds the last rectangle
        // painted.
        canvas.drawRoundRect(bounds = new RectF(left,top, left + this.width, top +this.height), 10, 10, this.fillPaint);

        if (selected)
        {
            canvas.drawRoundRect(bounds = new RectF(left,top, left + this.width, top +this.height), 10, 10, selectPaint);
        }

        // With the default size, the right handle spans from left+250 to left+300.
        if (resizeRight) {
            canvas.drawRoundRect(bounds = new RectF(left + this.width-handleSize,top, left + this.width, top +this.height), 10, 10, this.handlePaint);
            resizeRight = false;
        }
        if (resizeBottom) {
            canvas.drawRoundRect(bounds = new RectF(left,top+this.height-handleSize, left + this.width, top +this.height), 10, 10, this.handlePaint);
            resizeBottom = false;
        }
    }

    /**
     * Touches are handled only while Build2DFragment.surfaceRunning is false. The bottom band is
     * tested first, then the right band, then the body. Because the bottom band overlaps the body,
     * a touch near the bottom edge resizes instead of moving. Example: left=100, top=100, size 300
     * and zoom 2 give x from 200 to 800 and a bottom band with y from 750 up to 850.
     */
    @Override
    public boolean onTouchIntercept(MotionEvent v)
    {


        selected = false;
        if (!Build2DFragment.surfaceRunning)
        {

            float x = v.getX();
            float y = v.getY();

            float min = left * surface.zoom;
            float max = (left + this.width) * surface.zoom;
            float t = top * surface.zoom;
            float b = (top + this.height) * surface.zoom;

            // Poignée du bas : redimensionne la hauteur
            if ((x >= min) && (
                    (x < max ) && ( y >=b-handleSize )&& ( y <b+handleSize ) ))
            {
                surface.moving = true;

                switch (v.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                        // The drag starts from the accumulated offset, not from the height.
                        dragStartY = rightDragOffset;
                        touchStartY = v.getRawY();
                        break;
                    case MotionEvent.ACTION_UP:
                        selected = false;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        resizeBottom = true;
                        // With rightDragOffset=0, a touch down at rawY=500 and a move to 540 give
                        // bottomOffset 41, so the height goes from 300 to 341. A further move to
                        // 560 gives 61 and a height of 361.
                        int bottomOffset = (int) (dragStartY + v.getRawY() - touchStartY) + 1;
                        // Math.abs keeps the height positive when the drag crosses the top: 300
                        // plus a delta of -350 gives 50.
                        this.height = Math.abs(this.height + (bottomOffset - rightDragOffset));
                        rightDragOffset = bottomOffset;
                        break;
                    default:
                        // Other actions, such as ACTION_CANCEL, return false instead of being
                        // consumed.
                        return false;
                }
            }
            // Poignée de droite : redimensionne la largeur
            else if ((x >= max - this.handleSize) && (x < max + this.handleSize)
                    && (y >= t) && (y < b))
            {
                surface.moving = true;

                switch (v.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                        dragStartX = rightDragBase;
                        touchStartX = v.getRawX();
                        break;
                    case MotionEvent.ACTION_UP:
                        selected = false;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        resizeRight = true;
                        // The width follows the same delta arithmetic as the height, using
                        // rightDragBase.
                        int rightOffset = (int) (dragStartX + v.getRawX() - touchStartX) + 1;
                        this.width = Math.abs(this.width + (rightOffset - rightDragBase));
                        rightDragBase = rightOffset;
                        break;
                    default:
                        return false;
                }
            }
            // Corps du bloc : déplacement
            else if ((x >= min) && (x < max) &&
                    (y >= t) && (y < b))
            {
                surface.moving = true;

                switch (v.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                        this.dragStartX = this.positionX;
                        this.dragStartY = this.positionY;
                        this.touchStartX = v.getRawX();
                        this.touchStartY = v.getRawY();
                        break;
                    case MotionEvent.ACTION_UP:
                        selected = false;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // The raw screen delta is added to the position without dividing by zoom.
                        // The int cast truncates and the +1 shifts the result by one.
                        this.positionX = (int) (this.dragStartX + v.getRawX() - this.touchStartX) + 1;
                        this.positionY = (int) (this.dragStartY + v.getRawY() - this.touchStartY) + 1;
                        break;
                    default:
                        return false;
                }
            }
        }
        // This is also reached when the surface is running or when the touch misses every region.
        return true;
    }

    @Override
    public void onRestore(Bundle data)
    {
        selected = false;
        String action = data.getString("action");
        // Only "delete" does anything. It stops the thread and then removes every registration the
        // constructor made; "manage" is a no-op.
        if(action.equals("delete"))
        {
            stopThread();
            Bundle dta = new Bundle();
            dta.putString("action", "delete");
            this.surface.clickBlocks.remove(this.selfCallback);
            this.surface.touchBlocks.remove(this.self);
            BlockRegistry.listeners.remove(this.selfListener);
            BlockRegistry.blocks.remove(this.model);
            this.surface.vertices.remove(this);
        }
        else if(action.equals("manage"))
        {

        }
    }

    public void startThread()
    {
        // This object is passed as the Runnable for a new thread.
        animationThread = new Thread(this,"thread");
        animationThread.start();
    }

    @Override
    public void run()
    {

    }

    @Override
    public void onMotion(MotionEvent ev)
    {
        float x = ev.getX();
        float y = ev.getY();
        float min = left;
        float max = (left + this.width) * surface.zoom;
        float t = top;
        float b = (top + this.height) * surface.zoom;
        // Same zoomed hit test as the block body in onTouchIntercept.
        if ((x >= min * surface.zoom) && (x < max) &&
                (y >= t * surface.zoom) && (y < b))
        {
            this.selected = true;
            // The toolbar is placed at the unzoomed screen left/top, and the surface then routes
            // touches to the toolbar's listener.
            surface.dialog = new BlockToolbar(this, surface, left,top);
            surface.touchTarget = surface.dialog.touchListener;
            surface.tapConsumed = false;
        }
    }

    @Override
    public void refresh()
    {
        // Width is stored as weight and height as threshold. WorkspaceLoader.applyBlocks reads
        // them back the same way.
        this.model.setPosX(this.positionX);
        this.model.setPosY(this.positionY);
        this.model.setWeight(this.width);
        this.model.setThreshold(this.height);
        // The model must still be in BlockRegistry.blocks; otherwise indexOf returns -1 and set
        // throws.
        int pos = BlockRegistry.blocks.indexOf(this.model);
        BlockRegistry.blocks.set(pos,this.model);
    }


    /**
     * Calling this when no thread exists does nothing. Each join waits at most 1 ms, and the loop
     * repeats only when join throws, so it can return while the thread is still alive. The
     * reference is then cleared.
     */
    public void stopThread()
    {
        if(animationThread == null) return;
        boolean retry = true;
        while (retry) {
            try {
                animationThread.join(1);
                retry = false;
            } catch (Exception e) {
            }
        }
        animationThread = null;
    }
}
