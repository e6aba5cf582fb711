/*
 * Subclasses answer the abstract questions, and onCreate uses the answers in a fixed order. The
 * detail style goes onto the theme before super.onCreate, so the window and the views inflated
 * after it see the style. The content view comes next, then the window colour and the Toolbar.
 * getParentIntent backs both the Up arrow and ParentActivityChecker, and onDelayedAdLoad is the
 * hook that AdBannerLoader calls.
 */
package com.mivorio.dev893577.app1067198;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

/**
 * The base of every screen: applies the detail style on detail screens, sets the content view,
 * puts the layout's Toolbar in place of the action bar and offers Up to the parent screen.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /**
     * Up is a navigation element of the "material" style, the one these screens use. A parent is
     * reachable when the screen's first parent class name is another screen of this app.
     */
    public static class ParentActivityChecker {
        /**
         * False for any other theme or for a context that isn't one of these screens. A parent
         * that names the screen's own class doesn't count, and the parent intent must resolve to
         * an installed activity.
         */
        public boolean isReachable(Context context, String theme) {
            if (!"material".equals(theme) || !(context instanceof MivorioActivity)) {
                return false;
            }
            Intent parentIntent = ((MivorioActivity) context).getParentIntent();
            return parentIntent != null
                    && !parentIntent.getComponent().getClassName().equals(context.getClass().getName())
                    && parentIntent.resolveActivity(context.getPackageManager()) != null;
        }
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    /**
     * Sets the Up arrow in onCreate and gates the Up handling in onOptionsItemSelected.
     */
    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    protected abstract void setContentView();

    /**
     * The style laid over the theme of a detail screen.
     */
    protected int getDetailOverridesResId() {
        // The default for detail screens; a subclass overrides it to lay a different style over
        // its theme.
        return R.style.DetailOverrides_UnpinnedNoImage;
    }

    /**
     * Called when a banner held back by an interstitial may be loaded.
     */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (isDetailActivity()) {
            // force is true, so the style's values replace those already in the theme.
            getTheme().applyStyle(getDetailOverridesResId(), true);
        }
        super.onCreate(savedInstanceState);
        setContentView();
        if (getHandleCustomWindowColor()) {
            getWindow().getDecorView().setBackgroundColor(ThemeHelper.getCustomWindowColor(this));
        }
        if (isToolbarEnabled()) {
            // The layout must hold a view with id toolbar whenever isToolbarEnabled is true, since
            // getSupportActionBar is used straight after.
            setSupportActionBar(findViewById(R.id.toolbar));
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            // CLEAR_TOP brings back a parent already in the task instead of stacking a new one,
            // and finish closes this screen.
            startActivity(getParentIntent().addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    /**
     * Opens the first class of getParentClassNamesArray(), a simple class name in this package.
     */
    Intent getParentIntent() {
        // Only element 0 counts, e.g. {"Gallery225604_Content"} gives
        // <package>.Gallery225604_Content; a null or empty array means no parent.
        String[] parentClassNames = getParentClassNamesArray();
        if (parentClassNames == null || parentClassNames.length == 0) {
            return null;
        }
        // No check is made here that the class exists; ParentActivityChecker resolves the intent
        // itself.
        return new Intent().setClassName(this, getPackageName() + "." + parentClassNames[0]);
    }
}
