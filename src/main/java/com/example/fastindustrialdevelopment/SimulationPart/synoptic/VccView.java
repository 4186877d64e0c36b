/*
 * Models a supply source on the simulation surface as a block drawn as an upward arrow with one
 * output pin. The block can be dragged, rotated in 90-degree steps, deleted and wired to other
 * components. The constructor registers the view in the surface's touch, tap and VCC lists, in the
 * static wire-delete listeners and in RunState, together with a BlockConfig that refresh keeps in
 * step with position, rotation and wire indices. Drags arrive through onTouchIntercept and taps
 * through onMotion, which either starts a connection from the pin via ConnectionHandler or opens
 * the object menu, whose choice goes to handleAction. Wire attach and detach return through
 * onSave, and onIndexSelected renumbers stored wire indices when a wire leaves surface.assetWires;
 * once RunFragment.buildSucceeded is set, connecting, the menu and dragging are skipped and draw
 * pushes a 5 V active state onto the output wires.
 */
package com.example.fastindustrialdevelopment.SimulationPart.synoptic;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.os.Bundle;
import android.view.MotionEvent;

import com.example.fastindustrialdevelopment.IOBlockPart.DialogView.ObjectMenuDialog;
import com.example.fastindustrialdevelopment.IOBlockPart.block.BlockConfig;
import com.example.fastindustrialdevelopment.IOBlockPart.block.Refreshable;
import com.example.fastindustrialdevelopment.IOBlockPart.callbacks.IndexCallback;
import com.example.fastindustrialdevelopment.SimulationPart.ConnectionHandler;
import com.example.fastindustrialdevelopment.SimulationPart.RunFragment;
import com.example.fastindustrialdevelopment.SimulationPart.RunSurface;
import com.example.fastindustrialdevelopment.SimulationPart.registry.RunState;
import com.example.fastindustrialdevelopment.Util.ScreenOrientationHelper;

import app.callbacks.MotionListener;
import app.callbacks.StateRestorer;
import app.callbacks.StateSaver;
import app.callbacks.TouchFilter;
import app.callbacks.BundleListener;

import java.util.ArrayList;
import java.util.List;

public class VccView extends CircuitComponent implements TouchFilter, MotionListener, StateRestorer, StateSaver, Refreshable, IndexCallback {

    /*Dimensioni default*/
    private float hitMargin;
    /**
     * Sizes are unzoomed surface units; hit tests multiply them by surface.zoom. getPinPosition
     * and the label use width for vertical offsets too, which matches height only while both stay
     * equal.
     */
    private float width = 100.0f;
    private float height = 100.0f;
    /**
     * World position of the block; draw places the body halfSize to the right of posX, so at
     * default size it spans posX+50 to posX+150 horizontally.
     */
    public float posX, posY;
    private float dragStartTouchX;
    private float dragStartTouchY;
    private float dragStartBlockX;
    private float dragStartBlockY;
    /**
     * Written only by draw, so hit tests and the menu anchor use the last drawn frame's values,
     * which are 0 before the first draw.
     */
    private float screenX, screenY;
    /**
     * Fields initialize in declaration order, so width is already 100 here and this is 50; later
     * changes to width do not update it.
     */
    private float halfSize = this.width / 2.0f;

    public static float pinRadius = 5.0f;
    public static final float supplyVoltage = 5f;

    /**
     * Set true only by openDialog; while true, draw paints the thicker highlight arrow and a
     * highlight-coloured pin.
     */
    private boolean isConnecting = false;

    /**
     * Indices into surface.assetWires of wires on the output pin; onIndexSelected keeps them
     * aligned when a wire is removed, and refresh copies them into ioModel.
     */
    public List<Integer> connectedPins = new ArrayList<>();

    /**
     * Read once from the static ConnectionHandler.connectionListener, so a listener installed
     * after construction is not seen by this instance.
     */
    private BundleListener eventSender;
    /**
     * Both hold this, so the delete path removes from the shared lists the very reference that was
     * added.
     */
    private final IndexCallback connectionListener;
    private final Refreshable removeListener;

    private BlockConfig ioModel;
    private Context context;
    public int rotation = 0;
    private Paint bodyPaint;
    private Paint fillPaint;
    private Paint pinOnePaint;
    private Paint pinTwoPaint;
    private Paint outlinePaint;
    private Paint highlightPaint;
    private Paint textPaint;
    private int pinColor;
    private int activeColor;

    private boolean isPinOneActive;
    private boolean isPinTwoActive;

    /**
     * Public aliases of this that the surface lists store; deletion removes these same references.
     */
    public RunSurface surface;
    public TouchFilter touchListener;
    public MotionListener wireListener;
    public StateSaver pinListener;

    public VccView(RunSurface surface) {

        super();
        this.context = surface.getContext();

        initPaints();

        this.surface = surface;
        this.pinColor = Color.GRAY;
        this.activeColor = Color.parseColor("#0066aa");

        this.touchListener = this;
        this.wireListener = this;
        this.pinListener = this;

        this.eventSender = ConnectionHandler.connectionListener;
        this.connectionListener = this;
        this.removeListener = this;

        // Each of these registrations is undone by the delete case of handleAction.
        this.surface.touchBlocks.add(this);
        this.surface.clickBlocks.add(wireListener);
        this.surface.vccs.add(this);
        RunSurface.logAssetWireDeleteListeners.add(this);

        // Built after the add to vccs, so indexOf yields this view's slot; posX and posY are still
        // 0 here and refresh later writes the real values.
        ioModel = new BlockConfig("VCCView", surface.vccs.indexOf(this), posY, posX, connectedPins, null, rotation);

        RunState.pendingBlocks.add(ioModel);
        RunState.components.add(this);
    }

    /**
     * Does nothing after a successful build; otherwise it marks the output pin active and sends a
     * connect request carrying the pin position.
     */
    private void startConnect(){

        if(!RunFragment.buildSucceeded){
            isConnecting = false;
            isPinOneActive = false;
            isPinTwoActive = true;

            Bundle bundle = new Bundle();
            bundle.putString("action", "connect");
            bundle.putBoolean("isConnectPinOutput", true);

            // If no pin is waiting, this view becomes the first end with normalDirection true;
            // otherwise it becomes the second end with normalDirection false.
            if(ConnectionHandler.pendingFirst == null){
                bundle.putBoolean("normalDirection", true);
                ConnectionHandler.pendingFirst = pinListener;
            } else {
                bundle.putBoolean("normalDirection", false);
                ConnectionHandler.pendingSecond = pinListener;
            }
            // Example at rotation 0 with posX 10 and posY 20: the pin is at (110, 120).
            Point pos = getPinPosition(rotation);
            bundle.putFloat("x", pos.x);
            bundle.putFloat("y", pos.y);
            eventSender.onBundle(bundle);

            updatePinPosition();

        }

    }

    private void openDialog(){

        if(!RunFragment.buildSucceeded){
            // Anchored at the zoomed left edge and 100 units below the top before zoom: at zoom 2
            // with screenX 60 and screenY 40 the point is (120, 280).
            new ObjectMenuDialog(context, surface, surface.zoom * screenX, (screenY + 100) * surface.zoom, new StateRestorer() {
                @Override
                public void onRestore(Bundle bundle) {
                    // Runs when the menu returns a choice: panning is turned off, the choice is
                    // dispatched, and system UI is hidden again.
                    surface.panning = false;
                    handleAction(bundle);
                    ScreenOrientationHelper.hideSystemUi(surface.activity);
                }
            });

            surface.tapPending = false;

            // The highlight stays on until handleAction, a touch, or a tap that misses the block
            // clears it.
            isConnecting = true;
            isPinOneActive = false;
            isPinTwoActive = false;

            updatePinPosition();
        }

    }

    /**
     * Flags are cleared first so the highlight from openDialog goes away whatever the choice;
     * onRestore also routes here.
     */
    private void handleAction(Bundle bundle){

        isConnecting = false;
        isPinOneActive = false;
        isPinTwoActive = false;

        String action = bundle.getString("action");

        switch (action){

            // Notifies the connection listener, unregisters from every list the constructor
            // joined, and removes each output wire through the surface.
            case "delete":
                Bundle data = new Bundle();
                data.putString("action", "delete");
                eventSender.onBundle(data);

                RunSurface.logAssetWireDeleteListeners.remove(connectionListener);
                surface.clickBlocks.remove(wireListener);
                surface.touchBlocks.remove(touchListener);
                RunState.components.remove(removeListener);

                for(WireView wireItem : getOutputWires()){
                    surface.removeAssetWire(wireItem);
                }

                RunState.pendingBlocks.remove(ioModel);

                // Removing this view shifts the vccs index of every later VCC view; refresh
                // recomputes its slot with indexOf.
                surface.vccs.remove(VccView.this);
                break;

            case "manage":
                break;

            case "rotate":
                // Cycles 0, 90, 180, 270, then back to 0, and the pin position is recomputed so
                // wires follow the moved pin.
                rotation += 90;
                if(rotation > 270){
                    rotation = 0;
                }
                updatePinPosition();
                break;

        }

    }

    // -------------------------------------------------------------------------
    //  Interfaces And CallBack
    // -------------------------------------------------------------------------

    @Override
    public boolean onTouchIntercept(MotionEvent event) {
        isConnecting = false;
        isPinOneActive = false;
        isPinTwoActive = false;

        float touchEventX = event.getX();
        float touchEventY = event.getY();

        // Bounds in screen pixels, e.g. screenX 100, width 100 and zoom 1.5 give left 150 and
        // right 300.
        float left   = screenX * surface.zoom;
        float top    = screenY * surface.zoom;
        float right  = (screenX + width) * surface.zoom;
        float bottom = (screenY + height) * surface.zoom;

        // The margin scales with zoom: 30 at zoom 1, 60 at zoom 2. At zoom 1 the accepted x range
        // runs from left - 30 to right + 30.
        hitMargin = surface.zoom * 30;

        // The area extends one margin before and after the block
        if (touchEventX < left - hitMargin || touchEventX >= right + hitMargin ||
                touchEventY < top - hitMargin || touchEventY >= bottom + hitMargin) {
            // Touches outside the margin box return true without moving the block or setting
            // panning.
            return true;
        }

        // Set for every touch inside the box, including action types the switch below rejects.
        surface.panning = true;

        switch (event.getAction()) {

            case MotionEvent.ACTION_DOWN:
                // Records the block position in zoomed pixels and the raw finger position, so a
                // move adds only the finger's displacement.
                dragStartBlockX = posX * surface.zoom;
                dragStartBlockY = posY * surface.zoom;
                dragStartTouchX = event.getRawX();
                dragStartTouchY = event.getRawY();
                break;

            case MotionEvent.ACTION_MOVE:
                if (!RunFragment.buildSucceeded) {

                    // Example: zoom 2 and posX 50 give a start of 100; if the raw x moves from 300
                    // to 340, (int)140 + 1 = 141 and posX becomes 70.5.
                    int deltaX = (int) (dragStartBlockX + event.getRawX() - dragStartTouchX) + 1;
                    posX = (float) deltaX / surface.zoom;

                    int deltaY = (int) (dragStartBlockY + event.getRawY() - dragStartTouchY) + 1;
                    posY = (float) deltaY / surface.zoom;

                }
                break;

            case MotionEvent.ACTION_UP:
                isConnecting = false;
                isPinOneActive = false;
                isPinTwoActive = false;
                break;

            default:
                // Other actions return false and skip the pin update below.
                return false;

        }

        if(!RunFragment.buildSucceeded) updatePinPosition();

        return true;

    }

    @Override
    public void onSave(Bundle data) {

        // getBoolean yields false when the key is missing, so only explicit output-pin requests
        // attach a wire.
        Boolean isConnectPinOutput = data.getBoolean("isConnectPinOutput");
        String action = data.getString("action");

        if(action.equals("disconnectWirePointerPinOutput")) {
            outputWires.remove(ConnectionHandler.wireManager);
            Integer index = surface.assetWires.indexOf(ConnectionHandler.wireManager);
            // The index is a boxed Integer, so remove(Object) drops the entry equal to the wire's
            // index, e.g. [7, 3] with wire index 3 becomes [7].
            connectedPins.remove(index);
            return;
        }

        if(isConnectPinOutput){
            // Makes this view terminal 2 of the wire, then records the wire and its position in
            // assetWires.
            ConnectionHandler.wireManager.attachTerminal(this, 2);
            outputWires.add(ConnectionHandler.wireManager);

            connectedPins.add(surface.assetWires.indexOf(ConnectionHandler.wireManager));
        }

    }

    @Override
    public void onRestore(Bundle data) {
        // Menu results delivered through this interface take the same path as the dialog callback.
        handleAction(data);
    }

    @Override
    public void onIndexSelected(int indiceRimosso) {
        // Reads assetWires.get(indiceRimosso), so the wire must still be at that index when this
        // runs.
        if (connectedPins.contains(indiceRimosso)) {
            connectedPins.remove((Integer) indiceRimosso);
            outputWires.remove(surface.assetWires.get(indiceRimosso));
        }

        // Iterates a copy and shifts later indices down by one, e.g. [2, 5] with 2 removed becomes
        // [5] and then [4].
        for (Integer idx : getConnectedPins()) {
            if (idx >= indiceRimosso) {
                connectedPins.set(connectedPins.indexOf(idx), idx - 1);
            }
        }
    }

    /**
     * The pin band is tested before the body, so a tap in their overlap, the inner margin strip
     * along the pin edge, starts a connection instead of opening the menu.
     */
    @Override
    public void onMotion(MotionEvent event) {

        float touchEventX = event.getX();
        float touchEventY = event.getY();
        float left   = screenX * surface.zoom;
        float top    = screenY * surface.zoom;
        float right  = (screenX + width) * surface.zoom;
        float bottom = (screenY + height) * surface.zoom;
        hitMargin = surface.zoom * 30;

        // The pin edge follows the canvas rotation in draw: 0 bottom, 90 left, 180 top, 270 right.
        switch (rotation) {

            case 90:
                if (touchEventX >= left - hitMargin && touchEventX < left + hitMargin &&
                        touchEventY >= top && touchEventY < bottom) {
                    startConnect();
                    return;
                }
                if (touchEventX >= left && touchEventX < right &&
                        touchEventY >= top && touchEventY < bottom) {
                    openDialog();
                    return;
                }
                break;

            case 180:
                if (touchEventX >= left && touchEventX < right &&
                        touchEventY >= top - hitMargin && touchEventY < top + hitMargin) {
                    startConnect();
                    return;
                }
                if (touchEventX >= left && touchEventX < right &&
                        touchEventY >= top && touchEventY < bottom) {
                    openDialog();
                    return;
                }
                break;

            case 270:
                if (touchEventX >= right - hitMargin && touchEventX < right + hitMargin &&
                        touchEventY >= top && touchEventY < bottom) {
                    startConnect();
                    return;
                }
                if (touchEventX >= left && touchEventX < right &&
                        touchEventY >= top && touchEventY < bottom) {
                    openDialog();
                    return;
                }
                break;

            // Example at zoom 1 with screenY 200 and height 100: the band covers y from 270 to
            // below 330, and the body covers y from 200 to below 300.
            case 0:
                if (touchEventX >= left && touchEventX < right &&
                        touchEventY >= bottom - hitMargin && touchEventY < bottom + hitMargin) {
                    startConnect();
                    return;
                }
                if (touchEventX >= left && touchEventX < right &&
                        touchEventY >= top && touchEventY < bottom) {
                    openDialog();
                    return;
                }
                break;

            default:
                // A rotation outside the four values returns without clearing the flags.
                return;
        }

        // A tap that misses both the pin band and the body clears the highlight.
        isConnecting = false;
        isPinOneActive = false;
        isPinTwoActive = false;

    }

    @Override
    public void refresh() {

        // setGroup receives the rotation and reserveSlot the current slot in surface.vccs, which
        // shifts when an earlier VCC is deleted.
        ioModel.setPosX(posX);
        ioModel.setPosY(posY);
        ioModel.setInputIndices(connectedPins);
        ioModel.setGroup(rotation);
        ioModel.reserveSlot(surface.vccs.indexOf(this));

        List<BlockConfig> pendingBlocks = RunState.pendingBlocks;
        // Writes the same object back at its own position in the shared list.
        pendingBlocks.set(pendingBlocks.indexOf(ioModel), ioModel);

    }

    // -------------------------------------------------------------------------
    //  Getters
    // -------------------------------------------------------------------------
    public List<Integer> getConnectedPins() {
        // Returns a copy so callers can iterate while connectedPins is being edited.
        return new ArrayList<>(connectedPins);
    }

    // -------------------------------------------------------------------------
    //  Draw Methods
    // -------------------------------------------------------------------------

    private void drawArrowLine(Canvas canvas, float sx, float sy, float ex, float ey, Paint paint) {
        // Valori per la testa della freccia:
        double headAngle = 60.0f;
        // The head has a 60-degree apex and 20-pixel sides.
        double headLength = 20.0f;

        float lineangle = (float) Math.atan2(ey - sy, ex - sx);

        canvas.drawLine(sx, sy, ex, ey, paint);

        // Arrowhead triangle with its tip at the end point
        Path path = new Path();
        path.setFillType(Path.FillType.EVEN_ODD);
        path.moveTo(ex, ey);

        // Example for an upward vertical line: lineangle is -90 degrees, the sides lie at -120 and
        // -60 degrees, and the corners land at (ex+10, ey+17.3) and (ex-10, ey+17.3), below the
        // tip.
        double halfHead = (float) (headAngle * Math.PI / 180.0) / 2.0;
        double firstSide = lineangle - halfHead;
        path.lineTo((float) (ex - Math.cos(firstSide) * headLength), (float) (ey - Math.sin(firstSide) * headLength));
        double secondSide = lineangle + halfHead;
        path.lineTo((float) (ex - Math.cos(secondSide) * headLength), (float) (ey - headLength * Math.sin(secondSide)));
        path.close();

        // A fresh Paint uses the default FILL style, so the head is always filled black whatever
        // paint is passed.
        Paint p = new Paint();
        p.setColor(Color.BLACK);

        canvas.drawPath(path, p);

    }

    /**
     * With default size the body centre is (posX+100, posY+50); rotation 0 gives bottom centre
     * (posX+100, posY+100), 90 left (posX+50, posY+50), 180 top (posX+100, posY), 270 right
     * (posX+150, posY+50), and any other value falls back to rotation 0.
     */
    private Point getPinPosition(int rotation){

        float baseX = posX + width;
        float baseY = posY + width;

        switch (rotation){

            case 90:
                baseX -= halfSize;
                baseY -= halfSize;
                break;

            case 180:
                baseY -= width;
                break;

            case 270:
                baseX += halfSize;
                baseY -= halfSize;
                break;

        }

        return new Point((int) baseX, (int) baseY);

    }

    public void draw(Canvas canvas) {
        screenX = (posX + halfSize) + surface.offsetX;
        screenY = posY + surface.offsetY;

        // Salva lo stato corrente della matrice del canvas
        canvas.save();
        // Rotates around the body centre so the arrow and pin turn together; the label drawn after
        // restore stays upright.
        canvas.rotate(rotation, screenX + halfSize, screenY + halfSize);

        // Disegna la freccia con l'angolo aggiornato (centrato)
        drawArrowLine(canvas, screenX + halfSize, screenY + height, screenX + halfSize, screenY, outlinePaint);

        // After a successful build, every draw call sends voltage 5 with type ACTIVE to each
        // output wire.
        if(RunFragment.buildSucceeded){
            for(WireView wire : getOutputWires()){

                Bundle data = new Bundle();
                data.putFloat("voltage", 5f);
                data.putString("type", "ACTIVE");

                wire.setData(data);
            }
        }

        if (!isConnecting) {
            pinOnePaint.setColor(isPinOneActive ? activeColor : pinColor);
            pinTwoPaint.setColor(isPinTwoActive ? activeColor : pinColor);

            bodyPaint.setColor(pinColor);

            // The pin is a 15 by 15 square centred under the bottom edge of the body.
            canvas.drawRect(screenX + halfSize - 7.5f, screenY + height, screenX + halfSize + 7.5f, screenY + height + 15f, pinTwoPaint);

        } else {
            // A second, thicker arrow is drawn over the normal one.
            drawArrowLine(canvas, screenX + halfSize, screenY + this.height, screenX + halfSize, screenY, highlightPaint);

            bodyPaint.setColor(Color.parseColor("#006699"));
            canvas.drawRect(screenX + halfSize - 7.5f, screenY + height, screenX + halfSize + 7.5f, screenY + height + 15f, bodyPaint);

        }

        // Ripristina lo stato originale
        canvas.restore();

        textPaint.setColor(Color.parseColor("#0066aa"));
        textPaint.setTextSize(12f);
        // Placed at the body's bottom-right corner, using width as the vertical offset.
        canvas.drawText("VCC", screenX + width, screenY + width, textPaint);


    }

    /**
     * Publishes the pin position into the inherited maxXAlt and maxY; runs after moves, rotation
     * and connection start.
     */
    public void updatePinPosition(){

        Point pos = getPinPosition(rotation);
        maxXAlt = pos.x;
        maxY = pos.y;

    }

    /**
     * Outline paints the normal arrow and highlight the selected one; body and pin paints get
     * their colours in draw on each call.
     */
    private void initPaints() {
        outlinePaint = new Paint();
        outlinePaint.setColor(Color.BLACK);
        outlinePaint.setAntiAlias(true);
        outlinePaint.setStrokeWidth(3.0f);
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setStrokeJoin(Paint.Join.ROUND);
        outlinePaint.setStrokeCap(Paint.Cap.ROUND);

        highlightPaint = new Paint();
        highlightPaint.setColor(Color.parseColor("#006699"));
        highlightPaint.setAntiAlias(true);
        highlightPaint.setStrokeWidth(6.0f);
        highlightPaint.setStyle(Paint.Style.STROKE);
        highlightPaint.setStrokeJoin(Paint.Join.ROUND);
        highlightPaint.setStrokeCap(Paint.Cap.ROUND);

        bodyPaint = new Paint();
        pinTwoPaint = new Paint();
        pinOnePaint = new Paint();

        fillPaint = new Paint();
        fillPaint.setColor(Color.parseColor("#5555fd"));
        fillPaint.setAntiAlias(true);
        fillPaint.setStrokeWidth(6.0f);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setStrokeJoin(Paint.Join.ROUND);
        fillPaint.setStrokeCap(Paint.Cap.ROUND);

        textPaint = new Paint();
        textPaint.setColor(Color.parseColor("#0066aa"));
        textPaint.setTextSize(12f);

    }
}
