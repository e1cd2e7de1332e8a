/*
 * Gives every screen the same start-up order. onCreate lets the screen set its layout through the
 * setContentView hook, then installs R.id.toolbar as the action bar, with an up arrow only when
 * isParentReachable says so. onPostCreate passes the theme's primary colour to
 * onToolbarSwatchReady and posts onDelayedAdLoad to the main thread's queue. The up arrow in
 * onOptionsItemSelected and ParentChecker both use getParentClassNamesArray, whose first entry is
 * taken as the parent screen's class name. The other hooks return defaults that the screens
 * override.
 */
package com.pelvelix.apv;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the screen's content and its toolbar, hands the toolbar colour
 * to the screen once its views exist, then asks it once to load its ads.
 */
public class AndromoActivity extends AppCompatActivity {

	/**
	 * Tells whether a screen's parent screen, the first of its parent class names, exists.
	 */
	public static class ParentChecker {

		public ParentChecker() {
		}

		/**
		 * Only the first parent name is tried: with {"a.B", "c.D"} it returns true when a.B can be
		 * loaded, whatever c.D is. The activity must be an AndromoActivity, since it is cast to
		 * one.
		 */
		public boolean isReachable(Activity activity, String style) {
			String[] names = ((AndromoActivity) activity).getParentClassNamesArray();
			if (names.length == 0) return false;
			try {
				Class.forName(names[0]);
				return true;
			}
			catch (ClassNotFoundException e) {
				return false;
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout has to be in place before the toolbar is looked up below.
		setContentView();

		if (isToolbarEnabled()) {
			setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
			// getSupportActionBar is not null here because the toolbar was installed just above.
			getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// The screen has built its views by now, so it can colour them
		onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), -1);

		// Posting makes onDelayedAdLoad run after onPostCreate has returned, on a later pass of
		// the main thread's message queue.
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				onDelayedAdLoad();
			}
		});
	}

	/**
	 * The screens call this instead of super.onCreateOptionsMenu(menu), after inflating their own
	 * items. The base adds no items of its own, whatever showBaseItems says.
	 */
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showBaseItems) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// With a parent, it is started with CLEAR_TOP, so an instance of it already in the task
		// comes back with the screens above it closed. This screen finishes either way.
		if (item.getItemId() == android.R.id.home) {
			String[] parents = getParentClassNamesArray();
			if (parents.length > 0) {
				Intent intent = new Intent().setClassName(this, parents[0]);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	protected void setToolbarTitle(int resId) {
		setTitle(resId);
	}

	// ------------------------------------------------------------------------
	// Hooks the screens override.
	// ------------------------------------------------------------------------

	/**
	 * Sets the screen's layout; it must hold R.id.toolbar when isToolbarEnabled.
	 */
	protected void setContentView() {
	}

	protected String getActivityTitleForAnalytics() {
		return null;
	}

	protected String getActivityTypeForAnalytics() {
		return null;
	}

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	protected boolean isDetailActivity() {
		return false;
	}

	protected boolean isParentReachable() {
		return false;
	}

	protected boolean isToolbarEnabled() {
		return false;
	}

	public String[] getParentClassNamesArray() {
		return new String[0];
	}

	/**
	 * Posted once after the screen is created.
	 */
	public void onDelayedAdLoad() {
	}

	/**
	 * Called once the screen's views exist: bg is the toolbar colour, tint -1 lets the screen take
	 * its colours from its toolbar theme.
	 */
	protected void onToolbarSwatchReady(int bg, int tint) {
	}
}
