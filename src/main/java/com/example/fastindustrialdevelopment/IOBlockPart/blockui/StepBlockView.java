/*
 * Models one step block of the diagram: the fields hold which of the 20 pin slots carry an action,
 * how each slot acts, and a set of optional peripheral actions, each switched by its own flag. The
 * constructor appends the block to surface.stepBlocks and adds a matching BlockConfig to
 * BlockStore.items; refresh later copies every field into that config. drawBlock paints a square
 * with its 1-based number and a row of action boxes to the right, and touch handlers drag it,
 * connect wires or open a menu whose choice reaches handleAction. For editing, openStepManager
 * sends all fields as Intent extras to StepManagerActivity, and onActivityResult reads them back
 * under the same keys. generateCode appends setup text to the static BaseSurface.setupCode and
 * returns the step body built by StepBlockBuilder.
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

import app.callbacks.StateRestorer;
import com.example.fastindustrialdevelopment.IOBlockPart.BaseSurface;
import com.example.fastindustrialdevelopment.IOBlockPart.DialogView.ObjectMenuDialog;
import com.example.fastindustrialdevelopment.IOBlockPart.DialogView.ViewBlockCode;
import com.example.fastindustrialdevelopment.IOBlockPart.IoBlockProgrammingFragment;
import com.example.fastindustrialdevelopment.IOBlockPart.ManagerView.StepManagerActivity;
import com.example.fastindustrialdevelopment.IOBlockPart.WireView;
import com.example.fastindustrialdevelopment.IOBlockPart.assembly.MacroRegistry;
import com.example.fastindustrialdevelopment.IOBlockPart.assembly.StepBlockBuilder;
import com.example.fastindustrialdevelopment.IOBlockPart.block.BlockConfig;
import com.example.fastindustrialdevelopment.IOBlockPart.block.BlockStore;
import com.example.fastindustrialdevelopment.IOBlockPart.codegen.StepCodeGenerator;
import com.example.fastindustrialdevelopment.IOBlockPart.actions.dialogs.AnalogReadDialog;
import com.example.fastindustrialdevelopment.SimulationPart.RunFragment;
import com.example.fastindustrialdevelopment.Util.DialogHelper;
import com.example.fastindustrialdevelopment.Util.IntentCallback;
import com.example.fastindustrialdevelopment.Util.ScreenOrientationHelper;
import com.google.android.material.snackbar.Snackbar;
import com.grafcetstudio.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Implementing StateRestorer lets this block receive the menu's result Bundle through onRestore,
 * which hands it to handleAction just as the dialog callback in onMotion does.
 */
public final class StepBlockView extends BlockElement implements StateRestorer {
    /**
     * The next four arrays, and the boolean and int arrays further down, all run parallel to
     * stepData. Index i in each refers to the same pin slot, whose name is
     * IoBlockProgrammingFragment.pinNameArray[i]. Each array is replaced as a whole from the
     * manager result, so its length is whatever the manager sends back.
     */
    public boolean[] conditionalActionState;
    /**
     * Holds the condition text drawn above a conditional action box. The constructor fills all 20
     * entries with a single space, so drawText and the outgoing Intent never get a null entry for
     * a block that has not been edited yet.
     */
    public String[] conditionalAction;
    public boolean[] delayedActionState = new boolean[20];
    public int[] delayedAction;
    public String eepromReadBlockAddr;
    public String eepromReadBlockValue;
    public String eepromReadBlockSize;
    /**
     * Set once in the constructor from the width at that time. It serves both as the shift from
     * posX to the square's left edge and as the distance from that edge to the vertical connector
     * line.
     */
    private float halfWidth;
    private Paint highlightPaint3;
    public boolean lastTimingState = false;
    private Paint textPaint;
    /**
     * Position in inputWires of the wire that isReleaseValid last snapped this block to. The flag
     * on that wire is cleared later, and the index falls back to 0 when it no longer points at a
     * wire.
     */
    private int selectedIndex;
    /**
     * Set by openStepManager and cleared when a matching result is applied. For a macro block,
     * false means the name step still has to come first, so onActivityResult takes the name and
     * opens the manager again instead of applying data.
     */
    private boolean managerOpened = false;
    /**
     * Recomputed on every draw as the block's position in surface.stepBlocks plus one. It is drawn
     * inside the square and appears in the delayed and time-limited labels.
     */
    private int blockIndex = 1;
    /**
     * A macro block draws no top connector, ignores taps on its top edge, shows its label above
     * the square and is listed in IoBlockProgrammingFragment.outputNames by registerMacro.
     */
    public boolean isMacro = false;
    /**
     * A return block draws no bottom connector, shows RETURN under the square, ignores taps on its
     * bottom edge and ignores the manage action.
     */
    public boolean isReturnBlock = false;
    /**
     * A reset step gets a second rectangle inset 15 px inside its square. A reset step that is
     * also a macro skips the macro name dialog when opened for editing.
     */
    public boolean isResetStep = false;
    public List<String> logicList = new ArrayList<>();
    /**
     * Each entry is drawn as "key:=value". On delete, each value is removed from MacroRegistry.
     */
    public HashMap<String, String> arithmeticValues = new HashMap<>();
    public String lcdText = " ";
    public String keypad16VariableName = "keyValue";
    public String variableFormat = "";
    public String uartSoftSend = "";
    public String uartSoftReceive = "";
    public String uartSoftReceiveArray;
    public String uartSoftReceiveArraySize;
    public String gsmMakingCallNumber = "";
    public String gsmSendingSmsNumber = "";
    public String gsmReadingSmsBuffer = "";
    public String gsmSendingSmsText = "";
    private String strippedSmsNumber = "";
    public String strippedCallNumber = "";
    public String lcdI2cText = "";
    public String lcdI2cVariableFormat = "";
    public String eepromWriteByteAddr;
    public String eepromWriteByteValue;
    public String eepromReadByteAddr;
    public String eepromReadByteValue;
    public boolean eepromWriteByteIsUse;
    public boolean eepromReadByteIsUse;
    public boolean eepromWriteBlockIsUse;
    public boolean eepromReadBlockIsUse;
    /**
     * Key is the analog pin number, which AnalogReadDialog.pinToIndexToString turns into text for
     * display. Value is the variable name that receives the reading.
     */
    public HashMap<Integer, String> analogReadMap = new HashMap<>();
    /**
     * Outer key per stepper object. The inner map holds string flags such as IS_USE and the
     * display NAME, and only entries whose IS_USE parses as true are drawn.
     */
    public HashMap<String, HashMap<String, String>> stepperMotorEvents = new HashMap<>();
    /**
     * String map with keys IS_SEND, DATA_SEND, IS_RECEIVE and DATA_RECEIVE. The flags are parsed
     * with Boolean.parseBoolean, so a missing or non-"true" value counts as false.
     */
    public HashMap<String, String> uartActions = new HashMap<>();
    /**
     * Outer key per string object. The inner map carries IS_MATCH, IS_CLEAR and IS_SET as text
     * flags, plus the names those actions use.
     */
    public HashMap<String, HashMap<String, String>> stringObjects = new HashMap<>();
    public int pwmFrequency;
    public int pwmDutyCycle;
    public boolean pwmConstantCheck;
    private Paint bottomLinePaint;
    private Paint fillPaint;
    private Paint titlePaint;
    /**
     * Passed to the BlockConfig as its base height by refresh. No other method in this class reads
     * it.
     */
    public float timeScale = 120.0f;
    /**
     * One flag per pin slot. A true slot gets an action box in drawBlock, and the kind of box
     * comes from the parallel arrays below.
     */
    public boolean[] stepData = {false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false};
    public boolean[] storedActionState = {false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false};
    public boolean[] timeLimitedActionState = {false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false};
    public boolean[] storedAction = {false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false};
    public boolean[] storeRestoreAction = {false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false};
    public int[] timeLimitedAction = new int[20];
    public boolean gsmSim800lIsUse;
    public boolean gsmMakingCallIsUse;
    public boolean gsmReceivingCallIsUse;
    public boolean gsmSendingSmsIsUse;
    public boolean gsmReadingSmsIsUse;
    private Paint connectorPaint;
    private Paint topLinePaint;
    public Context context;
    public boolean timer1IsUse;
    public boolean timer1SetTimer;
    public boolean timer1GetTimer;
    public boolean timer1ClearInterrupt;
    public boolean timer1InterruptActive;
    /**
     * Compared with R.id.TIMER1_INTERRUPT_ENABLE when drawing. Any other value shows the disable
     * label, and the value read back defaults to that resource id.
     */
    public int timer1InterruptState;
    public int gsmReceivingSmsBufferSize;
    public String timer1SetTimerValue;
    public String timer1GetTimerVariable;
    public boolean eepromIsUse;
    public boolean eepromAdvanceOptionIsUse;
    public String eepromWriteBlockAddr;
    public String eepromWriteBlockValue;
    public String eepromWriteBlockSize;
    public boolean analogReadIsUse;
    public boolean stepperMotorIsUse;
    public boolean uartIsUse;
    public boolean stringIsUse;
    public boolean uartSoftReceiveArrayIsUse;
    public boolean lcd16x2IsUse;
    public boolean lcdI2cIsUse;
    public boolean keypad16IsUse;
    public boolean uartSoftSendIsUse;
    public boolean uartSoftIsUse;
    public boolean uartSoftReceiveIsUse;
    public boolean lcdAutoIncrement;

    /**
     * Draws a filled triangular arrow head whose tip sits at (endX, endY), pointing away from
     * (startX, startY). The head is black, or defaultColor while the block is highlighted.
     */
    private void drawArrow(Canvas canvas, float startX, float startY, float endX, float endY) {
        // the arrow head opens 20 degrees, split evenly on both sides of the line
        double arrowAngle = (float) (20.0d * Math.PI / 180.0d);
        double halfAngle = arrowAngle / 2.0d;
        double arrowLength = 30.0f;
        // Direction of the shaft. Each base corner lies 30 px back from the tip along that
        // direction turned by plus or minus half the opening. For example, start (0,0) and end
        // (0,-50) give angle -90 degrees, so the corners come out near (5.2, -20.5) and (-5.2,
        // -20.5), an upward head about 29.5 px tall.
        float angle = (float) Math.atan2(endY - startY, endX - startX);
        Path path = new Path();
        // EVEN_ODD makes no difference for this single closed triangle, which is filled completely
        // either way.
        path.setFillType(Path.FillType.EVEN_ODD);
        path.moveTo(endX, endY);
        path.lineTo((float) (endX - (Math.cos(angle - halfAngle) * arrowLength)), (float) (endY - (Math.sin(angle - halfAngle) * arrowLength)));
        path.lineTo((float) (endX - (Math.cos(angle + halfAngle) * arrowLength)), (float) (endY - (arrowLength * Math.sin(angle + halfAngle))));
        path.close();
        Paint p = new Paint();
        p.setColor(Color.BLACK);
        if (this.highlighted) {
            p.setColor(this.defaultColor);
        } else {
            p.setColor(Color.BLACK);
        }
        canvas.drawPath(path, p);
    }

    /**
     * Creates and registers the block. Once the constructor returns, the block is the last entry
     * of surface.stepBlocks, and its BlockConfig is the last entry of BlockStore.items.
     */
    public StepBlockView(BaseSurface surface) {
        super(surface);
        new ArrayList<>();
        this.delayedAction = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        this.conditionalAction = new String[20];
        this.conditionalActionState = new boolean[]{false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false};
        // Computed from whatever width the base constructor set. No method in this class
        // recomputes halfWidth, so a later width change does not move the connector line.
        this.halfWidth = this.width / 2.0f;
        // Context must be set before initPaints, because titlePaint reads its colour from the
        // context's resources.
        this.context = surface.getContext();
        initPaints();
        new Path();
        this.surface = surface;

        // When IoBlockProgrammingFragment.blockValues is empty, all 20 pin slots are forced off.
        if (IoBlockProgrammingFragment.blockValues.size() < 1) {
            for (int i = 0; i < 20; i++) {
                this.stepData[i] = false;
            }
        }
        // Added to stepBlocks before building the config, because the config records the block's
        // index in that list.
        this.surface.stepBlocks.add(this);
        // The config is built from this block's own arrays and lists. Assigning an array or list
        // only copies the reference, so changes made in place to those objects show up in the
        // config.
        this.pinConnector = new BlockConfig("stepBlockView", surface.stepBlocks.indexOf(this), this.posY, this.posX, this.outputPinIndexes, this.inputPinIndexes, "asmCode null", 0, this.stepData, this.lastTimingState);
        BlockStore.items.add(this.pinConnector);
        for (int i = 0; i < 20; i++) {
            this.conditionalAction[i] = " ";
        }
    }

    /**
     * Builds the paints used only by this block. The colours of bottomLinePaint and topLinePaint,
     * and the colour and size of textPaint, are changed again on each draw.
     */
    private void initPaints() {
        this.connectorPaint = new Paint();
        this.connectorPaint.setColor(Color.BLACK);
        this.connectorPaint.setAntiAlias(true);
        this.connectorPaint.setStrokeWidth(3.0f);
        this.connectorPaint.setStyle(Paint.Style.STROKE);
        this.connectorPaint.setStrokeJoin(Paint.Join.ROUND);
        this.connectorPaint.setStrokeCap(Paint.Cap.ROUND);
        this.highlightPaint3 = new Paint();
        this.highlightPaint3.setColor(this.defaultColor);
        this.highlightPaint3.setAntiAlias(true);
        this.highlightPaint3.setStrokeWidth(12.0f);
        this.highlightPaint3.setStyle(Paint.Style.STROKE);
        this.highlightPaint3.setStrokeJoin(Paint.Join.ROUND);
        this.highlightPaint3.setStrokeCap(Paint.Cap.ROUND);
        this.bottomLinePaint = new Paint();
        this.bottomLinePaint.setAntiAlias(true);
        this.bottomLinePaint.setStrokeWidth(7.0f);
        this.bottomLinePaint.setStyle(Paint.Style.STROKE);
        this.bottomLinePaint.setStrokeJoin(Paint.Join.ROUND);
        this.bottomLinePaint.setStrokeCap(Paint.Cap.ROUND);
        this.topLinePaint = new Paint();
        this.topLinePaint.setColor(Color.BLACK);
        this.topLinePaint.setAntiAlias(true);
        this.topLinePaint.setStrokeWidth(7.0f);
        this.topLinePaint.setStyle(Paint.Style.STROKE);
        this.topLinePaint.setStrokeJoin(Paint.Join.ROUND);
        this.topLinePaint.setStrokeCap(Paint.Cap.ROUND);
        this.textPaint = new Paint();
        // Blue used for the block number. drawBlock sets it again before each number is drawn,
        // because the same paint is later switched to black for action labels.
        this.textPaint.setColor(Color.parseColor("#0066aa"));
        this.textPaint.setAntiAlias(true);
        this.textPaint.setStrokeWidth(2.0f);
        this.textPaint.setTextSize(55.0f);
        this.textPaint.setStrokeJoin(Paint.Join.ROUND);
        this.textPaint.setStrokeCap(Paint.Cap.ROUND);
        this.titlePaint = new Paint();
        this.titlePaint.setColor(this.context.getResources().getColor(R.color.colorAccent));
        this.titlePaint.setAntiAlias(true);
        this.titlePaint.setFakeBoldText(true);
        this.titlePaint.setTextSize(30.0f);
        // Grey background used for the step square and every action box. Each fill is followed by
        // the same rectangle in linePaint to give it an outline.
        this.fillPaint = new Paint();
        this.fillPaint.setColor(Color.parseColor("#cccccc"));
        this.fillPaint.setAntiAlias(true);
        this.fillPaint.setStrokeWidth(6.0f);
        this.fillPaint.setStyle(Paint.Style.FILL);
        this.fillPaint.setStrokeJoin(Paint.Join.ROUND);
        this.fillPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    @Override
    public void updateGeometry() {
        float curX = this.posX + this.width;
        float curY = this.posY;
        for (WireView wire : getInputWires()) {
            wire.setAnchor(curX, curY);
        }
        updateChildPositions();
    }

    /**
     * Adds the macro label to the shared outputNames list, with the contains check keeping it from
     * being added twice. Non-macro blocks are left out.
     */
    public void registerMacro() {
        if (this.isMacro && !IoBlockProgrammingFragment.outputNames.contains(this.label)) {
            IoBlockProgrammingFragment.outputNames.add(this.label);
        }
    }

    /**
     * Calls the base delete and then leaves stepBlocks. Every later block moves down one place, so
     * their drawn numbers drop by one on the next draw.
     */
    public void removeBlock() {
        delete();
        this.surface.stepBlocks.remove(this);
    }

    /**
     * Returns a copy, so drawBlock walks a snapshot and is not disturbed if logicList is replaced
     * or changed during the loop.
     */
    public List<String> getLogicList() {
        return new ArrayList<>(this.logicList);
    }

    /**
     * Rebuilds the call and SMS numbers without '-' by splitting on it and joining the pieces, for
     * example "555-12-34" becomes "5551234" and an empty number stays empty. The GSM boxes in
     * drawBlock show these stripped copies, so they change only when this method runs.
     */
    public void stripDashes() {
        this.strippedCallNumber = "";
        for (String part : this.gsmMakingCallNumber.split("-")) {
            this.strippedCallNumber += part;
        }
        this.strippedSmsNumber = "";
        for (String part2 : this.gsmSendingSmsNumber.split("-")) {
            this.strippedSmsNumber += part2;
        }
    }

    /**
     * Paints the whole block once per frame and also updates its state. It follows a pinning wire,
     * recomputes the screen position and number, clears a pending wire selection and sets the lock
     * on the output wires.
     */
    public void drawBlock(Canvas canvas) {
        // follow the first input wire that pins this block
        for (WireView wire : getInputWires()) {
            // pinned takes the disabled flag of each input wire in turn until one is true. If no
            // wire has it, pinned ends with the last wire's flag, and with no input wires it keeps
            // its old value.
            this.pinned = wire.disabled;
            if (this.pinned) {
                float wireY = wire.originY;
                // A pinned block is moved vertically onto its wire's start point. The wire's end
                // is then pinned to the block's top-right and the output wires are moved to match.
                this.posY = wireY;
                wire.setAnchor(this.posX + this.width, wireY);
                updateChildPositions();
                break;
            }
        }
        // The screen rectangle begins half a width to the right of posX. For example, posX 100,
        // width 100 and offsetX 0 give left 150, a square from x 150 to 250 and connector lines at
        // x 200.
        this.left = this.posX + this.halfWidth + this.surface.offsetX;
        this.top = this.posY + this.surface.offsetY;
        this.blockIndex = this.surface.stepBlocks.indexOf(this) + 1;
        // While highlighted, both connectors use outlinePaint: the active paint when a build has
        // succeeded, otherwise the highlight paint.
        if (this.highlighted) {
            if (RunFragment.buildSucceeded) {
                applyActivePaint();
            } else {
                applyHighlightPaint();
            }
            if (!this.isMacro) {
                // Top connector, 50 px long, from the block's top down to the square, which is
                // drawn from top + 50 to top + width + 50.
                canvas.drawLine(this.left + this.halfWidth, this.top, this.left + this.halfWidth, this.top + 50.0f, this.outlinePaint);
            }
            if (!this.isReturnBlock) {
                // Bottom connector from the square's lower edge (top + width + 50) down to top +
                // height.
                canvas.drawLine(this.left + this.halfWidth, this.width + this.top + 50.0f, this.left + this.halfWidth, this.top + this.height, this.outlinePaint);
            }
        } else {
            resetPaint();
            // A connector currently being wired is drawn in selectedColor, otherwise in
            // outlineColor.
            this.topLinePaint.setColor(this.isConnectingInput ? this.selectedColor : this.outlineColor);
            this.bottomLinePaint.setColor(this.isConnectingOutput ? this.selectedColor : this.outlineColor);
            this.outlinePaint.setColor(this.outlineColor);
            if (!this.isMacro) {
                canvas.drawLine(this.left + this.halfWidth, this.top, this.left + this.halfWidth, this.top + 50.0f, this.topLinePaint);
                if (this.surface.ready) {
                    // Marks the middle of the top connector with a 15 px circle once the surface
                    // reports ready.
                    canvas.drawCircle(this.left + this.halfWidth, this.top + 25.0f, 15.0f, this.highlightPaint);
                }
            }
            if (!this.isReturnBlock) {
                canvas.drawLine(this.left + this.halfWidth, this.width + this.top + 50.0f, this.left + this.halfWidth, this.top + this.height, this.bottomLinePaint);
            }
        }
        if (this.isResetStep) {
            // Same square as the normal case. The third rectangle, inset by 15 px on every side,
            // gives the reset step its double border.
            canvas.drawRect(this.left, this.top + 50.0f, this.left + this.width, this.top + this.width + 50.0f, this.fillPaint);
            canvas.drawRect(this.left, this.top + 50.0f, this.left + this.width, this.top + this.width + 50.0f, this.linePaint);
            canvas.drawRect(this.left + 15.0f, this.top + 65.0f, this.left + this.width - 15.0f, this.top + this.width + 35.0f, this.linePaint);
        } else {
            canvas.drawRect(this.left, this.top + 50.0f, this.left + this.width, this.top + this.width + 50.0f, this.fillPaint);
            canvas.drawRect(this.left, this.top + 50.0f, this.left + this.width, this.top + this.width + 50.0f, this.linePaint);
        }
        if (this.isMacro) {
            // The macro name sits above the square at top + 44, and the RETURN label sits 25 px
            // below the square.
            canvas.drawText("" + this.label, this.left, this.top + 44.0f, this.titlePaint);
        } else if (this.isReturnBlock) {
            canvas.drawText("RETURN", this.left, this.top + this.width + 75.0f, this.titlePaint);
        }
        // The number shrinks as it gets longer: indexes 1 to 9 use size 55, 10 to 100 use 50 and
        // only those above 100 use 40, so block 100 is still drawn at 50.
        if (this.blockIndex > 100) {
            this.textPaint.setTextSize(40.0f);
        } else if (this.blockIndex > 9) {
            this.textPaint.setTextSize(50.0f);
        } else {
            this.textPaint.setTextSize(55.0f);
        }
        this.textPaint.setColor(Color.parseColor("#0066aa"));
        canvas.drawText("" + this.blockIndex, this.left + 15.0f, this.top + 115.0f, this.textPaint);
        this.textPaint.setColor(Color.parseColor("#000000"));
        // From here on textPaint draws the action labels, in black at size 20.
        this.textPaint.setTextSize(20.0f);
        // running horizontal offset of the action boxes drawn to the right of the step
        int d_size = 0;
        // For each active pin slot, a 30 px stub joins the square's right edge to the row of
        // boxes, at the square's vertical middle (top + halfWidth + 50). The first matching kind
        // wins, in this order: stored, conditional, delayed, time-limited, plain.
        for (int i2 = 0; i2 < 20; i2++) {
            if (this.stepData[i2]) {
                canvas.drawLine(this.left + this.width, this.top + this.halfWidth + 50.0f, this.left + this.width + 30.0f, this.top + this.halfWidth + 50.0f, this.linePaint);
                // Base box width is 12 px per character of the pin name, so a two-letter name
                // gives 24.
                float len = IoBlockProgrammingFragment.pinNameArray[i2].length() * 12;
                float x1 = this.width + this.left + 30.0f + d_size;
                float x2 = x1 + len;
                float y1 = this.top + 70.0f;
                float y2 = this.top + 135.0f;
                // Stored action: the box is twice the base width, the label ends in ":=1" or ":=0"
                // according to storeRestoreAction, and storedAction chooses an arrow pointing up
                // or down from the box's left edge. d_size then grows by 22 px per name character,
                // so a two-letter name adds 44.
                if (this.storedActionState[i2]) {
                    float x22 = x2 + IoBlockProgrammingFragment.pinNameArray[i2].length() * 12;
                    canvas.drawRect(x1, y1, x22, y2, this.fillPaint);
                    canvas.drawRect(x1, y1, x22, y2, this.linePaint);
                    if (this.storeRestoreAction[i2]) {
                        canvas.drawText(IoBlockProgrammingFragment.pinNameArray[i2] + ":=1", x1 + 3.0f, this.top + 115.0f, this.textPaint);
                    } else {
                        canvas.drawText(IoBlockProgrammingFragment.pinNameArray[i2] + ":=0", x1 + 3.0f, this.top + 115.0f, this.textPaint);
                    }
                    if (this.storedAction[i2]) {
                        drawArrow(canvas, x1, y1, x1, y1 - 50.0f);
                        canvas.drawLine(x1, y1, x1, y1 - 20.0f, this.connectorPaint);
                    } else {
                        drawArrow(canvas, x1, y2, x1, y2 + 50.0f);
                        canvas.drawLine(x1, y2, x1, y2 + 20.0f, this.connectorPaint);
                    }
                    canvas.drawText(IoBlockProgrammingFragment.pinNameArray[i2], x1 + 3.0f, this.top + 115.0f, this.textPaint);
                    len += (float) (IoBlockProgrammingFragment.pinNameArray[i2].length() * 10);
                } else if (this.conditionalActionState[i2]) {
                    float x23 = x2 + IoBlockProgrammingFragment.pinNameArray[i2].length() * 12;
                    canvas.drawRect(x1, y1, x23, y2, this.fillPaint);
                    canvas.drawRect(x1, y1, x23, y2, this.linePaint);
                    canvas.drawText(this.conditionalAction[i2], x1 + 15.0f, y1 - 5.0f, this.textPaint);
                    canvas.drawLine(x1 + 10.0f, y1, x1 + 10.0f, y1 - 20.0f, this.connectorPaint);
                    canvas.drawText(IoBlockProgrammingFragment.pinNameArray[i2], x1 + 3.0f, this.top + 115.0f, this.textPaint);
                    len += (float) (IoBlockProgrammingFragment.pinNameArray[i2].length() * 10);
                } else if (this.delayedActionState[i2]) {
                    // Delayed action: the box gets four extra characters, 48 px, of width. The
                    // label above reads seconds then "s/X" then the block number, for example
                    // delay 3 on block 2 gives "3s/X2".
                    float x24 = x2 + (IoBlockProgrammingFragment.pinNameArray[i2].length() + 4) * 12;
                    canvas.drawRect(x1, y1, x24, y2, this.fillPaint);
                    canvas.drawRect(x1, y1, x24, y2, this.linePaint);
                    canvas.drawText(this.delayedAction[i2] + "s/X" + this.blockIndex, x1 + 15.0f, y1 - 5.0f, this.textPaint);
                    canvas.drawLine(x1 + 10.0f, y1, x1 + 10.0f, y1 - 20.0f, this.connectorPaint);
                    canvas.drawText(IoBlockProgrammingFragment.pinNameArray[i2], x1 + 3.0f, this.top + 115.0f, this.textPaint);
                    len += (float) (IoBlockProgrammingFragment.pinNameArray[i2].length() * 10);
                } else if (this.timeLimitedActionState[i2]) {
                    // Time-limited action: same box and label scheme as the delayed case, with an
                    // extra horizontal bar 25 px above the box joined to it by a vertical tick.
                    float x25 = x2 + (IoBlockProgrammingFragment.pinNameArray[i2].length() + 4) * 12;
                    canvas.drawRect(x1, y1, x25, y2, this.fillPaint);
                    canvas.drawRect(x1, y1, x25, y2, this.linePaint);
                    float y16 = y1 - 25.0f;
                    canvas.drawLine(x1 + 15.0f, y16, x1 + len + 20.0f, y16, this.connectorPaint);
                    canvas.drawText(this.timeLimitedAction[i2] + "s/X" + this.blockIndex, x1 + 15.0f, y1 - 5.0f, this.textPaint);
                    canvas.drawLine(x1 + 10.0f, y1, x1 + 10.0f, y16, this.connectorPaint);
                    canvas.drawText(IoBlockProgrammingFragment.pinNameArray[i2], x1 + 3.0f, this.top + 115.0f, this.textPaint);
                    len += (float) (IoBlockProgrammingFragment.pinNameArray[i2].length() * 10);
                } else {
                    // Plain action: the box is the base width plus 15 px. The extra 15 is also
                    // added to d_size here, so with the common step below a two-letter name
                    // advances d_size by 39, exactly its box width.
                    d_size += 15;
                    float x26 = x2 + 15.0f;
                    canvas.drawRect(x1, y1, x26, y2, this.fillPaint);
                    canvas.drawRect(x1, y1, x26, y2, this.linePaint);
                    canvas.drawText(IoBlockProgrammingFragment.pinNameArray[i2], x1 + 3.0f, this.top + 115.0f, this.textPaint);
                }
                // Shared step for every kind. d_size is an int, so the fractional part of len is
                // dropped each time.
                d_size = (int) (d_size + len);
            }
        }
        // Logic entries follow the pin boxes, each one 12 px per character wide with its text 3 px
        // inside the left edge.
        if (!this.logicList.isEmpty()) {
            for (String op : getLogicList()) {
                canvas.drawLine(this.left + this.width, this.top + this.halfWidth + 50.0f, this.left + this.width + 30.0f, this.top + this.halfWidth + 50.0f, this.linePaint);
                float len2 = op.length() * 12;
                float start = this.width + this.left + 30.0f + d_size;
                canvas.drawRect(start, this.top + 70.0f, start + len2, this.top + 135.0f, this.fillPaint);
                canvas.drawRect(start, this.top + 70.0f, start + len2, this.top + 135.0f, this.linePaint);
                canvas.drawText(op, this.width + this.left + 33.0f + d_size, this.top + 115.0f, this.textPaint);
                d_size = (int) (d_size + len2);
            }
        }
        // Assignment boxes are drawn in HashMap iteration order, which is not fixed, so their
        // left-to-right order can differ from the order they were entered in.
        if (!this.arithmeticValues.isEmpty()) {
            for (Map.Entry<String, String> entry : this.arithmeticValues.entrySet()) {
                String value = entry.getValue().toString();
                String s = entry.getKey().toString() + ":=" + value;
                canvas.drawLine(this.left + this.width, this.top + this.halfWidth + 50.0f, this.left + this.width + 30.0f, this.top + this.halfWidth + 50.0f, this.linePaint);
                float len3 = s.length() * 12;
                float start = this.width + this.left + 30.0f + d_size;
                canvas.drawRect(start, this.top + 70.0f, start + len3, this.top + 135.0f, this.fillPaint);
                canvas.drawRect(start, this.top + 70.0f, start + len3, this.top + 135.0f, this.linePaint);
                canvas.drawText(s, this.width + this.left + 33.0f + d_size, this.top + 115.0f, this.textPaint);
                d_size = (int) (d_size + len3);
            }
        }
        if (this.analogReadIsUse) {
            for (Map.Entry<Integer, String> entry : this.analogReadMap.entrySet()) {
                String value2 = entry.getValue().toString();
                int pin = entry.getKey();
                canvas.drawLine(this.left + this.width, this.top + this.halfWidth + 50.0f, this.left + this.width + 30.0f, this.top + this.halfWidth + 50.0f, this.linePaint);
                // Width covers the variable name plus 20 more characters at 11 px each, to leave
                // room for the fixed AnalogRead text and the pin name.
                float len4 = (value2.length() + 20) * 11;
                float start = this.width + this.left + 30.0f + d_size;
                canvas.drawRect(start, this.top + 70.0f, start + len4, this.top + 135.0f, this.fillPaint);
                canvas.drawRect(start, this.top + 70.0f, start + len4, this.top + 135.0f, this.linePaint);
                canvas.drawText(value2 + " = AnalogRead(" + AnalogReadDialog.pinToIndexToString(pin) + ")", this.width + this.left + 33.0f + d_size, this.top + 115.0f, this.textPaint);
                d_size = (int) (d_size + len4);
            }
        }
        // Each peripheral box from here on follows the same pattern: stub, filled and outlined
        // rectangle at the current d_size, text 3 px inside, then d_size moves on by the box
        // width.
        if (this.lcd16x2IsUse) {
            canvas.drawLine(this.left + this.width, this.top + this.halfWidth + 50.0f, this.left + this.width + 30.0f, this.top + this.halfWidth + 50.0f, this.linePaint);
            float len5 = (this.lcdText.length() + 11) * 12;
            float start = this.width + this.left + 30.0f + d_size;
            canvas.drawRect(start, this.top + 70.0f, start + len5, this.top + 135.0f, this.fillPaint);
            canvas.drawRect(start, this.top + 70.0f, start + len5, this.top + 135.0f, this.linePaint);
            canvas.drawText("LCD_Display(" + this.lcdText + ")", this.width + this.left + 33.0f + d_size, this.top + 115.0f, this.textPaint);
            d_size = (int) (d_size + len5);
        }
        if (this.lcdI2cIsUse) {
            canvas.drawLine(this.left + this.width, this.top + this.halfWidth + 50.0f, this.left + this.width + 30.0f, this.top + this.halfWidth + 50.0f, this.linePaint);
            float len6 = (this.lcdI2cText.length() + 11) * 12;
            float start = this.width + this.left + 30.0f + d_size;
            canvas.drawRect(start, this.top + 70.0f, start + len6, this.top + 135.0f, this.fillPaint);
            canvas.drawRect(start, this.top + 70.0f, start + len6, this.top + 135.0f, this.linePaint);
            canvas.drawText("LCD_Display(" + this.lcdI2cText + ")", this.width + this.left + 33.0f + d_size, this.top + 115.0f, this.textPaint);
            d_size = (int) (d_size + len6);
        }
        if (this.keypad16IsUse) {
            canvas.drawLine(this.left + this.width, this.top + this.halfWidth + 50.0f, this.left + this.width + 30.0f, this.top + this.halfWidth + 50.0f, this.linePaint);
            // Width counts the variable name, the localized getKey string and three more
            // characters, at 12 px each.
            float len7 = (this.keypad16VariableName.length() + this.context.getResources().getString(R.string.getKey).length() + 3) * 12;
            float start = this.width + this.left + 30.0f + d_size;
            canvas.drawRect(start, this.top + 70.0f, start + len7, this.top + 135.0f, this.fillPaint);
            canvas.drawRect(start, this.top + 70.0f, start + len7, this.top + 135.0f, this.linePaint);
            String kp1 = this.keypad16VariableName + ":= " + this.context.getResources().getString(R.string.getKey);
            canvas.drawText(kp1 + "()", this.width + this.left + 33.0f + d_size, this.top + 115.0f, this.textPaint);
            d_size = (int) (d_size + len7);
        }
        // Only the byte write and byte read actions get boxes, and only while the master flag
        // eepromIsUse is also on. The block write and block read settings are stored but not
        // drawn.
        if (this.eepromIsUse) {
            if (this.eepromWriteByteIsUse) {
                canvas.drawLine(this.left + this.width, this.top + this.halfWidth + 50.0f, this.left + this.width + 30.0f, this.top + this.halfWidth + 50.0f, this.linePaint);
                float len8 = (this.eepromWriteByteAddr.length() + this.eepromWriteByteValue.length() + 14) * 12;
                float start = this.width + this.left + 30.0f + d_size;
                canvas.drawRect(start, this.top + 70.0f, start + len8, this.top + 135.0f, this.fillPaint);
                canvas.drawRect(start, this.top + 70.0f, start + len8, this.top + 135.0f, this.linePaint);
                canvas.drawText("EEPROM_WRITE(" + this.eepromWriteByteAddr + "," + this.eepromWriteByteValue + ")", this.width + this.left + 33.0f + d_size, this.top + 115.0f, this.textPaint);
                d_size = (int) (d_size + len8);
            }
            if (this.eepromReadByteIsUse) {
                canvas.drawLine(this.left + this.width, this.top + this.halfWidth + 50.0f, this.left + this.width + 30.0f, this.top + this.halfWidth + 50.0f, this.linePaint);
                float len9 = (this.eepromReadByteAddr.length() + this.eepromReadByteValue.length() + 16) * 12;
                float start = this.width + this.left + 30.0f + d_size;
                canvas.drawRect(start, this.top + 70.0f, start + len9, this.top + 135.0f, this.fillPaint);
                canvas.drawRect(start, this.top + 70.0f, start + len9, this.top + 135.0f, this.linePaint);
                canvas.drawText(this.eepromReadByteValue + " = EEPROM_READ(" + this.eepromReadByteAddr + ")", this.width + this.left + 33.0f + d_size, this.top + 115.0f, this.textPaint);
                d_size = (int) (d_size + len9);
            }
        }
        // Needs both the static InitStepBlockView.uartEnabled switch and this block's uartIsUse.
        // Each direction is then chosen by its own text flag in uartActions.
        if (InitStepBlockView.uartEnabled && this.uartIsUse) {
            if (Boolean.parseBoolean(this.uartActions.get("IS_SEND"))) {
                String dataSend = this.uartActions.get("DATA_SEND");
                canvas.drawLine(this.left + this.width, this.top + this.halfWidth + 50.0f, this.left + this.width + 30.0f, this.top + this.halfWidth + 50.0f, this.linePaint);
                float len10 = (dataSend.length() + 12) * 11;
                float start = this.width + this.left + 30.0f + d_size;
                canvas.drawRect(start, this.top + 70.0f, start + len10, this.top + 135.0f, this.fillPaint);
                canvas.drawRect(start, this.top + 70.0f, start + len10, this.top + 135.0f, this.linePaint);
                canvas.drawText("uart.print(" + dataSend + ")", this.width + this.left + 33.0f + d_size, this.top + 115.0f, this.textPaint);
                d_size = (int) (d_size + len10);
            }
            if (Boolean.parseBoolean(this.uartActions.get("IS_RECEIVE"))) {
                String dataReceive = this.uartActions.get("DATA_RECEIVE");
                canvas.drawLine(this.left + this.width, this.top + this.halfWidth + 50.0f, this.left + this.width + 30.0f, this.top + this.halfWidth + 50.0f, this.linePaint);
                float len11 = (dataReceive.length() + 13) * 11;
                float start = this.width + this.left + 30.0f + d_size;
                canvas.drawRect(start, this.top + 70.0f, start + len11, this.top + 135.0f, this.fillPaint);
                canvas.drawRect(start, this.top + 70.0f, start + len11, this.top + 135.0f, this.linePaint);
                canvas.drawText(dataReceive + ":=uart.read()", this.width + this.left + 33.0f + d_size, this.top + 115.0f, this.textPaint);
                d_size = (int) (d_size + len11);
            }
        }
        // Software UART send, receive and array-receive boxes are each gated by their own flag
        // under uartSoftIsUse.
        if (this.uartSoftIsUse) {
            if (this.uartSoftSendIsUse) {
                canvas.drawLine(this.left + this.width, this.top + this.halfWidth + 50.0f, this.left + this.width + 30.0f, this.top + this.halfWidth + 50.0f, this.linePaint);
                float len12 = (this.uartSoftSend.length() + 16) * 12;
                float start = this.width + this.left + 30.0f + d_size;
                canvas.drawRect(start, this.top + 70.0f, start + len12, this.top + 135.0f, this.fillPaint);
                canvas.drawRect(start, this.top + 70.0f, start + len12, this.top + 135.0f, this.linePaint);
                canvas.drawText("SOFT_UART_SEND(" + this.uartSoftSend + ")", this.width + this.left + 33.0f + d_size, this.top + 115.0f, this.textPaint);
                d_size = (int) (d_size + len12);
            }
            if (this.uartSoftReceiveIsUse) {
                canvas.drawLine(this.left + this.width, this.top + this.halfWidth + 50.0f, this.left + this.width + 30.0f, this.top + this.halfWidth + 50.0f, this.linePaint);
                float len13 = (this.uartSoftReceive.length() + 18) * 12;
                float start = this.width + this.left + 30.0f + d_size;
                canvas.drawRect(start, this.top + 70.0f, start + len13, this.top + 135.0f, this.fillPaint);
                canvas.drawRect(start, this.top + 70.0f, start + len13, this.top + 135.0f, this.linePaint);
                canvas.drawText(this.uartSoftReceive + ":=SOFT_UART_READ()", this.width + this.left + 33.0f + d_size, this.top + 115.0f, this.textPaint);
                d_size = (int) (d_size + len13);
            }
            if (this.uartSoftReceiveArrayIsUse) {
                canvas.drawLine(this.left + this.width, this.top + this.halfWidth + 50.0f, this.left + this.width + 30.0f, this.top + this.halfWidth + 50.0f, this.linePaint);
                float len14 = (this.uartSoftReceiveArraySize.length() + this.uartSoftReceiveArray.length() + 18) * 12;
                float start = this.width + this.left + 30.0f + d_size;
                canvas.drawRect(start, this.top + 70.0f, start + len14, this.top + 135.0f, this.fillPaint);
                canvas.drawRect(start, this.top + 70.0f, start + len14, this.top + 135.0f, this.linePaint);
                canvas.drawText(this.uartSoftReceiveArray + ":=SOFT_UART_READ(" + this.uartSoftReceiveArraySize + ")", this.width + this.left + 33.0f + d_size, this.top + 115.0f, this.textPaint);
                d_size = (int) (d_size + len14);
            }
        }
        // The call and SMS boxes show the numbers as last stripped by stripDashes, and their
        // labels come from string resources.
        if (this.gsmSim800lIsUse) {
            if (this.gsmMakingCallIsUse) {
                canvas.drawLine(this.left + this.width, this.top + this.halfWidth + 50.0f, this.left + this.width + 30.0f, this.top + this.halfWidth + 50.0f, this.linePaint);
                float len15 = (this.strippedCallNumber.length() + this.context.getResources().getString(R.string.calling).length()) * 12;
                float start = this.width + this.left + 30.0f + d_size;
                canvas.drawRect(start, this.top + 70.0f, start + len15, this.top + 135.0f, this.fillPaint);
                canvas.drawRect(start, this.top + 70.0f, start + len15, this.top + 135.0f, this.linePaint);
                canvas.drawText(this.context.getResources().getString(R.string.calling) + "(" + this.strippedCallNumber + ")", this.width + this.left + 33.0f + d_size, this.top + 115.0f, this.textPaint);
                d_size = (int) (d_size + len15);
            }
            if (this.gsmReceivingCallIsUse) {
                canvas.drawLine(this.left + this.width, this.top + this.halfWidth + 50.0f, this.left + this.width + 30.0f, this.top + this.halfWidth + 50.0f, this.linePaint);
                float len16 = this.context.getResources().getString(R.string.anwserCalling).length() * 12;
                float start = this.width + this.left + 30.0f + d_size;
                canvas.drawRect(start, this.top + 70.0f, start + len16, this.top + 135.0f, this.fillPaint);
                canvas.drawRect(start, this.top + 70.0f, start + len16, this.top + 135.0f, this.linePaint);
                canvas.drawText(this.context.getResources().getString(R.string.anwserCalling) + "()", this.width + this.left + 33.0f + d_size, this.top + 115.0f, this.textPaint);
                d_size = (int) (d_size + len16);
            }
            if (this.gsmSendingSmsIsUse) {
                canvas.drawLine(this.left + this.width, this.top + this.halfWidth + 50.0f, this.left + this.width + 30.0f, this.top + this.halfWidth + 50.0f, this.linePaint);
                float len17 = (this.strippedSmsNumber.length() + this.context.getResources().getString(R.string.sendSms).length()) * 12;
                float start = this.width + this.left + 30.0f + d_size;
                canvas.drawRect(start, this.top + 70.0f, start + len17, this.top + 135.0f, this.fillPaint);
                canvas.drawRect(start, this.top + 70.0f, start + len17, this.top + 135.0f, this.linePaint);
                canvas.drawText(this.context.getResources().getString(R.string.sendSms) + this.strippedSmsNumber, this.width + this.left + 33.0f + d_size, this.top + 115.0f, this.textPaint);
                d_size = (int) (d_size + len17);
            }
            if (this.gsmReadingSmsIsUse) {
                canvas.drawLine(this.left + this.width, this.top + this.halfWidth + 50.0f, this.left + this.width + 30.0f, this.top + this.halfWidth + 50.0f, this.linePaint);
                float len18 = (this.gsmReadingSmsBuffer.length() + this.context.getResources().getString(R.string.smsReceiving).length()) * 12;
                float start = this.width + this.left + 30.0f + d_size;
                canvas.drawRect(start, this.top + 70.0f, start + len18, this.top + 135.0f, this.fillPaint);
                canvas.drawRect(start, this.top + 70.0f, start + len18, this.top + 135.0f, this.linePaint);
                canvas.drawText(this.gsmReadingSmsBuffer + ":=" + this.context.getResources().getString(R.string.smsReceiving) + "()", this.width + this.left + 33.0f + d_size, this.top + 115.0f, this.textPaint);
                d_size = (int) (d_size + len18);
            }
        }
        // Set and get boxes grow with their text. The clear, enable and disable boxes use a fixed
        // width of 264 px.
        if (this.timer1IsUse) {
            if (this.timer1SetTimer) {
                canvas.drawLine(this.left + this.width, this.top + this.halfWidth + 50.0f, this.left + this.width + 30.0f, this.top + this.halfWidth + 50.0f, this.linePaint);
                float len19 = (this.timer1SetTimerValue.length() + 11) * 12;
                float start = this.width + this.left + 30.0f + d_size;
                canvas.drawRect(start, this.top + 70.0f, start + len19, this.top + 135.0f, this.fillPaint);
                canvas.drawRect(start, this.top + 70.0f, start + len19, this.top + 135.0f, this.linePaint);
                canvas.drawText("setTimer1(" + this.timer1SetTimerValue + ")", this.width + this.left + 33.0f + d_size, this.top + 115.0f, this.textPaint);
                d_size = (int) (d_size + len19);
            }
            if (this.timer1GetTimer) {
                canvas.drawLine(this.left + this.width, this.top + this.halfWidth + 50.0f, this.left + this.width + 30.0f, this.top + this.halfWidth + 50.0f, this.linePaint);
                float len20 = (this.timer1GetTimerVariable.length() + 12) * 12;
                float start = this.width + this.left + 30.0f + d_size;
                canvas.drawRect(start, this.top + 70.0f, start + len20, this.top + 135.0f, this.fillPaint);
                canvas.drawRect(start, this.top + 70.0f, start + len20, this.top + 135.0f, this.linePaint);
                canvas.drawText(this.timer1GetTimerVariable + "=getTimer1()", this.width + this.left + 33.0f + d_size, this.top + 115.0f, this.textPaint);
                d_size = (int) (d_size + len20);
            }
            if (this.timer1ClearInterrupt) {
                canvas.drawLine(this.left + this.width, this.top + this.halfWidth + 50.0f, this.left + this.width + 30.0f, this.top + this.halfWidth + 50.0f, this.linePaint);
                float start = this.width + this.left + 30.0f + d_size;
                canvas.drawRect(start, this.top + 70.0f, start + 264.0f, this.top + 135.0f, this.fillPaint);
                canvas.drawRect(start, this.top + 70.0f, start + 264.0f, this.top + 135.0f, this.linePaint);
                canvas.drawText("clearInterrupt(TIMER1)", this.width + this.left + 33.0f + d_size, this.top + 115.0f, this.textPaint);
                d_size = (int) (d_size + 264.0f);
            }
            if (this.timer1InterruptActive) {
                if (this.timer1InterruptState == R.id.TIMER1_INTERRUPT_ENABLE) {
                    canvas.drawLine(this.left + this.width, this.top + this.halfWidth + 50.0f, this.left + this.width + 30.0f, this.top + this.halfWidth + 50.0f, this.linePaint);
                    float start = this.width + this.left + 30.0f + d_size;
                    canvas.drawRect(start, this.top + 70.0f, start + 264.0f, this.top + 135.0f, this.fillPaint);
                    canvas.drawRect(start, this.top + 70.0f, start + 264.0f, this.top + 135.0f, this.linePaint);
                    canvas.drawText("EnableInterrupt(TIMER1)", this.width + this.left + 33.0f + d_size, this.top + 115.0f, this.textPaint);
                    d_size = (int) (d_size + 264.0f);
                } else {
                    canvas.drawLine(this.left + this.width, this.top + this.halfWidth + 50.0f, this.left + this.width + 30.0f, this.top + this.halfWidth + 50.0f, this.linePaint);
                    float start = this.width + this.left + 30.0f + d_size;
                    canvas.drawRect(start, this.top + 70.0f, start + 264.0f, this.top + 135.0f, this.fillPaint);
                    canvas.drawRect(start, this.top + 70.0f, start + 264.0f, this.top + 135.0f, this.linePaint);
                    canvas.drawText("DisableInterrupt(TIMER1)", this.width + this.left + 33.0f + d_size, this.top + 115.0f, this.textPaint);
                    d_size = (int) (d_size + 264.0f);
                }
            }
        }
        // Like UART, stepper boxes need both the static InitStepBlockView.stepperMotorEnabled
        // switch and the per-block flag. One box is drawn per enabled object, showing its NAME.
        if (InitStepBlockView.stepperMotorEnabled && this.stepperMotorIsUse) {
            for (Map.Entry<String, HashMap<String, String>> entry : this.stepperMotorEvents.entrySet()) {
                HashMap<String, String> so = entry.getValue();
                if (Boolean.parseBoolean(so.get("IS_USE"))) {
                    String objName = so.get("NAME");
                    canvas.drawLine(this.left + this.width, this.top + this.halfWidth + 50.0f, this.left + this.width + 30.0f, this.top + this.halfWidth + 50.0f, this.linePaint);
                    float newlen = objName.length() * 12;
                    float start = this.width + this.left + 30.0f + d_size;
                    canvas.drawRect(start, this.top + 70.0f, start + newlen, this.top + 135.0f, this.fillPaint);
                    canvas.drawRect(start, this.top + 70.0f, start + newlen, this.top + 135.0f, this.linePaint);
                    canvas.drawText(objName, this.width + this.left + 33.0f + d_size, this.top + 115.0f, this.textPaint);
                    d_size = (int) (d_size + newlen);
                }
            }
        }
        if (this.stringIsUse) {
            for (Map.Entry<String, HashMap<String, String>> entry2 : this.stringObjects.entrySet()) {
                HashMap<String, String> so2 = entry2.getValue();
                boolean isMatch = Boolean.parseBoolean(so2.get("IS_MATCH"));
                boolean clear = Boolean.parseBoolean(so2.get("IS_CLEAR"));
                boolean isSet = Boolean.parseBoolean(so2.get("IS_SET"));
                // A match entry draws "<result>=MatchState()". Its width is the result name plus
                // 13 characters at 12 px each.
                if (isMatch) {
                    String objName2 = so2.get("StringMatchResult");
                    canvas.drawLine(this.left + this.width, this.top + this.halfWidth + 50.0f, this.left + this.width + 30.0f, this.top + this.halfWidth + 50.0f, this.linePaint);
                    float newlen2 = (objName2.length() + 13) * 12;
                    float start = this.width + this.left + 30.0f + d_size;
                    canvas.drawRect(start, this.top + 70.0f, start + newlen2, this.top + 135.0f, this.fillPaint);
                    canvas.drawRect(start, this.top + 70.0f, start + newlen2, this.top + 135.0f, this.linePaint);
                    canvas.drawText(objName2 + "=MatchState()", this.width + this.left + 33.0f + d_size, this.top + 115.0f, this.textPaint);
                    d_size = (int) (d_size + newlen2);
                }
                if (clear) {
                    so2.get("StringClearing");
                }
                if (isSet) {
                    String setting1 = so2.get("SettingString1");
                    String setting2 = so2.get("SettingString2");
                }
            }
        }
        // The timing marker is a small box 39 px wide holding "T", placed after every other box.
        // d_size does not move afterwards because nothing else is drawn.
        if (this.lastTimingState) {
            canvas.drawLine(this.left + this.width, this.top + this.halfWidth + 50.0f, this.left + this.width + 30.0f, this.top + this.halfWidth + 50.0f, this.linePaint);
            float start = this.width + this.left + 30.0f + d_size;
            float end = this.width + this.left + d_size + 69.0f;
            canvas.drawRect(start, this.top + 70.0f, end, this.top + 135.0f, this.fillPaint);
            canvas.drawRect(start, this.top + 70.0f, end, this.top + 135.0f, this.linePaint);
            canvas.drawText("  T", this.width + this.left + 33.0f + d_size, this.top + 65.0f + 50.0f, this.textPaint);
        }
        // Set elsewhere after a release. This clears the selection on the wire isReleaseValid
        // snapped to, and an index that no longer exists is caught and reset to 0.
        if (this.released) {
            this.released = false;
            try {
                this.inputWires.get(this.selectedIndex).selected = false;
            } catch (Exception e) {
                this.selectedIndex = 0;
            }
        }
        // More than one entry in outputPinIndexes locks every output wire. One entry or none
        // unlocks them all again on each draw.
        if (this.outputPinIndexes.size() > 1) {
            Iterator<WireView> it = getOutputWires().iterator();
            while (it.hasNext()) {
                it.next().locked = true;
            }
        } else {
            Iterator<WireView> it = getOutputWires().iterator();
            while (it.hasNext()) {
                it.next().locked = false;
            }
        }
    }

    /**
     * Every call appends a newline and this block's setup text to the static
     * BaseSurface.setupCode, so calling it twice adds the text twice. The returned step body comes
     * from StepBlockBuilder alone.
     */
    public String generateCode() {
        BaseSurface.setupCode = BaseSurface.setupCode + "\n" + new StepCodeGenerator(this).generateCode();
        return new StepBlockBuilder(this).generate();
    }

    /**
     * Output wires start at the block's bottom-right point (posX + width, posY + height), while
     * input wires end at its top-right.
     */
    public void updateChildPositions() {
        float curX = this.posX + this.width;
        float curY = this.posY + this.height;
        for (WireView wire : getOutputWires()) {
            wire.setOrigin(curX, curY);
        }
    }

    @Override
    public boolean onTouchIntercept(MotionEvent event) {
        if (!RunFragment.buildSucceeded) {
            float touchX = event.getX();
            float touchY = event.getY();
            float left = this.left;
            BaseSurface surface = this.surface;
            float scale = surface.zoomScale;
            float top = this.top;
            float right = (left + this.width) * scale;
            float bottom = (top + this.height) * scale;
            if (touchX < left * scale || touchX >= right || touchY < top * scale || touchY >= bottom || this.isDragging) {
                if (this.isDragging) {
                    surface.blockDragged = true;
                    onTouchUp(event);
                }
            } else {
                surface.blockDragged = true;
                this.isDragging = true;
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    startDrag(event);
                }
            }
        }
        return true;
    }

    @Override
    public void onRestore(Bundle data) {
        handleAction(data);
    }

    @Override
    public void onMotion(MotionEvent event) {
        if (!RunFragment.buildSucceeded) {
            this.surface.wireMode = false;
            this.isDragging = false;
            try {
                this.inputWires.get(this.selectedIndex).selected = false;
            } catch (Exception e) {
                this.selectedIndex = 0;
            }
            float touchX = event.getX();
            float touchY = event.getY();
            float left = this.left;
            float scale = this.surface.zoomScale;
            float sx = left * scale;
            float top = this.top;
            float sy = top * scale;
            float ex = (left + this.width) * scale;
            float ey = (top + this.height) * scale;
            // Because the top band is tested first, it wins where it overlaps the body. At scale 1
            // with top 200, a tap at y 220 inside the block's width starts an input connection
            // instead of opening the menu.
            float hit = scale * 50.0f;
            if (touchX >= sx && touchX < ex && touchY >= sy - hit && touchY < sy + hit) {
                if (!this.isMacro) {
                    // Macros have no top connector, so a tap there is ignored. surface.changed is
                    // set to false here and to true for an output connection.
                    connectInput("Step");
                    this.surface.changed = false;
                }
            } else if (touchX >= sx && touchX < ex && touchY >= ey - hit && touchY < hit + ey) {
                if (!this.isReturnBlock) {
                    connectOutput("Step");
                    this.surface.changed = true;
                }
            } else {
                if (touchX >= sx && touchX < ex && touchY >= sy && touchY < ey) {
                    float zoom = this.surface.zoomScale;
                    // The menu opens just under the block's top, at (left, top + 100) scaled by
                    // zoom. Its callback clears the drag state before handling the chosen action
                    // and hides the system UI afterwards.
                    new ObjectMenuDialog(this.context, this.surface, this.left * zoom, (this.top + 100.0f) * zoom, new StateRestorer() {
                        @Override
                        public void onRestore(Bundle data) {
                            StepBlockView.this.surface.blockDragged = false;
                            StepBlockView.this.isDragging = false;
                            StepBlockView.this.handleAction(data);
                            ScreenOrientationHelper.hideSystemUi(StepBlockView.this.surface.mainActivity);
                        }
                    });
                    this.surface.tapHandled = false;
                    this.highlighted = true;
                } else {
                    // A tap outside every zone removes the highlight. Either way both connecting
                    // flags are cleared, so the connectors go back to outlineColor.
                    this.highlighted = false;
                }
                this.isConnectingInput = false;
                this.isConnectingOutput = false;
            }
        }
    }

    @Override
    public void finalize() throws Throwable {
        this.pinConnector = null;
        this.surface = null;
        this.outputPinIndexes = null;
        this.inputPinIndexes = null;
        this.outputWires = null;
        this.inputWires = null;
        super.finalize();
    }

    @Override
    public void refresh() {
        this.pinConnector.setPosX(this.posX);
        this.pinConnector.setPosY(this.posY);
        this.pinConnector.setBaseHeight(this.timeScale);
        this.pinConnector.setSwitchStates(this.stepData);
        this.pinConnector.caption = this.label;
        this.pinConnector.disabled = this.isMacro;
        this.pinConnector.solid = this.isReturnBlock;
        this.pinConnector.hovered = this.isResetStep;
        this.pinConnector.setMovable(this.pwmConstantCheck);
        this.pinConnector.setSortOrder(this.pwmFrequency);
        this.pinConnector.setPriority(this.pwmDutyCycle);
        this.pinConnector.setLoaded(this.lastTimingState);
        this.pinConnector.setOutputIndices(this.inputPinIndexes);
        this.pinConnector.setInputIndices(this.outputPinIndexes);
        // Arrays and maps are stored by reference. onActivityResult replaces these objects, so the
        // config keeps pointing at the old ones until refresh runs again.
        this.pinConnector.gateStates = this.storedActionState;
        this.pinConnector.portStates = this.conditionalActionState;
        this.pinConnector.inputStates = this.timeLimitedActionState;
        this.pinConnector.outputStates = this.delayedActionState;
        this.pinConnector.enabledFlags = this.storedAction;
        this.pinConnector.checks = this.storeRestoreAction;
        this.pinConnector.levels = this.timeLimitedAction;
        this.pinConnector.counters = this.delayedAction;
        this.pinConnector.labels = this.conditionalAction;
        this.pinConnector.hint = this.lcdText;
        this.pinConnector.mode = this.variableFormat;
        this.pinConnector.pinned = this.lcdAutoIncrement;
        this.pinConnector.wired = this.lcd16x2IsUse;
        this.pinConnector.sourceUrl = this.lcdI2cVariableFormat;
        this.pinConnector.backgroundColor = this.lcdI2cText;
        this.pinConnector.connected = this.lcdI2cIsUse;
        this.pinConnector.built = this.keypad16IsUse;
        this.pinConnector.kind = this.keypad16VariableName;
        this.pinConnector.title = this.uartSoftSend;
        this.pinConnector.locked = this.uartSoftSendIsUse;
        this.pinConnector.label = this.uartSoftReceive;
        this.pinConnector.fixed = this.uartSoftReceiveIsUse;
        this.pinConnector.showGrid = this.uartSoftIsUse;
        this.pinConnector.validated = this.uartSoftReceiveArrayIsUse;
        this.pinConnector.prefix = this.uartSoftReceiveArray;
        this.pinConnector.suffix = this.uartSoftReceiveArraySize;
        this.pinConnector.expanded = this.gsmSim800lIsUse;
        this.pinConnector.active = this.gsmMakingCallIsUse;
        this.pinConnector.dirty = this.gsmReceivingCallIsUse;
        this.pinConnector.ready = this.gsmSendingSmsIsUse;
        this.pinConnector.deleted = this.gsmReadingSmsIsUse;
        this.pinConnector.keyword = this.gsmMakingCallNumber;
        this.pinConnector.type = this.gsmSendingSmsNumber;
        this.pinConnector.smsText = this.gsmSendingSmsText;
        this.pinConnector.format = this.gsmReadingSmsBuffer;
        this.pinConnector.count = this.gsmReceivingSmsBufferSize;
        this.pinConnector.grounded = this.timer1IsUse;
        this.pinConnector.muted = this.timer1SetTimer;
        this.pinConnector.needsRedraw = this.timer1GetTimer;
        this.pinConnector.opaque = this.timer1ClearInterrupt;
        this.pinConnector.paused = this.timer1InterruptActive;
        this.pinConnector.setGroup(this.timer1InterruptState);
        this.pinConnector.version = this.timer1SetTimerValue;
        this.pinConnector.summary = this.timer1GetTimerVariable;
        this.pinConnector.bordered = this.eepromIsUse;
        this.pinConnector.showIcon = this.eepromWriteByteIsUse;
        this.pinConnector.showLabels = this.eepromReadByteIsUse;
        this.pinConnector.hidden = this.eepromWriteBlockIsUse;
        this.pinConnector.editable = this.eepromReadBlockIsUse;
        this.pinConnector.subtitle = this.eepromWriteByteAddr;
        this.pinConnector.footer = this.eepromWriteByteValue;
        this.pinConnector.labelFont = this.eepromReadByteAddr;
        this.pinConnector.iconName = this.eepromReadByteValue;
        this.pinConnector.visibleOnMap = this.eepromAdvanceOptionIsUse;
        this.pinConnector.tooltip = this.eepromWriteBlockAddr;
        this.pinConnector.removable = this.eepromWriteBlockValue;
        this.pinConnector.category = this.eepromWriteBlockSize;
        this.pinConnector.colorName = this.eepromReadBlockAddr;
        this.pinConnector.notes = this.eepromReadBlockValue;
        this.pinConnector.path = this.eepromReadBlockSize;
        this.pinConnector.toggled = this.analogReadIsUse;
        this.pinConnector.indexNames = this.analogReadMap;
        this.pinConnector.setEntries(this.logicList);
        this.pinConnector.setExtraParams(this.arithmeticValues);
        this.pinConnector.outlined = this.stepperMotorIsUse;
        this.pinConnector.nestedValues = this.stepperMotorEvents;
        this.pinConnector.rotated = this.uartIsUse;
        this.pinConnector.overrides = this.uartActions;
        this.pinConnector.transparent = this.stringIsUse;
        this.pinConnector.sections = this.stringObjects;
        // Records the block's current index in stepBlocks, which moves whenever an earlier block
        // is removed.
        this.pinConnector.reserveSlot(this.surface.stepBlocks.indexOf(this));
        List<BlockConfig> list = BlockStore.items;
        // Puts the config back at its own position in BlockStore.items. It has to still be in that
        // list: indexOf returns -1 otherwise, and set then throws IndexOutOfBoundsException.
        list.set(list.indexOf(this.pinConnector), this.pinConnector);
    }

    /**
     * Clears wiring, highlight and connecting state, then acts on the "action" string: "delete",
     * "manage" or "viewCode". Any other value does nothing. The Bundle has to contain "action",
     * because the string is compared without a null check.
     */
    private void handleAction(final Bundle data) {
        this.surface.wireMode = false;
        this.highlighted = false;
        this.isConnectingInput = false;
        this.isConnectingOutput = false;
        resetPaint();
        String action = data.getString("action");
        if (action.equals("delete")) {
            // The number shown is the 0-based list position, one less than the number drawn on the
            // block.
            Snackbar.make(this.surface, "Block " + this.surface.stepBlocks.indexOf(this) + " deleted", Snackbar.LENGTH_SHORT).setAction("Action", null).show();
            // Deleting first drops the names this block contributed: its macro label from
            // outputNames, its timer variable and every assignment value from MacroRegistry. It
            // then removes the block itself.
            if (this.isMacro && IoBlockProgrammingFragment.outputNames.contains(this.label)) {
                IoBlockProgrammingFragment.outputNames.remove(this.label);
            }
            if (this.timer1GetTimer) {
                MacroRegistry.removeName(this.timer1GetTimerVariable);
            }
            // Looks up each value again through its key, which gives the same result as
            // entry.getValue(). The removed names are the assignment values, not the target keys.
            for (Map.Entry<String, String> entry : this.arithmeticValues.entrySet()) {
                String key = entry.getKey().toString();
                MacroRegistry.removeName(this.arithmeticValues.get(key));
            }
            removeBlock();
        } else if (action.equals("manage") && !this.isReturnBlock) {
            Iterator<Map.Entry<String, String>> it = IoBlockProgrammingFragment.blockValues.entrySet().iterator();
            boolean isNoOutput = false;
            while (true) {
                if (it.hasNext()) {
                    Map.Entry<String, String> entry = it.next();
                    this.surface.releaseResources();
                    if (entry.getValue().toString().equals("NC")) {
                        isNoOutput = true;
                    } else {
                        // A macro that is not a reset step first goes through EditMacroDialog with
                        // its current name. The manager opens from the dialog's callback, and only
                        // if the block is still a macro and the manager is not already open.
                        if (!this.isResetStep && this.isMacro) {
                            Intent intent = new Intent();
                            intent.putExtra("macrosName", this.label);
                            new EditMacroDialog(this.context, intent, new IntentCallback() {

                                @Override
                                public void onIntent(Intent resultData) {
                                    ScreenOrientationHelper.hideSystemUi(StepBlockView.this.surface.mainActivity);
                                    if (isMacro && !managerOpened) {
                                        label = resultData.getStringExtra("macrosName");
                                        openStepManager();
                                    }
                                }
                            });
                            return;
                        }
                        openStepManager();
                        return;
                    }
                } else if (isNoOutput) {
                    DialogHelper dialog2 = new DialogHelper(this.context);
                    dialog2.showHelpDialog(this.context.getResources().getString(R.string.Warning), this.context.getResources().getString(R.string.NoOutputassignmentfound));
                    return;
                } else {
                    return;
                }
            }
        } else if (action.equals("viewCode")) {
            // Shows only the step body from StepBlockBuilder. Unlike generateCode it does not
            // touch BaseSurface.setupCode, so viewing code has no side effect on the build.
            String code = new StepBlockBuilder(this).generate();
            Intent intent = new Intent(this.context, ViewBlockCode.class);
            intent.putExtra("code", code);
            this.context.startActivity(intent);
        }
    }

    /**
     * Sends every editable field to StepManagerActivity with request code 5. The extra keys must
     * match those read in onActivityResult, except that stepData goes out as "lastData" and comes
     * back as "newData", and the timing flag goes out as "lastTimingState" and comes back as
     * "newTimingState".
     */
    private void openStepManager() {
        this.managerOpened = true;
        Intent intent = new Intent(this.context, StepManagerActivity.class);
        // The block's position among surface.onManagerListeners, together with typeName, is how
        // onActivityResult recognises the result that belongs to this block.
        intent.putExtra("index", this.surface.onManagerListeners.indexOf(this.simulationItem));
        intent.putExtra("typeName", "stepBlockView");
        intent.putExtra("lastData", this.stepData);
        intent.putExtra("isResetStep", this.isResetStep);
        intent.putExtra("lastTimingState", this.lastTimingState);
        intent.putStringArrayListExtra("logicListContain", (ArrayList) this.logicList);
        // HashMap is Serializable, so maps travel as serializable extras and have to be cast back
        // to HashMap when read.
        intent.putExtra("arithmListContain", this.arithmeticValues);
        intent.putExtra("storedActionState", this.storedActionState);
        intent.putExtra("conditionalActionState", this.conditionalActionState);
        intent.putExtra("delayedActionState", this.delayedActionState);
        intent.putExtra("timeLimitedActionState", this.timeLimitedActionState);
        intent.putExtra("delayedAction", this.delayedAction);
        intent.putExtra("timeLimitedAction", this.timeLimitedAction);
        intent.putExtra("storedAction", this.storedAction);
        intent.putExtra("store_restoreAction", this.storeRestoreAction);
        intent.putExtra("conditionalAction", this.conditionalAction);
        intent.putExtra("isPwmConstantCheck", this.pwmConstantCheck);
        intent.putExtra("pwmFrequency", this.pwmFrequency);
        intent.putExtra("pwmDutyCycle", this.pwmDutyCycle);
        intent.putExtra("LCDAutoIncrement", this.lcdAutoIncrement);
        intent.putExtra("variableFormat", this.variableFormat);
        intent.putExtra("LCD_TEXT", this.lcdText);
        intent.putExtra("LCD16_2_IS_USE", this.lcd16x2IsUse);
        intent.putExtra("LCD_I2C_variableFormat", this.lcdI2cVariableFormat);
        intent.putExtra("LCD_I2C_TEXT", this.lcdI2cText);
        intent.putExtra("LCD_I2C_IS_USE", this.lcdI2cIsUse);
        intent.putExtra("KEYPAD16_IS_USE", this.keypad16IsUse);
        intent.putExtra("keypad16VariableName", this.keypad16VariableName);
        intent.putExtra("UART_SOFT_SEND", this.uartSoftSend);
        intent.putExtra("UART_SOFT_SEND_IS_USE", this.uartSoftSendIsUse);
        intent.putExtra("UART_SOFT_RECEIVE", this.uartSoftReceive);
        intent.putExtra("UART_SOFT_RECEIVE_IS_USE", this.uartSoftReceiveIsUse);
        intent.putExtra("UART_SOFT_IS_USE", this.uartSoftIsUse);
        intent.putExtra("UART_SOFT_RECEIVE_ARRAY_IS_USE", this.uartSoftReceiveArrayIsUse);
        intent.putExtra("UART_SOFT_RECEIVE_ARRAY", this.uartSoftReceiveArray);
        intent.putExtra("UART_SOFT_RECEIVE_ARRAY_SIZE", this.uartSoftReceiveArraySize);
        intent.putExtra("GSM_SIM800L_IS_USE", this.gsmSim800lIsUse);
        intent.putExtra("GSM_SIM800L_MAKING_CALL_IS_USE", this.gsmMakingCallIsUse);
        intent.putExtra("GSM_SIM800L_RECEIVING_CALL_IS_USE", this.gsmReceivingCallIsUse);
        intent.putExtra("GSM_SIM800L_SENDING_SMS_IS_USE", this.gsmSendingSmsIsUse);
        intent.putExtra("GSM_SIM800L_READING_SMS_IS_USE", this.gsmReadingSmsIsUse);
        intent.putExtra("GSM_SIM800L_MAKING_CALL_NUMBER", this.gsmMakingCallNumber);
        intent.putExtra("GSM_SIM800L_SENDING_SMS_NUMBER", this.gsmSendingSmsNumber);
        intent.putExtra("GSM_SIM800L_SENDING_SMS_TEXT", this.gsmSendingSmsText);
        intent.putExtra("GSM_SIM800L_READING_SMS_BUFFER", this.gsmReadingSmsBuffer);
        intent.putExtra("GSM_SIM800L_RECEIVING_SMS_BUFFER_SIZE", this.gsmReceivingSmsBufferSize);
        intent.putExtra("TIMER1_IS_USE", this.timer1IsUse);
        intent.putExtra("TIMER1_SET_TIMER", this.timer1SetTimer);
        intent.putExtra("TIMER1_GET_TIMER", this.timer1GetTimer);
        intent.putExtra("TIMER1_CLEAR_INTERRUPT", this.timer1ClearInterrupt);
        intent.putExtra("TIMER1_INTERRUPT_ACTIVE", this.timer1InterruptActive);
        intent.putExtra("TIMER1_INTERRUPT_STATE", this.timer1InterruptState);
        intent.putExtra("TIMER1_SET_TIMER_VALUE", this.timer1SetTimerValue);
        intent.putExtra("TIMER1_GET_TIMER_VARIABLE", this.timer1GetTimerVariable);
        intent.putExtra("EEPROM_IS_USE", this.eepromIsUse);
        intent.putExtra("EEPROM_WRITE_BYTE_IS_USE", this.eepromWriteByteIsUse);
        intent.putExtra("EEPROM_WRITE_BYTE_ADDR", this.eepromWriteByteAddr);
        intent.putExtra("EEPROM_WRITE_BYTE_VALUE", this.eepromWriteByteValue);
        intent.putExtra("EEPROM_READ_BYTE_IS_USE", this.eepromReadByteIsUse);
        intent.putExtra("EEPROM_READ_BYTE_ADDR", this.eepromReadByteAddr);
        intent.putExtra("EEPROM_READ_BYTE_VALUE", this.eepromReadByteValue);
        intent.putExtra("EEPROM_ADVANCE_OPTION_IS_USE", this.eepromAdvanceOptionIsUse);
        intent.putExtra("EEPROM_WRITE_BLOCK_IS_USE", this.eepromWriteBlockIsUse);
        intent.putExtra("EEPROM_WRITE_BLOCK_ADDR", this.eepromWriteBlockAddr);
        intent.putExtra("EEPROM_WRITE_BLOCK_VALUE", this.eepromWriteBlockValue);
        intent.putExtra("EEPROM_WRITE_BLOCK_SIZE", this.eepromWriteBlockSize);
        intent.putExtra("EEPROM_READ_BLOCK_IS_USE", this.eepromReadBlockIsUse);
        intent.putExtra("EEPROM_READ_BLOCK_ADDR", this.eepromReadBlockAddr);
        intent.putExtra("EEPROM_READ_BLOCK_VALUE", this.eepromReadBlockValue);
        intent.putExtra("EEPROM_READ_BLOCK_SIZE", this.eepromReadBlockSize);
        intent.putExtra("ANALOG_READ_IS_USE", this.analogReadIsUse);
        intent.putExtra("ANALOG_READ_LIST_MAP", this.analogReadMap);
        intent.putExtra("STEPPER_MOTOR_IS_USE", this.stepperMotorIsUse);
        intent.putExtra("stepperMotorObjectEventList", this.stepperMotorEvents);
        intent.putExtra("UART_IS_USE", this.uartIsUse);
        intent.putExtra("UART_ACTION", this.uartActions);
        intent.putExtra("STRING_IS_USE", this.stringIsUse);
        intent.putExtra("stringObjectList", this.stringObjects);
        this.surface.mainActivity.startActivityForResult(intent, 5);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        this.surface.wireMode = false;
        String typeName = data.getStringExtra("typeName");
        int index = data.getIntExtra("index", -1);
        if (typeName.equals("stepBlockView") && index == this.surface.onManagerListeners.indexOf(this.simulationItem)) {
            // First pass for a macro: the result carries the chosen name, so it replaces the label
            // and opens the manager for the real edit.
            if (this.isMacro && !this.managerOpened) {
                this.label = data.getStringExtra("macrosName");
                openStepManager();
                return;
            }
            this.managerOpened = false;
            // Every field is overwritten from the result. Missing string, array and serializable
            // extras become null, while missing numbers and flags take the defaults given, for
            // example PWM frequency 255, duty 128 and SMS buffer 64.
            this.stepData = data.getBooleanArrayExtra("newData");
            this.lastTimingState = data.getBooleanExtra("newTimingState", this.lastTimingState);
            this.pwmConstantCheck = data.getBooleanExtra("isPwmConstantCheck", false);
            this.pwmFrequency = data.getIntExtra("pwmFrequency", 255);
            this.pwmDutyCycle = data.getIntExtra("pwmDutyCycle", 128);
            this.logicList = data.getStringArrayListExtra("logicListContain");
            this.arithmeticValues = (HashMap) data.getSerializableExtra("arithmListContain");
            this.storedActionState = data.getBooleanArrayExtra("storedActionState");
            this.conditionalActionState = data.getBooleanArrayExtra("conditionalActionState");
            this.delayedActionState = data.getBooleanArrayExtra("delayedActionState");
            this.timeLimitedActionState = data.getBooleanArrayExtra("timeLimitedActionState");
            this.storedAction = data.getBooleanArrayExtra("storedAction");
            this.storeRestoreAction = data.getBooleanArrayExtra("store_restoreAction");
            this.delayedAction = data.getIntArrayExtra("delayedAction");
            this.timeLimitedAction = data.getIntArrayExtra("timeLimitedAction");
            this.conditionalAction = data.getStringArrayExtra("conditionalAction");
            this.lcdAutoIncrement = data.getBooleanExtra("LCDAutoIncrement", false);
            this.variableFormat = data.getStringExtra("variableFormat");
            this.lcdText = data.getStringExtra("LCD_TEXT");
            this.lcd16x2IsUse = data.getBooleanExtra("LCD16_2_IS_USE", false);
            this.lcdI2cVariableFormat = data.getStringExtra("LCD_I2C_variableFormat");
            this.lcdI2cText = data.getStringExtra("LCD_I2C_TEXT");
            this.lcdI2cIsUse = data.getBooleanExtra("LCD_I2C_IS_USE", false);
            this.keypad16VariableName = data.getStringExtra("keypad16VariableName");
            this.keypad16IsUse = data.getBooleanExtra("KEYPAD16_IS_USE", false);
            this.uartSoftSendIsUse = data.getBooleanExtra("UART_SOFT_SEND_IS_USE", false);
            this.uartSoftReceiveIsUse = data.getBooleanExtra("UART_SOFT_RECEIVE_IS_USE", false);
            this.uartSoftSend = data.getStringExtra("UART_SOFT_SEND");
            this.uartSoftReceive = data.getStringExtra("UART_SOFT_RECEIVE");
            this.uartSoftIsUse = data.getBooleanExtra("UART_SOFT_IS_USE", false);
            this.uartSoftReceiveArrayIsUse = data.getBooleanExtra("UART_SOFT_RECEIVE_ARRAY_IS_USE", false);
            this.uartSoftReceiveArray = data.getStringExtra("UART_SOFT_RECEIVE_ARRAY");
            this.uartSoftReceiveArraySize = data.getStringExtra("UART_SOFT_RECEIVE_ARRAY_SIZE");
            this.gsmSim800lIsUse = data.getBooleanExtra("GSM_SIM800L_IS_USE", false);
            this.gsmMakingCallIsUse = data.getBooleanExtra("GSM_SIM800L_MAKING_CALL_IS_USE", false);
            this.gsmReceivingCallIsUse = data.getBooleanExtra("GSM_SIM800L_RECEIVING_CALL_IS_USE", false);
            this.gsmSendingSmsIsUse = data.getBooleanExtra("GSM_SIM800L_SENDING_SMS_IS_USE", false);
            this.gsmReadingSmsIsUse = data.getBooleanExtra("GSM_SIM800L_READING_SMS_IS_USE", false);
            this.gsmMakingCallNumber = data.getStringExtra("GSM_SIM800L_MAKING_CALL_NUMBER");
            this.gsmSendingSmsNumber = data.getStringExtra("GSM_SIM800L_SENDING_SMS_NUMBER");
            this.gsmSendingSmsText = data.getStringExtra("GSM_SIM800L_SENDING_SMS_TEXT");
            this.gsmReadingSmsBuffer = data.getStringExtra("GSM_SIM800L_READING_SMS_BUFFER");
            this.gsmReceivingSmsBufferSize = data.getIntExtra("GSM_SIM800L_RECEIVING_SMS_BUFFER_SIZE", 64);
            this.timer1IsUse = data.getBooleanExtra("TIMER1_IS_USE", false);
            this.timer1SetTimer = data.getBooleanExtra("TIMER1_SET_TIMER", false);
            this.timer1GetTimer = data.getBooleanExtra("TIMER1_GET_TIMER", false);
            this.timer1ClearInterrupt = data.getBooleanExtra("TIMER1_CLEAR_INTERRUPT", false);
            this.timer1InterruptActive = data.getBooleanExtra("TIMER1_INTERRUPT_ACTIVE", false);
            this.timer1InterruptState = data.getIntExtra("TIMER1_INTERRUPT_STATE", R.id.TIMER1_INTERRUPT_ENABLE);
            this.timer1SetTimerValue = data.getStringExtra("TIMER1_SET_TIMER_VALUE");
            this.timer1GetTimerVariable = data.getStringExtra("TIMER1_GET_TIMER_VARIABLE");
            this.eepromIsUse = data.getBooleanExtra("EEPROM_IS_USE", false);
            this.eepromWriteByteIsUse = data.getBooleanExtra("EEPROM_WRITE_BYTE_IS_USE", false);
            this.eepromReadByteIsUse = data.getBooleanExtra("EEPROM_READ_BYTE_IS_USE", false);
            this.eepromWriteBlockIsUse = data.getBooleanExtra("EEPROM_WRITE_BLOCK_IS_USE", false);
            this.eepromReadBlockIsUse = data.getBooleanExtra("EEPROM_READ_BLOCK_IS_USE", false);
            this.eepromWriteByteAddr = data.getStringExtra("EEPROM_WRITE_BYTE_ADDR");
            this.eepromWriteByteValue = data.getStringExtra("EEPROM_WRITE_BYTE_VALUE");
            this.eepromReadByteAddr = data.getStringExtra("EEPROM_READ_BYTE_ADDR");
            this.eepromReadByteValue = data.getStringExtra("EEPROM_READ_BYTE_VALUE");
            this.eepromAdvanceOptionIsUse = data.getBooleanExtra("EEPROM_ADVANCE_OPTION_IS_USE", false);
            this.eepromWriteBlockAddr = data.getStringExtra("EEPROM_WRITE_BLOCK_ADDR");
            this.eepromWriteBlockValue = data.getStringExtra("EEPROM_WRITE_BLOCK_VALUE");
            this.eepromWriteBlockSize = data.getStringExtra("EEPROM_WRITE_BLOCK_SIZE");
            this.eepromReadBlockAddr = data.getStringExtra("EEPROM_READ_BLOCK_ADDR");
            this.eepromReadBlockValue = data.getStringExtra("EEPROM_READ_BLOCK_VALUE");
            this.eepromReadBlockSize = data.getStringExtra("EEPROM_READ_BLOCK_SIZE");
            this.analogReadIsUse = data.getBooleanExtra("ANALOG_READ_IS_USE", false);
            this.analogReadMap = (HashMap) data.getSerializableExtra("ANALOG_READ_LIST_MAP");
            this.stepperMotorIsUse = data.getBooleanExtra("STEPPER_MOTOR_IS_USE", false);
            this.stepperMotorEvents = (HashMap) data.getSerializableExtra("stepperMotorObjectEventList");
            this.uartIsUse = data.getBooleanExtra("UART_IS_USE", false);
            this.uartActions = (HashMap) data.getSerializableExtra("UART_ACTION");
            this.stringIsUse = data.getBooleanExtra("STRING_IS_USE", false);
            this.stringObjects = (HashMap) data.getSerializableExtra("stringObjectList");
            // Refreshes the stripped phone numbers that drawBlock shows. Nothing here calls
            // refresh, so the BlockConfig keeps the previous objects until refresh is called.
            stripDashes();
        }
    }

    @Override
    public boolean isReleaseValid() {
        for (WireView wire : getInputWires()) {
            if (wire.selected) {
                this.posX = wire.originX - this.width;
                this.posY = wire.originY;
                wire.selected = false;
                this.selectedIndex = this.inputWires.indexOf(wire);
                return true;
            }
        }
        return false;
    }
}
