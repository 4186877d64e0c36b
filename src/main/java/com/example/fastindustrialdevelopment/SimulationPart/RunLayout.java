package com.example.fastindustrialdevelopment.SimulationPart;

import android.content.Context;
import android.widget.RelativeLayout;

/**
 * bounds is one static array of four floats shared by every instance.
 */
public class RunLayout extends RelativeLayout {
    public static float[] bounds = new float[4];
    /**
     * Only subclasses can construct this; they pass their context up.
     */
    protected RunLayout(Context context) {
        super(context);
    }
}
