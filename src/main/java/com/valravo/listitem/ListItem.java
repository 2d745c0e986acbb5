/*
 * Holds one shopping-list entry: quantity, name, unit, prices, deposit, coloring, a comment, and a
 * home category with optional additional and override categories. It also keeps a shelf position
 * for each category, stored in a map keyed by category id. Display goes through updateView, which
 * fills one to three TextViews from appendDetails, buildSpannable or describeWithCategories.
 * applyStyle then colors, strikes through or bolds that text according to the checked, colored and
 * important state. Ordering reads the static flags ValraVo.sortingActive and
 * ValraVo.pickedItemsAtEnd, so results shift when those flags change. writeTo and the stream
 * constructor must agree field by field, and the constructor fills defaults for fields a stream's
 * version lacks.
 */
package com.valravo.listitem;

import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.TextView;

import com.valravo.NumberUtils;
import com.valravo.ValraVo;
import com.valravo.settings.SettingsHelper;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;

public class ListItem implements Comparable<ListItem>, SpannableNodeView {
	public static interface IndexedList<T> {
		T get(int index);

		int size();
	}

	private float quantity;
	private String name;
	private float price;
	/**
	 * A value of 0 means no sale price: hasSalePrice tests for exactly 0, and getEffectivePrice
	 * then falls back to price.
	 */
	private float salePrice;
	private NodeData category;
	/**
	 * When non-null, it replaces category in getDisplayPosition, getEffectiveCategory, getColor
	 * and setPositionForOverride; writeTo does not store it and copy does not carry it over.
	 */
	private NodeData overrideCategory;
	private boolean checked;
	private int sortIndex;
	/**
	 * sortIndex drives compareTo and listOrder drives compareListOrder; from version 8 on, the two
	 * are stored separately.
	 */
	private int listOrder;
	/**
	 * May be null; getAdditionalCategories returns the empty array instead, so read it through
	 * that getter.
	 */
	private NodeData[] additionalCategories;
	private String unit;
	private boolean colored;
	/**
	 * Shown only while colored is set; readColor turns a stored Color.TRANSPARENT into
	 * Color.BLACK.
	 */
	private int color;
	private boolean important;
	private String comment;
	private float deposit;
	/**
	 * Shelf position per category id; a missing id reads as Integer.MAX_VALUE through
	 * getPositionFor.
	 */
	private HashMap<Long, Integer> positions;

	/**
	 * Returned by getAdditionalCategories in place of null, so callers can loop over it without a
	 * null check.
	 */
	private static final NodeData[] EMPTY_CATEGORIES = new NodeData[0];
	/**
	 * A single shared placeholder with sortIndex 15000, quantity 0 and position 1 in its own
	 * category; a setter called on it changes it for every holder.
	 */
	public static final ListItem DUMMY_ITEM = new ListItem(15000, 0, "DUMMY", new NodeData("DUMMY"), 0, "X", 1, false, Color.BLACK, "");

	/**
	 * category must be non-null because its id keys the first position. listOrder starts equal to
	 * sortIndex.
	 */
	public ListItem(int sortIndex, float quantity, String label, NodeData category, float price, String unit, int position, boolean colored, int color,
			String comment) {
		super();
		this.quantity = quantity;
		this.name = label;
		this.category = category;
		this.price = price;
		// Sale price and deposit start at 0, meaning none, and additionalCategories and
		// overrideCategory stay null.
		this.salePrice = 0;
		this.unit = unit;
		this.positions = new HashMap<Long, Integer>();
		this.positions.put(this.category.getId(), position);
		this.checked = false;
		this.sortIndex = sortIndex;
		this.listOrder = sortIndex;
		this.important = false;
		this.colored = colored;
		this.color = color;
		this.comment = comment;
		this.deposit = 0f;
	}

	/**
	 * Mode 0 puts name and price details into one builder, mode 1 gives name, unit and owner
	 * categories, and mode 2 gives only the label; any other mode gives empty text.
	 */
	private Spannable buildSpannable(boolean darkMode, boolean showPrices, int listMode, HashMap<NodeData, CategoryNode> shopTree) {
		SpannableStringBuilder res = new SpannableStringBuilder();
		if (listMode == 0) {
			// Passing res as both sb and details puts the price bracket right after the name, and
			// applyStyle, seeing the two as equal, styles that text once.
			appendDetails(res, res, darkMode, showPrices, shopTree);
		} else if (listMode == 1) {
			res = (SpannableStringBuilder) describeWithCategories(shopTree);
			final String text = res.toString();
			// The "(" is searched for from the line break on, so a parenthesis in the name or unit
			// is skipped; in "Milk [1 l]\n(Dairy)" the 80% part starts at "(Dairy)".
			final int startIndexSmall = text.indexOf("(", text.indexOf("\n"));
			res.setSpan(new RelativeSizeSpan(0.8f), startIndexSmall, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

			// applyStyle is not used in this mode, so a checked item is not struck through here;
			// the item color covers the first line only.
			if (this.colored)
				res.setSpan(new ForegroundColorSpan(this.color), 0, startIndexSmall, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		} else if (listMode == 2) {
			res.append(getLabel());
		}

		return res;
	}

	/**
	 * Two null comments count as equal; a null comment never equals a non-null one.
	 */
	private boolean hasSameComment(final ListItem item) {
		if ((comment == null && item.comment == null) || (comment != null && comment.equals(item.comment)))
			return true;
		return false;
	}

	/**
	 * Any read failure is rethrown unchanged through sneakyThrow.
	 */
	private int readColor(ObjectInputStream inStream) {
		try {
			final int value = inStream.readInt();
			if (value == Color.TRANSPARENT)
				return Color.BLACK;
			return value;
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	/**
	 * Lower-cases with German rules, then decomposes to NFD and strips combining marks, so "Äpfel"
	 * becomes "apfel"; text already in NFD form, such as plain ASCII, skips the strip step.
	 */
	public static String normalizeForSearch(final String s) {
		final String helper = s.toLowerCase(Locale.GERMAN);
		if (!Normalizer.isNormalized(helper, Normalizer.Form.NFD)) {
			return Normalizer.normalize(helper, Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
		}
		return helper;
	}

	// ------------------ Helper ------------------//
	private StringBuilder appendOwnerPrefix(final StringBuilder sb, final NodeData item, final HashMap<NodeData, CategoryNode> shopTree) {
		final CategoryNode categoryNode = shopTree.get(item);
		if (categoryNode != null) {
			final CategoryNode category = categoryNode.getParent();
			if (category != null) {
				final CategoryNode rootNode = category.getParent();
				if (rootNode != null) {
					sb.insert(0, " - ");
					sb.insert(0, category.getData().toString());
				}
			}
		}
		return sb;
	}

	/**
	 * A quantity of 0 counts as 1 only when amountOptional is set, otherwise the result is 0. Example: value
	 * 2.5 gives 2.5 or 0 at quantity 0, and 7.5 at quantity 3.
	 */
	private float bundled(boolean amountOptional, float value) {
		float multiplier = getQuantity();
		if (amountOptional && multiplier == 0)
			multiplier = 1;
		return NumberUtils.roundToHundredths(value * multiplier);
	}

	/**
	 * A non-zero value with at most two decimals prints with exactly two, so 1.5 gives "1.50".
	 * Zero and finer values go through %.3f and NumberUtils.stripTrailingZero. Locale.US keeps the
	 * decimal point a dot.
	 */
	private String formatNumber(float value) {
		if (value != 0 && value * 100f == (int) (value * 100f))
			return String.format(Locale.US, "%.2f", value);
		return NumberUtils.stripTrailingZero(String.format(Locale.US, "%.3f", value));
	}

	public String getName() {
		return name;
	}

	public String getComment() {
		return comment;
	}

	public int getSortIndex() {
		return sortIndex;
	}

	public int getListOrder() {
		return listOrder;
	}

	public float getPrice() {
		return price;
	}

	/**
	 * Price and deposit are each multiplied by the quantity and rounded to hundredths separately.
	 * Example: price 1.99, deposit 0.5, quantity 3 gives 5.97 + 1.5 = 7.47.
	 */
	public float getTotalPrice(boolean amountOptional) {
		return bundled(amountOptional, getEffectivePrice()) + bundled(amountOptional, deposit);
	}

	public float getSalePrice() {
		return salePrice;
	}

	public float getEffectivePrice() {
		return hasSalePrice() ? getSalePrice() : getPrice();
	}

	/**
	 * Lookup is by id, so two NodeData with the same id share one slot.
	 */
	public int getPositionFor(NodeData item) {
		final Integer position = this.positions.get(item.getId());
		return position == null ? Integer.MAX_VALUE : position;
	}

	public int getDisplayPosition() {
		return getPositionFor(this.overrideCategory != null ? this.overrideCategory : this.category);
	}

	int getOwnPosition() {
		return getPositionFor(this.category);
	}

	/**
	 * Builds a new map with the same entries, so later puts on either map leave the other
	 * unchanged.
	 */
	public HashMap<Long, Integer> copyPositions() {
		final HashMap<Long, Integer> res = new HashMap<Long, Integer>();
		for (Long key : this.positions.keySet()) {
			res.put(key, this.positions.get(key));
		}
		return res;
	}

	public String getUnit() {
		return unit;
	}

	public int getColor() {
		return color;
	}

	public void applyStyle(boolean darkMode, Spannable label, Spannable itemText) {
		if (this.checked) {
			// Checked items are struck through in grey: rgb(100,100,100) in dark mode,
			// rgb(200,200,200) otherwise. Their own color is ignored.
			int value = darkMode ? 100 : 200;
			final int color = Color.rgb(value, value, value);
			label.setSpan(new ForegroundColorSpan(color), 0, label.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			label.setSpan(new StrikethroughSpan(), 0, label.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			// When the same Spannable is passed twice, this check skips the second round of spans;
			// an empty detail text gets no span.
			if (!itemText.equals(label) && itemText.length() > 0) {
				itemText.setSpan(new ForegroundColorSpan(color), 0, itemText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				itemText.setSpan(new StrikethroughSpan(), 0, itemText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		} else {
			// Unchecked items are white in dark mode and rgb(20,20,20) otherwise. An item's
			// own color replaces either one, but only while it is unchecked.
			int color = darkMode ? Color.WHITE : Color.rgb(20, 20, 20);
			if (this.colored)
				color = this.color;
			label.setSpan(new ForegroundColorSpan(color), 0, label.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			if (!itemText.equals(label) && itemText.length() > 0) {
				itemText.setSpan(new ForegroundColorSpan(color), 0, itemText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
	}

	public boolean hasDeposit() {
		return this.deposit != 0;
	}

	public boolean hasSalePrice() {
		return this.salePrice != 0;
	}

	public boolean isImportant() {
		return important;
	}

	public boolean isChecked() {
		return checked;
	}

	/**
	 * Checked state, additional categories and the override category are not compared.
	 */
	public boolean isEquivalentTo(ListItem item) {
		// Both positions are read for this item's category; matchesItem already requires the two
		// category ids to be equal, so both sides refer to the same slot.
		return matchesItem(item) && this.price == item.price
				&& this.getPositionFor(this.category) == item.getPositionFor(this.category)
				&& this.salePrice == item.salePrice && this.quantity == item.quantity
				&& this.important == item.important && this.color == item.color && this.colored == item.colored
				&& this.deposit == item.deposit;
	}

	public boolean isColored() {
		return colored;
	}

	public void setQuantity(float quantity) {
		this.quantity = quantity;
	}

	/**
	 * Removes the first entry equal to the item's own category from the caller's list, which
	 * changes that list. An empty list gives an empty array, not null.
	 */
	public void setAdditionalCategories(ArrayList<NodeData> newCategories) {
		if (newCategories != null) {
			newCategories.remove(this.category);
			this.additionalCategories = newCategories.toArray(new NodeData[newCategories.size()]);
		} else {
			this.additionalCategories = null;
		}
	}

	/**
	 * With more than two views, prices shown and listMode 0, the quantity and name go to view 0,
	 * the price bracket to view 1 and the comment to view 2. Otherwise view 0 gets
	 * buildSpannable's single text, and when exactly two views are given, view 1 gets the comment.
	 * Any views beyond those are left untouched.
	 */
	@Override
	public void updateView(boolean darkMode, int listMode, HashMap<NodeData, CategoryNode> shopTree,
			ArrayList<TextView> listTextViews) {
		if (listTextViews != null && listTextViews.size() > 0) {
			if (listTextViews.size() > 2 && ValraVo.showPricesInList && listMode == 0) {
				final SpannableStringBuilder itemE = new SpannableStringBuilder();
				final SpannableStringBuilder detailE = new SpannableStringBuilder();

				// Separate builders keep the price bracket out of the name text, unlike mode 0 of
				// buildSpannable.
				appendDetails(itemE, detailE, darkMode, ValraVo.showPricesInList, shopTree);
				listTextViews.get(0).setText(itemE);
				listTextViews.get(1).setText(detailE);

				// A comment of only spaces hides the view. Otherwise the comment is shrunk to 70%
				// and colored like the item; it is passed as both arguments so applyStyle styles
				// it once.
				if (!this.comment.trim().isEmpty()) {
					final Spannable text = new SpannableString(this.comment);
					text.setSpan(new RelativeSizeSpan(0.7f), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					applyStyle(darkMode, text, text);
					listTextViews.get(2).setText(text);
					listTextViews.get(2).setVisibility(View.VISIBLE);
				} else {
					listTextViews.get(2).setVisibility(View.GONE);
				}
			} else {
				listTextViews.get(0).setText(buildSpannable(listMode, shopTree));
				if (listTextViews.size() == 2) {
					if (!this.comment.trim().isEmpty()) {
						final Spannable text = new SpannableString(this.comment);
						text.setSpan(new RelativeSizeSpan(0.7f), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						applyStyle(darkMode, text, text);
						listTextViews.get(1).setText(text);
						listTextViews.get(1).setVisibility(View.VISIBLE);
					} else {
						listTextViews.get(1).setVisibility(View.GONE);
					}
				}
			}
		}
	}

	public void setCategory(NodeData category) {
		this.category = category;
	}

	public void setPrice(float price) {
		this.price = price;
	}

	public void setImportant(boolean important) {
		this.important = important;
	}

	@Override
	public String getLabel(HashMap<NodeData, CategoryNode> shopTree) {
		// The owners from describeOwners go on a second line in parentheses, as in "Milk [1
		// l]\n(Dairy)"; a blank unit drops the bracket.
		return getName() + (unit.trim().isEmpty() ? "" : " [" + getUnit() + "]") + "\n" +
				"(" + describeOwners(shopTree) + ")";
	}

	public void setOverrideCategory(NodeData override) {
		this.overrideCategory = override;
	}

	public void setDeposit(float deposit) {
		this.deposit = deposit;
	}

	@Override
	public void setLabel(String value) {
		this.name = value;
	}

	@Override
	public Spannable buildSpannable(int listMode, HashMap<NodeData, CategoryNode> shopTree) {
		return buildSpannable(SettingsHelper.darkMode, ValraVo.showPricesInList, listMode, shopTree);
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	@Override
	public int getColor(HashMap<NodeData, CategoryNode> shopTree) {
		// The color comes from the effective category's node, so an override category wins. With
		// no tree or no node, the result is white in dark mode and black otherwise.
		if (shopTree != null) {
			CategoryNode categoryNode = shopTree.get(getEffectiveCategory());
			if (categoryNode != null)
				return categoryNode.getColor(shopTree);
		}
		return SettingsHelper.darkMode ? Color.WHITE : Color.BLACK;
	}

	public void setSortIndex(int sortIndex) {
		this.sortIndex = sortIndex;
	}

	public void setListOrder(int listOrder) {
		this.listOrder = listOrder;
	}

	public void toggleChecked() {
		checked = !checked;
	}

	public void setSalePrice(float salePrice) {
		this.salePrice = salePrice;
	}

	@Override
	public int compareTo(ListItem item) {
		// With pickedItemsAtEnd set and sortingActive clear, unchecked items order before
		// checked ones whatever their sort index. Otherwise, and between items with the same
		// checked state, ascending sortIndex decides, and equal indices compare as 0.
		if (ValraVo.sortingActive || !ValraVo.pickedItemsAtEnd || this.checked || !item.checked) {
			if (!ValraVo.sortingActive && ValraVo.pickedItemsAtEnd && this.checked && !item.checked)
				return 1;
			if (this.sortIndex >= item.sortIndex)
				return this.sortIndex > item.sortIndex ? 1 : 0;
		}
		// Reached when this item's index is lower, or when unchecked-first ordering puts this
		// unchecked item before a checked one; e.g. an unchecked index 9 against a checked index
		// 2.
		return -1;
	}

	/**
	 * Applies the same rules as compareTo, but to listOrder.
	 */
	int compareListOrder(ListItem item) {
		if (ValraVo.sortingActive || !ValraVo.pickedItemsAtEnd || this.checked || !item.checked) {
			if (!ValraVo.sortingActive && ValraVo.pickedItemsAtEnd && this.checked && !item.checked)
				return 1;
			if (this.listOrder >= item.listOrder)
				return this.listOrder > item.listOrder ? 1 : 0;
		}
		return -1;
	}

	public void setShelfPosition(NodeData item, Integer position) {
		// Null and 0 both mean no position and are stored as Integer.MAX_VALUE, the same value
		// getPositionFor gives for a missing entry.
		if (position == null || position == 0) {
			position = Integer.MAX_VALUE;
		}
		this.positions.put(item.getId(), position);
	}

	public boolean matchesItem(ListItem item) {
		return matchesFields(item, true);
	}

	public void setPositionForOverride(int position) {
		// Writes the slot that getDisplayPosition reads, so an override category gets its own
		// position.
		setShelfPosition(this.overrideCategory != null ? this.overrideCategory : this.category, position);
	}

	public boolean matchesFields(ListItem item, boolean includeComment) {
		// Identity is exact, case-sensitive name and unit plus the category id, with the comment
		// optional; prices, quantity and positions do not count.
		return name.equals(item.name) && this.category.getId() == item.category.getId() && unit.equals(item.unit)
				&& (!includeComment || hasSameComment(item));
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}

	/**
	 * A negative quantity is clamped to 0. Checked, important, sale price and override category start at
	 * the constructor's defaults in the copy.
	 */
	public ListItem copy() {
		final float quantity = this.quantity >= 0 ? this.quantity : 0;
		final ListItem itemX = new ListItem(this.sortIndex, quantity, this.name, this.category, this.price,
				this.unit, getPositionFor(this.category), this.colored, this.color, this.comment);
		// copyOf gives the copy its own array, though the NodeData elements are shared; with no
		// additional categories, the copy's field stays null.
		final NodeData[] newCategories = Arrays.copyOf(getAdditionalCategories(), getAdditionalCategories().length);
		if (newCategories.length > 0) {
			itemX.additionalCategories = newCategories;
		}
		// Replaces the one-entry map built by the constructor, so the positions for every category
		// carry over.
		itemX.positions = copyPositions();
		// Set after construction because the constructor makes listOrder equal to sortIndex and
		// deposit 0.
		itemX.listOrder = this.listOrder;
		itemX.deposit = this.deposit;
		return itemX;
	}

	public void setColoring(boolean colored, int color) {
		this.colored = colored;
		this.color = color;
	}

	/**
	 * Quantity, unit and name go into sb, and the price bracket goes into details, which may be
	 * the same builder as sb. A quantity of 0 leaves out both the number and the unit.
	 */
	public void appendDetails(final SpannableStringBuilder sb, final SpannableStringBuilder details,
							  final boolean darkMode, final boolean showPrices,
							  final HashMap<NodeData, CategoryNode> shopTree) {
		if (this.quantity != 0) {
			// Whole numbers print without decimals, and one-decimal values use %.1f in the default
			// locale: 2 gives "2", 2.5 gives "2.5" or "2,5". Finer values use %.3f.
			if ((int) this.quantity == this.quantity) {
				sb.append(String.valueOf((int) this.quantity));
			} else if ((int) (this.quantity * 10) == this.quantity * 10) {
				sb.append(String.format(Locale.getDefault(), "%.1f", this.quantity));
			} else {
				sb.append(NumberUtils.stripTrailingZero(String.format(Locale.getDefault(), "%.3f", this.quantity)));
			}
			sb.append(" ").append(this.unit);
			// In name-first mode no trailing space is added, because the name and ", " are
			// inserted in front instead.
			if (!SettingsHelper.nameFirst) {
				sb.append(" ");
			}
		}

		// With SettingsHelper.nameFirst set, the name goes first: "Milk, 2 pk". Otherwise it goes last:
		// "2 pk Milk".
		if (SettingsHelper.nameFirst) {
			if (sb.length() > 0) {
				sb.insert(0, ", ");
			}
			sb.insert(0, this.name);
		} else {
			sb.append(this.name);
		}

		// Shown only when prices are on and price or sale price is non-zero. A sale price replaces
		// the regular one, and the difference follows in parentheses at 70% size.
		if (showPrices && (this.price != 0 || this.salePrice != 0)) {
			final float effectivePrice = hasSalePrice() ? this.salePrice : this.price;
			// The +1 skips the leading space, so the italic span for a sale price starts at "[".
			final int start = details.length() + 1;
			details.append(" [").append(NumberUtils.stripTrailingZero(
					String.format(Locale.getDefault(), "%.3f", NumberUtils.roundToDecimals(effectivePrice, 1000))));
			if (hasSalePrice() && this.price != 0) {
				// Example: price 2 and sale price 1.5 give a difference of -0.5.
				final float difference = this.salePrice - this.price;
				final int start2 = details.length();
				details.append("(").append(NumberUtils.stripTrailingZero(
								String.format(Locale.getDefault(), "%.3f", NumberUtils.roundToDecimals(difference, 1000))))
						.append(")");
				details.setSpan(new RelativeSizeSpan(0.7f), start2, details.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			// Quantities other than 0 and 1 add a total after "/", rounded to hundredths: an
			// effective price of 1.5 at quantity 3 gives 4.50.
			if (this.quantity != 1 && this.quantity != 0) {
				details.append("/")
						.append(
								String.format(Locale.getDefault(), "%.2f", NumberUtils.roundToHundredths(effectivePrice * this.quantity)));
				if (hasSalePrice() && this.price != 0) {
					final float difference = this.salePrice - this.price;
					final int start2 = details.length();
					details.append("(").append(String.format(Locale.getDefault(), "%.2f",
									NumberUtils.roundToHundredths(difference * this.quantity)))
							.append(")");
					details.setSpan(new RelativeSizeSpan(0.7f), start2, details.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			}
			details.append("]");
			if (hasSalePrice()) {
				details.setSpan(new StyleSpan(Typeface.ITALIC), start, details.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}

		// Styling runs after all text is appended so the spans cover the full lengths; important
		// items then get bold on top of the color.
		applyStyle(darkMode, sb, details);
		if (this.important) {
			sb.setSpan(new StyleSpan(Typeface.BOLD), 0, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			if (!details.equals(sb) && details.length() > 0) {
				details.setSpan(new StyleSpan(Typeface.BOLD), 0, details.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
	}

	/**
	 * shopTree must be non-null. When showCategoryColors is set, each owner is colored with its own
	 * category node's color.
	 */
	public CharSequence describeWithCategories(HashMap<NodeData, CategoryNode> shopTree) {
		final SpannableStringBuilder sb = new SpannableStringBuilder(this.name);
		if (!this.unit.trim().isEmpty()) {
			sb.append(" [").append(this.unit).append("]");
		}

		sb.append("\n(");
		final CategoryNode shopNode = shopTree.get(this.category);
		int from = sb.length();
		// The color is read before appending; a category missing from shopTree gets no color span.
		final Integer color = shopNode != null ? shopNode.getColor(shopTree) : null;
		// The prefix is built in a fresh StringBuilder, so it lands just before this category's
		// name and not before the item name.
		sb.append(appendOwnerPrefix(new StringBuilder(), this.category, shopTree)).append(this.category.toString());
		if (SettingsHelper.showCategoryColors && color != null) {
			sb.setSpan(new ForegroundColorSpan(color), from, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		// Each additional category gets ", " in front, plus its own prefix and color span.
		for (NodeData child : getAdditionalCategories()) {
			sb.append(", ");
			from = sb.length();
			final CategoryNode shopNode2 = shopTree.get(child);
			final Integer color2 = shopNode2 != null ? shopNode2.getColor(shopTree) : null;
			sb.append(appendOwnerPrefix(new StringBuilder(), child, shopTree)).append(child.toString());
			if (SettingsHelper.showCategoryColors && color2 != null) {
				sb.setSpan(new ForegroundColorSpan(color2), from, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		sb.append(")");

		return sb;
	}

	public float getQuantity() {
		return quantity;
	}

	public String getLabel() {
		return getName() + (unit.trim().isEmpty() ? "" : " [" + getUnit() + "]");
	}

	public NodeData[] getAdditionalCategories() {
		return this.additionalCategories == null ? EMPTY_CATEGORIES : this.additionalCategories;
	}

	public String toShortString() {
		return this.name + " (" + this.category.toString() + ")";
	}

	public String toOwnersString(HashMap<NodeData, CategoryNode> shopTree) {
		return getName() + " (" + describeOwners(shopTree) + ")";
	}

	public NodeData getCategory() {
		return category;
	}

	public NodeData getEffectiveCategory() {
		return overrideCategory != null ? overrideCategory : category;
	}

	public void writeTo(ObjectOutputStream outStream) throws IOException {
		// The fields must stay in the order the stream constructor reads them for version 10.
		final int version = 10;
		outStream.writeInt(version);
		outStream.writeFloat(this.quantity);
		outStream.writeUTF(this.name);
		outStream.writeFloat(this.price);
		outStream.writeFloat(this.salePrice);
		outStream.writeUTF(this.unit);
		outStream.writeBoolean(this.checked);
		outStream.writeInt(this.sortIndex);
		outStream.writeInt(this.listOrder);
		// Only the category's own position is written here, and each child's position follows that
		// child below. Positions held for any other id, such as the override category, are not
		// written.
		outStream.writeInt(getPositionFor(this.category));
		outStream.writeBoolean(this.important);
		outStream.writeBoolean(this.colored);
		outStream.writeInt(this.color);
		// writeUTF cannot take null, so name, unit and comment must be non-null when writing.
		outStream.writeUTF(this.comment);

		// category.write and the NodeData(ObjectInputStream) constructor must agree on NodeData's
		// own format.
		this.category.write(outStream);
		// A null array and an empty array both write a count of 0. On reading, a count of 0 leaves
		// additionalCategories null, and getAdditionalCategories turns both into the empty array.
		outStream.writeInt(this.additionalCategories != null ? this.additionalCategories.length : 0);
		if (this.additionalCategories != null) {
			for (NodeData child : this.additionalCategories) {
				child.write(outStream);
				outStream.writeInt(getPositionFor(child));
			}
		}

		// The deposit goes last, which is where the constructor reads it for version 10 and later.
		outStream.writeFloat(this.deposit);
	}

	/**
	 * With a null shopTree, or one holding at most one entry, only the category name is returned
	 * and the additional categories are left out.
	 */
	public String describeOwners(HashMap<NodeData, CategoryNode> shopTree) {
		StringBuilder sb = new StringBuilder(category.toString());
		if (shopTree != null && shopTree.size() > 1) {
			sb = appendOwnerPrefix(sb, this.category, shopTree);
			for (NodeData child : getAdditionalCategories()) {
				// the prefix goes in front of the child, not in front of the whole text
				sb.append(", ").append(appendOwnerPrefix(new StringBuilder(child.toString()), child, shopTree));
			}
		}
		return sb.toString();
	}

	@Override
	public String toString() {
		// Shows the raw category name and the sortIndex after a colon, e.g. "Milk [1 l]\n(Dairy):
		// 4".
		return getName() + (unit.trim().isEmpty() ? "" : " [" + getUnit() + "]") + "\n" + "(" + this.category.toString() + "): " + this.sortIndex;
	}

	public float getDeposit() {
		return deposit;
	}

	/**
	 * Uses Locale.US and adds a two-decimal step that appendDetails lacks: 2 gives "2", 2.5 gives
	 * "2.5", 2.25 gives "2.25".
	 */
	public String formatQuantity() {
		if ((int) this.quantity == this.quantity) {
			return String.valueOf((int) this.quantity);
		} else if ((int) (this.quantity * 10) == this.quantity * 10) {
			return String.format(Locale.US, "%.1f", this.quantity);
		} else if ((int) (this.quantity * 100) == this.quantity * 100) {
			return String.format(Locale.US, "%.2f", this.quantity);
		}
		return NumberUtils.stripTrailingZero(String.format(Locale.US, "%.3f", this.quantity));
	}

	public String formatDeposit() {
		return formatNumber(deposit);
	}

	public String formatSalePrice() {
		return formatNumber(salePrice);
	}

	public String formatPrice() {
		return formatNumber(price);
	}

	public ListItem(ObjectInputStream inStream) throws IOException {
		try {
			final int version = inStream.readInt();
			// Streams below version 6 hold quantity as an int.
			if (version >= 6) {
				this.quantity = inStream.readFloat();
			} else {
				this.quantity = inStream.readInt();
			}
			this.name = inStream.readUTF();
			this.price = inStream.readFloat();
			if (version >= 5) {
				this.salePrice = inStream.readFloat();
			} else {
				this.salePrice = 0f;
			}
			this.unit = inStream.readUTF();
			this.checked = inStream.readBoolean();
			this.sortIndex = inStream.readInt();
			// position holds sortIndex only to seed listOrder for streams below version 8. It is
			// then reset, so version 1 streams, which store no position, get Integer.MAX_VALUE.
			int position = this.sortIndex;
			if (version >= 8) {
				this.listOrder = inStream.readInt();
			} else {
				this.listOrder = position;
			}
			position = Integer.MAX_VALUE;
			if (version >= 2) {
				position = inStream.readInt();
			}
			if (version >= 3) {
				this.important = inStream.readBoolean();
			} else {
				this.important = false;
			}
			if (version >= 4) {
				this.colored = inStream.readBoolean();
				this.color = readColor(inStream);
			} else {
				this.colored = false;
				this.color = Color.BLACK;
			}
			if (version >= 9) {
				this.comment = inStream.readUTF();
			} else {
				this.comment = "";
			}

			this.category = new NodeData(inStream);
			this.positions = new HashMap<Long, Integer>();
			this.positions.put(this.category.getId(), position);
			// Before version 7 no additional categories are stored, so they stay null.
			if (version >= 7) {
				final int numOfChildren = inStream.readInt();
				if (numOfChildren > 0) {
					this.additionalCategories = new NodeData[numOfChildren];
					for (int i = 0; i < numOfChildren; i++) {
						this.additionalCategories[i] = new NodeData(inStream);
						// Each additional category's position is read right after that category,
						// matching writeTo's pairing.
						this.positions.put(this.additionalCategories[i].getId(), inStream.readInt());
					}
				} else {
					this.additionalCategories = null;
				}
			}
			// Older streams leave the deposit at 0, which hasDeposit reports as no deposit.
			if (version >= 10) {
				this.deposit = inStream.readFloat();
			}
		} catch (Throwable t) {
			// Any failure, IOException included, leaves unchanged through sneakyThrow, so the
			// constructor declares IOException for its callers.
			throw sneakyThrow(t);
		}
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
		throw (T) t;
	}
}
