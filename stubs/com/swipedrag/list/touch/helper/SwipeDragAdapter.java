/*
 * Small replacement for outside code that no registry serves, written from its callers
 * (ItemListAdapter implements it, SwipeDragCallback calls it).
 */
package com.swipedrag.list.touch.helper;

import androidx.recyclerview.widget.RecyclerView;

/** What SwipeDragCallback reports to the adapter of the rows. */
public interface SwipeDragAdapter {
	/** A dragged row passed another one; returns whether the rows were moved. */
	boolean onItemMove(int fromPosition, int toPosition);

	/** The row was swiped to delete it. */
	void onItemSwiped(RecyclerView.ViewHolder viewHolder, int position);

	/** A drag ended with the row at position, or -1 when it did not move. */
	void onItemSelectionChanged(int position);

	/** The row was swiped to edit it. */
	void onItemDismissedAt(int position);
}
