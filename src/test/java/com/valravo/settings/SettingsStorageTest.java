/*
 * Checks what ShoppingList and SettingsHelper store in the app's files and default shared
 * preferences. The cases are a saved list with its categories, local suggestions and default
 * selection, and the switch between a list's own tree and the global one. They also cover the
 * fallback from a broken list file, the stored unit list, boolean settings with their resource
 * defaults, and the don't-ask-again flags. listFile builds a list file's path so that a test can
 * damage that file on purpose.
 */
package com.valravo.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Color;

import androidx.preference.PreferenceManager;

import com.valravo.R;
import com.valravo.listitem.CategoryNode;
import com.valravo.listitem.ListItem;
import com.valravo.listitem.NodeData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/**
 * What ShoppingList and SettingsHelper store: list files, units and boolean settings.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsStorageTest {
	private final Context context = RuntimeEnvironment.getApplication();

	private static ListItem item(String name, NodeData category) {
		// Amount 2, price 1.5 and unit l are fixed; the tests vary only name and category.
		return new ListItem(0, 2, name, category, 1.5f, "l", 1000, false, Color.BLACK, "");
	}

	private static NodeData child(CategoryNode parent, String name) {
		// Gets or adds the named category under parent and returns its data.
		return parent.getOrAddChild(new NodeData(name)).getData();
	}

	private File listFile(ShoppingList list, String suffix) {
		return new File(context.getFilesDir(), "shoppingLists/" + list.getListId() + suffix);
	}

	@Test
	public void savedListReadsBackWithItsOwnTreeAndLocalSuggestions() {
		ShoppingList list = new ShoppingList("Party", 3, true, true, 1);
		// Drinks is added to the tree the list resolves before saving, so reading it back shows
		// that the tree was stored.
		NodeData drinks = child(list.resolveCategories(context), "Drinks");
		ListItem cola = item("Cola", drinks);
		cola.toggleChecked();
		list.getItems().add(cola);
		// Juice becomes the list's local suggestion, which resolveLocalItems gives back after
		// loading.
		list.saveItems(context, new ArrayList<>(Collections.singletonList(item("Juice", drinks))));
		list.setDefaultSelection(new ArrayList<>(Arrays.asList(item("Water", drinks))));
		list.setSelectedCategory(drinks);
		list.setAcceptParentCategories(false);
		// The list is saved and then loaded by its id, which makes a separate ShoppingList object.
		SettingsHelper.saveShoppingList(context, list);
		ShoppingList read = SettingsHelper.loadShoppingList(context, list.getListId());
		assertEquals(list, read);
		assertEquals("Party", read.toString());
		assertEquals(2, read.getViewMode()); // a stored mode 3 reads back as 2
		assertTrue(read.isAmountOptional());
		assertFalse(read.isAcceptParentCategories());
		assertEquals(1, read.getType());
		assertTrue(read.getItems().get(0).isEquivalentTo(cola));
		// Cola is the only item and it is picked, so one is completed.
		assertEquals(1, read.countCompleted());
		assertEquals("Juice", read.resolveLocalItems(context).get(0).getName());
		assertEquals("Water", read.getDefaultSelection().get(0).getName());
		assertEquals(drinks, read.getSelectedCategory());
		assertTrue(read.resolveCategories(context).containsCategory(drinks, false));
	}

	@Test
	public void categorySpecificTreeIsKeptUntilSwitchedOff() {
		ShoppingList list = new ShoppingList("Weekly", 0, false, false, 0);
		CategoryNode global = list.resolveCategories(context);
		// A new list without its own tree resolves to the global one, which starts with Food and
		// Household.
		assertEquals(2, global.getChildren().length); // Food and Household are seeded
		assertEquals(0, list.getType());
		list.setCategoriesSpecific(true);
		CategoryNode own = list.resolveCategories(context);
		NodeData garden = child(own, "Garden");
		// Switching the own tree on a second time keeps the same tree object, with Garden still in
		// it.
		list.setCategoriesSpecific(true);
		assertSame(own, list.resolveCategories(context));
		assertEquals(1, list.getType()); // a list with its own tree reports type 1
		list.setCategoriesSpecific(false);
		// Switching it off goes back to the global tree, which has no Garden.
		assertFalse(list.resolveCategories(context).containsCategory(garden, false));
		// Leaving local suggestions drops them.
		list.setType(1);
		list.saveItems(context, new ArrayList<>(Collections.singletonList(item("Soap", own.getData()))));
		list.setType(2);
		// At type 2 the local suggestions are null, and going back to type 1 gives an empty list
		// instead of Soap.
		assertNull(list.resolveLocalItems(context));
		list.setType(1);
		assertTrue(list.resolveLocalItems(context).isEmpty());
	}

	@Test
	public void newIdSavesASecondListAndABrokenFileFallsBackToTheBackup() throws IOException {
		ShoppingList list = new ShoppingList("Weekly", 0, false, false, 0);
		SettingsHelper.saveShoppingList(context, list);
		list.setName("Weekly 2");
		// The second save keeps the first one, "Weekly", behind as the fallback; the main .dat
		// file is then overwritten with three bytes.
		SettingsHelper.saveShoppingList(context, list);
		try (FileOutputStream out = new FileOutputStream(listFile(list, ".dat"))) {
			out.write(new byte[] { 1, 2, 3 });
		}
		// Loading the broken file gives the earlier save and rewrites .dat from it, so the file is
		// longer than the three bytes.
		assertEquals("Weekly", SettingsHelper.loadShoppingList(context, list.getListId()).toString());
		assertTrue(listFile(list, ".dat").length() > 3);
		String oldId = list.getListId();
		// With a new id the list is saved as a second list, and the list under the old id still
		// exists.
		list.regenerateId();
		assertNotEquals(oldId, list.getListId());
		SettingsHelper.saveShoppingList(context, list);
		assertEquals(2, SettingsHelper.loadShoppingLists(context).size());
		assertTrue(SettingsHelper.listExists(context, oldId));
	}

	@Test
	public void unitsAreStoredJoinedBySeparator() {
		// The units a fresh install reports before any are set.
		assertEquals(Arrays.asList("pcs", "kg", "g", "l", "ml", "pack"), SettingsHelper.getUnits(context));
		SettingsHelper.setUnits(context, new ArrayList<>(Arrays.asList("6-pack", "a; b", "kg")));
		// Units are joined with #;#;#, so entries can contain ";" and spaces and still read back
		// unchanged.
		assertEquals("6-pack#;#;#a; b#;#;#kg", PreferenceManager.getDefaultSharedPreferences(context)
				.getString(context.getString(R.string.PREF_UNITS_LIST), null));
		assertEquals(Arrays.asList("6-pack", "a; b", "kg"), SettingsHelper.getUnits(context));
	}

	@Test
	public void booleanSettingsStartFromTheirResourceDefault() {
		// Unset keys give the default from the app's resources: true for picked-at-end, false for
		// the tip.
		assertTrue(SettingsHelper.getBooleanPreference(context, "PREF_ITEMS_PICKED_AT_END"));
		assertFalse(SettingsHelper.getBooleanPreference(context, "PREF_TIP_SHOWN_MULTIPLE"));
		// toggleBooleanPreference returns the new value. Swipe delete starts true, flips to false
		// and back, while auto add and alphabetical multiple sort start false.
		assertFalse(SettingsHelper.toggleBooleanPreference(context, R.string.PREF_SWIPE_LIST_DELETE_ENABLED));
		assertFalse(SettingsHelper.getBooleanPreference(context, "PREF_SWIPE_LIST_DELETE_ENABLED"));
		assertTrue(SettingsHelper.toggleBooleanPreference(context, R.string.PREF_SWIPE_LIST_DELETE_ENABLED));
		assertTrue(SettingsHelper.toggleBooleanPreference(context, R.string.PREF_AUTO_ADD_NEW));
		assertTrue(SettingsHelper.toggleBooleanPreference(context, R.string.PREF_MULTIPLE_SORT_ALPHABETICALLY));
		// A value that is set explicitly overrides the resource default.
		SettingsHelper.setPreferenceBoolean(context, "PREF_ITEMS_PICKED_AT_END", false);
		assertFalse(SettingsHelper.getBooleanPreference(context, "PREF_ITEMS_PICKED_AT_END"));
	}

	@Test
	public void dontAskAgainIsStoredPerHintType() {
		// Each hint type has its own key, PREF_DONT_ASK_AGAIN_ followed by its number, so
		// suppressing 5 leaves 2 asking.
		SettingsHelper.setDialogSuppressed(context, 5, true);
		assertTrue(SettingsHelper.isDialogSuppressed(context, 5));
		assertFalse(SettingsHelper.isDialogSuppressed(context, 2));
		assertTrue(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("PREF_DONT_ASK_AGAIN_5", false));
		// Deleting a list asks for confirmation until that is switched off.
		assertTrue(SettingsHelper.shouldAskListDeletion(context));
		SettingsHelper.setAskListDeletion(context, false);
		assertFalse(SettingsHelper.shouldAskListDeletion(context));
	}
}
