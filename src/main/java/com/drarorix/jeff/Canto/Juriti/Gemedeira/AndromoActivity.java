package com.drarorix.jeff.Canto.Juriti.Gemedeira;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.graphics.ColorUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of the app's screens. It lets the subclass set its content view, sets up the action bar
 * (title, colours, Up) when the subclass asks for a toolbar, applies the detail style overrides to
 * detail screens and runs onDelayedAdLoad a moment after the screen is created.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    /** Delay between creating the screen and onDelayedAdLoad. */
    static final long AD_LOAD_DELAY_MILLIS = 2000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /** Calls setContentView(int) with the screen's layout. */
    protected abstract void setContentView();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean isDetailActivity();

    protected abstract String getActivityTitleForAnalytics();

    /** True when the status bar takes the toolbar's colour. */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return false;
    }

    /** Reports the toolbar colour and a colour readable on it; -1 means no colour. */
    protected void onToolbarSwatchReady(int color, int contrastingColor) {
    }

    protected boolean isParentReachable() {
        return false;
    }

    /** Class names of the screens that Up may lead to. */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    /** Runs once, a moment after onCreate; a direct call drops the pending run. */
    public void onDelayedAdLoad() {
        handler.removeCallbacks(delayedAdLoad);
    }

    /** The style laid over the theme of a detail screen. */
    protected int getDetailOverridesResId() {
        return R.style.DetailOverrides_UnpinnedNoImage;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (isDetailActivity()) {
            getTheme().applyStyle(getDetailOverridesResId(), true);
        }
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.setTitle(getTitle());
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
        handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MILLIS);
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    /** The toolbar's colours are reported once the subclass's onCreate has built its views. */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (isToolbarEnabled() && getSupportActionBar() != null) {
            reportToolbarColors();
        }
    }

    private void reportToolbarColors() {
        TypedValue value = new TypedValue();
        int color = -1;
        int contrastingColor = -1;
        if (getTheme().resolveAttribute(R.attr.colorPrimary, value, true)
                && value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            color = value.data;
            contrastingColor = ColorUtils.calculateLuminance(color) > 0.5 ? Color.BLACK : Color.WHITE;
            if (getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= 21) {
                getWindow().setStatusBarColor(color);
            }
        }
        onToolbarSwatchReady(color, contrastingColor);
    }

    protected void setToolbarTitle(int stringResId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(stringResId);
        }
        setTitle(stringResId);
    }

    /**
     * Ends a subclass's onCreateOptionsMenu(Menu) once it has filled the menu. The menu shows when
     * it has a visible item, or always when showIfEmpty is set.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showIfEmpty) {
        return super.onCreateOptionsMenu(menu) && (showIfEmpty || menu.hasVisibleItems());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            ComponentName parent = ParentChecker.findParent(this, getParentClassNamesArray());
            if (parent != null) {
                startActivity(new Intent().setComponent(parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Tells whether one of a screen's parent classes is an activity of this app, so Up can lead
     * there. The answer is kept per navigation style name.
     */
    public static class ParentChecker {
        private final Map<String, Boolean> answers = new HashMap<String, Boolean>();

        public ParentChecker() {
        }

        public boolean isReachable(Activity activity, String name) {
            Boolean reachable = answers.get(name);
            if (reachable == null) {
                reachable = findParent(activity, ((AndromoActivity) activity).getParentClassNamesArray()) != null;
                answers.put(name, reachable);
            }
            return reachable;
        }

        /** The first of the class names that the package declares as an activity, or null. */
        static ComponentName findParent(Activity activity, String[] classNames) {
            if (classNames != null) {
                for (String className : classNames) {
                    ComponentName component = new ComponentName(activity, className);
                    try {
                        activity.getPackageManager().getActivityInfo(component, 0);
                        return component;
                    } catch (PackageManager.NameNotFoundException e) {
                        // Not an activity of this app; try the next name.
                    }
                }
            }
            return null;
        }
    }
}
