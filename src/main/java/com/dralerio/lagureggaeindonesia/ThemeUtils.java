/*
 * Static helpers that resolve a Context's theme attributes to resource ids and colours, with 0 as
 * the not-found value, and derive text colours for a themed context.
 */
package com.dralerio.lagureggaeindonesia;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Theme lookups for the player controls.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * The resource id an attribute of the context's theme points at, or 0 when it is absent.
     */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs true follows attribute references to the final value; resourceId is also 0
        // when that value is a literal rather than a resource.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * The colour an attribute of the context's theme holds, or 0 when it is absent.
     */
    public static int resolveColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        try {
            return a.getColor(0, 0);
        } finally {
            // The TypedArray goes back to the shared pool here, after the colour has been read.
            a.recycle();
        }
    }

    public static Context createThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /**
     * The primary text colour of a themed context, e.g. white for a dark toolbar theme.
     */
    public static int getTextColor(Context themed) {
        return resolveColor(themed, android.R.attr.textColorPrimary);
    }

    /**
     * The accent with the alpha of the theme's secondary text colour. The accent is returned as
     * it is when the theme has no secondary text colour.
     */
    public static int getSecondaryTextColor(Context themed, int accent) {
        int secondary = resolveColor(themed, android.R.attr.textColorSecondary);
        // A secondary colour of exactly 0, transparent black, is also taken as absent.
        if (secondary == 0) {
            return accent;
        }
        // Alpha comes from secondary and RGB from accent: secondary 0x8A000000 with accent
        // 0xFF112233 gives 0x8A112233.
        return (Color.alpha(secondary) << 24) | (accent & 0x00ffffff);
    }
}
