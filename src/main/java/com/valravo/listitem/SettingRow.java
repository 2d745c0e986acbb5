/*
 * Shows a shopping list as one row. The row reads the list's name, or a later setLabel value,
 * followed by completed and total item counts, like "Weekly (3/10)". updateView sets only the
 * first TextView and ignores dark mode, list mode and the tree. Two rows are equal when their
 * lists have equal ids.
 */
package com.valravo.listitem;

import android.text.Spannable;
import android.text.SpannableString;
import android.widget.TextView;

import com.valravo.settings.ShoppingList;

import java.util.ArrayList;
import java.util.HashMap;

public class SettingRow implements SpannableNodeView {

	private String label;
	private ShoppingList shoppingList;

	public SettingRow(ShoppingList shoppingList) {
		super();
		this.label = shoppingList.toString();
		this.shoppingList = shoppingList;
	}

	@Override
	public void updateView(boolean darkMode, int listMode, HashMap<NodeData, CategoryNode> shopTree, ArrayList<TextView> listTextViews) {
		if (listTextViews != null && listTextViews.size() > 0) {
			listTextViews.get(0).setText(buildSpannable(0, null));
		}
	}

	@Override
	public String getLabel(HashMap<NodeData, CategoryNode> shopTree) {
		return null;
	}

	@Override
	public void setLabel(String value) {
		this.label = value;
	}

	@Override
	public Spannable buildSpannable(int listMode, HashMap<NodeData, CategoryNode> shopTree) {
		// The counts are read on every call, so the text follows changes to the list.
		return new SpannableString(label + " (" + shoppingList.countCompleted() + "/" + shoppingList.countItems() + ")");
	}

	@Override
	public int getColor(HashMap<NodeData, CategoryNode> shopTree) {
		return 0;
	}

	@Override
	public boolean equals(Object object) {
		if (object instanceof SettingRow) {
			return shoppingList.getListId().equals(((SettingRow) object).shoppingList.getListId());
		}
		return super.equals(object);
	}

	public String getListId() {
		return shoppingList.getListId();
	}

	public ShoppingList getShoppingList() {
		return shoppingList;
	}

	public boolean matchesList(ShoppingList list) {
		return this.shoppingList.getListId().equals(list.getListId());
	}

	@Override
	public String toString() {
		return label;
	}

}
