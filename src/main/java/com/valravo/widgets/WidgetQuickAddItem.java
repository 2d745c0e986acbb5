/*
 * Draws and cleans up quick-add widgets. Each update reads the widget's target list id from the
 * key "<widgetId>_<pref name>" that the configuration activity writes. It shows the list name as a
 * label when a specific list that still loads is chosen, then binds the widget to open the main
 * activity in quick-add mode for that id. onDeleted removes the stored key of each deleted widget.
 */
package com.valravo.widgets;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.View;
import android.widget.RemoteViews;

import androidx.preference.PreferenceManager;

import com.valravo.R;
import com.valravo.ValraVo;
import com.valravo.settings.SettingsHelper;
import com.valravo.settings.ShoppingList;

/**
 * Implementation of App Widget functionality.
 */
public class WidgetQuickAddItem extends AppWidgetProvider {
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId);
        }
    }

    @Override
    @SuppressLint("ApplySharedPref")
    public void onDeleted(Context context, int[] appWidgetIds) {
        // Clears all preferences saved for the deleted widget(s)
        SharedPreferences.Editor sp = PreferenceManager.getDefaultSharedPreferences(context).edit();
        final String key = context.getString(R.string.PREF_WIDGET_QUICK_ADD_TARGET_LIST);
        for (int appWidgetId : appWidgetIds) {
            // Same key format the configuration activity writes, so no setting remains for a
            // deleted id.
            sp.remove(appWidgetId + "_" + key);
        }
        // commit writes synchronously before the call returns.
        sp.commit();

        super.onDeleted(context, appWidgetIds);
    }

    private void updateWidget(Context context, AppWidgetManager manager, int appWidgetId) {

        // Creates view
        RemoteViews views = new RemoteViews(context.getPackageName(),
                R.layout.widget_quick_add_item);
        views.setInt(R.id.widget_quick_add_item_button, "setBackgroundColor",
                Color.TRANSPARENT);

        // Retrieves target list to which new items should be added
        String defaultListOption = context.getString(R.string.pref_widget_quick_add_target_list_default);
        // A widget that was never configured gets the default option and behaves like the "current
        // list" choice.
        String targetListId = PreferenceManager.getDefaultSharedPreferences(context).getString(appWidgetId + "_" +
                context.getString(R.string.PREF_WIDGET_QUICK_ADD_TARGET_LIST), defaultListOption);

        // Loads current shopping list
        if (defaultListOption.equals(targetListId)) {
            views.setViewVisibility(R.id.widget_quick_add_item_label, View.GONE);
        } else {
            final ShoppingList shoppingList = SettingsHelper.loadShoppingList(context, targetListId);
            // A stored id whose list no longer loads also hides the label.
            if (shoppingList != null) {
                views.setTextViewText(R.id.widget_quick_add_item_label, shoppingList.toString());
                views.setViewVisibility(R.id.widget_quick_add_item_label, View.VISIBLE);
            } else {
                views.setViewVisibility(R.id.widget_quick_add_item_label, View.GONE);
            }
        }

        // Sets quick add button
        Intent intent = new Intent(context, ValraVo.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("extraQuickAdd", true);
        // For the default choice, this extra carries the default option string rather than a list
        // id.
        intent.putExtra("extraIdShoppingList", targetListId);
        // The widget id as request code keeps one PendingIntent per widget, because PendingIntent
        // matching ignores extras; FLAG_UPDATE_CURRENT then replaces its extras when the target
        // changes.
        PendingIntent editPendingIntent = PendingIntent.getActivity(context,
                appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT |
                        PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.widget_quick_add_item_linear_layout,
                editPendingIntent);
        manager.updateAppWidget(appWidgetId, views);
    }
}
