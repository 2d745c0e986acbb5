/*
 * Shows the suggested items in a RecyclerView through ItemListAdapter. Swipes are handled by a
 * SwipeDragCallback attached with ItemTouchHelper, and a text field filters the rows. Editing goes
 * through ActivityEntryAdd: a copy of the row is put in its pending-entry slot, the form is
 * started for a result, and on return the edited entry replaces the original row in the adapter.
 * Static slots carry the lists in both directions, so setPendingItems must be called before the
 * start and takePendingItems read after the result.
 */
package com.valravo;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.swipedrag.list.touch.helper.SwipeDragCallback;
import com.valravo.listitem.ListItem;
import com.valravo.settings.SettingsHelper;

import java.util.ArrayList;

/**
 * Editor of the suggested items handed over through setPendingItems. A tap edits an item in
 * ActivityEntryAdd ("onlyEdit"), a swipe removes it with undo, the search field filters. Saving
 * hands a new list back through takePendingItems; the given list is never changed.
 */
public class ActivityEditItems extends AppCompatActivity {
	/** Static hand-off slot, the same as ActivityEntryAdd's pending entry. */
	private static ArrayList<ListItem> pendingItems = null;
	/**
	 * Holds the rows, the selection, the filter and the removals that are waiting for undo.
	 */
	private ItemListAdapter<ListItem> adapter;
	/** The item handed to ActivityEntryAdd as a copy; the returned entry replaces it. */
	private ListItem editedItem;

	public static void setPendingItems(ArrayList<ListItem> pendingItems) {
		ActivityEditItems.pendingItems = pendingItems;
	}

	/**
	 * Takes the ListItems that were specified as the pending items. After calling this, the method will return null.
	 *
	 * @return The edited items, or null.
	 */
	public static ArrayList<ListItem> takePendingItems() {
		ArrayList<ListItem> result = pendingItems;
		pendingItems = null;
		return result;
	}

	private void editItem(ListItem item, int position) {
		editedItem = item;
		// The row stays marked while the form is open, and onActivityResult clears the mark.
		adapter.setSelectedPosition(position);
		// copy() leaves out the important flag and the sale price, which the form would then clear.
		ListItem copy = item.copy();
		copy.setImportant(item.isImportant());
		copy.setSalePrice(item.getSalePrice());
		ActivityEntryAdd.setPendingEntry(copy);
		Intent intent = new Intent(this, ActivityEntryAdd.class);
		intent.putExtra("onlyEdit", true);
		// Request code 2. onActivityResult does not check the code, since this is the only
		// activity started for a result here.
		startActivityForResult(intent, 2);
	}

	@Override
	protected void onApplyThemeResource(Resources.Theme theme, int resid, boolean first) {
		super.onApplyThemeResource(theme, SettingsHelper.darkMode ? R.style.AppDarkTheme : R.style.AppTheme, first);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_items);
		DialogUtils.setupDialogButtons(findViewById(R.id.activity_edit_items_buttons), view -> save(view),
				null, view -> cancel(view));
		// extraItemType is the draw mode of the rows: 1 with categories, 2 the plain label.
		adapter = new ItemListAdapter<>(getIntent().getIntExtra("extraItemType", 2), getApplicationContext(),
				R.layout.row_items, null, null, R.id.row_item_color, R.id.row_item_undo, null, 0,
				R.id.row_item_label, R.id.row_item_note);
		// This throws a NullPointerException when nothing was handed over with setPendingItems.
		for (ListItem item : pendingItems) {
			adapter.addItem(item);
		}
		adapter.setListener(new ItemListAdapter.ItemListener<ListItem>() {
			@Override
			public void onItemTapped(ListItem item, int position) {
				editItem(item, position);
			}

			@Override
			public void onItemDismissedAt(ListItem item, int position) {
				editItem(item, position);
			}

			@Override
			public void onItemRemoved(ListItem item, int position) {
			}

			@Override
			public void onBadgeClicked(ListItem item) {
			}

			@Override
			public void onItemLongPressed(ListItem item, int position) {
			}

			@Override
			public void onHoldViewTouched(RecyclerView.ViewHolder holder) {
			}

			@Override
			public void onSelectionChanged(int position) {
			}
		});
		RecyclerView recyclerView = (RecyclerView)findViewById(R.id.activity_edit_items_list);
		recyclerView.addItemDecoration(new LineDividerDecoration(getApplicationContext()));
		recyclerView.setAdapter(adapter);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		// The adapter also keeps this callback, and the same callback drives ItemTouchHelper's
		// touch handling.
		SwipeDragCallback callback = new SwipeDragCallback(getApplicationContext(), adapter);
		callback.setSwipeEnabled(true);
		adapter.setSwipeCallback(callback);
		new ItemTouchHelper(callback).attachToRecyclerView(recyclerView);

		((EditText)findViewById(R.id.activity_edit_items_input_filter)).addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Runs after every change, so the list follows each typed character. An empty text
				// is passed on as well.
				adapter.filterItems(s.toString());
			}
		});
	}

	/**
	 * Both hand-off slots of ActivityEntryAdd are emptied, so nothing of this edit reaches the
	 * caller's next entry result.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Both slots are read for every result, even a cancelled one, so no stale entry is left
		// for a later reader.
		ListItem item = ActivityEntryAdd.takePendingEntry();
		ActivityEntryAdd.takePendingEntries();
		// A cancelled form or an empty slot leaves the row as it was.
		if (resultCode == Activity.RESULT_OK && item != null) {
			adapter.replaceItem(editedItem, item);
		}
		adapter.clearSelection();
	}

	/** Pending removals are carried out first; the filter does not limit the result. */
	public void save(View view) {
		adapter.runPendingDeletes();
		// A new list is built, so the caller gets a list of its own rather than the adapter's.
		pendingItems = new ArrayList<>(adapter.getDisplayedItems());
		setResult(Activity.RESULT_OK);
		finish();
	}

	public void cancel(View view) {
		// Emptying the slot makes takePendingItems return null.
		pendingItems = null;
		setResult(Activity.RESULT_CANCELED);
		finish();
	}
}
