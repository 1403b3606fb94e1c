package com.drarorix.jeff.Canto.Juriti.Gemedeira;

import android.content.Context;

/**
 * The app's display name, as a string resource id and as text.
 */
public final class AppNames {
    private AppNames() {
    }

    /** The string resource id of the app's label, or 0 when the label is plain text. */
    public static int getDefault(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /** The text of nameResId, or the app's label when the id is not a resource. */
    public static String getName(Context context, int nameResId) {
        if (nameResId != 0 && nameResId != -1)
            return context.getString(nameResId);
        return context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
    }
}
