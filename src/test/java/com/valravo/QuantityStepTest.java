/*
 * Drives a row's plus and minus steps by calling the adapter's action listener directly, then
 * reads back both the amount stored through SettingsHelper and the total shown in the price label.
 * Each test calls start first, which saves a one-item list as current, builds the activity and
 * fills the activity, list, item and listener fields that step needs.
 */
package com.valravo;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Color;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.valravo.listitem.ListItem;
import com.valravo.listitem.NodeData;
import com.valravo.settings.SettingsHelper;
import com.valravo.settings.ShoppingList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * The +1 / -1 steps on a row (the two-finger gestures reach ItemListAdapter's listener): their
 * lower bound and what they add to the price bar.
 */
@RunWith(RobolectricTestRunner.class)
public class QuantityStepTest {
	private ValraVo activity;
	private ShoppingList list;
	private ListItem item;
	private ItemListAdapter.ItemActionListener<ListItem> listener;

	/** Starts the app on a list holding one item at 2.00 with the given amount. */
	@SuppressWarnings("unchecked")
	private void start(boolean emptyAmountAllowed, float quantity) {
		Context context = RuntimeEnvironment.getApplication();
		// Marks the help and update dialogs as already shown so neither opens over the list when
		// the activity starts.
		SettingsHelper.setPreferenceBoolean(context, context.getString(R.string.PREF_HELP_SHOWN), true);
		SettingsHelper.setPreferenceBoolean(context, context.getString(R.string.PREF_UPDATE_INFO_SHOWN), true);
		list = new ShoppingList("Weekly", 0, emptyAmountAllowed, false, 2);
		list.getItems().add(new ListItem(0, quantity, "Milk", new NodeData("Food"), 2f, "pk", Integer.MAX_VALUE,
				false, Color.BLACK, ""));
		SettingsHelper.saveShoppingList(context, list);
		SettingsHelper.setCurrentShoppingList(context, list);
		activity = Robolectric.buildActivity(ValraVo.class).setup().get();
		// Runs the posted main-looper work so the rows and the price label are filled before the
		// adapter is read.
		shadowOf(Looper.getMainLooper()).idle();
		ItemListAdapter<ListItem> adapter = (ItemListAdapter<ListItem>)
				((RecyclerView) activity.findViewById(R.id.activity_simple_shopping_list)).getAdapter();
		item = adapter.getItem(0);
		listener = (ItemListAdapter.ItemActionListener<ListItem>) adapter.listener;
	}

	/** Applies one step, then returns the stored amount and the shown total. */
	private String step(boolean plus) {
		if (plus) {
			listener.onSecondFingerRight(item, 0);
		} else {
			listener.onSecondFingerLeft(item, 0);
		}
		String label = ((TextView) activity.findViewById(R.id.activity_simple_shopping_list_label_price)).getText().toString();
		float stored = SettingsHelper.loadShoppingList(activity, list.getListId()).getItems().get(0).getQuantity();
		// Float.toString writes the amount as 1.0 and the label's last space-separated word is the
		// total, so 1.0 2.00 means one unit at 2.00.
		return stored + " " + label.substring(label.lastIndexOf(' ') + 1);
	}

	@Test
	public void minusStopsAtOne() {
		start(false, 2);
		assertEquals("1.0 2.00", step(false));
		// A second minus at 1 changes nothing: the amount never drops below one here.
		assertEquals("1.0 2.00", step(false));
		assertEquals("2.0 4.00", step(true));
	}

	@Test
	public void minusReachesZeroWhereAmountsMayBeEmptyAndZeroCostsAsOne() {
		start(true, 1);
		// With empty amounts allowed, minus goes from 1 to 0 and stops, yet the total stays 2.00
		// because a zero amount is priced as one unit.
		assertEquals("0.0 2.00", step(false));
		assertEquals("0.0 2.00", step(false));
		assertEquals("1.0 2.00", step(true));
		assertEquals("2.0 4.00", step(true));
	}
}
