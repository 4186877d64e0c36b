/*
 * Round-trip tests for the project file. fill uses reflection to set each public, non-final field
 * of a block's own class to a new value and records deep copies of those values. saveAndReopen
 * writes the file through BaseSurface and BlockStore and reloads it with WorkspaceRestorer.
 * assertKept then reads each field back by name and compares it by deep equality. One further test
 * checks that wires rejoin the same block pairs, at the right heights, with their spans and
 * direction kept.
 */
package com.example.fastindustrialdevelopment.IOBlockPart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.example.fastindustrialdevelopment.IOBlockPart.block.BlockStore;
import com.example.fastindustrialdevelopment.IOBlockPart.block.WorkspaceRestorer;
import com.example.fastindustrialdevelopment.IOBlockPart.blockui.BlockElement;
import com.example.fastindustrialdevelopment.IOBlockPart.blockui.InitStepBlockView;
import com.example.fastindustrialdevelopment.IOBlockPart.blockui.MacrosBlock;
import com.example.fastindustrialdevelopment.IOBlockPart.blockui.StepBlockView;
import com.example.fastindustrialdevelopment.IOBlockPart.blockui.TransitionBlock;
import com.grafcetstudio.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * The project file keeps every value of every block kind: each public setting of a block is given
 * a value unlike its default, the project is saved and loaded back, and each setting must return.
 */
@RunWith(RobolectricTestRunner.class)
public class EditorSaveRestoreTest extends EditorHarness {

    /** Worked out again from other saved values rather than saved: not compared. */
    private static final List<String> DERIVED = Arrays.asList("strippedCallNumber", "comparatorList");

    @Test
    public void initStepKeepsItsPinNamesPwmAndEveryPeripheralSetting() throws Exception {
        newProject("KeepInit");
        // Key out2 must come back in slot 2 of pinNameArray and in2 in slot 2 of pinNatureArray,
        // as asserted after the reload.
        IoBlockProgrammingFragment.blockValues.put("out2", "KM3");
        IoBlockProgrammingFragment.blockNames.put("in2", "S2");
        IoBlockProgrammingFragment.enabledFlags[3] = true;
        Map<String, Object> expected = fill(surface.rootBlock);
        saveAndReopen();
        assertKept(expected, surface.rootBlock);
        assertEquals("KM3", IoBlockProgrammingFragment.pinNameArray[2]);
        assertEquals("S2", IoBlockProgrammingFragment.pinNatureArray[2]);
        assertTrue(IoBlockProgrammingFragment.enabledFlags[3]);
    }

    @Test
    public void stepKeepsEveryActionAndPeripheralSetting() throws Exception {
        newProject("KeepStep");
        StepBlockView step = surface.stepBlocks.get(0);
        // fill only covers fields declared by the block's own class, so the label is set here and
        // added to expected by hand.
        step.label = "MOTOR";
        Map<String, Object> expected = fill(step);
        expected.put("label", "MOTOR");
        saveAndReopen();
        assertKept(expected, surface.stepBlocks.get(0));
    }

    @Test
    public void transitionKeepsInputsComplementsTimingAndComparators() throws Exception {
        newProject("KeepTransition");
        // Index 1 is the seed's second transition.
        Map<String, Object> expected = fill(surface.transitionBlocks.get(1));
        saveAndReopen();
        assertKept(expected, surface.transitionBlocks.get(1));
    }

    @Test
    public void macroBlockKeepsItsMacro() throws Exception {
        newProject("KeepMacro");
        // The click adds the project's first macro block.
        click(R.id.macros);
        MacrosBlock macro = surface.macroBlocks.get(0);
        macro.label = "PUMP";
        Map<String, Object> expected = fill(macro);
        expected.put("label", "PUMP");
        saveAndReopen();
        assertKept(expected, surface.macroBlocks.get(0));
    }

    @Test
    public void wiresComeBackBetweenTheSameBandsWithTheirShapeAfterAnEarlierWireWasRemoved() throws Exception {
        newProject("KeepWires");
        wireSeedLoop();
        // Wiring the root to t0 again removes that first wire, leaving three wires whose places
        // shifted down by one; the save must cope with that gap.
        wire(surface.rootBlock, surface.transitionBlocks.get(0));
        assertEquals("the first wire is gone and the later ones moved up", 3, surface.wires.size());
        // After the shift, index 1 is the step-to-t1 wire; its shape and direction are set so the
        // reload can be checked.
        WireView bent = surface.wires.get(1);
        bent.spanU = 40;
        bent.spanV = -30;
        bent.spanW = 25;
        bent.reversed = true;

        saveAndReopen();
        InitStepBlockView root = surface.rootBlock;
        TransitionBlock t0 = surface.transitionBlocks.get(0), t1 = surface.transitionBlocks.get(1);
        StepBlockView step = surface.stepBlocks.get(0);
        assertEquals(3, surface.wires.size());
        // The removed wire must not come back at either end.
        assertTrue(root.outputWires.isEmpty() && t0.inputWires.isEmpty());
        assertJoined(t0, step, surface.wires.get(0));
        assertJoined(step, t1, surface.wires.get(1));
        assertJoined(t1, root, surface.wires.get(2));
        bent = surface.wires.get(1);
        // The spans are boxed into lists so one assertion compares all three floats exactly.
        assertEquals(Arrays.asList(40f, -30f, 25f), Arrays.asList(bent.spanU, bent.spanV, bent.spanW));
        assertTrue(bent.reversed);
    }

    /**
     * Each end holds exactly this wire. The wire starts at the bottom of from (posY + height) and
     * ends at the top of to.
     */
    private static void assertJoined(BlockElement from, BlockElement to, WireView w) {
        assertEquals(Arrays.asList(w), from.outputWires);
        assertEquals(Arrays.asList(w), to.inputWires);
        assertEquals(from.posY + from.height, w.originY, 0);
        assertEquals(to.posY, w.anchorY, 0);
    }

    /** Saves the project file as the app does and loads it back onto the surface. */
    private void saveAndReopen() {
        // saveProject collects the surface state, saveToFile writes the file, and loadFromSource
        // rebuilds the blocks on the same surface.
        surface.saveProject();
        new BlockStore(main).saveToFile();
        new WorkspaceRestorer(main, surface).loadFromSource();
        // Runs any work the load queued on the main looper before the assertions read the surface.
        idle();
    }

    /**
     * Objects.deepEquals compares the 20-element arrays from unlike by content, not by reference.
     */
    private static void assertKept(Map<String, Object> expected, BlockElement restored) throws Exception {
        for (Map.Entry<String, Object> e : expected.entrySet()) {
            Object actual = field(restored.getClass(), e.getKey()).get(restored);
            assertTrue(e.getKey() + ": " + e.getValue() + " came back as " + actual, Objects.deepEquals(e.getValue(), actual));
        }
    }

    /**
     * getDeclaredField finds only fields of that exact class, so inherited ones such as posX and
     * label are looked up on BlockElement; a name missing from both throws NoSuchFieldException.
     */
    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        try {
            return type.getDeclaredField(name);
        } catch (NoSuchFieldException e) {
            return BlockElement.class.getDeclaredField(name);
        }
    }

    /**
     * Gives every public setting the block's class declares (static ones too) a value unlike its
     * default, and returns a copy of the values given.
     */
    private Map<String, Object> fill(BlockElement block) throws Exception {
        Map<String, Object> given = new LinkedHashMap<>();
        for (Field f : block.getClass().getDeclaredFields()) {
            // Fields that are not public are skipped because Field.get would refuse them without
            // setAccessible; final and DERIVED fields are skipped as well. Static fields are read
            // and written through the instance, which Field ignores for them.
            if (!Modifier.isPublic(f.getModifiers()) || Modifier.isFinal(f.getModifiers()) || DERIVED.contains(f.getName())) continue;
            Object value = unlike(f.getGenericType(), f.get(block), f.getName());
            // A type unlike cannot build a value for stays at its value and is not compared.
            if (value == null) continue;
            f.set(block, value);
            // A serialized copy is stored, so if the live object changes later the check is still
            // against the value given.
            given.put(f.getName(), copy(value));
        }
        // posX and posY live in BlockElement, which the loop never visits; they are added as Float
        // so they match the boxed value Field.get returns.
        block.posX = 321;
        block.posY = 654;
        given.put("posX", 321f);
        given.put("posY", 654f);
        return given;
    }

    /**
     * Primitives are shifted: a boolean is flipped, an int gains 7, a float gains 3.5. A String
     * becomes "v-" plus the field name, so a field named pins gets "v-pins".
     */
    private static Object unlike(Type type, Object current, String name) {
        if (type == boolean.class) return !(Boolean) current;
        if (type == int.class) return (Integer) current + 7;
        if (type == float.class) return (Float) current + 3.5f;
        if (type == String.class) return "v-" + name;
        // A new array of 20 replaces the old one, whatever its length. Booleans are true at every
        // third index (0, 3, 6), ints run 1, 4, 7, and Strings run name0 to name19.
        if (type == boolean[].class || type == int[].class || type == String[].class) {
            Object array = java.lang.reflect.Array.newInstance(((Class<?>) type).getComponentType(), 20);
            for (int i = 0; i < 20; i++) {
                java.lang.reflect.Array.set(array, i, type == boolean[].class ? (Object) (i % 3 == 0) : type == int[].class ? (Object) (3 * i + 1) : name + i);
            }
            return array;
        }
        // Any other plain class returns null, so those fields are skipped.
        if (!(type instanceof ParameterizedType)) return null;
        // Generic types are matched by their exact text, so only the declared map and list shapes
        // below are filled; for example, HashMap<String, String> gets the single entry k=name.
        String generic = type.getTypeName();
        if (generic.equals("java.util.HashMap<java.lang.String, java.lang.String>")) return new HashMap<>(Map.of("k", name));
        if (generic.equals("java.util.HashMap<java.lang.Integer, java.lang.String>")) return new HashMap<>(Map.of(3, name));
        if (generic.equals("java.util.HashMap<java.lang.String, java.lang.Character>")) return new HashMap<>(Map.of("KEY0", 'z'));
        if (generic.equals("java.util.HashMap<java.lang.String, java.util.HashMap<java.lang.String, java.lang.String>>")) {
            return new HashMap<>(Map.of("o", new HashMap<>(Map.of("k", name))));
        }
        if (generic.equals("java.util.List<java.lang.String>")) return new ArrayList<>(List.of(name));
        return null;
    }

    private static Object copy(Object value) throws Exception {
        // Every value unlike returns is serializable; anything else would be stored as the same
        // reference.
        if (!(value instanceof Serializable)) return value;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new ObjectOutputStream(bytes).writeObject(value);
        return new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
    }
}
