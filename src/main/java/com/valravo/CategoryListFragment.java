/*
 * Lists the children of one category and writes edits straight back into it. A removed row is
 * removed from the category, a change of selection stores the adapter's order as the children, and
 * a long press appends a copy made by createCopyNode to both. A tap or a dismiss hands the item to
 * the host ActivityEditCategories through showCategoryEditor. Rows can be dragged but not swiped.
 * The category comes from the constructor or setDefaultCategory, and onCreateView falls back to
 * the host activity's category when none is set.
 */
package com.valravo;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.swipedrag.list.touch.helper.SwipeDragCallback;

import com.valravo.listitem.CategoryNode;

/** Hosts a list management UI for managing categories. */
public class CategoryListFragment extends Fragment {
	private ItemTouchHelper			itemTouchHelper;
	private ItemListAdapter<CategoryNode> adapter;
	private RecyclerView			recyclerView;
	private CategoryNode			category;
	
	public CategoryListFragment() {
		// If the host is not an ActivityEditCategories, category stays null here until
		// setDefaultCategory or onCreateView sets it.
		if (getActivity() instanceof ActivityEditCategories) {
			this.category = ((ActivityEditCategories)getActivity()).getCategory();
		}
	}
	
	/**
	 * A fragment recreated by the system goes through the no-argument constructor, so this
	 * argument is not restored then.
	 */
	@SuppressLint("ValidFragment")
	public CategoryListFragment(CategoryNode category) {
		this.category = category;
	}

	private void showColorPickerDialog(final CategoryNode item) {
		g.a.a.h dialog = new g.a.a.h(getActivity(), true);
		dialog.v(false)
				.d(false)
				.w(new g.a.a.h.a() {
					@Override
					public void a() {
					}

					@Override
					public void b(int id, int color) {
						// Only the color from the callback is stored on the item's data; the whole
						// adapter then redraws.
						item.getData().setColor(color);
						adapter.notifyDataSetChanged();
					}
				})
				.u(item.getData().getColor())
				.t(4);
		
		CompatUtils.setBackgroundCompat(dialog.g(), ContextCompat.getDrawable(getActivity(), R.color.button_selector_ok));
		dialog.x();
	}
	
	public void dismissCategory(CategoryNode node) {
		// Runs the adapter's swipe handling for the node's visible row as if the user had swiped
		// it.
		final int index = adapter.indexOfVisible(node);

		adapter.onItemSwiped(recyclerView.findViewHolderForAdapterPosition(index), index);
	}
	
	/**
	 * Only pending deletes are carried out; the other items stay.
	 */
	public void runPendingDeletes() {
		adapter.runPendingDeletes();
	}
	
	public void startDrag(RecyclerView.ViewHolder holder) {
		itemTouchHelper.startDrag(holder);
	}
	
	/** Sets the category only if none is set yet. */
	public void setDefaultCategory(CategoryNode node) {
		if (this.category == null) {
			this.category = node;
		}
	}
	
	/** Refills the adapter with the category's current children. */
	public void reloadCategories() {
		// Needs the adapter from onCreateView and a non-null category. A null children array
		// leaves the list empty.
		adapter.clearItems();
		CategoryNode[] cats = category.getChildren();
		if (cats != null) {
			for (CategoryNode cat : cats) {
				adapter.addItem(cat);
			}
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
	}

	@SuppressWarnings("deprecation")
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.recycler_view_vertical, container, false);
		recyclerView = (RecyclerView)rootView.findViewById(R.id.recycler_view_list);
		
		adapter = new ItemListAdapter<>(getActivity().getApplicationContext(), R.layout.row_category, null,
										null, R.id.row_color_category, R.id.row_category_undo,
										R.id.row_category_sort, 0, R.id.row_label_categeory);
		
		adapter.onAttachedToRecyclerView(recyclerView);
		adapter.setHoldEnabled(true);
		// The cast assumes the host is ActivityEditCategories; any other host throws
		// ClassCastException here.
		if (category == null) {
			category = ((ActivityEditCategories)getActivity()).getCategory();
		}
		CategoryNode[] cats = category.getChildren();
		if (cats != null) {
			for (CategoryNode cat : cats) {
				adapter.addItem(cat);
			}
		}
		adapter.setListener(new ItemListAdapter.ItemListener<CategoryNode>() {
			@Override
			public void onBadgeClicked(CategoryNode item) {
				showColorPickerDialog(item);
			}

			// A dismissed row is handed to the host's category editor, the same as a tap.
			@Override
			public void onItemDismissedAt(CategoryNode item, int position) {
				((ActivityEditCategories)getActivity()).showCategoryEditor(item);
			}

			@Override
			public void onHoldViewTouched(RecyclerView.ViewHolder holder) {
				startDrag(holder);
			}
			
			@Override
			public void onItemRemoved(CategoryNode item, int index) {
				// Keeps the category in step with the adapter when a row is deleted.
				category.removeChild(item);
			}

			@Override
			public void onSelectionChanged(int selected) {
				// Store the adapter's current order as the category's children.
				if (selected != -1) {
					// A value of -1 means no selection and is skipped. With 3 rows, for example,
					// the children become a new 3-element array of rows 0, 1 and 2 in adapter
					// order.
					int cnt = adapter.getItemCount();
					CategoryNode[] nodes = new CategoryNode[cnt];
					for (int ii = 0; ii < cnt; ii++) {
						nodes[ii] = adapter.getItem(ii);
					}
					category.setChildren(nodes);
				}
			}

			// Looks the row up again by position rather than using the passed item.
			@Override
			public void onItemTapped(CategoryNode item, int position) {
				((ActivityEditCategories)getActivity()).showCategoryEditor(adapter.getItem(position));
			}
			
			@Override
			public void onItemLongPressed(CategoryNode item, int position) {
				// createCopyNode may return null, and then nothing changes. Otherwise the copy
				// goes to the end of both the category and the list, is selected and is scrolled
				// into view.
				CategoryNode newNode = item.createCopyNode(getContext());
				
				if (newNode != null) {
					category.addChild(newNode);
					adapter.addItem(newNode);
					adapter.setSelectedPosition(adapter.getItemCount() - 1);
					recyclerView.smoothScrollToPosition(adapter.getItemCount() - 1);
				}
			}
		});
		
		recyclerView.addItemDecoration(new LineDividerDecoration(getActivity().getApplicationContext()));
		recyclerView.setAdapter(adapter);
		recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
		
		// Swipe is off for this list while drag stays on; dismissCategory triggers the adapter's
		// swipe handling directly instead.
		SwipeDragCallback callback = new SwipeDragCallback(getContext().getApplicationContext(), adapter);
		callback.setSwipeEnabled(false);
		callback.setDragEnabled(true);
		itemTouchHelper = new ItemTouchHelper(callback);
		itemTouchHelper.attachToRecyclerView(recyclerView);
		
		return rootView;
	}
}
