/*
 * Flips the switches and the design choice in the settings drawer of a freshly set-up activity and
 * checks the default preferences, the shown rows and drawers, and what remains after restart
 * builds the activity again. start keeps the ActivityController so restart can drive it through
 * pause, stop and destroy before building a new one; setUp resets the help flags and the static
 * sorting flag before each test. SWITCHES and KEYS are walked in step, the switch at each index
 * writing the preference at the same index.
 */
package com.valravo;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valravo.listitem.ListItem;
import com.valravo.listitem.NodeData;
import com.valravo.settings.SettingsHelper;
import com.valravo.settings.ShoppingList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings drawer (J29, J30): its switches, their effects after a restart, and the design. */
@RunWith(RobolectricTestRunner.class)
public class SettingsDrawerTest {
	/**
	 * Read in step with KEYS: the order must match there, and a new switch needs its key at the
	 * same index.
	 */
	private static final int[] SWITCHES = {R.id.activity_simple_shopping_list_toggle_show_category_colors,
			R.id.activity_simple_shopping_list_toggle_show_prices_in_list,
			R.id.activity_simple_shopping_list_toggle_show_prices_in_list_right,
			R.id.activity_simple_shopping_list_toggle_items_picked_at_end,
			R.id.activity_simple_shopping_list_toggle_sort_important_first,
			R.id.activity_simple_shopping_list_toggle_ignore_shelf_position,
			R.id.activity_simple_shopping_list_toggle_name_first, R.id.activity_simple_shopping_list_toggle_big_font,
			R.id.activity_simple_shopping_list_toggle_double_click_increment,
			R.id.activity_simple_shopping_list_toggle_swipe_delete_enabled,
			R.id.activity_simple_shopping_list_toggle_swipe_settings_enabled,
			R.id.activity_simple_shopping_list_toggle_auto_add_new,
			R.id.activity_simple_shopping_list_toggle_floating_add,
			R.id.activity_simple_shopping_list_toggle_multiple_button_in_toolbar,
			R.id.activity_simple_shopping_list_toggle_keep_screen_active,
			R.id.activity_simple_shopping_list_drawer_disable_button};
	/**
	 * The last key belongs to the drawer_disable_button switch, whose id does not echo its key.
	 */
	private static final String[] KEYS = {"PREF_SHOW_CATEGORY_COLORS", "PREF_SHOW_PRICE_IN_LIST",
			"PREF_SHOW_PRICE_IN_LIST_RIGHT", "PREF_ITEMS_PICKED_AT_END", "PREF_SORT_IMPORTANT_FIRST",
			"PREF_IGNORE_SHELF_POSITION_FOR_AUTO_SORT", "PREF_SHOPPING_LIST_NAME_FIRST", "PREF_FONT_BIG_ENABLED",
			"PREF_INCREMENT_DOUBLE_CLICK_ENABLED", "PREF_SWIPE_LIST_DELETE_ENABLED", "PREF_SWIPE_SETTINGS_ENABLED",
			"PREF_AUTO_ADD_NEW", "PREF_SHOPPING_LIST_FLOATING_ADD_BUTTON", "PREF_MULTIPLE_BUTTON_SHOW_IN_TOOLBAR",
			"PREF_SCREEN_KEEP_ON", "PREF_SHOW_EDIT_SHOPPING_LISTS_BUTTON"};

	private final Context app = RuntimeEnvironment.getApplication();
	private ActivityController<ValraVo> controller;
	private ValraVo activity;

	@Before
	public void setUp() {
		prefs().edit().putBoolean("PREF_HELP_SHOWN", true).putBoolean("PREF_UPDATE_INFO_SHOWN", true).commit();
		ValraVo.sortingActive = false; // as in a new process; an earlier test may have left it on
	}

	@Test
	public void navigationIconOpensSettingsAndClosesLists() {
		start();
		// Opens the lists drawer first so the test can show the settings icon closing it.
		shadowOf(activity).clickMenuItem(R.id.action_show_shopping_lists);
		settle();
		ArrayList<View> found = new ArrayList<>();
		// The navigation icon has no id, so it is found as the toolbar view whose content
		// description is the settings text.
		activity.findViewById(R.id.activity_simple_shopping_list_toolbar).findViewsWithText(found,
				activity.getString(R.string.action_settings), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		found.get(0).performClick();
		settle();
		DrawerLayout drawers = activity.findViewById(R.id.drawerLayout);
		assertTrue(drawers.isDrawerOpen(GravityCompat.START));
		assertFalse(drawers.isDrawerOpen(GravityCompat.END));
	}

	@Test
	public void eachSwitchFlipsItsSettingAndKeepsItAfterRestart() {
		start();
		boolean[] flipped = new boolean[SWITCHES.length];
		for (int i = 0; i < SWITCHES.length; i++) {
			SwitchCompat toggle = activity.findViewById(SWITCHES[i]);
			// The expected new value is the opposite of what the switch shows, whatever its
			// default.
			flipped[i] = !toggle.isChecked();
			toggle.performClick();
			idle();
			// The default handed to getBoolean is the wrong value, so a preference that was never
			// written fails the check.
			assertEquals(KEYS[i], flipped[i], prefs().getBoolean(KEYS[i], !flipped[i]));
		}
		// the defaults of these are on: shown prices, the swipe delete and the floating add button
		assertFalse(flipped[1] || flipped[9] || flipped[12]);
		restart();
		for (int i = 0; i < SWITCHES.length; i++) {
			assertEquals(KEYS[i], flipped[i], ((SwitchCompat) activity.findViewById(SWITCHES[i])).isChecked());
		}
		// The restarted activity must apply the flipped settings itself: the window keeps the
		// screen on, the floating add button is gone, and the toolbar menu shows New while hiding
		// Edit lists.
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		assertEquals(View.GONE, activity.findViewById(R.id.activity_simple_shopping_list_floating_add).getVisibility());
		Menu menu = ((Toolbar) activity.findViewById(R.id.activity_simple_shopping_list_toolbar)).getMenu();
		assertTrue(menu.findItem(R.id.action_new).isVisible());
		assertFalse(menu.findItem(R.id.action_edit_lists).isVisible());
	}

	@Test
	public void acceptParentCategoriesIsStoredInTheList() {
		start();
		SwitchCompat toggle = activity.findViewById(R.id.activity_simple_shopping_list_toggle_accept_parent_categories);
		boolean before = toggle.isChecked();
		toggle.performClick();
		idle();
		// This switch is stored in the current list, not in a preference, so the list is loaded by
		// the id saved under CURRENT_SHOPPING_LIST_ID.
		String id = prefs().getString("CURRENT_SHOPPING_LIST_ID", null);
		assertEquals(!before, SettingsHelper.loadShoppingList(app, id).isAcceptParentCategories());
		restart();
		assertEquals(!before, ((SwitchCompat) activity.findViewById(
				R.id.activity_simple_shopping_list_toggle_accept_parent_categories)).isChecked());
	}

	@Test
	public void nameFirstChangesRowsAndSurvivesRestart() {
		seedCurrent(0);
		start();
		// Price 0 puts no bracketed price after the row, and by default amount and unit come
		// before the name.
		assertEquals("2 pk Milk", firstRow());
		activity.findViewById(R.id.activity_simple_shopping_list_toggle_name_first).performClick();
		idle();
		assertEquals("Milk, 2 pk", firstRow());
		restart();
		assertEquals("Milk, 2 pk", firstRow());
	}

	@Test
	public void pricesInListShowUntilSwitchedOff() {
		seedCurrent(1.5f);
		start();
		// The row shows 1.50 each and 2 × 1.50 = 3.00 until the switch turns prices off.
		assertEquals("2 pk Milk [1.50/3.00]", firstRow());
		activity.findViewById(R.id.activity_simple_shopping_list_toggle_show_prices_in_list).performClick();
		idle();
		assertEquals("2 pk Milk", firstRow());
		// With prices hidden, the switch that places them on the right has nothing to place and is
		// hidden too.
		assertEquals(View.GONE,
				activity.findViewById(R.id.activity_simple_shopping_list_toggle_show_prices_in_list_right).getVisibility());
	}

	@Test
	public void doubleClickOptionsExcludeEachOther() {
		start();
		SwitchCompat increment = activity.findViewById(R.id.activity_simple_shopping_list_toggle_double_click_increment);
		assertTrue(increment.isChecked());
		activity.findViewById(R.id.activity_simple_shopping_list_toggle_double_click_pick).performClick();
		idle();
		// Defaults opposite to the expected values make a missing key fail: turning pick on must
		// store pick true and increment false, and untick the increment switch.
		assertTrue(prefs().getBoolean("PREF_PICK_DOUBLE_CLICK_ENABLED", false));
		assertFalse(prefs().getBoolean("PREF_INCREMENT_DOUBLE_CLICK_ENABLED", true));
		assertFalse(increment.isChecked());
		// Turning increment back on must clear pick again and untick its switch.
		increment.performClick();
		idle();
		assertFalse(prefs().getBoolean("PREF_PICK_DOUBLE_CLICK_ENABLED", true));
		assertFalse(((SwitchCompat) activity.findViewById(
				R.id.activity_simple_shopping_list_toggle_double_click_pick)).isChecked());
	}

	@Test
	public void swipeSettingsOffLocksDrawerAndExplains() {
		start();
		// Opens the settings drawer, so the switch is flipped while that drawer is in use.
		shadowOf(activity).clickMenuItem(R.id.action_settings);
		idle();
		activity.findViewById(R.id.activity_simple_shopping_list_toggle_swipe_settings_enabled).performClick();
		idle();
		DrawerLayout drawers = activity.findViewById(R.id.drawerLayout);
		// Switching swipe off locks the start drawer closed and shows the help text that explains
		// why.
		assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawers.getDrawerLockMode(GravityCompat.START));
		assertEquals(activity.getString(R.string.help_context_swipe_settings),
				((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.help_text)).getText().toString());
		restart();
		drawers = activity.findViewById(R.id.drawerLayout);
		// The lock comes back from the stored setting after restart.
		assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawers.getDrawerLockMode(GravityCompat.START));
	}

	@Test
	public void selectDesignStoresDarkAndRestartsDark() {
		start();
		TextView label = activity.findViewById(R.id.activity_simple_shopping_list_selection_design);
		assertEquals("Design: System default", label.getText().toString());
		label.performClick();
		idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Item 1 of the design dialog is the dark design; choosing it stores dark and closes the
		// dialog.
		dialog.getListView().performItemClick(null, 1, 1);
		idle();
		assertEquals("dark", prefs().getString("PREF_DESIGN", null));
		assertFalse(dialog.isShowing());
		restart();
		assertEquals("Design: Dark", ((TextView) activity.findViewById(
				R.id.activity_simple_shopping_list_selection_design)).getText().toString());
		// SettingsHelper.darkMode is static, so the check reads the flag the restarted activity
		// set.
		assertTrue(SettingsHelper.darkMode);
	}

	private SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(app);
	}

	/** Stores the current list with "2 pk Milk" at the given price, as a former run would have left it. */
	private void seedCurrent(float price) {
		ShoppingList list = new ShoppingList("Weekly", 2, true, false, 0);
		list.getItems().add(new ListItem(0, 2, "Milk", new NodeData("Food"), price, "pk", Integer.MAX_VALUE, false, 0, ""));
		SettingsHelper.saveShoppingList(app, list);
		SettingsHelper.setCurrentShoppingList(app, list);
	}

	private void start() {
		controller = Robolectric.buildActivity(ValraVo.class).setup();
		activity = controller.get();
		idle();
	}

	/** Ends the activity and starts it again as in a new process, where the static name-first flag is unset. */
	private void restart() {
		controller.pause().stop().destroy();
		SettingsHelper.nameFirst = false;
		start();
	}

	/** Lets the drawers slide to their end; their movement runs while the screen is drawn. */
	private void settle() {
		Canvas canvas = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
		// Fifty rounds of 20 ms looper time, each followed by a draw, give the drawers one second
		// of frames to finish sliding.
		for (int i = 0; i < 50; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			// A 1 × 1 bitmap is enough, since drawing the decor view is what runs the views'
			// scroll computation.
			activity.getWindow().getDecorView().draw(canvas);
		}
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String firstRow() {
		RecyclerView items = activity.findViewById(R.id.activity_simple_shopping_list);
		// getChildAt(0) is the first attached child, which is row 0 while the list sits at its
		// top.
		return ((TextView) items.getChildAt(0).findViewById(R.id.row_item_label)).getText().toString();
	}
}
