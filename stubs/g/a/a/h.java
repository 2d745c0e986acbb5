/*
 * Small replacement for outside code that no registry serves, written from its callers
 * (ActivityEntryAdd, CategoryListFragment, CategoryEditFragment): a colour picker dialog. It keeps
 * the short names those callers use.
 */
package g.a.a;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.LinearLayout;

/**
 * A dialog with a grid of colour swatches and Cancel / OK. The chosen swatch gets a thick ring. The
 * buttons exist from the constructor on, so callers can style them before x() shows the dialog.
 */
public class h {
	/** Listener of the picker. */
	public interface a {
		/** Cancel, back or a touch outside closed the dialog. */
		void a();

		/** OK closed the dialog; position is the chosen swatch's index, -1 when none was chosen. */
		void b(int position, int color);
	}

	private static final int[] COLORS = { Color.BLACK, Color.DKGRAY, Color.GRAY, Color.WHITE,
			0xFFD32F2F, 0xFFE91E63, 0xFF9C27B0, 0xFF3F51B5,
			0xFF2196F3, 0xFF00BCD4, 0xFF009688, 0xFF4CAF50,
			0xFF8BC34A, 0xFFFFEB3B, 0xFFFF9800, 0xFF795548 };

	private final Dialog dialog;
	private final GridLayout grid;
	private final Button okButton;
	private final Button cancelButton;
	private final float density;
	private a listener;
	private int color = Color.BLACK;
	private int selected = -1;
	private boolean pickCloses = false;
	private boolean round = true;

	public h(Activity activity) {
		this(activity, true);
	}

	/** cancelable: whether back and a touch outside close the dialog (as Cancel). */
	public h(Activity activity, boolean cancelable) {
		density = activity.getResources().getDisplayMetrics().density;
		dialog = new Dialog(activity);
		dialog.setCancelable(cancelable);
		dialog.setCanceledOnTouchOutside(cancelable);
		dialog.setOnCancelListener(d -> cancel());
		final int pad = dp(16);
		final LinearLayout root = new LinearLayout(activity);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setPadding(pad, pad, pad, pad / 2);
		grid = new GridLayout(activity);
		root.addView(grid, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		final LinearLayout buttons = new LinearLayout(activity);
		buttons.setPadding(0, pad, 0, 0);
		cancelButton = new Button(activity);
		cancelButton.setText(android.R.string.cancel);
		cancelButton.setOnClickListener(v -> {
			dialog.dismiss();
			cancel();
		});
		okButton = new Button(activity);
		okButton.setText(android.R.string.ok);
		okButton.setOnClickListener(v -> ok());
		buttons.addView(cancelButton, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		buttons.addView(okButton, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		root.addView(buttons, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		grid.setColumnCount(4);
		dialog.setContentView(root);
	}

	/** Whether tapping a swatch closes the dialog at once, as OK. */
	public h v(boolean pickCloses) {
		this.pickCloses = pickCloses;
		return this;
	}

	/** Whether swatches are round (true) or square. */
	public h d(boolean round) {
		this.round = round;
		return this;
	}

	public h w(a listener) {
		this.listener = listener;
		return this;
	}

	/** The preselected colour; it is marked when the palette holds it. */
	public h u(int color) {
		this.color = color;
		this.selected = -1;
		for (int i = 0; i < COLORS.length; i++) {
			if (COLORS[i] == color)
				this.selected = i;
		}
		return this;
	}

	/** Number of columns of the grid. */
	public h t(int columns) {
		grid.setColumnCount(Math.max(1, columns));
		return this;
	}

	/** The OK button. */
	public Button g() {
		return okButton;
	}

	/** The Cancel button. */
	public Button f() {
		return cancelButton;
	}

	/** Shows the dialog. */
	public void x() {
		grid.removeAllViews();
		final int size = dp(44);
		final int margin = dp(6);
		for (int i = 0; i < COLORS.length; i++) {
			final int index = i;
			final View swatch = new View(grid.getContext());
			swatch.setOnClickListener(v -> pick(index));
			final GridLayout.LayoutParams params = new GridLayout.LayoutParams();
			params.width = size;
			params.height = size;
			params.setMargins(margin, margin, margin, margin);
			grid.addView(swatch, params);
		}
		mark();
		dialog.show();
	}

	private void pick(int index) {
		selected = index;
		color = COLORS[index];
		mark();
		if (pickCloses)
			ok();
	}

	/** Draws every swatch; the chosen one gets a thick ring in a colour that stands out from it. */
	private void mark() {
		for (int i = 0; i < grid.getChildCount(); i++) {
			final GradientDrawable shape = new GradientDrawable();
			shape.setShape(round ? GradientDrawable.OVAL : GradientDrawable.RECTANGLE);
			shape.setColor(COLORS[i]);
			if (i == selected) {
				final boolean light = Color.red(COLORS[i]) * 299 + Color.green(COLORS[i]) * 587 + Color.blue(COLORS[i]) * 114 > 128000;
				shape.setStroke(dp(5), light ? Color.BLACK : Color.LTGRAY);
			} else {
				shape.setStroke(dp(1), Color.GRAY);
			}
			grid.getChildAt(i).setBackground(shape);
		}
	}

	private void ok() {
		dialog.dismiss();
		if (listener != null)
			listener.b(selected, color);
	}

	private void cancel() {
		if (listener != null)
			listener.a();
	}

	private int dp(int value) {
		return Math.round(value * density);
	}
}
