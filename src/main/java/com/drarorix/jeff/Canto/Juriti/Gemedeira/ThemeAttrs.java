package com.drarorix.jeff.Canto.Juriti.Gemedeira;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and resource ids from the theme of a context.
 */
public final class ThemeAttrs {
    private ThemeAttrs() {
    }

    /** The colour the theme gives attrId, or 0 when it gives none. */
    public static int resolveColor(Context context, int attrId) {
        TypedArray values = context.obtainStyledAttributes(new int[] {attrId});
        try {
            return values.getColor(0, 0);
        } finally {
            values.recycle();
        }
    }

    /** The resource id the theme gives attrId, or 0 when it is not set. */
    public static int getResourceId(Context context, int attrId) {
        TypedValue value = new TypedValue();
        if (attrId != 0 && context.getTheme().resolveAttribute(attrId, value, false)
                && value.type == TypedValue.TYPE_REFERENCE)
            return value.data;
        return 0;
    }

    /** The theme's primary text colour. */
    public static int getForegroundColor(Context context) {
        return resolveColor(context, android.R.attr.textColorPrimary);
    }

    public static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The theme's colour for icons (colorControlNormal), or fallbackColor when it has none. */
    public static int getIconColor(Context context, int fallbackColor) {
        TypedArray values = context.obtainStyledAttributes(new int[] {R.attr.colorControlNormal});
        try {
            return values.getColor(0, fallbackColor);
        } finally {
            values.recycle();
        }
    }
}
