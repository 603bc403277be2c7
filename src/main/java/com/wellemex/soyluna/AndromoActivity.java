/*
 * Gives each screen one creation sequence. Cache settings are set up first, then the subclass
 * installs its layout through the abstract hook, then the toolbar becomes the action bar, with an
 * Up arrow only when a parent is both reachable and named. After creation, the toolbar's primary
 * colour (or -1 when there is no toolbar) is passed to onToolbarSwatchReady. Pressing Up tries the
 * parent class names in order and starts the first that loads. Subclasses change this behaviour
 * only by overriding the small boolean, string and array hooks.
 */
package com.wellemex.soyluna;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the screens: sets their content through the setContentView() hook, shows the toolbar as
 * the action bar and leads up to a parent screen.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether a context's theme is of a given kind, by its name.
     */
    public static class ThemeChecker {
        public ThemeChecker() {
        }

        public boolean isTheme(Context ctx, String name) {
            int theme = ctx.getApplicationInfo().theme;
            // A theme of 0 means the application declares none, so the method returns false before
            // any name lookup. Otherwise the match is a case-insensitive substring test, so
            // checking "dark" matches an entry named "AppTheme_Dark".
            return theme != 0 && ctx.getResources().getResourceEntryName(theme).toLowerCase().contains(name.toLowerCase());
        }
    }

    /**
     * Sets the screen's content view.
     */
    protected abstract void setContentView();

    /**
     * With no parents by default, the Up arrow stays hidden and Up can only finish the screen.
     */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Analytics hooks; there is no analytics service, so nothing is sent.
     */
    protected String getActivityTypeForAnalytics() {
        return "";
    }

    protected String getActivityTitleForAnalytics() {
        return "";
    }

    public void onDelayedAdLoad() {
    }

    /**
     * Given the toolbar's background and text colours once the content exists; -1 = unknown.
     */
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the subclass builds its content, so the cache settings are initialised
        // before any layout code runs.
        CacheSettings.init(getApplicationContext());
        setContentView();
        if (isToolbarEnabled()) {
            // The toolbar lookup must come after setContentView, because the toolbar view only
            // exists once the subclass layout is set.
            setSupportActionBar(findViewById(R.id.toolbar));
            // Both conditions must hold; a reachable parent with an empty name list would
            // otherwise show an arrow that could only finish the screen.
            if (isParentReachable() && getParentClassNamesArray().length > 0) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs in onPostCreate so the content and toolbar already exist. The text colour is never
        // resolved here and is always reported as -1.
        onToolbarSwatchReady(isToolbarEnabled() ? ThemeUtils.resolveColor(this, R.attr.colorPrimary) : -1, -1);
    }

    protected void setToolbarTitle(int resId) {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(resId);
        }
    }

    /**
     * The default accepts the menu without inflating anything.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
        return true;
    }

    /**
     * Up starts the first parent screen that exists, else finishes this one.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            for (String name : getParentClassNamesArray()) {
                try {
                    // Class.forName needs a fully qualified name; an unknown name throws, and the
                    // loop moves to the next entry.
                    startActivity(new Intent(this, Class.forName(name)));
                    return true;
                } catch (ClassNotFoundException e) {
                    // Try the next one.
                }
            }
            // Reached when the list is empty or no name could be loaded.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
