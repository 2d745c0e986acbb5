/*
 * Draws a divider drawable under each child currently laid out in a RecyclerView, spanning the
 * list's width inside its horizontal padding.
 */
package com.valravo;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

/**
 * ItemDecoration that draws a line divider below each RecyclerView item.
 */
class LineDividerDecoration extends RecyclerView.ItemDecoration {
	
	private final Drawable divider;

	
	public LineDividerDecoration(Context context) {
		divider = ContextCompat.getDrawable(context, R.drawable.line_divider);
	}

	
	/**
	 * onDrawOver paints after the children, so they cannot hide the line. For example, a child
	 * ending at 200 with no bottom margin and a 1 px divider gets bounds 200 to 201.
	 */
	@Override
	public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
		int left = parent.getPaddingLeft();
		int right = parent.getWidth() - parent.getPaddingRight();

		for (int ii = 0, childCount = parent.getChildCount(); ii < childCount; ++ii) {
			View child = parent.getChildAt(ii);
			RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

			int top = child.getBottom() + params.bottomMargin;
			int bottom = top + divider.getIntrinsicHeight();

			divider.setBounds(left, top, right, bottom);
			divider.draw(c);
		}
	}
}
