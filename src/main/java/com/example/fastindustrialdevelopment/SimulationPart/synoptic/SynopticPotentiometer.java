/*
 * Draws a potentiometer block on the simulation RunSurface and turns touches on it into edits or
 * voltage changes. The constructor registers the object in the surface's touch, click, manager and
 * potentiometer lists and in the shared RunState registries, and the "delete" action in
 * handleAction removes it from each of those again. While RunFragment.buildSucceeded is false,
 * touches drag the block, a tap on its body opens a menu dialog, and a tap near the rotated output
 * pin starts a wire through ConnectionHandler. Once the build has succeeded, taps in the upper or
 * lower half of the block step volts up or down, and every draw sends the value to the output
 * wires. refresh copies position, label, wires, rotation and volts into the BlockConfig held in
 * RunState.pendingBlocks.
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
import android.os.Bundle;
import android.view.MotionEvent;

import com.example.fastindustrialdevelopment.IOBlockPart.DialogView.ObjectMenuDialog;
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

/**
 * Implements several callback interfaces so that the surface, the wire handler and the run state
 * can each reach this one object through a differently typed field, all of which point to this.
 */
public final class SynopticPotentiometer extends CircuitComponent implements TouchFilter, ActivityResultListener, MotionListener, StateRestorer, StateSaver, Refreshable, IndexCallback {
    /**
     * size is the side of the drawn square in unzoomed surface units; height is taller so that the
     * touch box also covers the output pin and the label drawn below the square.
     */
    private float size = 100;
    private float height = 150;
    public float positionX, positionY;
    private float screenX, screenY;
    /**
     * handleAction only ever moves this through 0, 90, 180 and 270, and getPinPoint and onMotion
     * handle only those four values.
     */
    public int rotation; // 0, 90, 180 or 270
    /**
     * Overwritten with 30 times the zoom at the start of onTouchIntercept and onMotion, so this
     * starting value is never used for a hit test.
     */
    private float hitMargin = 50;
    /**
     * Computed once from size when the object is built, so changing size later would not move
     * anything placed at halfSize.
     */
    private float halfSize = size / 2;
    /**
     * Holds positions in surface.assetWires of the attached wires; onSave adds and removes entries
     * and onIndexSelected shifts them when a wire earlier in that list is deleted.
     */
    public List<Integer> connectedIndexes = new ArrayList<>();
    private int idleColor;
    private int activeColor;
    private Paint pinOnePaint;
    private Paint pinTwoPaint;
    private Paint bodyPaint, outlinePaint, strokePaint;
    private Paint knobPaint, knobRingPaint;
    private Paint gradientPaint;
    private Paint labelPaint;
    /**
     * Both highlight flags only choose the pin paint colours in draw, and nearly every handler
     * clears them.
     */
    private boolean pinOneHighlighted;
    private boolean pinTwoHighlighted;
    private float voltageStep;
    /**
     * Colour strings are parsed on every draw, so a press in run mode can darken a button by
     * swapping the string, and onMotion resets them.
     */
    private String pinOneColor = "#5555fd";
    private String pinOneWireColor = "#ff0000";
    private String pinTwoColor = "#5555fd";
    private String pinTwoWireColor = "#ff0000";
    /**
     * Raw screen coordinates of the finger at ACTION_DOWN, used together with dragOrigin to turn
     * finger travel into a new position.
     */
    private float touchStartRawX, touchStartRawY;
    private float dragOriginX, dragOriginY;
    private Context context;
    public RunSurface surface;
    public TouchFilter  drawListener;
    public MotionListener pinListener;
    public StateSaver wireListener;
    private final ActivityResultListener surfaceListener;
    private final IndexCallback deleteListener;
    private final Refreshable ioListener;
    private BundleListener wireController;
    private boolean dragging;
    private Bitmap potentiometerIcon;
    /**
     * Kept between 0 and 5 by onTouchIntercept in steps of voltageStep; this is the value draw
     * sends to the wires and refresh stores as the block scale.
     */
    public float volts = 0.25f;
    private float percentage = 0;
    private float voltage = 0;
    public String label = "";
    private com.example.fastindustrialdevelopment.IOBlockPart.block.BlockConfig ioBlock;

    /**
     * context must be set before initPaints because initPaints decodes the icon bitmap from the
     * context resources.
     */
    public SynopticPotentiometer(RunSurface surface){
        context = surface.getContext();
        initPaints();
        this.surface =  surface;
        this.rotation = 180;
        this.voltageStep = 0.01f;
        this.idleColor = Color.GRAY;
        this.activeColor = Color.parseColor("#0066aa");
        this.drawListener = SynopticPotentiometer.this;
        this.pinListener = SynopticPotentiometer.this;
        this.wireListener = SynopticPotentiometer.this;
        this.surfaceListener = this;
        this.wireController = ConnectionHandler.connectionListener;
        this.deleteListener = this;
        this.ioListener = this;
        this.surface.managerListeners.add(surfaceListener);
        this.surface.touchBlocks.add(drawListener);
        this.surface.clickBlocks.add(pinListener);
        this.surface.synopticPotentiometers.add(this);
        RunSurface.logAssetWireDeleteListeners.add(deleteListener);
        // The index passed is this object's position in synopticPotentiometers right after it was
        // added, so the last index; positionX and positionY are still 0 at this point.
        this.ioBlock = new com.example.fastindustrialdevelopment.IOBlockPart.block.BlockConfig("SynopticPotentiometerView", surface.synopticPotentiometers.indexOf(SynopticPotentiometer.this), positionY, positionX, connectedIndexes, null, rotation);
        RunState.pendingBlocks.add(ioBlock);
        RunState.components.add(ioListener);

        // The third potentiometer added is at index 2, giving the label "POT HG2".
        label = "POT HG" + surface.synopticPotentiometers.indexOf(SynopticPotentiometer.this);
    }

    public void draw(Canvas canvas){
        // screenX includes halfSize, so the drawn block starts half a block to the right of
        // positionX plus the pan offset.
        screenX = positionX + halfSize + surface.offsetX ;
        screenY = positionY + surface.offsetY ;

        canvas.save();
        // Everything up to canvas.restore is rotated around the square's centre, so at the default
        // 180 the upper and lower buttons swap places on screen.
        canvas.rotate(rotation, screenX + halfSize, screenY + halfSize);
        knobPaint.setColor(Color.parseColor("#8899aa"));
        // Backing rectangle reaching 10 units left and 20 units right of the square, drawn first
        // so the buttons and bar sit on top.
        canvas.drawRect(
                screenX - 10,
                screenY,
                screenX + size + 10 + 10,
                screenY + size,
                knobPaint
        );

        // upper button
        knobPaint.setColor(Color.parseColor(pinOneColor));
        canvas.drawCircle(
                screenX + 15,
                screenY + halfSize - size/4f,
                size/5f,
                knobPaint
        );

        canvas.drawCircle(
                screenX + 15,
                screenY + halfSize - size/4f,
                size/5f,
                knobRingPaint
        );

        // The upward arrow starts 40 below the centre and ends 40 above it; the second arrow below
        // is the same line pointing down.
        drawArrow(canvas, screenX + 15, screenY + halfSize + 40, screenX + 15, screenY + halfSize - 40, Color.parseColor(pinOneWireColor));

        // lower button
        knobPaint.setColor(Color.parseColor(pinTwoColor));
        canvas.drawCircle(
                screenX + 15,
                screenY + halfSize + size/4f,
                size/5f,
                knobPaint
        );

        canvas.drawCircle(
                screenX + 15,
                screenY + halfSize + size/4f,
                size/5f,
                knobRingPaint
        );

        drawArrow(canvas, screenX + 15, screenY + halfSize - 40, screenX + 15, screenY + halfSize + 40, Color.parseColor(pinTwoWireColor));

        float exampleValue = volts;

        // İç dolu bar (üstten aşağı)
        float filledHeight = 16 * exampleValue;

        // Gradient (yukarı aşağı her zaman aynı başlayıp biter)
        Shader gradient = new LinearGradient(
                screenX + halfSize + 10, screenY + 10, // üst sabit
                screenX + halfSize + 40, screenY + 110, // alt sabit
                Color.GREEN,
                Color.BLUE,
                Shader.TileMode.MIRROR
        );
        // A new gradient with fixed end points is set every frame, replacing the shader set in
        // initPaints, so the colour at a given height does not change with the fill.
        gradientPaint.setShader(gradient);


        // Dolu barı çiz (üstten aşağı doluyor)
        canvas.drawRect(
                screenX + halfSize + 10,
                screenY + 10,                  // üst başlangıç
                screenX + halfSize + 40,
                screenY + 10 + filledHeight,
                gradientPaint
        );

        // The icon is pre-scaled to 100 by 100 in initPaints, which matches size.
        canvas.drawBitmap(
                potentiometerIcon,
                screenX + 25,
                screenY,
                strokePaint
        );

        // The pin paints are recoloured each frame from the flags; only pinTwoPaint is used, for
        // the output pin drawn below.
        if (pinOneHighlighted) {
            pinOnePaint.setColor(activeColor);
        } else {
            pinOnePaint.setColor(idleColor);
        }

        if (pinTwoHighlighted) {
            pinTwoPaint.setColor(activeColor);
        } else {
            pinTwoPaint.setColor(idleColor);
        }

        bodyPaint.setColor(idleColor);

        // output pin
        canvas.drawRect(
                screenX + halfSize - 7.5f,
                screenY + size,
                screenX + halfSize + 7.5f,
                screenY + size + 15,
                pinTwoPaint
        );

        // Drawing after restore is not rotated, so the readout and the label always read left to
        // right.
        canvas.restore();

        //RUN PHASE
        if(RunFragment.buildSucceeded){
            labelPaint.setColor(Color.RED);
            labelPaint.setTextSize(20);
            // 20 percent per volt maps 5 volts to 100 percent; at 2.5 volts this gives 50.
            percentage = (20 * volts);
            // With volts at 2.5 the text reads "50.0%  2.5Volt", drawn just above the block.
            canvas.drawText( round3(percentage) + "%" +"  " + round3(volts) + "Volt", screenX + halfSize + 10, screenY, labelPaint);
            voltage = volts;

            // The same Bundle object is handed to every output wire on every frame while the build
            // has succeeded, so wires receive the current voltage as often as the surface redraws.
            Bundle msgWire = new Bundle();
            msgWire.putFloat("voltage", voltage);
            for(WireView outputWire : getOutputWires()) {
                outputWire.setData(msgWire);

            }
        }



        labelPaint.setColor(Color.parseColor("#0066aa"));
        labelPaint.setTextSize(14);
        // The label is drawn 20 units below the square, inside the taller touch box.
        canvas.drawText(label, screenX, screenY + size + 20, labelPaint);


    }
    /**
     * Creates every Paint once; draw later only changes colours and the gradient shader on them.
     */
    private void initPaints(){

        strokePaint = new Paint();
        strokePaint.setColor(Color.BLACK);
        strokePaint.setAntiAlias(true);
        strokePaint.setStrokeWidth(3f);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        outlinePaint = new Paint();
        outlinePaint.setColor(Color.parseColor("#006699"));
        outlinePaint.setAntiAlias(true);
        outlinePaint.setStrokeWidth(6f);
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setStrokeJoin(Paint.Join.ROUND);
        outlinePaint.setStrokeCap(Paint.Cap.ROUND);
        bodyPaint = new Paint();
        pinTwoPaint = new Paint();
        pinOnePaint = new Paint();
        knobPaint = new Paint();

        knobPaint.setColor(Color.parseColor("#5555fd"));
        knobPaint.setAntiAlias(true);
        knobPaint.setStrokeWidth(2f);
        knobPaint.setStyle(Paint.Style.FILL);
        knobPaint.setStrokeJoin(Paint.Join.ROUND);
        knobPaint.setStrokeCap(Paint.Cap.ROUND);

        knobRingPaint = new Paint();

        knobRingPaint.setColor(Color.parseColor("#FF0055"));
        knobRingPaint.setAntiAlias(true);
        knobRingPaint.setStrokeWidth(2f);
        knobRingPaint.setStyle(Paint.Style.STROKE);
        knobRingPaint.setStrokeJoin(Paint.Join.ROUND);
        knobRingPaint.setStrokeCap(Paint.Cap.ROUND);

        gradientPaint = new Paint();

        gradientPaint.setColor(Color.parseColor("#0000ff"));
        gradientPaint.setAntiAlias(true);
        gradientPaint.setStrokeWidth(7f);
        gradientPaint.setStyle(Paint.Style.FILL);
        gradientPaint.setStrokeJoin(Paint.Join.ROUND);
        gradientPaint.setStrokeCap(Paint.Cap.ROUND);

        // This shader is built while screenX, screenY and percentage are still 0, and draw
        // replaces it before the first frame uses gradientPaint.
        gradientPaint.setShader(new LinearGradient(
                screenX + size, screenY + 72,
                screenX + size, screenY + 72 + percentage,
                Color.BLUE,
                Color.RED,
                Shader.TileMode.MIRROR

        ));

        labelPaint = new Paint();

        labelPaint.setColor(Color.parseColor("#0066aa"));

        labelPaint.setTextSize(12);

        // Foto ekleme

        Bitmap rawBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.potentiometer);

        // 100 matches size, so the icon covers the square's width.
        int targetSize = 100; // İstediğimiz yeni çap
        potentiometerIcon = Bitmap.createScaledBitmap(rawBitmap, targetSize, targetSize, true);

    }

    /**
     * Rounds to three decimals through double: 1.23456 becomes 1234.56, rounds to 1235, and
     * divides back to 1.235.
     */
    private float round3(float fValue) {
        float fResValue = fValue;

        double dAux = 1000 * (double)(fValue);

        dAux = Math.round(dAux);

        dAux = dAux / 1000;

        fResValue = (float) dAux;

        return fResValue;
    }
    /**
     * Compares the event, which is in zoomed screen units, against the box scaled by surface.zoom;
     * returns true in almost every path except an edit-mode gesture that is neither down nor up.
     */
    @Override
    public boolean onTouchIntercept(MotionEvent event) {
        pinOneHighlighted = false;
        pinTwoHighlighted = false;

        float x = event.getX();
        float y = event.getY();

        // The box spans size across and height down from the last drawn screenX and screenY, so
        // hit tests use the position from the most recent draw.
        float left = screenX * surface.zoom;
        float top = screenY * surface.zoom;
        float right = (screenX + size) * surface.zoom;
        float bottom = (screenY + height) * surface.zoom;
        hitMargin = 30 * surface.zoom;

        // Horizontal line through the square's centre that splits the box into a raise half and a
        // lower half in run mode.
        float topDefaultInner = (screenY + halfSize) * surface.zoom;

        if(RunFragment.buildSucceeded) {
            // --- CASE 1: BUILD SUCCEEDED → sadece + ve - işlevleri ---
            if (x >= left && x < right && y >= top && y < topDefaultInner && !dragging) {
                pinOneHighlighted = false;
                pinTwoHighlighted = false;
                // At the default rotation of 180 the button drawn with the pinTwo colours appears
                // in this upper half, so those colours are darkened as press feedback.
                pinTwoColor = "#3333aa";
                pinTwoWireColor = "#880000";
                // Each touch event in the upper half adds 0.01, so a held finger that keeps
                // sending events keeps raising the value until the cap of 5.
                volts += voltageStep;
                if (volts > 5) {
                    volts = 5; // Üst sınır
                }
                return true;
            }

            // The lower half runs from the centre line to the bottom of the box, including the pin
            // and label area.
            if (x >= left && x < right && y >= topDefaultInner && y < bottom && !dragging) {
                pinOneHighlighted = false;
                pinTwoHighlighted = false;
                pinOneColor = "#3333aa";
                pinOneWireColor = "#880000";
                volts -= voltageStep;
                if (volts <= 0) {
                    volts = 0; // Alt sınır
                }
                return true;
            }
        }else{
            // In edit mode a touch inside the box takes over panning and starts a drag; only
            // ACTION_DOWN records the origin for the moves that follow.
            if (x >= left && x < right && y >= top && y < bottom && !dragging) {
                surface.panning = true;
                dragging = true;
                int action = event.getAction();
                if (action == MotionEvent.ACTION_DOWN) {
                    dragOriginX = positionX * surface.zoom;
                    dragOriginY = positionY * surface.zoom;
                    touchStartRawX = event.getRawX();
                    touchStartRawY = event.getRawY();
                } else if (action == MotionEvent.ACTION_UP) {
                    pinOneHighlighted = false;
                    pinTwoHighlighted = false;
                } else {
                    // Any other action inside the box before a drag has begun is ignored and
                    // reported as not handled.
                    dragging = false;
                    return false;
                }
                if (RunFragment.buildSucceeded) {
                    return true;
                }

            } else if (dragging) {
                // Once dragging, moves are followed even outside the box, so a fast finger does
                // not drop the block.
                surface.panning = true;
                float eventX = event.getRawX();
                float eventY = event.getRawY();
                // New position is the zoomed origin plus the raw finger travel, rounded, then
                // divided back by zoom. Zoom 2, origin 200, travel 31 gives 231 / 2 = 115.5.
                positionX = Math.round(dragOriginX + eventX - touchStartRawX);
                positionX = positionX / surface.zoom;

                positionY = Math.round(dragOriginY + eventY - touchStartRawY);
                positionY = positionY / surface.zoom;
                // Lifting the finger ends the drag; the position set by this last event is kept.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    dragging = false;
                    pinOneHighlighted = false;
                    pinTwoHighlighted = false;
                }
            } else {
                // Touches outside the box with no drag in progress are still reported as handled.
                return true;
            }
            // Moving the block moves its output pin, so the stored pin point is refreshed after
            // every handled edit-mode event.
            updatePinPoint();
            return true;
        }


        return true;
    }

    /**
     * Copies the pin point for the current rotation into the inherited fields maxXAlt and maxY;
     * called after drags, rotation, dialogs and wire starts.
     */
    public void updatePinPoint() {
        Point point = getPinPoint(this.rotation);
        this.maxXAlt = point.x;
        this.maxY = point.y;
    }
    /**
     * Returns a copy so that onIndexSelected can walk the old values while it edits the live list.
     */
    public List<Integer> getConnectedIndexes() {
        return new ArrayList<>(connectedIndexes);
    }

    /**
     * The dialog only opens in edit mode, but the pin point is refreshed either way.
     */
    private void openDialog(){

        if(!RunFragment.buildSucceeded) {
            // The menu is placed 100 units below the block's top edge in zoomed screen units; its
            // callback routes the chosen action to handleAction.
            new ObjectMenuDialog(context, surface, screenX * surface.zoom, (screenY + 100) * surface.zoom, new StateRestorer() {
                @Override
                public void onRestore(Bundle state) {
                    surface.panning = false;
                    handleAction(state);
                    //Hide system interfaces.
                    ScreenOrientationHelper.hideSystemUi(surface.activity);

                }
            });
            surface.tapPending = false;
            pinOneHighlighted = false;
            pinTwoHighlighted = false;

        }

        updatePinPoint();

    }

    /**
     * Starts or completes a wire from the output pin; only works in edit mode and marks pinTwo as
     * highlighted.
     */
    private void startWireConnection() {

        if(!RunFragment.buildSucceeded){
            pinOneHighlighted = false;
            pinTwoHighlighted = true;

            Bundle bundleMessage = new Bundle();
            bundleMessage.putString("action", "connect");
            bundleMessage.putBoolean("isConnectPinOutput", true);
            // The first block tapped fills pendingFirst and sends normalDirection true; a second
            // tap while one is pending fills pendingSecond instead.
            if(ConnectionHandler.pendingFirst == null){
                bundleMessage.putBoolean("normalDirection", true);
                ConnectionHandler.pendingFirst = wireListener;
            }else{
                bundleMessage.putBoolean("normalDirection", false);
                ConnectionHandler.pendingSecond = wireListener;
            }

            // The start point is in surface units without pan offset or zoom, from getPinPoint.
            Point startPoint = getPinPoint(rotation);
            bundleMessage.putFloat("x", startPoint.x);
            bundleMessage.putFloat("y", startPoint.y);
            wireController.onBundle(bundleMessage);
            updatePinPoint();
        }

    }

    /**
     * For position (40, 60) with size 100: rotation 0 gives (140, 160), 90 gives (90, 110), 180
     * gives (140, 60) and 270 gives (190, 110); the int cast truncates fractions.
     */
    private Point getPinPoint(int rotation) {
        float pinX = positionX + size;
        float pinY = positionY + size;

        switch (rotation) {
            case 0:
                break;
            case 90:
                pinX -= halfSize ;
                pinY -= halfSize ;
                break;
            case 180:
                pinY -= size;
                break;
            case 270:
                pinX += halfSize ;
                pinY -= halfSize ;
                break;
        }

        return new Point((int) pinX, (int) pinY);
    }

    /**
     * Draws a filled triangle whose tip is at the end point and whose two other corners lie 30
     * units back along the line, each turned 22.5 degrees to one side of it.
     */
    private void drawArrow(Canvas canvas, float startX, float startY, float endX, float endY, int color) {
        // 45 times pi, divided by 180 below, is pi over 4 radians; halving that gives the 22.5
        // degree spread on each side.
        double Pi = 45F;
        Pi *= 3.1415926535897931;
        float Angle = (float) Math.atan2(endY - startY, endX - startX);
        float ArrowSize = 30;

        Path path = new Path();
        // Path.FillType.EVEN_ODD has no visible effect on a single triangle that does not cross
        // itself.
        path.setFillType(Path.FillType.EVEN_ODD);
        path.moveTo(endX, endY);
        path.lineTo((float) (endX - ArrowSize * Math.cos(Angle - (float) (Pi / 180) / 2.0)),
                (float) (endY - ArrowSize * Math.sin(Angle - (float) (Pi / 180) / 2.0)));
        path.lineTo((float) (endX - ArrowSize * Math.cos(Angle + (float) (Pi / 180) / 2.0)),
                (float) (endY - ArrowSize * Math.sin(Angle + (float) (Pi / 180) / 2.0)));
        path.close();

        Paint paint = new Paint();
        paint.setColor(color);
        canvas.drawPath(path, paint);
    }

    /**
     * Called from the wire handler to attach or detach ConnectionHandler.wireManager at this
     * block's output.
     */
    @Override
    public void onSave(Bundle result){
        Boolean isConnectPinOutput = result.getBoolean("isConnectPinOutput");
        String axteration =  result.getString("action");
        // A string comparison on the action, so a Bundle with no "action" key fails here.
        if(axteration.equals("disconnectWirePointerPinOutput")){
            outputWires.remove(ConnectionHandler.wireManager);
            Integer index = surface.assetWires.indexOf(ConnectionHandler.wireManager);
            // index is an Integer, so List.remove(Object) removes that value from the list rather
            // than the entry at that position.
            connectedIndexes.remove(index);
        }else {
            // Only an output-pin connect is handled; any other action with isConnectPinOutput
            // false does nothing.
            if (isConnectPinOutput) {
                ConnectionHandler.wireManager.attachTerminal(
                        this,
                        2
                );
                outputWires.add(ConnectionHandler.wireManager);
                // The stored value is the wire's position in surface.assetWires at the moment of
                // connecting.
                connectedIndexes.add(surface.assetWires.indexOf(ConnectionHandler.wireManager));
            }
        }
    }

    @Override
    public void onRestore(Bundle result) {
        handleAction(result);
    }

    /**
     * Shared by the menu dialog and onRestore; "manage" is accepted and does nothing.
     */
    private void handleAction(Bundle b) {

        pinOneHighlighted = false;
        pinTwoHighlighted = false;

        String action = b.getString("action");

        // The Snackbar reads the index before this object is removed from synopticPotentiometers
        // at the end, so it shows the same number as the label's default.
        if (action.equals("delete")) {
            Snackbar.make(surface, "POT HG " + surface.synopticPotentiometers.indexOf(SynopticPotentiometer.this) +" deleted", Snackbar.LENGTH_SHORT)
                    .setAction("Action", null).show();
            //Tell connected wires to delete.
            Bundle msg = new Bundle();
            msg.putString("action", "delete");
            // Sent through the shared connection listener so that wires attached to this block can
            // remove themselves.
            wireController.onBundle(msg);
            //Clean the lists, freeing memory.
            RunSurface.logAssetWireDeleteListeners.remove(deleteListener);
            surface.clickBlocks.remove(pinListener);
            surface.touchBlocks.remove(drawListener);
            surface.managerListeners.remove(surfaceListener);
            RunState.components.remove(ioListener);
            // Each output wire is also removed from the surface, after this block has stopped
            // receiving touches.
            for(WireView wire : getOutputWires()){
                surface.removeAssetWire(wire);
            }
            RunState.pendingBlocks.remove(ioBlock);
            // Removing from this list shifts later potentiometers down by one, which changes the
            // index they report in refresh and in the Snackbar.
            surface.synopticPotentiometers.remove(SynopticPotentiometer.this);
        } else if (action.equals("manage")) {
        } else if (action.equals("rotate")) {
            // Cycles 0, 90, 180, 270 and back to 0, then moves the pin point to match.
            rotation += 90;
            if (rotation > 270) rotation = 0;
            updatePinPoint();
        }
    }
    /**
     * In run mode only resets the button colours darkened in onTouchIntercept; in edit mode a tap
     * starts a wire near the pin or opens the dialog on the body.
     */
    @Override
    public void onMotion(MotionEvent event) {
        hitMargin = 30 * surface.zoom;

        if(RunFragment.buildSucceeded){
            pinTwoColor = "#5555fd";
            pinTwoWireColor = "#ff0000";
            pinOneColor = "#5555fd";
            pinOneWireColor = "#ff0000";
        }else{
            dragging = false;
            float x = event.getX();
            float y = event.getY();

            float left = screenX * surface.zoom;
            float top = screenY * surface.zoom;
            float right = (screenX + size) * surface.zoom;
            float bottom = (screenY + height) * surface.zoom;

            // The pin band depends on rotation: bottom edge at 0, left at 90, top at 180, right at
            // 270. At zoom 2 with the edge at 200 units, the band is 400 plus or minus 60, from
            // 340 to below 460.
            if (rotation == 0) {
                //Bottom output linked to input.
                if ((x >= left) && (x < right)
                        && (y >= (screenY + size) * surface.zoom - hitMargin) && (y < (screenY + size) * surface.zoom + hitMargin)) {
                    startWireConnection();
                    return;
                }
                //TOUCH
                if (((x >= left) && (x < right)
                        && (y >= top) && (y < bottom))) {
                    openDialog();
                    return;
                }
            } else if (rotation == 90) {
                //Left output linked to input.
                if ((x >= left - hitMargin) && (x < left + hitMargin)
                        && (y >= top) && (y < bottom)) {
                    startWireConnection();
                    return;
                }
                //TOUCH
                if (((x >= left) && (x < right)
                        && (y >= top) && (y < bottom))) {
                    openDialog();
                    return;
                }
            } else if (rotation == 180) {

                //Top output linked to input.
                if ((x >= left) && (x < right)
                        && (y >= top - hitMargin) && (y < top + hitMargin)) {
                    startWireConnection();
                    return;
                }
                //TOUCH
                if (((x >= left) && (x < right)
                        && (y >= top) && (y < bottom))) {
                    openDialog();
                    return;
                }
            } else if (rotation == 270) {
                //Right output linked to input.
                if ((x >= right - hitMargin) && (x < right + hitMargin)
                        && (y >= top) && (y < bottom)) {
                    startWireConnection();
                    return;
                }
                //TOUCH
                if (((x >= left) && (x < right)
                        && (y >= top) && (y < bottom))) {
                    openDialog();
                    return;
                }
            } else {
                // Any rotation outside the four handled values is ignored.
                return;
            }
            //Else, the gate was only selected.
            pinOneHighlighted = false;
            pinTwoHighlighted = false;
        }

    }
    /**
     * Copies the current state into ioBlock; the index passed to reserveSlot is read again each
     * time, so it follows deletions of earlier potentiometers.
     */
    @Override
    public void refresh(){

        ioBlock.setPosX(positionX);
        ioBlock.setPosY(positionY);
        ioBlock.setDelimiter(label);
        ioBlock.setInputIndices(connectedIndexes);
        ioBlock.setGroup(rotation);
        ioBlock.scale = volts;
        ioBlock.reserveSlot(surface.synopticPotentiometers.indexOf(this));
        // Assumes ioBlock is still in RunState.pendingBlocks, since set is given the index found
        // there.
        RunState.pendingBlocks.set(RunState.pendingBlocks.indexOf(ioBlock), ioBlock);
    }
    /**
     * The index is compared with this object's position in surface.managerListeners, which all
     * registered components share, so only the matching block takes the new name.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        String typeName = data.getStringExtra("typeName");
        int index = data.getIntExtra("index", -1);
        if (typeName.equals("SynopticPotentiometer") && index == surface.managerListeners.indexOf(surfaceListener)) {
            label = data.getStringExtra("name");
        }
    }
    /**
     * Called when the wire at index is deleted from surface.assetWires: the wire is detached if
     * attached, and every stored index at or above it moves down by one.
     */
    @Override
    public void onIndexSelected(int index){
        if (connectedIndexes.contains(index)) {
            connectedIndexes.remove(Integer.valueOf(index));
            outputWires.remove(surface.assetWires.get(index));
        }
        List<Integer> referencedIndexes = getConnectedIndexes();
        // With stored [2, 5, 7] and index 5, 5 is removed first and 7 becomes 6, leaving [2, 6].
        for(int referencedIndex : referencedIndexes){
            if(referencedIndex>=index){
                connectedIndexes.set(connectedIndexes.indexOf(referencedIndex), referencedIndex - 1);
            }
        }
    }

}
