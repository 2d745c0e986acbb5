/*
 * Drives the two widget providers, their configure and dialog activities and
 * ShoppingListRemoteViewsService under Robolectric's AppWidgetManager shadow. Each test stores
 * lists through SettingsHelper, places a widget with createWidget and reads or clicks the rendered
 * widget view. widgetRows fills the widget's ListView from the service's factory. tap clicks a
 * row, and the stored list is then loaded back to check ticks and quantities. Single and double
 * taps are told apart by time, so idle moves the looper clock by a chosen number of milliseconds
 * between steps. setUp fixes the clock and marks help and update info as seen before every test.
 */
package com.valravo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valravo.listitem.ListItem;
import com.valravo.listitem.NodeData;
import com.valravo.settings.ActivityConfigureWidgetQuickAdd;
import com.valravo.settings.SettingsHelper;
import com.valravo.settings.ShoppingList;
import com.valravo.widgets.ShoppingListRemoteViewsService;
import com.valravo.widgets.WidgetQuickAddItem;
import com.valravo.widgets.WidgetShoppingList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowApplication;

import java.time.Duration;
import java.util.ArrayList;

/**
 * The widgets (J42-J46). SettingsHelper is instrumented so its click and edit-mode timestamps
 * follow Robolectric's clock, which only moves when the looper is idled.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.valravo.settings")
public class WidgetsTest {
	private Application app;
	private SharedPreferences prefs;
	/**
	 * Set in setUp; createWidget places widgets and getViewFor returns their rendered views.
	 */
	private ShadowAppWidgetManager widgets;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Past the 3-s edit-mode window that a widget without a stored timestamp (0) would be in.
		SystemClock.setCurrentTimeMillis(1_000_000);
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		// Marks help and update info as seen, so ValraVo, when a test builds it, opens no dialog
		// first.
		prefs.edit().putBoolean(app.getString(R.string.PREF_HELP_SHOWN), true)
				.putBoolean(app.getString(R.string.PREF_UPDATE_INFO_SHOWN), true).commit();
		widgets = shadowOf(AppWidgetManager.getInstance(app));
	}

	@Test
	public void quickAddWidgetAddsToConfiguredList() {
		SettingsHelper.getCurrentShoppingList(app); // the default list becomes current
		ShoppingList party = list("Party", 0);
		// The returned widget id keys the widget's preferences and its rendered view.
		int widget = widgets.createWidget(WidgetQuickAddItem.class, R.layout.widget_quick_add_item);
		ActivityConfigureWidgetQuickAdd configure = Robolectric.buildActivity(ActivityConfigureWidgetQuickAdd.class,
				new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget)).setup().get();
		Spinner spinner = configure.findViewById(R.id.activity_configure_widget_quick_add_selection_list);
		// Lists are matched by equals against the stored ShoppingList; the loop keeps scanning
		// after a match.
		for (int i = 0; i < spinner.getCount(); i++) {
			if (spinner.getItemAtPosition(i).equals(party)) {
				spinner.setSelection(i);
			}
		}
		// The system hands the explicit update to WidgetQuickAddItem alone; Robolectric gives it to
		// every receiver of the action.
		for (ShadowApplication.Wrapper receiver : shadowOf(app).getRegisteredReceivers()) {
			if (receiver.broadcastReceiver instanceof WidgetShoppingList) {
				app.unregisterReceiver(receiver.broadcastReceiver);
			}
		}
		// The confirm button is the first Button found in a depth-first walk of the configure
		// screen.
		find(configure.getWindow().getDecorView(), Button.class).performClick();
		idle(0);
		// The target list is stored under the widget id, an underscore and the preference key.
		assertEquals(party.getListId(), prefs.getString(widget + "_" + app.getString(R.string.PREF_WIDGET_QUICK_ADD_TARGET_LIST), null));
		assertEquals(Activity.RESULT_OK, shadowOf(configure).getResultCode());
		assertEquals(widget, shadowOf(configure).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
		View view = widgets.getViewFor(widget);
		assertEquals("Party", ((TextView) view.findViewById(R.id.widget_quick_add_item_label)).getText().toString());
		// Tapping the widget body starts an activity with the quick-add extra set.
		view.findViewById(R.id.widget_quick_add_item_linear_layout).performClick();
		Intent tap = shadowOf(app).getNextStartedActivity();
		assertTrue(tap.getBooleanExtra("extraQuickAdd", false));
		// Starting ValraVo with that intent opens the item form at once and makes Party the
		// current list.
		ValraVo main = Robolectric.buildActivity(ValraVo.class, tap).setup().get();
		assertEquals(ActivityEntryAdd.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertEquals(party.getListId(), SettingsHelper.getCurrentShoppingList(app).getListId());
	}

	@Test
	public void rowsFollowAppOrder() {
		// Stored order, listOrder order (by name) and the app's order (by shelf) all differ.
		ShoppingList shown = list("Week", 2, "Soap", "apple", "Milk");
		// Soap moves to the second top-level category; apple and Milk stay in the first, which
		// list assigns.
		shown.getItems().get(0).setCategory(SettingsHelper.loadCategories(app).getChildren()[1].getData());
		SettingsHelper.saveShoppingList(app, shown);
		SettingsHelper.setCurrentListId(app, shown.getListId());
		ActivityController<ValraVo> controller = Robolectric.buildActivity(ValraVo.class).setup();
		RecyclerView items = controller.get().findViewById(R.id.activity_simple_shopping_list);
		ArrayList<String> inApp = new ArrayList<>();
		for (int i = 0; i < items.getAdapter().getItemCount(); i++) {
			// The adapter's positions give the app's display order, which the widget must match.
			inApp.add(((ItemListAdapter<ListItem>) items.getAdapter()).getItem(i).getName());
		}
		controller.pause();
		ListView rows = widgetRows(widgets.createWidget(WidgetShoppingList.class, R.layout.widget_shopping_list_light));
		ArrayList<String> inWidget = new ArrayList<>();
		for (int i = 0; i < rows.getChildCount(); i++) {
			// Strips leading digits, dots and spaces, so "2.5 Milk" becomes "Milk" and only names
			// are compared.
			inWidget.add(text(rows.getChildAt(i)).replaceAll("^[0-9. ]*", ""));
		}
		assertEquals("[Milk, apple, Soap]", inApp.toString());
		assertEquals(inApp, inWidget);
	}

	@Test
	public void tapPicksRow() {
		ShoppingList shown = list("Week", 0, "Bread", "Milk");
		ListView rows = widgetRows(widget(shown));
		// Idling 400 ms after one tap resolves it as a single tap, which ticks row 1 only.
		tap(rows, 1);
		idle(400);
		ArrayList<ListItem> stored = SettingsHelper.loadShoppingList(app, shown.getListId()).getItems();
		assertFalse(stored.get(0).isChecked());
		assertTrue(stored.get(1).isChecked());
		// A second tap past the double-tap timeout is a tap of its own: it unticks and adds nothing.
		tap(rows, 1);
		idle(400);
		stored = SettingsHelper.loadShoppingList(app, shown.getListId()).getItems();
		assertFalse(stored.get(1).isChecked());
		// A single tap never adds one, so the quantity stays 1.
		assertEquals(1f, stored.get(1).getQuantity(), 0f);
	}

	@Test
	public void doubleTapAddsOneInCategoryMode() {
		ShoppingList shown = list("Week", 2, "Bread", "Milk");
		// Bread gets listOrder 1 and Milk 0; the assertion below confirms Bread is row 0 before it
		// is tapped.
		shown.getItems().get(0).setListOrder(1);
		shown.getItems().get(1).setListOrder(0);
		SettingsHelper.saveShoppingList(app, shown);
		ListView rows = widgetRows(widget(shown));
		assertTrue(text(rows.getChildAt(0)).endsWith("Bread"));
		// tap idles without moving the clock, so these two taps fall inside the double-tap window:
		// Bread's quantity goes from 1 to 2 and Milk's stays 1.
		tap(rows, 0);
		tap(rows, 0);
		ArrayList<ListItem> stored = SettingsHelper.loadShoppingList(app, shown.getListId()).getItems();
		assertEquals(2f, stored.get(0).getQuantity(), 0f);
		assertEquals(1f, stored.get(1).getQuantity(), 0f);
	}

	@Test
	public void editModeTapOpensItemInApp() {
		ShoppingList shown = list("Week", 0, "Bread", "Milk");
		int widget = widget(shown);
		View pencil = widgets.getViewFor(widget).findViewById(R.id.widget_shopping_list_header_edit_mode);
		// The first press on the edit button starts ActivityDialog with dialog type 2.
		pencil.performClick();
		idle(0);
		Intent info = shadowOf(app).getNextStartedActivity();
		assertEquals(2, info.getIntExtra("extraTypeDialog", 0));
		Robolectric.buildActivity(ActivityDialog.class, info).setup();
		// Once that dialog activity has been built, a second press starts nothing.
		pencil.performClick();
		idle(0);
		assertNull(shadowOf(app).getNextStartedActivity());
		// In edit mode a row tap opens ValraVo instead of ticking the item.
		tap(widgetRows(widget), 1);
		Intent open = shadowOf(app).getNextStartedActivity();
		assertEquals(ValraVo.class.getName(), open.getComponent().getClassName());
		ValraVo main = Robolectric.buildActivity(ValraVo.class, open).setup().get();
		idle(100);
		assertEquals(ActivityEntryAdd.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		// The pending entry is the tapped item, Milk at row 1.
		assertEquals("Milk", ActivityEntryAdd.takePendingEntry().getName());
	}

	@Test
	public void selectDialogChangesShownList() {
		ShoppingList week = list("Week", 0, "Bread");
		ShoppingList party = list("Party", 0, "Chips");
		int widget = widget(week);
		// The select button starts ActivityDialog with dialog type 1, which shows the lists to
		// choose from.
		widgets.getViewFor(widget).findViewById(R.id.widget_shopping_list_header_select).performClick();
		idle(0);
		Intent select = shadowOf(app).getNextStartedActivity();
		assertEquals(1, select.getIntExtra("extraTypeDialog", 0));
		ActivityDialog dialog = Robolectric.buildActivity(ActivityDialog.class, select).setup().get();
		AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
		ListView lists = choice.getListView();
		for (int i = 0; i < lists.getCount(); i++) {
			if (lists.getItemAtPosition(i).equals(party)) {
				shadowOf(lists).performItemClick(i);
			}
		}
		idle(0);
		// The choice is stored for this widget, the header shows the new title, and the dialog
		// activity finishes.
		assertEquals(party.getListId(), SettingsHelper.getWidgetListId(app, widget));
		assertEquals("Party", ((TextView) widgets.getViewFor(widget).findViewById(R.id.widget_shopping_list_header_title)).getText().toString());
		assertTrue(dialog.isFinishing());
	}

	@Test
	public void pickPrefTicksOnlyOnDoubleTap() {
		// Ticking needs a double tap, and a double tap no longer adds one.
		prefs.edit().putBoolean(app.getString(R.string.PREF_PICK_DOUBLE_CLICK_ENABLED), true)
				.putBoolean(app.getString(R.string.PREF_INCREMENT_DOUBLE_CLICK_ENABLED), false).commit();
		ShoppingList shown = list("Week", 0, "Bread");
		ListView rows = widgetRows(widget(shown));
		tap(rows, 0);
		// One tap and a full second do not tick; instead ActivityDialog starts with dialog type 3.
		idle(1000);
		assertEquals(3, shadowOf(app).getNextStartedActivity().getIntExtra("extraTypeDialog", 0));
		assertFalse(SettingsHelper.loadShoppingList(app, shown.getListId()).getItems().get(0).isChecked());
		// Two quick taps tick the item.
		tap(rows, 0);
		tap(rows, 0);
		assertTrue(SettingsHelper.loadShoppingList(app, shown.getListId()).getItems().get(0).isChecked());
	}

	/**
	 * A stored list with one Food item per label, in the given view mode. Shelf
	 * positions run backwards.
	 */
	private ShoppingList list(String name, int viewMode, String... labels) {
		ShoppingList list = new ShoppingList(name, viewMode, false, false, 0);
		// Every item gets the data of the first top-level category.
		NodeData category = SettingsHelper.loadCategories(app).getChildren()[0].getData();
		for (String label : labels) {
			// The running index is the first argument, and labels.length minus that index gives
			// the backward shelf positions, so three labels get 3, 2 and 1.
			list.getItems().add(new ListItem(list.getItems().size(), 1, label, category, 0, "", labels.length - list.getItems().size(), false, 0, ""));
		}
		SettingsHelper.saveShoppingList(app, list);
		return list;
	}

	/** A placed list widget that shows the given list. */
	private int widget(ShoppingList list) {
		// The list is made current before the widget is created; the tests then read that list's
		// rows from the new widget.
		SettingsHelper.setCurrentListId(app, list.getListId());
		return widgets.createWidget(WidgetShoppingList.class, R.layout.widget_shopping_list_light);
	}

	/**
	 * The widget's list with the rows its RemoteViewsService makes, applied as a widget host
	 * applies collection rows.
	 */
	private ListView widgetRows(int widget) {
		View view = widgets.getViewFor(widget);
		ListView rows = view.findViewById(R.id.widget_shopping_list_list);
		// The intent carries the widget id, so the factory makes rows for that widget's list.
		Intent intent = new Intent(app, ShoppingListRemoteViewsService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget);
		RemoteViewsService.RemoteViewsFactory factory = Robolectric.buildService(ShoppingListRemoteViewsService.class, intent)
				.create().get().onGetViewFactory(intent);
		// onCreate runs before getCount and getViewAt, as a widget host would call them.
		factory.onCreate();
		rows.setAdapter(new BaseAdapter() {
			public int getCount() {
				return factory.getCount();
			}

			public Object getItem(int position) {
				return null;
			}

			public long getItemId(int position) {
				return factory.getItemId(position);
			}

			public View getView(int position, View convertView, ViewGroup parent) {
				RemoteViews row = factory.getViewAt(position);
				// Marks the row as a collection child, as a widget host does, so its row-level
				// click setup applies when the row is clicked.
				row.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
				return row.apply(app, parent);
			}
		});
		// Measuring and laying out at 600 by 1200 makes the ListView create child views; without
		// it getChildAt returns null and rows cannot be tapped.
		view.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 600, 1200);
		return rows;
	}

	private static void tap(ListView rows, int position) {
		// The position serves as both index and id.
		rows.performItemClick(rows.getChildAt(position), position, position);
		// Runs due tasks without moving the clock, so two back-to-back taps stay within the
		// double-tap window.
		idle(0);
	}

	private static String text(View row) {
		return ((TextView) row.findViewById(R.id.widget_shopping_list_item)).getText().toString().trim();
	}

	/**
	 * Depth-first search that returns the first view of the given type, or null when there is
	 * none.
	 */
	private static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static void idle(long ms) {
		// Moves the looper clock forward by ms and runs every task that falls due within that
		// span; zero only runs tasks already due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}
}
