/*
 * Home-screen widget provider that shows one shopping list per widget. updateWidget picks the list
 * stored for the widget, falling back to the current list when that list no longer exists, records
 * its id, themes the header and list for light or dark design, and wires the click handlers plus a
 * RemoteViewsService adapter for the rows. onReceive filters broadcasts and sends update requests
 * through onUpdate, then tells the list adapter its data changed. updateLabelPrice computes the
 * purchased and total price line and either adds it to views being built or pushes it to every
 * widget showing that list. The static edit-mode helpers change only the edit button's background
 * through partial updates.
 */
package com.valravo.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.valravo.R;
import com.valravo.ValraVo;
import com.valravo.CompatUtils;
import com.valravo.settings.SettingsHelper;
import com.valravo.settings.ShoppingList;
import com.valravo.listitem.ListItem;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

// Implementation of App Widget functionality.
public class WidgetShoppingList extends AppWidgetProvider {
    /**
     * Resets the edit-mode button to its normal background. With delayed, the reset is posted one
     * second later through a Handler on the calling thread's looper, so that thread needs a
     * Looper. A partial update merges only this change into the widget's current views.
     */
    public static void resetEditModeButton(Context context, int appWidgetId, boolean delayed) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // The layout only has to match the widget's; a partial update applies just the background
        // action set below.
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_shopping_list_light);
        views.setInt(R.id.widget_shopping_list_header_edit_mode, "setBackgroundResource", R.color.button_selector_white);

        if (delayed) {
            new Handler().postDelayed(() -> appWidgetManager.partiallyUpdateAppWidget(appWidgetId, views), 1000);
        } else {
            appWidgetManager.partiallyUpdateAppWidget(appWidgetId, views);
        }
    }

    /**
     * Shows the all-selected background at once, then after three seconds resets it on the same
     * views object. The second partial update therefore carries both setInt actions, and the later
     * one is applied last. The Handler needs a Looper on the calling thread.
     */
    public static void flashEditMode(Context context, int appWidgetId) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_shopping_list_light);
        views.setInt(R.id.widget_shopping_list_header_edit_mode, "setBackgroundResource", R.color.button_selector_white_all);
        appWidgetManager.partiallyUpdateAppWidget(appWidgetId, views);

        new Handler().postDelayed(() -> {
            views.setInt(R.id.widget_shopping_list_header_edit_mode, "setBackgroundResource", R.color.button_selector_white);
            appWidgetManager.partiallyUpdateAppWidget(appWidgetId, views);
        }, 3000);
    }

    private void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        String listId = SettingsHelper.getWidgetListId(context, appWidgetId);
        ShoppingList shoppingList = null;
        // A stored id whose list no longer exists falls back to the current list, whose id is then
        // saved for this widget.
        if (SettingsHelper.listExists(context, listId)) {
            shoppingList = SettingsHelper.loadShoppingList(context, listId);
        } else {
            shoppingList = SettingsHelper.getCurrentShoppingList(context);
        }

        // Store list uid
        SettingsHelper.setWidgetListId(context, appWidgetId, shoppingList.getListId());

        // Set up the intent that starts the ShoppingListRemoteViewsService
        Intent serviceIntent = new Intent(context, ShoppingListRemoteViewsService.class);
        // Add the widget id to the intent's data
        serviceIntent.setData(Uri.parse("com.valravo://widgetShoppingList/" + appWidgetId));
        // The per-widget data URI above keeps each widget's service intent distinct, because
        // intent equality ignores extras; the extra carries the id for reading.
        serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);

        // Construct the RemoteViews object
        RemoteViews views = new RemoteViews(context.getPackageName(),
                R.layout.widget_shopping_list_light);

        // Overwritten below by whichever theme branch runs.
        views.setTextColor(R.id.widget_shopping_list_header_title, Color.BLACK);
        views.setTextViewText(R.id.widget_shopping_list_header_title, shoppingList.toString());
        views.setRemoteAdapter(R.id.widget_shopping_list_list, serviceIntent);

        boolean dark = false;

        String design = SettingsHelper.getDesign(context);
        // Dark when the dark design is chosen, or when the default design is in use while the
        // system is in night mode; && binds tighter than ||.
        if (design.equals(SettingsHelper.darkDesign) ||
                design.equals(SettingsHelper.defaultDesign) && SettingsHelper.isNightMode(context)) {
            dark = true;
        }

        if (dark) {
            views.setTextColor(R.id.widget_shopping_list_header_title, ContextCompat.getColor(context, R.color.text_dark));
            views.setTextColor(R.id.widget_shopping_list_label_price, ContextCompat.getColor(context, R.color.text_dark));
            views.setInt(R.id.widget_shopping_list_list, "setBackgroundColor", ContextCompat.getColor(context, R.color.background_list_dark));
            views.setInt(R.id.widget_shopping_list_header, "setBackgroundColor", ContextCompat.getColor(context, R.color.background_toolbar_dark));
            views.setInt(R.id.widget_shopping_list_label_price, "setBackgroundColor", ContextCompat.getColor(context, R.color.background_toolbar_dark));
            views.setImageViewResource(R.id.widget_shopping_list_header_item_add, R.drawable.ic_action_new_label_white);
            views.setImageViewResource(R.id.widget_shopping_list_header_edit_mode, R.drawable.ic_mode_edit_white_activate);
            views.setImageViewResource(R.id.widget_shopping_list_header_select, R.drawable.ic_action_list_edit_white);
        } else {
            views.setTextColor(R.id.widget_shopping_list_header_title, ContextCompat.getColor(context, R.color.text));
            views.setTextColor(R.id.widget_shopping_list_label_price, ContextCompat.getColor(context, R.color.text));
            views.setInt(R.id.widget_shopping_list_list, "setBackgroundColor", ContextCompat.getColor(context, R.color.background_list));
            views.setInt(R.id.widget_shopping_list_header, "setBackgroundColor", ContextCompat.getColor(context, R.color.background_toolbar));
            views.setInt(R.id.widget_shopping_list_label_price, "setBackgroundColor", ContextCompat.getColor(context, R.color.background_toolbar));
            views.setImageViewResource(R.id.widget_shopping_list_header_edit_mode, R.drawable.ic_mode_edit_activate);
            views.setImageViewResource(R.id.widget_shopping_list_header_item_add, R.drawable.ic_action_new_label);
            views.setImageViewResource(R.id.widget_shopping_list_header_select, R.drawable.ic_action_list_edit);
        }

        // click handlers
        Intent editModeIntent = new Intent(context, WidgetOnClickReceiver.class);
        editModeIntent.setAction("com.valravo.WIDGET_EDIT_MODE");
        editModeIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);

        // The launch and quick-add intents differ only in extraQuickAdd.
        Intent launchIntent = new Intent(context, ValraVo.class);
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        launchIntent.putExtra("extraQuickAdd", false);
        launchIntent.putExtra("extraIdShoppingList", shoppingList.getListId());

        Intent addIntent = new Intent(context, ValraVo.class);
        addIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        addIntent.putExtra("extraQuickAdd", true);
        addIntent.putExtra("extraIdShoppingList", shoppingList.getListId());

        Intent selectListIntent = new Intent(context, WidgetOnClickReceiver.class);
        selectListIntent.setAction("com.valravo.WIDGET_SELECT");
        selectListIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);

        Intent viewIntent = new Intent(context, WidgetOnClickReceiver.class);
        viewIntent.setAction("com.valravo.WIDGET_CLICK");
        viewIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);

        // Request codes keep the PendingIntents apart: the two activity intents use appWidgetId
        // and -appWidgetId, so FLAG_UPDATE_CURRENT does not make one replace the other, while the
        // broadcasts already differ by action.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, appWidgetId, launchIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        PendingIntent addPendingIntent = PendingIntent.getActivity(context, -appWidgetId, addIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        PendingIntent editModeIntentPI = PendingIntent.getBroadcast(context, appWidgetId, editModeIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        PendingIntent selectListIntentPI = PendingIntent.getBroadcast(context, appWidgetId, selectListIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Mutable because each list row merges its own fill-in intent into this template, which
        // requires a mutable PendingIntent.
        PendingIntent viewPendingIntent = PendingIntent.getBroadcast(context, appWidgetId, viewIntent,
                PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        views.setOnClickPendingIntent(R.id.widget_shopping_list_header_select, selectListIntentPI);
        views.setOnClickPendingIntent(R.id.widget_shopping_list_header_title, pendingIntent);
        views.setOnClickPendingIntent(R.id.widget_shopping_list_header_edit_mode, editModeIntentPI);
        views.setOnClickPendingIntent(R.id.widget_shopping_list_header_item_add, addPendingIntent);
        views.setPendingIntentTemplate(R.id.widget_shopping_list_list, viewPendingIntent);

        // Passing views means only the label is set on them here; the full update follows.
        updateLabelPrice(context, shoppingList, views);

        // Instruct the widget manager to update the widget
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    /**
     * Adds the price line to views. When views is null, it builds a fresh partial update instead
     * and applies it to every widget whose stored list id matches this list.
     */
    public static void updateLabelPrice(Context context, ShoppingList shoppingList, RemoteViews views) {
        String label = null;
        // price calculation
        double total = 0;
        double purchased = 0;
        for (ListItem item : shoppingList.getItems()) {
            double price = item.getTotalPrice(shoppingList.isAmountOptional());
            total += price;

            if (item.isChecked()) {
                purchased += price;
            }

            // Clamped after each item. Example: checked prices 5 then -8 give purchased 0 (clamped
            // from -3) while total is -3.
            if (purchased < 0)
                purchased = 0;
        }

        // No label when the total is exactly zero, as for an empty list, so the price view is
        // hidden. Example: purchased 3.5 of 10 fills {0} with 3.50 and {1} with 10.00, using the
        // default locale's decimal separator.
        if (total != 0) {
            label = context.getString(R.string.activity_simple_shopping_list_label_price);
            label = label.replace("{0}", String.format(Locale.getDefault(), "%.2f", purchased));
            label = label.replace("{1}", String.format(Locale.getDefault(), "%.2f", total));
        }

        AppWidgetManager appWidgetManager = null;
        // Only a null views argument sets appWidgetManager, which later decides whether widgets
        // are pushed from here.
        if (views == null) {
            appWidgetManager = AppWidgetManager.getInstance(context);
            views = new RemoteViews(context.getPackageName(), R.layout.widget_shopping_list_light);
        }

        if (label != null) {
            views.setViewVisibility(R.id.widget_shopping_list_label_price, View.VISIBLE);
            views.setTextViewText(R.id.widget_shopping_list_label_price, label);
        } else {
            views.setViewVisibility(R.id.widget_shopping_list_label_price, View.GONE);
        }

        if (appWidgetManager != null) {
            ArrayList<String> ids = new ArrayList<>(0);
            Map<String, ?> all = PreferenceManager.getDefaultSharedPreferences(context).getAll();
            for (String key : all.keySet()) {
                // Keys ending with the widget-list-id preference name hold a widget's list id. The
                // text before the first underscore is parsed as the widget id, so a non-numeric
                // prefix would make Integer.parseInt throw.
                if (key.endsWith(context.getString(R.string.PREF_WIDGET_SHOPPING_LIST_ID))) {
                    Object value = all.get(key);
                    if (value != null && shoppingList.getListId().equals(value)) {
                        ids.add(key.substring(0, key.indexOf("_")));
                    }
                }
            }
            for (String id : ids) {
                appWidgetManager.partiallyUpdateAppWidget(Integer.parseInt(id), views);
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // While the screen is not interactive, everything except the system update broadcast is
        // ignored.
        if (!CompatUtils.isScreenInteractive(context) && !AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(intent.getAction())) {
            return;
        }

        // Proceeds for the system update, for the custom update action carrying a valid single
        // widget id, or for any intent with an id array; && binds before ||.
        if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(intent.getAction()) ||
                "com.valravo.WIDGET_UPDATE".equals(intent.getAction()) && intent.hasExtra(AppWidgetManager.EXTRA_APPWIDGET_ID) && intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID) != AppWidgetManager.INVALID_APPWIDGET_ID ||
                intent.hasExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)) {

            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context.getApplicationContext());

            // If intent has app widget ID attached, fill ids array with its value
            int[] appWidgetIds = null;
            // A single id takes precedence over an id array.
            if (intent.hasExtra(AppWidgetManager.EXTRA_APPWIDGET_ID)) {
                appWidgetIds = new int[]{intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID)};
            } else if (intent.hasExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)) {
                appWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
            }

            if (appWidgetIds != null) {
                this.onUpdate(context, appWidgetManager, appWidgetIds);
                // After rebuilding, the list rows are told to reload from the RemoteViewsService.
                appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.widget_shopping_list_list);
            }
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Loop through every widget, and update each one
        for (int appWidgetId : appWidgetIds) {
            // Each widget is rebuilt on its own, with its own list, theme and click handlers.
            updateWidget(context, appWidgetManager, appWidgetId);
        }
    }
}
