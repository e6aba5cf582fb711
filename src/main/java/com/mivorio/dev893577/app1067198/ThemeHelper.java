/*
 * Reads a colour from a context's theme; MivorioActivity uses it for the window background when a
 * screen asks for it.
 */
package com.mivorio.dev893577.app1067198;

import android.content.Context;
import android.util.TypedValue;

public final class ThemeHelper {

    private ThemeHelper() {
    }

    /**
     * The background colour of the context's theme.
     */
    public static int getCustomWindowColor(Context context) {
        TypedValue value = new TypedValue();
        // resolveRefs is true, so references are followed to the final value before data is read.
        context.getTheme().resolveAttribute(android.R.attr.colorBackground, value, true);
        return value.data;
    }
}
