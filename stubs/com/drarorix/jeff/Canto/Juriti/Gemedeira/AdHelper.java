package com.drarorix.jeff.Canto.Juriti.Gemedeira;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * STAND-IN for the ad service's helper: it loads no ad. The screens' ad slot is hidden so it takes
 * no room.
 */
public class AdHelper {
    public static void loadContentAd(Activity activity, LinearLayout adLayout) {
        loadAd(activity, adLayout, AdConfig.AdPosition.CONTENT);
    }

    public static void loadAd(Activity activity, LinearLayout adLayout, AdConfig.AdPosition position) {
        if (adLayout != null) {
            adLayout.setVisibility(View.GONE);
        }
    }

    /** The ad service would forget its loaded ads here; the stand-in holds none. */
    public static void reset() {
    }
}
