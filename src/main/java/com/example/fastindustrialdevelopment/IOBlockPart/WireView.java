/*
 * Draws and edits a five-segment orthogonal wire on a BaseSurface, running from an origin point
 * down, across, vertically and across again to an anchor point. The constructor registers the wire
 * with the surface's wire and touch/click listener lists and mirrors its geometry into a
 * BlockConfig held in the static BlockStore lists; refresh later copies edited geometry back into
 * that config. Touch events reach onTouchIntercept, which hit-tests the three middle segments in
 * screen space and drags them by changing their span offsets. onMotion, showActionDialog and
 * toggleOnTap clear drag state, open the wire's menu dialog or flip the arrow direction.
 */
package com.example.fastindustrialdevelopment.IOBlockPart;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.view.MotionEvent;

import com.example.fastindustrialdevelopment.IOBlockPart.DialogView.ObjectMenuDialog;
import com.example.fastindustrialdevelopment.IOBlockPart.block.BlockConfig;
import com.example.fastindustrialdevelopment.IOBlockPart.block.BlockStore;
import com.example.fastindustrialdevelopment.IOBlockPart.block.Refreshable;
import com.example.fastindustrialdevelopment.SimulationPart.RunFragment;
import com.example.fastindustrialdevelopment.Util.ScreenOrientationHelper;
import com.grafcetstudio.R;

import app.callbacks.MotionListener;
import app.callbacks.StateRestorer;
import app.callbacks.TouchFilter;

import java.util.List;

/**
 * Acts as its own touch filter, click listener and refreshable, so the surface calls straight back
 * into this object.
 */
public final class WireView implements TouchFilter, MotionListener, Refreshable{

    private Context context;
    //Main Surface
    private BaseSurface surface;
    // Base
    public float originX;
    public float originY;


    // Anchor
    public float anchorX;
    public float anchorY;


    // Motion
    public boolean enabled = false;
    public int index = 0;
    public boolean active;
    public boolean selected;
    public boolean locked = false;
    public boolean disabled = false;

    /**
     * Drag flags for the lower horizontal (W), upper horizontal (V) and middle vertical (U); all
     * are cleared on ACTION_UP, onMotion, a dialog Cancel and showActionDialog.
     */
    private boolean draggingW;
    private boolean draggingV;
    private boolean draggingU;

    /**
     * spanU is the x offset of the middle vertical from originX, spanV the y offset of the upper
     * horizontal from anchorY, spanW the y offset of the lower horizontal from originY; model
     * units, possibly negative.
     */
    public float spanU = 0;
    public float spanV = 0;
    public float spanW = 0;

    public boolean hovered = false;
    public boolean reversed;

    /**
     * Captured on ACTION_DOWN in screen units: dragStart* is the span times zoomScale, dragTouch*
     * the snapped pointer coordinate; the W drag reuses the V pair.
     */
    private float dragTouchU;
    private float dragStartV;
    private float dragTouchV;
    private float dragStartU;


    private Paint paint;
    private Paint selectionPaint;
    private Intent resultIntent = new Intent();
    // Touch and
    // Event Listeners
    public TouchFilter touchHandler;
    public MotionListener clickHandler;
    // Views
    public final Refreshable listener = this;

    // Model
    public BlockConfig wireModel;

    /**
     * Arguments map in order to originX, originY, anchorX, anchorY, spanU, spanV, spanW.
     */
    public WireView(final BaseSurface surf, float sw, float yBump1, float xBump1, float yBump2,
                    float vLength, float pLength, float gLength) {
        context      = surf.getContext();

        originX        = sw;
        originY        = yBump1;
        anchorX        = xBump1;
        anchorY        = yBump2;
        spanU       = vLength;
        spanV      = pLength;
        spanW      = gLength;

        surface = surf;
        initPaints();

        // Handlers
        touchHandler = this;
        clickHandler = this;

        // Added before the BlockConfig is built so that indexOf below yields this wire's position
        // in surface.wires.
        surface.wires.add(this);
        //Select Wire
        WireConnectionHandler.selectedPin = this;

        surface.onTouchBlockListeners.add(this.touchHandler);
        surface.onClickBlockListeners.add(this.clickHandler);
        wireModel = new BlockConfig(
                "WireView",
                surf.wires.indexOf(this),
                0,
                originX,
                originY,
                anchorX,
                anchorY,
                vLength,
                pLength,
                gLength
        );

        //Add block item config.
        BlockStore.items.add(wireModel);

        // BlockStore.blocks holds the view and BlockStore.items its config; refresh needs
        // wireModel to stay in items.
        BlockStore.blocks.add(this);

        // A new wire starts drawn in the accent colour.
        this.hovered = true;

    }

    /**
     * wireMode is switched off for every result; "delete" asks the surface to remove this wire,
     * "Cancel" clears drag and highlight state, and any other action string changes nothing
     * further.
     */
    private void handleDialogAction( Bundle resBundle ) {
        surface.wireMode = false;
        String response = resBundle.getString("action");
        if (response.equals("delete")) {
            surface.deleteWire( this );
        }
        else if ( response.equals("Cancel") ) {
            draggingU = false;
            draggingV = false;
            draggingW = false;
            this.hovered = false;
            this.active = false;
        }
    }


    /**
     * The head's tip is at (tipX, tipY) and it points along the line from (sx, sy). Each side is
     * 40 px, 22.5° either side of the line. For a line pointing straight down, the corners land
     * at about (tipX ∓ 15.3, tipY − 37.0).
     */
    private void drawArrow(Paint paint, Canvas canvas, float sx, float sy, float tipX, float tipY) {

        int aLen = 40;
        double angleWidth = 45;
        // The full 45° opening in radians, about 0.785; halving it below gives each side's offset
        // from the line.
        double aWidth = (float) (angleWidth * Math.PI / 180.0);
        // atan2 of tip minus start gives the line direction; each side point is the tip minus 40
        // px along a direction rotated by half the opening, which puts both corners behind the
        // tip.
        float angle = (float) Math.atan2((tipY - sy), (tipX - sx));

        Path arrowHead = new Path();
        arrowHead.setFillType(Path.FillType.EVEN_ODD);
        arrowHead.moveTo(tipX, tipY);
        arrowHead.lineTo((float)(tipX-aLen*Math.cos(angle - aWidth / 2.0)), (float)(tipY-aLen*Math.sin(angle-aWidth/2.0)));
        arrowHead.lineTo((float)(tipX-aLen*Math.cos(angle + aWidth / 2.0)), (float)(tipY-aLen*Math.sin(angle+aWidth/2.0)));
        arrowHead.close();

        Paint aPaint = new Paint();
        aPaint.setColor(Color.BLACK);

        // The head matches the wire's highlight: accent colour while hovered or active, black
        // otherwise.
        aPaint.setColor(this.hovered || active ? context.getResources().getColor(R.color.colorAccent) : Color.BLACK);
        canvas.drawPath(arrowHead, aPaint);
    }
    // Anchor point
    private boolean isTouchOnHandle( MotionEvent myEvent ) {
        if ( !disabled && ! locked) {
            float xPointerOnScreen = myEvent.getX();
            float yPointerOnScreen = myEvent.getY();
            float offs = 30;
            //Horizontal
            float xHorizontalStart = (originX + spanU + surface.offsetX) * surface.zoomScale;
            float yHorizontal = (anchorY + spanV + surface.offsetY) * surface.zoomScale;
            float xHorizontalEnd = (anchorX + surface.offsetX) * surface.zoomScale;
            //Lower horizontal
            float xLowerStart = (originX + spanU + surface.offsetX) * surface.zoomScale;
            float yLower = (originY + spanW + surface.offsetY) * surface.zoomScale;
            float xLowerEnd = (originX + surface.offsetX) * surface.zoomScale;
            //Vertical
            float xVertical = (originX + spanU + surface.offsetX) * surface.zoomScale;
            float yVerticalStart = (originY + spanW + surface.offsetY) * surface.zoomScale;
            float yVerticalEnd = (anchorY + surface.offsetY + spanV) * surface.zoomScale;

            //Horizontal
            if ( xHorizontalStart >= xHorizontalEnd) {
                float temp = xHorizontalEnd;
                xHorizontalEnd = xHorizontalStart;
                xHorizontalStart = temp;
            }
            //Lower horizontal
            if ( xLowerStart >= xLowerEnd) {
                float temp = xLowerEnd;
                xLowerEnd = xLowerStart;
                xLowerStart = temp;
            }
            //Vertical
            if ( yVerticalStart >= yVerticalEnd) {
                float temp = yVerticalStart;
                yVerticalStart = yVerticalEnd;
                yVerticalEnd = temp;
            }

            //Vertical
            if (xPointerOnScreen >= xVertical - offs && xPointerOnScreen < xVertical + offs
                    && yPointerOnScreen >= yVerticalStart && yPointerOnScreen < yVerticalEnd) {
                return true;
            }

            //Horizontal
            if ( xPointerOnScreen >= xHorizontalStart && xPointerOnScreen <  xHorizontalEnd
                    && yPointerOnScreen >= yHorizontal - offs && yPointerOnScreen < yHorizontal + offs ) {
                return true;
            }
            //Lower horizontal
            if (xPointerOnScreen >= xLowerStart && xPointerOnScreen < xLowerEnd
                    && yPointerOnScreen >= yLower - offs && yPointerOnScreen < yLower + offs) {
                return true;
            }
        }
        return false;
    }


    /**
     * Square box test, not a circle: both coordinates must differ by less than 50. Origin (0,0)
     * with (49,-49) is near; with (50,0) it is not.
     */
    private boolean isNear( final float orx, final float ory, final float desx, final float desy ) {
        int radius = 50;
        if ( desx > orx - radius && desx < orx + radius
                && desy > ory - radius && desy < ory + radius ) {
            return true;
        }
        return false;
    }

    // Initialization methods
    private void initPaints() {
        // Wire stroke: 6 px, round joins and caps; draw resets its colour each frame.
        paint  = new Paint();
        paint.setColor(Color.BLACK);
        paint.setAntiAlias(true);
        paint.setStrokeWidth(6);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);

        //selectionPaint
        selectionPaint  = new Paint();
        selectionPaint.setColor(Color.BLACK);
        selectionPaint.setAntiAlias(true);
        selectionPaint.setStrokeWidth(3);
        selectionPaint.setStyle(Paint.Style.STROKE);
        selectionPaint.setStrokeJoin(Paint.Join.ROUND);
        selectionPaint.setStrokeCap(Paint.Cap.ROUND);
        selectionPaint.setAlpha(180);
    }

    // Reverse
    private void toggleReversed() {
        reversed = reversed ? false : true;
    }


    /**
     * Runs only while the wire is neither disabled nor locked and RunFragment.buildSucceeded is
     * false, yet returns true for every event.
     */
    @Override
    public boolean onTouchIntercept( MotionEvent me ) {
        if ( !this.disabled && !this.locked && !RunFragment.buildSucceeded ) {
            float xPointTouchX = me.getX();
            float yPointTouchY = me.getY();
            float offs = 30;

            //Horizontal
            float xHorizontalStart = (originX + spanU + surface.offsetX) * surface.zoomScale;
            float yHorizontal = (anchorY + spanV + surface.offsetY) * surface.zoomScale;
            float xHorizontalEnd = (anchorX + surface.offsetX) * surface.zoomScale;
            //Lower horizontal
            float xLowerStart = (originX + spanU + surface.offsetX) * surface.zoomScale;
            float yLower = (originY + spanW + surface.offsetY) * surface.zoomScale;
            float xLowerEnd = (originX + surface.offsetX) * surface.zoomScale;
            //Vertical
            float xVertical = (originX + spanU + surface.offsetX) * surface.zoomScale;
            float yVerticalStart = (originY + spanW + surface.offsetY) * surface.zoomScale;
            float yVerticalEnd = (anchorY + surface.offsetY + spanV) * surface.zoomScale;


            //Horizontal
            if ( xHorizontalStart >= xHorizontalEnd) {
                float temp = xHorizontalEnd;
                xHorizontalEnd = xHorizontalStart;
                xHorizontalStart = temp;
            }
            //Lower horizontal
            if ( xLowerStart >= xLowerEnd) {
                float temp = xLowerEnd;
                xLowerEnd = xLowerStart;
                xLowerStart = temp;
            }
            //Vertical
            if ( yVerticalStart >= yVerticalEnd) {
                float temp = yVerticalStart;
                yVerticalStart = yVerticalEnd;
                yVerticalEnd = temp;
            }

            //Vertical
            if (xPointTouchX >= xVertical - offs && xPointTouchX < xVertical + offs
                    && yPointTouchY >= yVerticalStart && yPointTouchY < yVerticalEnd && !draggingU
                    && !draggingV && !draggingW) {

                // surface.blockDragged is raised on each branch that starts or continues a drag.
                surface.blockDragged = true;
                draggingU = true;

                if (me.getAction() == MotionEvent.ACTION_DOWN) {
                    dragStartU = spanU * surface.zoomScale;
                    dragTouchU = surface.snapX(me);
                }

            } else if (!draggingU) {
                //Horizontal
                if (xPointTouchX >= xHorizontalStart && xPointTouchX < xHorizontalEnd
                        && yPointTouchY >= yHorizontal - offs && yPointTouchY < yHorizontal + offs && !draggingV) {

                    surface.blockDragged = true;
                    draggingV = true;
                    if (me.getAction() == MotionEvent.ACTION_DOWN) {
                        dragStartV = spanV * surface.zoomScale;
                        dragTouchV = surface.snapY(me);
                    }

                } else {
                    if (draggingV) {

                        surface.blockDragged = true;

                        float snapA1Y = surface.snapY(me);
                        // New span = span at touch-down (screen units) + snapped pointer movement,
                        // truncated to a whole number, then divided by zoomScale. With zoomScale 2
                        // and spanV 10, dragStartV is 20; touch-down at 100 and pointer at 140
                        // give 60, so spanV becomes 30.
                        spanV = dragStartV + snapA1Y - dragTouchV;
                        spanV = (int) spanV;
                        spanV /= surface.zoomScale;

                        // ACTION_UP ends every drag so the next touch hit-tests afresh.
                        if (me.getAction() == MotionEvent.ACTION_UP) {
                            draggingU = false;
                            draggingV = false;
                            draggingW = false;
                        }
                    //Lower horizontal
                    } else if (xPointTouchX >= xLowerStart && xPointTouchX < xLowerEnd
                            && yPointTouchY >= yLower - offs && yPointTouchY < yLower + offs && !draggingW) {

                        surface.blockDragged = true;
                        draggingW = true;
                        // Shares the vertical drag state with the horizontal handle
                        if (me.getAction() == MotionEvent.ACTION_DOWN) {
                            dragStartV = spanW * surface.zoomScale;
                            dragTouchV = surface.snapY(me);
                        }
                    } else {
                        if (draggingW) {

                            surface.blockDragged = true;

                            float snapDrawG0 = surface.snapY(me);
                            // Same delta formula as spanV, applied to spanW from the shared V
                            // start values.
                            spanW = dragStartV + snapDrawG0 - dragTouchV;
                            spanW = (int) spanW;
                            spanW /= surface.zoomScale;

                            if (me.getAction() == MotionEvent.ACTION_UP) {
                                draggingU = false;
                                draggingV = false;
                                draggingW = false;
                            }
                        }
                    }
                }
            } else {
                surface.blockDragged = true;
                float snapV0X = surface.snapX(me);
                spanU = dragStartU + snapV0X - dragTouchU;
                spanU = (int) spanU;
                spanU /= surface.zoomScale;

                if (me.getAction() == MotionEvent.ACTION_UP) {
                    draggingU = draggingV = draggingW = false;
                }
            }


            // active, used by draw and drawArrow for the accent colour, follows the U and V drag
            // flags.
            active = draggingU | draggingV;

        }
        return true;
    }

    /**
     * Clears the hover highlight and selection marker; drag flags are left as they are.
     */
    public void resetSelection() {
        hovered = false;
        selected = false;
    }

    /**
     * On a click event, clears drag, hover and active state, but only while buildSucceeded is
     * false.
     */
    @Override
    public void onMotion( MotionEvent me ) {
        if ( !RunFragment.buildSucceeded ) {
            draggingU = draggingV = draggingW = false;
            this.hovered = false;
            this.active = false;
        }
    }

    /**
     * Copies geometry, the reversed flag and list index into wireModel, then writes it back at its
     * own position in BlockStore.items; if wireModel were no longer there, indexOf would give -1
     * and a standard List.set would throw.
     */
    @Override
    public void refresh() {
        wireModel.setPosX( originX );
        wireModel.setPosY( originY );
        wireModel.adjustPosX( anchorX );
        wireModel.adjustPosY( anchorY );
        wireModel.setBottomInset( spanU );
        wireModel.setPadding( spanV );
        wireModel.setMargin( spanW );
        wireModel.setSealed( reversed );
        // The index is read from surface.wires at each refresh, so it follows the wire's current
        // position in that list.
        wireModel.reserveSlot( surface.wires.indexOf(this) );
        wireModel.ignoreSlot( surface.wires.indexOf(this) );
        List<BlockConfig> items = BlockStore.items;
        items.set( items.indexOf(wireModel), wireModel );
    }

    public Intent getResultIntent() {
        return this.resultIntent;
    }

    /**
     * Drag and highlight state are cleared first; the menu opens at the touch point only when the
     * touch is on an editable segment, after which surface.tapHandled is reset.
     */
    public void showActionDialog(MotionEvent  me) {
        draggingU = draggingV = draggingW = false;
        this.hovered = false;
        this.active = false;
        if (isTouchOnHandle(me)) {
            new ObjectMenuDialog(
                    context,
                    surface,
                    me.getX(), me.getY(),
                    new StateRestorer() {
                        // When the dialog returns: releases surface.blockDragged, applies the
                        // chosen action, then hides the system UI again.
                        @Override
                        public void onRestore(Bundle resBundle) {
                            surface.blockDragged = false;
                            handleDialogAction(resBundle);
                            ScreenOrientationHelper.hideSystemUi(surface.mainActivity);
                        }
                    }
            );

            surface.tapHandled = false;
        }
    }

    /**
     * Draws in model units plus surface offset without the zoomScale factor the hit tests use.
     * Segments: anchor to the upper horizontal at anchorY+spanV, across to the middle vertical at
     * originX+spanU, down to the lower horizontal at originY+spanW, back to the origin.
     */
    public void draw( Canvas canvas ) {
        paint.setColor(this.hovered || active ? context.getResources().getColor(R.color.colorAccent) : Color.BLACK);
        //Вертикаль 1 нижня
        canvas.drawLine(anchorX + surface.offsetX, anchorY + spanV + surface.offsetY, anchorX + surface.offsetX, anchorY + surface.offsetY, paint);
        //Горизонталь
        canvas.drawLine(originX + spanU + surface.offsetX, anchorY + spanV + surface.offsetY, anchorX + surface.offsetX, anchorY + spanV + surface.offsetY, paint);
        //Вертикаль 2 вгорі правий
        canvas.drawLine(originX + spanU + surface.offsetX, anchorY + spanV + surface.offsetY, originX + spanU + surface.offsetX, originY + spanW + surface.offsetY, paint);

        //Вертикаль 3 ліва
        canvas.drawLine(originX + surface.offsetX, originY + surface.offsetY, originX + surface.offsetX, originY + spanW + surface.offsetY, paint);
        //Горизонталь 2
        canvas.drawLine(originX + surface.offsetX, originY + spanW + surface.offsetY, originX + spanU + surface.offsetX, originY + spanW + surface.offsetY, paint);

        // Reversed wires get an arrowhead on the middle vertical, from the lower horizontal toward
        // y = spanV + midpoint of originY and anchorY. With originY 100, anchorY 300, spanV 0 and
        // spanW 20, it runs from y 120 to a tip at 200, plus offsetY.
        if (reversed == true) {
            drawArrow(paint, canvas, originX + spanU + surface.offsetX, originY + spanW + surface.offsetY, originX + spanU + surface.offsetX, spanV + (anchorY + originY) / 2.0F + surface.offsetY);
        }

        // A 100×100 scaled bitmap centred on the origin, shown when setAnchor marked the anchor
        // near the origin and the wire is not hovered, disabled, locked or in surface selection
        // mode.
        if(selected && !this.hovered && !this.disabled && !this.locked && !surface.selectionMode) {
            int outWidth = 100;
            int outHeight = 100;
            Bitmap backgroundBlue = BitmapFactory.decodeResource(context.getResources(), R.drawable.selec_cicle2);
            final Bitmap backBlueSelect = Bitmap.createScaledBitmap(backgroundBlue, outWidth, outHeight, true);
            canvas.drawBitmap(backBlueSelect,  originX - outWidth / 2 + surface.offsetX, originY - outHeight / 2 + surface.offsetY, selectionPaint);
        }
    }

    /**
     * Flips arrow direction when a tap lands on an editable segment while buildSucceeded is false;
     * refresh stores the flag through setSealed.
     */
    public void toggleOnTap(MotionEvent  me) {
        if ( !RunFragment.buildSucceeded ) {
            if ( isTouchOnHandle(me) ) {
                toggleReversed();
            }
        }
    }

    /**
     * Moving the anchor also recomputes selected: true when the new anchor falls inside isNear's
     * 50-unit box around the origin.
     */
    public void setAnchor(float x, float y) {
        anchorX = x;
        anchorY = y;

        this.selected = isNear( originX, originY, anchorX, anchorY );
    }


    /**
     * Unlike setAnchor, leaves selected unchanged.
     */
    public void setOrigin(float x, float y) {
        originX = x;
        originY = y;
    }


    public void setResultIntent( Intent in ) {
        resultIntent = in;
    }
}
