/*
 * Holds the settings and layout of one block: a name, a position, input and output index lists
 * with label maps, switch arrays, size bounds and inset values, plus many public fields that
 * callers may read or write directly. Each constructor fills a different subset of the private
 * state and leaves the rest at its Java default or field initializer, so which getters return null
 * or zero depends on the constructor used. Setters and getters pass lists, maps and arrays by
 * reference, so a caller's later change to a passed-in collection shows up in this object. No
 * field is transient, so default serialization writes them all.
 */
package com.example.fastindustrialdevelopment.IOBlockPart.block;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Implements Serializable without declaring a serialVersionUID, so the stream id is computed from
 * the class shape and changes whenever fields or methods are added or removed.
 */
public class BlockConfig implements Serializable {

    private String blockName;
    /**
     * Set only by the constructor that takes switchStates or by setSwitchStates; null for every
     * other constructor.
     */
    private boolean[] switchStates;

    /**
     * These maps have no initializer and no constructor sets them, so they stay null until a
     * caller assigns them; settings below is the exception and starts empty.
     */
    public HashMap<String, String> overrides;
    public HashMap<String, HashMap<String, String>> nestedValues;
    public HashMap<Integer, String> indexNames;
    public HashMap<String, HashMap<String, String>> sections;
    public HashMap<String, HashMap<String, String>> groupedValues;
    public HashMap<String, Character> charMap;
    public HashMap<String, String> attributes;
    public HashMap<String, String> settings = new HashMap<>();
    public String caption = "";
    /**
     * Set by the switch-state constructor or setLoaded; false after any other constructor.
     */
    private boolean loaded;
    public boolean disabled = false;
    public boolean solid = false;
    /**
     * Defaults to a single space; setDelimiter replaces it with whatever string is passed, null
     * included.
     */
    private String delimiter = " ";
    private String colorHex = "#cccccc";
    /**
     * Starts at 0 and no constructor sets it, so it stays 0 until setOpacity is called.
     */
    private float opacity = 0;
    public boolean built;
    public boolean wired;
    private String tag = "";
    public boolean pinned;
    public boolean toggled;
    public boolean fixed, locked, transparent;
    public String category;
    public String iconName;
    public int depth;
    public boolean animated;
    public boolean rotated;
    public int priority;
    public boolean bordered;
    public boolean exposed;
    public String backgroundColor;
    public String path;
    public boolean expanded;
    public String keyword;
    public boolean editable;
    public String prefix, suffix;
    public float scale;
    public float gain;
    public int lit;
    public boolean showIcon;
    public boolean muted;
    HashMap<String, String> extraParams = new HashMap<>();
    public String labelFont;
    public int tier;
    public boolean visibleOnMap;
    public String owner;
    public String unit;
    public float speed;
    public boolean flagged;
    public boolean deleted;
    public boolean hovered = false;
    public boolean hollow;
    public boolean active;
    public boolean grounded;
    private float weight;
    public int slot;
    public String removable;
    /**
     * Starts empty, but setEntries can swap in any list, null included.
     */
    public List<String> entries = new ArrayList<>();
    private float threshold;
    /**
     * Starts as an empty list; setKeys stores the caller's list itself, so getKeys hands back that
     * same object.
     */
    private List<String> keys = new ArrayList<>();
    /**
     * Left null by the constructors that take no in/out lists (the bias, weight/threshold and
     * inset variants), so getInputIndices and getOutputIndices can return null.
     */
    private List<Integer> inputIndices;
    private List<Integer> outputIndices;
    /**
     * Written by the modeColor constructor and setGroup; 0 otherwise.
     */
    private int group;
    /**
     * Only the first constructor fills the label maps; being LinkedHashMaps, they iterate labels
     * in insertion order.
     */
    private LinkedHashMap<String, String> inputLabels;
    private LinkedHashMap<String, String> outputLabels;
    private float radius;
    public float offsetY;
    /**
     * Every constructor sets posX and posY; setPosX and updatePosX both write posX the same way.
     */
    private float posX;

    private float posY;
    public int index = 0;

    public String version;
    public String type;
    public String code;
    public String footer;
    public String subtitle;
    public boolean[] checks;
    public boolean joined;
    public String[] labels;
    public boolean paused;
    public String shape;
    public int count;
    public float offsetX;
    public String hint;
    public boolean outlined;
    public HashMap<String, String> extras;
    public String sourceUrl;
    public String description;
    public HashMap<String, String> properties;
    public boolean opaque;
    public boolean showLabels;
    public boolean needsRedraw;
    public String labelText;
    public String mode;
    public String format;
    public HashMap<String, String> options;
    public boolean selectable;
    public int sortOrder;
    public boolean showGrid;

    public boolean[] inputStates;
    public boolean[] outputStates;
    public boolean inverted;
    public boolean connected;
    public String colorName;

    public boolean[] gateStates;
    public boolean[] portStates;
    public boolean[] flags;
    private boolean[] toggleStates;
    public String tooltip;
    public String label = "";
    public String title = "";
    public int layer;
    public boolean wireVisible;

    private boolean sealed;

    public String notes = "";

    /**
     * All four size bounds start at 120, so min equals max in both directions until a setter
     * changes one, and no setter checks that min stays at or below max.
     */
    private float minHeight = 120.0F;
    private float maxWidth = 120.0F;
    private float minWidth = 120.0F;
    private float maxHeight = 120.0F;
    private float leftInset;
    private float rightInset;
    private float bottomInset;

    /**
     * No constructor sets this, so it is 0 until setBaseHeight.
     */
    private float baseHeight;
    private float padding;
    private float margin;
    /**
     * Set only by the four-argument constructor or setBias.
     */
    private float bias;
    public int rank;
    public int[] counters;
    private boolean[] flipStates;
    public boolean ready;
    /**
     * Starts as ten false entries; setEnabledFlags may replace it with an array of any length or
     * with null.
     */
    public boolean[] enabledFlags = new boolean[10];
    public int[] levels;


    public boolean dragging;

    public String summary = "";
    public HashMap<String, String> metadata;

    public boolean highlighted;
    public boolean collapsed;
    public boolean dirty, movable, validated, hidden;
    public String kind, smsText;
    public HashMap<String, String> mapping;

    /**
     * Stores the name, position, index lists and label maps; id, gateCount, categoryJson and
     * priority are accepted but not kept, and since the priority parameter shadows the field, the
     * field stays 0.
     */
    public BlockConfig(int id, String n, int gateCount, float x, float y, List<Integer> ins, List<Integer> outs, String categoryJson, int priority, LinkedHashMap<String, String> inLabels, LinkedHashMap<String, String> outLabels) {
        this.blockName = n;
        this.inputIndices = ins;
        this.outputIndices = outs;
        this.inputLabels = inLabels;
        this.outputLabels = outLabels;

        this.posX = x;
        this.posY = y;
    }

    /**
     * Sets only name, position and bias; index lists and label maps stay null and keys stays
     * empty.
     */
    public BlockConfig(String n, float x, float y, float bias) {
        this.blockName = n;
        posX = x;
        posY = y;
        this.bias = bias;
    }

    // The vertical position comes before the horizontal one in this variant.
    public BlockConfig(String n, int gateCount, float y, float x, float weight, float threshold) {
        // For arguments ("a", 3, 10f, 20f, w, t) this gives posX 20 and posY 10; gateCount is not
        // stored.
        this.blockName = n;
        posX = x;
        posY = y;
        this.weight = weight;
        this.threshold = threshold;
    }

    /**
     * modeColor ends up in group and is read back through getGroup; gateCount is not stored.
     */
    public BlockConfig(String n, int gateCount, float x, float y, List<Integer> in, List<Integer> out, int modeColor) {//构造函数
        this.blockName = n;
        this.inputIndices = in;
        this.outputIndices = out;
        posX = x;
        posY = y;
        this.group = modeColor;
    }

    /**
     * Keeps the caller's switchStates array and the loaded flag; gateCount, categoryJson and
     * priority are not stored.
     */
    public BlockConfig(String n, int gateCount, float x, float y, List<Integer> in, List<Integer> out, String categoryJson, int priority, boolean[] switchStates, boolean loaded) {
        this.blockName = n;
        this.inputIndices = in;
        this.outputIndices = out;
        this.switchStates = switchStates;
        posX = x;
        posY = y;
        this.loaded = loaded;
    }

    // 另一个构造函数变体
    public BlockConfig(String n, int gateCount, float x, float y, List<Integer> in, List<Integer> out, boolean[] toggleStates, boolean[] flipStates, float radius) {
        // toggleStates and flipStates are kept as the caller's arrays, so later writes to them
        // show through getToggleStates and getFlipStates.
        this.blockName = n;
        this.inputIndices = in;
        this.outputIndices = out;
        this.flipStates = flipStates;
        this.toggleStates = toggleStates;
        posX = x;
        posY = y;
        this.radius = radius;
    }

    /**
     * gateCount and portCount are discarded; the insets, padding and margin set here feed the
     * matching getters while the size bounds keep their 120 defaults.
     */
    public BlockConfig(String n, int gateCount, int portCount, float x, float y, float leftInset, float rightInset, float bottomInset, float padding, float margin) {
        this.blockName = n;
        posX = x;
        posY = y;
        this.leftInset = leftInset;
        this.rightInset = rightInset;
        this.bottomInset = bottomInset;
        this.padding = padding;
        this.margin = margin;
    }

    // =====================
    // Getter 方法
    // =====================

    public float getLeftInset() {
        // Returns either the inset constructor's value or the last adjustPosX argument, since both
        // write this field.
        return leftInset;
    }

    public float getPosY() {
        return posY;
    }

    public float getRightInset() {
        // Holds the inset constructor's value or the latest adjustPosY argument.
        return rightInset;
    }

    public float getMaxWidth() {
        return maxWidth;
    }

    public float getMinWidth() {
        return minWidth;
    }

    public float getMaxHeight() {
        return maxHeight;
    }

    public float getMinHeight() {
        return minHeight;
    }

    // =====================
    // Setter 方法
    // =====================

    public void setExtraParams(HashMap<String, String> extraParams) {
        // Replaces the map reference, so the initial empty map is dropped and a null argument
        // leaves extraParams null.
        this.extraParams = extraParams;
    }

    public void setColorHex(String hex) {
        this.colorHex = hex;
    }

    public void setKeys(List<String> inputNames) {
        this.keys = inputNames;
    }

    public void setGroup(int modeColor) {
        this.group = modeColor;
    }

    public void setOffsetY(float offsetY) {
        this.offsetY = offsetY;
    }

    public void setOutputLabels(LinkedHashMap<String, String> outLabels) {
        this.outputLabels = outLabels;
    }

    public void setInputLabels(LinkedHashMap<String, String> inLabels) {
        this.inputLabels = inLabels;
    }

    public void setBaseHeight(float baseHeight) {

        this.baseHeight = baseHeight;
    }

    /**
     * No field holds a gate count and the constructors taking gateCount discard it too, so the
     * argument has nowhere to go.
     */
    public void setGateCount(int gateCount) {
        // No-op.
    }

    public void setThreshold(float threshold) {
        this.threshold = threshold;
    }

    public void setSealed(boolean sealed) {
        this.sealed = sealed;
    }

    public void setBottomInset(float bottomInset) {
        this.bottomInset = bottomInset;
    }

public void setPadding(float maxLabelHeightF) {
    this.padding = maxLabelHeightF;
}

    public void setMargin(float margin) {
        this.margin = margin;
    }

    public void setEntries(List<String> entries) {
        this.entries = entries;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public void setDelimiter(String monoTypeface) {
        this.delimiter = monoTypeface;
    }

    public void setDragging(boolean dragging) {
        this.dragging = dragging;
    }

    public void setLayer(int layer) {
        this.layer = layer;
    }

    public String getColorHex() {
        return colorHex;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public List<String> getKeys() {
        return keys;
    }

    public void setBias(float bias) {
        this.bias = bias;
    }

    public int getGroup() {
        return group;
    }

    public void setEnabledFlags(boolean[] enabledFlags) {
        this.enabledFlags = enabledFlags;
    }

    public String getTag() {
        return tag;
    }

    public void setSwitchStates(boolean[] switchStates) {
        this.switchStates = switchStates;
    }

    public float getOpacity() {
        return opacity;
    }

    /**
     * The visited argument is stored as loaded and read back by isLoaded.
     */
    public void setLoaded(boolean visited) {
        this.loaded = visited;
    }

    public LinkedHashMap<String, String> getOutputLabels() {
        return outputLabels;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public LinkedHashMap<String, String> getInputLabels() {
        return inputLabels;
    }

    public void setOpacity(float opacity) {
        this.opacity = opacity;
    }

    public float getBaseHeight() {
        return this.baseHeight;
    }

    public void setFlipStates(boolean[] leftSwitchStates) {
        this.flipStates = leftSwitchStates;
    }

    public float getThreshold() {
        return this.threshold;
    }

    public void setToggleStates(boolean[] rightSwitchStates) {
    this.toggleStates = rightSwitchStates;
    }

    public boolean isSealed() {
        return this.sealed;
    }

    public void setRadius(float radius) {
        this.radius = radius;
    }

    public float getBottomInset() {
        return this.bottomInset;
    }

    public void setOffsetX(float offsetX) {
        this.offsetX = offsetX;
    }

    public float getPadding() {
        return this.padding;
    }

    public void setWeight(float weight) {
        this.weight = weight;
    }

    public float getMargin() {
        return this.margin;
    }

    public void setOutputIndices(List<Integer> outputIndices) {
    this.outputIndices = outputIndices;
    }

    public String getCaption() {
        return this.caption;
    }

    public void setInputIndices(List<Integer> inputIndices) {
        this.inputIndices = inputIndices;
    }

    public String getDelimiter() {
        return this.delimiter;
    }

    /**
     * Like setGateCount, this keeps nothing; the portCount passed to the inset constructor is
     * dropped as well.
     */
    public void setPortCount(int portCount) {
        // No-op.
    }

    public String getBlockName() {
        return this.blockName;
    }

    public void setPosX(float x) {
        this.posX = x;
    }

    public float getBias() {
        return this.bias;
    }

    /**
     * Same effect as setPosX; both assign posX directly with no bounds check.
     */
    public void updatePosX(float x) {

    posX = x;
    }

    public boolean[] getSwitchStates() {
        return this.switchStates;
    }

    public void setPosY(float y) {
        this.posY = y;
    }

    public boolean isLoaded() {
        return this.loaded;
    }

    /**
     * Same effect as setPosY.
     */
    public void updatePosY(float y) {
        posY = y;
    }

    public boolean[] getFlipStates() {
        return this.flipStates;
    }

    public void setMaxWidth(float maxWidth) {
        this.maxWidth = maxWidth;
    }

    public boolean[] getToggleStates() {
        return this.toggleStates;
    }

    public void setMinWidth(float minWidth) {
        this.minWidth = minWidth;
    }

    public float getRadius() {
        return this.radius;
    }

    public void setMaxHeight(float maxHeight) {
        this.maxHeight = maxHeight;
    }

    public float getWeight() {
        return this.weight;
    }

    public void setMinHeight(float minHeight) {
        this.minHeight = minHeight;
    }

    public List<Integer> getOutputIndices() {
        return this.outputIndices;
    }

    public List<Integer> getInputIndices() {
        return this.inputIndices;
    }

    public float getPosX() {
        return this.posX;
    }

    public void setFlags(boolean[] flags) {
        this.flags = flags;
    }

    public void setMovable(boolean movable) {
        this.movable = movable;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    // The anchor point of a wire is kept in leftInset/rightInset (see getLeftInset/getRightInset).
    public void adjustPosX(float x) {
        // posX itself is untouched, so getPosX keeps the block position while getLeftInset returns
        // x.
        this.leftInset = x;
    }

    public void adjustPosY(float y) {
        // Likewise y lands in rightInset, leaving posY and getPosY unchanged.
        this.rightInset = y;
    }

    public void reserveSlot(int slot) {
        // Writes the public slot field, which callers can also assign directly.
        this.slot = slot;
    }

    /**
     * Leaves slot as it was; only reserveSlot or a direct write changes it.
     */
    public void ignoreSlot(int slot) {
        // No-op.
    }

}
