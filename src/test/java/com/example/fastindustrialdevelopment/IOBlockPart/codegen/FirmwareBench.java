package com.example.fastindustrialdevelopment.IOBlockPart.codegen;

import android.content.Context;

import com.example.fastindustrialdevelopment.ASMPart.AsmFragment;
import com.example.fastindustrialdevelopment.ASMPart.AsmParser;
import com.example.fastindustrialdevelopment.ASMPart.AssemblyResult;
import com.example.fastindustrialdevelopment.IOBlockPart.BaseSurface;
import com.example.fastindustrialdevelopment.IOBlockPart.IoBlockProgrammingFragment;
import com.example.fastindustrialdevelopment.IOBlockPart.WireView;
import com.example.fastindustrialdevelopment.IOBlockPart.blockui.BlockElement;
import com.example.fastindustrialdevelopment.IOBlockPart.blockui.InitStepBlockView;
import com.example.fastindustrialdevelopment.IOBlockPart.blockui.StepBlockView;
import com.example.fastindustrialdevelopment.IOBlockPart.blockui.TransitionBlock;
import com.example.fastindustrialdevelopment.Util.MainActivity;

import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

/**
 * A surface holding the loop init step -> t1 -> step -> t2 -> init (wires 0 to 3), generated the
 * way BaseSurface.generateFirmware does it, and assembled the way MainActivity.compileProject does.
 */
final class FirmwareBench {
    final Context context = RuntimeEnvironment.getApplication();
    final BaseSurface surface;
    final InitStepBlockView init;
    final TransitionBlock t1;
    final TransitionBlock t2;
    final StepBlockView step;

    FirmwareBench() {
        FirmwareEditor.resetPeripherals();
        MainActivity.withoutBootloader = false;
        MainActivity.currentProjectName = "bench";
        if (AsmFragment.instance == null) {
            // The app's start launches GenerateActivity, whose AsmFragment reports assembly results.
            org.robolectric.Robolectric.buildActivity(com.example.fastindustrialdevelopment.ASMPart.GenerateActivity.class,
                    new android.content.Intent().putExtra("openClose", true)).setup();
        }
        List<String> interrupts = IoBlockProgrammingFragment.interruptNames;
        if (!interrupts.contains("TIMER1_INTERRUPT")) {
            interrupts.addAll(0, Arrays.asList("TIMER1_INTERRUPT", "ANALOG_READ_INTERRUPT", "UART_RECEIVE_INTERRUPT",
                    "UART_TRANSMIT_INTERRUPT", "UART2_RECEIVE_INTERRUPT", "UART2_TRANSMIT_INTERRUPT"));
        }
        surface = new BaseSurface(context, null);
        init = new InitStepBlockView(surface);
        t1 = new TransitionBlock(surface);
        step = new StepBlockView(surface);
        t2 = new TransitionBlock(surface);
        link(init, t1);
        link(t1, step);
        link(step, t2);
        link(t2, init);
        IoBlockProgrammingFragment.blockNames.put("in1", "S1");
        IoBlockProgrammingFragment.pinNatureArray[1] = "S1";
        IoBlockProgrammingFragment.blockValues.put("out1", "KM2");
        IoBlockProgrammingFragment.pinNameArray[1] = "KM2";
    }

    /** A wire from one block's output to the next block's input, as a connection in the editor leaves it. */
    int link(BlockElement from, BlockElement to) {
        surface.addWire(0, 0, 0, 0);
        int index = surface.wires.size() - 1;
        WireView wire = surface.wires.get(index);
        from.outputWires.add(wire);
        from.outputPinIndexes.add(index);
        to.inputWires.add(wire);
        to.inputPinIndexes.add(index);
        return index;
    }

    /** A named macro step (MACROS<name>:), as the interrupt routine or a macro block calls it. */
    StepBlockView macroStep(String name) {
        StepBlockView macro = new StepBlockView(surface);
        macro.isMacro = true;
        macro.label = name;
        return macro;
    }

    /** The four passes of BaseSurface.generateFirmware; mainCode is returned, setupCode stays in BaseSurface. */
    String program() throws Exception {
        Method generate = BaseSurface.class.getDeclaredMethod("generateCode");
        generate.setAccessible(true);
        for (int pass = 0; pass < 4; pass++) {
            generate.invoke(surface);
        }
        return BaseSurface.mainCode;
    }

    /** The assembler's error text, or "" when the code assembles. */
    String errors(String code) throws Exception {
        StringBuilder errors = new StringBuilder();
        new AsmParser(buffer -> errors.append(buffer)).assemble(new BufferedReader(new StringReader(code)), context, false);
        return errors.length() == 0 && AssemblyResult.assembled ? "" : errors.toString();
    }

    /** Generates, checks that the program assembles, and returns it. */
    String assembled() throws Exception {
        String code = program();
        org.junit.Assert.assertEquals("", errors(code));
        return code;
    }
}
