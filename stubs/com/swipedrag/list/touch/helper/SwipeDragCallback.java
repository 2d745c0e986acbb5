/*
 * Small replacement for outside code that no registry serves, written from its callers
 * (ValraVo, ItemListAdapter, ItemTouchListener, TouchResetThread, CategoryListFragment,
 * CategoryEditFragment).
 */
package com.swipedrag.list.touch.helper;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Swipes and drags of the rows of a SwipeDragAdapter. A swipe to the left deletes the row
 * (onItemSwiped), a swipe to the right edits it (onItemDismissedAt). Drags move rows up and down
 * and only start through ItemTouchHelper.startDrag from the row's handle, since a long press has
 * its own meaning in the rows.
 */
public class SwipeDragCallback extends ItemTouchHelper.Callback {
	private final SwipeDragAdapter adapter;
	private boolean swipeEnabled = false;
	private boolean dragEnabled = false;
	private boolean sortingMode = false;
	private volatile boolean multiTouchActive = false;
	private boolean dragging = false;
	private int dragPosition = -1;

	/** The context is not needed by this replacement. */
	public SwipeDragCallback(Context context, SwipeDragAdapter adapter) {
		this.adapter = adapter;
	}

	/** Switches the delete swipe; the edit swipe stays. */
	public void setSwipeEnabled(boolean enabled) {
		this.swipeEnabled = enabled;
	}

	public void setDragEnabled(boolean enabled) {
		this.dragEnabled = enabled;
	}

	/** While the rows are sorted they only drag. */
	public void setSortingMode(boolean sorting) {
		this.sortingMode = sorting;
	}

	/** While more than one finger is down (counting gestures) rows neither swipe nor drag. */
	public void setMultiTouchActive(boolean active) {
		this.multiTouchActive = active;
	}

	/**
	 * Called for list rows (the lists drawer, the category editor). They swipe and drag like the
	 * item rows, so this replacement needs no other setting for them.
	 */
	public void configureForLists() {
	}

	@Override
	public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
		if (multiTouchActive)
			return 0;
		int swipeFlags = 0;
		if (!sortingMode) {
			swipeFlags = (swipeEnabled ? ItemTouchHelper.LEFT : 0) | ItemTouchHelper.RIGHT;
		}
		return makeMovementFlags(dragEnabled ? ItemTouchHelper.UP | ItemTouchHelper.DOWN : 0, swipeFlags);
	}

	@Override
	public boolean isLongPressDragEnabled() {
		return false;
	}

	@Override
	public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder,
			@NonNull RecyclerView.ViewHolder target) {
		if (adapter.onItemMove(viewHolder.getAdapterPosition(), target.getAdapterPosition())) {
			// Read after the move: the dragged row's new position (the target has taken its old one).
			dragPosition = viewHolder.getAdapterPosition();
			return true;
		}
		return false;
	}

	@Override
	public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
		// Both adapter calls re-bind the row, which brings it back from the side.
		final int position = viewHolder.getAdapterPosition();
		if (direction == ItemTouchHelper.LEFT)
			adapter.onItemSwiped(viewHolder, position);
		else
			adapter.onItemDismissedAt(position);
	}

	@Override
	public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
		super.onSelectedChanged(viewHolder, actionState);
		if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
			dragging = true;
			dragPosition = -1;
		}
	}

	@Override
	public void clearView(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
		super.clearView(recyclerView, viewHolder);
		if (dragging) {
			dragging = false;
			adapter.onItemSelectionChanged(dragPosition);
		}
	}
}
