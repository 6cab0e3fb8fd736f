package wsmr.notredame.book;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Arrays;

/**
 * Base of the section screens: sets the content view, the action bar with its title and colours,
 * and Up navigation (a detail screen back to its list, a listed section to the launcher).
 */
public abstract class AndromoActivity extends AppCompatActivity {
    protected abstract void setContentView();
    protected abstract String getActivityTitleForAnalytics();
    protected abstract String getActivityTypeForAnalytics();
    protected abstract boolean getHandleCustomWindowColor();
    public abstract String[] getParentClassNamesArray();
    protected abstract boolean isDetailActivity();
    protected abstract boolean isParentReachable();
    protected abstract boolean isToolbarEnabled();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && (isDetailActivity() || isParentReachable())) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Hands the theme's toolbar colour and its contrast colour (-1 where none) to the screen once
     * its own onCreate has inflated the views that it colours.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        int resId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        int color = resId == 0 ? -1 : ThemeUtils.resolveColor(this, resId);
        onToolbarSwatchReady(color, resId == 0 ? -1 : ThemeUtils.getContrastColor(color));
    }

    protected void onToolbarSwatchReady(int toolbarColor, int titleTextColor) {
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    public void onDelayedAdLoad() {
    }

    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            if (isDetailActivity()) {
                finish();
                return true;
            }
            if (isParentReachable()) {
                startActivity(new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    public static class NavigationHelper {
        /** True when the activity's class is one of the sections its parent lists. */
        public boolean isReachable(AndromoActivity activity, String style) {
            return Arrays.asList(activity.getParentClassNamesArray()).contains(activity.getClass().getSimpleName());
        }
    }
}
