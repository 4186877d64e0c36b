/*
 * An Android view that hosts a zoomable, pannable editor canvas for a graph of blocks: an initial
 * step, steps, macros, transitions, decision pins and wires. It turns that graph into source text
 * that ends in GOTO START and END. Touches go first to a GestureDetector and, outside selection
 * mode, to registered touch and click listeners walked newest first. Free drags pan through
 * dragWorkspace and pinches zoom through ScaleListener. onDraw paints a grid or a run timer, then
 * scales the canvas and draws every block list followed by at most one overlay. generateFirmware
 * rebuilds the static mainCode and setupCode on a worker thread, and saveProject stores the
 * current pan and zoom in BlockStore before saving.
 */
package com.example.fastindustrialdevelopment.IOBlockPart;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.example.fastindustrialdevelopment.FileManager.StorageHelper;
import com.example.fastindustrialdevelopment.IOBlockPart.DialogView.BlockToolbar;
import com.example.fastindustrialdevelopment.IOBlockPart.ManagerView.CanvasDrawable;
import com.example.fastindustrialdevelopment.IOBlockPart.ManagerView.CanvasTextWatcher;
import com.example.fastindustrialdevelopment.IOBlockPart.ManagerView.CanvasTextWatcherDrawer;
import com.example.fastindustrialdevelopment.IOBlockPart.callbacks.IndexCallback;
import com.example.fastindustrialdevelopment.IOBlockPart.blockui.BlockElement;
import com.example.fastindustrialdevelopment.IOBlockPart.blockui.InitStepBlockView;
import com.example.fastindustrialdevelopment.IOBlockPart.blockui.MacrosBlock;
import com.example.fastindustrialdevelopment.IOBlockPart.blockui.StepBlockView;
import com.example.fastindustrialdevelopment.IOBlockPart.blockui.TransitionBlock;
import com.example.fastindustrialdevelopment.IOBlockPart.pinview.PinWidget;
import com.example.fastindustrialdevelopment.IOBlockPart.block.BlockConfig;
import com.example.fastindustrialdevelopment.IOBlockPart.block.BlockStore;
import com.example.fastindustrialdevelopment.IOBlockPart.block.Refreshable;
import com.example.fastindustrialdevelopment.IOBlockPart.codegen.SetupTemplate;
import com.example.fastindustrialdevelopment.IOBlockPart.stepperMotorDialog.StepperMotorCodeGenerator;
import com.example.fastindustrialdevelopment.IOBlockPart.assembly.MacroRegistry;
import com.example.fastindustrialdevelopment.IOBlockPart.gsm.Sim800LCommands;
import com.example.fastindustrialdevelopment.IOBlockPart.keypad.dialog.Keypad16AsmWriter;
import com.example.fastindustrialdevelopment.IOBlockPart.lcd.LcdCodeGenerator;
import com.example.fastindustrialdevelopment.IOBlockPart.display.lcdi2c.LcdI2cCodeGenerator;
import com.example.fastindustrialdevelopment.IOBlockPart.uartsoft.UartSoftCodeGenerator;
import com.example.fastindustrialdevelopment.IOBlockPart.uartdialogs.UartCodeGenerator;
import com.example.fastindustrialdevelopment.IOBlockPart.timing.DelayCodeGenerator;
import com.example.fastindustrialdevelopment.IOBlockPart.assembly2.RtccTimeCode;
import com.example.fastindustrialdevelopment.IOBlockPart.peripherals.eeprom.EepromCodeBuilder;
import com.example.fastindustrialdevelopment.SimulationPart.ActivityResultListener;
import com.example.fastindustrialdevelopment.SimulationPart.RunFragment;
import com.example.fastindustrialdevelopment.Util.MainActivity;
import com.example.fastindustrialdevelopment.Util.Tag;
import com.example.fastindustrialdevelopment.Util.math.PicMathRoutines;
import com.grafcetstudio.R;

import app.callbacks.MotionListener;
import app.callbacks.TouchFilter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;

public final class BaseSurface
        extends View
        implements View.OnTouchListener, Runnable, GestureDetector.OnGestureListener, ActivityResultListener, Refreshable {
    /**
     * Program body text built by generateCode: block code joined by newlines, then fixed routines,
     * then peripheral libraries, closed by GOTO START and END.
     */
    public static String mainCode = " ";
    /**
     * Setup text; generateCode clears it and rebuilds it from a closing loop stub plus
     * MacroRegistry.buildCode().
     */
    public static String setupCode = SetupTemplate.defaultCode;
    public static boolean codeReady = false;
    public static boolean simulationRunning = false;
    /**
     * While true, onTouch bypasses the listener lists and feeds every block's onDragEvent;
     * finishBlockEdit and an unclaimed single tap clear it.
     */
    public boolean selectionMode;
    public CanvasDrawable managerListener;
    public InitStepBlockView rootBlock;
    public Tag surfaceHelper;
    public app.callbacks.TouchListener screenBlock;
    public CanvasTextWatcherDrawer managerView;
    public BlockPainter overlayBlock;
    public TouchListener touchHandler;
    public BlockToolbar dialogView;
    public CanvasTextWatcher settingsView;
    public IoBlockProgrammingFragment controller;
    public MainActivity mainActivity;
    public List<IndexCallback> logWireDeleteListeners = new ArrayList<>();
    public List<StepBlockView> stepBlocks = new ArrayList<>();
    public List<TransitionBlock> transitionBlocks = new ArrayList<>();
    public List<MacrosBlock> macroBlocks = new ArrayList<>();
    public List<PinWidget> decisionBlocks = new ArrayList<>();
    public List<WireView> wires = new ArrayList<>();
    public List<TouchFilter> onTouchBlockListeners = new ArrayList<>();
    public List<MotionListener> onClickBlockListeners = new ArrayList<>();
    public List<ActivityResultListener> onManagerListeners = new ArrayList<>();
    /**
     * Spacing in pixels for the grid, for snapping and for new-block placement; drawGrid resets it
     * to (int)(20 * zoomScale) on every white-background frame, so it holds 10 only until the
     * first such frame.
     */
    public int gridSize = 10;
    /**
     * Set once a touch is taken as a pan or zoom gesture; later events then skip the listeners
     * until ACTION_UP clears it.
     */
    public boolean touchActive = false;
    /**
     * True while a block claims the current drag; it stops workspace panning in onScroll and is
     * cleared on ACTION_UP.
     */
    public boolean blockDragged = false;
    /**
     * Pan offset in unscaled canvas units: dragWorkspace divides the screen-space drag by
     * zoomScale before storing it here.
     */
    public float offsetX = 0.0F;
    public float offsetY = 0.0F;
    /**
     * Canvas scale factor, kept within 0.1 to 2.5 by ScaleListener.
     */
    public float zoomScale = 1.0F;
    public boolean ready = false;
    public boolean changed = false;
    public boolean wireMode;
    /**
     * Set by the fragment's lock button: while true, touches only pan and zoom, and no block
     * takes them.
     */
    public boolean scaling = false;
    /**
     * Set by onSingleTapUp when a block claimed the tap, so onTouch sends the same event to the
     * click listener at selectedIndex and then clears it.
     */
    public boolean tapHandled;
    /**
     * Index into both onTouchBlockListeners and onClickBlockListeners of the listener that last
     * took the touch; 0 when none did or after finishBlockEdit.
     */
    int selectedIndex;
    private Paint textPaint;
    private GestureDetector gestureDetector;
    private ScaleGestureDetector scaleDetector;
    private float touchDownX;
    private float touchDownY;
    /**
     * Pan anchors in screen units (offset times zoom), captured on ACTION_DOWN by recordTouchDown.
     */
    private float startOffsetX;
    private float startOffsetY;
    /**
     * Set when a second pointer goes down; the whole gesture then goes only to the detectors until
     * ACTION_UP.
     */
    private boolean multiTouch;
    /**
     * True while onDraw runs, so onTouch skips invalidate during a draw.
     */
    private boolean drawing = false;
    private Paint gridPaint;
    private Thread drawThread;
    private boolean drawLoopRunning = false;
    private long frameDuration = 0;
    private long frameStartTime;
    private int frameCounter = 0;
    private BlockConfig workspaceConfig;
    private Paint borderPaint;
    private Paint hoverPaint;
    private Paint whitePaint;
    private Paint fillPaint;

    public BaseSurface(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The paint must exist before init, which sets its colour and stroke.
        textPaint = new Paint();
        init(context);
    }

    private void initPaints() {
        // init paint
        borderPaint = new Paint();
        borderPaint.setColor(Color.DKGRAY);
        borderPaint.setAntiAlias(true);
        borderPaint.setStrokeWidth(3f);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeJoin(Paint.Join.ROUND);
        borderPaint.setStrokeCap(Paint.Cap.ROUND);

        hoverPaint = new Paint();
        hoverPaint.setColor(Color.DKGRAY);
        hoverPaint.setAntiAlias(true);
        hoverPaint.setStrokeWidth(3f);
        hoverPaint.setStyle(Paint.Style.STROKE);
        hoverPaint.setStrokeJoin(Paint.Join.ROUND);
        hoverPaint.setStrokeCap(Paint.Cap.ROUND);

        whitePaint = new Paint();
        whitePaint.setColor(Color.WHITE);
        whitePaint.setAntiAlias(true);
        whitePaint.setStrokeWidth(3f);
        whitePaint.setStyle(Paint.Style.STROKE);
        whitePaint.setStrokeJoin(Paint.Join.ROUND);
        whitePaint.setStrokeCap(Paint.Cap.ROUND);

        new SparseArray<>();

        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setColor(Color.BLUE);
        fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);

        // This replaces the paint configured in init, so after create() text is drawn at size 20
        // with the default black colour and fill style, not white stroke.
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextSize(20.0f);
    }

    /**
     * Registers this surface and a snapshot of its pan and zoom in BlockStore, makes it the
     * activity's result handler, stops any earlier draw thread and prepares paints; onCreate calls
     * it.
     */
    private void create() {
        //Create config
        workspaceConfig = new BlockConfig("workspaceConfiguration", offsetX, offsetY, zoomScale);
        BlockStore.items.add(workspaceConfig);
        BlockStore.blocks.add(this);

        // Init handler result
        MainActivity.secondPartResultHandler = this;

        if (drawThread != null) {
            Log.d("surface", "draw thread still active..");
            // The loop in run() checks this flag each frame, so clearing it before join() lets the
            // thread finish instead of blocking forever.
            drawLoopRunning = false; // stop the draw loop
            try {
                drawThread.join(); // wait until drawThread has died
            } catch (InterruptedException e) {
            }
        }

        initPaints();
        redraw();
        invalidate();

        Log.d("surface", "Created");
    }

    /**
     * Hit-tests groups in order root, macros, steps, transitions. Within one group every block is
     * tested, because |= still calls hitTest on the rest after a hit. The next group is skipped
     * once any block has claimed the event. An exception anywhere yields false, as if nothing were
     * hit.
     */
    private boolean consumeTouch(MotionEvent ev) {
        boolean consumed = false;
        try {
            if (rootBlock != null) {
                consumed |= rootBlock.hitTest(ev);
            }
            if (consumed) return true;

            for (MacrosBlock r : getMacrosViewInstance()) {
                consumed |= r.hitTest(ev);
            }
            if (consumed) return true;

            for (StepBlockView r : getStepBlockInstance()) {
                consumed |= r.hitTest(ev);
            }
            if (consumed) return true;

            for (TransitionBlock r : getTransistionBlockInstance()) {
                consumed |= r.hitTest(ev);
            }
            if (consumed) return true;
        } catch (Exception ex) {
        }

        return false;
    }

    /**
     * Draws in order root, decision pins, steps, macros, transitions, wires, toolbar, so later
     * items cover earlier ones. Then it draws only the first non-null of managerListener,
     * managerView, settingsView and overlayBlock, on top of everything.
     */
    private void drawBlocks(Canvas canvas) {
        if (rootBlock != null) {
            rootBlock.draw(canvas);
        }

        for (PinWidget r : getDecisionBlockInstance()) {
            r.draw(canvas);
        }
        for (StepBlockView r : getStepBlockInstance()) {
            r.drawBlock(canvas);
        }
        for (MacrosBlock r : getMacrosViewInstance()) {
            r.drawBlock(canvas);
        }
        for (TransitionBlock r : getTransistionBlockInstance()) {
            r.drawBlock(canvas);
        }
        for (WireView r : getWireInstance()) {
            r.draw(canvas);
        }

        if (dialogView != null) {
            dialogView.drawBlock(canvas);
        }

        if (managerListener != null) {
            managerListener.drawContent(canvas);
            return;
        }

        if (managerView != null) {
            managerView.drawContent(canvas);
            return;
        }

        if (settingsView != null) {
            settingsView.drawContent(canvas);
            return;
        }

        if (overlayBlock != null) {
            overlayBlock.draw(canvas);
            return;
        }
    }

    /**
     * Routes this view's touches to onTouch and gesture callbacks to this class, and pinch scaling
     * to ScaleListener.
     */
    private void init(Context context) {
        setOnTouchListener(this);
        gestureDetector = new GestureDetector(context, this);
        MainActivity.secondPartResultHandler = this;
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        textPaint.setColor(Color.WHITE);
        textPaint.setAntiAlias(true);
        textPaint.setStrokeWidth(6f);
        textPaint.setStyle(Paint.Style.STROKE);
        textPaint.setStrokeJoin(Paint.Join.ROUND);
        textPaint.setStrokeCap(Paint.Cap.ROUND);
        gridPaint = new Paint();
        gridPaint.setStrokeWidth(1f);
        gridPaint.setColor(Color.parseColor("#eaeaea"));
        gridPaint.setStyle(Paint.Style.STROKE);
    }

    /**
     * Clears MacroRegistry code maps and the LCD print flags before the block pass, so each call
     * starts from empty output. Blocks contribute in order root, steps, macros, transitions, each
     * prefixed by a newline. Shared delay, RTCC and math routines are always appended. Peripheral
     * libraries are added only for InitStepBlockView flags that are set once the block pass has
     * run.
     */
    private void generateCode() {
        MacroRegistry.codeBlocks = new LinkedHashMap<>();
        MacroRegistry.headers = new LinkedHashMap<>();
        MacroRegistry.footers = new LinkedHashMap<>();

        RunFragment.asmEnabled = true;
        mainCode = "";
        setupCode = "";
        LcdCodeGenerator.printFormatUsed = false;
        LcdI2cCodeGenerator.usesPrintInteger = false;

        if (rootBlock != null) {
            mainCode = mainCode + "\n" + rootBlock.generateCode();
        }
        for (StepBlockView r : getStepBlockInstance()) {
            mainCode = mainCode + "\n" + r.generateCode();
        }
        for (MacrosBlock r : getMacrosViewInstance()) {
            mainCode = mainCode + "\n" + r.buildCode();
        }
        for (TransitionBlock r : getTransistionBlockInstance()) {
            mainCode = mainCode + "\n" + r.generateCode();
        }
        mainCode += RtccTimeCode.delayRoutines;
        mainCode += new RtccTimeCode().bcdToDecCode();
        mainCode += new RtccTimeCode().rtccReadCode();
        mainCode += new DelayCodeGenerator().timer0Delay();
        mainCode += new DelayCodeGenerator().timer01Delay();
        mainCode += PicMathRoutines.addition8;
        mainCode += PicMathRoutines.subtraction8;
        mainCode += PicMathRoutines.multiply8;
        mainCode += PicMathRoutines.multiply16;
        mainCode += PicMathRoutines.divide16;
        if (InitStepBlockView.lcd16x2Enabled) {
            mainCode += new LcdCodeGenerator().buildSource();
        }
        if (InitStepBlockView.lcdI2cEnabled) {
            mainCode += new LcdI2cCodeGenerator().buildProgram();
        }
        if (InitStepBlockView.keypadEnabled) {
            mainCode += new Keypad16AsmWriter().buildProgram();
        }
        if (InitStepBlockView.uartSoftEnabled) {
            mainCode += new UartSoftCodeGenerator().buildRoutines();
        }
        if (InitStepBlockView.uartEnabled) {
            mainCode += new UartCodeGenerator().generateCode();
        }
        if (InitStepBlockView.gsmEnabled) {
            mainCode += new Sim800LCommands().buildSetup();
        }
        if (InitStepBlockView.eepromEnabled) {
            mainCode += new EepromCodeBuilder().generateCode();
        }
        if (InitStepBlockView.stepperMotorEnabled) {
            mainCode += new StepperMotorCodeGenerator().generateAll();
        }
        mainCode += "\nGOTO START";
        mainCode += "\nEND";
        // setupCode is empty at this point, so it starts with this closing brace and loop stub,
        // followed by the registry output.
        setupCode += "\n}void loop(){}";

        setupCode += MacroRegistry.buildCode();
    }


    /**
     * update() is called before invalidate(), so any state it refreshes is ready for the next
     * onDraw.
     */
    public void redraw() {
        update();
        invalidate();
    }

    public void releaseResources() {

    }

    public void onCreate() {
        create();
    }

    public void onDestroy() {
        // Outside the project named "emptyProjet", the save counter is brought level with the temp
        // index so both agree on the latest snapshot.
        if (!MainActivity.currentProjectName.equals("emptyProjet")) {
            if (BlockStore.saveCount != BlockStore.tempIndex) {
                BlockStore.saveCount = BlockStore.tempIndex;
            }
        }
        releaseResources();
        Log.d("surface", "Destroyed");
    }

    /**
     * Stores the finger's raw screen position and the pan offset converted to screen units;
     * dragWorkspace measures later moves from these.
     */
    public void recordTouchDown(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            startOffsetX = offsetX * zoomScale;
            touchDownX = ev.getRawX();
            startOffsetY = offsetY * zoomScale;
            touchDownY = ev.getRawY();
        }
    }

    /**
     * Snaps the finger to the grid and converts the screen-space drag back to canvas units.
     * Example: offsetX 10, zoom 2, touchDownX 100 and gridSize 40 give startOffsetX 20. A move to
     * raw x 147 snaps to 160, so offsetX becomes (int)(20 + 160 - 100) / 2 = 40.
     */
    public void dragWorkspace(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_MOVE) {
            float x = snapX(ev);
            float y = snapY(ev);

            offsetX = (int) (startOffsetX + x - touchDownX);
            offsetX = offsetX / zoomScale;
            offsetY = (int) (startOffsetY + y - touchDownY);
            offsetY = offsetY / zoomScale;
        }
    }

    /**
     * Places a new initial step 25 grid steps in from the view's left and at half screen height,
     * converted to canvas units. Example: getX 0, gridSize 20, zoom 1 and offsetX 50 give posX 0 +
     * 500 - 50 = 450. It does nothing when a root block already exists.
     */
    public void addInitialBlock() {
        if (rootBlock == null) {
            BlockElement initBlock = new InitStepBlockView(this);
            initBlock.posX =
                     getX() + (gridSize * 25) / zoomScale - offsetX;
            initBlock.posY =
                     (MainActivity.halfScreenHeight) / zoomScale + getY() - offsetY;
        }
    }

    /**
     * Ensures an initial step exists, then creates a return step one grid step in at half screen
     * height, using the same screen-to-canvas conversion as addInitialBlock.
     */
    public void addTransitionStep() {
        if (rootBlock == null) {
            BlockElement initBlock = new InitStepBlockView(this);
            initBlock.posX =
                     getX() + (gridSize * 25) / zoomScale - offsetX;
            initBlock.posY =
                     (MainActivity.halfScreenHeight) / zoomScale + getY() - offsetY;
        }
        StepBlockView s = new StepBlockView(this);
        s.posX = getX() + (gridSize) / zoomScale - offsetX;
        s.posY =
                 (MainActivity.halfScreenHeight) / zoomScale + getY() - offsetY;
        s.isMacro = false;
        s.isReturnBlock = true;
        s.isResetStep = false;
    }

    /**
     * Same placement as a return step, but adds a plain action step five grid steps in.
     */
    public void addActionStep() {
        if (rootBlock == null) {
            BlockElement initBlock = new InitStepBlockView(this);
            initBlock.posX =
                     getX() + (gridSize * 25) / zoomScale - offsetX;
            initBlock.posY =
                     (MainActivity.halfScreenHeight) / zoomScale + getY() - offsetY;
        }
        StepBlockView s = new StepBlockView(this);
        s.posX =
                 getX() + (gridSize * 5) / zoomScale - offsetX;
        s.posY =
                 (MainActivity.halfScreenHeight) / zoomScale + getY() - offsetY;
        s.isMacro = false;
        s.isReturnBlock = false;
        s.isResetStep = false;
    }

    /**
     * Opening macro step (isMacro), placed like the action step.
     */
    public void addMacroOpenBlock() {
        StepBlockView s = new StepBlockView(this);
        s.posX = getX() + (gridSize * 5) / zoomScale - offsetX;
        s.posY = (MainActivity.halfScreenHeight) / zoomScale + getY() - offsetY;
        s.isMacro = true;
        s.isReturnBlock = false;
        s.isResetStep = false;
    }

    /**
     * Drops all block and listener lists when the view is collected.
     */
    public void finalize() throws Throwable {
        reset();
        super.finalize();
    }

    /**
     * Each call replaces the previous config in BlockStore.items, or appends the new one if the
     * previous one is not there.
     */
    @Override
    public void refresh() {
        // indexOf uses equals, so this finds the entry stored by create() or by the last refresh.
        int index = BlockStore.items.indexOf(workspaceConfig);
        workspaceConfig =
                 new BlockConfig("workspaceConfiguration", offsetX, offsetY, zoomScale);

        if (index != -1) {
            BlockStore.items.set(index, workspaceConfig);
        } else {
            BlockStore.items.add(workspaceConfig);
        }
    }

    /**
     * Each getter returns a copy, so loops over it keep working when a handler adds or removes
     * entries from the live list, as deleteWire does with wires.
     */
    public List<PinWidget> getDecisionBlockInstance() {
        return new ArrayList<>(decisionBlocks);
    }

    public List<IndexCallback> getLogWireDeleteListener() {
        return new ArrayList<>(logWireDeleteListeners);
    }

    public List<MacrosBlock> getMacrosViewInstance() {
        return new ArrayList<>(macroBlocks);
    }

    public List<MotionListener> getOnClickBlockListener() {
        return new ArrayList<>(onClickBlockListeners);
    }

    public List<ActivityResultListener> getOnManagerListener() {
        return new ArrayList<>(onManagerListeners);
    }

    public List<TouchFilter> getOnTouchBlockListener() {
        return new ArrayList<>(onTouchBlockListeners);
    }

    public List<StepBlockView> getStepBlockInstance() {
        return new ArrayList<>(stepBlocks);
    }

    public List<TransitionBlock> getTransistionBlockInstance() {
        return new ArrayList<>(transitionBlocks);
    }

    public List<WireView> getWireInstance() {
        return new ArrayList<>(wires);
    }

    /**
     * Routes the result to the manager listener whose position is in the "index" extra; data must
     * be non-null and the index must be within onManagerListeners. An index of -1 only triggers a
     * redraw.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        touchActive = false;
        int index = data.getIntExtra("index", -1);
        if (index != -1) {
            onManagerListeners.get(index).onActivityResult(requestCode, resultCode, data);
        }
        redraw();
    }

    /**
     * Places a new macro block 20 grid steps in, and one grid step below half screen height, in
     * canvas units.
     */
    public void addMacroBlock() {
        MacrosBlock macroBlock = new MacrosBlock(this);

        macroBlock.posX =
                 getX() + (gridSize * 20) / zoomScale - offsetX;
        macroBlock.posY =
                 (MainActivity.halfScreenHeight) / zoomScale + getY() + (gridSize) / zoomScale -
                offsetY;
    }

    /**
     * End step closing a macro (isReturnBlock), placed ten grid steps in.
     */
    public void addEndBlock() {
        if (rootBlock == null) {
            BlockElement initBlock = new InitStepBlockView(this);
            initBlock.posX =
                     getX() + (gridSize * 25) / zoomScale - offsetX;
            initBlock.posY = (MainActivity.halfScreenHeight) / zoomScale + getY() - offsetY;
        }

        StepBlockView s = new StepBlockView(this);
        s.posX =
                 getX() + (gridSize * 10) / zoomScale - offsetX;
        s.posY =
                 (MainActivity.halfScreenHeight) / zoomScale + getY() -
                offsetY;
        s.isMacro = false;
        s.isReturnBlock = true;
        s.isResetStep = false;
    }

    /**
     * Places a new transition 15 grid steps in, and one grid step below half screen height, so it
     * sits between the step column and the macro column.
     */
    public void addTransitionBlock() {
        TransitionBlock macrosView = new TransitionBlock(this);

        macrosView.posX =
                 getX() + (gridSize * 15) / zoomScale - offsetX;
        macrosView.posY =
                 (MainActivity.halfScreenHeight) / zoomScale + getY() + (gridSize) / zoomScale -
                offsetY;

    }

    /**
     * The four coordinates are passed through unchanged, with no grid snapping or zoom conversion.
     */
    public void addWire(float x, float y, float x2, float y2) {
        WireView wv = new WireView(this, x, y, x2, y2, 0, 0, 0);
    }

    public void openSettings() {
        DefaultsInitializer defaultsInitializer = new DefaultsInitializer(this);
    }

    /**
     * Leaves the block and listener lists null, so any later getter or loop over them throws
     * NullPointerException. This must be the last use of the surface.
     */
    public void reset() {
        update();
        rootBlock = null;
        stepBlocks = null;
        macroBlocks = null;
        transitionBlocks = null;
        decisionBlocks = null;
        wires = null;
        onClickBlockListeners = null;
        onTouchBlockListeners = null;
        dialogView = null;
        offsetX = 0;
        offsetY = 0;
        blockDragged = false;
    }

    /**
     * When not in lock mode, marks the build as enabled and syncs the save counter, as onDestroy
     * does, on every touch down.
     */
    public boolean onDown(MotionEvent arg0) {
        if (!scaling) {
            if (!MainActivity.currentProjectName.equals("emptyProjet")) {
                RunFragment.asmEnabled = true;
                if (BlockStore.saveCount != BlockStore.tempIndex) {
                    BlockStore.saveCount = BlockStore.tempIndex;
                }
            }
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawing = true;
        try {
            synchronized (this) {
                // Until a build succeeds the editor shows a white gridded page. Afterwards the
                // background is cleared transparent and the seconds since the run surface's start
                // time are shown at the top left.
                if (!RunFragment.buildSucceeded) {
                    canvas.drawARGB(255, 255, 255, 255);
                    drawGrid(canvas);
                } else {
                    canvas.drawARGB(0, 0, 0, 0);
                    long seconds =
                             (System.currentTimeMillis() - mainActivity.simulationFragment.runSurface.startTime) / 1000L;
                    canvas.drawText("Duration: " + seconds + " s", 15, 25,
                            textPaint);
                }

                // Blocks are drawn after the canvas is scaled by zoomScale, so their coordinates
                // are in canvas units while the grid and timer stay in screen pixels.
                canvas.save();
                canvas.scale(zoomScale, zoomScale);
                drawBlocks(canvas);
            }
        } catch (Exception e) {

        }
        drawing = false;
    }

    public boolean onFling(MotionEvent arg0, MotionEvent arg1, float arg2, float arg3) {
        return false;
    }

    /**
     * A long press is offered to every macro, step and transition, toggles every wire under it,
     * and reaches the root block last.
     */
    public void onLongPress(MotionEvent ev) {
        for (MacrosBlock r : getMacrosViewInstance()) {
            r.onTap(ev);

        }
        for (StepBlockView r : getStepBlockInstance()) {
            r.onTap(ev);

        }
        for (TransitionBlock r : getTransistionBlockInstance()) {
            r.onTap(ev);
        }
        for (WireView r : getWireInstance()) {
            r.toggleOnTap(ev);
        }

        if (rootBlock != null) {
            rootBlock.onTap(ev);
        }
    }

    /**
     * Panning follows the current move event (arg1) only while no block is being dragged; the
     * scroll distances are not used.
     */
    public boolean onScroll(MotionEvent arg0, MotionEvent arg1, float arg2, float arg3) {
        if (!blockDragged) {
            dragWorkspace(arg1);
        }
        return true;
    }

    public void onShowPress(MotionEvent arg0) {

    }

    /**
     * An unclaimed tap leaves selection mode and clears the selection on every block and wire. A
     * claimed tap sets tapHandled so onTouch forwards the same event to the matching click
     * listener. Either way, every wire may then show its action dialog for the tap.
     */
    public boolean onSingleTapUp(MotionEvent ev) {
        if (!consumeTouch(ev)) {
            if (selectionMode) {
                selectionMode = false;
                controller.hideEditMode();
            }
            try {
                if (rootBlock != null) {
                    rootBlock.reset();
                }

                for (MacrosBlock r : getMacrosViewInstance()) {
                    r.reset();
                }
                for (StepBlockView r : getStepBlockInstance()) {
                    r.reset();
                }
                for (TransitionBlock r : getTransistionBlockInstance()) {
                    r.reset();
                }
                for (WireView r : getWireInstance()) {
                    r.resetSelection();
                }
            } catch (Exception x) {
            }
        } else {
            RunFragment.asmEnabled = true;
            touchActive = false;
            tapHandled = true;
        }
        for (WireView r : getWireInstance()) {
            r.showActionDialog(ev);
        }

        this.invalidate();
        return true;
    }

    @Override
    public boolean onTouch(View arg0, MotionEvent ev) {
        if(ev.getAction()==MotionEvent.ACTION_DOWN) {
            // Captures the pan anchor first, before selection or lock handling, so a later pan in
            // either path starts from this finger position.
            recordTouchDown(ev);
        }

        // In selection mode, gestures and every block's drag handling get the event, and the
        // listener lists are bypassed.
        if (selectionMode) {
            gestureDetector.onTouchEvent(ev);

            try {
                if (rootBlock != null) {
                    rootBlock.onDragEvent(ev);
                }

                for (MacrosBlock r : getMacrosViewInstance()) {
                    r.onDragEvent(ev);
                }


                for (StepBlockView r : getStepBlockInstance()) {
                    r.onDragEvent(ev);
                }


                for (TransitionBlock r : getTransistionBlockInstance()) {
                    r.onDragEvent(ev);
                }
            } catch (Exception x) {
            }
            touchActive = false;
            this.invalidate();
            return true;
        }
        // second pointer (index 1) going down
        if (ev.getAction() == 261)
            multiTouch = true;

        // Single-finger path. When no gesture is active, the detector runs first, so onSingleTapUp
        // or onScroll can set tapHandled or move the workspace. After that the listeners are asked
        // to claim the touch.
        if (!multiTouch) {
            if (!touchActive) {
                if (!scaling) {
                    gestureDetector.onTouchEvent(ev);
                    if (!blockDragged) {
                        if (!tapHandled) {
                            //handle items:
                            selectedIndex = 0;

                            // Walks listeners from the end, so the most recently added block is
                            // asked first. selectedIndex is updated on each step. The loop stops
                            // once a listener sets blockDragged, leaving selectedIndex on that
                            // listener. If none claims it, selectedIndex ends on the first
                            // listener, or stays 0 when the list is empty.
                            for (ListIterator<TouchFilter> it =
                                         onTouchBlockListeners.listIterator(onTouchBlockListeners.size());
                                 it.hasPrevious(); ) {
                                TouchFilter m = it.previous();
                                m.onTouchIntercept(ev);
                                selectedIndex = onTouchBlockListeners.indexOf(m);
                                if (blockDragged) break;
                            }
                            touchActive = false;
                        }

                        // With no block claiming the touch, it becomes a pan or zoom gesture.
                        // touchActive routes the following events straight to the detectors.
                        if (!blockDragged) {

                            update();
                            scaleDetector.onTouchEvent(ev);
                            this.touchActive = true;

                        } else {
                            if (tapHandled == true) {
                                touchActive = false;
                                onClickBlockListeners.get(selectedIndex).onMotion(ev);
                                tapHandled =false;
                            }
                        }
                    } else {
                        // A block drag is under way: the pager must not scroll, and every move
                        // goes to the listener that claimed the drag.
                        MainActivity.viewPager.setScrollEnable(false);
                        if (!tapHandled) {
                            try {
                                onTouchBlockListeners.get(selectedIndex).onTouchIntercept(ev);
                            }catch(Exception x){}
                        } else {
                            onClickBlockListeners.get(selectedIndex).onMotion(ev);
                            tapHandled = false;
                        }
                    }
                    tapHandled = false;
                    // Lifting the finger ends the drag, re-enables paging, resets the undo icon
                    // and saves a snapshot of the project.
                    if (ev.getAction() == MotionEvent.ACTION_UP) {
                        blockDragged = false;
                        MainActivity.viewPager.setScrollEnable(true);

                        IoBlockProgrammingFragment.undoButton.setImageResource(R.drawable.undo);
                        saveProject();
                        update();
                    }
                } else {
                    // Lock mode: only pan and zoom.
                    scaleDetector.onTouchEvent(ev);
                    gestureDetector.onTouchEvent(ev);
                }
            } else {
                scaleDetector.onTouchEvent(ev);

                gestureDetector.onTouchEvent(ev);

                // The pan or zoom gesture ends when the finger lifts, so the next touch goes back
                // to the listeners.
                if (ev.getAction() == MotionEvent.ACTION_UP) {
                    touchActive = false;

                    update();
                }
            }
        } else {
            scaleDetector.onTouchEvent(ev);

            gestureDetector.onTouchEvent(ev);

            // ACTION_UP arrives only when the last finger lifts, so multi-touch mode lasts for the
            // whole gesture.
            if (ev.getAction() == MotionEvent.ACTION_UP) {
                update();
                multiTouch = false;
                touchActive = false;
            }
        }
        if (!drawing) {
            this.invalidate();
        }
        return true;
    }


    /**
     * Deletes every block whose isClicking flag is set. Each delete has its own try, so one
     * failure, or a null root, does not stop the rest. It then leaves selection mode; controller
     * must be non-null.
     */
    public void finishBlockEdit() {
        try {
            if (rootBlock.isClicking) {
                rootBlock.onDelete();
            }
        } catch (Exception x) {
        }
        for (MacrosBlock r : getMacrosViewInstance()) {
            try {
                if (r.isClicking) {
                    r.deleteBlock();
                }
            } catch (Exception x) {
            }
        }
        for (StepBlockView r : getStepBlockInstance()) {
            try {
                if (r.isClicking) {
                    r.removeBlock();
                }
            } catch (Exception x) {
            }
        }
        for (TransitionBlock r : getTransistionBlockInstance()) {
            try {
                if (r.isClicking) {
                    r.removeSelf();
                }
            } catch (Exception x) {
            }
        }
        this.invalidate();
        selectedIndex = 0;
        selectionMode = false;
        controller.hideEditMode();
    }

    /**
     * Grid spacing follows the zoom. Example: zoom 1.5 gives (int)30.0 = 30 px, and zoom 0.1 gives
     * 2 px. One loop runs along the longer screen side and draws the cross lines only while they
     * fit the shorter side. On a 1280 by 720 canvas, vertical lines run to 1260 and horizontal
     * lines stop below 720. The lines do not shift with the pan offset.
     */
    public void drawGrid(Canvas canvas) {
        gridSize = (int) (20.0f * zoomScale);
        if (MainActivity.screenWidth > MainActivity.screenHeight) {
            for (int x = gridSize; x < canvas.getWidth(); x += gridSize) {
                canvas.drawLine(x, 0, x, getHeight(), gridPaint);
                if (x < canvas.getHeight()) canvas.drawLine(0, x, getWidth(), x, gridPaint);
            }
        } else {
            for (int y = gridSize; y < canvas.getHeight(); y += gridSize) {
                canvas.drawLine(0, y, getWidth(), y, gridPaint);
                if (y < canvas.getWidth()) canvas.drawLine(y, 0, y, getHeight(), gridPaint);
            }
        }
    }

    public void run() {
        Log.d("surface", "Draw thread started");
        // asus sleep fix:
        if (Build.BRAND.equalsIgnoreCase("google") &&
                Build.MANUFACTURER.equalsIgnoreCase("asus") &&
                Build.MODEL.equalsIgnoreCase("Nexus 7")) {

            Log.w("surface", "Sleep 500ms (Device: Asus Nexus 7)");
            try {
                Thread.sleep(500);
            } catch (InterruptedException e1) {
                // swallow
            }
        }

        try {

            // Repeats until drawLoopRunning is cleared, as create() does before joining the
            // thread.
            while (drawLoopRunning) {

                frameStartTime = System.nanoTime();

                // The time is measured right after frameStartTime is set, so waitTime is near 0
                // and each pass sleeps about 16 ms. update() then runs every 20 passes, roughly
                // every 320 ms.
                long waitTime = (System.nanoTime() - frameStartTime) / 1000000;
                frameDuration = waitTime; // store total frame time

                if (waitTime < 16) {
                    try {
                        Thread.sleep(16 - waitTime);
                    } catch (InterruptedException e) {
                        // swallow
                    }
                }

                frameCounter++;
                if (frameCounter >= 20) {
                    frameCounter = 0;

                    update();
                }
            }
        } catch (Exception e) {
            Log.w("surface", "Exception while locking/unlocking");
        }

        Log.d("surface", "Draw thread finished");
    }

    /**
     * Shows a modal progress dialog, builds the code on a new thread, and dismisses the dialog and
     * calls the listener back on the UI thread. mainActivity must be set before this is called.
     */
    public void generateFirmware(final ActionCallback listener) {
        final ProgressDialog dialog = new ProgressDialog(getContext());
        dialog.setMessage(getContext().getResources().getString(R.string.Firmwareextracting));
        dialog.setCancelable(false);
        dialog.show();

        final Runnable extract = new Runnable() {
            @Override
            public void run() {
                // These name lists are reset once, before all passes, so names recorded in one
                // pass are still present in the next. Each generateCode call rebuilds mainCode and
                // setupCode from empty, so only the fourth pass's text remains.
                MacroRegistry.usedNames = new ArrayList<>();
                MacroRegistry.pendingNames = new ArrayList<>();
                MacroRegistry.labelNames = new ArrayList<>();
                MacroRegistry.transitionNames = new ArrayList<>();
                MacroRegistry.clientNames = new ArrayList<>();
                MacroRegistry.serverNames = new ArrayList<>();

                generateCode();

                generateCode();

                generateCode();

                generateCode();

                mainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dialog.dismiss();
                        dialog.cancel();
                        listener.onAction();
                    }
                });
            }
        };
        Thread extracter = new Thread(extract);
        extracter.start();
    }

    /**
     * Rounds the raw screen position up to the next grid line: raw x 147 with gridSize 20 gives
     * ceil(7.35) = 8, so 160. A value already on a line stays where it is.
     */
    public float snapX(MotionEvent ev) {

        return (float) (Math.ceil(ev.getRawX() / gridSize) * gridSize);
    }

    public float snapY(MotionEvent ev) {
        return (float) (Math.ceil(ev.getRawY() / gridSize) * gridSize);
    }

    public void update() {
    }

    /**
     * Listeners get the wire's index before it is removed from wires, while the index is still
     * valid. Its model, block listener and touch and click handlers are then removed, so the wire
     * is no longer saved and no longer gets touches.
     */
    public void deleteWire(WireView w) {
        for (IndexCallback r : getLogWireDeleteListener()) {
            r.onIndexSelected(wires.indexOf(w));
        }

        BlockStore.items.remove(w.wireModel);
        BlockStore.blocks.remove(w.listener);
        onTouchBlockListeners.remove(w.touchHandler);
        onClickBlockListeners.remove(w.clickHandler);

        wires.remove(w);
    }

    /**
     * refresh() runs first so the saved snapshot holds the current pan and zoom. The new temp
     * index is then written as text to the cache count file.
     */
    public void saveProject() {
        refresh();
        BlockStore unitStorage = new BlockStore();
        unitStorage.saveToTemp(getContext());
        StorageHelper.writeInternalFile(getContext(), "" + BlockStore.tempIndex, MainActivity.ioCacheCountFile);
    }

    /**
     * Multiplies the zoom by each pinch step's factor and clamps it to 0.1 to 2.5. Example: zoom
     * 2.0 with factor 1.5 gives 3.0, which is clamped to 2.5.
     */
    public final class ScaleListener
            extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            zoomScale *= detector.getScaleFactor();
            zoomScale = Math.max(0.1f, Math.min(zoomScale, 2.5f));
            return true;
        }
    }
}
