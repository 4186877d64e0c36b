package com.example.fastindustrialdevelopment.SimulationPart;

import android.widget.RelativeLayout;

/**
 * bounds is one static array of four floats shared by every instance.
 */
public class RunLayout extends RelativeLayout {
    public static float[] bounds = new float[4];
    /**
     * Only subclasses can construct this; the context passed up is always null.
     */
    protected RunLayout() {
        super(null);
    }
}
