/*
 * Builds a current list with rows in several categories, then checks what the menu actions
 * produce: the share chooser's text, the calendar intent's start time under a forced default time
 * zone, and a backup zip read back into a wiped install. Each test calls listWithItems before
 * start, since the activity reads the stored list when it is set up. Time zone and preferences are
 * process-wide, so restoreZone and suppressStartDialogs put them back around every test, and the
 * backup test clears files and preferences itself before its second start.
 */
package com.valravo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;

import androidx.preference.PreferenceManager;

import com.valravo.listitem.CategoryNode;
import com.valravo.listitem.ListItem;
import com.valravo.listitem.NodeData;
import com.valravo.settings.SettingsHelper;
import com.valravo.settings.ShoppingList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.zip.ZipFile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Share as text and calendar export (jobs J35, J36); backup export and its import into a fresh
 * install (J37, J38).
 */
@RunWith(RobolectricTestRunner.class)
public class ShareAndBackupTest {

	/**
	 * Milliseconds in one day, used to find local midnight.
	 */
	private static final long DAY = 24 * 3600_000L;

	/** The shared text after its title line: grand total, groups, subtotal of Food only. */
	private static final String BODY = "Total: 8.00\n\n"
			+ "FOOD\n  3 kg Apples\n  1 pcs Bread [2.50]\n  2 pk Milk [1.25/2.50]\n  -----\n  Total: 5.00\n"
			+ "\n  SHOP 1\n    1 pcs Tea\n"
			+ "\nHOUSEHOLD\n  1 pcs Soap [3.00]\n";

	/**
	 * Every name listWithItems stores, ticked Butter included, in the alphabetical order sorted
	 * gives.
	 */
	private static final List<String> ITEMS = Arrays.asList("Apples", "Bread", "Butter", "Milk", "Soap", "Tea");

	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Saved when the test instance is built, so restoreZone can undo the zone exportCalendarAt
	 * sets.
	 */
	private final TimeZone zone = TimeZone.getDefault();

	@Before
	public void suppressStartDialogs() {
		prefs().edit().putBoolean("PREF_HELP_SHOWN", true).putBoolean("PREF_UPDATE_INFO_SHOWN", true).commit();
	}

	@After
	public void restoreZone() {
		TimeZone.setDefault(zone);
	}

	@Test
	public void shareSendsGroupedTextWithTotals() {
		listWithItems();
		ValraVo activity = start().get();
		// A RoboMenuItem carrying only the id is enough to reach the share branch of the menu
		// handler.
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_share));
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the ACTION_SEND intent as its EXTRA_INTENT.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("ValraVo: Shopping list", send.getStringExtra(Intent.EXTRA_SUBJECT));
		// Butter is ticked and left out, Apples and Tea have price 0 and show no bracket, Milk
		// shows 1.25 each and 2.50 in all; Food's 2.50 + 2.50 = 5.00 plus Soap's 3.00 gives 8.00.
		assertEquals("ValraVo: Shopping list\n\n" + BODY, send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void calendarEventStartsAtFiveTodayOrTomorrow() {
		listWithItems();
		ValraVo activity = start().get();
		long now = System.currentTimeMillis();
		// Local time is set to 15:30, still before 16:00.
		Intent beforeFour = exportCalendarAt(activity, now, 15 * 60 + 30);
		assertEquals(Intent.ACTION_EDIT, beforeFour.getAction());
		assertEquals("ValraVo: Shopping list", beforeFour.getStringExtra("title"));
		assertEquals(BODY, beforeFour.getStringExtra("description"));
		// (now + raw offset) % DAY is the local time of day, so subtracting it gives local
		// midnight and 17 hours more gives 17:00 today.
		long fiveToday = now - (now + TimeZone.getDefault().getRawOffset()) % DAY + 17 * 3600_000L;
		assertEquals(fiveToday, beforeFour.getLongExtra("beginTime", 0));
		// from 16:00 on the event moves to the next day
		Intent afterFour = exportCalendarAt(activity, now, 16 * 60 + 30);
		// 41 hours is 24 + 17, so this is 17:00 on the next day.
		long fiveTomorrow = now - (now + TimeZone.getDefault().getRawOffset()) % DAY + 41 * 3600_000L;
		assertEquals(fiveTomorrow, afterFour.getLongExtra("beginTime", 0));
	}

	@Test
	public void backupComesBackInFreshInstall() throws Exception {
		ShoppingList first = listWithItems();
		CategoryNode root = SettingsHelper.loadCategories(context);
		root.getOrAddChild(new NodeData("Drinks"));
		SettingsHelper.writeCategories(context, root);
		ShoppingList party = new ShoppingList("Party", 2, true, false, 0);
		SettingsHelper.saveShoppingList(context, party);
		// Party is stored ahead of the first list, an order the import must keep.
		SettingsHelper.setShoppingListsOrder(context, party.getListId() + ";" + first.getListId());
		// A new list of the same items, so suggestions and the list are stored as separate
		// collections.
		SettingsHelper.saveShoppingItems(context, new ArrayList<>(first.getItems()));
		SettingsHelper.setUnits(context, new ArrayList<>(Arrays.asList("pcs", "crate")));
		prefs().edit().putBoolean("PREF_AUTO_ADD_NEW", true).commit();
		ActivityController<ValraVo> controller = start();

		// export: the zip holds every part and is offered to other apps through the FileProvider
		ResolveInfo receiver = new ResolveInfo();
		// Registers another app for the chooser and for a zip ACTION_SEND, so the package manager
		// has a receiver for the export's intents.
		receiver.activityInfo = new ActivityInfo();
		receiver.activityInfo.packageName = "other.app";
		receiver.activityInfo.name = "other.app.Receiver";
		shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_CHOOSER), receiver);
		shadowOf(context.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_SEND).setType("application/zip"), receiver);
		controller.get().onOptionsItemSelected(new RoboMenuItem(R.id.action_backup_export));
		Intent send = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()
				.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("application/zip", send.getType());
		// The zip goes out as a FileProvider content URI under the export path, not as a file
		// path.
		assertEquals("content://com.valravo.fileprovider/export/valravo-export.zip",
				send.getParcelableExtra(Intent.EXTRA_STREAM).toString());
		File zip = new File(context.getFilesDir(), "valravo-export.zip");
		List<String> entries = new ArrayList<>();
		try (ZipFile zipFile = new ZipFile(zip)) {
			zipFile.stream().forEach(entry -> entries.add(entry.getName()));
		}
		// Each list file under shoppingLists holds its name, a separator and its id, so list names
		// alone need not be unique.
		assertTrue(entries.containsAll(Arrays.asList("categoriesList.dat", "shoppingItems.dat", "units.dat",
				"preferences.dat", "shoppingLists/Party#;#;#" + party.getListId() + ".dat",
				"shoppingLists/Shopping list#;#;#" + first.getListId() + ".dat")));

		// a fresh install: no files, no settings
		File backup = File.createTempFile("backup", ".zip");
		// The zip is copied out of the files directory first because deleteChildren below wipes
		// that directory.
		backup.deleteOnExit();
		Files.copy(zip.toPath(), backup.toPath(), StandardCopyOption.REPLACE_EXISTING);
		controller.pause().stop().destroy();
		deleteChildren(context.getFilesDir());
		// clear also drops the help flags, so suppressStartDialogs sets them again before the
		// fresh start.
		prefs().edit().clear().commit();
		suppressStartDialogs();
		ValraVo fresh = start().get();
		assertFalse(SettingsHelper.listExists(context, party.getListId()));
		// The order the fresh install stored before import; the imported lists must follow it.
		String freshOrder = SettingsHelper.getShoppingListsOrder(context);

		// import: the picker's result is the zip, then every part is chosen, lists in their old order
		fresh.onOptionsItemSelected(new RoboMenuItem(R.id.action_backup_import));
		ShadowActivity.IntentForResult pick = shadowOf(fresh).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
		// receiveResult hands the picker's result back to the activity as if the user had chosen
		// the copied zip.
		shadowOf(fresh).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(backup)));
		idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		for (String label : new String[]{"Shopping list: Party", "Shopping list: Shopping list", "Categories",
				"Suggested items", "Units", "Settings"}) {
			// Clicks each part's entry by its label, so all six parts are taken.
			choose(dialog.getListView(), label);
		}
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();

		// Imported lists are appended after the fresh install's order, Party before Shopping list
		// as before the export.
		assertEquals(freshOrder + ";" + party.getListId() + ";" + first.getListId(),
				SettingsHelper.getShoppingListsOrder(context));
		// Three lists now: the fresh install's own and both imported, the imported Shopping list
		// keeping its old id.
		assertEquals(Arrays.asList("Shopping list", "Party", "Shopping list"),
				names(SettingsHelper.loadShoppingLists(context)));
		assertEquals(ITEMS, sorted(names(SettingsHelper.loadShoppingList(context, first.getListId()).getItems())));
		assertEquals(ITEMS, sorted(names(SettingsHelper.loadShoppingItems(context))));
		// Drinks follows the Food and Household categories the install starts with.
		assertEquals(Arrays.asList("Food", "Household", "Drinks"),
				names(Arrays.asList(SettingsHelper.loadCategories(context).getChildren())));
		assertEquals(Arrays.asList("pcs", "crate"), SettingsHelper.getUnits(context));
		assertTrue(prefs().getBoolean("PREF_AUTO_ADD_NEW", false));
	}

	/** Stores the current list: Food rows (one ticked, one without price), a Shop 1 row, a Household row. */
	private ShoppingList listWithItems() {
		CategoryNode root = SettingsHelper.loadCategories(context);
		// The first two root categories are the ones BODY calls Food and Household, and Food's
		// first child is the one it calls Shop 1.
		CategoryNode food = root.getChildren()[0];
		ShoppingList list = SettingsHelper.getCurrentShoppingList(context);
		ListItem butter = item(food.getData(), "Butter", 1, "pk", 9.99f);
		// Butter is ticked, so share and calendar leave it and its 9.99 out of every total.
		butter.toggleChecked();
		Collections.addAll(list.getItems(), item(food.getData(), "Milk", 2, "pk", 1.25f),
				item(food.getData(), "Bread", 1, "pcs", 2.5f), item(food.getData(), "Apples", 3, "kg", 0), butter,
				item(food.getChildren()[0].getData(), "Tea", 1, "pcs", 0),
				item(root.getChildren()[1].getData(), "Soap", 1, "pcs", 3));
		SettingsHelper.saveShoppingList(context, list);
		return list;
	}

	private static ListItem item(NodeData category, String name, float quantity, String unit, float price) {
		return new ListItem(0, quantity, name, category, price, unit, Integer.MAX_VALUE, false, Color.BLACK, "");
	}

	private static ActivityController<ValraVo> start() {
		ActivityController<ValraVo> controller = Robolectric.buildActivity(ValraVo.class).setup();
		// Runs the work posted during setup so it has finished before the test acts.
		idle();
		return controller;
	}

	/** Exports to the calendar with the default time zone set so that the local time is minutes. */
	private static Intent exportCalendarAt(ValraVo activity, long now, int minutes) {
		// Picks the offset in minutes, kept within ±720, that turns UTC minute of day into the
		// wanted minute: at UTC 20:00 (1200) for 15:30 (930), (930 - 1200) % 1440 = -270, +2160 =
		// 1890, % 1440 = 450, -720 = -270, UTC minus 4:30; the added 1440 lifts Java's negative
		// remainder.
		long offset = ((minutes - now / 60000 % 1440) % 1440 + 1440 + 720) % 1440 - 720;
		// SimpleTimeZone takes the raw offset in milliseconds and has no daylight saving, so the
		// local time is exactly the wanted minute.
		TimeZone.setDefault(new SimpleTimeZone((int) offset * 60000, "T"));
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_export_calendar));
		return shadowOf(activity).getNextStartedActivity();
	}

	private static void choose(ListView choices, String label) {
		for (int i = 0; i < choices.getAdapter().getCount(); i++) {
			// Entries are matched by their string form, as the dialog shows them; an unknown label
			// ends in an AssertionError.
			if (label.equals(String.valueOf(choices.getAdapter().getItem(i)))) {
				choices.performItemClick(null, i, i);
				return;
			}
		}
		throw new AssertionError("no choice " + label);
	}

	private static List<String> names(List<?> objects) {
		List<String> names = new ArrayList<>();
		for (Object object : objects) {
			names.add(object instanceof ListItem ? ((ListItem) object).getName()
					: object instanceof CategoryNode ? ((CategoryNode) object).getData().toString() : object.toString());
		}
		return names;
	}

	private static List<String> sorted(List<String> names) {
		// Sorts in place and returns the same list.
		Collections.sort(names);
		return names;
	}

	private static void deleteChildren(File dir) {
		// A directory's contents go first, since File.delete removes a directory only once it is
		// empty.
		for (File file : dir.listFiles()) {
			if (file.isDirectory()) {
				deleteChildren(file);
			}
			file.delete();
		}
	}

	private SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
