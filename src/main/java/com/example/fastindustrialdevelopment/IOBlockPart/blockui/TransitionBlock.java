/*
 * Draws and edits one transition element of a block diagram on a BaseSurface: a vertical link with
 * a crossbar, labelled with its chosen pin conditions, timing, delay and comparators. The
 * constructor registers the block in surface.transitionBlocks, in BlockStore.items through its
 * BlockConfig, and in the static comparatorLists, all at the same index. Presses and moves go
 * through onTouchIntercept, which drags the block or resizes its double bars. Releases go through
 * onMotion, which starts wire connections or opens a popup menu whose choice reaches handleAction.
 * Editing happens in TransitionManagerActivity, and onActivityResult copies its result back.
 * refresh mirrors the state into the BlockConfig, and generateCode produces the block's code.
 */
package com.example.fastindustrialdevelopment.IOBlockPart.blockui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.view.MotionEvent;

import com.example.fastindustrialdevelopment.IOBlockPart.BaseSurface;
import com.example.fastindustrialdevelopment.IOBlockPart.DialogView.ObjectMenuDialog;
import com.example.fastindustrialdevelopment.IOBlockPart.DialogView.ViewBlockCode;
import com.example.fastindustrialdevelopment.IOBlockPart.IoBlockProgrammingFragment;
import com.example.fastindustrialdevelopment.IOBlockPart.ManagerView.TransitionManagerActivity;
import com.example.fastindustrialdevelopment.IOBlockPart.WireView;
import com.example.fastindustrialdevelopment.IOBlockPart.assembly.MacroRegistry;
import com.example.fastindustrialdevelopment.IOBlockPart.assembly.TransitionCodeGenerator;
import com.example.fastindustrialdevelopment.IOBlockPart.block.BlockConfig;
import com.example.fastindustrialdevelopment.IOBlockPart.block.BlockStore;
import com.example.fastindustrialdevelopment.SimulationPart.RunFragment;
import com.example.fastindustrialdevelopment.Util.DialogHelper;
import com.example.fastindustrialdevelopment.Util.ScreenOrientationHelper;
import com.google.android.material.snackbar.Snackbar;
import com.grafcetstudio.R;
import app.callbacks.StateRestorer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Wire positions come from posX/posY in world units. Drawing adds the surface offset, and hit
 * tests multiply by zoomScale, so keep these three spaces apart when changing geometry.
 */
public final class TransitionBlock extends BlockElement implements StateRestorer {

    /**
     * Kept in the static comparatorLists at this block's index and removed from it on delete. The
     * names that are drawn and edited live in comparators instead.
     */
    public List<String> comparatorList = new ArrayList<>();
    private Paint tickPaint;
    private Paint rightWirePaint;
    private Paint leftWirePaint;
    private Paint labelPaint;
    /**
     * Per-frame flag that stays 1 until some condition label is drawn. drawBlock shows "=1" only
     * if it is still 1, then resets it.
     */
    private int needsDefaultLabel = 1;
    /**
     * Lengths of the double bar drawn under the block when it has several outputs. One length
     * extends left of the block and the other right of its right edge, and dragging in
     * onTouchIntercept changes them.
     */
    public float leftHandleWidth = 120;
    public float rightHandleWidth = 120;


    /**
     * Same lengths for the double bar drawn above the block when it has several inputs.
     */
    public float lowerLeftHandleWidth = 120;
    public float lowerRightHandleWidth = 120;

    /**
     * Width and raw X captured on ACTION_DOWN, so each ACTION_MOVE computes the new width from the
     * total finger travel instead of adding up steps.
     */
    private float leftHandleStartWidth;
    private float leftHandleStartX;

    private float rightHandleStartWidth;
    private float rightHandleStartX;

    private float lowerLeftStartWidth;
    private float lowerLeftStartX;

    private float lowerRightStartWidth;
    private float lowerRightStartX;
    /**
     * One flag per label in IoBlockProgrammingFragment.pinNatureArray; a set entry makes that
     * label part of the condition. Only the first 20 labels are ever considered.
     */
    public boolean[] dataStates = new boolean[20];
    /**
     * Parallel to dataStates: a set entry draws a bar over that label, marking the complemented
     * input.
     */
    public boolean[] complementaryStates =  new boolean[20];
    /**
     * Drawn as whole seconds; any value above zero adds a "t = ..." label.
     */
    public float timing = 0;
    /**
     * Drawn together with delayUnit, and only the units "millis" and "micros" produce a label.
     */
    public float delay = 0;
    public String delayUnit = "millis";
    /**
     * Computed once during construction from the width and height at that moment; later changes to
     * width or height do not update them.
     */
    float halfWidth = width / 2.0F;
    float halfHeight = height / 2.0F;
    /**
     * Position in inputWires of the wire last snapped to in isReleaseValid. Its selected flag is
     * cleared later, and an out-of-range value falls back to 0.
     */
    private int selectedIndex;
    /**
     * Horizontal shift that starts the delay label after the timing label on the same row.
     */
    private int textOffset = 0;
    public Context context;
    public List<String> comparators = new ArrayList<>();

    /**
     * Shared by all transition blocks, with one entry per block at that block's index in
     * surface.transitionBlocks.
     */
    public static List<List<String>> comparatorLists = new ArrayList<>();
    public TransitionBlock(BaseSurface surface) {
        super(surface);
        context = surface.getContext();
        initPaints();
        new Path();
        this.surface = surface;

        if(IoBlockProgrammingFragment.blockNames.size() < 1){
            for(int i = 0; i < 20; i++) {
                complementaryStates[i] = false;
                dataStates[i] = false;
            }
        }

        // Order matters: the block must already be in transitionBlocks for indexOf(this) to give
        // its slot for the BlockConfig and for comparatorLists. List.add(index, e) throws when the
        // index exceeds comparatorLists' size, so both lists must keep step.
        surface.transitionBlocks.add(this);
        pinConnector = new BlockConfig("transitionBlockView", surface.transitionBlocks.indexOf(this), posX, posY, outputPinIndexes, inputPinIndexes, dataStates, complementaryStates, timing);
        BlockStore.items.add(pinConnector);
        comparatorLists.add(surface.transitionBlocks.indexOf(this), comparatorList);
    }

    /**
     * Creates the four paints once. drawBlock later changes labelPaint's color and size every
     * frame and gives rightWirePaint its color before each use.
     */
    private void initPaints() {

        tickPaint = new Paint();
        tickPaint.setColor(Color.BLACK);
        tickPaint.setAntiAlias(true);
        tickPaint.setStrokeWidth(2);
        tickPaint.setStyle(Paint.Style.STROKE);
        tickPaint.setStrokeJoin(Paint.Join.ROUND);
        tickPaint.setStrokeCap(Paint.Cap.ROUND);

        rightWirePaint = new Paint();
        rightWirePaint.setAntiAlias(true);
        rightWirePaint.setStrokeWidth(7);
        rightWirePaint.setStyle(Paint.Style.STROKE);
        rightWirePaint.setStrokeJoin(Paint.Join.ROUND);
        rightWirePaint.setStrokeCap(Paint.Cap.ROUND);

        leftWirePaint = new Paint();
        leftWirePaint.setColor(Color.BLACK);
        leftWirePaint.setAntiAlias(true);
        leftWirePaint.setStrokeWidth(7);
        leftWirePaint.setStyle(Paint.Style.STROKE);
        leftWirePaint.setStrokeJoin(Paint.Join.ROUND);
        leftWirePaint.setStrokeCap(Paint.Cap.ROUND);

        labelPaint = new Paint();
        labelPaint.setColor(Color.parseColor("#0066aa"));
        labelPaint.setAntiAlias(true);
        labelPaint.setStrokeWidth(2);
        labelPaint.setTextSize(55);
        labelPaint.setStrokeJoin(Paint.Join.ROUND);
        labelPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    /**
     * Input wires end at the block's right edge on its top line. With several inputs they end 15
     * units higher, on the upper bar above the block. Example: posX 100, width 80, posY 200 and
     * two inputs give the anchor (180, 185).
     */
    @Override
    public void updateGeometry() {
        float inputX = posX + width;
        float inputY = posY - 0;
        if (inputPinIndexes.size() > 1)
            inputY -= 15;

            for (WireView w : getInputWires()) {
                w.setAnchor(inputX, inputY);
            }
        updateChildren();
    }

    /**
     * Runs the base delete first, then drops the block from the surface's transition list.
     */
    public void removeSelf() {
        delete();
        surface.transitionBlocks.remove(this);
    }

    /**
     * Both getters return copies, so callers cannot change the block's lists through them;
     * drawBlock iterates the copy of comparators.
     */
    public List<String> getComparatorList(){
        return new ArrayList<>(comparatorList);
    }

    public List<String> getComparators(){
        return new ArrayList<>(comparators);
    }

    /**
     * A locked input wire fixes the block's height on screen. The first locked wire found pulls
     * posY to its origin and is re-anchored, and the output wires follow through updateChildren.
     */
    public void drawBlock(Canvas canvas) {

        for (WireView w : getInputWires()) {
            if (w.locked) {
                posY = w.originY;
                w.setAnchor(posX + width, posY);
                updateChildren();
                break;
            }
        }

        // Screen coordinates: the vertical link sits at left + halfWidth, which is posX + width +
        // offsetX while halfWidth is half the width.
        left = posX + halfWidth + surface.offsetX;
        top = posY + surface.offsetY;

            canvas.drawLine(left + halfWidth, top, left + halfWidth, top + height, linePaint);
            canvas.drawLine(left + 20, top + halfHeight, left + width - 20, top + halfHeight, linePaint);

            // Each enabled pin label takes a 50-unit column on the row at top + 115. For example,
            // pins 0 and 3 enabled put labels at offsets 0 and 50 from left + width - 15.
            int offset = 0;
            labelPaint.setColor(Color.parseColor("#000000"));
            labelPaint.setTextSize(20);

            for(int i = 0; i < 20; i++){
                if(dataStates[i]){
                    needsDefaultLabel = 0;
                    canvas.drawText(IoBlockProgrammingFragment.pinNatureArray[i], left + width - 15 + offset , top + 115, labelPaint);

                    // A complemented pin gets a bar 20 units wide at top + 95, over its label.
                    if(complementaryStates[i]){
                        canvas.drawLine(left + width - 15 + offset, top + 95, left + width + 5 + offset, top + 95, tickPaint);
                    }
                    offset = offset + 50;
                }
            }

            // The timing label sits on the row at top + 135. It sets textOffset to 12 units per
            // character of the float text, so timing 5 gives "5.0", 3 characters and a 36-unit
            // shift for the delay label.
            if(timing > 0){
                needsDefaultLabel = 0;
                canvas.drawText("t = " + (int) timing + " S.", left + width - 15, top + 135, labelPaint);
                textOffset = String.valueOf(timing).length() * 12;
            }

            // The delay label starts after the timing label by textOffset, and the delay is cut to
            // a whole number for display.
            if(delay > 0){
                needsDefaultLabel = 0;
                if(delayUnit.equals("millis")){
                    canvas.drawText("delay_ms = " + (long) delay + ".", left + width + textOffset - 15, top + 135, labelPaint);
                }else if(delayUnit.equals("micros")){
                    canvas.drawText("delay_\u00b5s = " + (long) delay + ".", left + width + textOffset - 15, top + 135, labelPaint);
                }
                textOffset = 0;
            }

            // Comparator names go on the row at top + 155, each followed by a period. Each name
            // moves the next one right by 12 units per character, so "A1" followed by "B22" starts
            // "B22" 24 units later.
            if(!comparators.isEmpty()){
                needsDefaultLabel = 0;
                int counter = 0;
                for(String key:getComparators()){
                    canvas.drawText(key + ".", left + width + counter - 15, top + 155, labelPaint);
                    counter = counter + key.length() * 12 ;
                }
            }

            // "=1" marks a transition with no condition: no pin, timing, delay or comparator label
            // was drawn this frame.
            if(needsDefaultLabel == 1){
                canvas.drawText("=1", left + width + textOffset - 10, top + 100, labelPaint);
            }

        // Reset so the next frame decides the default label and the delay shift from scratch.
        needsDefaultLabel = 1;
        textOffset = 0;

        // When not highlighted, the upper half shows the input connecting state and the lower half
        // the output connecting state. Each half uses selectedColor while that connection is being
        // made.
        if (!highlighted) {
            leftWirePaint.setColor(isConnectingInput ? selectedColor : outlineColor);
            rightWirePaint.setColor(isConnectingOutput ? selectedColor : outlineColor);
            outlinePaint.setColor(outlineColor);

            canvas.drawLine(left + halfWidth, top, left + halfWidth, top + halfHeight, leftWirePaint);
            canvas.drawLine(left + halfWidth, top + halfHeight, left + halfWidth, top + height, rightWirePaint);

                // While surface.changed is set, a circle is drawn near the block's top.
                if (surface.changed)
                    canvas.drawCircle(left + halfWidth, top + 25, 15, highlightPaint);
        } else {
            // When highlighted, the block uses the active paint after a successful build and the
            // highlight paint otherwise.
            if(RunFragment.buildSucceeded)
                applyActivePaint();
            else
                applyHighlightPaint();

            canvas.drawLine(left + halfWidth, top, left + halfWidth, top + height, outlinePaint);
            canvas.drawLine(left + 20, top + halfHeight, left + width - 20, top + halfHeight, outlinePaint);
        }

        // With several outputs, a double bar 15 units apart is drawn under the block, and the
        // block's output wires are marked disabled. With a single output they are enabled again on
        // every frame.
        if (outputPinIndexes.size() > 1) {

            canvas.drawLine(left - leftHandleWidth, top + height + 0, left + width + rightHandleWidth, top + height + 0, linePaint);

            canvas.drawLine(left - leftHandleWidth, top + height + 15 + 0, left + width + rightHandleWidth, top + height + 15 + 0, linePaint);

                for (WireView w : getOutputWires())
                    w.disabled = true;

        } else {
            for (WireView w : getOutputWires())
                w.disabled = false;
        }

        // With several inputs, the double bar is drawn along the top edge and 15 units above it,
        // sized by the lower handle widths.
        if (inputPinIndexes.size() > 1) {

            canvas.drawLine(left - lowerLeftHandleWidth, top - 15 - 0, left + width + lowerRightHandleWidth, top - 15 - 0, linePaint);

            canvas.drawLine(left - lowerLeftHandleWidth, top - 0, left + width + lowerRightHandleWidth, top - 0, linePaint);
        }

        // After a release, clears the selection of the input wire snapped in isReleaseValid. If
        // selectedIndex no longer points into inputWires, the exception is caught and the index
        // reset to 0.
        if(released){
            released = false;
            try{
                inputWires.get(selectedIndex).selected = false;
            }catch (Exception e){
                selectedIndex = 0;
            }
        }
    }

    /**
     * Uses two generators from different packages: the codegen one's output is appended to the
     * shared BaseSurface.setupCode, and the assembly one's output is returned. Every call appends
     * again, so two calls for one build add this block's setup code twice.
     */
    public String generateCode() {

        BaseSurface.setupCode = BaseSurface.setupCode + "\n" + new com.example.fastindustrialdevelopment.IOBlockPart.codegen.TransitionCodeGenerator(this).generateCode();
        return new TransitionCodeGenerator(this).generateCode();
    }

    /**
     * Output wires start at the block's right edge on its bottom line, or 15 units lower on the
     * lower bar when there are several outputs. Example: posX 100, width 80, posY 200, height 100
     * and two outputs give the origin (180, 315).
     */
    public void updateChildren() {
        float outputX = posX + width;
        float outputY = posY + height + 0;
        if (outputPinIndexes.size() > 1)
            outputY += 15;

        for (WireView w : getOutputWires())
            w.setOrigin(outputX, outputY);
    }

    /**
     * Handles presses and moves while editing. Once a build has succeeded, every event is consumed
     * with no effect, and true always claims the event from the surface.
     */
    @Override
    public boolean onTouchIntercept(MotionEvent e) {

        if (!RunFragment.buildSucceeded) {


            // Event coordinates are screen pixels, so the block bounds are scaled by zoomScale
            // before comparing.
            float evX = e.getX();
            float evY = e.getY();
            float left = this.left * surface.zoomScale;
            float top = this.top * surface.zoomScale;
            float right = (this.left + width) * surface.zoomScale;
            float bottom = (this.top + height) * surface.zoomScale;

            /* Output handles below the block */

            if (outputPinIndexes.size() > 1) {

                // The band 25 units above and below the bottom edge is split at this X into a left
                // and a right handle zone. The split is half of the scaled sum of the right edge
                // and both handle widths.
                float leftRacketCenterX = (((this.left + width) + rightHandleWidth + leftHandleWidth) * surface.zoomScale) / 2;
                float leftRacketRight = leftRacketCenterX;
                float leftRacketLeft = (this.left - leftHandleWidth) * surface.zoomScale;
                float leftRacketTop = ((this.top + height) + 0 - 25) * surface.zoomScale;
                float leftRacketBottom = ((this.top + height) + 0 + 25) * surface.zoomScale;

                float rightRacketLeft = leftRacketCenterX;
                float rightRacketRight = (this.left + width + rightHandleWidth + leftHandleWidth) * surface.zoomScale;
                float rightRacketTop = ((this.top + height) + 0 - 25) * surface.zoomScale;
                float rightRacketBottom = ((this.top + height) + 0 + 25) * surface.zoomScale;


                    // On ACTION_DOWN the current width and raw X are stored. Each ACTION_MOVE then
                    // sets the width to the start width plus the raw travel plus one, so start
                    // 120, down at raw 300 and a move to 340 give 161. Both cases set
                    // surface.blockDragged.
                    if (evX >= leftRacketLeft && evX < leftRacketRight && evY >= leftRacketTop && evY < leftRacketBottom) {
                        if (e.getAction() == MotionEvent.ACTION_DOWN) {
                            leftHandleStartWidth = leftHandleWidth;
                            leftHandleStartX = e.getRawX();
                            surface.blockDragged = true;
                            return true;
                        }
                        if (e.getAction() == MotionEvent.ACTION_MOVE) {
                            leftHandleWidth = (int) (leftHandleStartWidth + e.getRawX() - leftHandleStartX) + 1;
                        }
                        surface.blockDragged = true;
                        return true;
                    }

                    // The right zone drives rightHandleWidth by the same
                    // start-plus-travel-plus-one rule.
                    if (evX >= rightRacketLeft && evX < rightRacketRight && evY >= rightRacketTop && evY < rightRacketBottom) {
                        if (e.getAction() == MotionEvent.ACTION_DOWN) {
                            rightHandleStartWidth = rightHandleWidth;
                            rightHandleStartX = e.getRawX();
                            surface.blockDragged = true;
                            return true;
                        }
                        if (e.getAction() == MotionEvent.ACTION_MOVE) {
                            rightHandleWidth = (int) (rightHandleStartWidth + e.getRawX() - rightHandleStartX) + 1;
                        }
                        surface.blockDragged = true;
                        return true;
                    }

                }

            /* Input handles above the block */


                if (inputPinIndexes.size() > 1) {

                    // The upper band uses the same layout around the top edge; its split X is
                    // computed unscaled here and scaled below.
                    float leftRacketCenterX = (float) ((this.left + width) + lowerRightHandleWidth + lowerLeftHandleWidth);

                    float leftRacketTop = (float) ((this.top - 0 - 25) * surface.zoomScale);
                    float leftRacketRight = ((leftRacketCenterX * surface.zoomScale) / 2);
                    float leftRacketLeft = ((this.left - lowerLeftHandleWidth) * surface.zoomScale);
                    float leftRacketBottom = (float) ((this.top - 0 + 25) * surface.zoomScale);

                    float rightRacketLeft = (leftRacketCenterX * surface.zoomScale) / 2;
                    float rightRacketTop = (float) ((this.top - 0 - 25) * surface.zoomScale);
                    float rightRacketRight = ((this.left + width + lowerRightHandleWidth + lowerLeftHandleWidth) * surface.zoomScale);
                    float rightRacketBottom = (float) ((this.top - 0 + 25) * surface.zoomScale);

                    // The left zone drives lowerLeftHandleWidth by the same
                    // start-plus-travel-plus-one rule.
                    if (evX >= leftRacketLeft && evX < leftRacketRight && evY >= leftRacketTop && evY < leftRacketBottom) {
                        if (e.getAction() == MotionEvent.ACTION_DOWN) {
                            lowerLeftStartWidth = lowerLeftHandleWidth;
                            lowerLeftStartX = e.getRawX();
                            surface.blockDragged = true;
                            return true;
                        }
                        if (e.getAction() == MotionEvent.ACTION_MOVE) {
                            lowerLeftHandleWidth = (int) (lowerLeftStartWidth + e.getRawX() - lowerLeftStartX) + 1;
                        }
                        surface.blockDragged = true;
                        return true;
                    }

                    // The right zone drives lowerRightHandleWidth; handle zones are tested before
                    // the body, so a press on a handle resizes instead of moving the block.
                    if (evX >= rightRacketLeft && evX < rightRacketRight && evY >= rightRacketTop && evY < rightRacketBottom) {
                        if (e.getAction() == MotionEvent.ACTION_DOWN) {
                            lowerRightStartWidth = lowerRightHandleWidth;
                            lowerRightStartX = e.getRawX();
                            surface.blockDragged = true;
                            return true;
                        }
                        if (e.getAction() == MotionEvent.ACTION_MOVE) {
                            lowerRightHandleWidth = (int) (lowerRightStartWidth + e.getRawX() - lowerRightStartX) + 1;
                        }
                        surface.blockDragged = true;
                        return true;
                    }
                }

                /* Transition Block */


                if (evX >= left && evX < right && evY >= top && evY < bottom && !isDragging) {
                    // A press inside the body starts a drag once. isDragging then stays true, so
                    // later events skip this branch and go to onTouchUp.
                    surface.blockDragged = true;
                    isDragging = true;
                    if (e.getAction() == MotionEvent.ACTION_DOWN) {
                        startDrag(e);

                    }
                    return true;
                }
                // While dragging, every event goes to onTouchUp, even outside the body; events
                // outside the block are consumed as well.
                if (isDragging) {
                    surface.blockDragged = true;
                    onTouchUp(e);
                }
                return true;

        }else {


            return true;
        }

    }

    /**
     * Applies a menu choice delivered as a Bundle carrying an "action" string.
     */
    @Override
    public void onRestore(Bundle data) {
        handleAction(data);
    }

    /**
     * Leaves wire mode and resets before acting. Only "delete", "manage" and "viewCode" do
     * anything, and a Bundle without "action" makes equals throw on null.
     */
    private void handleAction(Bundle extras){
        surface.wireMode = false;
        reset();
        String action = extras.getString("action");
        if (action.equals("delete")) {

            // The snackbar shows the index before removal, since removeSelf runs last.
            // comparatorList is removed by value, and each comparator name is released from
            // MacroRegistry before the block deletes itself.
            Snackbar snackbar = Snackbar.make(surface, "Block " + surface.transitionBlocks.indexOf(this) + " deleted", Snackbar.LENGTH_SHORT);
            snackbar.setAction("Action", null).show();
            comparatorLists.remove(comparatorList);

            for(String key:comparators){
                MacroRegistry.removeName(key);
            }

            removeSelf();

        }else if (action.equals("manage")){
            // Warn only when no assignment other than "NC" was found
            boolean noInputConfigInRef = false;
            // Opens the manager at the first blockNames entry whose value is not "NC". The warning
            // shows only when the loop ends without such an entry after seeing an "NC", and an
            // empty map shows neither.
            for (Map.Entry<String, String> entry : IoBlockProgrammingFragment.blockNames.entrySet()) {
                if (entry.getValue().toString().equals("NC")) {
                    noInputConfigInRef = true;
                }else{
                    // Passes the current state as extras under request code 5. The index is the
                    // block's position in onManagerListeners, which onActivityResult compares so
                    // the block accepts only its own result.
                    surface.releaseResources();

                    Intent intent = new Intent(context, TransitionManagerActivity.class);
                    intent.putExtra("index", surface.onManagerListeners.indexOf(simulationItem));
                    intent.putExtra("typeName", "transitionBlockView");
                    intent.putExtra("lastData", dataStates);
                    intent.putExtra("ComplementaryState", complementaryStates);
                    intent.putExtra("lastTimingState", timing);
                    intent.putExtra("lastDelay", delay);
                    intent.putExtra("lastDelayOptionUnity", delayUnit);
                    // The cast needs comparators to hold an ArrayList; its initializer and
                    // onActivityResult both assign one.
                    intent.putStringArrayListExtra("comparatorListContain", (ArrayList<String>) comparators);
                    surface.mainActivity.startActivityForResult(intent, 5);
                    noInputConfigInRef = false;
                    break;
                }
            }
            if(noInputConfigInRef){
                DialogHelper warningDialog = new DialogHelper(context);
                warningDialog.showHelpDialog(context.getResources().getString(R.string.Warning), context.getResources().getString(R.string.NoInputassignmentfound));
            }

        }else if (action.equals("viewCode")) {
            // Only the assembly generator runs here, so viewing the code leaves
            // BaseSurface.setupCode untouched.
            String code = new TransitionCodeGenerator(this).generateCode();

            Intent intent = new Intent(context,  ViewBlockCode.class);
            intent.putExtra("code", code);
            context.startActivity(intent);
        }
    }

    /**
     * Takes the index of a wire removed from surface.wires and drops that wire from this block's
     * lists. Every stored index at or above it then moves down one: inputs [2, 5] with index 3
     * become [2, 4]. surface.wires.get(index) must still return that wire when this runs.
     */
    @Override
    public void onIndexSelected(int index) {
        if (outputPinIndexes.contains(index)) {
            // The Integer cast picks remove(Object), so the value is removed rather than the entry
            // at that position.
            outputPinIndexes.remove((Integer) index);
            outputWires.remove(surface.wires.get(index));
        }
        if (inputPinIndexes.contains(index)) {
            inputPinIndexes.remove((Integer) index);
            inputWires.remove(surface.wires.get(index));
        }
        for (int k = 0; k < inputPinIndexes.size(); k++) {
            Integer i = inputPinIndexes.get(k);
            if (i >= index) {
                inputPinIndexes.set(k, i - 1);
            }
        }
        for (int k = 0; k < outputPinIndexes.size(); k++) {
            Integer i = outputPinIndexes.get(k);
            if (i >= index) {
                outputPinIndexes.set(k, i - 1);
            }
        }
    }

    /**
     * Handles the end of a touch while editing: dragging and wire mode end, the snapped input wire
     * is deselected, then the touch point picks a zone.
     */
    @Override
    public void onMotion(MotionEvent e) {

        if (!RunFragment.buildSucceeded) {

            isDragging = false;

            surface.wireMode = false;

            try{
                inputWires.get(selectedIndex).selected = false;
            }catch (Exception er){
                selectedIndex = 0;
            }

            float evX = e.getX();
            float evY = e.getY();
            float left = this.left * surface.zoomScale;
            float top = this.top * surface.zoomScale;
            float right = (this.left + width) * surface.zoomScale;
            float bottom = (this.top + height) * surface.zoomScale;

            // Connection zones reach 50 scaled units above and below the top and bottom edges,
            // within the block's width. The top zone is tested first, so input wins where zones
            // overlap. With zoom 1, top 200 and bottom 400, y 240 starts an input, y 360 an
            // output, and y 300 opens the menu.
            float inputRacketRange = 50 * surface.zoomScale;

            if (evX >= left && evX < right && evY >= top - inputRacketRange && evY < top + inputRacketRange) {
                // surface.ready becomes false after starting an input connection and true after
                // starting an output one.
                connectInput("Transition");
                surface.ready = false;
            } else {
                if (evX >= left && evX < right && evY >= bottom - inputRacketRange && evY < bottom + inputRacketRange) {
                    connectOutput("Transition");
                    surface.ready = true;
                } else {
                    if (evX >= left && evX < right && evY >= top && evY < bottom) {
                        // A tap in the middle of the body opens the menu just below the block's
                        // top. The callback clears the drag flags, handles the choice as onRestore
                        // does, and hides the system UI again.
                        new ObjectMenuDialog(context, surface, this.left * surface.zoomScale, (this.top + 100) * surface.zoomScale, new StateRestorer() {
                            @Override
                            public void onRestore(Bundle data) {
                                surface.blockDragged = false;
                                isDragging = false;
                                handleAction(data);
                                ScreenOrientationHelper.hideSystemUi(surface.mainActivity);

                            }
                        });
                        // highlighted follows the last tap: true inside the body, false outside
                        // the block.
                        highlighted = true;
                    } else {
                        highlighted = false;
                    }
                    // Clears any pending connection state when the release starts no connection.
                    isConnectingInput = false;
                    isConnectingOutput = false;
                }
            }
        }
    }

    /**
     * Copies the current state into the shared BlockConfig. The handle widths go to the max/min
     * width and height setters, timing to radius, delay to opacity and delayUnit to tag. Input
     * pins go to output indices, output pins to input indices, and comparators to keys.
     */
    @Override
    public void refresh(){

        pinConnector.setPosX(posX);
        pinConnector.setPosY(posY);
        pinConnector.setMaxWidth(leftHandleWidth);
        pinConnector.setMaxHeight(rightHandleWidth);
        pinConnector.setMinWidth(lowerLeftHandleWidth);
        pinConnector.setMinHeight(lowerRightHandleWidth);
        pinConnector.setToggleStates(dataStates);
        pinConnector.setFlipStates(complementaryStates);
        pinConnector.setRadius(timing);
        pinConnector.setOpacity(delay);
        pinConnector.setTag(delayUnit);
        pinConnector.setOutputIndices(inputPinIndexes);
        pinConnector.setInputIndices(outputPinIndexes);
        pinConnector.setKeys(comparators);

        // Refreshes the reserved slot with the block's current index, then writes the entry back
        // at its own position in BlockStore.items.
        pinConnector.reserveSlot(surface.transitionBlocks.indexOf(this));
        int index = BlockStore.items.indexOf(pinConnector);
        BlockStore.items.set(index, pinConnector);

    }

    /**
     * Accepts only results for a transition block whose index matches this block's position in
     * onManagerListeners. A missing newTiming keeps the current timing and a missing newDelay sets
     * 0. The arrays and the comparator list are replaced with the returned ones.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent result) {
        surface.wireMode = false;
        String typeName = result.getStringExtra("typeName");
        int index = result.getIntExtra("index", -1);
        if(typeName.equals("transitionBlockView") && index == (surface.onManagerListeners.indexOf(simulationItem))) {

            dataStates = result.getBooleanArrayExtra("newData");
            complementaryStates = result.getBooleanArrayExtra("ComplementaryState");
            timing = result.getFloatExtra("newTiming", timing);
            delay = result.getFloatExtra("newDelay", 0);
            delayUnit = result.getStringExtra("newDelayOptionUnity");
            comparators = result.getStringArrayListExtra("comparatorListContain");
        }
    }

    /**
     * Snaps the block to the first selected input wire: right edge at the wire's originX and top
     * at its originY, so originX 300 with width 80 gives posX 220. The wire is deselected and its
     * index kept in selectedIndex; returns false when no input wire is selected.
     */
    @Override
    public boolean isReleaseValid() {
        for (WireView w : getInputWires()) {
            if (w.selected) {
                posX = w.originX - width;
                posY = w.originY + 0;
                w.selected = false;
                selectedIndex = inputWires.indexOf(w);
                return true;
            }
        }
        return false;
    }
}
