/*
 * Static helpers for dialogs and home-screen widgets: wiring the save, cancel and delete buttons,
 * a long-click toast, a full-screen dialog window, dp conversion, button tinting and a help
 * dialog. The widget path starts at updateWidgetsForList or updateWidgets. These collect widget
 * ids from default shared preferences for one list, or from AppWidgetManager for all
 * WidgetShoppingList widgets, then refresh those ids by update mode. Dark-mode choices read the
 * static SettingsHelper.darkMode.
 */
package com.valravo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.valravo.settings.SettingsHelper;
import com.valravo.widgets.WidgetShoppingList;

import java.util.ArrayList;
import java.util.Map;

public final class DialogUtils {
	/** Sets the common listener actions for a 3-button UI. */
	public static void setupDialogButtons(View root, View.OnClickListener saveListener, View.OnClickListener deleteListener, View.OnClickListener cancelListener) {
		if (root == null) {
			return;
		}

		View buttonSave = root.findViewById(R.id.buttons_default_save);
		// Save and cancel keep any existing listener when none is given, while delete is hidden
		// when it has no listener. A view missing from root is skipped.
		if (buttonSave != null && saveListener != null) {
			buttonSave.setOnClickListener(saveListener);
		}

		View buttonCancel = root.findViewById(R.id.buttons_default_cancel);
		if (buttonCancel != null && cancelListener != null) {
			buttonCancel.setOnClickListener(cancelListener);
		}

		View buttonDefault = root.findViewById(R.id.buttons_default_delete);
		if (buttonDefault != null) {
			if (deleteListener != null) {
				buttonDefault.setOnClickListener(deleteListener);
			} else {
				buttonDefault.setVisibility(View.GONE);
			}
		}
	}

	/** On long click, shows the view's content description as a toast next to the view. */
	@SuppressLint("RtlHardcoded")
	public static void setupLongClickToast(final Context context, final View view) {
		// Any failure while finding the toast's text view or placing the toast is caught and
		// dropped. The listener returns true in every case, so the long click is consumed even
		// when no toast appears.
		view.setOnLongClickListener(v -> {
			try {
				if (v.getContentDescription() != null && v.getContentDescription().toString().trim().length() > 0) {
					final int[] positions = new int[2];
					v.getLocationInWindow(positions);

					final Toast toast = Toast.makeText(context, v.getContentDescription(), Toast.LENGTH_SHORT);
					final TextView textView = (TextView)((ViewGroup)toast.getView()).getChildAt(0);
					final float txtWidth = textView.getPaint().measureText(v.getContentDescription().toString());
					// Puts the toast left of the view by the view's width plus the text's width.
					// For example, a view at x 500 that is 48 wide, with text 120 px wide, gives
					// 332; near the left edge the result can go negative.
					final int adjustedOffset = (int)(positions[0] - v.getWidth() - txtWidth);
					toast.setGravity(Gravity.LEFT | Gravity.TOP, adjustedOffset, positions[1]);
					toast.show();
				}
			} catch (Throwable error) {
			}
			return true;
		});
	}

	/** Gives the dialog a theme-colored background and stretches its window to full screen. */
	public static void setupFullScreenDialog(final AlertDialog dialog, final View view) {
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(SettingsHelper.darkMode ? Color.BLACK : Color.WHITE));
		// The window is sized to fill the screen just before the first draw, and the listener
		// removes itself so this happens once.
		view.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			public boolean onPreDraw() {
				dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				view.getViewTreeObserver().removeOnPreDrawListener(this);
				return true;
			}
		});
	}
	
	/** Converts dp to pixels. */
	public static float dpToPx(Context context, int dp) {
 		// For example, 16 dp on a screen with density 2.0 gives 32.0 px.
 		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
	}
	
	public static void sendWidgetUpdate(Context context, int widgetId) {
		Intent updateIntent = new Intent(context, WidgetShoppingList.class);
		updateIntent.setAction("com.valravo.WIDGET_UPDATE");
		// Sends a single id under EXTRA_APPWIDGET_ID, while updateWidgets sends an id array under
		// EXTRA_APPWIDGET_IDS.
		updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		context.sendBroadcast(updateIntent);
	}

	/**
	 * Updates the widgets showing the given list, or all widgets when the list id is null.
	 * updateMode 1 refreshes the list data, 2 resets the edit-mode button of each widget after a second, anything
	 * else broadcasts a widget update.
	 */
	public static void updateWidgets(Context context, String shoppingListId, int updateMode) {
		// Use shoppingListId to target the widgets or leave null to update all widgets.
		ArrayList<String> widgetIds = shoppingListId == null ? null : new ArrayList<String>(0);
		
		if (widgetIds != null) {
			Map<String, ?> allPrefs = PreferenceManager.getDefaultSharedPreferences(context).getAll();
			Object prefValue;
			String prefName;
			for (String key : allPrefs.keySet()) {
				prefName = key;
				// Matching keys end in the PREF_WIDGET_SHOPPING_LIST_ID string and start with the
				// widget id followed by an underscore, and their value must equal the list id.
				if (prefName.endsWith(context.getString(R.string.PREF_WIDGET_SHOPPING_LIST_ID))) {
					prefValue = allPrefs.get(key);
					if (prefValue != null) {
						if (shoppingListId.equals(prefValue)) {
							// The id is the text before the first underscore; for example, a key
							// of 42, an underscore and the suffix yields 42.
							widgetIds.add(prefName.substring(0, prefName.indexOf("_")));
						}
					}
				}
			}
		}

		int[] widgetIdArray = null;

		// A list id with no matching widget leaves widgetIdArray null, so nothing is sent.
		if (shoppingListId != null) {
			if (widgetIds != null && widgetIds.size() > 0) {
				widgetIdArray = new int[widgetIds.size()];
				for (int ii = 0, count = widgetIdArray.length; ii < count; ii++) {
					// Integer.parseInt throws NumberFormatException if a key's prefix is not a
					// number.
					widgetIdArray[ii] = Integer.parseInt(widgetIds.get(ii));
				}
			}
		} else {
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context.getApplicationContext());
			// With no list id, every widget of this provider is updated; if none is installed,
			// nothing happens.
			int[] allMyWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context.getApplicationContext(), WidgetShoppingList.class));

			if (allMyWidgetIds.length > 0) {
				widgetIds = new ArrayList<>(allMyWidgetIds.length);
				for (int myId : allMyWidgetIds) {
					widgetIds.add(String.valueOf(myId));
				}
				widgetIdArray = new int[widgetIds.size()];

				for (int ii = 0, count = widgetIdArray.length; ii < count; ii++) {
					widgetIdArray[ii] = Integer.parseInt(widgetIds.get(ii));
				}
			}
		}
		if (widgetIdArray != null && widgetIdArray.length > 0) {
			int count = widgetIdArray.length;

			if (updateMode == 1) {
				// Mode 1 sends one data-change notice for all ids on the widget_shopping_list_list
				// view, so that collection reloads rather than the whole widget being rebuilt.
				AppWidgetManager.getInstance(context.getApplicationContext()).notifyAppWidgetViewDataChanged(widgetIdArray, R.id.widget_shopping_list_list);
			} else if (updateMode == 2) {
				for (int ii = 0; ii < count; ii++) {
					// Mode 2 handles each widget separately, one call per id.
					WidgetShoppingList.resetEditModeButton(context, widgetIdArray[ii], true);
				}
			} else {
				Intent updateIntent = new Intent(context, WidgetShoppingList.class);
				updateIntent.setAction("com.valravo.WIDGET_UPDATE");
				updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetIdArray);
				context.sendBroadcast(updateIntent);
			}
		}
	}

	public static void updateWidgetsForList(Context context, String shoppingListId, boolean dataChangedOnly) {
		// true only marks the list data as changed (mode 1); false broadcasts a full widget update
		// (mode 0).
		if (dataChangedOnly) {
			updateWidgets(context, shoppingListId, 1);
		} else {
			updateWidgets(context, shoppingListId, 0);
		}
	}

	public static void tintPositiveButton(Context context, AlertDialog alertDialog) {
		// getButton returns null until the dialog has been created, so this must be called after
		// show() or create().
		CompatUtils.setBackgroundCompat(alertDialog.getButton(AlertDialog.BUTTON_POSITIVE),
				ContextCompat.getDrawable(context, SettingsHelper.darkMode ? R.color.button_selector_ok_dark : R.color.button_selector_ok));
	}

	public static void showSortHelp(Activity activity) {
		new AlertDialog.Builder(activity)
				.setMessage(R.string.help_context_sort)
				.setPositiveButton(android.R.string.ok, null).show();
	}
}
