/*
 * Edits one category. bindCategory hands in the node, an EditText owned by the caller and a
 * new-category flag. populateFields copies the node's name into that field and its children into a
 * list where rows can be swiped and dragged. populateFields runs from both bindCategory and
 * onCreateView, and its null checks let whichever of the two runs second fill the list.
 * saveCategory later writes the trimmed name and the adapter's rows back into the node. The
 * keyboard is shown on resume and hidden on pause.
 */
package com.valravo;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.swipedrag.list.touch.helper.SwipeDragCallback;

import com.valravo.listitem.CategoryNode;
import com.valravo.listitem.NodeData;

/** Hosts a list management UI for categories. */
public class CategoryEditFragment extends Fragment {
	/**
	 * Set only by bindCategory. Until then it is null, and populateFields and the lifecycle
	 * methods skip it.
	 */
	private EditText				nameInput;
	private CategoryNode			selectedCategory;
	/**
	 * Decides what saveCategory returns: the node when true, null when false.
	 */
	private boolean					isNewCategory;
	/**
	 * Created in onCreateView, so addNewCategory and saveCategory need the view to exist first.
	 */
	private ItemListAdapter<CategoryNode> adapter;
	private RecyclerView			recyclerView;
	private SwipeDragCallback		dragHelper;
	private ItemTouchHelper			itemTouchHelper;

	private void populateFields() {
		if (selectedCategory != null && nameInput != null) {
			nameInput.setText(selectedCategory.getData().toString());
			// Children are appended to whatever the adapter already holds. A null children array
			// leaves the list as it is.
			CategoryNode[] cats = selectedCategory.getChildren();
			if (cats != null && adapter != null) {
				adapter.setReorderable(false);
				for (CategoryNode cat : cats) {
					adapter.addItem(cat);
				}
				adapter.setReorderable(true);
			}
		}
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
						// Only the color from the callback is used. It is written into the item's
						// data, then the whole adapter redraws so the row picks it up.
						item.getData().setColor(color);
						adapter.notifyDataSetChanged();
					}
				}).u(item.getData().getColor())
				.t(4);
		
		CompatUtils.setBackgroundCompat(dialog.g(), ContextCompat.getDrawable(getActivity(), R.color.button_selector_ok));
		dialog.x();
	}

	@Override
	public void onPause() {
		InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		
		// Hide the keyboard opened for the name field.
		if (imm != null && nameInput != null) {
			IBinder binder = nameInput.getWindowToken();
			// getWindowToken is null while the field is not attached to a window, and
			// hideSoftInputFromWindow needs a token.
			if (binder != null) {
				imm.hideSoftInputFromWindow(binder, 0);
			}
		}
		super.onPause();
	}
	
	/** Attaches a new category list item to the adapter. */
	public void addNewCategory(final LayoutInflater inflater) {
		// The new row gets selectedCategory as parent and the default title string. This method
		// only adds it to the adapter, and saveCategory later copies the adapter's rows into the
		// category's children.
		CategoryNode newItem = new CategoryNode(selectedCategory, new NodeData(getString(R.string.activity_edit_category_new_category_title)));
		adapter.addItem(newItem);
		// getItemCount() - 1 is the row just appended; for example, 5 rows scroll to position 4.
		recyclerView.scrollToPosition(adapter.getItemCount() - 1);
	}
	
	public CategoryNode getCategory() {
		return selectedCategory;
	}
	
	/** Focuses the name field and brings up the keyboard. */
	@SuppressWarnings("deprecation")
	@Override
	public void onResume() {
		super.onResume();
		if (nameInput != null) {
			nameInput.requestFocus();
		}
		((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
	}
	
	public void startDrag(RecyclerView.ViewHolder holder) {
		// itemTouchHelper exists only after onCreateView has run.
		itemTouchHelper.startDrag(holder);
	}
	
	public CategoryNode saveCategory() {
		// Pending deletes run first, so rows marked for removal are gone before the rows are
		// copied into the category.
		adapter.runPendingDeletes();
		
		// Copy the name and the subcategories back into the category.
		selectedCategory.getData().setName(nameInput.getText().toString().trim());
		// The children are replaced by the adapter's rows, in row order, after commitItems runs.
		// nameInput, adapter and selectedCategory must all be set, since none is checked here.
		selectedCategory.clearChildren();
		adapter.commitItems();
		for (int ii = 0; ii < adapter.getItemCount(); ii++) {
			selectedCategory.addChild(adapter.getItem(ii));
		}
		// An existing category was edited in place, so only a new one is handed back.
		if (isNewCategory) {
			return selectedCategory;
		}
		return null;
	}
	
	/**
	 * The name field is passed in by the caller. This fragment only shows it here and hides it
	 * again in onDetach.
	 */
	public void bindCategory(final CategoryNode node, final EditText editText, boolean isNewCategory) {
		selectedCategory = node;
		nameInput = editText;
		nameInput.setVisibility(View.VISIBLE);
		this.isNewCategory = isNewCategory;
		// Fills the list now if the view already exists; otherwise onCreateView does it.
		populateFields();
	}

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.recycler_view_vertical, container, false);
		adapter = new ItemListAdapter<>(getActivity().getApplicationContext(), R.layout.row_category_edit, R.id.row_category_delete,
										null, R.id.row_category_color, R.id.row_category_edit_undo, R.id.row_category_edit_sort,
										0, R.id.row_category_input_title);

		recyclerView = (RecyclerView)rootView.findViewById(R.id.recycler_view_list);
		recyclerView.setAdapter(adapter);
		recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

		// Unlike the category list, both swipe and drag are on here, and configureForLists is
		// applied before the helper is attached.
		dragHelper = new SwipeDragCallback(getContext().getApplicationContext(), adapter);
		dragHelper.setSwipeEnabled(true);
		dragHelper.setDragEnabled(true);
		dragHelper.configureForLists();
		itemTouchHelper = new ItemTouchHelper(dragHelper);
		itemTouchHelper.attachToRecyclerView(recyclerView);

		adapter.onAttachedToRecyclerView(recyclerView);
		adapter.setHoldEnabled(true);
		// Only the badge click and the hold-view touch do anything; the other callbacks are left
		// empty.
		adapter.setListener(new ItemListAdapter.ItemListener<CategoryNode>() {
			@Override
			public void onBadgeClicked(CategoryNode item) {
				showColorPickerDialog(item);
			}

			@Override
			public void onItemTapped(CategoryNode item, int position) {

			}

			@Override
			public void onHoldViewTouched(RecyclerView.ViewHolder holder) {
				startDrag(holder);
			}

			@Override
			public void onItemRemoved(CategoryNode item, int index) {

			}

			@Override
			public void onItemDismissedAt(CategoryNode item, int index) {

			}

			@Override
			public void onItemLongPressed(CategoryNode item, int position) {

			}

			@Override
			public void onSelectionChanged(int selected) {
			}
		});
		// Covers the case where bindCategory ran before the view existed, while the adapter was
		// still null.
		populateFields();

		if (nameInput != null) {
			nameInput.requestFocus();
		}
		return rootView;
	}
	
	/** Hides the name field again; the field itself is kept. */
	@Override
	public void onDetach() {
		if (nameInput != null) {
			nameInput.setVisibility(View.GONE);
		}
		super.onDetach();
	}
}
