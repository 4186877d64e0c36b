/*
 * Loads a JSON list of BlockConfig entries, keeps a copy of it as a new temporary snapshot, and
 * turns it back into workspace state and views on the surface. The constructor shows a progress
 * dialog, which run() or restoreFromTemp() later dismisses. applyItems() makes three passes in a
 * fixed order: the workspace configuration entry sets zoom and offset, wire entries create wires,
 * and block entries create blocks that look their wires up by index in surface.wires, so the wires
 * must exist first. Restoring also writes the shared counters in BlockStore and static fields of
 * IoBlockProgrammingFragment and InitStepBlockView.
 */
package com.example.fastindustrialdevelopment.IOBlockPart.block;

import android.app.ProgressDialog;
import android.content.Context;

import com.example.fastindustrialdevelopment.FileManager.StorageHelper;
import com.example.fastindustrialdevelopment.IOBlockPart.BaseSurface;
import com.example.fastindustrialdevelopment.IOBlockPart.IoBlockProgrammingFragment;
import com.example.fastindustrialdevelopment.IOBlockPart.WireView;
import com.example.fastindustrialdevelopment.IOBlockPart.blockui.InitStepBlockView;
import com.example.fastindustrialdevelopment.IOBlockPart.blockui.MacrosBlock;
import com.example.fastindustrialdevelopment.IOBlockPart.blockui.StepBlockView;
import com.example.fastindustrialdevelopment.IOBlockPart.blockui.TransitionBlock;
import com.example.fastindustrialdevelopment.SimulationPart.synoptic.SpinWaiter;
import com.example.fastindustrialdevelopment.Util.BrowserActivity;
import com.example.fastindustrialdevelopment.Util.MainActivity;
import com.grafcetstudio.R;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Rebuilds the block workspace on the given surface from a saved item list. run() loads from the
 * source chosen by BrowserActivity.origin, and restoreFromTemp() reloads the current temporary
 * snapshot on the calling thread.
 */
public class WorkspaceRestorer extends Thread {
    /**
     * Target of every rebuild. Its resources are released before the items are applied.
     */
    private BaseSurface surface;
    /**
     * JSON used when origin is "From group". It is static, so it keeps its value from one
     * restorer to the next.
     */
    public static String groupContent = " ";
    /**
     * Created and shown in the constructor, and dismissed once restoring finishes or fails.
     */
    private final ProgressDialog progressDialog;
    /**
     * Entries from the last successful load. getItems() hands out copies of this list.
     */
    List<BlockConfig> savedItems = new ArrayList<>();
    private static ArrayList<BlockConfig> groupedItems = new ArrayList<>();
    private android.content.Context context;
    private Gson gson = new Gson();

    /**
     * Shows the dialog at once, so building a restorer already puts the restoration message on
     * screen, before run() or restoreFromTemp() is called. The context is used for the dialog, its
     * resources and every file read and write in this class.
     */
    public WorkspaceRestorer(android.content.Context context, BaseSurface surface) {
        this.surface = surface;
        this.context = context;
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(context.getResources().getString(R.string.Restorationprocess));
        progressDialog.show();
    }

    // Reads the items from the current temporary snapshot file.
    private ArrayList<BlockConfig> loadTempItems() {
        // TypeToken keeps the generic element type, so Gson builds BlockConfig objects rather than
        // untyped maps.
        Type type = new TypeToken<ArrayList<BlockConfig>>() {}.getType();;
        // The name follows the same pattern as BlockStore.saveToTemp() and saveTemp(). For
        // example, index 2 and project Pump give temp2Pump_IOpart.fid.
        String json = com.example.fastindustrialdevelopment.FileManager.StorageHelper
                .readCacheFile(context,"temp" + BlockStore.tempIndex+ MainActivity.currentProjectName + "_IOpart.fid");
        // Parse errors propagate to the caller. restoreFromTemp() swallows them.
        return gson.fromJson(json,  type);

    }

    // Reads the items from the selected source and keeps a temporary snapshot of them.
    private ArrayList<BlockConfig> loadItems() {
        Type type = new TypeToken<ArrayList<BlockConfig>>() {}.getType();;

        String json;

       // Any mode other than the two named ones reads the project's own save file.
       if (BrowserActivity.origin.equals("From whatsapp"))
           json = com.example.fastindustrialdevelopment.FileManager.StorageHelper
                   .readDocumentFile(context,MainActivity.currentProjectName+ "_IOpart.fid");
       else if (BrowserActivity.origin.equals("From group"))
           json=groupContent;
       else json = com.example.fastindustrialdevelopment.FileManager.StorageHelper
                 .readMySaveFile(context,MainActivity.currentProjectName+ "_IOpart.fid");

       // The raw text is written as a new temporary snapshot before it is parsed. Even text that
       // then fails to parse is copied to the cache and moves tempIndex and saveCount on by one.
       saveTemp(json);

        // A null result is checked by loadFromSource(), which then leaves savedItems unchanged and
        // applies nothing.
        return gson.fromJson(json, type);
    }

    /**
     * Clears the surface through releaseResources(), then makes three passes. Each pass walks its
     * own fresh copy from getItems().
     */
    private void applyItems() {
        surface.releaseResources();

        // First pass: the entry named workspaceConfiguration carries zoom and pan in its bias and
        // position fields. If several such entries exist, the last one wins.
        for (BlockConfig config : getItems()) {
            if (config.getBlockName().equals("workspaceConfiguration")) {
                surface.zoomScale = config.getBias();
                surface.offsetX = config.getPosX();
                surface.offsetY = config.getPosY();


            }
        }

        // Second pass: the new wire is not stored here. The block pass below looks wires up by
        // index in surface.wires, so this pass must finish before that one starts.
        for (BlockConfig config : getItems()) {
            if(config.getBlockName().equals("WireView")){
                WireView wirebuild = new WireView(surface,config.getPosX(),config.getPosY(),config.getLeftInset(),config.getRightInset(),config.getBottomInset(),config.getPadding(),config.getMargin());
                // The sealed flag restores the wire's reversed state, and the hover state is
                // always cleared.
                wirebuild.reversed=config.isSealed();
                wirebuild.hovered=false;
            }
        }

        // Third pass: the tag picks which block kind to build. Unknown tags, the workspace entry
        // and wire entries build nothing here.
        for (BlockConfig config : getItems()) {
            String tag = config.getBlockName();
            // The init step block carries the project-wide setup, and much of it goes into static
            // fields of InitStepBlockView and IoBlockProgrammingFragment. If several init entries
            // exist, the last one in the list decides those values.
            if(tag.equals("initStepBlockView")){

                InitStepBlockView initblock= new InitStepBlockView(surface);
                initblock.inputPinIndexes=config.getOutputIndices();
                initblock.outputPinIndexes=config.getInputIndices();
                // The stored label maps replace blockNames and blockValues as a whole, and later
                // fill the pin arrays.
                IoBlockProgrammingFragment.blockNames=config.getOutputLabels();
                IoBlockProgrammingFragment.blockValues=config.getInputLabels();
                IoBlockProgrammingFragment.enabledFlags =config.flags;
                initblock.pwmFrequency =config.sortOrder;
                initblock.pwmDutyCycle =config.priority;
                // Each hardware group sits in its own try block. A failure while copying one group
                // skips the rest of that group, but not the later groups or the block itself.
                try{
                    if (config.properties!= null) initblock.lcdPinMap =config.properties;
                    if (config.hint!=null) initblock.lcdText =config.hint;
                    InitStepBlockView.lcd16x2Enabled =config.wired;
                    InitStepBlockView.lcdType =config.animated;
                }catch (Exception ignored){}
                try{
                    initblock.lcdI2cText =config.backgroundColor;
                    InitStepBlockView.lcdI2cEnabled =config.connected;
                    InitStepBlockView.lcdI2cType =config.exposed;
                    initblock.lcdI2cPinMap =config.metadata;
                }catch (Exception ignored){}
                try{
                    if (config.charMap != null) InitStepBlockView.keypadKeyMap =config.charMap;
                    if (config.mapping != null) initblock.keypadPinMap =config.mapping;
                    InitStepBlockView.keypadEnabled =config.built;
                    if (config.shape != null)   InitStepBlockView.keypadModel =config.shape;
                }catch (Exception ignored){}
                try{
                    InitStepBlockView.uartSoftEnabled =config.showGrid;
                    initblock.uartSoftSendEnabled =config.locked;
                    initblock.uartSoftReceiveEnabled =config.fixed;
                    initblock.uartSoftPinMap =config.attributes;
                    initblock.uartSoftSend =config.title;
                    initblock.uartSoftSendVariable =config.flagged;
                    initblock.uartSoftReceive =config.label;
                    InitStepBlockView.uartBaudRate =config.description;
                }catch (Exception ignored){}
                try{
                    InitStepBlockView.gsmEnabled =config.expanded;
                    initblock.gsmMakingCallEnabled =config.active;
                    initblock.gsmReceivingCallEnabled =config.dirty;
                    initblock.gsmSendingSmsEnabled =config.ready;
                    initblock.gsmReadingSmsEnabled =config.deleted;
                    InitStepBlockView.gsmCallNumber =config.keyword;
                    InitStepBlockView.gsmSmsNumber =config.type;
                    InitStepBlockView.uartEnabled =config.rotated;
                    InitStepBlockView.gsmReadSmsBuffer =config.format;
                    InitStepBlockView.gsmReceivingSmsBufferSize =config.count;
                    InitStepBlockView.gsmBaudRate =config.owner;
                    initblock.gsmPinMap =config.options;
                }catch (Exception ignored){}
                // The timer, EEPROM, ADC, stepper and UART setup fields are copied outside any try
                // block. An exception here ends this restore and is caught by run() or
                // restoreFromTemp().
                InitStepBlockView.timer1Enabled =config.grounded;

                initblock.timer1InterruptionEnabled =config.hollow;
                initblock.timer1ClockCrystal =config.inverted;
                initblock.timer1SyncExtClock =config.joined;
                initblock.timer1Resolution =config.rank;
                initblock.timer1Mode =config.lit;
                InitStepBlockView.eepromEnabled =config.bordered;
                InitStepBlockView.analogReadEnabled =config.toggled;
                initblock.adcInterruptionEnabled =config.selectable;
                initblock.adcVref =config.depth;
                initblock.adcPin =config.index;
                InitStepBlockView.stepperMotorObjects =config.groupedValues;
                InitStepBlockView.stepperMotorEnabled =config.outlined;
                InitStepBlockView.uartSetupValues =config.overrides;
                InitStepBlockView.gsmSmsText =config.smsText;

                // Fills the 20 pin slots from the label maps restored above: slot i takes key
                // out<i> from blockValues and key in<i> from blockNames, so slot 3 reads out3 and
                // in3.
                for (int i = 0; i < 20; i++) {
                    IoBlockProgrammingFragment.pinNameArray[i]=IoBlockProgrammingFragment.blockValues.get("out"+i);
                    IoBlockProgrammingFragment.pinNatureArray[i]=IoBlockProgrammingFragment.blockNames.get("in"+i);
                }
                initblock.posX=config.getPosX();
                initblock.posY=config.getPosY();

                // The stored wire indices are resolved against surface.wires as built in the
                // second pass.
                for (Integer integer : config.getOutputIndices()) initblock.inputWires.add(surface.wires.get(integer));
                for (Integer integer : config.getInputIndices()) initblock.outputWires.add(surface.wires.get(integer));
                // Runs last for this block, once position, pins and wires are in place.
                initblock.updateGeometry();
            }
           else if(tag.equals("stepBlockView")){
                // Step blocks restore their actions, timing and per-step peripheral use. Several
                // config fields are read under the same names as for the init block, such as
                // sortOrder and priority for the PWM settings.
                StepBlockView stepblock = new StepBlockView(surface);
                stepblock.inputPinIndexes = config.getOutputIndices();
                stepblock.outputPinIndexes = config.getInputIndices();
                stepblock.stepData = config.getSwitchStates();
                stepblock.lastTimingState = config.isLoaded();
                stepblock.posX = config.getPosX();
                stepblock.posY = config.getPosY();
                stepblock.isReturnBlock = config.solid;
                stepblock.isMacro = config.disabled;
                stepblock.label = config.getCaption();
                stepblock.isResetStep = config.hovered;
                // Called after the caption and the macro, return and reset flags are set, and
                // before the action fields below are filled.
                stepblock.registerMacro();
                stepblock.arithmeticValues = config.extraParams;
                stepblock.logicList = config.entries;
                stepblock.storedActionState = config.gateStates;
                stepblock.conditionalActionState = config.portStates;
                stepblock.timeLimitedActionState = config.inputStates;
                stepblock.delayedActionState = config.outputStates;
                stepblock.storedAction = config.enabledFlags;
                stepblock.storeRestoreAction = config.checks;
                stepblock.timeLimitedAction = config.levels;
                stepblock.delayedAction = config.counters;
                stepblock.conditionalAction = config.labels;
                stepblock.pwmFrequency = config.sortOrder;
                stepblock.pwmDutyCycle = config.priority;
                stepblock.pwmConstantCheck = config.movable;
                stepblock.timeScale = config.getBaseHeight();
                try {
                if(config.hint!=null)stepblock.lcdText = config.hint;
                stepblock.lcd16x2IsUse = config.wired;
                if(config.mode!=null)stepblock.variableFormat = config.mode;
                    stepblock.lcdAutoIncrement = config.pinned;
                }catch (Exception ignored){}
                try {
                     if(config.kind!=null)stepblock.keypad16VariableName = config.kind;
                     stepblock.keypad16IsUse = config.built;
                }catch (Exception ignored){}
                try {
                   stepblock.uartSoftIsUse = config.showGrid;
                    stepblock.uartSoftSendIsUse = config.locked;
                    stepblock.uartSoftReceiveIsUse = config.fixed;
                    stepblock.uartSoftSend = config.title;
                    stepblock.uartSoftReceive = config.label;
                    stepblock.uartSoftReceiveArraySize = config.suffix;
                    stepblock.uartSoftReceiveArray = config.prefix;
                    stepblock.uartSoftReceiveArrayIsUse = config.validated;
                }catch (Exception ignored){}
                try {
                    stepblock.gsmSim800lIsUse = config.expanded;
                    stepblock.gsmMakingCallIsUse = config.active;
                    stepblock.gsmReceivingCallIsUse = config.dirty;
                    stepblock.gsmSendingSmsIsUse = config.ready;
                    stepblock.gsmReadingSmsIsUse = config.deleted;
                    stepblock.gsmMakingCallNumber = config.keyword;
                    stepblock.gsmSendingSmsNumber = config.type;
                    stepblock.uartIsUse = config.rotated;
                    stepblock.gsmReadingSmsBuffer = config.format;
                    stepblock.gsmReceivingSmsBufferSize = config.count;
                    // The last step of the GSM group, so it runs on the numbers and buffers just
                    // restored. A failure here skips nothing else.
                    stepblock.stripDashes();
                }catch (Exception ignored){}

                try {
                    stepblock.lcdI2cText = config.backgroundColor;
                    stepblock.lcdI2cIsUse = config.connected;
                    stepblock.lcdI2cVariableFormat = config.sourceUrl;
                }catch (Exception ignored){}

                // As in the init block, the timer, EEPROM, analog, stepper, UART and string fields
                // are copied outside any try block.
                stepblock.timer1IsUse = config.grounded;

                stepblock.timer1SetTimer = config.muted;
                stepblock.timer1GetTimer = config.needsRedraw;
                stepblock.timer1ClearInterrupt = config.opaque;
                stepblock.timer1InterruptActive = config.paused;
                stepblock.timer1InterruptState = config.getGroup();
                stepblock.timer1SetTimerValue = config.version;
                stepblock.timer1GetTimerVariable = config.summary;
                stepblock.eepromIsUse = config.bordered;
                stepblock.eepromWriteByteIsUse = config.showIcon;
                stepblock.eepromReadByteIsUse = config.showLabels;
                stepblock.eepromWriteBlockIsUse = config.hidden;
                stepblock.eepromReadBlockIsUse = config.editable;
                stepblock.eepromWriteByteAddr = config.subtitle;
                stepblock.eepromWriteByteValue = config.footer;
                stepblock.eepromReadByteAddr = config.labelFont;
                stepblock.eepromReadByteValue = config.iconName;
                stepblock.eepromAdvanceOptionIsUse = config.visibleOnMap;
                stepblock.eepromWriteBlockAddr = config.tooltip;
                stepblock.eepromWriteBlockValue = config.removable;
                stepblock.eepromWriteBlockSize = config.category;
                stepblock.eepromReadBlockAddr = config.colorName;
                stepblock.eepromReadBlockValue = config.notes;
                stepblock.eepromReadBlockSize = config.path;
                stepblock.analogReadIsUse = config.toggled;
                stepblock.analogReadMap = config.indexNames;
                stepblock.stepperMotorIsUse = config.outlined;
                stepblock.stepperMotorEvents = config.nestedValues;
                stepblock.uartActions = config.overrides;
                stepblock.gsmSendingSmsText = config.smsText;
                stepblock.stringIsUse = config.transparent;
                stepblock.stringObjects = config.sections;

                for (Integer integer : config.getOutputIndices()) stepblock.inputWires.add(surface.wires.get(integer));
                for (Integer integer : config.getInputIndices()) stepblock.outputWires.add(surface.wires.get(integer));
                stepblock.updateGeometry();
            }
           else if(tag.equals("macrosView")){
                // Macro blocks restore only their pins, caption, position and wires.
                MacrosBlock macroblock = new MacrosBlock(surface);
                macroblock.inputPinIndexes = config.getOutputIndices();
                macroblock.outputPinIndexes = config.getInputIndices();
                macroblock.label = config.getCaption();
                macroblock.posX = config.getPosX();
                macroblock.posY = config.getPosY();
                for (Integer integer : config.getOutputIndices()) macroblock.inputWires.add(surface.wires.get(integer));
                for (Integer integer : config.getInputIndices()) macroblock.outputWires.add(surface.wires.get(integer));
                macroblock.updateGeometry();
            }
           else if(tag.equals("transitionBlockView")) {
                // Transition blocks restore their conditions, timing and delay with its unit.
                // Their four handle widths reuse the config's max and min size fields.
                TransitionBlock transitionblock = new TransitionBlock(surface);
                transitionblock.inputPinIndexes = config.getOutputIndices();
                transitionblock.outputPinIndexes = config.getInputIndices();
                transitionblock.dataStates = config.getToggleStates();
                transitionblock.complementaryStates = config.getFlipStates();
                transitionblock.timing = config.getRadius();
                transitionblock.delay = config.getOpacity();
                transitionblock.delayUnit = config.getTag();
                transitionblock.comparators = config.getKeys();
                transitionblock.posX = config.getPosX();
                transitionblock.posY = config.getPosY();

                transitionblock.rightHandleWidth = config.getMaxHeight();
                transitionblock.leftHandleWidth = config.getMaxWidth();
                transitionblock.lowerRightHandleWidth = config.getMinHeight();
                transitionblock.lowerLeftHandleWidth = config.getMinWidth();
                for (Integer integer : config.getOutputIndices()) transitionblock.inputWires.add(surface.wires.get(integer));
                for (Integer integer : config.getInputIndices()) transitionblock.outputWires.add(surface.wires.get(integer));
                transitionblock.updateGeometry();
            }

            // This sits inside the third pass, so the selection on every wire is cleared after
            // each entry is handled.
            for (WireView wire : surface.getWireInstance()) wire.selected = false;
        }
        // One redraw after all three passes shows the rebuilt workspace.
        surface.redraw();
    }
    /**
     * Stores the given JSON as the next temporary snapshot under the same naming as
     * BlockStore.saveToTemp(), then advances both shared counters. For example, tempIndex 4 writes
     * temp4<project>_IOpart.fid and leaves tempIndex at 5.
     */
    private void saveTemp(String json) {

        StorageHelper.writeCacheFile(context,json,"temp"+ BlockStore.tempIndex+MainActivity.currentProjectName+ "_IOpart.fid");

        BlockStore.tempIndex++;
        BlockStore.saveCount++;
    }
    /**
     * Reloads from the snapshot named by the current tempIndex, on the calling thread. Unlike
     * loadItems(), it writes no new snapshot, so the counters stay as they are.
     */
    public void restoreFromTemp() {
         try {
             surface.openSettings();
             savedItems= loadTempItems();
             applyItems();
         }catch (Exception ignored){}
        // Any failure in settings, loading or applying is swallowed above, so the dialog is
        // dismissed whether or not the restore succeeded.
        if (progressDialog != null)   progressDialog.dismiss();


    }

    /**
     * Returns a copy, so each pass in applyItems() walks its own snapshot of savedItems.
     */
    public ArrayList<BlockConfig> getItems() {
        return new ArrayList<>(savedItems);
    }
    /**
     * Loads from the source chosen by BrowserActivity.origin and applies it. A null parse result
     * returns before savedItems or the surface contents change, though openSettings() has already
     * run by then.
     */
    public void loadFromSource() {
        surface.openSettings();
        ArrayList<BlockConfig> items = loadItems();
        if (items == null) return;
        savedItems = items;
        applyItems();
    }

    @Override
    public void run() {

        // Exceptions from loading or applying are swallowed, so the thread always goes on to the
        // wait and the dismissal.
        try {loadFromSource();}catch (Exception ignored){}
        SpinWaiter spinWaiter = new SpinWaiter();
        spinWaiter.busyWaitMillis(500);

        // The dialog stays up until the restore attempt and the 500 passed to busyWaitMillis are
        // both done.
        if (progressDialog != null)  progressDialog.dismiss();

        // Thread.run() only calls a Runnable given to the constructor. This class's constructor
        // passes none, so this call does nothing here.
        super.run();
    }
}
