package com.drarorix.jeff.Canto.Juriti.Gemedeira;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Resources;
import android.widget.Toast;

/**
 * Device differences around the "set as" chooser that offers a photo as wallpaper, answered from
 * the system's own configuration.
 */
public class WallpaperCompat {
    /** True when the system names a chooser activity, so the "set as" chooser can be offered. */
    public static boolean isChooserPreferred() {
        return systemString("config_chooserActivity").length() > 0;
    }

    /**
     * True when the system puts a resolver of its own in place of Android's; that resolver can
     * take a plain wallpaper request where the chooser is missing.
     */
    public static boolean canHandleMissingChooser() {
        return systemString("config_customResolverActivity").length() > 0;
    }

    /** Opens the system's wallpaper picker through the device's resolver. */
    public static void handleMissingChooser(Activity activity) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_SET_WALLPAPER));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
        }
    }

    private static String systemString(String name) {
        Resources system = Resources.getSystem();
        int id = system.getIdentifier(name, "string", "android");
        return (id != 0) ? system.getString(id) : "";
    }
}
