/*
 * Builds hyphenated locale tags and checks whether an asset path opens, with "en-US" as the
 * fallback tag.
 */
package com.zentetor.monarch.utils;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.IOException;
import java.util.Locale;

public class LocaleUtils {
    public static final String HELP_MENU_DEFAULT_LOCALE = "en-US";

    private static final CharSequence CHAR_UNDERSCORE = "_";
    private static final CharSequence CHAR_MINUS = "-";

    public static String getLocaleString() {
        String localeString = Locale.getDefault().toString();

        // Locale.toString joins its parts with underscores, so "en_US" becomes "en-US".
        localeString = localeString.replace(CHAR_UNDERSCORE, CHAR_MINUS);

        return localeString;
    }

    public static boolean doesLocalizedAssetExist(Context context, String assetPath) {
        boolean exist = true;

        AssetManager assets = context.getResources().getAssets();

        try {
            // Opening and closing at once only tests that the asset exists. Any IOException counts
            // as absent.
            assets.open(assetPath).close();
        }
        catch (IOException e) {
            exist = false;
        }

        return exist;
    }

    public static String getDefaultLocale () {
        return HELP_MENU_DEFAULT_LOCALE;
    }
}
