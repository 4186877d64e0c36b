/*
 * Hosts the simulation workspace as a custom view that keeps lists of placed parts, boards, pins
 * and wires, paints them each frame under a shared zoom, and routes touch input to them. Parts are
 * created by the add methods, which pass this surface to each part's constructor. Drawing and
 * touch dispatch walk copies of these lists, returned by the get...Instance methods. onTouch feeds
 * the gesture and scale detectors, which update offsetX, offsetY and zoom, and dispatches events
 * first to touchBlocks from the last entry backwards, then to clickBlocks at the index that was
 * chosen. When a touch ends, the current offset and zoom are written into RunState.pendingBlocks
 * and saved through RunState and StorageHelper.
 */
package com.example.fastindustrialdevelopment.SimulationPart;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.example.fastindustrialdevelopment.FileManager.StorageHelper;
import com.example.fastindustrialdevelopment.IOBlockPart.BlockPainter;
import com.example.fastindustrialdevelopment.IOBlockPart.DialogView.BlockToolbar;
import com.example.fastindustrialdevelopment.IOBlockPart.TouchListener;
import com.example.fastindustrialdevelopment.IOBlockPart.block.BlockConfig;
import com.example.fastindustrialdevelopment.IOBlockPart.block.Refreshable;
import com.example.fastindustrialdevelopment.IOBlockPart.callbacks.IndexCallback;
import com.example.fastindustrialdevelopment.SimulationPart.mega.InputPinBlock;
import com.example.fastindustrialdevelopment.SimulationPart.mega.MegaSimulationThread;
import com.example.fastindustrialdevelopment.SimulationPart.mega.OutputPinBlock;
import com.example.fastindustrialdevelopment.SimulationPart.pic18f.Pic18fChipView;
import com.example.fastindustrialdevelopment.SimulationPart.pic18f.PicInputPin;
import com.example.fastindustrialdevelopment.SimulationPart.pic18f.PicOutputPin;
import com.example.fastindustrialdevelopment.SimulationPart.pinclock.AboutPanel;
import com.example.fastindustrialdevelopment.SimulationPart.pinview.DisplayView;
import com.example.fastindustrialdevelopment.SimulationPart.pinview.InputPinView;
import com.example.fastindustrialdevelopment.SimulationPart.registry.RunState;
import com.example.fastindustrialdevelopment.SimulationPart.scope.ScopeInputPinView;
import com.example.fastindustrialdevelopment.SimulationPart.scope.ScopeView;
import com.example.fastindustrialdevelopment.SimulationPart.synoptic.Amplifier;
import com.example.fastindustrialdevelopment.SimulationPart.synoptic.ClockView;
import com.example.fastindustrialdevelopment.SimulationPart.synoptic.FunctionGeneratorView;
import com.example.fastindustrialdevelopment.SimulationPart.synoptic.GroundPinView;
import com.example.fastindustrialdevelopment.SimulationPart.synoptic.LedElement;
import com.example.fastindustrialdevelopment.SimulationPart.synoptic.MicSensor;
import com.example.fastindustrialdevelopment.SimulationPart.synoptic.PhoneLightSensorPart;
import com.example.fastindustrialdevelopment.SimulationPart.synoptic.PhoneSpeaker;
import com.example.fastindustrialdevelopment.SimulationPart.synoptic.ResistorComponent;
import com.example.fastindustrialdevelopment.SimulationPart.synoptic.SwitchElement;
import com.example.fastindustrialdevelopment.SimulationPart.synoptic.SynopticButton;
import com.example.fastindustrialdevelopment.SimulationPart.synoptic.SynopticLedView;
import com.example.fastindustrialdevelopment.SimulationPart.synoptic.SynopticMotorDC;
import com.example.fastindustrialdevelopment.SimulationPart.synoptic.SynopticMotorView;
import com.example.fastindustrialdevelopment.SimulationPart.synoptic.SynopticPotentiometer;
import com.example.fastindustrialdevelopment.SimulationPart.synoptic.SynopticTemperatureView;
import com.example.fastindustrialdevelopment.SimulationPart.synoptic.VccView;
import com.example.fastindustrialdevelopment.SimulationPart.synoptic.VoltMeterPart;
import com.example.fastindustrialdevelopment.SimulationPart.synoptic.WireView;
import com.example.fastindustrialdevelopment.Util.DialogHelper;
import com.example.fastindustrialdevelopment.Util.MainActivity;
import com.example.fastindustrialdevelopment.Util.Tag;
import com.grafcetstudio.R;

import app.callbacks.MotionListener;
import app.callbacks.TouchFilter;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

/**
 * The surface is its own touch listener and gesture listener, and init also registers it as the
 * static activity-result handler on MainActivity, so onActivityResult arrives here and is
 * forwarded to managerListeners by index.
 */
public class RunSurface extends View implements View.OnTouchListener, GestureDetector.OnGestureListener, Refreshable, ActivityResultListener {
    public static boolean globalFlag;
    /**
     * Static, so it is shared by every surface instance and outlives clearAll only as a fresh
     * empty list; removeAssetWire calls each entry with the wire's list index before that wire is
     * removed.
     */
    public static List<IndexCallback> logAssetWireDeleteListeners = new ArrayList<>();
    /**
     * Single-board slots such as this one are set to null by clearAll and release, and
     * drawElements skips them while null.
     */
    public  MegaSimulationThread arduinoMegaBoard;
    public  List<OutputPinBlock> arduinoMegaOutputPins = new ArrayList<>();
    public  List<InputPinBlock> arduinoMegaInputPins = new ArrayList<>();
    public  DisplayView tft2_4Board;
    public  List<InputPinView> tft2_4InputPins = new ArrayList<>();
    public  ScopeView scopeBoard;
    public  List<ScopeInputPinView> scopeInputPins = new ArrayList<>();
    /**
     * Wires are painted after every component and board, so they appear above them but below the
     * block toolbar and the overlay.
     */
    public  List<WireView> assetWires = new ArrayList<>();
    public  Pic18fChipView pic18fBoard;
    public  List<PicInputPin> pic18fInputPins = new ArrayList<>();
    public  List<PicOutputPin> pic18fOutputPins = new ArrayList<>();
    /**
     * onTouch picks a clickBlocks entry using an index taken from touchBlocks, so entries at the
     * same position in the two lists are expected to belong to the same part; removeAssetWire
     * removes a wire's handlers from both lists together.
     */
    public  List<MotionListener> clickBlocks = new ArrayList<>();
    public  List<TouchFilter> touchBlocks = new ArrayList<>();
    public  TouchListener touchHandler;
    public  BlockToolbar dialogPanel;
    public  app.callbacks.TouchListener touchAction;
    /**
     * onActivityResult selects an entry here by the "index" extra of the returned Intent, so a
     * listener's position must stay stable while its activity is open.
     */
    public  List<ActivityResultListener> managerListeners = new ArrayList<>();

    /**
     * Offsets are in unscaled workspace units: drag divides the screen-pixel movement by zoom, and
     * the add methods subtract the offset from the spawn point. ScaleListener keeps zoom between
     * 0.1 and 2.5.
     */
    public  int offsetX = 0, offsetY = 0;
    public  float zoom = 1;
    /*Drawing support variables*/
    public  boolean locked = false, panning = false, drawing = false;
    /**
     * Each component list below is painted by drawElements in a fixed order, and clearAll replaces
     * every one of them with an empty list.
     */
    public  List<AboutPanel> fidBodies = new ArrayList<>();
    public  List<SynopticMotorView> synopticMotors = new ArrayList<>();
    public  List<SynopticMotorDC> synopticMotorDCs = new ArrayList<>();
    public  List<SynopticLedView> synopticLEDs = new ArrayList<>();
    public  List<LedElement> leds = new ArrayList<>();
    public  List<SwitchElement> buttons = new ArrayList<>();
    public  List<MicSensor> phoneMicSensors = new ArrayList<>();
    public  List<PhoneSpeaker> phoneSpeakers = new ArrayList<>();
    public  List<PhoneLightSensorPart> phoneLightSensors = new ArrayList<>();
    public  List<SynopticPotentiometer> synopticPotentiometers = new ArrayList<>();
    public  List<SynopticTemperatureView> synopticTemperatures = new ArrayList<>();
    public  List<SynopticButton> synopticButtons = new ArrayList<>();
    public  List<ResistorComponent> resistors = new ArrayList<>();
    public  List<Amplifier> amplifiers = new ArrayList<>();
    public  List<VoltMeterPart> voltMeters = new ArrayList<>();
    public  List<GroundPinView> gnds = new ArrayList<>();
    public  List<VccView> vccs = new ArrayList<>();
    public  List<ClockView> clocks = new ArrayList<>();
    public  List<FunctionGeneratorView> functionGenerators = new ArrayList<>();
    // active Motion Block Index
    int activeBlockIndex;
    /**
     * onDraw subtracts this from the current time to show whole elapsed seconds while a build has
     * succeeded.
     */
    public  long startTime = 0;
    /**
     * Cleared at the end of every onTouch call, and also by onSingleTapUp and onActivityResult;
     * the branch that only feeds the detectors runs when it is still true as a touch arrives.
     */
    public  boolean touchBusy;
    /**
     * Set by onSingleTapUp, which the gesture detector calls from inside onTouch; while true,
     * onTouch sends the event to clickBlocks instead of scanning touchBlocks. onTouch clears it
     * before returning.
     */
    public  boolean tapPending;

    /**
     * textPaint draws the elapsed-time text and gridPaint draws the background grid; both are set
     * up in init.
     */
    private Paint textPaint = new Paint(), gridPaint;
    /**
     * The workspace entry that refresh keeps in RunState.pendingBlocks, held so the previous entry
     * can be removed before its replacement is added.
     */
    private BlockConfig workspaceConfig;
    /**
     * Drag anchors captured on ACTION_DOWN: the pan offset converted to screen pixels, and the raw
     * finger position.
     */
    private float dragOriginX, dragOriginY, dragTouchX, dragTouchY;
    /**
     * Recomputed on every drawGrid call as 20 times zoom.
     */
    private int gridSpacing = 10;
    private ScaleGestureDetector scaleDetector;
    /**
     * True from a second finger going down until ACTION_UP; while true, events skip part dispatch
     * and only reach the detectors.
     */
    private boolean multiTouch;
    private GestureDetector gestureDetector;
    public  MainActivity activity;
    public  BlockPainter canvasOverlay;
    public  Tag projectManager;

    /**
     * Inflation constructor; all listeners, detectors and paints are set up in init.
     */
    public RunSurface(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.init(context);
    }

    /**
     * Paint order equals the order of the calls below, so later groups cover earlier ones. Each
     * loop walks a copy of its list, so a part created or removed during a draw does not disturb
     * the iteration. Coordinates are already scaled by zoom in onDraw.
     */
    private void drawElements(Canvas canvas) {
        // Draw views
        // MegaBoard stuff
        if (arduinoMegaBoard != null) {
            arduinoMegaBoard.draw(canvas);
        }
        for (InputPinBlock pin : this.getArduinoMegaInputPinViewInstance()) {
            pin.draw(canvas);
        }
        for (OutputPinBlock pin : this.getArduinoMegaOutputPinViewInstance()) {
            pin.draw(canvas);
        }
        // pic18f stuff
        if (pic18fBoard != null) {
            pic18fBoard.draw(canvas);
        }
        for (PicInputPin pin : this.getPIC18FInputPinViewInstance()) {
            // PIC pins and the microphone sensors are painted through drawPin and drawSensor,
            // while most other parts use draw.
            pin.drawPin(canvas);
        }
        for (PicOutputPin pin : this.getPIC18FOutputPinViewInstance()) {
            pin.drawPin(canvas);
        }
        for (AboutPanel element : this.getFIDBodyViewInstance()) {
            element.draw(canvas);
        }
        for (SynopticMotorView element : this.getSynopticMotorViewInstance()) {
            element.draw(canvas);
        }
        for (SynopticMotorDC element : this.getSynopticMotorDCViewInstance()) {
            element.draw(canvas);
        }
        for (SynopticLedView element : this.getSynopticLEDViewInstance()) {
            element.draw(canvas);
        }
        for (LedElement element : this.getLEDViewInstance()) {
            element.draw(canvas);
        }
        for (SwitchElement element : this.getButtonViewInstance()) {
            element.draw(canvas);
        }

        for (MicSensor element : this.getPhoneMicSensorViewInstance()) {
            element.drawSensor(canvas);
        }
        for (PhoneLightSensorPart element : this.getPhoneLightSensorViewInstance()) {
            element.draw(canvas);
        }
        for (PhoneSpeaker element : this.getPhoneSpeakerViewInstance()) {
            element.draw(canvas);
        }
        for (SynopticPotentiometer element : this.getSynopticPotentiometerViewInstance()) {
            element.draw(canvas);
        }
        for (SynopticTemperatureView element : this.getSynopticTemperatureViewInstance()) {
            element.draw(canvas);
        }
        for (SynopticButton element : this.getSynopticButtonViewInstance()) {
            element.draw(canvas);
        }
        for (ResistorComponent element : this.getResistorViewInstance()) {
            element.draw(canvas);
        }
        for (VoltMeterPart element : this.getVoltMeterViewInstance()) {
            element.draw(canvas);
        }
        for (Amplifier element : this.getAmplifierViewInstance()) {
            element.draw(canvas);
        }
        for (GroundPinView element : this.getGNDViewInstance()) {
            element.draw(canvas);
        }
        for (VccView element : this.getVCCViewInstance()) {
            element.draw(canvas);
        }
        for (ClockView element : this.getClockViewInstance()) {
            element.draw(canvas);
        }
        for (FunctionGeneratorView element : this.getFunctionGeneratorViewInstance()) {
            element.draw(canvas);
        }
        // The display board, the scope and their input pins are painted after every synoptic
        // component, so they sit above them.
        if (tft2_4Board != null) {
            tft2_4Board.draw(canvas);
        }
        for (InputPinView pin : this.getTFT2_4InputPinViewInstance()) {
            pin.draw(canvas);
        }
        if (scopeBoard != null) {
            scopeBoard.drawScope(canvas);
        }
        for (ScopeInputPinView pin : this.getScopeInputPinViewInstance()) {
            pin.draw(canvas);
        }
        for (WireView line : this.getAssetWireInstance()) {
            line.draw(canvas);
        }
        // The block toolbar and the overlay come last, so they stay on top of every part and wire.
        if (dialogPanel != null) {
            dialogPanel.drawBlock(canvas);
        }
        if (canvasOverlay != null) {
            canvasOverlay.draw(canvas);
        }

    }

    private void init(Context context) {
        // The view receives its own touch events, which onTouch then forwards to the two
        // detectors.
        this.setOnTouchListener(this);
        // The surface doubles as the gesture listener, so onDown, onScroll and onSingleTapUp below
        // are invoked from gestureDetector.onTouchEvent inside onTouch.
        gestureDetector = new GestureDetector(context, this);

        // Make a reference to this drawing surface
        MainActivity.firstPartResultHandler = this;
        // ScaleGestureDetector
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        // Paint for the elapsed run time text
        textPaint.setColor(Color.WHITE);
        // A text size of 25 matches the baseline y of 25 used by drawText in onDraw, which keeps
        // the duration text just inside the top edge.
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(25);

        // A one-pixel stroke paint for the grid lines that drawGrid paints when no successful
        // build is running.
        gridPaint = new Paint();
        gridPaint.setStrokeWidth(1);
        gridPaint.setColor(Color.parseColor("#eaeaea"));
        gridPaint.setStyle(Paint.Style.STROKE);
    }

    /**
     * Returns a copy, so callbacks that add or remove listeners while being notified do not
     * disturb the loop in removeAssetWire.
     */
    public static List<IndexCallback> getLogAssetWireDeleteListener() {
        return new ArrayList<>(logAssetWireDeleteListeners);
    }

    /**
     * Empties the workspace while keeping the surface usable: lists become new empty lists instead
     * of null, so drawing and touch dispatch keep working. It also clears the static RunState
     * lists and the static wire-delete listeners, then returns the view to offset 0,0 and zoom 1.
     * The locked flag and startTime are left unchanged.
     */
    public void clearAll() {
        RunState.pendingBlocks = new ArrayList<>();
        RunState.components = new ArrayList<>();
        logAssetWireDeleteListeners = new ArrayList<>();
        assetWires = new ArrayList<>();
        fidBodies = new ArrayList<>();
        tft2_4Board = null;
        tft2_4InputPins = new ArrayList<>();
        scopeBoard = null;
        scopeInputPins = new ArrayList<>();
        arduinoMegaBoard = null;
        arduinoMegaInputPins = new ArrayList<>();
        arduinoMegaOutputPins = new ArrayList<>();
        synopticMotorDCs = new ArrayList<>();
        synopticMotors = new ArrayList<>();
        synopticTemperatures = new ArrayList<>();
        synopticPotentiometers = new ArrayList<>();
        phoneLightSensors = new ArrayList<>();
        phoneSpeakers = new ArrayList<>();
        phoneMicSensors = new ArrayList<>();
        synopticLEDs = new ArrayList<>();
        leds = new ArrayList<>();
        buttons = new ArrayList<>();
        synopticButtons = new ArrayList<>();
        gnds = new ArrayList<>();
        vccs = new ArrayList<>();
        resistors = new ArrayList<>();
        voltMeters = new ArrayList<>();
        amplifiers = new ArrayList<>();
        clocks = new ArrayList<>();
        functionGenerators = new ArrayList<>();
        pic18fBoard = null;
        pic18fInputPins = new ArrayList<>();
        pic18fOutputPins = new ArrayList<>();
        clickBlocks = new ArrayList<>();
        touchBlocks = new ArrayList<>();
        managerListeners = new ArrayList<>();
        touchHandler = null;
        dialogPanel = null;
        touchAction = null;
        offsetX = 0;
        offsetY = 0;
        zoom = 1;
        panning = false;
    }

    /**
     * Drops every reference by setting lists to null. Call it only once the surface will not be
     * drawn or touched again, because the get...Instance methods copy these lists and new
     * ArrayList<>(null) throws NullPointerException. Unlike clearAll, it leaves RunState and the
     * static listener list untouched.
     */
    public void release() {
        assetWires = null;
        fidBodies = null;
        tft2_4Board = null;
        tft2_4InputPins = null;
        scopeBoard = null;
        scopeInputPins = null;
        arduinoMegaBoard = null;
        arduinoMegaInputPins = null;
        arduinoMegaOutputPins = null;
        amplifiers = null;
        synopticMotors = null;
        synopticMotorDCs = null;
        synopticLEDs = null;
        leds = null;
        buttons = null;
        synopticPotentiometers = null;
        synopticTemperatures = null;
        phoneLightSensors = null;
        phoneSpeakers = null;
        phoneMicSensors = null;
        synopticButtons = null;
        gnds = null;
        vccs = null;
        resistors = null;
        voltMeters = null;
        clocks = null;
        functionGenerators = null;
        pic18fBoard = null;
        pic18fOutputPins = null;
        pic18fInputPins = null;
        clickBlocks = null;
        touchBlocks = null;
        managerListeners = null;
        touchHandler = null;
        dialogPanel = null;
        touchAction = null;
        offsetX = 0;
        offsetY = 0;
        zoom = 1;
        panning = false;
    }

    /**
     * Spacing follows zoom, e.g. zoom 0.5 gives 10 px and zoom 2 gives 40 px. The grid is drawn
     * before onDraw scales the canvas and ignores offsetX and offsetY, so it stays fixed on screen
     * while panning. The lower zoom bound of 0.1 keeps spacing at 2 px or more; a spacing of 0
     * would never advance i.
     */
    public void drawGrid(Canvas canvas) {
        // Draw the lines vertically
        gridSpacing = (int) (20 * zoom);
        int i = gridSpacing;
        // Orientation comes from the activity's screen size: the loop runs along the longer side
        // and adds a crossing line at each step only while i is still inside the shorter side, so
        // one loop draws both line sets.
        if (MainActivity.screenWidth > MainActivity.screenHeight) {
            while (i < canvas.getWidth()) {
                canvas.drawLine(i, 0, i, getHeight(), gridPaint);
                // Then check to see if we're on screen and then draw the horizontal line
                if (i < canvas.getHeight()) {
                    canvas.drawLine(0, i, getWidth(), i, gridPaint);
                }
                i += gridSpacing;
            }
        } else {
            // Draw the lines horizontal
            while (i < canvas.getHeight()) {
                canvas.drawLine(0, i, getWidth(), i, gridPaint);
                // Then check to see if we're on screen and then draw the vert line
                if (i < canvas.getWidth()) {
                    canvas.drawLine(i, 0, i, getHeight(), gridPaint);
                }
                i += gridSpacing;
            }
        }

    }

    /**
     * Only light sensors and temperature parts have pause and resume hooks called here; the
     * microphone sensors and speakers are left running.
     */
    public void pauseSensors() {
        for (PhoneLightSensorPart sensor : this.getPhoneLightSensorViewInstance()) {
            sensor.onPause();
        }
        for (SynopticTemperatureView temperatureElement : this.getSynopticTemperatureViewInstance()) {
            temperatureElement.onPause();
        }
    }

    public void resumeSensors() {
        for (PhoneLightSensorPart sensor : this.getPhoneLightSensorViewInstance()) {
            sensor.onResume();
        }
        for (SynopticTemperatureView temperatureElement : this.getSynopticTemperatureViewInstance()) {
            temperatureElement.onResume();
        }
    }

    /**
     * Listeners are told the wire's index first, while the wire is still in assetWires, so indexOf
     * gives its real position; a wire that is not in the list reports -1. The model and self
     * entries leave the RunState lists, and the wire's two handlers leave touchBlocks and
     * clickBlocks, before the wire itself is removed last.
     */
    public void removeAssetWire(WireView wireView) {
        for (IndexCallback callback : getLogAssetWireDeleteListener()) {
            callback.onIndexSelected(assetWires.indexOf(wireView));
        }
        RunState.pendingBlocks.remove(wireView.model);
        RunState.components.remove(wireView.self);
        touchBlocks.remove(wireView.wireHandler);
        clickBlocks.remove(wireView.touchHandler);
        assetWires.remove(wireView);
    }

    /**
     * refresh runs first so the saved state includes the current pan offset and zoom. After
     * RunState writes its temp save, RunState.tempIndex is written as text through StorageHelper
     * under MainActivity.runCacheCountFile.
     */
    public void saveProject() {
        refresh();
        RunState tempRunState = new RunState();
        tempRunState.saveToTemp(getContext());
        StorageHelper.writeInternalFile(getContext(), "" + RunState.tempIndex, MainActivity.runCacheCountFile);
    }

    /**
     * invalidate only schedules onDraw on the UI thread; nothing is painted inside this call.
     */
    public void redraw() {
        this.invalidate();
    }

    /**
     * Left empty here; onDestroyed calls it as its last step before logging.
     */
    public void onReset() {
    }

    /**
     * Brings RunState.saveCount up to RunState.tempIndex unless the current project name is
     * "emptyProjet"; the inequality test only skips an assignment that would change nothing.
     */
    public void onDestroyed() {
        if (!MainActivity.currentProjectName.equals("emptyProjet") && RunState.saveCount != RunState.tempIndex)
            RunState.saveCount = RunState.tempIndex;
        onReset();
        Log.d("surface", "Destroyed");
    }

    /**
     * Only ACTION_DOWN sets the anchors. The offset is stored in screen pixels (offsetX 100 at
     * zoom 2 gives 200), and raw coordinates are used so the values are independent of the view's
     * own position.
     */
    public void startDrag(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            dragOriginX = offsetX * zoom;
            dragTouchX = event.getRawX();
            dragOriginY = offsetY * zoom;
            dragTouchY = event.getRawY();
        }
    }

    /**
     * New offset = pixel anchor + finger movement, converted back to workspace units. Example:
     * anchor 200 at zoom 2 with the finger moving from 500 to 560 gives 260; (260 + 1) / 2 =
     * 130.5, truncated to offsetX 130.
     */
    public void drag(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            float currentX = event.getRawX();
            float currentY = event.getRawY();
            float newOffsetX = dragOriginX + currentX - dragTouchX;
            offsetX = (int) (((int) newOffsetX + 1) / zoom);
            float newOffsetY = dragOriginY + currentY - dragTouchY;
            offsetY = (int) (((int) newOffsetY + 1) / zoom);
        }
    }

    /**
     * Places the new amplifier 200 px right of the view's left edge and half a screen down, minus
     * the pan offset. Nothing in this method adds it to amplifiers; the constructor receives this
     * surface.
     */
    public void addAmplifier() {
        Amplifier amplifier = new Amplifier(this);
        amplifier.posX = getX() + 200 - offsetX;
        amplifier.posY = MainActivity.halfScreenHeight + getY() - offsetY;
    }

    /**
     * Creates the board and 20 pin pairs; the pin lists are reset first so re-adding a board does
     * not keep old pins. Output pins start at x 42, y 70 and input pins at x 39, y 435, each 30
     * apart, so the last output sits at 42 + 19 * 30 = 612.
     */
    public void addArduinoMega() {
        new MegaSimulationThread(this);
        float distance = 0;
        arduinoMegaInputPins = new ArrayList<>();
        arduinoMegaOutputPins = new ArrayList<>();
        for (int pinIndex = 0; pinIndex < 20; pinIndex++) {
            new OutputPinBlock(this, 42 + distance, 70);
            new InputPinBlock(this, 39 + distance, 435);
            distance = distance + 30;
        }
    }

    public void addAssetWire(float startPointX, float startPointY, float endPointX, float endPointY) {
        // The three trailing zeros are passed to every wire created through this method.
        new WireView(this, startPointX, startPointY, endPointX, endPointY, 0, 0, 0);
    }

    public void addButton() {
        new SwitchElement(this);
    }

    /**
     * Runs release when the garbage collector finalizes the view.
     */
    @Override
    public void finalize() throws Throwable {
        this.release();
        super.finalize();
    }

    @Override
    public void refresh() {
        // Each call replaces the workspace entry with one holding the current offset and zoom.
        RunState.pendingBlocks.remove(workspaceConfig);
        // Each call swaps in a new entry built from the current offsetX, offsetY and zoom. On the
        // first call the removal finds nothing, because workspaceConfig is still null.
        workspaceConfig = new BlockConfig("workspaceConfiguration", offsetX, offsetY, zoom);
        RunState.pendingBlocks.add(workspaceConfig);
        RunState.pendingBlocks.set(RunState.pendingBlocks.indexOf(workspaceConfig), workspaceConfig);
    }

    /**
     * Every get...Instance and getOn...Listener method returns a new ArrayList copy of its field.
     * Callers can therefore iterate it while parts are added or removed, but changes to the copy
     * never reach the surface.
     */
    public List<Amplifier> getAmplifierViewInstance() {
        return new ArrayList<>(amplifiers);
    }

    public List<InputPinBlock> getArduinoMegaInputPinViewInstance() {
        return new ArrayList<>(arduinoMegaInputPins);
    }

    public List<OutputPinBlock> getArduinoMegaOutputPinViewInstance() {
        return new ArrayList<>(arduinoMegaOutputPins);
    }

    public List<WireView> getAssetWireInstance() {
        return new ArrayList<>(assetWires);
    }

    public List<SwitchElement> getButtonViewInstance() {
        return new ArrayList<>(buttons);
    }

    public List<ClockView> getClockViewInstance() {
        return new ArrayList<>(clocks);
    }

    public List<AboutPanel> getFIDBodyViewInstance() {
        return new ArrayList<>(fidBodies);
    }

    public List<FunctionGeneratorView> getFunctionGeneratorViewInstance() {
        return new ArrayList<>(functionGenerators);
    }

    public List<GroundPinView> getGNDViewInstance() {
        return new ArrayList<>(gnds);
    }

    public List<LedElement> getLEDViewInstance() {
        return new ArrayList<>(leds);
    }

    public List<MotionListener> getOnClickBlockListener() {
        return new ArrayList<>(clickBlocks);
    }

    public List<ActivityResultListener> getOnManagerListener() {
        return new ArrayList<>(managerListeners);
    }

    public List<TouchFilter> getOnTouchBlockListener() {
        return new ArrayList<>(touchBlocks);
    }

    public List<PicInputPin> getPIC18FInputPinViewInstance() {
        return new ArrayList<>(pic18fInputPins);
    }

    public List<PicOutputPin> getPIC18FOutputPinViewInstance() {
        return new ArrayList<>(pic18fOutputPins);
    }

    public List<PhoneLightSensorPart> getPhoneLightSensorViewInstance() {
        return new ArrayList<>(phoneLightSensors);
    }

    public List<MicSensor> getPhoneMicSensorViewInstance() {
        return new ArrayList<>(phoneMicSensors);
    }

    public List<PhoneSpeaker> getPhoneSpeakerViewInstance() {
        return new ArrayList<>(phoneSpeakers);
    }

    public List<ResistorComponent> getResistorViewInstance() {
        return new ArrayList<>(resistors);
    }

    public List<ScopeInputPinView> getScopeInputPinViewInstance() {
        return new ArrayList<>(scopeInputPins);
    }

    public List<SynopticButton> getSynopticButtonViewInstance() {
        return new ArrayList<>(synopticButtons);
    }

    public List<SynopticLedView> getSynopticLEDViewInstance() {
        return new ArrayList<>(synopticLEDs);
    }

    public List<SynopticMotorDC> getSynopticMotorDCViewInstance() {
        return new ArrayList<>(synopticMotorDCs);
    }

    public List<SynopticMotorView> getSynopticMotorViewInstance() {
        return new ArrayList<>(synopticMotors);
    }

    public List<SynopticPotentiometer> getSynopticPotentiometerViewInstance() {
        return new ArrayList<>(synopticPotentiometers);
    }

    public List<SynopticTemperatureView> getSynopticTemperatureViewInstance() {
        return new ArrayList<>(synopticTemperatures);
    }

    public List<InputPinView> getTFT2_4InputPinViewInstance() {
        return new ArrayList<>(tft2_4InputPins);
    }

    public List<VccView> getVCCViewInstance() {
        return new ArrayList<>(vccs);
    }

    public List<VoltMeterPart> getVoltMeterViewInstance() {
        return new ArrayList<>(voltMeters);
    }

    /**
     * Clears touchBusy so the next touch is processed normally. An Intent without an "index" extra
     * yields -1 and no listener is called; any other value selects managerListeners at that
     * position. The surface is redrawn in both cases.
     */
    @Override
    public void onActivityResult(int request, int result, Intent data) {
        touchBusy = false;
        int intIndex = data.getIntExtra("index", -1);
        if (intIndex != -1) {
            managerListeners.get(intIndex).onActivityResult(request, result, data);
        }
        redraw();
    }

    /**
     * The part-adding methods below that only call a constructor pass this surface and set no
     * position here.
     */
    public void addClock() {
        new ClockView(this);
    }

    public void addFIDBody() {
        new AboutPanel(this);
    }

    public void addFunctionGenerator() {
        new FunctionGeneratorView(this);
    }

    public void addGND() {
        new GroundPinView(this);
    }

    public void addPIC18F() {
        new Pic18fChipView(this);
    }

    /**
     * Light and microphone sensors spawn 300 px right of the view's left edge and half a screen
     * down, offset by the current pan.
     */
    public void addPhoneLightSensor() {
        PhoneLightSensorPart sensor = new PhoneLightSensorPart(this);
        sensor.posX = getX() + 300 - offsetX;
        sensor.posY = MainActivity.halfScreenHeight + getY() - offsetY;
    }

    public void addPhoneMicSensor() {
        MicSensor sensor = new MicSensor(this);
        sensor.posX = getX() + 300 - offsetX;
        sensor.posY = MainActivity.halfScreenHeight + getY() - offsetY;
    }

    @Override
    public boolean onDown(MotionEvent event) {
        if (!locked && !MainActivity.currentProjectName.equals("emptyProjet") && RunState.saveCount != RunState.tempIndex)
            RunState.saveCount = RunState.tempIndex;
        return true;
    }

    /**
     * drawing stays true for the whole frame so onTouch skips invalidate while painting. Without a
     * successful build the background is white with a grid; with one, it is cleared and the
     * duration text is shown. The canvas is scaled by zoom only after the grid and text, so only
     * the parts use workspace units. Holding the surface's monitor keeps drawing apart from other
     * code that synchronizes on the surface.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        // Pause when view doing Drawing operations
        drawing = true;
        try {
            synchronized (RunSurface.this) {
                if (!RunFragment.buildSucceeded) {
                    canvas.drawARGB(255, 255, 255, 255);
                    drawGrid(canvas);
                } else {
                    canvas.drawARGB(0, 0, 0, 0);
                    // Integer division truncates to whole seconds, e.g. 12500 ms since startTime
                    // shows "Duration: 12 s".
                    canvas.drawText("Duration: " + (System.currentTimeMillis() - startTime) / 1000 + " s", 15, 25, textPaint);
                }
                canvas.save();
                canvas.scale(zoom, zoom);
                // Any exception while painting is swallowed, so one failing part ends the frame
                // but still lets drawing be reset to false below.
                drawElements(canvas);
            }
        } catch (Exception ignored) {
        }

        // resume run operations
        drawing = false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        if (!panning) {
            drag(e2);
        }
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        touchBusy = false;
        tapPending = true;
        if (RunFragment.buildSucceeded) {
            //Sensors click action here
            for (SynopticTemperatureView temperatureElement : this.getSynopticTemperatureViewInstance())
                temperatureElement.onMotion(e);
            for (SynopticPotentiometer potentiometer : this.getSynopticPotentiometerViewInstance())
                potentiometer.onMotion(e);
        }
        if (locked) {
            new DialogHelper(this).showUnlockDialog("Is locking", "Only moving and Zoom pinch are possible");
        }
        if (dialogPanel != null) {
            dialogPanel = null;
            touchAction = null;
            tapPending = false;
        }
        return true;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        //Start panning
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // The pan anchors are captured on every first-finger down, even if a part later claims
            // the gesture.
            startDrag(event);
        }
        //Start zoom
        if (event.getAction() == MotionEvent.ACTION_POINTER_2_DOWN) {
            // A second finger switches the whole gesture to detector-only handling until
            // ACTION_UP.
            multiTouch = true;
        }
        if (multiTouch) {
            scaleDetector.onTouchEvent(event);
            gestureDetector.onTouchEvent(event);
            if (event.getAction() == MotionEvent.ACTION_UP) {
                multiTouch = false;
                touchBusy = false;
            }
        } else if (!touchBusy) {
            // The locked flag limits the surface to the detectors: panning through onScroll and
            // pinch zoom still work, but no part receives the event.
            if (locked) {
                scaleDetector.onTouchEvent(event);
                gestureDetector.onTouchEvent(event);
            } else {
                // The detector runs before part dispatch so onScroll and onSingleTapUp can update
                // the offset and tapPending for this same event.
                gestureDetector.onTouchEvent(event);
                if (!panning) {
                    if (!tapPending) {
                        activeBlockIndex = 0;
                        // The iterator starts past the last entry so touch filters are offered the
                        // event from last-added to first.
                        ListIterator<TouchFilter> touchListIterator = touchBlocks.listIterator(touchBlocks.size());
                        if (canvasOverlay != null && touchHandler != null) {
                            // The overlay's touch handler and the toolbar's action see the event
                            // before any part, but only while their objects are set.
                            touchHandler.onTouch(event);
                        }
                        if (dialogPanel != null) {
                            touchAction.onMotionEvent(event);
                        }
                        while (touchListIterator.hasPrevious()) {
                            TouchFilter touchFilter = touchListIterator.previous();
                            touchFilter.onTouchIntercept(event);
                            // Each filter is recorded as the active index in turn; the loop stops
                            // at the first one that sets panning. If none does, the index ends at
                            // the first filter, or stays 0 for an empty list.
                            activeBlockIndex = touchBlocks.indexOf(touchFilter);
                            if (panning)
                                break;
                        }
                        touchBusy = false;
                    }
                    // With no part holding the gesture, the event also goes to the scale detector.
                    if (!panning) {
                        scaleDetector.onTouchEvent(event);
                        touchBusy = true;
                    } else {
                        if (tapPending) {
                            touchBusy = false;
                            clickBlocks.get(activeBlockIndex).onMotion(event);
                            tapPending = false;
                        }
                    }
                } else {
                    // Once a part holds the gesture, page swiping is turned off so horizontal
                    // moves reach the part instead of the ViewPager.
                    MainActivity.viewPager.setScrollEnable(false);
                    if (!tapPending) {
                        //Touch calls
                        try {
                            // Later events of the gesture go straight to the held part. Any
                            // exception from the lookup or the part is swallowed, so an index left
                            // over from a list that has since shrunk does not end the touch
                            // handling.
                            touchBlocks.get(activeBlockIndex).onTouchIntercept(event);
                        } catch (Exception ignored) {
                        }
                    } else {
                        //Click calls
                        clickBlocks.get(activeBlockIndex).onMotion(event);
                        tapPending = false;
                    }
                }
                // tapPending is cleared after every dispatched event, so a tap is delivered at
                // most once.
                tapPending = false;
                // The end of every unlocked, single-finger touch releases the held part,
                // re-enables page swiping, resets the undo icon and saves the project, including
                // the current offset and zoom.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    panning = false;
                    MainActivity.viewPager.setScrollEnable(true);
                    RunFragment.undoButton.setImageResource(R.drawable.undo);
                    saveProject();
                }
            }
        } else {
            // While touchBusy is set at entry, only the detectors see events; ACTION_UP clears the
            // flag.
            scaleDetector.onTouchEvent(event);
            gestureDetector.onTouchEvent(event);
            if (event.getAction() == MotionEvent.ACTION_UP) {
                touchBusy = false;
            }
        }

        //Request a redraw unless one is in progress
        if (!drawing) {
            // Skips the request while onDraw is running; the next touch event will ask again.
            this.invalidate();
        }
        // Always cleared before returning, so the true value set when the scale detector is fed
        // lasts only within this call.
        touchBusy = false;
        // Always consumes the event, so the view keeps receiving the rest of the gesture.
        return true;
    }

    public void addPhoneSpeaker() {
        PhoneSpeaker speaker = new PhoneSpeaker(this);
        // Speaker and synoptic button spawn 100 px right of the view's left edge and half a screen
        // down, minus the pan offset; note the speaker's fields are positionX and positionY.
        speaker.positionX = getX() + 100 - offsetX;
        speaker.positionY = MainActivity.halfScreenHeight + getY() - offsetY;
    }

    public void addScope() {
        // Four scope input pins are created at x 0, spaced 50 apart: y 95, 145, 195 and 245. The
        // list is reset first so old pins are dropped.
        new ScopeView(this);
        float distance = 0;
        scopeInputPins = new ArrayList<>();
        for (int pinIndex = 0; pinIndex < 4; pinIndex++) {
            new ScopeInputPinView(this, 0, 95 + distance);
            distance = distance + 50;
        }
    }

    public void addSynopticButton() {
        SynopticButton button = new SynopticButton(this);
        button.posX = getX() + 100 - offsetX;
        button.posY = MainActivity.halfScreenHeight + getY() - offsetY;
    }

    public void addSynopticLED() {
        SynopticLedView led = new SynopticLedView(this);
        led.posX = getX() + 300 - offsetX;
        led.posY = MainActivity.halfScreenHeight + getY() - offsetY;
    }

    public void addSynopticMotor() {
        SynopticMotorView motor = new SynopticMotorView(this);
        // Motors, potentiometers and temperature parts each store their spawn point in differently
        // named fields; the x distances are 300 or 400 px, and y is always half the screen height,
        // minus the pan offset.
        motor.originX = getX() + 300 - offsetX;
        motor.originY = MainActivity.halfScreenHeight + getY() - offsetY;
    }

    public void addSynopticMotorDC() {
        SynopticMotorDC motor = new SynopticMotorDC(this);
        motor.posX = getX() + 400 - offsetX;
        motor.posY = MainActivity.halfScreenHeight + getY() - offsetY;
    }

    public void addSynopticPotentiometer() {
        SynopticPotentiometer potentiometer = new SynopticPotentiometer(this);
        potentiometer.positionX = getX() + 300 - offsetX;
        potentiometer.positionY = MainActivity.halfScreenHeight + getY() - offsetY;
    }

    public void addSynopticTemperature() {
        SynopticTemperatureView temperatureElement = new SynopticTemperatureView(this);
        temperatureElement.modelX = getX() + 400 - offsetX;
        temperatureElement.modelY = MainActivity.halfScreenHeight + getY() - offsetY;
    }

    public void addTFT2_4() {
        // Creates the display with 15 input pins: 7 at x 0 from y 95 to 95 + 6 * 30 = 275, and 8
        // at x 210 from y 60 to 60 + 7 * 30 = 270.
        new DisplayView(this);
        float distance = 0;
        float distance2 = 0;
        tft2_4InputPins = new ArrayList<>();
        for (int pinIndex = 0; pinIndex < 7; pinIndex++) {
            new InputPinView(this, 0f, 95f + distance);
            distance += 30;
        }
        for (int pinIndex = 0; pinIndex < 8; pinIndex++) {
            new InputPinView(this, 210, 60 + distance2);
            distance2 += 30;
        }
    }

    public void addVCC() {
        new VccView(this);
    }

    public void addVoltMeter() {
        new VoltMeterPart(this);
    }

    /**
     * Scale factors multiply into zoom, so each pinch step compounds the previous ones. Example:
     * zoom 2.0 with factor 1.5 gives 3.0, which is clamped to 2.5. The lower bound of 0.1 also
     * keeps drawGrid's spacing at 2 px or more.
     */
    public final class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            zoom *= detector.getScaleFactor();
            // Don't let the object get too small or too large.
            zoom = Math.max(0.1f, Math.min(zoom, 2.5f));
            return true;
        }
    }
}
