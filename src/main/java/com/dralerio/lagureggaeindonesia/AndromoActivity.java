/*
 * Subclasses supply their layout, toolbar choice, parent class names and descriptive values
 * through the abstract methods, and this class calls them at fixed points of the activity
 * lifecycle. Whether the Up arrow shows comes from isParentReachable, while a tap on it asks
 * ParentChecker for the class to open, so the two answers need to agree.
 */
package com.dralerio.lagureggaeindonesia;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. onCreate sets the subclass's layout through the setContentView()
 * hook and makes the layout's toolbar the action bar, with Up shown only when a parent screen is
 * reachable. Once the subclass has finished onCreate, onToolbarSwatchReady receives the toolbar
 * colour, and onDelayedAdLoad runs after the first frame.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Finds the parent screen among the class names a screen lists in getParentClassNamesArray.
     */
    public static class ParentChecker {
        public ParentChecker() {
        }

        /**
         * The first listed class that exists and is not the activity's own class, or null.
         */
        Class<?> findParent(AndromoActivity activity) {
            // Names are tried in array order, and the activity's own class is skipped, so a screen
            // that lists itself is never its own parent.
            for (String name : activity.getParentClassNamesArray()) {
                try {
                    Class<?> parent = Class.forName(name);
                    if (parent != activity.getClass()) {
                        return parent;
                    }
                } catch (ClassNotFoundException e) {
                    // Not part of this app; try the next name.
                }
            }
            return null;
        }

        /**
         * theme names the screen's theme family; every family shows Up the same way here.
         */
        public boolean isReachable(AndromoActivity activity, String theme) {
            return findParent(activity) != null;
        }
    }

    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();

    /**
     * primaryColor is the toolbar colour; -1 for either colour means none is known.
     */
    protected abstract void onToolbarSwatchReady(int primaryColor, int titleTextColor);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout has to be in place before the toolbar lookup below, since findViewById
        // searches it.
        setContentView();

        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }

        // Null when no toolbar was installed and the theme provides no action bar; Up is then left
        // as it is.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    /**
     * Runs after the subclass's onCreate, so the views it inflated are in place.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        int primaryColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
        // A resolved colour of 0 is passed on as -1, meaning unknown; the title colour is never
        // resolved here, so it is always -1.
        onToolbarSwatchReady(primaryColor != 0 ? primaryColor : -1, -1);

        // The isFinishing check skips the ad hook when the screen was closed before the posted
        // task ran.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        });
    }

    protected void setToolbarTitle(int resId) {
        // Without an action bar the title goes to the activity itself.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        } else {
            setTitle(resId);
        }
    }

    /**
     * Hook for loading ads once the screen is up; the app has none of its own.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Finishes a subclass's options menu, which the subclass has already inflated. The app adds no
     * common items, so addCommonItems changes nothing.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems) {
        // The result is the base class's answer for the menu the subclass already inflated.
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Up returns to the parent screen, reusing it when it is already in the task.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // A new ParentChecker is enough because it keeps no state.
            Class<?> parent = new ParentChecker().findParent(this);
            if (parent != null) {
                Intent intent = new Intent(this, parent);
                // CLEAR_TOP removes the screens above an existing instance of the parent, so
                // repeated Up taps do not pile up copies of it.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
            // The screen finishes even when no parent was found, so Up then acts like Back.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
