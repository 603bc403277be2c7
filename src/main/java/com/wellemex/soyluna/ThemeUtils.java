/*
 * Static helpers that read attribute values, colours and styles from a Context's theme.
 */
package com.wellemex.soyluna;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and styles from the theme.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        // If the attribute is not defined, the fresh TypedValue's data stays 0, so 0 is returned.
        return value.data;
    }

    /**
     * The resource an attribute refers to, 0 if none.
     */
    static int getThemeAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With references left unresolved, data holds the referenced resource id itself rather
        // than its value.
        return context.getTheme().resolveAttribute(attr, value, false) && value.type == TypedValue.TYPE_REFERENCE ? value.data : 0;
    }

    static Context resolveStyle(Context context, int styleRes) {
        // Layers the style over the context's theme for reading styled attributes.
        return new ContextThemeWrapper(context, styleRes);
    }

    /**
     * The lit colour of the music bar: the theme's primary text colour.
     */
    static int getPrimaryColor(Context themed) {
        return themeColor(themed, android.R.attr.textColorPrimary, 0xFFFFFFFF);
    }

    /**
     * The unlit colour: the theme's secondary text colour, else the colour at alpha 0x8A.
     */
    static int getTintedColor(Context themed, int color) {
        // Keeps the colour's RGB and replaces its alpha, so 0xFF2196F3 becomes 0x8A2196F3.
        return themeColor(themed, android.R.attr.textColorSecondary, (color & 0x00FFFFFF) | 0x8A000000);
    }

    private static int themeColor(Context themed, int attr, int fallback) {
        TypedArray array = themed.obtainStyledAttributes(new int[] {attr});
        int color = array.getColor(0, fallback);
        // Returns the array to the framework, so it must not be read after this line.
        array.recycle();
        return color;
    }
}
