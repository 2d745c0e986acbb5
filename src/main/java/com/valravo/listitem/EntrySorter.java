/*
 * Holds the list-item comparators as fields of one shared instance and builds category-grouped
 * comparators on demand. The name and shelf comparisons rely on ListItem's normalized names and
 * positions, and on two SettingsHelper preferences read through the stored context. getSorter must
 * be called before the fields that use that context run. Each call points them at the latest
 * caller's application.
 */
package com.valravo.listitem;

import android.content.Context;

import com.valravo.settings.SettingsHelper;

import java.util.Comparator;

/**
 * Every order of list items. The comparators read the two sort preferences on each comparison, so
 * toggling one takes effect with the next refresh. Picked items go to the end through
 * ListItem.compareTo and compareListOrder, not here.
 */
public class EntrySorter {
	/**
	 * Created lazily, under the class lock, in getSorter.
	 */
	private static EntrySorter instance;
	/** Application context, for the preferences. */
	private Context context;

	/** The order shown last (sortIndex), so a refresh keeps it. */
	public final Comparator<ListItem> manualOrder = ListItem::compareTo;
	/** The list's own order (listOrder): the last sort or drag, new items at the end. */
	public final Comparator<ListItem> defaultOrder = (a, b) -> a.compareListOrder(b);
	/**
	 * Reads the context field at compare time, so it uses whichever context getSorter stored last.
	 */
	public final Comparator<ListItem> alphabeticalOrder = (a, b) -> byName(context, a, b);
	public final Comparator<ListItem> shelfOrder = (a, b) -> byShelf(context, a, b);
	/** Applied after the sort index is stamped, so it keeps that order. */
	public final Comparator<ListItem> stableOrder = ListItem::compareTo;
	/** Suggestions: name, then unit. */
	public final Comparator<ListItem> suggestionOrder = EntrySorter::byLabel;
	/** Widget rows: the app's order, as stored in sortIndex. */
	public final Comparator<ListItem> widgetOrder = ListItem::compareTo;

	/** The shared sorter, reading the preferences of the given context's application. */
	public static synchronized EntrySorter getSorter(Context context) {
		if (instance == null) {
			instance = new EntrySorter();
		}
		// Set on every call, not only the first, so the instance always follows the newest
		// application context.
		instance.context = context.getApplicationContext();
		return instance;
	}

	/**
	 * Groups items by the index of their shown category in categories, which is read at compare
	 * time. Within a group mode 2 orders by shelf position, then name; any other mode by name.
	 */
	public Comparator<ListItem> comparatorFor(final Context context, final int mode,
			final ListItem.IndexedList<CategoryNode> categories) {
		return (a, b) -> {
			// Integer.compare keeps the missing-category value MAX_VALUE from overflowing, as a
			// subtraction would. Example: with categories [Fruit, Dairy], an item in Dairy gets 1
			// and an item in an unlisted category gets MAX_VALUE, so the Dairy item comes first.
			final int c = Integer.compare(indexOf(categories, a), indexOf(categories, b));
			if (c != 0)
				return c;
			return mode == 2 ? byShelf(context, a, b) : byName(context, a, b);
		};
	}

	/** Categories missing from the list sort last. */
	private static int indexOf(ListItem.IndexedList<CategoryNode> categories, ListItem item) {
		final NodeData data = item.getEffectiveCategory();
		// Linear scan on every comparison. The first equal entry wins, so duplicate categories in
		// the list share the lower index.
		for (int i = 0; i < categories.size(); i++) {
			if (data.equals(categories.get(i).getData()))
				return i;
		}
		return Integer.MAX_VALUE;
	}

	/** Name, then unit, both in search form, so case and accents do not count. */
	private static int byLabel(ListItem a, ListItem b) {
		// When the normalized names are equal, the units decide; for example, "kg" sorts before
		// "pcs".
		final int c = ListItem.normalizeForSearch(a.getName()).compareTo(ListItem.normalizeForSearch(b.getName()));
		return c != 0 ? c : ListItem.normalizeForSearch(a.getUnit()).compareTo(ListItem.normalizeForSearch(b.getUnit()));
	}

	/** Important (bold) items first when that preference is on, then byLabel. */
	private static int byName(Context context, ListItem a, ListItem b) {
		// The preference is read only when the two flags differ, because of the short-circuit.
		if (a.isImportant() != b.isImportant() && SettingsHelper.isSortImportantFirst(context))
			return a.isImportant() ? -1 : 1;
		return byLabel(a, b);
	}

	/**
	 * Shelf position in the shown category, then in the own one (items without a position last),
	 * then byName. With the preference to ignore shelf positions only byName counts.
	 */
	private static int byShelf(Context context, ListItem a, ListItem b) {
		if (!SettingsHelper.isIgnoreShelfPositionForAutoSort(context)) {
			// Example: display positions 3 and 3 tie, so own positions 1 and 4 put the first item
			// ahead. Items tied on both positions fall through to byName.
			int c = Integer.compare(a.getDisplayPosition(), b.getDisplayPosition());
			if (c == 0)
				c = Integer.compare(a.getOwnPosition(), b.getOwnPosition());
			if (c != 0)
				return c;
		}
		return byName(context, a, b);
	}
}
