/*
 * Lets the user choose which shopping list a quick-add widget targets: a "current list" entry
 * followed by every list SettingsHelper loads. onCreate fills the spinner and reads the widget id
 * from the launching intent. save stores the choice under a key built from the widget id, which
 * WidgetQuickAddItem later reads and removes. It then returns RESULT_OK carrying that id and
 * broadcasts an update so the widget redraws with the new target.
 */
package com.valravo.settings;

import android.annotation.SuppressLint;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import com.valravo.R;
import com.valravo.widgets.WidgetQuickAddItem;

/**
 * The configuration screen for the {@link WidgetQuickAddItem} AppWidget.
 */
public class ActivityConfigureWidgetQuickAdd extends AppCompatActivity {
    /**
     * Holds the "current" String at position 0 followed by ShoppingList objects; save tells them
     * apart by type.
     */
    private Spinner spinner;
    /**
     * Stays at the int default when the intent has no extras at all, since it is only assigned
     * inside the null check below.
     */
    private int appWidgetId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_configure_widget_quick_add);

        // Builds adapter for spinner
        ArrayAdapter<Object> adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_list_item_1);
        // This entry is a plain String, so selecting it leaves listId at the default option in
        // save.
        adapter.add(getString(R.string.activity_configure_widget_quick_add_entry_current));
        // Each ShoppingList row shows the list name, because ArrayAdapter renders items through
        // toString.
        adapter.addAll(SettingsHelper.loadShoppingLists(getApplicationContext()));

        // Gets spinner
        spinner = findViewById(R.id.activity_configure_widget_quick_add_selection_list);
        spinner.setAdapter(adapter);

        // Find the widget appWidgetId from the intent.
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            // A missing key gives INVALID_APPWIDGET_ID, which makes save skip storing and
            // broadcasting but still finish.
            appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
        }
    }

    @SuppressLint("ApplySharedPref")
    public void save(View view) {
        if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
            // Same default string that WidgetQuickAddItem compares against to hide its label.
            String defaultListOption = getString(R.string.pref_widget_quick_add_target_list_default);

            // Saves configuration result
            final Object listObject = spinner.getSelectedItem();
            final SharedPreferences.Editor sp = PreferenceManager
                    .getDefaultSharedPreferences(getApplicationContext()).edit();
            String listId = defaultListOption;
            if (listObject instanceof ShoppingList) {
                listId = ((ShoppingList) listObject).getListId();
            }
            // The key is "<widgetId>_<pref name>"; for widget 42 it is "42_" followed by the pref
            // key, the exact form WidgetQuickAddItem reads and deletes.
            sp.putString(appWidgetId + "_" + getString(R.string.PREF_WIDGET_QUICK_ADD_TARGET_LIST),
                    listId);
            // commit writes synchronously, so the value is stored before the update broadcast
            // below makes the widget read it.
            sp.commit();
        }

        // Returns resulting intent
        Intent resultIntent = new Intent();
        // The widget host reads EXTRA_APPWIDGET_ID from the result, and RESULT_OK tells it the
        // configuration succeeded.
        resultIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        setResult(RESULT_OK, resultIntent);

        // Updates widget & closes
        if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
            Intent updateIntent = new Intent(ActivityConfigureWidgetQuickAdd.this,
                    WidgetQuickAddItem.class);
            updateIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            // Only this widget's id is listed, so onUpdate redraws just this one.
            updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{appWidgetId});
            sendBroadcast(updateIntent);
        }
        finish();
    }
}
