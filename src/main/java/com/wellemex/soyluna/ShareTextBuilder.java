/*
 * Theme and string lookups used when composing share text. The fallback text is the app name
 * alone, whatever accent colour is passed in.
 */
package com.wellemex.soyluna;

import android.content.Context;
import android.util.TypedValue;

/**
 * Text for sharing what the screens play.
 */
public final class ShareTextBuilder {

    private ShareTextBuilder() {
    }

    /**
     * The theme's accent colour, -1 if it has none.
     */
    static int getAccentColor(Context context) {
        TypedValue value = new TypedValue();
        // Passing true follows references, so data holds the final colour value. When colorAccent
        // is not defined, -1 is returned.
        return context.getTheme().resolveAttribute(R.attr.colorAccent, value, true) ? value.data : -1;
    }

    /**
     * What is shared when no track is: the app's name.
     */
    static String getFallbackText(Context context, int accentColor) {
        return context.getString(R.string.app_name);
    }
}
