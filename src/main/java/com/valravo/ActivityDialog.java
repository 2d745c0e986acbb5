/*
 * Shows one of three dialogs and ends the activity as soon as that dialog goes away. A missing or
 * unknown type falls through to the double-tap info. In the list picker, choosing a row stores
 * that list's id for the widget and sends the widget an update before the dialog is dismissed.
 */
package com.valravo;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.os.Bundle;
import android.widget.ArrayAdapter;

import com.valravo.settings.SettingsHelper;
import com.valravo.settings.ShoppingList;

import java.util.ArrayList;

/**
 * Dialog-styled activity started by the widget receiver. It shows one dialog, chosen by the
 * extra "extraTypeDialog", and finishes when that dialog closes: 1 chooses the list of the widget
 * given by EXTRA_APPWIDGET_ID, 2 explains the widget's edit mode, 3 explains picking by double
 * tap. The infos count as shown once they are shown.
 */
public class ActivityDialog extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final int type = getIntent().getIntExtra("extraTypeDialog", 0);
		final AlertDialog.Builder builder = CompatUtils.newAlertDialogBuilder(this);
		if (type == 1) {
			// This is -1 when the extra is missing, and the value is then used as the widget id as
			// it is.
			final int widgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
			final ArrayList<ShoppingList> lists = SettingsHelper.loadShoppingLists(getApplicationContext());
			final String shownId = SettingsHelper.getWidgetListId(getApplicationContext(), widgetId);
			// This stays -1 when no list matches, so no row is preselected. The loop never stops
			// early, so when two lists have equal ids the later one is checked.
			int checked = -1;
			for (int i = 0; i < lists.size(); i++) {
				if (lists.get(i).getListId().equals(shownId)) {
					checked = i;
				}
			}
			builder.setTitle(R.string.activity_dialog_widget_select_title);
			builder.setSingleChoiceItems(new ArrayAdapter<>(this, android.R.layout.select_dialog_singlechoice, lists), checked,
					(dialog, which) -> {
						SettingsHelper.setWidgetListId(getApplicationContext(), widgetId, lists.get(which).getListId());
						DialogUtils.sendWidgetUpdate(getApplicationContext(), widgetId);
						dialog.dismiss();
					});
			builder.setNegativeButton(android.R.string.cancel, null);
		} else if (type == 2) {
			builder.setMessage(R.string.activity_dialog_widget_edit_mode_info);
			builder.setPositiveButton(android.R.string.ok, null);
			// The flag is stored while the dialog is being built, so the info counts as shown even
			// if the dialog is left with Back.
			SettingsHelper.setWidgetEditModeInfoShown(getApplicationContext());
		} else {
			builder.setMessage(R.string.activity_dialog_widget_double_click_pick_info);
			builder.setPositiveButton(android.R.string.ok, null);
			SettingsHelper.setWidgetDoubleClickPickInfoShown(getApplicationContext());
		}
		final AlertDialog dialog = builder.create();
		// Every way out (a chosen row, Cancel, OK or Back) dismisses the dialog, and this listener
		// then ends the activity.
		dialog.setOnDismissListener(d -> finish());
		dialog.show();
		// This runs after show() because an AlertDialog creates its buttons only when it is shown.
		DialogUtils.tintPositiveButton(this, dialog);
	}
}
