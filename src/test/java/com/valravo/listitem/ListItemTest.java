/*
 * Checks the rules of a single ListItem: line totals with sale price and deposit, the row and form
 * texts, copies, and the matching methods. It also checks the stream format of writeTo and of the
 * stream constructor, including a first-version record, and how SearchMatch ranks hits. roundTrip
 * is shared with CategoryNodeTest: it runs a Writer on an in-memory ObjectOutputStream and returns
 * an ObjectInputStream over the written bytes. tearDown clears the static SettingsHelper.nameFirst
 * that one test sets.
 */
package com.valravo.listitem;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.text.SpannableStringBuilder;

import com.valravo.settings.SettingsHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The rules of one list item: quantities, prices, matching, storage, and how search hits are
 * ordered (SearchMatch).
 */
@RunWith(RobolectricTestRunner.class)
public class ListItemTest {

	/**
	 * Lets a test pass a write method such as milk::writeTo, or a lambda that writes raw fields.
	 */
	interface Writer {
		void write(ObjectOutputStream out) throws IOException;
	}

	/** Writes as the app's files do and opens what was written for reading. */
	static ObjectInputStream roundTrip(Writer writer) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// The output stream is closed before the bytes are taken, which flushes its buffered block
		// data; without that the last writes could be missing.
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			writer.write(out);
		}
		return new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()));
	}


	private static ListItem item(String name, float quantity, float price, NodeData category) {
		// Unit pk, sort index 0 and colour black are fixed; only name, amount, price and category
		// vary.
		return new ListItem(0, quantity, name, category, price, "pk", Integer.MAX_VALUE, false, Color.BLACK, "");
	}

	/** The row text and the price text, as ValraVo's rows show them. */
	private static String row(ListItem item) {
		SpannableStringBuilder label = new SpannableStringBuilder();
		SpannableStringBuilder details = new SpannableStringBuilder();
		// label receives the amount, unit and name, and details the bracketed price text; the
		// other arguments stay fixed here.
		item.appendDetails(label, details, false, true, null);
		return label + "|" + details;
	}

	@After
	public void tearDown() {
		// nameFirst is static, so a value set in one test would change the row text of later
		// tests.
		SettingsHelper.nameFirst = false;
	}

	@Test
	public void totalCountsSpecialPriceAndDepositPerUnit() {
		ListItem milk = item("Milk", 3, 1.99f, new NodeData("Food"));
		milk.setDeposit(0.25f);
		// The deposit is added per unit: 3 × (1.99 + 0.25) = 6.72.
		assertEquals(6.72f, milk.getTotalPrice(false), 0.001f);
		milk.setSalePrice(1.49f);
		// The sale price replaces the price: 3 × (1.49 + 0.25) = 5.22.
		assertEquals(5.22f, milk.getTotalPrice(false), 0.001f);
		// An empty amount counts as one only on lists that allow it.
		milk.setQuantity(0);
		assertEquals(0f, milk.getTotalPrice(false), 0f);
		// Passing true counts one unit: 1.49 + 0.25 = 1.74.
		assertEquals(1.74f, milk.getTotalPrice(true), 0.001f);
	}

	@Test
	public void rowShowsPriceDifferenceAndLineTotalBesideTheAmount() {
		// The default locale is fixed so that the decimal point is a full stop.
		Locale.setDefault(Locale.US);
		ListItem milk = item("Milk", 3, 2.5f, new NodeData("Food"));
		milk.setSalePrice(2f);
		// The sale price 2.00 is shown with its difference from 2.50. The line total is 3 × 2.00 =
		// 6.00, and its difference is 3 × -0.50 = -1.50.
		assertEquals("3 pk Milk| [2.00(-0.50)/6.00(-1.50)]", row(milk));
		milk.setQuantity(1.5f);
		// A fractional amount keeps its decimal: 1.5 × 2.00 = 3.00 and 1.5 × -0.50 = -0.75.
		assertEquals("1.5 pk Milk| [2.00(-0.50)/3.00(-0.75)]", row(milk));
		milk.setQuantity(1);
		milk.setSalePrice(0);
		// Without a sale price only the price appears, and an amount of 1 shows no line total.
		assertEquals("1 pk Milk| [2.50]", row(milk));
		SettingsHelper.nameFirst = true;
		// nameFirst puts the name ahead of the amount and unit, with a comma between.
		assertEquals("Milk, 1 pk| [2.50]", row(milk));
		milk.setQuantity(0);
		// With amount 0 the amount and unit are left out.
		assertEquals("Milk| [2.50]", row(milk));
	}

	@Test
	public void formShowsAmountAndPriceWithoutNeedlessDecimals() {
		ListItem tea = item("Tea", 2, 1.5f, new NodeData("Food"));
		// Whole amounts show no decimals, and prices show at least two.
		assertEquals("2", tea.formatQuantity());
		assertEquals("1.50", tea.formatPrice());
		tea.setQuantity(0.25f);
		tea.setPrice(0.125f);
		assertEquals("0.25", tea.formatQuantity());
		// Up to three decimals are kept as needed: 0.125 stays as it is, and 1/3 becomes 0.333.
		assertEquals("0.125", tea.formatPrice());
		tea.setQuantity(1 / 3f);
		assertEquals("0.333", tea.formatQuantity());
	}

	@Test
	public void copyClampsNegativeAmountAndOwnsItsPositions() {
		NodeData food = new NodeData("Food");
		NodeData shop = new NodeData("Shop");
		ListItem milk = item("Milk", -2, 1, food);
		milk.setShelfPosition(shop, 700);
		milk.setDeposit(0.25f);
		ListItem copy = milk.copy();
		// The negative amount -2 becomes 0 in the copy, while the deposit and the shop position
		// carry over.
		assertEquals(0f, copy.getQuantity(), 0f);
		assertEquals(0.25f, copy.getDeposit(), 0f);
		assertEquals(700, copy.getPositionFor(shop));
		// Changing the copy's position leaves the original at 700, so each item holds its own
		// positions.
		copy.setShelfPosition(shop, 900);
		assertEquals(700, milk.getPositionFor(shop));
	}

	@Test
	public void matchingComparesNameCategoryUnitAndComment() {
		NodeData food = new NodeData("Food");
		ListItem milk = item("Milk", 1, 1, food);
		// food.copy() still matches Food, while a new NodeData named Food does not.
		ListItem other = item("Milk", 2, 3, food.copy());
		assertTrue(milk.matchesItem(other));
		// isEquivalentTo is false here, so unlike matchesItem it notices the different amount or
		// price.
		assertFalse(milk.isEquivalentTo(other));
		other.setComment("lactose free");
		assertFalse(milk.matchesItem(other));
		// matchesFields with false still matches despite the comment, but it fails once the unit
		// differs.
		assertTrue(milk.matchesFields(other, false));
		other.setUnit("l");
		assertFalse(milk.matchesFields(other, false));
		assertFalse(milk.matchesItem(item("Milk", 1, 1, new NodeData("Food"))));
		// Names compare with case, so "milk" does not match "Milk".
		assertFalse(milk.matchesItem(item("milk", 1, 1, food)));
	}

	@Test
	public void storedItemReadsBackWithEveryField() throws IOException {
		NodeData food = new NodeData("Food");
		NodeData shop = new NodeData("Shop");
		// Every field gets a non-default value so that the round trip checks each one.
		ListItem milk = new ListItem(4, 2.5f, "Milk", food, 1.99f, "pk", 1500, true, Color.RED, "organic");
		milk.setSalePrice(1.49f);
		milk.setDeposit(0.25f);
		milk.setImportant(true);
		milk.setListOrder(7);
		milk.toggleChecked();
		// The own category is dropped from the additional ones.
		milk.setAdditionalCategories(new ArrayList<>(Arrays.asList(food, shop)));
		milk.setShelfPosition(shop, 800);
		// isEquivalentTo covers the compared fields, and the asserts below cover picked state,
		// indices, categories and positions.
		ListItem read = new ListItem(roundTrip(milk::writeTo));
		assertTrue(read.isEquivalentTo(milk));
		assertTrue(read.isChecked());
		assertEquals(4, read.getSortIndex());
		assertEquals(7, read.getListOrder());
		assertArrayEquals(new NodeData[] { shop }, read.getAdditionalCategories());
		assertEquals(800, read.getPositionFor(shop));
		// A stored colour 0 (transparent) reads back as black.
		ListItem plain = new ListItem(0, 1, "Tea", food, 0, "", 0, false, 0, "");
		assertEquals(Color.BLACK, new ListItem(roundTrip(plain::writeTo)).getColor());
	}

	@Test
	public void firstVersionStreamGetsTheDefaultsOfLaterFields() throws IOException {
		NodeData food = new NodeData("Food");
		// Fields in the order the first format held them: a leading 1, the amount as an int, name,
		// price, unit, the picked flag, the list order and the category.
		ListItem read = new ListItem(roundTrip(out -> {
			out.writeInt(1);
			out.writeInt(2); // the amount was an int
			out.writeUTF("Milk");
			out.writeFloat(1.5f);
			out.writeUTF("pk");
			out.writeBoolean(true);
			out.writeInt(3);
			food.write(out);
		}));
		assertTrue(read.matchesItem(item("Milk", 0, 0, food)));
		assertEquals(2f, read.getQuantity(), 0f);
		assertEquals(1.5f, read.getPrice(), 0f);
		// Fields the first format lacked get defaults: no sale price, deposit or important flag,
		// position Integer.MAX_VALUE and colour black.
		assertFalse(read.hasSalePrice() || read.hasDeposit() || read.isImportant());
		assertTrue(read.isChecked());
		assertEquals(3, read.getListOrder());
		assertEquals(Integer.MAX_VALUE, read.getPositionFor(food));
		assertEquals(Color.BLACK, read.getColor());
	}

	/** Names of the suggestions matching query, in the order the suggestion filter shows them. */
	private static List<String> search(String query, boolean preferName, boolean ownerSearch, ListItem... items) {
		ArrayList<SearchMatch> matches = new ArrayList<>();
		for (ListItem item : items) {
			// Normalizing the query the way the suggestion filter does lets "apf" find "Äpfel".
			SearchMatch match = new SearchMatch(item, ListItem.normalizeForSearch(query), preferName, ownerSearch, null);
			if (match.matchesSearch())
				matches.add(match);
		}
		// SearchMatch's natural order ranks the hits, and Collections.sort keeps the input order
		// among ties.
		Collections.sort(matches);
		List<String> names = new ArrayList<>();
		for (SearchMatch match : matches)
			names.add(match.getItem().getName());
		return names;
	}

	@Test
	public void searchPutsNameHitsFirstAndEarlierHitsAhead() {
		NodeData bakery = new NodeData("Bakery");
		ListItem butter = item("Buttermilk", 1, 0, bakery);
		ListItem milk = item("Milk", 1, 0, bakery);
		ListItem soy = item("Soy MILK", 1, 0, bakery);
		ListItem yoghurt = item("Yoghurt", 1, 0, new NodeData("Fresh milk"));
		ListItem cheese = item("Cheese", 1, 0, new NodeData("Milk products"));
		ListItem[] all = { yoghurt, butter, cheese, item("Bread", 1, 0, bakery), soy, milk };
		// Name hits come first, ranked by where "milk" starts: Milk at 0, Soy MILK at 4,
		// Buttermilk at 6. The hits only in the category follow in input order.
		assertEquals(Arrays.asList("Milk", "Soy MILK", "Buttermilk", "Yoghurt", "Cheese"), search("milk", false, false, all));
		// Category text breaks ties only with ownerSearch.
		assertEquals(Arrays.asList("Milk", "Soy MILK", "Buttermilk", "Cheese", "Yoghurt"), search("Milk", false, true, all));
		// preferName puts suggestions already on the list (sort index other than -1) first.
		milk.setSortIndex(-1);
		soy.setSortIndex(-1);
		// Buttermilk keeps the helper's sort index 0, so it comes ahead of the exact Milk, which
		// is set to -1.
		assertEquals(Arrays.asList("Buttermilk", "Milk", "Soy MILK"), search("milk", true, false, butter, soy, milk));
		assertEquals(Arrays.asList("Äpfel"), search("apf", false, false, item("Äpfel", 1, 0, bakery)));
	}
}
