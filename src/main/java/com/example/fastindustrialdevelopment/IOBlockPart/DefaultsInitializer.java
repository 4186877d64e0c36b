/*
 * Resets the shared static state of the block editor and the given BaseSurface to an empty start.
 * A new program then begins without blocks, wires, macros, pin names or hardware options left over
 * from an earlier one. The constructor is the whole effect; the object keeps no state of its own.
 */
package com.example.fastindustrialdevelopment.IOBlockPart;

import com.example.fastindustrialdevelopment.IOBlockPart.assembly.MacroRegistry;
import com.example.fastindustrialdevelopment.IOBlockPart.block.BlockStore;
import com.example.fastindustrialdevelopment.IOBlockPart.lcd.LcdCodeGenerator;
import com.example.fastindustrialdevelopment.IOBlockPart.blockui.InitStepBlockView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class DefaultsInitializer {

    /**
     * Collections are replaced with new instances rather than cleared, so a reference held
     * elsewhere to an old list still sees its old contents.
     */
    public DefaultsInitializer(BaseSurface baseSurface) {
        WireConnectionHandler.pendingConnect = false;
        WireConnectionHandler.pinDirection = " ";
        WireConnectionHandler.pinNature = " ";
        IoBlockProgrammingFragment.outputNames = new ArrayList<>();
        MacroRegistry.usedNames = new ArrayList<>();
        MacroRegistry.pendingNames = new ArrayList<>();
        MacroRegistry.labelNames = new ArrayList<>();
        IoBlockProgrammingFragment.blockValues = null;
        IoBlockProgrammingFragment.blockNames = null;
        // Insertion-ordered maps keep the out0..out19 and in0..in19 keys in numbering order when
        // iterated.
        IoBlockProgrammingFragment.blockValues = new LinkedHashMap<>();
        IoBlockProgrammingFragment.blockNames = new LinkedHashMap<>();
        // Twenty output slots, out0 to out19, each set to NC; by the code, blockValues holds the
        // outputs and blockNames holds the inputs.
        for(int i = 0; i < 20; i ++) {
            IoBlockProgrammingFragment.blockValues.put("out" + i, "NC");
        }
        IoBlockProgrammingFragment.blockNames.clear();

        for(int i = 0; i < 20; i ++) {
            IoBlockProgrammingFragment.blockNames.put("in" + i, "NC");
        }
        // Ten flags, all false as Java array defaults.
        IoBlockProgrammingFragment.enabledFlags = new boolean[10];
        BlockStore.items = new ArrayList<>();
        BlockStore.blocks = new ArrayList<>();
        baseSurface.logWireDeleteListeners = new ArrayList<>();
        baseSurface.rootBlock = null;
        baseSurface.stepBlocks = new ArrayList<>();
        baseSurface.macroBlocks = new ArrayList<>();
        baseSurface.transitionBlocks = new ArrayList<>();
        baseSurface.decisionBlocks = new ArrayList<>();
        baseSurface.wires = new ArrayList<>();
        baseSurface.onClickBlockListeners = new ArrayList<>();
        baseSurface.onTouchBlockListeners = new ArrayList<>();
        MacroRegistry.codeBlocks = new LinkedHashMap<>();
        MacroRegistry.headers = new LinkedHashMap<>();
        MacroRegistry.footers = new LinkedHashMap<>();
        baseSurface.overlayBlock = null;
        baseSurface.touchHandler = null;
        baseSurface.dialogView = null;
        baseSurface.screenBlock = null;
        // View transform back to no pan and a zoom factor of 1.
        baseSurface.offsetX = 0f;
        baseSurface.offsetY = 0f;
        baseSurface.zoomScale = 1f;
        baseSurface.blockDragged = false;
        // GSM defaults: receive buffer size 64, baud rate string 9600, empty number and text
        // fields, GSM disabled.
        InitStepBlockView.gsmReceivingSmsBufferSize = 64;
        InitStepBlockView.gsmBaudRate = "9600";
        InitStepBlockView.gsmCallNumber = "";
        InitStepBlockView.gsmSmsText = "";
        InitStepBlockView.gsmReadSmsBuffer = "";
        InitStepBlockView.gsmSmsNumber = "";
        InitStepBlockView.gsmEnabled = false;
        InitStepBlockView.lcdI2cEnabled = false;
        // The two LCD type flags start true while every peripheral enable flag starts false.
        InitStepBlockView.lcdI2cType = true;
        InitStepBlockView.lcdType = true;
        InitStepBlockView.uartSoftEnabled = false;
        InitStepBlockView.lcd16x2Enabled = false;
        InitStepBlockView.keypadEnabled = false;
        LcdCodeGenerator.printFormatUsed = false;
        InitStepBlockView.keypadModel = "4*4";
        InitStepBlockView.timer1Enabled = false;
        InitStepBlockView.analogReadEnabled = false;
        InitStepBlockView.eepromEnabled = false;
        InitStepBlockView.stepperMotorEnabled = false;
        // Per-setup maps for stepper motors and UART settings start empty.
        InitStepBlockView.stepperMotorObjects = new HashMap<>();
        InitStepBlockView.uartSetupValues = new HashMap<>();
        InitStepBlockView.uartEnabled = false;

    }

}
