/*
 * Drives ValraVo and its item form ActivityEntryAdd under Robolectric, then checks stored
 * preferences, data files and the rows the RecyclerView shows. Most tests call start, which marks
 * help and update info as seen, builds ValraVo through the shared controller field and idles the
 * main looper. form then builds ActivityEntryAdd from the intent ValraVo queued for a result.
 * close or back hands the form's result code and intent back to ValraVo. The two activities never
 * call each other, so every change to the list must pass through request, form and result in that
 * order. An idle must follow each hand-off so posted work has run before rows are read.
 */
package com.valravo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valravo.listitem.CategoryNode;
import com.valravo.listitem.ListItem;
import com.valravo.settings.SettingsHelper;
import com.valravo.settings.ShoppingList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Start on a fresh install, the item form (add, edit, delete), the add-several dialog and the
 * intent extras of ValraVo (jobs J1, J4, J5, J6, J9, J10, J11).
 */
@RunWith(RobolectricTestRunner.class)
public class StartAndItemFormTest {

	/**
	 * The application context and its default SharedPreferences are the same store ValraVo reads,
	 * so values written here are seen by the app, and values the app writes can be asserted here.
	 */
	private final Context context = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
	/**
	 * Replaced by every start call; intentExtras needs it to deliver a new intent to the running
	 * activity instead of building a fresh one.
	 */
	private ActivityController<ValraVo> controller;

	@Test
	public void freshStartCreatesDefaultListAndCategories() {
		// Built without start, so PREF_HELP_SHOWN is unset and the first-start path runs,
		// including the help dialog checked at the end.
		ValraVo v = Robolectric.buildActivity(ValraVo.class).setup().get();
		idle();
		// On a fresh install the lists-order preference holds only the one id, so it must equal
		// the current list id, and that id names the list file under shoppingLists.
		String id = prefs.getString(context.getString(R.string.PREF_SHOPPING_LISTS_ORDER), null);
		assertEquals(id, prefs.getString(context.getString(R.string.CURRENT_SHOPPING_LIST_ID), null));
		assertTrue(new File(context.getFilesDir(), "shoppingLists/" + id + ".dat").isFile());
		assertTrue(new File(context.getFilesDir(), "categoriesList.dat").isFile());
		List<String> names = new ArrayList<>();
		// collectNodes flattens the category tree into the passed list, so the names are found at
		// any depth; each is compared by its data's toString.
		for (CategoryNode node : SettingsHelper.loadCategories(context).collectNodes(new ArrayList<>())) {
			names.add(node.getData().toString());
		}
		assertTrue(names.toString(), names.contains("Food") && names.contains("Household"));
		assertEquals("Shopping list", v.getSupportActionBar().getTitle().toString());
		assertTrue(ShadowDialog.getLatestDialog().isShowing()); // the help tour
	}

	@Test
	public void startAfterUpdatePastVersion255MigratesOldPreferences() {
		// The installed package reports version code 256 while the stored PREF_CURRENT_VERSION is
		// 30, so this start is an update across the 255 boundary.
		shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).setLongVersionCode(256);
		// commit, not apply, so the old values are written before the activity reads them.
		prefs.edit().putInt(context.getString(R.string.PREF_CURRENT_VERSION), 30).putBoolean("PREF_CATEGORY_ACCEPT_PARENT", false).commit();
		Robolectric.buildActivity(ValraVo.class).setup();
		assertEquals(256, prefs.getInt(context.getString(R.string.PREF_CURRENT_VERSION), 0));
		// After migration the stored version equals the package's 256 and the old key is gone.
		assertFalse(prefs.contains("PREF_CATEGORY_ACCEPT_PARENT"));
	}

	@Test
	public void addItemShowsRowAndBecomesSuggestion() {
		ValraVo v = start(null);
		v.addNewItem(v.findViewById(R.id.activity_simple_shopping_list_floating_add));
		ActivityEntryAdd f = form(v);
		View save = f.findViewById(R.id.buttons_default_save);
		// An empty form cannot be saved.
		assertFalse(save.isEnabled());
		// Delete is hidden for a new item; deleteFromFormGoesThroughUndoRow shows it visible when
		// an existing item is opened.
		assertEquals(View.GONE, f.findViewById(R.id.buttons_default_delete).getVisibility());
		type(f, R.id.activity_entry_add_input_amount, "2");
		// An amount alone keeps save disabled; only the name below enables it.
		assertFalse(save.isEnabled()); // still no name
		type(f, R.id.activity_entry_add_input_item, "Milk");
		assertTrue(save.isEnabled());
		type(f, R.id.activity_entry_add_input_note, "low fat");
		close(v, f, R.id.buttons_default_save);
		// The row label joins amount, unit and name, so amount 2 and name Milk read "2 pcs Milk";
		// the note goes to a separate view.
		assertEquals("[2 pcs Milk]", rows(v).toString());
		assertEquals("low fat", text(recycler(v).getChildAt(0), R.id.row_item_note));
		// Without prices the price bar is hidden, and the add button stays at the bottom, clear of the menu.
		assertEquals(View.GONE, v.findViewById(R.id.activity_simple_shopping_list_label_price).getVisibility());
		View fab = v.findViewById(R.id.activity_simple_shopping_list_floating_add);
		// The button's top must lie in the lower half of its parent; for a parent 1000 px tall,
		// top must exceed 500.
		assertTrue(fab.getTop() > ((View) fab.getParent()).getHeight() / 2);
		// Saving also stores the name among the suggestions that loadShoppingItems reads.
		assertEquals("Milk", SettingsHelper.loadShoppingItems(context).get(0).getName());
	}

	@Test
	public void longPressEditsItem() throws Exception {
		ValraVo v = start(null);
		add(v, "Milk", "2");
		View row = recycler(v).getChildAt(0);
		// The current uptime is used as both down time and event time, so the press starts now by
		// the app's clock.
		long t = SystemClock.uptimeMillis();
		row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		// Runs looper work for 200 ms of clock time before the real-time wait below begins.
		ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
		// Polls up to 200 times at 50 ms each, about ten seconds, until ValraVo has queued the
		// form request; peek leaves that request for form to take.
		for (int i = 0; i < 200 && shadowOf(v).peekNextStartedActivityForResult() == null; i++) {
			Thread.sleep(50); // the long press is timed by a thread of the app
			idle();
		}
		ActivityEntryAdd f = form(v);
		assertEquals("Milk", text(f, R.id.activity_entry_add_input_item));
		type(f, R.id.activity_entry_add_input_amount, "3");
		close(v, f, R.id.buttons_default_save);
		assertEquals("[3 pcs Milk]", rows(v).toString());
	}

	@Test
	public void deleteFromFormGoesThroughUndoRow() {
		ValraVo v = start(null);
		add(v, "Milk", "2");
		add(v, "Bread", "1");
		// Milk is second (listOrder 1) in the category mode of the default list.
		v = start(new Intent().putExtra("extraPositionShoppingItem", 1));
		// Gives ValraVo 100 ms of looper time to act on the position extra and queue the form
		// before form reads the request.
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		ActivityEntryAdd f = form(v);
		assertEquals("Milk", text(f, R.id.activity_entry_add_input_item));
		assertEquals(View.VISIBLE, f.findViewById(R.id.buttons_default_delete).getVisibility());
		// Deleting from the form first replaces the row with a "Deleted" undo row, so Bread stays
		// and the list still has two rows.
		close(v, f, R.id.buttons_default_delete);
		assertEquals("[1 pcs Bread, Deleted]", rows(v).toString());
		// Three seconds of looper time let the undo row expire; only then is Milk gone from the
		// screen and from the stored list.
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		assertEquals("[1 pcs Bread]", rows(v).toString());
		String id = prefs.getString(context.getString(R.string.CURRENT_SHOPPING_LIST_ID), null);
		assertEquals(1, SettingsHelper.loadShoppingList(context, id).getItems().size());
	}

	@Test
	public void addSeveralAndSaveAsDefault() {
		ValraVo v = start(null);
		// The flag under PREF_DONT_ASK_AGAIN with suffix _8 is committed before any menu action
		// runs.
		prefs.edit().putBoolean(context.getString(R.string.PREF_DONT_ASK_AGAIN) + "_8", true).commit();
		add(v, "Milk", "1");
		add(v, "Bread", "1");
		add(v, "Eggs", "1");
		// All three items are still on the list, so the add-several dialog has nothing to offer
		// and shows only the "none" message.
		v.onOptionsItemSelected(new RoboMenuItem(R.id.action_new_multiple));
		assertEquals(context.getString(R.string.dialog_entry_add_multiple_items_none),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// Emptying the list makes Milk, Bread and Eggs available to pick.
		v.onOptionsItemSelected(new RoboMenuItem(R.id.action_remove_all));
		idle();
		v.onOptionsItemSelected(new RoboMenuItem(R.id.action_new_multiple));
		idle();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		ListView selection = d.findViewById(R.id.dialog_entry_add_multiple_selection);
		check(selection, "Milk");
		check(selection, "Eggs");
		((CheckBox) d.findViewById(R.id.dialog_entry_add_multiple_save_default)).setChecked(true);
		d.findViewById(R.id.dialog_entry_add_multiple_ok).performClick();
		idle();
		// Only the two picked items are added; Bread is not.
		assertEquals("[1 pcs Eggs, 1 pcs Milk]", rows(v).toString());
		v.onOptionsItemSelected(new RoboMenuItem(R.id.action_remove_all));
		v.onOptionsItemSelected(new RoboMenuItem(R.id.action_new_multiple));
		idle();
		selection = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dialog_entry_add_multiple_selection);
		// Collects the text of every checked row, each followed by ';'; the row text carries the
		// list name in parentheses.
		StringBuilder checked = new StringBuilder();
		for (int i = 0; i < selection.getChildCount(); i++) {
			View row = selection.getChildAt(i);
			if (((CheckBox) row.findViewById(R.id.dialog_entry_add_multiple_row_selection)).isChecked()) {
				checked.append(text(row, R.id.dialog_entry_add_multiple_row_text)).append(';');
			}
		}
		assertEquals("Eggs (Shopping list);Milk (Shopping list);", checked.toString());
	}

	@Test
	public void intentExtras() {
		ValraVo v = start(new Intent().putExtra("extraQuickAdd", true));
		// The quick-add extra makes ValraVo ask for the item form right away; request asserts code
		// 2 and the target class.
		request(v);
		String first = prefs.getString(context.getString(R.string.CURRENT_SHOPPING_LIST_ID), null);
		ShoppingList party = new ShoppingList("Party", 2, true, false, 0);
		SettingsHelper.saveShoppingList(context, party);
		// The order preference lists ids separated by ';', with Party placed after the first list.
		SettingsHelper.setShoppingListsOrder(context, first + ";" + party.getListId());
		// newIntent reaches the activity held by controller, so the title changes without a
		// restart.
		controller.newIntent(new Intent().putExtra("extraIdShoppingList", party.getListId()));
		idle();
		assertEquals("Party", v.getSupportActionBar().getTitle().toString());
		// A fresh start with the first id switches back and also stores that id as the current
		// list.
		v = start(new Intent().putExtra("extraIdShoppingList", first));
		assertEquals("Shopping list", v.getSupportActionBar().getTitle().toString());
		assertEquals(first, prefs.getString(context.getString(R.string.CURRENT_SHOPPING_LIST_ID), null));
	}

	@Test
	public void amountRequiredUnlessListAllowsEmpty() {
		// Weekly is built with false as its third argument, where Party uses true; in this list an
		// empty amount keeps save disabled, while "0" is accepted and shows as "1 pcs".
		ShoppingList weekly = new ShoppingList("Weekly", 2, false, false, 0);
		SettingsHelper.saveShoppingList(context, weekly);
		ValraVo v = start(new Intent().putExtra("extraIdShoppingList", weekly.getListId()));
		// addNewItem also works with a null view.
		v.addNewItem(null);
		ActivityEntryAdd f = form(v);
		type(f, R.id.activity_entry_add_input_item, "Milk");
		type(f, R.id.activity_entry_add_input_amount, "");
		assertFalse(f.findViewById(R.id.buttons_default_save).isEnabled());
		type(f, R.id.activity_entry_add_input_amount, "0");
		close(v, f, R.id.buttons_default_save);
		assertEquals("[1 pcs Milk]", rows(v).toString());
	}

	@Test
	public void autoAddReopensFormUnlessSaveIsLongPressed() {
		ValraVo v = start(null);
		// With auto-add on, saving Milk makes ValraVo ask for another form at once, which form
		// below takes.
		prefs.edit().putBoolean(context.getString(R.string.PREF_AUTO_ADD_NEW), true).commit();
		add(v, "Milk", "1");
		ActivityEntryAdd f = form(v);
		type(f, R.id.activity_entry_add_input_item, "Bread");
		// A long press on save saves without asking for a further form, so after back nothing is
		// queued.
		f.findViewById(R.id.buttons_default_save).performLongClick();
		back(v, f);
		assertNull(shadowOf(v).peekNextStartedActivityForResult());
		assertEquals("[Bread, 1 pcs Milk]", rows(v).toString()); // the default list allows no amount
	}

	@Test
	public void numericInputIsCleaned() {
		ValraVo v = start(null);
		v.addNewItem(null);
		ActivityEntryAdd f = form(v);
		// Each pair holds typed text and the cleaned result: comma becomes a dot, only the first
		// separator stays (1.2,3 gives 1.23), three decimals at most (1.23456 gives 1.234), and a
		// minus only in front (-1-2 gives -12).
		String[][] cases = {{"1,5", "1.5"}, {"1.2,3", "1.23"}, {"1.23456", "1.234"}, {"-1-2", "-12"}};
		for (String[] c : cases) {
			type(f, R.id.activity_entry_add_input_amount, c[0]);
			// The typed text is the assertion message, so a failure names the case.
			assertEquals(c[0], c[1], text(f, R.id.activity_entry_add_input_amount));
		}
	}

	@Test
	public void addingSameItemAgainReplacesIt() {
		ValraVo v = start(null);
		add(v, "Milk", "2");
		add(v, "Bread", "1");
		// The second Milk replaces the first instead of adding a row, and the suggestions keep two
		// names, not three.
		add(v, "Milk", "3");
		assertEquals("[1 pcs Bread, 3 pcs Milk]", rows(v).toString());
		List<ListItem> suggestions = SettingsHelper.loadShoppingItems(context);
		assertEquals(2, suggestions.size());
	}

	/**
	 * Runs every task due now on the main looper without moving the clock.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Starts ValraVo with the first-start help already seen. */
	private ValraVo start(Intent intent) {
		// Both flags keep the help tour and the update notice from opening over the list; commit
		// writes them before the activity starts.
		prefs.edit().putBoolean(context.getString(R.string.PREF_HELP_SHOWN), true)
				.putBoolean(context.getString(R.string.PREF_UPDATE_INFO_SHOWN), true).commit();
		// A null intent gives a plain start.
		controller = Robolectric.buildActivity(ValraVo.class, intent);
		ValraVo v = controller.setup().get();
		idle();
		return v;
	}

	/** The item form ValraVo asked for (request code 2). */
	private static Intent request(ValraVo v) {
		// peek leaves the request queued; back later removes it with
		// getNextStartedActivityForResult, so each request is used once.
		IntentForResult request = shadowOf(v).peekNextStartedActivityForResult();
		assertNotNull(request);
		assertEquals(2, request.requestCode);
		assertEquals(ActivityEntryAdd.class.getName(), request.intent.getComponent().getClassName());
		return request.intent;
	}

	private static ActivityEntryAdd form(ValraVo v) {
		// Building the form from ValraVo's own intent gives it the same extras, such as the item
		// to edit.
		ActivityEntryAdd f = Robolectric.buildActivity(ActivityEntryAdd.class, request(v)).setup().get();
		idle();
		return f;
	}

	/** Clicks a button of the form and hands its result back to ValraVo. */
	private static void close(ValraVo v, ActivityEntryAdd f, int button) {
		f.findViewById(button).performClick();
		back(v, f);
	}

	private static void back(ValraVo v, ActivityEntryAdd f) {
		// The clicked button must have finished the form, or there is no result to return.
		assertTrue(f.isFinishing());
		// Taking the request off the queue is what lets autoAddReopensFormUnlessSaveIsLongPressed
		// find it empty afterwards.
		IntentForResult request = shadowOf(v).getNextStartedActivityForResult();
		// Passes the form's result code and intent to ValraVo under the original request, as the
		// system would.
		shadowOf(v).receiveResult(request.intent, shadowOf(f).getResultCode(), shadowOf(f).getResultIntent());
		idle();
	}

	private static void add(ValraVo v, String name, String amount) {
		v.addNewItem(null);
		ActivityEntryAdd f = form(v);
		type(f, R.id.activity_entry_add_input_item, name);
		type(f, R.id.activity_entry_add_input_amount, amount);
		close(v, f, R.id.buttons_default_save);
	}

	private static void type(ActivityEntryAdd f, int id, String text) {
		((EditText) f.findViewById(id)).setText(text);
	}

	private static String text(ActivityEntryAdd f, int id) {
		// Searches the form's decor view through the View overload below.
		return text(f.getWindow().getDecorView(), id);
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private static RecyclerView recycler(ValraVo v) {
		return v.findViewById(R.id.activity_simple_shopping_list);
	}

	/** The row texts the list shows. */
	private static List<String> rows(ValraVo v) {
		RecyclerView recycler = recycler(v);
		List<String> rows = new ArrayList<>();
		// Only attached child views are read, so rows scrolled out of view are not included.
		for (int i = 0; i < recycler.getChildCount(); i++) {
			rows.add(text(recycler.getChildAt(i), R.id.row_item_label));
		}
		return rows;
	}

	/** Taps the row of the add-several dialog that shows the given name. */
	private static void check(ListView selection, String name) {
		for (int i = 0; i < selection.getChildCount(); i++) {
			// startsWith is used because the row text may carry more after the name, such as the
			// list name in parentheses.
			if (text(selection.getChildAt(i), R.id.dialog_entry_add_multiple_row_text).startsWith(name)) {
				// The index serves as both position and id.
				selection.performItemClick(selection.getChildAt(i), i, i);
				return;
			}
		}
		// Fails when no row of the dialog shows the name.
		throw new AssertionError(name + " not offered");
	}
}
