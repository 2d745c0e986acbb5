/*
 * Tests of the drawer that lists every shopping list. Each test may seed list files and
 * preferences before start, launches the activity, then drives the drawer through menu clicks, its
 * add popup, edit and tips dialogs and raw touch events sent to its RecyclerView. Results are
 * checked in the toolbar title, the drawer's rows, the current-list and order preferences and the
 * list files on disk. The main looper only moves when a helper runs it, and the drawer slide only
 * advances while the window is drawn, so opening checks go through settle.
 */
package com.valravo;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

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

import java.io.File;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The lists drawer (J18-J23): switch, add, copy, edit, delete with undo and reorder lists. */
@RunWith(RobolectricTestRunner.class)
public class ListsDrawerTest {
	private final Context app = RuntimeEnvironment.getApplication();
	private ActivityController<ValraVo> controller;
	private ValraVo activity;

	@Before
	public void setUp() {
		// Marking help and update info as shown keeps those dialogs away, so ShadowAlertDialog's
		// latest dialog is the one a test opens.
		prefs().edit().putBoolean("PREF_HELP_SHOWN", true).putBoolean("PREF_UPDATE_INFO_SHOWN", true).commit();
		ValraVo.sortingActive = false; // as in a new process; an earlier test may have left it on
	}

	@Test
	public void tapOnRowSwitchesList() {
		ShoppingList weekly = seed("Weekly");
		start();
		shadowOf(activity).clickMenuItem(R.id.action_show_shopping_lists);
		settle();
		DrawerLayout drawers = activity.findViewById(R.id.drawerLayout);
		// The drawer counts as open only after settle has let it slide to its end.
		assertTrue(drawers.isDrawerOpen(GravityCompat.END));
		// The label adds the list's counts: 0/1 for the one unpicked seeded item.
		assertEquals("Weekly (0/1)", label(row("Weekly")).getText().toString());
		row("Weekly").performClick();
		settle();
		assertEquals("Weekly", activity.getSupportActionBar().getTitle().toString());
		assertEquals(weekly.getListId(), prefs().getString("CURRENT_SHOPPING_LIST_ID", null));
		assertFalse(drawers.isDrawerOpen(GravityCompat.END));
	}

	@Test
	public void startWithCurrentListFileGoneOpensAnotherList() {
		ShoppingList weekly = seed("Weekly");
		ShoppingList party = seed("Party");
		// The order preference joins list ids with ";", and Party is made current.
		prefs().edit().putString("PREF_SHOPPING_LISTS_ORDER", weekly.getListId() + ";" + party.getListId())
				.putString("CURRENT_SHOPPING_LIST_ID", party.getListId()).commit();
		// With the current list's file gone, start falls back to Weekly and stores it as current.
		assertTrue(new File(app.getFilesDir(), "shoppingLists/" + party.getListId() + ".dat").delete());
		start();
		assertEquals("Weekly", activity.getSupportActionBar().getTitle().toString());
		assertEquals(weekly.getListId(), prefs().getString("CURRENT_SHOPPING_LIST_ID", null));
		assertTrue(SettingsHelper.getShoppingListsOrder(app).contains(weekly.getListId()));
	}

	@Test
	public void popupNewCreatesList() {
		start();
		AlertDialog dialog = popupChoice(1);
		View save = dialog.findViewById(R.id.buttons_default_save);
		// Save stays disabled until a name is typed.
		assertFalse(save.isEnabled());
		((EditText) dialog.findViewById(R.id.dialog_edit_shopping_list_name_input)).setText(" Party ");
		save.performClick();
		idle();
		String id = prefs().getString("CURRENT_SHOPPING_LIST_ID", null);
		// The padded name " Party " is stored trimmed.
		assertEquals("Party", SettingsHelper.loadShoppingList(app, id).toString());
		// A new list is appended at the end of the order.
		assertTrue(SettingsHelper.getShoppingListsOrder(app).endsWith(";" + id));
		assertEquals("Party", activity.getSupportActionBar().getTitle().toString());
		assertNotNull(row("Party"));
	}

	@Test
	public void popupCopyCopiesCurrentList() {
		ShoppingList weekly = seed("Weekly");
		prefs().edit().putString("CURRENT_SHOPPING_LIST_ID", weekly.getListId()).commit();
		start();
		AlertDialog dialog = popupChoice(0);
		View ok = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
		// OK stays disabled until a name is typed.
		assertFalse(ok.isEnabled());
		((EditText) dialog.findViewById(R.id.dialog_copy_shopping_list_name_input)).setText("Party");
		// The copy source defaults to the current list, compared by equals.
		assertEquals(weekly, ((Spinner) dialog.findViewById(R.id.dialog_copy_shopping_list_selection_spinner)).getSelectedItem());
		ok.performClick();
		idle();
		String id = prefs().getString("CURRENT_SHOPPING_LIST_ID", null);
		ShoppingList copy = SettingsHelper.loadShoppingList(app, id);
		// The copy gets its own id and Milk, and the source keeps its name.
		assertFalse(id.equals(weekly.getListId()));
		assertEquals("Party", copy.toString());
		assertEquals("Milk", copy.getItems().get(0).getName());
		assertEquals("Weekly", SettingsHelper.loadShoppingList(app, weekly.getListId()).toString());
	}

	@Test
	public void longPressEditsListSettings() {
		ShoppingList weekly = seed("Weekly");
		start();
		AlertDialog dialog = longPress("Weekly");
		EditText name = dialog.findViewById(R.id.dialog_edit_shopping_list_name_input);
		assertEquals("Weekly", name.getText().toString());
		name.setText("Monthly");
		((Spinner) dialog.findViewById(R.id.dialog_edit_shopping_list_auto_sort_selection)).setSelection(1);
		dialog.findViewById(R.id.dialog_edit_shopping_list_item_suggestion_none).performClick();
		dialog.findViewById(R.id.buttons_default_save).performClick();
		idle();
		ShoppingList stored = SettingsHelper.loadShoppingList(app, weekly.getListId());
		assertEquals("Monthly", stored.toString());
		assertEquals(1, stored.getViewMode());
		assertEquals(2, stored.getType());
		assertNotNull(row("Monthly"));
	}

	@Test
	public void deleteAsksThenRemovesFileAfterUndoTime() {
		ShoppingList weekly = seed("Weekly");
		start();
		longPress("Weekly").findViewById(R.id.buttons_default_delete).performClick();
		idle();
		AlertDialog hint = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Delete the list \"Weekly\"?",
				((TextView) hint.findViewById(R.id.dialog_tips_text)).getText().toString());
		((CheckBox) hint.findViewById(R.id.dialog_tips_dont_ask_again)).setChecked(true);
		hint.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		View row = row("Deleted");
		// The row turns into a "Deleted" row with undo, while the file still exists during the
		// undo time.
		assertEquals(View.VISIBLE, row.findViewById(R.id.row_lists_undo).getVisibility());
		assertTrue(file(weekly).isFile());
		// After 4 s of looper time, the file and the order entry are gone, and the title shows the
		// list the start had created.
		idleFor(4000);
		assertFalse(file(weekly).exists());
		assertFalse(SettingsHelper.getShoppingListsOrder(app).contains(weekly.getListId()));
		assertFalse(prefs().getBoolean("PREF_ASK_FOR_DELETION_OF_SHOPPING_LIST", true));
		assertEquals("Shopping list", activity.getSupportActionBar().getTitle().toString());
	}

	@Test
	public void swipeShowsUndoRowAndUndoKeepsList() {
		ShoppingList weekly = seed("Weekly");
		start();
		View row = row("Weekly");
		// The swipe starts at 90% of the row's width and moves left a quarter width per event,
		// ending a full width to the left.
		float x = row.getWidth() * 0.9f, y = row.getTop() + row.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		touch(down, 0, MotionEvent.ACTION_DOWN, x, y);
		for (int i = 1; i <= 4; i++) {
			touch(down, i, MotionEvent.ACTION_MOVE, x - i * row.getWidth() / 4f, y);
		}
		touch(down, 5, MotionEvent.ACTION_UP, x - row.getWidth(), y);
		idleFor(1000);
		// Undo is tapped before the timer fires; 5 s later the file and the row are still there.
		row("Deleted").findViewById(R.id.row_lists_undo).performClick();
		idleFor(5000);
		assertTrue(file(weekly).isFile());
		assertEquals("Weekly (0/1)", label(row("Weekly")).getText().toString());
	}

	@Test
	public void lastListIsNotDeleted() {
		// With asking turned off, delete acts at once, without a tips dialog.
		prefs().edit().putBoolean("PREF_ASK_FOR_DELETION_OF_SHOPPING_LIST", false).commit();
		start();
		AlertDialog edit = longPress("Shopping list");
		edit.findViewById(R.id.buttons_default_delete).performClick();
		idle();
		// The edit dialog stays the latest, which shows that no tips dialog opened.
		assertEquals(edit, ShadowAlertDialog.getLatestAlertDialog());
		assertNotNull(row("Deleted"));
		idleFor(5000);
		String id = prefs().getString("CURRENT_SHOPPING_LIST_ID", null);
		// After the undo time, the only list still has its file and its row.
		assertTrue(new File(app.getFilesDir(), "shoppingLists/" + id + ".dat").isFile());
		assertNotNull(row("Shopping list"));
	}

	@Test
	public void draggedOrderIsSavedAndKept() {
		ShoppingList weekly = seed("Weekly");
		start();
		String first = prefs().getString("CURRENT_SHOPPING_LIST_ID", null);
		// The sort button turns on reordering, shown by the stop button.
		activity.findViewById(R.id.activity_simple_shopping_list_drawer_sort_button).performClick();
		idle();
		View stop = activity.findViewById(R.id.activity_simple_shopping_list_drawer_sort_stop_button);
		assertEquals(View.VISIBLE, stop.getVisibility());
		View row = row("Weekly"), handle = row.findViewById(R.id.row_lists_sort);
		// The handle's left is within the row, so the row's left is added to get drawer
		// coordinates.
		float x = row.getLeft() + handle.getLeft() + handle.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
		// Two moves of 0.75 rows carry Weekly 1.5 rows up, past the centre of the row above it, so
		// the two swap.
		float step = row.getHeight() * 0.75f;
		long down = SystemClock.uptimeMillis();
		touch(down, 0, MotionEvent.ACTION_DOWN, x, y);
		touch(down, 1, MotionEvent.ACTION_MOVE, x, y - step);
		touch(down, 2, MotionEvent.ACTION_MOVE, x, y - 2 * step);
		touch(down, 3, MotionEvent.ACTION_UP, x, y - 2 * step);
		idleFor(1000);
		stop.performClick();
		// Stop writes the new order, with Weekly's id first.
		assertEquals(weekly.getListId() + ";" + first, SettingsHelper.getShoppingListsOrder(app));
		controller.pause().stop().destroy();
		start();
		// After a full restart, the first drawer row is still Weekly.
		assertEquals("Weekly (0/1)", label(drawer().getChildAt(0)).getText().toString());
	}

	private SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(app);
	}

	/** Stores a list holding "2 pk Milk" before the start, as a former run would have left it. */
	private ShoppingList seed(String name) {
		ShoppingList list = new ShoppingList(name, 2, true, false, 0);
		list.getItems().add(new ListItem(0, 2, "Milk", new NodeData("Food"), 0, "pk", Integer.MAX_VALUE, false, 0, ""));
		SettingsHelper.saveShoppingList(app, list);
		return list;
	}

	private void start() {
		controller = Robolectric.buildActivity(ValraVo.class).setup();
		activity = controller.get();
		idle();
	}

	private static void idle() {
		// Runs only tasks already due and leaves the clock alone.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void idleFor(long millis) {
		// Advances the looper's clock, so delayed tasks such as the undo timer run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Lets the drawers slide to their end; their movement runs while the screen is drawn. */
	private void settle() {
		// A 1 by 1 bitmap is enough, since only the act of drawing moves the drawers: 50 frames of
		// 20 ms give one second of sliding.
		Canvas canvas = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
		for (int i = 0; i < 50; i++) {
			idleFor(20);
			activity.getWindow().getDecorView().draw(canvas);
		}
	}

	private File file(ShoppingList list) {
		return new File(app.getFilesDir(), "shoppingLists/" + list.getListId() + ".dat");
	}

	private RecyclerView drawer() {
		return activity.findViewById(R.id.drawerList);
	}

	private static TextView label(View row) {
		return row.findViewById(R.id.row_lists_label);
	}

	/** The drawer row whose label starts with the given text, or null. */
	private View row(String text) {
		// Waiting 100 ms first lets pending adapter changes lay out; only laid-out children are
		// searched.
		idleFor(100);
		for (int i = 0; i < drawer().getChildCount(); i++) {
			if (label(drawer().getChildAt(i)).getText().toString().startsWith(text)) {
				return drawer().getChildAt(i);
			}
		}
		return null;
	}

	/** Sends the n-th event of a gesture to the drawer's list, 16 ms after the one before. */
	private void touch(long downTime, int n, int action, float x, float y) {
		// Event times step 16 ms per n, one frame each, and the event is recycled once it is
		// dispatched.
		MotionEvent event = MotionEvent.obtain(downTime, downTime + 16 * n, action, x, y, 0);
		drawer().dispatchTouchEvent(event);
		event.recycle();
	}

	/** Clicks the drawer's add button and the given entry of its popup (0 copy, 1 new). */
	private AlertDialog popupChoice(int position) {
		// The add button is the first child of the sort button's parent.
		View add = ((ViewGroup) activity.findViewById(R.id.activity_simple_shopping_list_drawer_sort_button).getParent()).getChildAt(0);
		add.performClick();
		idle();
		// The popup's content is a ListView; the position doubles as the id, and 200 ms lets the
		// chosen dialog open.
		ListView popup = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		popup.performItemClick(null, position, position);
		idleFor(200);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/**
	 * Holds a finger still on the row until it opens the edit dialog, and lifts it. The rows time
	 * the press on a thread of their own by the wall clock, so the finger is held for real, as
	 * long as that takes.
	 */
	private AlertDialog longPress(String text) {
		View row = row(text);
		// Pressing 10 px inside the row's left edge keeps the finger off the sort handle at its
		// side.
		float x = row.getLeft() + 10, y = row.getTop() + row.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		touch(down, 0, MotionEvent.ACTION_DOWN, x, y);
		// Passing the tap timeout first moves the press beyond a tap; the loop then sleeps 50 ms
		// at a time, up to 300 times, about 15 s, until a dialog other than the earlier one
		// appears.
		idleFor(ViewConfiguration.getTapTimeout());
		for (int i = 0; i < 300 && ShadowAlertDialog.getLatestAlertDialog() == before; i++) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			idle();
		}
		// If no dialog appeared, the earlier dialog is returned.
		touch(down, 1, MotionEvent.ACTION_UP, x, y);
		idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}
}
