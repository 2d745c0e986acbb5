/*
 * Checks the comparators that EntrySorter.getSorter hands out, by sorting small item arrays and
 * comparing the resulting labels. The orders covered are alphabetical, suggestion, shelf, by the
 * shown category list, and the stable and default orders that can move picked items last.
 * Preferences set after a comparator was taken still change its result, so they are read while
 * comparing. tearDown puts back the two static ValraVo flags that the last test changes.
 */
package com.valravo.listitem;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Color;

import com.valravo.R;
import com.valravo.ValraVo;
import com.valravo.settings.SettingsHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * The orders the list, the share text, the suggestions and the widget rows are sorted in.
 */
@RunWith(RobolectricTestRunner.class)
public class EntrySorterTest {
	private Context context;
	private EntrySorter sorter;


	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		sorter = EntrySorter.getSorter(context);
	}

	@After
	public void tearDown() {
		// These flags are static, so a value left by one test would carry into the next test in
		// the same process.
		ValraVo.pickedItemsAtEnd = true;
		ValraVo.sortingActive = false;
	}

	/** An item whose shelf position in category is position (null: none). */
	private static ListItem item(String name, String unit, NodeData category, Integer position) {
		// Only name, unit, category and shelf position vary; the other constructor values are
		// fixed.
		ListItem item = new ListItem(0, 1, name, category, 0, unit, Integer.MAX_VALUE, false, Color.BLACK, "");
		// A null position leaves the item without one, and shelfOrder sorts such items after all
		// others.
		item.setShelfPosition(category, position);
		return item;
	}

	private static List<String> sorted(Comparator<ListItem> order, ListItem... items) {
		List<ListItem> list = new ArrayList<>(Arrays.asList(items));
		// List.sort is stable, so items the comparator treats as equal keep their order in the
		// array.
		list.sort(order);
		List<String> labels = new ArrayList<>();
		// getLabel adds the unit in brackets when there is one, as in "Milk [l]".
		for (ListItem item : list)
			labels.add(item.getLabel());
		return labels;
	}

	private void setPreference(int key, boolean value) {
		SettingsHelper.setPreferenceBoolean(context, context.getString(key), value);
	}

	@Test
	public void alphabeticalIgnoresCaseAndAccentsThenUnitAndPutsImportantFirstOnRequest() {
		NodeData food = new NodeData("Food");
		ListItem zucchini = item("Zucchini", "", food, null);
		zucchini.setImportant(true);
		ListItem[] items = { item("banana", "", food, null), zucchini, item("Milk", "l", food, null),
				item("Äpfel", "", food, null), item("milk", "bottle", food, null), item("apple", "", food, null) };
		// Case and accents are ignored, so "Äpfel" sorts as apfel, before apple. The two milks tie
		// on the name and are split by unit, bottle before l.
		assertEquals(Arrays.asList("Äpfel", "apple", "banana", "milk [bottle]", "Milk [l]", "Zucchini"),
				sorted(sorter.alphabeticalOrder, items));
		// Without the important-first setting, the suggestion order matches the alphabetical
		// order.
		assertEquals(sorted(sorter.alphabeticalOrder, items), sorted(sorter.suggestionOrder, items));
		// Once this is set, only alphabeticalOrder moves the important Zucchini to the front;
		// suggestionOrder keeps Äpfel first.
		setPreference(R.string.PREF_SORT_IMPORTANT_FIRST, true);
		assertEquals("Zucchini", sorted(sorter.alphabeticalOrder, items).get(0));
		assertEquals("Äpfel", sorted(sorter.suggestionOrder, items).get(0));
	}

	@Test
	public void shelfOrderFollowsPositionsWithNoneLastUnlessIgnored() {
		NodeData food = new NodeData("Food");
		NodeData shop = new NodeData("Shop");
		ListItem cheese = item("Cheese", "", food, 500);
		// A position in the category the row is shown under comes first.
		cheese.setOverrideCategory(shop);
		cheese.setPositionForOverride(1500);
		ListItem[] items = { item("Tea", "", food, 2000), item("Bread", "", food, null), cheese,
				item("Milk", "", food, 1000), item("Apple", "", food, 0) };
		// Cheese's shop position 1500 is used instead of 500, so it lands between Milk 1000 and
		// Tea 2000. Apple at 0 comes after the positive positions, and Bread, with no position,
		// comes last.
		assertEquals(Arrays.asList("Milk", "Cheese", "Tea", "Apple", "Bread"), sorted(sorter.shelfOrder, items));
		setPreference(R.string.PREF_IGNORE_SHELF_POSITION_FOR_AUTO_SORT, true);
		// With the ignore setting the positions play no part and the names decide.
		assertEquals(Arrays.asList("Apple", "Bread", "Cheese", "Milk", "Tea"), sorted(sorter.shelfOrder, items));
	}

	@Test
	public void categoryOrderGroupsByTheCategoryListReadAtCompareTime() {
		NodeData food = new NodeData("Food");
		NodeData household = new NodeData("Household");
		List<CategoryNode> categories = new ArrayList<>(Arrays.asList(
				new CategoryNode(null, food), new CategoryNode(null, household)));
		// Reads the live categories list on each call, so reordering the list later changes what
		// an existing comparator sees.
		ListItem.IndexedList<CategoryNode> shown = new ListItem.IndexedList<CategoryNode>() {
			@Override
			public CategoryNode get(int index) {
				return categories.get(index);
			}

			@Override
			public int size() {
				return categories.size();
			}
		};
		ListItem[] items = { item("Soap", "", household, 1000), item("Apple", "", food, 2000),
				item("Pen", "", new NodeData("Office"), 1), item("Milk", "", food, 1000) };
		// In mode 2 the expected order groups by the category's index in shown, then by shelf
		// position; Office is not in the list, so Pen comes last. In mode 1 the food items come by
		// name instead.
		Comparator<ListItem> byShelf = sorter.comparatorFor(context, 2, shown);
		assertEquals(Arrays.asList("Milk", "Apple", "Soap", "Pen"), sorted(byShelf, items));
		assertEquals(Arrays.asList("Apple", "Milk", "Soap", "Pen"), sorted(sorter.comparatorFor(context, 1, shown), items));
		// Moving Household to the front changes byShelf's result without taking a new comparator:
		// Soap now leads.
		categories.add(0, categories.remove(1));
		assertEquals(Arrays.asList("Soap", "Milk", "Apple", "Pen"), sorted(byShelf, items));
	}

	@Test
	public void pickedRowsGoLastOnlyWithThePreferenceAndOutsideManualSorting() {
		NodeData food = new NodeData("Food");
		ListItem[] items = new ListItem[3];
		for (int i = 0; i < items.length; i++) {
			// The order a refresh stamps into the sort index and the list order.
			items[i] = item("Item " + i, "", food, null);
			// Sort index and list order both equal i, so every order starts from the same base and
			// only the picked flag can move a row.
			items[i].setSortIndex(i);
			items[i].setListOrder(i);
		}
		// Item 0 is marked picked; both orders below are expected to move it behind the others.
		items[0].toggleChecked();
		List<String> pickedLast = Arrays.asList("Item 1", "Item 2", "Item 0");
		List<String> unchanged = Arrays.asList("Item 0", "Item 1", "Item 2");
		assertEquals(pickedLast, sorted(sorter.stableOrder, items));
		assertEquals(pickedLast, sorted(sorter.defaultOrder, items));
		// While manual sorting is active, stableOrder keeps the picked row in place.
		ValraVo.sortingActive = true;
		assertEquals(unchanged, sorted(sorter.stableOrder, items));
		ValraVo.sortingActive = false;
		// With pickedItemsAtEnd off, defaultOrder also keeps the picked row in place.
		ValraVo.pickedItemsAtEnd = false;
		assertEquals(unchanged, sorted(sorter.defaultOrder, items));
	}
}
