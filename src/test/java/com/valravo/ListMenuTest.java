/*
 * Each test stores one list through SettingsHelper, makes it current and starts the activity on
 * it. It then drives toolbar menu items, the category spinner or drag gestures, and checks the
 * rows the adapter holds, the price label, any tips dialog and the list reloaded from storage. The
 * helpers share the controller, activity and list fields, so start must run before any of them.
 * Restart destroys the running activity first, so the new one sees only what was persisted.
 */
package com.valravo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valravo.listitem.CategoryNode;
import com.valravo.listitem.ListItem;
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
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * The options menu and toolbar of the main list: bulk actions (J15), manual sort mode (J16), sort
 * once and the lists' view modes (J17), and the category filter (J3).
 */
@RunWith(RobolectricTestRunner.class)
public class ListMenuTest {
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Set by start; stored() reloads the list by this list's id, so it must be set before stored()
	 * is called.
	 */
	private ShoppingList list;
	private ActivityController<ValraVo> controller;
	private ValraVo activity;

	@Before
	public void skipHelp() {
		// Marking help and update info as shown keeps those dialogs from opening at start, so
		// hint() sees only dialogs opened by the tested action; commit writes synchronously,
		// before the activity reads the preferences.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("PREF_HELP_SHOWN", true)
				.putBoolean("PREF_UPDATE_INFO_SHOWN", true).commit();
	}

	/**
	 * Stores a list with the given view mode and rows "name category price" ("*" before the name
	 * picks the row) as the current one, and starts the app on it.
	 */
	private void start(int viewMode, String... rows) {
		// The second argument is the view mode the tests vary: by viewModesOrderTheRows, 0 keeps
		// the stored order, 1 sorts alphabetically and 2 groups by category.
		list = new ShoppingList("Week", viewMode, false, false, 0);
		CategoryNode root = SettingsHelper.loadCategories(context);
		for (String row : rows) {
			// Fields are split on single spaces, so a name or category can't hold a space, and
			// f[2] must parse as a float or the test throws.
			String[] f = row.split(" ");
			CategoryNode category = root;
			// A category name that matches no top-level child leaves the item under the root's
			// data.
			for (CategoryNode child : root.getChildren())
				if (child.getData().toString().equals(f[1]))
					category = child;
			// The first argument takes the count of items already added, so the rows get 0, 1, 2
			// in the given order.
			ListItem item = new ListItem(list.getItems().size(), 1, f[0].replace("*", ""), category.getData(),
					Float.parseFloat(f[2]), "", Integer.MAX_VALUE, false, Color.BLACK, "");
			// For example, "*Bread Food 2" gives a picked Bread with price 2 in Food.
			if (f[0].startsWith("*"))
				item.toggleChecked();
			list.getItems().add(item);
		}
		// The list is saved and made current before restart, because the activity loads the
		// current list during setup.
		SettingsHelper.saveShoppingList(context, list);
		SettingsHelper.setCurrentListId(context, list.getListId());
		restart();
	}

	/** Leaves the running app, if any, and starts it anew. */
	private void restart() {
		// The old activity runs through pause, stop and destroy before a new one is built on the
		// same storage.
		if (controller != null)
			controller.pause().stop().destroy();
		controller = Robolectric.buildActivity(ValraVo.class).setup();
		activity = controller.get();
		// Running 100 ms of main-looper work lets posted adapter and menu updates land before the
		// assertions.
		idle(100);
	}

	private static void idle(long ms) {
		ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
	}

	private MenuItem menu(int id) {
		return ((Toolbar) activity.findViewById(R.id.activity_simple_shopping_list_toolbar)).getMenu().findItem(id);
	}

	private void select(int id) {
		((Toolbar) activity.findViewById(R.id.activity_simple_shopping_list_toolbar)).getMenu().performIdentifierAction(id, 0);
		// Waits for the action's posted results, such as the list refresh and any dialog.
		idle(100);
	}

	private RecyclerView rows() {
		return activity.findViewById(R.id.activity_simple_shopping_list);
	}

	/** The names of the shown rows, in their order. */
	private String shown() {
		StringBuilder names = new StringBuilder();
		// Reads from the adapter rather than from laid-out views, so rows outside the visible area
		// still count.
		ItemListAdapter<?> adapter = (ItemListAdapter<?>) rows().getAdapter();
		for (int i = 0; i < adapter.getItemCount(); i++)
			names.append(i == 0 ? "" : " ").append(((ListItem) adapter.getItem(i)).getName());
		return names.toString();
	}

	private String price() {
		return ((TextView) activity.findViewById(R.id.activity_simple_shopping_list_label_price)).getText().toString();
	}

	private ShoppingList stored() {
		return SettingsHelper.loadShoppingList(context, list.getListId());
	}

	private String hint() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Returns null when no dialog was ever shown or the latest one is dismissed; otherwise
		// returns the text of its tips view.
		return dialog == null || !dialog.isShowing() ? null
				: ((TextView) dialog.findViewById(R.id.dialog_tips_text)).getText().toString();
	}

	/**
	 * Holds the handle of the row at from and moves it down in quarter rows to half a row past the
	 * row at to. Not up past the list's top: the helper's auto-scroll there reposts frames forever.
	 */
	private void drag(int from, int to) {
		RecyclerView rows = rows();
		View row = rows.findViewHolderForAdapterPosition(from).itemView;
		View handle = row.findViewById(R.id.row_item_sort);
		assertEquals(View.VISIBLE, handle.getVisibility());
		// Touch coordinates are those of the RecyclerView: the centre of the handle across, and
		// the centre of the row down.
		float x = handle.getLeft() + handle.getWidth() / 2f;
		float y = row.getTop() + row.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		rows.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		// The finger moves in quarter-row steps, with two steps beyond the target; from 0 to 4
		// this is 18 moves, ending 4.5 rows below the start, and 20 ms between moves lets the drag
		// helper see time pass.
		for (int i = 1; i <= (to - from) * 4 + 2; i++) {
			idle(20);
			rows.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x,
					y + row.getHeight() * i / 4f, 0));
		}
		// Lifts at the same point as the last move: (4 - 0 + 0.5) rows below the start for a drag
		// from 0 to 4.
		rows.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x,
				y + row.getHeight() * (to - from + 0.5f), 0));
		// A full second lets the drop animation and the save of the new order finish.
		idle(1000);
	}

	@Test
	public void removePickedThenUndo() {
		start(0, "Milk Food 1", "*Bread Food 2", "*Soap Household 3");
		assertTrue(menu(R.id.action_items_picked).isEnabled());
		// Undo starts disabled because nothing has been removed yet.
		assertFalse(menu(R.id.action_remove_undo).isEnabled());
		select(R.id.action_items_picked_remove);
		assertEquals("Milk", shown());
		// Checks storage as well as the view, so the removal is persisted and not just hidden.
		assertEquals(1, stored().getItems().size());
		assertTrue(menu(R.id.action_remove_undo).isEnabled());
		select(R.id.action_remove_undo);
		assertEquals("Milk Bread Soap", shown());
		assertEquals(3, stored().getItems().size());
		assertFalse(menu(R.id.action_remove_undo).isEnabled());
	}

	@Test
	public void unpickAllThenRemoveAllAndUndo() {
		start(0, "Milk Food 1", "*Bread Food 2", "*Soap Household 3");
		select(R.id.action_items_picked_unpick);
		// Unpicking Bread and Soap leaves 0.00 picked, while the total stays 1 + 2 + 3 = 6.00.
		assertEquals("Picked: 0.00 / Total: 6.00", price());
		assertEquals(0, stored().countCompleted());
		select(R.id.action_remove_all);
		assertEquals("", shown());
		assertEquals(0, stored().getItems().size());
		// With no rows, the sort entry is hidden, and removing everything opens a tips dialog.
		assertFalse(menu(R.id.action_sort).isVisible());
		assertEquals(context.getString(R.string.dialog_dont_ask_again_remove_items), hint());
		select(R.id.action_remove_undo);
		assertEquals("Milk Bread Soap", shown());
	}

	@Test
	public void sortAlphabeticallyOnceKeepsListMode() {
		start(0, "Milk Food 1", "Apples Food 2", "Soap Household 3", "Bread Food 2");
		select(R.id.action_sort_alphabetically);
		assertEquals("Apples Bread Milk Soap", shown());
		// Sorting once in list mode asks nothing; the restart then proves that the new order was
		// stored and that view mode 0 stayed.
		assertNull(hint());
		restart();
		assertEquals("Apples Bread Milk Soap", shown());
		assertEquals(0, stored().getViewMode());
	}

	@Test
	public void sortByCategoryInAlphabeticalListAsksToChangeMode() {
		start(1, "Soap Household 3", "Milk Food 1", "Apples Food 2", "Bread Household 1");
		select(R.id.action_sort_category);
		// Food rows (Apples, Milk) come before Household rows (Bread, Soap), and the hint asks
		// about the list named in {0}.
		assertEquals("Apples Milk Bread Soap", shown());
		assertEquals(context.getString(R.string.dialog_dont_ask_again_sort_alphabetically).replace("{0}", "Week"), hint());
		// The positive button opens the list's edit dialog prefilled with its name; the mode stays
		// 1 because nothing is saved yet.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(100);
		assertEquals("Week", ((TextView) ShadowAlertDialog.getLatestAlertDialog()
				.findViewById(R.id.dialog_edit_shopping_list_name_input)).getText().toString());
		assertEquals(1, stored().getViewMode());
	}

	@Test
	public void viewModesOrderTheRows() {
		String[] rows = {"Soap Household 3", "Milk Food 1", "Apples Food 2", "Bread Household 1"};
		start(2, rows);
		// Mode 2 groups Food before Household.
		assertEquals("Apples Milk Bread Soap", shown());
		// Choosing the first category shows a non-category list in its own order; each return to
		// the app applies the list's mode.
		start(1, rows);
		// Pausing and resuming returns to the app, which applies mode 1: alphabetical.
		controller.pause().resume();
		assertEquals("Apples Bread Milk Soap", shown());
		start(0, rows);
		// Mode 0 shows the rows in their stored order.
		assertEquals("Soap Milk Apples Bread", shown());
	}

	@Test
	public void dragInCategoryListKeepsOrderAfterRestart() {
		start(2, "A Food 1", "B Food 1", "C Food 1", "D Food 1", "E Food 1");
		select(R.id.action_sort_manually);
		assertTrue(menu(R.id.action_sort_stop).isVisible());
		// Dragging the first of five rows past the fifth moves A to the end.
		drag(0, 4);
		assertEquals("B C D E A", shown());
		select(R.id.action_sort_stop);
		assertFalse(menu(R.id.action_sort_stop).isVisible());
		assertEquals("B C D E A", shown());
		// Stopping manual sort in a category list shows a tips hint about the sort.
		assertEquals(context.getString(R.string.dialog_dont_ask_again_sort_category).replace("{0}", "Week"), hint());
		// A second drop lands between rows that have positions now.
		select(R.id.action_sort_manually);
		// B, now first, is dragged past D, giving C D B E A.
		drag(0, 2);
		select(R.id.action_sort_stop);
		assertEquals("C D B E A", shown());
		restart();
		assertEquals("C D B E A", shown());
	}

	@Test
	public void dragInManualListShowsAllRowsAndKeepsOrder() {
		start(0, "A Food 1", "B Household 1", "C Food 1");
		Spinner spinner = activity.findViewById(R.id.activity_simple_shopping_list_toolbar_selection_category);
		spinner.setSelection(1);
		idle(100);
		// Position 1 of the spinner filters to Food, so only A and C show.
		assertEquals("A C", shown());
		select(R.id.action_sort_manually);
		// Manual sort resets the filter to the first entry and locks the spinner, so every row can
		// be dragged.
		assertEquals(0, spinner.getSelectedItemPosition());
		assertFalse(spinner.isEnabled());
		drag(0, 2);
		select(R.id.action_sort_stop);
		assertTrue(spinner.isEnabled());
		// A is dragged past C among all three rows; in a mode 0 list, stopping asks nothing.
		assertEquals("B C A", shown());
		assertNull(hint());
		restart();
		assertEquals("B C A", shown());
	}

	@Test
	public void categoryFilterShowsOneCategoryAndIsKept() {
		start(0, "Milk Food 1.5", "Soap Household 2", "Apples Food 1");
		Spinner spinner = activity.findViewById(R.id.activity_simple_shopping_list_toolbar_selection_category);
		// The spinner holds three entries: its first entry and the two categories used.
		assertEquals(3, spinner.getCount());
		spinner.setSelection(1);
		idle(100);
		assertEquals("Milk Apples", shown());
		// The total counts only the shown rows: 1.5 + 1 = 2.50.
		assertEquals("Picked: 0.00 / Total: 2.50", price());
		restart();
		spinner = activity.findViewById(R.id.activity_simple_shopping_list_toolbar_selection_category);
		// The chosen filter survives a restart.
		assertEquals(1, spinner.getSelectedItemPosition());
		assertEquals("Milk Apples", shown());
	}
}
