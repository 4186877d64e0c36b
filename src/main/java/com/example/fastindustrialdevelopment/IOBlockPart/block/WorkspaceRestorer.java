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

import e.c.g.e_2;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Rebuilds the block workspace on the given surface from a saved item list. run() loads from the
 * source chosen by BrowserActivity.sourceMode, and restoreFromTemp() reloads the current temporary
 * snapshot on the calling thread.
 */
public class WorkspaceRestorer extends Thread {
    private BaseSurface surface;
    /**
     * JSON used when sourceMode is "From group". It is static, so it keeps its value from one
     * restorer to the next.
     */
    public static String groupContent = " ";
    private final ProgressDialog progressDialog;
    List<BlockConfig> savedItems = new ArrayList<>();
    private static ArrayList<BlockConfig> groupedItems = new ArrayList<>();
    private android.content.Context context;
    private e_2 gson = new e_2();

    /**
     * The progress dialog is shown as soon as a restorer is built. Only run() and
     * restoreFromTemp() dismiss it, so one of them should follow.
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
        Type type = new e.c.g.x.a<ArrayList<BlockConfig>>() {}.e();;
        // The name uses BlockStore.tempIndex as it is now and does not advance it. With tempIndex
        // 3 and project "Tank" the file is "temp3Tank_IOpart.fid".
        String json = com.example.fastindustrialdevelopment.FileManager.StorageHelper
                .readCacheFile(context,"temp" + BlockStore.tempIndex+ MainActivity.currentProjectName + "_IOpart.fid");
        return gson.i(json,  type);

    }

    // Reads the items from the selected source and keeps a temporary snapshot of them.
    private ArrayList<BlockConfig> loadItems() {
        Type type = new e.c.g.x.a<ArrayList<BlockConfig>>() {}.e();;

        String json;

       // A null sourceMode throws here, and run() swallows that. Any mode other than the two named
       // ones reads the project's own save file.
       if (BrowserActivity.sourceMode.equals("From whatsapp"))
           json = com.example.fastindustrialdevelopment.FileManager.StorageHelper
                   .readDocumentFile(context,MainActivity.currentProjectName+ "_IOpart.fid");
       else if (BrowserActivity.sourceMode.equals("From group"))
           json=groupContent;
       else json = com.example.fastindustrialdevelopment.FileManager.StorageHelper
                 .readMySaveFile(context,MainActivity.currentProjectName+ "_IOpart.fid");

       // The snapshot is written before gson.i runs, so tempIndex advances even when the text
       // yields no usable items.
       saveTemp(json);

        return gson.i(json, type);
    }

    private void applyItems() {
        // Existing surface content is released before anything is rebuilt, so a failure further
        // down leaves the surface partly restored.
        surface.releaseResources();

        // Only the zoom and offsets come from "workspaceConfiguration". If several entries carry
        // that tag, the last one wins.
        for (BlockConfig config : getItems()) {
            if (config.getBlockName().equals("workspaceConfiguration")) {
                surface.zoomScale = config.getBias();
                surface.offsetX = config.getPosX();
                surface.offsetY = config.getPosY();


            }
        }

        // Wires are built in their own pass before any block, because every block looks up
        // surface.wires by the indices saved in its input and output lists.
        for (BlockConfig config : getItems()) {
            if(config.getBlockName().equals("WireView")){
                WireView wirebuild = new WireView(surface,config.getPosX(),config.getPosY(),config.getLeftInset(),config.getRightInset(),config.getBottomInset(),config.getPadding(),config.getMargin());
                wirebuild.reversed=config.isSealed();
                wirebuild.hovered=false;
            }
        }

        // Tags not matched below are skipped in this pass, including the two handled above.
        for (BlockConfig config : getItems()) {
            String tag = config.getBlockName();
            if(tag.equals("initStepBlockView")){

                InitStepBlockView initblock= new InitStepBlockView(surface);
                initblock.outputIndices=config.getOutputIndices();
                initblock.inputIndices=config.getInputIndices();
                // These are static fields, so with several init-step entries the last one decides
                // them for the whole surface.
                IoBlockProgrammingFragment.blockNames=config.getOutputLabels();
                IoBlockProgrammingFragment.blockValues=config.getInputLabels();
                IoBlockProgrammingFragment.enabledFlags =config.flags;
                initblock.sortOrder =config.sortOrder;
                initblock.priority =config.priority;
                // A failing assignment skips the rest of its own try group only. Assignments made
                // before it stay, and the next group still runs.
                try{
                    if (config.properties!= null) initblock.properties =config.properties;
                    if (config.hint!=null) initblock.hint =config.hint;
                    InitStepBlockView.wired =config.wired;
                    InitStepBlockView.animated =config.animated;
                }catch (Exception ignored){}
                try{
                    initblock.backgroundColor =config.backgroundColor;
                    InitStepBlockView.connected =config.connected;
                    InitStepBlockView.exposed =config.exposed;
                    initblock.metadata =config.metadata;
                }catch (Exception ignored){}
                try{
                    if (config.charMap != null) InitStepBlockView.charMap =config.charMap;
                    if (config.mapping != null) initblock.mapping =config.mapping;
                    InitStepBlockView.built =config.built;
                    if (config.shape != null)   InitStepBlockView.shape =config.shape;
                }catch (Exception ignored){}
                try{
                    InitStepBlockView.showGrid =config.showGrid;
                    initblock.locked =config.locked;
                    initblock.fixed =config.fixed;
                    initblock.attributes =config.attributes;
                    initblock.title =config.title;
                    initblock.flagged =config.flagged;
                    initblock.label =config.label;
                    InitStepBlockView.description =config.description;
                }catch (Exception ignored){}
                try{
                    InitStepBlockView.expanded =config.expanded;
                    initblock.active =config.active;
                    initblock.dirty =config.dirty;
                    initblock.ready =config.ready;
                    initblock.deleted =config.deleted;
                    InitStepBlockView.keyword =config.keyword;
                    InitStepBlockView.type =config.type;
                    InitStepBlockView.rotated =config.rotated;
                    InitStepBlockView.format =config.format;
                    InitStepBlockView.count =config.count;
                    InitStepBlockView.owner =config.owner;
                    initblock.options =config.options;
                }catch (Exception ignored){}
                // From here on nothing is caught, so an exception stops the remaining items and
                // the final redraw.
                InitStepBlockView.grounded =config.grounded;

                initblock.hollow =config.hollow;
                initblock.inverted =config.inverted;
                initblock.joined =config.joined;
                initblock.rank =config.rank;
                initblock.lit =config.lit;
                InitStepBlockView.bordered =config.bordered;
                InitStepBlockView.toggled =config.toggled;
                initblock.selectable =config.selectable;
                initblock.depth =config.depth;
                initblock.index =config.index;
                InitStepBlockView.groupedValues =config.groupedValues;
                InitStepBlockView.outlined =config.outlined;
                InitStepBlockView.overrides =config.overrides;
                InitStepBlockView.mirrored =config.mirrored;

                // Exactly 20 pins are copied, using keys "out0" to "out19" and "in0" to "in19".
                // Both pin arrays must hold at least 20 entries.
                for (int i = 0; i < 20; i++) {
                    IoBlockProgrammingFragment.pinNameArray[i]=IoBlockProgrammingFragment.blockValues.get("out"+i);
                    IoBlockProgrammingFragment.pinNatureArray[i]=IoBlockProgrammingFragment.blockNames.get("in"+i);
                }
                initblock.posX=config.getPosX();
                initblock.posY=config.getPosY();

                // Every saved index must exist in surface.wires, otherwise get throws and the
                // restore stops at this block.
                for (Integer integer : config.getInputIndices()) initblock.inputWires.add(surface.wires.get(integer));
                for (Integer integer : config.getOutputIndices()) initblock.outputWires.add(surface.wires.get(integer));
                initblock.updateGeometry();
            }
           else if(tag.equals("stepBlockView")){
                StepBlockView stepblock = new StepBlockView(surface);
                stepblock.outputIndices = config.getOutputIndices();
                stepblock.inputIndices = config.getInputIndices();
                stepblock.switchStates = config.getSwitchStates();
                stepblock.loaded = config.isLoaded();
                stepblock.posX = config.getPosX();
                stepblock.posY = config.getPosY();
                stepblock.solid = config.solid;
                stepblock.disabled = config.disabled;
                stepblock.caption = config.getCaption();
                stepblock.hovered = config.hovered;
                // registerMacro() runs before the fields below are copied, so it sees only the
                // values set above.
                stepblock.registerMacro();
                stepblock.extraParams = config.extraParams;
                stepblock.entries = config.entries;
                stepblock.gateStates = config.gateStates;
                stepblock.portStates = config.portStates;
                stepblock.inputStates = config.inputStates;
                stepblock.outputStates = config.outputStates;
                stepblock.enabledFlags = config.enabledFlags;
                stepblock.checks = config.checks;
                stepblock.levels = config.levels;
                stepblock.counters = config.counters;
                stepblock.labels = config.labels;
                stepblock.sortOrder = config.sortOrder;
                stepblock.priority = config.priority;
                stepblock.movable = config.movable;
                stepblock.baseHeight = config.getBaseHeight();
                try {
                if(config.hint!=null)stepblock.hint = config.hint;
                stepblock.wired = config.wired;
                if(config.mode!=null)stepblock.mode = config.mode;
                    stepblock.pinned = config.pinned;
                }catch (Exception ignored){}
                try {
                     if(config.kind!=null)stepblock.kind = config.kind;
                     stepblock.built = config.built;
                }catch (Exception ignored){}
                try {
                   stepblock.showGrid = config.showGrid;
                    stepblock.locked = config.locked;
                    stepblock.fixed = config.fixed;
                    stepblock.title = config.title;
                    stepblock.label = config.label;
                    stepblock.suffix = config.suffix;
                    stepblock.prefix = config.prefix;
                    stepblock.validated = config.validated;
                }catch (Exception ignored){}
                try {
                    stepblock.expanded = config.expanded;
                    stepblock.active = config.active;
                    stepblock.dirty = config.dirty;
                    stepblock.ready = config.ready;
                    stepblock.deleted = config.deleted;
                    stepblock.keyword = config.keyword;
                    stepblock.type = config.type;
                    stepblock.rotated = config.rotated;
                    stepblock.format = config.format;
                    stepblock.count = config.count;
                    // stripDashes() is skipped if any earlier assignment in this group throws.
                    stepblock.stripDashes();
                }catch (Exception ignored){}

                try {
                    stepblock.backgroundColor = config.backgroundColor;
                    stepblock.connected = config.connected;
                    stepblock.sourceUrl = config.sourceUrl;
                }catch (Exception ignored){}

                stepblock.grounded = config.grounded;

                stepblock.muted = config.muted;
                stepblock.needsRedraw = config.needsRedraw;
                stepblock.opaque = config.opaque;
                stepblock.paused = config.paused;
                stepblock.layer = config.layer;
                stepblock.version = config.version;
                stepblock.summary = config.summary;
                stepblock.bordered = config.bordered;
                stepblock.showIcon = config.showIcon;
                stepblock.showLabels = config.showLabels;
                stepblock.hidden = config.hidden;
                stepblock.editable = config.editable;
                stepblock.subtitle = config.subtitle;
                stepblock.footer = config.footer;
                stepblock.labelFont = config.labelFont;
                stepblock.iconName = config.iconName;
                stepblock.visibleOnMap = config.visibleOnMap;
                stepblock.tooltip = config.tooltip;
                stepblock.removable = config.removable;
                stepblock.category = config.category;
                stepblock.colorName = config.colorName;
                stepblock.notes = config.notes;
                stepblock.path = config.path;
                stepblock.toggled = config.toggled;
                stepblock.indexNames = config.indexNames;
                stepblock.outlined = config.outlined;
                stepblock.nestedValues = config.nestedValues;
                stepblock.extras = config.extras;
                stepblock.mirrored = config.mirrored;
                stepblock.transparent = config.transparent;
                stepblock.sections = config.sections;

                for (Integer integer : config.getInputIndices()) stepblock.inputWires.add(surface.wires.get(integer));
                for (Integer integer : config.getOutputIndices()) stepblock.outputWires.add(surface.wires.get(integer));
                stepblock.updateGeometry();
            }
           else if(tag.equals("macrosView")){
                MacrosBlock macroblock = new MacrosBlock(surface);
                macroblock.outputIndices = config.getOutputIndices();
                macroblock.inputIndices = config.getInputIndices();
                macroblock.caption = config.getCaption();
                macroblock.posX = config.getPosX();
                macroblock.posY = config.getPosY();
                for (Integer integer : config.getInputIndices()) macroblock.inputWires.add(surface.wires.get(integer));
                for (Integer integer : config.getOutputIndices()) macroblock.outputWires.add(surface.wires.get(integer));
                macroblock.updateGeometry();
            }
           else if(tag.equals("transitionBlockView")) {
                TransitionBlock transitionblock = new TransitionBlock(surface);
                transitionblock.outputIndices = config.getOutputIndices();
                transitionblock.inputIndices = config.getInputIndices();
                transitionblock.toggleStates = config.getToggleStates();
                transitionblock.flipStates = config.getFlipStates();
                transitionblock.radius = config.getRadius();
                transitionblock.opacity = config.getOpacity();
                transitionblock.tag = config.getTag();
                transitionblock.keys = config.getKeys();
                transitionblock.posX = config.getPosX();
                transitionblock.posY = config.getPosY();

                transitionblock.maxHeight = config.getMaxHeight();
                transitionblock.maxWidth = config.getMaxWidth();
                transitionblock.minHeight = config.getMinHeight();
                transitionblock.minWidth = config.getMinWidth();
                for (Integer integer : config.getInputIndices()) transitionblock.inputWires.add(surface.wires.get(integer));
                for (Integer integer : config.getOutputIndices()) transitionblock.outputWires.add(surface.wires.get(integer));
                transitionblock.updateGeometry();
            }

            // This runs after every item, whatever its tag, so no wire stays selected once loading
            // ends.
            for (WireView wire : surface.getWireInstance()) wire.selected = false;
        }
        surface.redraw();
    }
    private void saveTemp(String json) {

        StorageHelper.writeCacheFile(context,json,"temp"+ BlockStore.tempIndex+MainActivity.currentProjectName+ "_IOpart.fid");

        // BlockStore.saveToTemp shares this counter and the same file name pattern, so each
        // snapshot from either class takes the next number.
        BlockStore.tempIndex++;
        BlockStore.saveCount++;
    }
    /**
     * Runs on the caller's thread. Any error is swallowed, but the dialog is dismissed in every
     * case.
     */
    public void restoreFromTemp() {
         try {
             surface.openSettings();
             savedItems= loadTempItems();
             applyItems();
         }catch (Exception ignored){}
        if (progressDialog != null)   progressDialog.dismiss();


    }

    public ArrayList<BlockConfig> getItems() {
        // Shallow copy: savedItems can be replaced or changed without disturbing a loop over the
        // result, but the BlockConfig objects themselves are shared.
        return new ArrayList<>(savedItems);
    }
    /**
     * Exceptions reach the caller. run() catches and ignores them.
     */
    public void loadFromSource() {
        surface.openSettings();
        savedItems = loadItems();
        applyItems();
    }

    @Override
    public void run() {

        // Load errors are ignored. The dialog then stays up another 500 ms whether or not loading
        // worked.
        try {loadFromSource();}catch (Exception ignored){}
        SpinWaiter spinWaiter = new SpinWaiter();
        spinWaiter.busyWaitMillis(500);

        if (progressDialog != null)  progressDialog.dismiss();

        // This thread was built without a Runnable, so this call does nothing.
        super.run();
    }
}
