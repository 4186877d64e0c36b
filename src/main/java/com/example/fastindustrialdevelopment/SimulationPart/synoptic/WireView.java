/*
 * Represents one wire on the run surface as a five-segment right-angled path from a start point to
 * an end point. Three values shape the path: offsetX, offsetY and length. While no build has
 * succeeded, onTouchIntercept lets the user drag the middle vertical segment or either horizontal
 * segment; movingX, movingTop and movingBottom remember which one is held between events. A tap
 * that hits the wire opens an object menu whose result can delete it. draw recolours the wire by
 * mode and, after a build, by the voltage in its data Bundle, while refresh copies the geometry
 * into the BlockConfig model kept in RunState.pendingBlocks.
 */
package com.example.fastindustrialdevelopment.SimulationPart.synoptic;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.MotionEvent;

import com.example.fastindustrialdevelopment.IOBlockPart.DialogView.ObjectMenuDialog;
import com.example.fastindustrialdevelopment.IOBlockPart.block.BlockConfig;
import com.example.fastindustrialdevelopment.IOBlockPart.block.Refreshable;
import com.example.fastindustrialdevelopment.SimulationPart.ConnectionHandler;
import com.example.fastindustrialdevelopment.SimulationPart.RunFragment;
import com.example.fastindustrialdevelopment.SimulationPart.RunSurface;
import com.example.fastindustrialdevelopment.SimulationPart.registry.RunState;
import com.example.fastindustrialdevelopment.Util.AppMenuDialog;
import com.example.fastindustrialdevelopment.Util.ScreenOrientationHelper;
import com.grafcetstudio.R;

import app.callbacks.MotionListener;
import app.callbacks.StateRestorer;
import app.callbacks.TouchFilter;

/**
 * Handles wires between components from circuit
 * <p>
 * draw ---- draw wire from circuit
 * drawWire ---- draw the segments of the wire
 */

public final class WireView implements app.callbacks.TouchFilter, MotionListener, Refreshable {
    /**
     * offsetX is the horizontal distance from startX to the middle vertical segment, offsetY the
     * vertical distance from endY to the upper horizontal segment, and length the vertical
     * distance from startY to the lower horizontal segment, all in unzoomed surface units.
     */
    public float offsetX = 0, offsetY = 0, length = 0;
    public float startX, startY, endX, endY;
    /**
     * Terminal codes read by syncEndpoints: 1 picks a component's (maxX, minY) corner and 2 its
     * (maxXAlt, maxY) corner; any other value leaves the point where it is.
     */
    public int startSide = 0, endSide = 0;
    /**
     * Filled by attachTerminal; endpoints are re-synced only once both are set.
     */
    public CircuitComponent startTerminal = null, endTerminal = null;
    /**
     * Half-width of each grab band in screen pixels, recomputed as 30 times zoom on every hit
     * test.
     */
    public float handleSize;
    public MotionListener touchHandler;
    public TouchFilter wireHandler;
    //  model class for storing the data
    public BlockConfig model;
    public boolean active;
    private Context context;
    private Bundle data = new Bundle();
    /**
     * Keeps track of the movement of handlers
     */
    private boolean movingX, movingTop, movingBottom;
    /**
     * Raw finger position at ACTION_DOWN, paired below with the dragged value scaled to screen
     * pixels at that moment; a drag adds the raw displacement to that scaled value.
     */
    private float touchOriginX, touchOriginY;
    private float dragOriginX, dragOriginY;
    private final RunSurface surface;
    private Paint paint;
    public final Refreshable self = this;

    /**
     * Class constructor
     */

    public WireView(RunSurface surface, float tempStartX, float tempStartY, float tempEndX, float tempEndY, float offsetX, float offsetY, float margin) {
        // The wire registers itself as both touch filter and motion listener on the surface,
        // becomes ConnectionHandler's wireManager, and adds its model to RunState. It is appended
        // to assetWires before the model is built, so the model's index is this wire's position,
        // the last in the list.
        context = surface.getContext();

        startX = tempStartX;
        startY = tempStartY;
        endX = tempEndX;
        endY = tempEndY;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        length = margin;
        this.surface = surface;
        initPaint();

        wireHandler = this;
        touchHandler = this;

        surface.assetWires.add(this);
        ConnectionHandler.wireManager = this;

        surface.touchBlocks.add(wireHandler);
        surface.clickBlocks.add(touchHandler);
        model = new BlockConfig("AssetWireView", surface.assetWires.indexOf(this), 0, startX, startY, endX, endY, offsetX, offsetY, margin);
        RunState.pendingBlocks.add(model);
        RunState.components.add(this);
        active = true;
    }

    /**
     * Called from the object menu's callback with its result Bundle; "delete" removes this wire
     * from the surface, "Cancel" clears the drag flags and the highlight, and any other action
     * only releases touchBusy.
     */
    private void handleDialogAction(Bundle bundle) {
        surface.touchBusy = false;
        String type = bundle.getString("action");
        if (type.equals("delete")) {
            surface.removeAssetWire(this);
        } else if (type.equals("Cancel")) {
            movingX = false;
            movingTop = false;
            movingBottom = false;
            active = false;
        }
    }

    private void drawWire(Canvas canvas) {
        // Syncing first makes the segments below use the current corners of moved components.
        syncEndpoints();
        // Segments in order: vertical from endY+offsetY to the end point, the upper horizontal at
        // endY+offsetY out to endX, the middle vertical at startX+offsetX, the vertical from the
        // start point to startY+length, and the lower horizontal joining it to the middle
        // vertical.
        canvas.drawLine(endX + surface.offsetX, offsetY + endY + surface.offsetY, endX + surface.offsetX, endY + surface.offsetY, paint);
        canvas.drawLine(offsetX + startX + surface.offsetX, offsetY + endY + surface.offsetY, endX + surface.offsetX, offsetY + endY + surface.offsetY, paint);
        canvas.drawLine(offsetX + startX + surface.offsetX, offsetY + endY + surface.offsetY, offsetX + startX + surface.offsetX, length + startY + surface.offsetY, paint);
        canvas.drawLine(startX + surface.offsetX, startY + surface.offsetY, startX + surface.offsetX, length + startY + surface.offsetY, paint);
        canvas.drawLine(startX + surface.offsetX, length + startY + surface.offsetY, offsetX + startX + surface.offsetX, length + startY + surface.offsetY, paint);
    }

    /**
     * Runs on every draw; nothing happens until both terminals are attached.
     */
    private void syncEndpoints() {
        if (startTerminal == null || endTerminal == null) {
            return;
        }
        if (startSide == 2) {
            setStart(startTerminal.maxXAlt, startTerminal.maxY);
        } else if (startSide == 1) {
            setStart(startTerminal.maxX, startTerminal.minY);
        }
        if (endSide == 2) {
            setEnd(endTerminal.maxXAlt, endTerminal.maxY);
        } else if (endSide == 1) {
            setEnd(endTerminal.maxX, endTerminal.minY);
        }
    }

    /**
     * Uses the same three bands as onTouchIntercept, in screen pixels: surface offset added, then
     * multiplied by zoom. Example: startX 100, offsetX 50, surface.offsetX 0, zoom 2 puts the
     * middle band at x 300 with handleSize 60, so x from 240 up to but excluding 360 matches.
     */
    private boolean hitTest(MotionEvent e) {
        float mx = e.getX();
        float my = e.getY();
        float left = (offsetX + startX + surface.offsetX) * surface.zoom;
        float right = (endX + surface.offsetX) * surface.zoom;
        float top = (offsetY + endY + surface.offsetY) * surface.zoom;
        // The swap puts the smaller coordinate first so a wire routed leftwards still gives a
        // non-empty range.
        if (left >= right) {
            float t = right;
            right = left;
            left = t;
        }
        float midX = (offsetX + startX + surface.offsetX) * surface.zoom;
        float bot = (surface.offsetX + startX) * surface.zoom;
        float midY = (length + startY + surface.offsetY) * surface.zoom;
        if (midX >= bot) {
            float t = bot;
            bot = midX;
            midX = t;
        }
        float cx = (offsetX + startX + surface.offsetX) * surface.zoom;
        float ex = (startY + surface.offsetY) * surface.zoom;
        // The vertical band spans startY to endY+offsetY-length, ordered by the swap below.
        float cy = (endY + surface.offsetY - length + offsetY) * surface.zoom;
        handleSize = surface.zoom * 30;
        if (ex >= cy) {
            float t = ex;
            ex = cy;
            cy = t;
        }
        if (mx >= cx - handleSize && mx < cx + handleSize && my >= ex && my < cy) {
            return true;
        }
        if (mx >= left && mx < right && my >= top - handleSize && my < top + handleSize) {
            return true;
        }
        return mx >= midX && mx < bot && my >= midY - handleSize && my < midY + handleSize;
    }

    /**
     * Round caps make the separately drawn segments meet at corners without notches.
     */
    private void initPaint() {
        paint = new Paint();
        paint.setColor(Color.GRAY);
        paint.setAntiAlias(true);
        paint.setStrokeWidth(3f);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    /**
     * Edits only while RunFragment.buildSucceeded is false; either way the method returns true.
     */
    @Override
    public boolean onTouchIntercept(MotionEvent event) {
        if (RunFragment.buildSucceeded) ;
        else {
            float x = event.getX();
            float y = event.getY();

            float left = (offsetX + startX + surface.offsetX) * surface.zoom;
            float right = (endX + surface.offsetX) * surface.zoom;
            float top = (offsetY + endY + surface.offsetY) * surface.zoom;

            if (left >= right) {
                float temp = right;
                right = left;
                left = temp;
            }

            float bottomLeft = (offsetX + startX + surface.offsetX) * surface.zoom;
            float bottomRight = (surface.offsetX + startX) * surface.zoom;
            float bottomY = (length + startY + surface.offsetY) * surface.zoom;

            if (bottomLeft >= bottomRight) {
                float temp = bottomLeft;
                bottomLeft = bottomRight;
                bottomRight = temp;
            }

            float verticalX = (offsetX + startX + surface.offsetX) * surface.zoom;
            float verticalTop = (startY + surface.offsetY) * surface.zoom;
            float verticalBottom = (endY + surface.offsetY - length + offsetY) * surface.zoom;

            handleSize = surface.zoom * 30;
            if (verticalTop >= verticalBottom) {
                float temp = verticalBottom;
                verticalBottom = verticalTop;
                verticalTop = temp;
            }
            // The middle-vertical band is checked first, so it wins where bands overlap. Once
            // movingX is set this test and the next else-if both fail, so later events fall to the
            // final else and drag offsetX.
            if (x >= verticalX - handleSize && x < verticalX + handleSize && y >= verticalTop && y < verticalBottom && !movingX) {
                surface.panning = true;
                movingX = true;

                // The origin is recorded only on ACTION_DOWN; later events compute the new value
                // from it.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    dragOriginX = offsetX * surface.zoom;
                    touchOriginX = event.getRawX();
                }
            } else if (!movingX) {
                if (x >= left && x < right && y >= top - handleSize && y < top + handleSize && !movingTop) {
                    surface.panning = true;
                    movingTop = true;

                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        dragOriginY = offsetY * surface.zoom;
                        touchOriginY = event.getRawY();
                    }
                } else if (movingTop) {
                    surface.panning = true;
                    // Example: zoom 2 and offsetY 10 at ACTION_DOWN give dragOriginY 20; a 30 px
                    // raw move down gives (int)50, plus 1 is 51, divided by 2 is 25.5, so offsetY
                    // becomes 25.5 surface units.
                    offsetY = (int) (dragOriginY + event.getRawY() - touchOriginY);
                    offsetY += 1;
                    offsetY /= surface.zoom;

                    // ACTION_UP ends the drag by clearing every flag, which also clears active
                    // below.
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        movingX = false;
                        movingTop = false;
                        movingBottom = false;
                    }
                } else if (x >= bottomLeft && x < bottomRight && y >= bottomY - handleSize && y < bottomY + handleSize && !movingBottom) {
                    surface.panning = true;
                    movingBottom = true;

                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        dragOriginY = length * surface.zoom;
                        touchOriginY = event.getRawY();
                    }
                } else if (movingBottom) {
                    surface.panning = true;
                    // Same screen-to-surface conversion as offsetY, applied to length.
                    length = (int) (dragOriginY + event.getRawY() - touchOriginY);
                    length += 1;
                    length /= surface.zoom;

                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        movingX = false;
                        movingTop = false;
                        movingBottom = false;
                    }
                }
            } else {
                surface.panning = true;
                // Horizontal counterpart of the offsetY drag, using raw X.
                offsetX = (int) (dragOriginX + event.getRawX() - touchOriginX);
                offsetX += 1;
                offsetX /= surface.zoom;

                if (event.getAction() == MotionEvent.ACTION_UP) {
                    movingX = false;
                    movingTop = false;
                    movingBottom = false;
                }
            }

            // While any handle is held, draw shows the wire in the accent colour.
            active = movingX | movingTop | movingBottom;
        }
        return true;
    }

    @Override
    public void onMotion(MotionEvent event) {
        // A tap first cancels any drag state, so the menu never opens with a handle still held.
        movingX = false;
        movingTop = false;
        movingBottom = false;
        active = false;

        // Taps off the wire change only the cleared flags.
        if (!hitTest(event)) return;

        //  handler for object menu interaction
        new ObjectMenuDialog(context, surface, event.getX(), event.getY(), new StateRestorer() {
            @Override
            public void onRestore(Bundle bundle) {
                // When the dialog reports back, panning is released before the action is applied
                // and the system UI is hidden again.
                surface.panning = false;
                handleDialogAction(bundle);
                ScreenOrientationHelper.hideSystemUi(surface.activity);
            }
        });
        // Cleared after the dialog has been created.
        surface.tapPending = false;
    }

    /**
     * Copies the live geometry, terminal codes and list position into model, then writes it back
     * at its own index in RunState.pendingBlocks; start coordinates go through setPosX/setPosY and
     * end coordinates through adjustPosX/adjustPosY.
     */
    @Override
    public void refresh() {
        model.setPosX(startX);
        model.setPosY(startY);
        model.adjustPosX(endX);
        model.adjustPosY(endY);
        model.setBottomInset(offsetX);
        model.setPadding(offsetY);
        model.setMargin(length);
        model.slot = startSide;
        model.tier = endSide;
        model.index = surface.assetWires.indexOf(this);
        model.index = surface.assetWires.indexOf(this);

        RunState.pendingBlocks.set(RunState.pendingBlocks.indexOf(model), model);
    }

    public Bundle getData() {
        return data;
    }

    /**
     * After a successful build the wire is red at 5.0 or more and blue below, so 3.3 gives blue;
     * while editing it is accent-coloured when active and gray otherwise.
     */
    public void draw(Canvas canvas) {

        if (RunFragment.buildSucceeded) {
            float vol = 0;
            try {
                // Bundle.getFloat returns 0 for a missing key, which leaves the wire blue.
                vol = getData().getFloat("voltage");
            } catch (Exception e) {

            }
            if (vol >= 5.0f) {
                paint.setColor(Color.RED);
            } else {
                paint.setColor(Color.BLUE);
            }
        } else {
            if (active) {
                paint.setColor(context.getResources().getColor(R.color.colorAccent));
            } else {
                paint.setColor(Color.GRAY);
            }
        }
        // The wire is hidden only when a build succeeded and AppMenuDialog.hideWire is set; while
        // editing it is always drawn.
        if (!RunFragment.buildSucceeded||!AppMenuDialog.hideWire){
            drawWire(canvas);
        }
    }

    public void setEnd(float x, float y) {
        endX = x;
        endY = y;
    }

    public void setStart(float x, float y) {
        startX = x;
        startY = y;
    }

    /**
     * The first call fills the start terminal; every later call overwrites the end terminal and
     * side.
     */
    public void attachTerminal(CircuitComponent end, int terminal) {
        if (startTerminal == null) {
            startTerminal = end;
            startSide = terminal;
        } else {
            endTerminal = end;
            endSide = terminal;
        }
    }

    /**
     * Replaces the Bundle read by draw, whose voltage key decides the colour after a build.
     */
    public void setData(Bundle data) {
        this.data = data;
    }
}
