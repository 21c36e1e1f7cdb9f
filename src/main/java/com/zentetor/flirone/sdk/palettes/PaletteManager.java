/*
 * Builds a fixed table of nine thermal colour palettes, each pairing a palette file name with a
 * localized display name and its index constant, and looks palettes up by file name. init must run
 * before any lookup, because PALETTES starts as nine null slots and both getPaletteForName and
 * Palette.getDefault read the entries that init fills. Palette objects can only be created inside
 * this class, and init is the only place that does so.
 */
package com.zentetor.flirone.sdk.palettes;

import android.content.Context;
import android.text.TextUtils;

import com.zentetor.flirone.sdk.R;

public class PaletteManager {
    public final static int PAL_IRON = 0;
    public final static int PAL_GRAY = 1;
    public final static int PAL_BLACKHOT = 2;
    public final static int PAL_RAINBOW = 3;
    public final static int PAL_CONTRAST = 4;
    public final static int PAL_ARCTIC = 5;
    public final static int PAL_LAVA = 6;
    public final static int PAL_COLDEST = 7;
    public final static int PAL_HOTTEST = 8;
    /**
     * Sized to match the nine PAL_ constants, which double as indices: init stores each palette at
     * the slot equal to its type.
     */
    public static final Palette[] PALETTES = new Palette[9];



    public static void init(Context context) {
        PALETTES[PAL_IRON] = new Palette("iron.pal",context.getString(R.string.palette_name_iron), PAL_IRON);
        PALETTES[PAL_GRAY] = new Palette("whitehot.pal",context.getString(R.string.palette_name_grey), PAL_GRAY);
        PALETTES[PAL_BLACKHOT] = new Palette("blackhot.pal",context.getString(R.string.palette_name_blackhot), PAL_BLACKHOT);
        PALETTES[PAL_RAINBOW] = new Palette("rainbow.pal",context.getString(R.string.palette_name_rainbow), PAL_RAINBOW);
        PALETTES[PAL_CONTRAST] = new Palette("rainHC.pal",context.getString(R.string.palette_name_contrast), PAL_CONTRAST);
        PALETTES[PAL_ARCTIC] = new Palette("arctic.pal",context.getString(R.string.palette_name_arctic), PAL_ARCTIC);
        PALETTES[PAL_LAVA] = new Palette("lava.pal",context.getString(R.string.palette_name_lava), PAL_LAVA);
        PALETTES[PAL_COLDEST] = new Palette("Coldest.pal",context.getString(R.string.palette_name_coldest), PAL_COLDEST);
        PALETTES[PAL_HOTTEST] = new Palette("Hottest.pal",context.getString(R.string.palette_name_hottest), PAL_HOTTEST);
    }

    public static Palette getPaletteForName(String name)
    {
        if (null == name)
            return null;

        // Matching is exact and case-sensitive on the file name. "Hottest.pal" returns the
        // PAL_HOTTEST entry, while "hottest.pal" or any unknown name falls through to the iron
        // default; only a null name yields null.
        for(Palette p: PALETTES) {
            if(TextUtils.equals(name, p.getFileName()))
                return p;
        }
        return Palette.getDefault();
    }

    public final static class Palette {
        private String mFileName;
        private String mDisplayName;
        private int mType;

        private Palette(String fileName,String displayName, int type) {
            mFileName = fileName;
            mDisplayName = displayName;
            mType = type;
        }

        public static Palette getDefault() {
            return PALETTES[PAL_IRON];
        }

        public String getFileName() {
            return mFileName;
        }

        public int getType() {
            return mType;
        }

        @Override
        public String toString() {
            return mDisplayName;
        }
    }
}
