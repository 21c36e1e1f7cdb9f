/*
 * Emissivity presets with their nominal values and display labels, plus a lookup from a measured
 * value back to a preset.
 */
package com.zentetor.monarch.dialogs;

import android.content.Context;
import android.content.res.Resources;

import com.zentetor.monarch.R;

public enum EmissivityType {
    
    MATTE(0.90d),
    SEMI_MATTE(0.80d),
    SEMI_GLOSSY(0.60d),
    GLOSSY(0.30d),
    /**
     * A negative marker; valueOf never returns CUSTOM by matching this value.
     */
    CUSTOM(-1.00d)
    ;
    
    private final double mEmissivity;
    
    private EmissivityType(double emissivity) {
        mEmissivity = emissivity;
    }
    
    public double getEmissivity() {
        return mEmissivity;
    }

    public String getText(Context context) {
        Resources res = context.getResources();
        String[] emissivityStrings = res.getStringArray(R.array.emissivity_entries);
        // Picks the label by ordinal, so the emissivity_entries array must list its labels in enum
        // order.
        return emissivityStrings[this.ordinal()];
    }
    
    /**
     * Checks the presets in order, with a tolerance under 0.05. 0.93 gives MATTE, while 0.5 is 0.1
     * from SEMI_GLOSSY and falls through to CUSTOM.
     */
    public static EmissivityType valueOf(double emissivity) {
        if(Math.abs(emissivity - MATTE.getEmissivity()) < 0.05)
            return MATTE;
        if(Math.abs(emissivity - SEMI_MATTE.getEmissivity()) < 0.05)
            return SEMI_MATTE;
        if(Math.abs(emissivity - SEMI_GLOSSY.getEmissivity()) < 0.05)
            return SEMI_GLOSSY;
        if(Math.abs(emissivity - GLOSSY.getEmissivity()) < 0.05)
            return GLOSSY;
        return CUSTOM;
    }
    
}
