/*
 * Sends built touch events to the rows of the running list and checks how picks, amount steps,
 * deletes and the edit form show in row labels, the price label and stored data. Each test sets
 * preferences with pref, then calls start, which saves the rows as the current list and fills the
 * rows field that row, label, tap, swipe and twoFingers read. Looper time moves only through idle,
 * while await and Thread.sleep give the rows' own threads real time, so tests mix both wherever a
 * row waits for a second tap or a long press.
 */
package com.valravo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valravo.listitem.ListItem;
import com.valravo.settings.SettingsHelper;
import com.valravo.settings.ShoppingList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Gestures on the rows of the main list (jobs J12-J14): tap, double tap, two-finger tap, swipes
 * and long press, as the rows and the list's ItemTouchHelper receive them.
 */
@RunWith(RobolectricTestRunner.class)
public class RowGesturesTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private ShoppingList list;
	private ValraVo activity;
	private RecyclerView rows;

	@Before
	public void skipHelp() {
		// Marks the help and update dialogs as shown so neither opens over the list when a test
		// starts the activity.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("PREF_HELP_SHOWN", true)
				.putBoolean("PREF_UPDATE_INFO_SHOWN", true).commit();
	}

	private void pref(String key, boolean value) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, value).commit();
	}

	private ListItem item(int index, String name, float quantity, float price) {
		// Every row gets the root category's data, no unit, black and Integer.MAX_VALUE as display
		// position, the value the category test treats as no shelf position.
		return new ListItem(index, quantity, name, SettingsHelper.loadCategories(context).getData(), price, "",
				Integer.MAX_VALUE, false, Color.BLACK, "");
	}

	/** Stores the names as the global suggestions. */
	private void suggest(String... names) {
		ArrayList<ListItem> suggestions = new ArrayList<>();
		for (String name : names)
			suggestions.add(item(suggestions.size(), name, 1, 0));
		SettingsHelper.saveShoppingItems(context, suggestions);
	}

	/** Stores a list of rows "name quantity price" as the current one and starts the app on it. */
	private void start(int viewMode, String... rows) {
		list = new ShoppingList("Week", viewMode, false, false, 0);
		for (String row : rows) {
			// A row string such as Milk 2 1.5 splits on spaces into name, amount and price, so
			// names here cannot hold a space.
			String[] f = row.split(" ");
			list.getItems().add(item(list.getItems().size(), f[0], Float.parseFloat(f[1]), Float.parseFloat(f[2])));
		}
		SettingsHelper.saveShoppingList(context, list);
		SettingsHelper.setCurrentListId(context, list.getListId());
		activity = Robolectric.buildActivity(ValraVo.class).setup().get();
		this.rows = activity.findViewById(R.id.activity_simple_shopping_list);
		// Gives the activity 100 ms of looper time to lay out the rows before any ViewHolder is
		// looked up.
		idle(100);
	}

	private static void idle(long ms) {
		ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
	}

	/** Waits for work that the rows hand to threads of their own (double-tap wait, long press). */
	private static void await(BooleanSupplier done) throws InterruptedException {
		// At most 200 rounds of 25 ms sleep plus 25 ms looper time, about five seconds of real
		// time, before the final assertion decides.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			// The real sleep lets the rows' own threads finish, and the looper idle then runs what
			// they posted to the main thread.
			Thread.sleep(25);
			idle(25);
		}
		assertTrue(done.getAsBoolean());
	}

	private View row(int position) {
		// Only positions currently laid out work here, since findViewHolderForAdapterPosition
		// returns null for the others.
		return rows.findViewHolderForAdapterPosition(position).itemView;
	}

	private String label(int position) {
		idle(20);
		// Runs of whitespace become one space so the assertions do not depend on the label's
		// padding or line breaks.
		return ((TextView) row(position).findViewById(R.id.row_item_label)).getText().toString().replaceAll("\\s+", " ");
	}

	private String price() {
		return ((TextView) activity.findViewById(R.id.activity_simple_shopping_list_label_price)).getText().toString();
	}

	/**
	 * Builds one event with a pointer per x value, ids counting from 0 and all at y 20; with two x
	 * values the action must also carry the acting pointer's index, as twoFingers gives it.
	 */
	private static MotionEvent event(int action, float... x) {
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[x.length];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[x.length];
		for (int i = 0; i < x.length; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = x[i];
			coords[i].y = 20;
		}
		long now = SystemClock.uptimeMillis();
		return MotionEvent.obtain(now, now, action, x.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	/** A finger on the row, and while it rests a second finger at x2. */
	private void twoFingers(int position, float x2) {
		View row = row(position);
		row.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 100));
		idle(150);
		// Shifting 1 by ACTION_POINTER_INDEX_SHIFT marks pointer index 1, the finger at x2, as the
		// one going down; it lifts again before the first finger, so the row sees a short
		// second-finger tap.
		row.dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, x2));
		row.dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, x2));
		row.dispatchTouchEvent(event(MotionEvent.ACTION_UP, 100));
		idle(100);
	}

	private void tap(int position) {
		row(position).dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 100));
		row(position).dispatchTouchEvent(event(MotionEvent.ACTION_UP, 100));
		// Only 10 ms of looper time pass, so two tap calls in a row fall inside the double-tap
		// wait.
		idle(10);
	}

	/** Moves a finger across the row from x 200 by dx, through the list, as a swipe. */
	private void swipe(int position, float dx) {
		// The touch starts at the row's vertical middle in the list's coordinates, because these
		// events go to the RecyclerView, where the ItemTouchHelper watches them, not to the row.
		float y = row(position).getTop() + row(position).getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		rows.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 200, y, 0));
		for (int i = 1; i <= 10; i++) {
			idle(10);
			// Ten moves, 10 ms apart, each add a tenth of dx; with dx -250 the finger goes from
			// 200 to -50.
			rows.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, 200 + dx * i / 10, y, 0));
		}
		rows.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 200 + dx, y, 0));
		// A full second of looper time lets the swipe animation and the work it starts run out.
		idle(1000);
	}

	private ShoppingList stored() {
		return SettingsHelper.loadShoppingList(context, list.getListId());
	}

	@Test
	public void tapPicksAndUnpicksRow() throws Exception {
		start(0, "Milk 1 1.5", "Bread 1 2");
		tap(0);
		// Milk's 1.50 is picked out of a total of 1.50 + 2.00 = 3.50.
		await(() -> price().equals("Picked: 1.50 / Total: 3.50"));
		assertEquals("1 Milk [1.50]", label(1)); // picked rows go to the end
		Thread.sleep(100); // the first tap's wait ends
		tap(1);
		await(() -> price().equals("Picked: 0.00 / Total: 3.50"));
		// Unpicking moves Milk back ahead of Bread and drops the picked sum to 0.00.
		assertEquals("1 Milk [1.50]", label(0));
	}

	@Test
	public void doubleTapAddsOne() throws Exception {
		start(0, "Milk 1 1.5");
		tap(0);
		tap(0);
		Thread.sleep(400); // the first tap's wait ends without a single tap
		idle(100);
		// One double tap raises Milk to 2, shown as unit price and line total 1.50/3.00.
		assertEquals("2 Milk [1.50/3.00]", label(0));
		assertEquals("Picked: 0.00 / Total: 3.00", price());
	}

	@Test
	public void secondFingerRightAddsOneLeftTakesOne() {
		// Without double-tap detection the click that ends the touch is judged at once, while the
		// two-finger flag still holds it back.
		pref("PREF_INCREMENT_DOUBLE_CLICK_ENABLED", false);
		suggest("Milk");
		start(0, "Milk 2 1.5", "Bread 1 2");
		twoFingers(0, 300);
		// x2 300 lies right of the first finger at 100, a plus step: 3 × 1.50 = 4.50, and the
		// total 4.50 + 2.00 = 6.50.
		assertEquals("3 Milk [1.50/4.50]", label(0));
		assertEquals(3f, stored().getItems().get(0).getQuantity(), 0f);
		// The step also reaches the global suggestion of the same name.
		assertEquals(3f, SettingsHelper.loadShoppingItems(context).get(0).getQuantity(), 0f);
		assertEquals("Picked: 0.00 / Total: 6.50", price());
		// x2 20 lies left of the first finger, a minus step back to 2.
		twoFingers(0, 20);
		assertEquals("2 Milk [1.50/3.00]", label(0));
		assertEquals("Picked: 0.00 / Total: 5.00", price());
	}

	@Test
	public void withDoubleTapPickOnlyDoubleTapPicks() throws Exception {
		pref("PREF_INCREMENT_DOUBLE_CLICK_ENABLED", false);
		pref("PREF_PICK_DOUBLE_CLICK_ENABLED", true);
		start(0, "Milk 1 1.5", "Bread 1 2");
		tap(0);
		tap(0);
		// The second tap inside the wait picks Milk, with no increment since that option is off.
		assertEquals("Picked: 1.50 / Total: 3.50", price());
		assertEquals("1 Milk [1.50]", label(1));
		Thread.sleep(500);
		tap(0); // Bread: its single tap, posted after the wait, picks nothing
		Thread.sleep(500);
		idle(100);
		assertEquals("Picked: 1.50 / Total: 3.50", price());
	}

	/** Five rows of one category without positions: the picked one gets 1000, in its suggestion too. */
	@Test
	public void pickInCategoryListGivesRowAShelfPosition() {
		pref("PREF_INCREMENT_DOUBLE_CLICK_ENABLED", false);
		suggest("A", "B", "C", "D", "E");
		start(2, "A 1 0", "B 1 0", "C 1 0", "D 1 0", "E 1 0");
		tap(2);
		// Only the picked row's suggestion, index 2 for C, gets a position; B keeps
		// Integer.MAX_VALUE.
		assertEquals(1000, SettingsHelper.loadShoppingItems(context).get(2).getDisplayPosition());
		assertEquals(Integer.MAX_VALUE, SettingsHelper.loadShoppingItems(context).get(1).getDisplayPosition());
	}

	@Test
	public void leftSwipeDeletesAfterUndoTime() throws Exception {
		start(0, "Milk 1 1.5", "Bread 1 2");
		swipe(0, -250);
		// Deleting waits: the swiped row first shows Deleted with an undo button.
		assertEquals("Deleted", label(0));
		row(0).findViewById(R.id.row_item_undo).performClick();
		// After undo, 3000 ms of looper time pass and the row is still there.
		idle(3000);
		assertEquals("1 Milk [1.50]", label(0));
		swipe(0, -250);
		// This time 2100 ms pass without undo, so the row leaves the adapter and storage and the
		// toolbar's undo action becomes enabled.
		idle(2100);
		assertEquals(1, rows.getAdapter().getItemCount());
		assertEquals("1 Bread [2.00]", label(0));
		assertEquals(1, stored().getItems().size());
		Toolbar toolbar = activity.findViewById(R.id.activity_simple_shopping_list_toolbar);
		assertTrue(toolbar.getMenu().findItem(R.id.action_remove_undo).isEnabled());
	}

	@Test
	public void leftSwipeDoesNothingWhenDeleteSwipeIsOff() {
		pref("PREF_SWIPE_LIST_DELETE_ENABLED", false);
		start(0, "Milk 1 1.5");
		swipe(0, -250);
		// With the delete swipe off the row keeps its label, and the later wait shows no delayed
		// delete either.
		assertEquals("1 Milk [1.50]", label(0));
		idle(2100);
		assertEquals(1, rows.getAdapter().getItemCount());
	}

	@Test
	public void rightSwipeOrLongPressOpensForm() throws Exception {
		start(0, "Milk 1 1.5", "Bread 1 2");
		// A right swipe on Bread opens the edit form for Bread.
		swipe(1, 250);
		assertForm("Bread");
		row(0).dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 100));
		idle(150); // pressed after the tap timeout, then held past the long-press timeout
		await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
		assertForm("Milk");
	}

	@Test
	public void heldRowThatMovesOpensFormOnALaterMove() throws Exception {
		start(0, "Milk 1 1.5");
		row(0).dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 100));
		idle(150);
		row(0).dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, 101)); // ends the long-press thread's wait
		Thread.sleep(1000);
		idle(1000); // past the long-press timeout, whichever clock is read
		row(0).dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, 102));
		await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
		assertForm("Milk");
	}

	private void assertForm(String name) {
		// getNextStartedActivityForResult takes the oldest started intent off the shadow's queue,
		// so a second assertForm sees the next form.
		Intent form = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(ActivityEntryAdd.class.getName(), form.getComponent().getClassName());
		// The form must come with the pending entry of the row that opened it.
		assertEquals(name, ActivityEntryAdd.takePendingEntry().getName());
	}
}
