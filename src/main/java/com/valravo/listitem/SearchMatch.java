/*
 * Pairs a list item with its lower-cased, accent-stripped name and owner text, so items can be
 * filtered with matchesSearch and ranked with compareTo. The search string is used as given, so it
 * must already be in normalizeForSearch form. Ranking puts earlier name matches first. When that
 * ties, ownerSearch decides by the match position in the owner text.
 */
package com.valravo.listitem;

import java.util.HashMap;

public class SearchMatch implements Comparable<SearchMatch> {
	private final ListItem item;
	private final String search;
	private final String normalizedName;
	private final String normalizedText;
	private final boolean preferName;
	private final boolean ownerSearch;

	public SearchMatch(final ListItem item, final String search, final boolean preferName, final boolean ownerSearch,
					   final HashMap<NodeData, CategoryNode> shopTree) {
		super();
		this.item = item;
		this.search = search;
		this.normalizedName = ListItem.normalizeForSearch(item.getName());
		this.normalizedText = ListItem.normalizeForSearch(item.describeOwners(shopTree));
		this.preferName = preferName;
		this.ownerSearch = ownerSearch;
	}

	private int compareOwnerSearch(final SearchMatch s2) {
		if (this.ownerSearch) {
			final int start1 = this.normalizedText.indexOf(this.search);
			final int start2 = s2.normalizedText.indexOf(this.search);
			if (start1 != -1 && (start2 == -1 || start1 < start2)) {
				return -1;
			} else if (start1 == -1 && start2 != -1 || start1 > start2) {
				return 1;
			}
		}
		return 0;
	}

	@Override
	public int compareTo(final SearchMatch s2) {
		final int start1 = this.normalizedName.indexOf(this.search);
		final int start2 = s2.normalizedName.indexOf(this.search);

		int res = 0;
		// With preferName set, an item whose sortIndex is -1 ranks after one with another index,
		// as long as the relevant name holds the search.
		if (this.preferName && start2 != -1 && this.item.getSortIndex() == -1 && s2.item.getSortIndex() != -1) {
			res = 1;
		} else if (this.preferName && start1 != -1 && this.item.getSortIndex() != -1 && s2.item.getSortIndex() == -1) {
			res = -1;
		} else if (start1 != -1 && (start2 == -1 || start1 < start2)) {
			res = -1;
		} else if (start1 == -1 && start2 != -1 || start1 > start2) {
			res = 1;
		}

		if (res == 0) {
			res = compareOwnerSearch(s2);
		}

		return res;
	}

	public ListItem getItem() {
		return this.item;
	}

	public boolean matchesSearch() {
		return this.normalizedName.contains(this.search) || this.normalizedText.contains(this.search);
	}
}
