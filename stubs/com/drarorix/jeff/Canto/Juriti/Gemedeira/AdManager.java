package com.drarorix.jeff.Canto.Juriti.Gemedeira;

import android.content.Context;

/**
 * STAND-IN for the ad service's per-screen ad manager, which the photo pages share. It manages no
 * ads.
 */
public class AdManager {
    private AdManager() {
    }

    public static AdManager from(Context context) {
        return new AdManager();
    }
}
