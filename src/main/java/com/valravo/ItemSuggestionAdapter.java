/*
 * Suggestion rows for list items, with a filter that matches typed text against all items and a
 * view that styles each row. getFilter builds the filter once and snapshots the adapter's current
 * items as the full list. performFiltering turns each item into a SearchMatch, keeps the matches
 * and sorts them. publishResults then swaps the adapter contents for the matched items, or back to
 * the full snapshot. getView colors each row's first line and shrinks any text after its first
 * line break.
 */
package com.valravo;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.valravo.listitem.CategoryNode;
import com.valravo.listitem.ListItem;
import com.valravo.listitem.NodeData;
import com.valravo.listitem.SearchMatch;
import com.valravo.settings.SettingsHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

class ItemSuggestionAdapter extends ArrayAdapter<ListItem> {
	private final boolean					showCategories;
	private final boolean					highlightOnList;
	private final HashMap<NodeData, CategoryNode> categoryMap;
	/**
	 * Snapshot taken on the first getFilter call and reused by every later filter run.
	 */
	private ArrayList<ListItem>				allItems;
	private Filter							filter;
	
	private static final int				onListColor		= Color.rgb(0, 0x80, 0);

	
	public ItemSuggestionAdapter(Context context, ArrayList<ListItem> items, boolean highlightOnList, boolean showCategories,
			HashMap<NodeData, CategoryNode> categoryMap) {
		super(context, R.layout.line_input_item, items);
		this.highlightOnList = highlightOnList;
		this.showCategories = showCategories;
		this.categoryMap = categoryMap;
	}
	
	// The drop-down rows use the same view as the normal rows.
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return getView (position, convertView, parent);
	}
	
	@Override
	public Filter getFilter() {
		if (filter == null) {
			// Keep a copy of all items so the full list can be restored.
			allItems = new ArrayList<>();
			for (int ii = 0; ii < getCount(); ii++) {
				allItems.add(getItem(ii));
			}
			
			filter = new Filter() {
				@Override
				protected FilterResults performFiltering(CharSequence constraint) {
					FilterResults results = new FilterResults();
					
					if (constraint != null) {
						// Text shorter than two characters, or no items, leaves results.values
						// null, which publishResults treats as showing everything. Typing a gives
						// the full list; ap filters it.
						if (!allItems.isEmpty() && constraint.length() > 1) {
							ArrayList<SearchMatch> matches = new ArrayList<>();
							SearchMatch match;
							String searchVal = ListItem.normalizeForSearch(constraint.toString());
							
							for (ListItem item : allItems) {
								match = new SearchMatch(item, searchVal, highlightOnList, showCategories, categoryMap);
								if (match.matchesSearch()) {
									matches.add(match);
								}
							}

							// The order comes from SearchMatch's own comparison.
							Collections.sort(matches);
							results.count = matches.size();
							results.values = matches;
						}
					}
					return results;
				}

				@SuppressWarnings("unchecked")
				@Override
				protected void publishResults(CharSequence constraint, FilterResults results) {
					// Without results, the full list is shown again.
					ArrayList<SearchMatch> newResults = null;
					if (results.values != null) {
						newResults = (ArrayList<SearchMatch>)results.values;
					}
					
					// clear and add act on the list handed to the constructor, so the caller's
					// list changes too.
					clear();
					if (newResults != null) {
						for (SearchMatch result : newResults) {
							add(result.getItem());
						}
					} else {
						for (ListItem item : allItems) {
							add(item);
						}
					}
					notifyDataSetChanged();
				}
			};
		}
		return filter;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ListItem item = getItem(position);
		int defaultTextColor = ContextCompat.getColor(getContext(), SettingsHelper.darkMode ? R.color.text_dark : R.color.text);
		
		// The default text color is set only when a row is inflated; recycled rows keep it.
		if (convertView == null) {
			convertView = ((LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.line_input_item, parent, false);
			((TextView)convertView.findViewById(android.R.id.text1)).setTextColor(defaultTextColor);
		}

		// The first line is colored; any text after a line break is shown smaller.
		TextView textview = (TextView)convertView.findViewById(android.R.id.text1);
		CharSequence displayText = showCategories ? item.describeWithCategories(categoryMap) : item.getLabel();
		// A SpannableStringBuilder from describeWithCategories is styled as it is rather than
		// copied.
		SpannableStringBuilder ssb = (displayText instanceof SpannableStringBuilder) ? (SpannableStringBuilder)displayText
																							 : new SpannableStringBuilder(displayText);
		// A break at index 0 counts as none. For Milk\nDairy the break is at 4, so the color
		// covers 0 to 4 and the 0.7 size covers 5 to the end.
		int breakPos = displayText.toString().indexOf("\n");

		// Being on the list (a sort index other than -1, with highlighting on) takes precedence
		// over the item's own color.
		if (highlightOnList && item.getSortIndex() != -1) {
			ssb.setSpan(new ForegroundColorSpan(onListColor), 0, breakPos > 0 ? breakPos : ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		} else if (item.isColored()) {
			ssb.setSpan(new ForegroundColorSpan(item.getColor()), 0, breakPos > 0 ? breakPos : ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		if (breakPos > 0) {
			ssb.setSpan(new RelativeSizeSpan(((float)0.7)), breakPos + 1, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		textview.setText(ssb);
		return convertView;
	}
}
