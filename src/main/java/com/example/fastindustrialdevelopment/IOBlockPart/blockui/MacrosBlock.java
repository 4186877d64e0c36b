/*
 * Draws and drives one macro block on the block-programming surface. The constructor adds the
 * block to surface.macroBlocks and registers a BlockConfig in BlockStore.items, and refresh later
 * copies the block's state back into that config. Its position in macroBlocks gives the "M" number
 * drawn on the body. onTouchIntercept starts drags. onMotion either connects the top or bottom pin
 * or opens an ObjectMenuDialog, whose choice goes to handleMenuAction to delete the block, pick a
 * macro or show its code. buildCode appends setup code to the shared BaseSurface.setupCode and
 * returns the assembled code.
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
import com.example.fastindustrialdevelopment.IOBlockPart.ManagerView.AddMacrosActivity;
import com.example.fastindustrialdevelopment.IOBlockPart.WireView;
import com.example.fastindustrialdevelopment.IOBlockPart.assembly.MacroBlockCompiler;
import com.example.fastindustrialdevelopment.IOBlockPart.block.BlockConfig;
import com.example.fastindustrialdevelopment.IOBlockPart.block.BlockStore;
import com.example.fastindustrialdevelopment.IOBlockPart.codegen.MacrosBlockBuilder;
import com.example.fastindustrialdevelopment.SimulationPart.RunFragment;
import com.example.fastindustrialdevelopment.Util.DialogHelper;
import com.example.fastindustrialdevelopment.Util.IntentResultListener;
import com.example.fastindustrialdevelopment.Util.MacroChooserDialog;
import com.example.fastindustrialdevelopment.Util.ScreenOrientationHelper;
import app.callbacks.StateRestorer;
import com.google.android.material.snackbar.Snackbar;
import com.grafcetstudio.R;

import java.util.Map;

public final class MacrosBlock extends BlockElement implements IntentResultListener, StateRestorer {

    /**
     * Computed once from the inherited width when the object is built, so later changes to width
     * do not reach it.
     */
    private float halfSize = width/2f;
    private Paint
            strokePaint,
            colorPaint,
            pinOnePaint,
            textPaint,
            pinTwoPaint,
            bodyPaint;

    /**
     * Taken from the surface and used for intents, dialogs and string resources.
     */
    private Context context;
    /**
     * Position in inputWires of the wire isReleaseValid last snapped to; drawBlock and onMotion
     * clear that wire's selection and fall back to 0 when the position no longer exists.
     */
    private int wireIndex;

    /**
     * Removing the block shifts every later block's indexOf down by one, so those blocks show a
     * lower M number on the next draw.
     */
    public void deleteBlock(){
        delete();
        surface.macroBlocks.remove(this);
    }

    public MacrosBlock(BaseSurface surf){
        super(surf);
        context=surf.getContext();
        initPaints();
        Path triangleEdgePath=new Path();
        surface=surf;
        surface.macroBlocks.add(this);
        // The config is built after the add, so indexOf gives this block's slot; for example, 3
        // blocks already present gives slot 3.
        pinConnector=new BlockConfig(
                "macrosView",
                surface.macroBlocks.indexOf(this),
                posY,
                posX,
                outputPinIndexes,
                inputPinIndexes,
                "asmCode null",
                0,
                null,
                false
        );
        // refresh later finds this same config in the shared list by indexOf and overwrites that
        // entry.
        BlockStore.items.add(pinConnector);
    }

    public void drawBlock(Canvas canvas){

        // The condition assigns wire.disabled to pinned; the first disabled input wire gets
        // anchored at the right edge, posY jumps to that wire's originY, the output wires follow,
        // and the loop stops.
        for(WireView wire : getInputWires()){
            if(pinned=wire.disabled){
                wire.setAnchor(posX+width,posY=wire.originY);
                moveChildren();
                break;
            }
        }
        // Screen coordinates including the pan offset; the touch hit tests multiply these by
        // zoomScale.
        left=posX+halfSize+surface.offsetX;
        top=posY+surface.offsetY;

        if(!highlighted){

            resetPaint();
            pinOnePaint.setColor(isConnectingInput ? selectedColor:outlineColor);
            pinTwoPaint.setColor(isConnectingOutput ? selectedColor:outlineColor);
            outlinePaint.setColor(outlineColor);
            // Input pin is the 50-unit stub above the square body; the output pin runs from the
            // body bottom (top+width+50) down to top+height.
            canvas.drawLine(left+halfSize, top, left+halfSize, top+50, pinOnePaint);
            canvas.drawLine(left+halfSize, top+width+50, left+halfSize, top+height, pinTwoPaint);

            if(surface.ready){
                canvas.drawCircle(left+(halfSize), top+25, 15, highlightPaint);
            }

        }else{
            // A highlighted block uses the active paint once a build has succeeded, and the
            // highlight paint otherwise.
            if(RunFragment.buildSucceeded)
                applyActivePaint();
            else
                applyHighlightPaint();
            canvas.drawLine(left+halfSize, top, left+halfSize, top+50, outlinePaint);
            canvas.drawLine(left+halfSize, top+width+50, left+halfSize, top+height, outlinePaint);
        }
        canvas.drawRect( left,top+50,left+width,top+width+50,bodyPaint);
        canvas.drawRect( left,top+50,left+width,top+width+50,linePaint);
        canvas.drawRect( left,top+25+50,left+width,top+width+25,linePaint);

        // Text size follows the 1-based number: 1–9 give 40, 10–100 give 35, above 100 gives 25;
        // for example, M12 is drawn at 35.
        int index=surface.macroBlocks.indexOf(this)+1;
        if(index>100)
            textPaint.setTextSize(25);
        else
            textPaint.setTextSize(index>9 ? 35:40);

        textPaint.setColor(Color.parseColor("#0066aa"));

        canvas.drawText("M"+index,left+15,top+25+50+40,textPaint);
        // Reset to 25 so the macro label beside the body is drawn smaller than the number.
        textPaint.setTextSize(25);
        canvas.drawText(label,left+width+15,top+25+50+40,textPaint);
        // One-shot flag: the wire snapped to is deselected once, and any exception, such as a
        // stale index, resets wireIndex to 0.
        if(released){
            released=false;

            try{
                inputWires.get(wireIndex).selected=false;
            }catch(Exception e){
                wireIndex=0;
            }
        }

        // Recomputed every frame: output wires are locked while more than one output index is
        // attached and unlocked otherwise.
        if(outputPinIndexes.size()>1){
            for(WireView w:getOutputWires()){
                w.locked=true;
            }
        }else{
            for(WireView w:getOutputWires()){
                w.locked=false;
            }
        }
    }

    /**
     * Pin paint colours are overwritten each frame in drawBlock, so pinTwoPaint needs no initial
     * colour here.
     */
    private void initPaints() {
        strokePaint =new Paint();
        strokePaint.setColor(Color.BLACK);
        strokePaint.setAntiAlias(true);
        strokePaint.setStrokeWidth(7f);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);

        colorPaint =new Paint();
        colorPaint.setColor(defaultColor);
        colorPaint.setAntiAlias(true);
        colorPaint.setStrokeWidth(12f);
        colorPaint.setStyle(Paint.Style.STROKE);
        colorPaint.setStrokeJoin(Paint.Join.ROUND);
        colorPaint.setStrokeCap(Paint.Cap.ROUND);

        pinTwoPaint =new Paint();
        pinTwoPaint.setAntiAlias(true);
        pinTwoPaint.setStrokeWidth(7f);
        pinTwoPaint.setStyle(Paint.Style.STROKE);
        pinTwoPaint.setStrokeJoin(Paint.Join.ROUND);
        pinTwoPaint.setStrokeCap(Paint.Cap.ROUND);

        pinOnePaint =new Paint();
        pinOnePaint.setColor(Color.BLACK);
        pinOnePaint.setAntiAlias(true);
        pinOnePaint.setStrokeWidth(7f);
        pinOnePaint.setStyle(Paint.Style.STROKE);
        pinOnePaint.setStrokeJoin(Paint.Join.ROUND);
        pinOnePaint.setStrokeCap(Paint.Cap.ROUND);

        textPaint =new Paint();
        textPaint.setColor(Color.parseColor("#0066aa"));
        textPaint.setAntiAlias(true);
        textPaint.setStrokeWidth(2f);
        textPaint.setTextSize(55);
        textPaint.setStrokeJoin(Paint.Join.ROUND);
        textPaint.setStrokeCap(Paint.Cap.ROUND);

        bodyPaint=new Paint();
        bodyPaint.setColor(Color.parseColor("#cccccc"));
        bodyPaint.setAntiAlias(true);
        bodyPaint.setStrokeWidth(6f);
        bodyPaint.setStyle(Paint.Style.FILL);
        bodyPaint.setStrokeJoin(Paint.Join.ROUND);
        bodyPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    /**
     * Output wires start at the block's bottom-right in model coordinates, without offset or zoom.
     */
    public void moveChildren(){
        for(WireView wire : getOutputWires()){
            wire.setOrigin(posX+width,posY+height);
        }
    }

    @Override
    public void updateGeometry(){
        // Input wires end at the top-right corner, then the output wires are moved too.
        float realX=posX+width,realY=posY;
        for(WireView wire : getInputWires()){
            wire.setAnchor(realX,realY);
        }
        moveChildren();
    }

    public String buildCode(){
        // Appends to static shared text on every call, so building twice adds the macro setup code
        // twice.
        BaseSurface.setupCode+="\n"+new MacrosBlockBuilder(this).generateCode();
        MacroBlockCompiler assembler=new MacroBlockCompiler(this);

        return assembler.generate();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Leaves wire mode before anything else; requires data carrying a typeName extra, since
        // equals is called on it.
        surface.wireMode=false;

        String t=data.getStringExtra("typeName");
        int iid=data.getIntExtra("index",-1);

        // The label changes only when the result targets this block, that is when the index equals
        // simulationItem's position in onManagerListeners.
        if(t.equals("macroView") && iid==surface.onManagerListeners.indexOf(simulationItem)){
            label=data.getStringExtra("macrosName");
        }
    }

    @Override
    public void onIntentResult(Intent data) {
        // Called back by the MacroChooserDialog registered in handleMenuAction, and takes the
        // chosen name as is.
        label=data.getStringExtra("macrosName");
    }

    private void handleMenuAction(Bundle accept){
        // Clears highlight and both connection modes before acting, so the block redraws in its
        // normal state.
        highlighted=false;
        isConnectingInput=false;
        isConnectingOutput=false;
        resetPaint();
        String s=accept.getString("action");
        if(s.equals("delete")){
            // The message uses the 0-based index taken before removal, so a block drawn as M3
            // reports "Block 2 deleted".
            Snackbar snackbar=Snackbar.make(surface,"Block "+surface.macroBlocks.indexOf(this)+" deleted", Snackbar.LENGTH_SHORT);
            snackbar.setAction("Action",null);
            snackbar.show();
            deleteBlock();
        }else if(s.equals("manage")) {
            // If blockValues is empty, neither the chooser nor the warning appears.
            boolean hasNC=false;
            // the chooser opens at the first entry that is not NC; the warning shows only when every entry seen was NC
            for(Map.Entry e:IoBlockProgrammingFragment.blockValues.entrySet()){
                if(e.getValue().toString().equals("NC")){
                    hasNC=true;
                    continue;
                }
                // Resources are released before the chooser opens; the intent carries the current
                // label as the preselection along with the title.
                surface.releaseResources();
                Intent intent = new Intent(context, AddMacrosActivity.class);
                intent.putExtra("macrosName", label);
                intent.putExtra("title", context.getResources().getString(R.string.ChooseMacro));
                MacroChooserDialog dlg = new MacroChooserDialog(context, intent);
                dlg.setListener(this);
                dlg.show();
                hasNC=false;
                break;
            }
            if (hasNC) {
                new DialogHelper(context).showHelpDialog(context.getResources().getString(R.string.Warning),
                        context.getResources().getString(R.string.NoOutputassignmentfound));
            }
        }else if(s.equals("viewCode")){

            // Unlike buildCode, this compiles without touching BaseSurface.setupCode, so viewing
            // code has no effect on a later build.
            String code=new MacroBlockCompiler(this).generate();
            Intent viewCode=new Intent(context,ViewBlockCode.class);
            viewCode.putExtra("code",code);
            context.startActivity(viewCode);
        }
    }

    @Override
    public boolean onTouchIntercept(MotionEvent event) {

        if(!RunFragment.buildSucceeded){
            // Hit box scaled by zoom; for example, left 100 at zoomScale 2 gives startX 200.
            float x = event.getX(), y = event.getY(),startX=left*surface.zoomScale,
                    startY=(top)*surface.zoomScale,
                    endX = ((left+width)*surface.zoomScale),
                    endY = ((top+height)*surface.zoomScale);
            // Only the first touch inside the box arms dragging, and startDrag runs only on
            // ACTION_DOWN; later events outside the box while dragging end the drag.
            if ((x>=startX && x<endX && y>=(startY) && y<(endY))
                    && !isDragging) {
                surface.blockDragged=true;
                isDragging=true;
                if(event.getAction()==MotionEvent.ACTION_DOWN)
                    startDrag(event);
            }else if(isDragging){
                surface.blockDragged=true;
                onTouchUp(event);
            }

            // Both branches return true, so the event is always consumed, and nothing else happens
            // once a build has succeeded.
            return true;
        }else{
            return true;
        }
    }

    @Override
    public void onIndexSelected(int index) {
        int removeIndex=index;
        // Integer.valueOf makes remove drop the value rather than the element at that position.
        if(outputPinIndexes.contains(removeIndex)){
            outputPinIndexes.remove(Integer.valueOf(removeIndex));
            outputWires.remove(surface.wires.get(index));
        }
        if(inputPinIndexes.contains(removeIndex)){
            inputPinIndexes.remove(Integer.valueOf(removeIndex));
            inputWires.remove(surface.wires.get(index));
        }
        // Indexes at or above the removed one are decremented so they keep pointing to the same
        // wires; for example, pins [2,5] with 3 removed become [2,4].
        for(int indexOf=0;indexOf<inputPinIndexes.size();indexOf++){
            Integer index0=inputPinIndexes.get(indexOf);
            if(index0>=removeIndex){
                inputPinIndexes.set(indexOf,index0-1);
            }
        }
        for(int indexOf=0;indexOf<outputPinIndexes.size();indexOf++){
            Integer index0=outputPinIndexes.get(indexOf);
            if(index0>=removeIndex){
                outputPinIndexes.set(indexOf,index0-1);
            }
        }
    }

    @Override
    public void onMotion(MotionEvent event) {

        if(!RunFragment.buildSucceeded){
            // Ends any drag and wire mode, and deselects the snapped wire, before deciding what
            // was hit.
            surface.wireMode=false;
            isDragging=false;
            try{
                inputWires.get(wireIndex).selected=false;
            }catch(Exception e){
                wireIndex=0;
            }
            float x = event.getX(), y = event.getY(),startX=left*surface.zoomScale,
                    startY=(top)*surface.zoomScale, endX = ((left+width)*surface.zoomScale),
                    endY = ((top+height)*surface.zoomScale),radius=50*surface.zoomScale;
            // A band of 50 scaled units around the top edge connects the input and one around the
            // bottom edge connects the output; the input test comes first, so an overlap counts as
            // input.
            if ((x>=startX && x<endX && y>=(startY-radius) && y<(startY+radius))) {
                connectInput("Step");
                surface.changed=false;
            } else if ((x>=startX && x<endX && y>=(endY-radius) && y<(endY+radius))){
                connectOutput("Step");
                surface.changed=true;

            } else {
                if ((x>=startX && x<endX && y>=(startY) && y<(endY))){

                    // The menu opens just under the pin area at zoomed coordinates; its callback
                    // resets the drag flags, applies the choice and hides the system UI again.
                    new ObjectMenuDialog(context,surface,left*surface.zoomScale,(top+100)*surface.zoomScale, new StateRestorer() {
                        @Override
                        public void onRestore(Bundle accept) {
                            surface.blockDragged=isDragging=false;
                            handleMenuAction(accept);
                            ScreenOrientationHelper.hideSystemUi(surface.mainActivity);
                        }
                    });

                    surface.tapHandled=false;
                    highlighted=true;
                } else {
                    highlighted=false;
                }
                // Connection modes are cleared only on a body tap or a miss, so after a pin hit
                // they stay set for drawBlock's pin colours.
                isConnectingInput=false;
                isConnectingOutput=false;
            }
        }
    }

    @Override
    public void finalize() throws Throwable{

        // Drops the references to the config, surface, pin lists and wire lists before the base
        // finalizer runs.
        pinConnector=null;

        surface=null;

        outputPinIndexes=null;
        inputPinIndexes=null;

        outputWires=null;
        inputWires=null;

        super.finalize();
    }

    @Override
    public void refresh() {

        pinConnector.setPosX(posX);
        pinConnector.setPosY(posY);
        pinConnector.setCaption(label);
        // The lists are passed crossed: inputs go to setOutputIndices and outputs go to
        // setInputIndices; keep this pairing when changing either side.
        pinConnector.setOutputIndices(inputPinIndexes);
        pinConnector.setInputIndices(outputPinIndexes);
        pinConnector.reserveSlot(surface.macroBlocks.indexOf(this));

        // Requires the config to still be in BlockStore.items; it replaces the entry at its own
        // position.
        BlockStore.items.set(BlockStore.items.indexOf(pinConnector),pinConnector);
    }

    @Override
    public boolean isReleaseValid() {
        for(WireView wire : getInputWires()){
            if(wire.selected){
                // The block moves so its right edge sits at the wire origin; for example, originX
                // 300 and width 100 give posX 200.
                posX=wire.originX-width;
                posY=wire.originY;
                wire.selected=false;
                wireIndex=inputWires.indexOf(wire);
                return true;
            }
        }
        return false;
    }

    @Override
    public void onRestore(Bundle accept) {

        // Forwards the bundle directly, without the drag-flag reset and UI hiding that the dialog
        // callback in onMotion adds.
        handleMenuAction(accept);
    }
}
