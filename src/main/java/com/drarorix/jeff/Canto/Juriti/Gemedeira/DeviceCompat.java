package com.drarorix.jeff.Canto.Juriti.Gemedeira;

import android.content.res.Resources;

/**
 * Answers about the device from what its system reports.
 */
public class DeviceCompat {
    /** True when the system runs no wallpaper service, so no wallpaper can be set. */
    public static boolean isWallpaperDisabled() {
        Resources system = Resources.getSystem();
        int id = system.getIdentifier("config_enableWallpaperService", "bool", "android");
        return (id != 0) && ! system.getBoolean(id);
    }
}
