/*
 * Draws a diamond-shaped block with four round pins, and handles touches that drag it, select it
 * or start a wire from one of its pins. draw caches the block's on-canvas left and top, and both
 * touch methods scale those by zoom into screen bounds, so hit tests follow the last drawn frame.
 * onMotion picks a pin zone, stores this block's live wire list and owner in
 * WireConnectionHandler, and sends a connect bundle to actionHandler. onSave then removes or adds
 * WireConnectionHandler.selectedPin in the matching list. Dragging moves positionX and positionY
 * and re-anchors every connected wire, while onRestore handles the delete and manage actions.
 */
package com.example.fastindustrialdevelopment.IOBlockPart.pinview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.view.MotionEvent;
import android.widget.Toast;

import com.example.fastindustrialdevelopment.IOBlockPart.BaseSurface;
import com.example.fastindustrialdevelopment.IOBlockPart.DialogView.BlockToolbar;
import com.example.fastindustrialdevelopment.IOBlockPart.WireConnectionHandler;
import com.example.fastindustrialdevelopment.IOBlockPart.WireView;
import com.google.android.material.snackbar.Snackbar;

import app.callbacks.BundleListener;
import app.callbacks.MotionListener;
import app.callbacks.StateRestorer;
import app.callbacks.StateSaver;
import app.callbacks.TouchFilter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PinWidget implements TouchFilter, MotionListener, StateRestorer, StateSaver {

    /**
     * Drawn first on every draw call, under the pins and any highlight.
     */
    private Paint bodyPaint;


    private BaseSurface surface;
    /**
     * Overlaid on the body only while isDrawingWire is set.
     */
    private Paint highlightPaint;
    /**
     * Paint for the left pin, which never highlights; while isDrawingWire it is reused for all
     * four pins in one fixed color.
     */
    private Paint pinPaint;
    /**
     * Top pin (input): activeColor while isHoverInput, otherwise idleColor.
     */
    private Paint inputPaint;
    /**
     * Right pin, which onMotion ties to secondOutputWires.
     */
    private Paint output1Paint;
    /**
     * Bottom pin, which onMotion ties to outputWires.
     */
    private Paint output2Paint;
    /**
     * Canvas position at ACTION_DOWN; each ACTION_MOVE adds the zoom-corrected finger travel to
     * it.
     */
    private float dragStartY;
    private float dragStartX;
    /**
     * Raw screen coordinates at ACTION_DOWN, subtracted from later raw coordinates to get drag
     * distance in screen pixels.
     */
    private float touchRawY;
    private float touchRawX;
    /**
     * Wires ending at the top pin; onSave edits this list, and onMotion hands it to
     * WireConnectionHandler.inputPins.
     */
    public List<WireView> inputWires;
    /**
     * Wires leaving the bottom pin: "output2" in onMotion, "isConnectPinOutput" in onSave.
     */
    public List<WireView> outputWires;


    /**
     * Wires leaving the right pin: onMotion's "output1" zone and onSave's "isConnectPinOutput1"
     * flag both map here.
     */
    public List<WireView> secondOutputWires;
    /**
     * Given to WireConnectionHandler as the input or output pin handler whenever a pin zone is
     * touched.
     */
    public StateSaver owner;
    private Context context;

    /**
     * Receives connect bundles from onMotion and a delete bundle from onRestore.
     */
    private BundleListener actionHandler;
    /**
     * Removed from surface.onTouchBlockListeners when this block is deleted.
     */
    public TouchFilter listener;
    /**
     * Block position in canvas units, before surface offset and zoom; the wire anchors are derived
     * from it.
     */
    public float positionY ;
    /**
     * Set true only by a tap on the block body; draw then shows the highlight and fixed-color
     * pins.
     */
    private boolean isDrawingWire;
    /**
     * Hover flags: at most one is true, chosen by onMotion's pin zones and cleared by every touch
     * intercept and restore.
     */
    private boolean isHoverInput;
    private boolean isHoverOutput1;
    private boolean isHoverOutput2;
    public float positionX ;
    private int idleColor;
    private int activeColor;

    /**
     * On-canvas corner of the diamond, including the surface offset but not zoom, written by draw
     * and read by the hit tests and BlockToolbar.
     */
    private float top;
    private float left;
    /**
     * draw uses pinSize for both width and height, but the hit tests use pinSize for width and
     * pinSpan for height.
     */
    private float pinSize;
    private float pinSpan;

    /**
     * The path runs through the bottom, left, top and right vertices of the size-by-size box at
     * (posX, posY). h uses integer division, so for an odd size such as 41 the vertices sit at
     * posX+20 rather than the true middle, 20.5.
     */
    public void drawDiamond(Canvas canvas, Paint paint, int posX, int posY, int size) {
        int h = size / 2;  // half-height of the diamond
        Path diamond = new Path();

        diamond.moveTo(posX + h, posY + size);    // bottom vertex
        diamond.lineTo(posX, posY + h);           // left vertex
        diamond.lineTo(posX + h, posY);           // top vertex
        diamond.lineTo(posX + size, posY + h);     // right vertex
        diamond.lineTo(posX + h, posY + size);    // back to bottom vertex
        diamond.close();  // close path to complete the diamond

        canvas.drawPath(diamond, paint);  // draw filled or outlined depending on paint style
    }

    /**
     * Moves the block while a touch lies inside its zoomed bounds, and keeps wire ends on its
     * pins. A touch outside returns true after only clearing the hover flags. Inside, it sets
     * surface.blockDragged; then DOWN records the start, MOVE applies the offset, UP clears the
     * flags, and any other action returns false before the wires are updated.
     */
    @Override
    public boolean onTouchIntercept(MotionEvent touchEvent) {
        // Clearing hover state first means any touch routed here drops the pin highlight on the
        // next draw.
        isDrawingWire = false;
        isHoverInput = false;
        isHoverOutput1 = false;
        isHoverOutput2 = false;

        float touchX = touchEvent.getX();
        float touchY = touchEvent.getY();

        // left and top come from the last draw in unscaled canvas units, so multiplying by
        // zoomScale gives screen pixels that compare with getX and getY.
        float pinScaledLeft = left * surface.zoomScale;
        float pinScaledTop = top * surface.zoomScale;
        float pinScaledRight = (left + pinSize) * surface.zoomScale;
        float pinScaledBottom = (top + pinSpan) * surface.zoomScale;

        if (!(touchX >= pinScaledLeft &&
                touchX < pinScaledRight &&
                touchY >= pinScaledTop &&
                touchY < pinScaledBottom)) {
            return true;
        }

        surface.blockDragged = true;

        float startX, startY, offsetX, offsetY, newPosX, newPosY;

        switch (touchEvent.getAction()) {
            case MotionEvent.ACTION_MOVE:
                // Add 1-pixel offset
                offsetX = dragStartX + (touchEvent.getRawX() - touchRawX) / surface.zoomScale;
                offsetY = dragStartY + (touchEvent.getRawY() - touchRawY) / surface.zoomScale;

                // Dividing by zoomScale turns screen travel into canvas units: start 100 with 50
                // px of raw travel at zoom 2 gives 125.0, which truncates to 125 and becomes 126.
                newPosX = ((int) offsetX) + 1;
                newPosY = ((int) offsetY) + 1;

                positionX = newPosX;
                positionY = newPosY;
                break;

            case MotionEvent.ACTION_DOWN:
                // MOVE measures from these values, so it relies on a DOWN having been seen first.
                startX = positionX;
                startY = positionY;

                dragStartX = startX;
                dragStartY = startY;

                touchRawX = touchEvent.getRawX();
                touchRawY = touchEvent.getRawY();
                break;

            case MotionEvent.ACTION_UP:
                // UP only needs the flags cleared; the wires are still re-anchored below.
                isDrawingWire = false;
                isHoverInput = false;
                isHoverOutput1 = false;
                isHoverOutput2 = false;
                break;

            default:
                // Returning false here skips re-anchoring for CANCEL and any other action.
                return false;
        }

        // ---- UPDATE INPUT ANCHOR FOR WIRES ----
        Iterator<WireView> inputWireIter = getInputWires().iterator();

        // This is the top pin: draw puts it at left + pinSize/2, which is positionX + pinSize
        // before the surface offset.
        float inputAnchorX = positionX + pinSize;
        float inputAnchorY = positionY;

        while (inputWireIter.hasNext()) {
            WireView wire = inputWireIter.next();
            wire.setAnchor(inputAnchorX, inputAnchorY);
        }

        // ---- UPDATE PRIMARY OUTPUT ANCHOR ----
        Iterator<WireView> outputWireIter = getOutputWires().iterator();

        // Bottom vertex, where outputWires start.
        float firstOutputX = positionX + pinSize;
        float firstOutputY = positionY + pinSize;

        while (outputWireIter.hasNext()) {
            WireView wire = outputWireIter.next();
            wire.setOrigin(firstOutputX, firstOutputY);
        }

        // ---- UPDATE SECONDARY OUTPUT ANCHOR ----
        Iterator<WireView> secondOutputWireIter = getSecondOutputWires().iterator();

        // Right vertex at left + pinSize, which is positionX + 1.5·pinSize; with pinSize 40 the
        // origin is (positionX+60, positionY+20).
        float secondOutputX = positionX + pinSize + (pinSize / 2f);
        float secondOutputY = positionY + pinSize / 2f;

        while (secondOutputWireIter.hasNext()) {
            WireView wire = secondOutputWireIter.next();
            wire.setOrigin(secondOutputX, secondOutputY);
        }

        return true;
    }

    /**
     * Applies a wire change to WireConnectionHandler.selectedPin. First comes a removal chosen by
     * the action string, then at most one addition chosen by the flags, checked in input, output,
     * output1 order. getBoolean yields false for absent keys, so a bundle carrying only an action
     * just removes.
     */
    @Override
    public void onSave(Bundle bundle) {


        Boolean isConnectPinInput = bundle.getBoolean("isConnectPinInput");
        Boolean isConnectPinOutput = bundle.getBoolean("isConnectPinOutput");
        Boolean isConnectPinOutput1 = bundle.getBoolean("isConnectPinOutput1");

        String action = bundle.getString("action");


        // The removal runs before the add, so one bundle can move selectedPin from one of this
        // block's lists to another.
        if (action.equals("disconnectWirePointerPinInput"))
            this.inputWires.remove(WireConnectionHandler.selectedPin);
        else if (action.equals("disconnectWirePointerPinOutput"))
            this.outputWires.remove(WireConnectionHandler.selectedPin);
        else if (action.equals("disconnectWirePointerPinOutput1"))
            this.secondOutputWires.remove(WireConnectionHandler.selectedPin);


        if (isConnectPinInput) {
            this.inputWires.add(WireConnectionHandler.selectedPin);
        } else if (isConnectPinOutput) {

            this.outputWires.add(WireConnectionHandler.selectedPin);
        } else if (isConnectPinOutput1) {
            this.secondOutputWires.add(WireConnectionHandler.selectedPin);
        }

    }

    /**
     * Dispatches on the bundle's action. delete unregisters the block and its wires from the
     * surface, and manage only shows a toast with the block's index; the flags are cleared either
     * way.
     */
    @Override
    public void onRestore(Bundle currentState) {
        isDrawingWire = false;
        isHoverInput = false;
        isHoverOutput1 = false;
        isHoverOutput2 = false;


        String action = currentState.getString("action");

        if (action.equals("delete")) {
            // indexOf is read before the removal below, so the message shows the block's former
            // position.
            Snackbar.make(surface, "Action Delete :" + surface.decisionBlocks.indexOf(this), Snackbar.LENGTH_SHORT)
                    .setAction("Action", null).show();

            // A fresh bundle holding only the delete action is forwarded to actionHandler.
            Bundle bundle = new Bundle();
            bundle.putString("action", "delete");
            actionHandler.onBundle(bundle);
            surface.decisionBlocks.remove(this);
            surface.onTouchBlockListeners.remove(listener);

            // Each connected wire is removed from surface.wires; this block's own three lists are
            // left unchanged.
            List<WireView> inputWires = this.getInputWires();

            Iterator<WireView> inputWireIterator = inputWires.iterator();

            while (inputWireIterator.hasNext()) {
                WireView wv = inputWireIterator.next();
                surface.wires.remove(wv);
            }
            List<WireView> outputWires = this.getOutputWires();

            Iterator<WireView> outputWireIterator = outputWires.iterator();

            while (outputWireIterator.hasNext()) {
                WireView wv = outputWireIterator.next();
                surface.wires.remove(wv);
            }

            List<WireView> secondOutputWires = this.getSecondOutputWires();

            Iterator<WireView> secondOutputWireIterator = secondOutputWires.iterator();

            while (secondOutputWireIterator.hasNext()) {
                WireView wv = secondOutputWireIterator.next();
                surface.wires.remove(wv);
            }


        } else if (action.equals("manage")) {
            Toast.makeText(context, "Action Manage" + surface.decisionBlocks.indexOf(this), Toast.LENGTH_SHORT).show();
        }


    }

    /**
     * Returns a new list on each call, so callers may iterate or modify it without touching
     * inputWires; onSave and onMotion use the field itself.
     */
    public List<WireView> getInputWires() {
        return new ArrayList<>(inputWires);
    }

    /**
     * Tests zones in this order: input, right output, bottom output, then body; the first match
     * wins. The pin zones are bands 120 screen pixels wide, unscaled by zoom, centered on the top,
     * right and bottom edges. Because they come before the body test, a touch within 60 px of
     * those edges counts as a pin, and a touch at (right-10, top+10) picks input.
     */
    @Override
    public void onMotion(MotionEvent touchEvent) {
        float touchX = touchEvent.getX();
        float touchY = touchEvent.getY();

        float pinScaledLeft = left * surface.zoomScale;
        float pinScaledTop = top * surface.zoomScale;
        float pinScaledRight = (left + pinSize) * surface.zoomScale;
        float pinScaledBottom = (top + pinSpan) * surface.zoomScale;

        Bundle bundle;
        float yOffset;

        // Input pin zone around the top edge
        if (touchX >= pinScaledLeft && touchX < pinScaledRight && touchY >= pinScaledTop - 60 && touchY < pinScaledTop + 60) {

            isDrawingWire = false;
            isHoverInput = true;
            isHoverOutput1 = false;
            isHoverOutput2 = false;

            bundle = new Bundle();
            bundle.putString("action", "connect");
            bundle.putString("pin", "input");
            bundle.putString("pinNature", "input");

            // The live field is stored, not getInputWires' copy.
            WireConnectionHandler.inputPins = this.inputWires;
            WireConnectionHandler.inputPinHandler = owner;

            // x and y are the top pin's canvas coordinates, the same point onTouchIntercept
            // anchors input wires to.
            bundle.putFloat("x", positionX + pinSize);
            yOffset = positionY;

        } else if (touchX >= pinScaledRight - 60 && touchX < pinScaledRight + 60 && touchY >= pinScaledTop && touchY < pinScaledBottom) {

            isDrawingWire = false;
            isHoverInput = false;
            isHoverOutput1 = true;
            isHoverOutput2 = false;

            bundle = new Bundle();
            bundle.putString("action", "connect");
            bundle.putString("pin", "output");
            bundle.putString("pinNature", "output1");

            // The right-edge zone, labelled output1, uses secondOutputWires.
            WireConnectionHandler.outputPins = this.secondOutputWires;
            WireConnectionHandler.outputPinHandler = owner;

            bundle.putFloat("x", positionX + pinSize + (pinSize / 2f));
            yOffset = positionY + pinSize / 2f;

        } else if (touchX >= pinScaledLeft && touchX < pinScaledRight && touchY >= pinScaledBottom - 60 && touchY < pinScaledBottom + 60) {

            isDrawingWire = false;
            isHoverInput = false;
            isHoverOutput1 = false;
            isHoverOutput2 = true;

            bundle = new Bundle();
            bundle.putString("action", "connect");
            bundle.putString("pin", "output");
            bundle.putString("pinNature", "output2");

            // The bottom zone, labelled output2, uses outputWires.
            WireConnectionHandler.outputPins = this.outputWires;
            WireConnectionHandler.outputPinHandler = owner;

            bundle.putFloat("x", positionX + pinSize);
            yOffset = positionY + pinSize;

        } else if (touchX >= pinScaledLeft && touchX < pinScaledRight && touchY >= pinScaledTop && touchY < pinScaledBottom) {

            // A body tap opens a BlockToolbar at the cached left and top, then routes
            // surface.screenBlock to its touch listener; no bundle is sent.
            isDrawingWire = true;
            surface.dialogView = new BlockToolbar(this, surface, left, top);

            isHoverInput = false;
            isHoverOutput1 = false;
            isHoverOutput2 = false;
            surface.screenBlock = surface.dialogView.touchListener;

            return;

        } else {

            // Outside every zone, only the flags are cleared.
            isDrawingWire = false;
            isHoverInput = false;
            isHoverOutput1 = false;
            isHoverOutput2 = false;
            return;

        }

        // Send bundle with y-offset
        bundle.putFloat("y", yOffset);
        // The three pin branches share this send, each having filled in x and yOffset for its own
        // pin.
        actionHandler.onBundle(bundle);
    }


    /**
     * Copy of outputWires, the bottom pin's wires.
     */
    public List<WireView> getOutputWires() {
        return new ArrayList<>(outputWires);
    }

    /**
     * Copy of secondOutputWires, the right pin's wires.
     */
    public List<WireView> getSecondOutputWires() {
        return new ArrayList<>(secondOutputWires);
    }

    /**
     * Places the diamond pinSize/2 right of positionX, shifted by the surface offset, and stores
     * that corner in left and top for the hit tests. The pins are radius-15 circles on the four
     * vertices.
     */
    public void draw(Canvas canvas) {
        float halfSize = pinSize / 2.0f;

        float drawX = positionX + halfSize;
        float drawY = positionY;

        // The hit tests multiply these by zoomScale, so they are kept in unscaled canvas units.
        left = drawX + surface.offsetX;
        top = drawY + surface.offsetY;

        drawDiamond(canvas, bodyPaint, (int) left, (int) top, (int) pinSize);

        // While selected, the highlight is overlaid and all four pins share pinPaint; hover colors
        // are ignored.
        if (isDrawingWire) {
            drawDiamond(canvas, highlightPaint, (int) left, (int) top, (int) pinSize);

            pinPaint.setColor(Color.parseColor("#006699"));

            canvas.drawCircle(left + pinSize, top + halfSize, 15, pinPaint);
            canvas.drawCircle(left + halfSize, top, 15, pinPaint);
            canvas.drawCircle(left, top + halfSize, 15, pinPaint);
            canvas.drawCircle(left + halfSize, top + pinSize, 15, pinPaint);

        } else {

            // Otherwise each pin shows activeColor only while its hover flag is set.
            if (isHoverInput) {
                inputPaint.setColor(activeColor);
            } else {
                inputPaint.setColor(idleColor);
            }

            if (isHoverOutput1) {
                output1Paint.setColor(activeColor);
            } else {
                output1Paint.setColor(idleColor);
            }

            if (isHoverOutput2) {
                output2Paint.setColor(activeColor);
            } else {
                output2Paint.setColor(idleColor);
            }

            // The left vertex has no wire list and always stays idle.
            pinPaint.setColor(idleColor);

            canvas.drawCircle(left + pinSize, top + halfSize, 15, output1Paint);
            canvas.drawCircle(left + halfSize, top, 15, inputPaint);
            canvas.drawCircle(left, top + halfSize, 15, pinPaint);
            canvas.drawCircle(left + halfSize, top + pinSize, 15, output2Paint);
        }
    }


}
