/*
 * Supplies the rows of a shopping-list widget's collection view. onGetViewFactory gives each
 * request a WidgetViewsFactory bound to the widget id from the intent extras. On creation and on
 * every data-set change, the factory's loadSettings reads the widget's list id, the design and
 * display preferences, the list itself and an index of its category tree. getCount and getViewAt
 * then render from those fields. Each row shows the item text, an optional price column, a note
 * and a category colour strip, plus a fill-in intent with the list id and item position.
 */
package com.valravo.widgets;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ClickableSpan;
import android.text.style.RelativeSizeSpan;
import android.text.util.Linkify;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.valravo.R;
import com.valravo.listitem.CategoryNode;
import com.valravo.listitem.EntrySorter;
import com.valravo.listitem.ListItem;
import com.valravo.listitem.NodeData;
import com.valravo.settings.SettingsHelper;
import com.valravo.settings.ShoppingList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class ShoppingListRemoteViewsService extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new WidgetViewsFactory(this.getApplicationContext(), intent.getExtras());
    }

    /**
     * loadSettings fills these fields and getViewAt reads them.
     */
    class WidgetViewsFactory implements RemoteViewsFactory {
        private ShoppingList list;
        private final Context context;
        private boolean darkMode;
        private final int widgetId;
        private boolean bigFont;
        /**
         * Maps each node's data to its node, so getColor can look up an item's category colour.
         */
        private HashMap<NodeData, CategoryNode> categoryMap;
        private boolean showCategoryColors;
        private boolean showPrice;
        /**
         * True only when prices are shown at all and the right-column option is also set.
         */
        private boolean showPriceColumn;

        WidgetViewsFactory(Context context, Bundle extras) {
            this.context = context;
            // Without the extra, the factory uses INVALID_APPWIDGET_ID, and the list id lookup
            // receives that value.
            if (extras != null && extras.containsKey(AppWidgetManager.EXTRA_APPWIDGET_ID)) {
                widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
                        AppWidgetManager.INVALID_APPWIDGET_ID);
            } else {
                widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
            }
        }

        /**
         * Any RuntimeException is swallowed and leaves the fields as they were. If
         * loadShoppingList gives null, resolveCategories throws after list was set to null, so
         * getCount reports 0 rows.
         */
        private void loadSettings() {
            try {
                String listId = SettingsHelper.getWidgetListId(context, widgetId);
                final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
                String design = sp.getString(context.getString(R.string.PREF_DESIGN),
                        SettingsHelper.defaultDesign);
                // Dark when the dark design is chosen, or when the default design is active and
                // night mode is on.
                darkMode = design.equals(SettingsHelper.darkDesign)
                        || (design.equals(SettingsHelper.defaultDesign)
                        && SettingsHelper.isNightMode(context, sp));
                showPrice = SettingsHelper.isShowPriceInList(context, sp);
                showPriceColumn = showPrice && SettingsHelper
                        .isShowPriceInListRight(context, sp);
                bigFont = sp.getBoolean(context.getString(R.string.PREF_FONT_BIG_ENABLED),
                        context.getResources().getBoolean(R.bool.pref_font_big_enabled_default));
                showCategoryColors = sp.getBoolean(getString(R.string.PREF_SHOW_CATEGORY_COLORS),
                                getResources().getBoolean(R.bool.pref_show_category_colors_default));
                list = SettingsHelper.loadShoppingList(context, listId);
                // Uses the list's own categories when it has them, otherwise the shared tree.
                final CategoryNode rootNode = list.resolveCategories(context);
                categoryMap = CategoryNode.indexNodes(rootNode);
            } catch (RuntimeException ignored) {
            }
        }

        @Override
        public void onCreate() {
            loadSettings();
        }

        @Override
        public void onDataSetChanged() {
            // Re-reads settings and the list, so rows built after a data change reflect the saved
            // state.
            loadSettings();
        }

        @Override
        public void onDestroy() {
            list = null;
        }

        @Override
        public int getCount() {
            // The list may be missing when it could not be loaded
            return list == null ? 0 : list.getItems().size();
        }

        @Override
        public RemoteViews getViewAt(int position) {
            // Builds a fresh row on every call; nothing is reused.
            RemoteViews row = new RemoteViews(context.getPackageName(), R.layout.row_widget);
            SpannableStringBuilder item = new SpannableStringBuilder();
            // Without a price column, item and price are the same builder, so appendDetails writes
            // the price into the item text.
            SpannableStringBuilder price = item;
            if (showPriceColumn) {
                price = new SpannableStringBuilder();
            }
            // getItems returns the live list, so the sort below reorders the list this factory
            // holds.
            final ArrayList<ListItem> listItems = list.getItems();
            // Sorts before indexing on every row request, so position follows the widget order
            // whatever the saved order is.
            synchronized (listItems) {
                Collections.sort(listItems, EntrySorter
                        .getSorter(getApplicationContext()).widgetOrder);
            }

            if (position >= 0 && position < listItems.size()) {
                ListItem listItem = listItems.get(position);
                Intent fillInIntent = new Intent();
                fillInIntent.putExtra("extraIdShoppingList", list.getListId());
                // Sends the list order in view mode 2 and the sort index otherwise;
                // WidgetOnClickReceiver matches items by the same rule.
                fillInIntent.putExtra("extraPositionShoppingItem",
                        (list.getViewMode() == 2 ?
                                listItem.getListOrder() : listItem.getSortIndex()));
                row.setOnClickFillInIntent(R.id.widget_shopping_list_item, fillInIntent);

                listItem.appendDetails(item, price, darkMode, showPrice, null);
                if (bigFont) {
                    // With big font on, enlarges the whole item text to 1.8 times its size.
                    item.setSpan(new RelativeSizeSpan(1.8f), 0, item.length(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    if (showPriceColumn) {
                        price.setSpan(new RelativeSizeSpan(1.8f), 0, price.length(),
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }

                if (darkMode) {
                    row.setInt(R.id.widget_shopping_list_row, "setBackgroundColor",
                            ContextCompat.getColor(context, R.color.background_item_dark));
                } else {
                    row.setInt(R.id.widget_shopping_list_row, "setBackgroundColor",
                            ContextCompat.getColor(context, R.color.background_item));
                }
                row.setTextViewText(R.id.widget_shopping_list_item, item);
                row.setOnClickFillInIntent(R.id.widget_shopping_list_row, fillInIntent);
                row.setOnClickFillInIntent(R.id.widget_shopping_list_row_layout, fillInIntent);
                row.setOnClickFillInIntent(R.id.widget_shopping_list_color, fillInIntent);
                if (showPriceColumn) {
                    row.setOnClickFillInIntent(R.id.widget_shopping_list_price, fillInIntent);
                    row.setViewVisibility(R.id.widget_shopping_list_price, View.VISIBLE);
                    row.setTextViewText(R.id.widget_shopping_list_price, price);
                } else {
                    row.setViewVisibility(R.id.widget_shopping_list_price, View.GONE);
                }
                // A note that is empty after trimming hides the note view.
                if (!listItem.getComment().trim().isEmpty()) {
                    SpannableString link = new SpannableString(listItem.getComment().trim());
                    // Turns web addresses in the note into clickable link spans.
                    Linkify.addLinks(link, Linkify.WEB_URLS);

                    ClickableSpan clickSpans[] = link.getSpans(0, link.length(),
                            ClickableSpan.class);
                    // Only a note without links receives the item's click intent.
                    if (clickSpans == null || clickSpans.length == 0) {
                        row.setOnClickFillInIntent(R.id.widget_shopping_list_note, fillInIntent);
                    }

                    SpannableString comment = new SpannableString(listItem.getComment().trim());
                    // Notes render at 0.7 of the text size; with big font, a 1.8 span stacks on
                    // the same range, giving about 1.26.
                    comment.setSpan(new RelativeSizeSpan(0.7f), 0, comment.length(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    if (bigFont) {
                        comment.setSpan(new RelativeSizeSpan(1.8f), 0, comment.length(),
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }

                    listItem.applyStyle(darkMode, comment, comment);
                    row.setTextViewText(R.id.widget_shopping_list_note, comment);
                    row.setViewVisibility(R.id.widget_shopping_list_note, View.VISIBLE);
                } else {
                    row.setViewVisibility(R.id.widget_shopping_list_note, View.GONE);
                }
                // The colour comes through categoryMap, which loadSettings built.
                row.setInt(R.id.widget_shopping_list_color, "setBackgroundColor",
                        listItem.getColor(categoryMap));
                // The strip is hidden when the category tree has no children or category colours
                // are turned off.
                if (!list.resolveCategories(context).hasChildren() || !showCategoryColors) {
                    row.setViewVisibility(R.id.widget_shopping_list_color, View.GONE);
                } else {
                    row.setViewVisibility(R.id.widget_shopping_list_color, View.VISIBLE);
                }
            } else {
                // Positions outside the current list size get a placeholder row.
                row.setTextViewText(R.id.widget_shopping_list_item, "INVALID");
            }

            return row;
        }

        @Override
        public RemoteViews getLoadingView() {
            // Null lets the host show its default loading view.
            return null;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public long getItemId(int position) {
            // The position is used as the id, and hasStableIds reports false.
            return position;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }
    }
}
