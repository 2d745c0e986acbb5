/*
 * Shows the items of the current shopping list in a RecyclerView, filtered by the category picked
 * in a toolbar spinner, with a right drawer listing all shopping lists and a left drawer of
 * settings switches. The current ShoppingList and its items field are the shared state:
 * refreshItemList copies the visible items into itemsAdapter, sorts them and recomputes totalPrice
 * and pickedPrice, while item gestures adjust those totals step by step and save the list through
 * SettingsHelper. Editors for an entry, the suggested items and the categories start with request
 * codes 2, 1 and 3, and hand their data over through static pending setters and takers.
 * onActivityResult reads that data back. setCurrentList has to run before refreshItems,
 * rebuildCategories or refreshItemList, because they read items and currentList. onCreate builds
 * both adapters before the first refresh.
 */
package com.valravo;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.provider.CalendarContract;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.appcompat.widget.ListPopupWindow;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.ItemTouchHelper;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.valravo.listitem.CategoryNode;
import com.valravo.listitem.EntrySorter;
import com.valravo.listitem.ListItem;
import com.valravo.listitem.NodeData;
import com.valravo.listitem.SearchMatch;
import com.valravo.listitem.SettingRow;
import com.valravo.settings.SettingsHelper;
import com.valravo.settings.ShoppingList;
import com.valravo.widgets.WidgetQuickAddItem;

import com.swipedrag.list.touch.helper.SwipeDragCallback;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The main view of the application.<br>
 * <br>
 * It is a list of all items in the current shopping list.
 */
@SuppressLint("NewApi")
public class ValraVo extends AppCompatActivity {
    /**
     * Found once by ensureNavigationButton in onResume; it stays null until then, and its click
     * toggles the settings drawer instead of the default drawer toggle.
     */
    private ImageButton             navigationButton;
    private DrawerLayout            drawerLayout;
    /**
     * Registered only while the drawer lists are being reordered, so that closing the right drawer
     * ends that mode and stores the new order.
     */
    private DrawerLayout.DrawerListener        drawerListener;
    /**
     * Registered in onCreate; an OK result with a picked document is opened read-only and its
     * stream is passed to SettingsHelper.importZipStream.
     */
    private androidx.activity.result.ActivityResultLauncher<Intent> importLauncher;

    /**
     * Created in onCreate on the main thread, so every post and postDelayed call later runs on the
     * UI thread after the current event, for example the category selection after a rebuild or the
     * scroll to an anchor item.
     */
    private Handler                 handler;

    /**
     * Items of currentList, assigned by setCurrentList; null while no list is current. Items are
     * added to and removed from this list, and the list is then saved through currentList.
     */
    private ArrayList<ListItem>     items;
    private ShoppingList            currentList;
    /**
     * Recomputed from the visible items in refreshItemList and then changed step by step by
     * increment, decrement, pick and remove actions; updateTotals writes both into priceLabel.
     */
    private double                  totalPrice;
    private double                  pickedPrice;

    /**
     * One row per stored shopping list in the right drawer; the selected position marks the
     * current list.
     */
    private ItemListAdapter<SettingRow> listsAdapter;
    private RecyclerView            drawerRecycler;
    private SwipeDragCallback       listsSwipeHelper;
    private ItemTouchHelper                     listsTouchHelper;

    /**
     * Non-null while the add-list popup is shown and for 150 ms after it closes, and drawer row
     * taps are ignored during that time.
     */
    private ListPopupWindow                      listPopup;

    private RecyclerView            itemsRecycler;
    private ItemListAdapter<ListItem>   itemsAdapter;
    private SwipeDragCallback       itemsSwipeHelper;
    private ItemTouchHelper                     itemsTouchHelper;

    /**
     * Items that the undo menu entry puts back. removeItems stores them in reverse order, a swipe
     * removal stores only the single swiped item, and switching lists clears them.
     */
    private ArrayList<ListItem>     undoItems;
    /**
     * All menu item fields stay null until onCreateOptionsMenu; setMenuItemActive ignores null,
     * and the other update methods check for it.
     */
    private MenuItem                undoMenuItem;
    private MenuItem                multipleMenuItem;
    private MenuItem                sortMenuItem;
    private MenuItem                pickedMenuItem;
    private MenuItem                shareMenuItem;
    /**
     * The sort submenu entry currently shown in bold italic for the list's view mode;
     * updateSortMenuTitle resets it to a plain title before it marks another one.
     */
    private MenuItem                sortModeMenuItem;
    private FloatingActionButton    floatingAddButton;
    private TextView                priceLabel;
    private Menu                    menu;
    /**
     * When true, a single tap does nothing and a double tap picks; when false, a tap picks and a
     * double tap on an unpicked item raises its quantity.
     */
    private boolean                 doubleClickPick;
    private boolean                 floatingAddEnabled;
    /**
     * Set by an intent with extraQuickAdd and consumed by onResume, which then opens the entry
     * editor.
     */
    private boolean                 quickAddPending;
    /**
     * Item number from extraPositionShoppingItem, -1 for none; onResume compares it with the list
     * order in category mode or with the sort index otherwise, and opens the matching item.
     */
    private int                     positionExtra = -1;

    private Spinner                 categorySpinner;
    private ArrayAdapter<CategoryNode>  categoryAdapter;
    /**
     * Category tree of the current list as returned by resolveCategories, labelled with the list
     * name; it is also the spinner's first entry and means that no filter applies.
     */
    private CategoryNode            rootCategory;
    /**
     * The tree flattened by collectNodes in tree order; the cached comparators index into it, and
     * rebuildCategories uses the indices to keep spinner entries in tree order.
     */
    private ArrayList<CategoryNode>     categories;
    /**
     * The spinner's current node; rootCategory lets every item through isCategoryVisible.
     */
    private CategoryNode            selectedCategory;

    /**
     * Built lazily on first use. The IndexedList they wrap reads the categories field on every
     * call, so a later rebuildCategories that replaces the list is still seen without building the
     * comparators again.
     */
    private Comparator<ListItem>    categoryComparator;
    private Comparator<ListItem>    alphabeticalComparator;

    /**
     * True while the items are in manual drag-sort mode; toggleSortMode flips it from the
     * visibility of the stop menu entry.
     */
    public static boolean           sortingActive;
    /**
     * Loaded by loadPreferences and switched by toggleItemsPickedAtEnd.
     */
    public static boolean           pickedItemsAtEnd = true;
    public static boolean           showPricesInList;
    /**
     * True between startSortingShoppingLists and stopSortingShoppingLists; while set, switching
     * lists keeps the right drawer open.
     */
    private boolean                 sortingLists;
    /**
     * Blocks a second edit-list dialog. The dialog cannot be cancelled, and save, delete and
     * cancel clear this flag again.
     */
    private boolean                 editDialogOpen = false;

    /**
     * Shared by the floating add button and the toolbar action buttons; onToolbarLayoutChanged
     * attaches it again after the toolbar is laid out.
     */
    private View.OnLongClickListener    longClickListener;

    /**
     * Scales and sets drawable.
     *
     * @param view
     *  The holder, the drawable should be applied.
     * @param drawable
     *  The drawable.
     */
    private void setScaledDrawable(TextView view, Drawable drawable)
    {
        // A null drawable removes the top image, for example when the help dialog reaches its last
        // text.
        if (drawable != null) {
            Point size = new Point();
            getWindowManager().getDefaultDisplay().getSize(size);
            // The factor fits the image into 80% of the screen width. For example, on a 1000 px
            // wide screen a 1200 px image gets 800 / 1200 ≈ 0.67, so it is drawn 800 px wide.
            float factor = (size.x * 0.8f) / drawable.getIntrinsicWidth();
            Rect bounds = drawable.getBounds();
            // The cap at 1 only shrinks images: a 500 px image on the same screen gives 1.6, which
            // becomes 1, so it keeps its own size.
            factor = Math.min(factor, 1.0f);
            drawable.setBounds(bounds.left, bounds.top, (int) (drawable.getIntrinsicWidth() * factor),
                    (int) (drawable.getIntrinsicHeight() * factor));
            // setCompoundDrawables uses the bounds set just before, which is why the bounds are
            // changed rather than relying on the intrinsic size; the image sits above the text.
            view.setCompoundDrawables(null, drawable, null, null);
        } else {
            view.setCompoundDrawables(null, null, null, null);
        }
    }

    /**
     * Restarts the activity with the light design.
     */
    private void recreateWithTheme()
    {
        // onApplyThemeResource ignores the resource passed in and picks the dark or light theme
        // from the design setting, so the theme named here only starts the recreate.
        setTheme(R.style.AppTheme);
        recreate();
    }

    /**
     * Toggles the settings drawer from the action bar button.
     */
    private void toggleSettingsDrawerButton(View button)
    {
        toggleSettingsDrawer();
    }

    /**
     * Reorders items in the current view mode.
     */
    private void resortItems()
    {
        // A null anchor counts as found in refreshItemList, so the totals and the list are
        // refreshed without moving the spinner.
        refreshItemList(null, currentList.getViewMode());
    }

    private void hideFloatingAddButton()
    {
        floatingAddButton.setVisibility(View.GONE);
    }

    private void showFloatingAddButton()
    {
        floatingAddButton.setVisibility(View.VISIBLE);
    }

    /**
     * Numbers the visible items and, in the category mode, assigns initial positions,
     * when no item has one yet.
     */
    private void assignShelfPositions()
    {
        // Integer.MAX_VALUE marks an item that has no shelf position yet, so min stays MAX_VALUE
        // only when no visible item has one.
        int min = Integer.MAX_VALUE;
        for (int i = 0; i < itemsAdapter.getItemCount(); i++) {
            ListItem item = itemsAdapter.getItem(i);
            // Sort indices are numbered from 1 in the current visible order, which is the order
            // the user just dragged into.
            item.setSortIndex(i + 1);
            if (item.getDisplayPosition() != Integer.MAX_VALUE) min = Math.min(min, item.getDisplayPosition());
        }
        // Only in category mode (2), with at least five visible items and none of them positioned,
        // does every item get a starting position.
        if (currentList.getViewMode() == 2 &&
                itemsAdapter.getItemCount() >= 5 && min == Integer.MAX_VALUE) {
            for (int i = 0; i < itemsAdapter.getItemCount(); i++) {
                // Positions are spaced 1000 apart, for example 1000, 2000, 3000 for the first
                // three rows. Later moves take midpoints between neighbours, so many insertions
                // fit before two positions meet.
                itemsAdapter.getItem(i).setPositionForOverride((i + 1) * 1000);
            }
            // Lists of type 2 have no suggestions of their own, so nothing is copied back for
            // them.
            if (currentList.getType() != 2) {
                ArrayList<ListItem> editList = currentList.resolveLocalItems(getApplicationContext());
                if (editList != null) {
                    for (int i = 0; i < editList.size(); i++) {
                        for (int j = 0; j < itemsAdapter.getItemCount(); j++) {
                            ListItem listItem = itemsAdapter.getItem(j);
                            ListItem editItem = editList.get(i);
                            // Each suggestion takes the position of the first visible row it
                            // matches, stored under that row's effective category; suggestions
                            // with no matching row keep their old positions.
                            if (listItem.matchesItem(editItem)) {
                                editItem.setShelfPosition(listItem.getEffectiveCategory(), listItem.getDisplayPosition());
                                break;
                            }
                        }
                    }
                    // Saved once after all suggestions have been updated, not once per item.
                    currentList.saveItems(getApplicationContext(), editList);
                }
            }
        }
    }

    /**
     * Clears the popup reference with a delay, so that a pending click is still ignored.
     */
    private void scheduleClearPopup()
    {
        // The 150 ms delay keeps listPopup set while a tap that arrived together with the
        // dismissal is still delivered, so the lists drawer ignores that tap in onItemTapped.
        handler.postDelayed(this::clearPopup, 150);
    }

    /**
     * Finds the navigation button and lets it toggle the settings drawer.
     */
    private void ensureNavigationButton()
    {
        // findNavigationButton also adds a layout listener to the toolbar, so it runs only on the
        // first call.
        if (navigationButton == null) {
            navigationButton = findNavigationButton();
            navigationButton.setOnClickListener(this::toggleSettingsDrawerButton);
        }
    }

    /**
     * Updates application widgets.
     */
    private void notifyAppWidgets()
    {
        int widgetIds[] = AppWidgetManager.getInstance(getApplication()).
                getAppWidgetIds(new ComponentName(getApplication(), WidgetQuickAddItem.class));
        // The update broadcast is sent only when at least one quick-add widget exists, and it
        // carries the ids of all of them.
        if (widgetIds != null && widgetIds.length > 0) {
            Intent intent = new Intent(this, WidgetQuickAddItem.class);
            intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetIds);
            sendBroadcast(intent);
        }
    }

    /**
     * Opens the edit item view or the "tip multiple" dialog, when it was not shown yet.
     *
     * @return Success of the operation.
     */
    private boolean openAddEntryOrTip()
    {
        boolean startEdit = true;

        // Before the "add multiple" tip has ever been shown, the suggestions that are not yet on
        // the list are counted to decide whether to show it.
        if (!SettingsHelper.getBooleanPreference(this, getString(R.string.PREF_TIP_SHOWN_MULTIPLE))) {
            ArrayList<ListItem> editList = currentList.resolveLocalItems(this);
            if (editList == null && currentList.getType() == 0) {
                editList = SettingsHelper.loadShoppingItems(getApplicationContext());
            }
            if (editList != null) {
                // Runs backwards so that removing index i does not skip the next suggestion; each
                // suggestion is dropped once it matches any item already on the list.
                for (int i = editList.size() - 1; i >= 0; i--) {
                    for (ListItem entry: items) {
                        if (editList.get(i).matchesItem(entry)) {
                            editList.remove(i);
                            break;
                        }
                    }
                }
                // For example, 16 suggestions with 6 of them already listed leave 10, so the tip
                // appears instead of the editor; with 15 and 6 listed, 9 remain and the editor
                // opens.
                if (editList.size() >= 10) {
                    startEdit = false;
                    // Forced, so the dialog is shown. Its OK button first stores the tip as shown
                    // and then runs openAddEntryFromTip, so the second pass skips this check and
                    // opens the editor.
                    showTipDialog(R.string.dialog_tip_message_multiple, true, this::openAddEntryFromTip);
                }
            }
        }

        if ( startEdit ) {
            long id = -1;
            String categoryLabel = null;
            // The selected node, which is rootCategory when nothing else is chosen, preselects its
            // category in the editor; without a node the id stays -1 and no name is sent.
            if (selectedCategory != null) {
                id = selectedCategory.getData().getId();
                categoryLabel = selectedCategory.getData().toString();
            }

            startEntryAdd(categoryLabel, id);
        }

        return true;
    }

    /**
     * Opens the add entry view after the "tip multiple" dialog.
     */
    private void openAddEntryFromTip()
    {
        openAddEntryOrTip();
    }

    /**
     * Copies the shopping list selected in the copy dialog under the entered name.
     */
    private void copyShoppingList(EditText inputName, Spinner spinner, DialogInterface dialog, int which)
    {
        String name = inputName.getText().toString().trim();
        ShoppingList selected = (ShoppingList) spinner.getSelectedItem();
        // The source is loaded again from storage by its id and then given a new id, so saving it
        // stores a new list rather than overwriting the source.
        ShoppingList copy = SettingsHelper.loadShoppingList(getApplicationContext(), selected.getListId());
        copy.regenerateId();
        copy.setName(name);
        SettingRow row = new SettingRow(copy);
        listsAdapter.addItem(row);
        SettingsHelper.saveShoppingList(getApplicationContext(), copy);
        // switchToList saves the list that was current before, so the row must already be added
        // and the copy saved; the id is added to the stored list order last.
        switchToList(row);
        appendToListsOrder(copy);
    }

    private boolean startEntryAdd(String categoryLabel, long id)
    {
        Intent intent = new Intent(this, ActivityEntryAdd.class);
        // The editor receives the preselected category as an id (-1 for none) and, only when
        // known, as a display name.
        intent.putExtra("categoryPreselectedId", id);
        if (categoryLabel != null) {
            intent.putExtra("categoryPreselectedName", categoryLabel);
        }
        // Request code 2 selects the entry branch in onActivityResult, which takes the pending
        // entry back.
        startActivityForResult(intent, 2);

        return true;
    }

    private void scrollToItem(int position)
    {
        // A negative position, such as -1 from indexOfVisible when the anchor is not shown, is
        // ignored.
        if (position >= 0) {
            itemsRecycler.scrollToPosition(position);
        }
    }

    /**
     * Clears the reference to the closed popup.
     */
    private void clearPopup()
    {
        listPopup = null;
    }

    /**
     * Opens the dialog to add multiple items.
     *
     * @return Success of the operation.
     */
    private boolean showMultipleAddDialog()
    {
        // Atomic holders serve as mutable flags that the adapter, the filter and the popup menu
        // handlers can all capture and change.
        final AtomicBoolean alphabetical = new AtomicBoolean(SettingsHelper.getBooleanPreference(
                this, getString(R.string.PREF_MULTIPLE_SORT_ALPHABETICALLY)));
        final AtomicBoolean showCategories = new AtomicBoolean(SettingsHelper.getBooleanPreference(
                this, getString(R.string.PREF_MULTIPLE_SHOW_CATEGORIES)));
        // The parent only supplies layout parameters; the view is not attached, because the dialog
        // takes it through setView.
        final View dialogView = getLayoutInflater().inflate(R.layout.dialog_entry_add_multiple,
                getFocusedViewGroup(), false);
        ImageButton selectAll = (ImageButton) dialogView.findViewById(R.id.dialog_entry_add_multiple_select_all);
        ImageButton selectNone = (ImageButton) dialogView.findViewById(R.id.dialog_entry_add_multiple_select_none);
        final ImageButton buttonOk = (ImageButton) dialogView.findViewById(R.id.dialog_entry_add_multiple_ok);
        ImageButton buttonFilterClear = (ImageButton) dialogView.findViewById(R.id.dialog_entry_add_multiple_filter_clear);
        ImageButton buttonMore = (ImageButton) dialogView.findViewById(R.id.dialog_entry_add_multiple_more);
        DialogUtils.setupLongClickToast(this, selectAll);
        DialogUtils.setupLongClickToast(this, selectNone);
        DialogUtils.setupLongClickToast(this, buttonOk);
        DialogUtils.setupLongClickToast(this, buttonFilterClear);
        DialogUtils.setupLongClickToast(this, buttonMore);
        final EditText inputFilter = (EditText) dialogView.findViewById(R.id.dialog_entry_add_multiple_filter_input);
        final CheckBox checkSaveAsDefault = (CheckBox) dialogView.findViewById(R.id.dialog_entry_add_multiple_save_default);
        final ListView selection = (ListView) dialogView.findViewById(R.id.dialog_entry_add_multiple_selection);
        // An entry of the default selection pre-checks the first suggestion it matches and is then removed from
        // defaultSelection, so it checks at most one row.
        ArrayList<ListItem> defaultSelection = currentList.getDefaultSelection();
        // Local suggestions come first; only lists of type 0 fall back to the global suggestions,
        // so other types without local items get no rows.
        ArrayList<ListItem> entries = currentList.resolveLocalItems(this);
        if (entries == null && currentList.getType() == 0) {
            entries = SettingsHelper.loadShoppingItems(getApplicationContext());
        }
        // ArrayAdapter with a custom filter, because rows match through SearchMatch on the wrapped
        // ListItem and not on toString.
        final ArrayAdapter<SelectableItem> adapter = new ArrayAdapter<SelectableItem>(getApplicationContext(),
                R.layout.dialog_entry_add_multiple_row) {
            private Filter filter;
            private ArrayList<SelectableItem> unfilteredRows;

            @Override
            public Filter getFilter()
            {
                // The full row set is copied on the first getFilter call, which happens only after
                // the rows have been added. Filtering clears the adapter, so this copy is how rows
                // come back when the filter text is removed.
                if (filter == null) {
                    unfilteredRows = new ArrayList<>();
                    for (int i = 0; i < getCount(); i++) {
                        unfilteredRows.add(getItem(i));
                    }
                    filter = new Filter() {
                        @Override
                        protected FilterResults performFiltering(CharSequence constraint)
                        {
                            FilterResults results = new FilterResults();
                            // For a null or empty constraint results.values stays null, which
                            // publishResults takes as "show every row".
                            if (constraint != null && !unfilteredRows.isEmpty() && constraint.length() >= 1) {
                                ArrayList<SelectableItem> filtered = new ArrayList<>();
                                // The text is normalized once, and each row is tested with
                                // SearchMatch against the cached categories.
                                String cleanedFilter = ListItem.normalizeForSearch(constraint.toString());
                                for (SelectableItem item: unfilteredRows) {
                                    if (new SearchMatch(item.getItem(), cleanedFilter, false, true,
                                            SettingsHelper.getCategoriesCache()).matchesSearch()) {
                                        filtered.add(item);
                                    }
                                }
                                // Filtered rows are always sorted by the default comparator,
                                // checked first and then alphabetically, whatever sort option the
                                // menu has set.
                                Collections.sort(filtered, SelectableItem.getDefaultComparator(
                                        ValraVo.this.getApplicationContext()));
                                results.count = filtered.size();
                                results.values = filtered;
                            }

                            return results;
                        }

                        @SuppressWarnings("unchecked")
                        @Override
                        protected void publishResults(CharSequence constraint, FilterResults results)
                        {
                            // The cast is safe because performFiltering stores only
                            // ArrayList<SelectableItem> or nothing.
                            ArrayList<SelectableItem> filtered = (ArrayList<SelectableItem>) results.values;

                            clear();
                            if (filtered != null) {
                                for (SelectableItem item: filtered) {
                                    add(item);
                                }
                            } else {
                                // Rows come back in the order of the first snapshot, not in any
                                // order chosen later from the menu.
                                for (SelectableItem item: unfilteredRows) {
                                    add(item);
                                }
                            }
                            notifyDataSetChanged();
                        }
                    };
                }

                return filter;
            }

            @Override
            public View getView(int pos, View convertView, ViewGroup parent)
            {
                RowHolder holder;

                // Check if an existing view is being reused, otherwise inflate the view
                if (convertView == null) {
                    convertView = ValraVo.this.getLayoutInflater()
                            .inflate(R.layout.dialog_entry_add_multiple_row, parent, false);

                    holder = new RowHolder();
                    holder.colorView = convertView.findViewById(R.id.dialog_entry_add_multiple_row_color);
                    holder.nameView = (TextView) convertView.findViewById(R.id.dialog_entry_add_multiple_row_text);
                    holder.checkBox = (CheckBox) convertView.findViewById(R.id.dialog_entry_add_multiple_row_selection);
                    // The color strip is hidden when category colors are off or only the root
                    // category exists; this happens only when a row is inflated, and recycled rows
                    // keep that state.
                    if (!SettingsHelper.showCategoryColors || SettingsHelper.getCategoriesCache().size() <= 1) {
                        holder.colorView.setVisibility(View.GONE);
                    }
                    convertView.setTag(holder);
                } else {
                    holder = (RowHolder) convertView.getTag();
                }

                SelectableItem item = getItem(pos);
                // The text has the owner categories when showCategories is set and the short form
                // otherwise; the menu toggle redraws rows through notifyDataSetChanged.
                SpannableString text = new SpannableString(showCategories.get()
                        ? item.getItem().toOwnersString(SettingsHelper.getCategoriesCache())
                        : item.getItem().toShortString());
                // Only the first line is colored: for "Milk\nDairy" the span covers 0 to 4;
                // without a line break it covers the whole text.
                int lineBreak = text.toString().indexOf("\n");
                if (lineBreak == -1)  lineBreak = text.length();
                if (item.getItem().isColored()) {
                    text.setSpan(new ForegroundColorSpan(item.getItem().getColor()),
                            0, lineBreak, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                // The strip uses the category color of the item, which can differ from the item's
                // own text color set above.
                holder.colorView.setBackgroundColor(item.getItem().getColor(SettingsHelper.getCategoriesCache()));
                holder.nameView.setText(text);
                holder.checkBox.setChecked(item.isChecked());

                return convertView;
            }
        };
        selection.setAdapter(adapter);
        // Counts checked rows across every change below; the OK button is shown only while this is
        // positive or "save as default" is ticked.
        final AtomicInteger checked = new AtomicInteger(0);
        final ArrayList<SelectableItem> allRows = new ArrayList<>();
        if (entries != null && !entries.isEmpty()) {
            for (ListItem li: entries) {
                boolean preselected = false;
                // A default entry is consumed when it matches, even when the suggestion is already
                // on the list and gets no row.
                for (int j = defaultSelection.size() - 1; j >= 0; j--) {
                    if (defaultSelection.get(j).matchesItem(li)) {
                        defaultSelection.remove(j);
                        preselected = true;
                        break;
                    }
                }

                // Suggestions already on the list get no row, so they cannot be added twice.
                boolean isNotInList = true;
                for (ListItem entry : items) {
                    if (li.matchesItem(entry)) {
                        isNotInList = false;
                        break;
                    }
                }
                if (isNotInList) {
                    if (preselected) {
                        checked.incrementAndGet();
                    }
                    SelectableItem item = new SelectableItem(li, preselected);
                    adapter.add(item);
                    allRows.add(item);
                }
            }
        } else {
            // Without any suggestions no dialog is shown at all; the method still reports success.
            return true;
        }

        AtomicReference<Comparator<SelectableItem>> sortComparator = new AtomicReference<>();
        // The comparator goes into the holder so that the popup menu can replace it and sort
        // again.
        setMultipleComparator(alphabetical.get(), sortComparator);
        adapter.sort(sortComparator.get());
        adapter.notifyDataSetChanged();

        // The more button opens the popup with the alphabetical and show-categories options.
        buttonMore.setOnClickListener((View view) -> {
            showMultipleOptionsMenu(alphabetical, showCategories, sortComparator, adapter, view);
        });

        AlertDialog.Builder builder = CompatUtils.newAlertDialogBuilder(this);
        builder.setCancelable(true);
        // With no rows left, a plain message with an OK button replaces the selection view.
        if (!adapter.isEmpty()) {
            builder.setView(dialogView);
        } else {
            builder.setMessage(R.string.dialog_entry_add_multiple_items_none);
            builder.setPositiveButton(android.R.string.ok, null);
        }
        final AlertDialog dialog = builder.create();
        if (!adapter.isEmpty()) {
            // Only the selection layout is made full screen; the message dialog keeps its normal
            // size.
            DialogUtils.setupFullScreenDialog(dialog, dialogView);
        }
        // Resizing keeps the filter field and the list above the soft keyboard.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        dialog.show();

        // allRows is passed, so checked rows hidden by the filter are still added.
        buttonOk.setOnClickListener((View view) -> {
            addSelectedItems(dialog, checkSaveAsDefault, allRows, view);
        });

        buttonFilterClear.setOnClickListener((View view) -> {
            inputFilter.setText("");
        });
        // Every edit of the filter text runs the filter again; an empty text shows every row.
        inputFilter.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                adapter.getFilter().filter(s.toString());
            }
        });
        // The OK button starts hidden and disabled unless default entries already checked at least
        // one row.
        if (checked.get() > 0) {
            buttonOk.setVisibility(View.VISIBLE);
        } else {
            buttonOk.setVisibility(View.GONE);
        }
        buttonOk.setEnabled(checked.get() > 0);
        // "Save as default" alone enables OK, so even an empty selection can be stored as the new
        // default.
        checkSaveAsDefault.setOnCheckedChangeListener((CompoundButton buttonView, boolean isChecked) -> {
            buttonOk.setEnabled(checked.get() > 0 || checkSaveAsDefault.isChecked());
            if (checked.get() > 0 || checkSaveAsDefault.isChecked()) {
                buttonOk.setVisibility(View.VISIBLE);
            } else {
                buttonOk.setVisibility(View.GONE);
            }
        });
        // The checkbox of the clicked row is updated directly, without rebinding the whole list.
        selection.setOnItemClickListener((parent, view, position, id) -> {
            SelectableItem item = adapter.getItem(position);
            item.toggleChecked();
            ((RowHolder) view.getTag()).checkBox.setChecked(item.isChecked());
            if (item.isChecked()) {
                checked.incrementAndGet();
            } else {
                checked.decrementAndGet();
            }
            buttonOk.setEnabled(checked.get() > 0 || checkSaveAsDefault.isChecked());
            if (checked.get() > 0 || checkSaveAsDefault.isChecked()) {
                buttonOk.setVisibility(View.VISIBLE);
            } else {
                buttonOk.setVisibility(View.GONE);
            }
        });
        // Only rows in the adapter are checked, so rows hidden by the filter keep their state; the
        // counter grows by the number that actually changed.
        selectAll.setOnClickListener((View view) -> {
            int count = 0;
            for (int i = 0; i < adapter.getCount(); i++) {
                if (!adapter.getItem(i).checked) {
                    adapter.getItem(i).checked = true;
                    count++;
                }
            }
            checked.addAndGet(count);
            adapter.notifyDataSetChanged();
            buttonOk.setEnabled(true);
            buttonOk.setVisibility(View.VISIBLE);
        });
        // Counts only rows that were checked, so checked is reduced by exactly that number; with
        // none left, OK stays usable only for saving an empty default.
        selectNone.setOnClickListener((View view) -> {
            int count = 0;
            for (int i = 0; i < adapter.getCount(); i++) {
                if (adapter.getItem(i).checked) {
                    adapter.getItem(i).checked = false;
                    count++;
                }
            }
            adapter.notifyDataSetChanged();
            // Rows hidden by the filter are not unchecked and stay in the count.
            checked.set(checked.get() - count);
            buttonOk.setEnabled(checkSaveAsDefault.isChecked());
            if (checked.get() > 0 || checkSaveAsDefault.isChecked()) {
                buttonOk.setVisibility(View.VISIBLE);
            } else {
                buttonOk.setVisibility(View.GONE);
            }
        });

        return true;
    }

    /**
     * Finishes the add multiple dialog.<br>
     * <br>
     * Adds all checked items and optionally saves them as default selection.
     */
    private void addSelectedItems(AlertDialog dialog, CheckBox checkSaveAsDefault, ArrayList<SelectableItem> allRows,
                                  View view)
    {
        // The dialog is closed first; the rest only changes the list and the views.
        dialog.dismiss();

        ArrayList<ListItem> defaultSelection = new ArrayList<>();
        boolean saveAsDefault = checkSaveAsDefault.isChecked();
        for (SelectableItem li: allRows) {
            if (li.isChecked()) {
                ListItem entry = li.getItem();
                if (entry != null) {
                    // The suggestion objects themselves are added to the list, while the default
                    // selection gets copies.
                    items.add(entry);
                    // Copies are made only when "save as default" is ticked.
                    if (saveAsDefault) defaultSelection.add(li.getItem().copy());
                }
            }
        }

        // The checked set replaces the default selection only when requested; otherwise it
        // stays as it was.
        if (saveAsDefault) {
            currentList.setDefaultSelection(defaultSelection);
        }

        // Saved before the refresh, so the stored list already contains the new items.
        SettingsHelper.saveShoppingList(getApplicationContext(), currentList);
        refreshItems(false);
        // Unless ListItem.DUMMY_ITEM equals a visible item, this anchor is not found, so
        // refreshItemList skips the scroll and posts resetCategorySelection instead.
        refreshItemList(ListItem.DUMMY_ITEM, currentList.getViewMode());
        // Needed because the "anchor not found" branch of refreshItemList does not call
        // updateTotals.
        updateTotals();
    }

    private void showMultipleOptionsMenu(final AtomicBoolean alphabetical, final AtomicBoolean showCategories,
                                         final AtomicReference<Comparator<SelectableItem>> sortComparator,
                                         final ArrayAdapter<SelectableItem> adapter, View view)
    {
        PopupMenu popup = new PopupMenu(this, view);
        popup.getMenuInflater().inflate(R.menu.dialog_add_multiple, popup.getMenu());
        // The checked state follows menu order: item 0 is alphabetical sorting and item 1 is
        // showing categories.
        popup.getMenu().getItem(0).setChecked(alphabetical.get());
        popup.getMenu().getItem(1).setChecked(showCategories.get());
        popup.setOnMenuItemClickListener((MenuItem item) -> {
            return onMultipleMenuSelected(alphabetical, sortComparator, adapter, showCategories, item);
        });
        popup.show();
    }

    private boolean onMultipleMenuSelected(AtomicBoolean alphabetical, AtomicReference<Comparator<SelectableItem>> sortComparator,
                                           ArrayAdapter<SelectableItem> adapter, AtomicBoolean showCategories, MenuItem item)
    {
        // Both options flip a stored preference and keep the new value in the holder, so the
        // choice also applies the next time the dialog opens.
        switch (item.getItemId()) {
            case R.id.dialog_entry_add_multiple_action_show_categories:
                showCategories.set(SettingsHelper.toggleBooleanPreference(this,
                        R.string.PREF_MULTIPLE_SHOW_CATEGORIES));
                // Showing categories only changes the row text, so a redraw is enough.
                adapter.notifyDataSetChanged();
                break;
            case R.id.dialog_entry_add_multiple_action_sort_alphabetically:
                alphabetical.set(SettingsHelper.toggleBooleanPreference(this,
                        R.string.PREF_MULTIPLE_SORT_ALPHABETICALLY));
                // The comparator is rebuilt from the new flag and the rows are sorted again; rows
                // hidden by the filter are not sorted.
                setMultipleComparator(alphabetical.get(), sortComparator);
                adapter.sort(sortComparator.get());
                adapter.notifyDataSetChanged();
                break;
            default:
                break;
        }

        return true;
    }

    private void setMultipleComparator(boolean alphabetical,
                                       AtomicReference<Comparator<SelectableItem>> sortComparator)
    {
        // Alphabetical sorting, or a list in view mode 1, takes the default comparator; otherwise
        // the list's own mode decides.
        if (!alphabetical && currentList.getViewMode() != 1) {
            int mode = currentList.getViewMode();
            // Category (2) and shelf (5000) lists use the cached alphabetical comparator; other
            // modes, such as 0, use the manual order.
            if (mode != 2 && mode != 5000) {
                sortComparator.set(SelectableItem.createComparator(
                        EntrySorter.getSorter(getApplicationContext()).manualOrder));
            } else {
                sortComparator.set(SelectableItem.createComparator(getAlphabeticalComparator()));
            }
        } else {
            // Every choice still puts checked rows first, because each comparator is wrapped that
            // way.
            sortComparator.set(SelectableItem.getDefaultComparator(getApplicationContext()));
        }
    }

    /**
     * Appends the price sum of a category to the shared text, when it holds more than one item.
     */
    private void appendCategoryTotal(StringBuilder builder, String indent, double sum, int count)
    {
        // A subtotal is added only for a non-zero sum over at least two items, since with one item
        // it would repeat that item's own price.
        if (sum != 0.0 && count > 1) {
            builder.append(indent);
            builder.append("-----");
            builder.append("\n");
            builder.append(indent);
            builder.append(getString(R.string.activity_simple_shopping_list_share_full_price));
            builder.append(" ");
            // Two decimals in the device locale, so 3.5 prints as "3.50" or "3,50".
            builder.append(String.format(Locale.getDefault(), "%.2f", sum));
            builder.append("\n");
        }
    }

    private void resetCategorySelection()
    {
        selectCategoryPosition(0, false);
    }

    /**
     * Appends the given list to the saved order of shopping lists.
     */
    private void appendToListsOrder(ShoppingList list)
    {
        String order = SettingsHelper.getShoppingListsOrder(this);
        // The order is a ';'-separated list of ids; a blank order becomes just this id, while
        // "a;b" with the new id c becomes "a;b;c".
        SettingsHelper.setShoppingListsOrder(this, order.trim().isEmpty() ? list.getListId()
                : order + ";" + list.getListId());
    }

    private void onDontAskConfirmed(int type, CheckBox checkDontAsk, Runnable action, DialogInterface dialog, int which)
    {
        // List deletion (type 1) has its own setting with the opposite meaning: ticking "don't
        // ask" turns asking off.
        if (type != 1) {
            SettingsHelper.setDialogSuppressed(this, type, checkDontAsk.isChecked());
        } else {
            SettingsHelper.setAskListDeletion(getApplicationContext(), !checkDontAsk.isChecked());
        }
        // The action runs only after the choice is stored.
        if (action != null) {
            action.run();
        }
    }

    /**
     * Updates the new item menu item according to the floating button.
     */
    private void updateNewItemMenu()
    {
        // The toolbar add entry is shown only while the floating add button is disabled, so one of
        // them is always offered.
        menu.findItem(R.id.action_new).setVisible(!floatingAddEnabled);
    }

    /**
     * Reloads all shopping lists into the drawer and selects the current one.
     *
     * @return The row of the selected list.
     */
    private SettingRow reloadShoppingLists()
    {
        // Rows are rebuilt from storage, so any row order or label shown before is replaced.
        listsAdapter.clearItems();
        ShoppingList current = SettingsHelper.getCurrentShoppingList(getApplicationContext());
        SettingRow selected = null;
        for (ShoppingList list : SettingsHelper.loadShoppingLists(getApplicationContext())) {
            if (list != null) {
                listsAdapter.addItem(new SettingRow(list));
                // A row is selected when it equals the list in memory or the stored current list;
                // with several matches, the last one wins.
                if (!list.equals(currentList) && !list.equals(current)) {
                    continue;
                }
                // The new row is at the end of the adapter, so its index is count - 1.
                listsAdapter.setSelectedPosition(listsAdapter.getItemCount() - 1);
                selected = listsAdapter.getItem(listsAdapter.getItemCount() - 1);
                // The current list becomes the freshly loaded object of the selected row.
                setCurrentList(selected.getShoppingList());
            }
        }
        // Null when no stored list matches; switchToListWithSave then keeps the current list.
        return selected;
    }

    private boolean importBackup()
    {
        SettingsHelper.openImportPicker(importLauncher);
        return true;
    }

    private void onDontAskClosed(int type, CheckBox checkDontAsk, DialogInterface dialog, int which)
    {
        // Same storage as onDontAskConfirmed, but the action is not run, so Close only records the
        // checkbox.
        if (type != 1) {
            SettingsHelper.setDialogSuppressed(this, type, checkDontAsk.isChecked());
        } else {
            SettingsHelper.setAskListDeletion(getApplicationContext(), !checkDontAsk.isChecked());
        }
    }

    /**
     * Enables the picked items menu, when the last item is picked.
     */
    private void updatePickedMenu()
    {
        // Only the last visible row is checked; the menu is active when that row is picked and
        // inactive for an empty list.
        setMenuItemActive(pickedMenuItem, itemsAdapter.getItemCount() > 0
                && itemsAdapter.getItem(itemsAdapter.getItemCount() - 1).isChecked());
    }

    private void switchToList(SettingRow row)
    {
        switchToListWithSave(row, true);
    }

    /**
     * Enables the share menu, when there is an unpicked item.
     */
    private void updateShareMenu()
    {
        // Active as soon as one visible row is unpicked, because sharing and export include only
        // unpicked items.
        if (itemsAdapter != null) {
            boolean unpicked = false;
            for (int i = 0; i < itemsAdapter.getItemCount(); i++) {
                if (!itemsAdapter.getItem(i).isChecked()) {
                    unpicked = true;
                    break;
                }
            }
            setMenuItemActive(shareMenuItem, unpicked);
            return;
        }
        setMenuItemActive(shareMenuItem, false);
    }

    private void deleteListRow(SettingRow row)
    {
        listsAdapter.deleteItem(null, row);
    }

    private void switchToListAt(SettingRow row, int position)
    {
        // Saving the list that was current before is requested here; position gives the drawer row
        // to select.
        applyShoppingList(row, position, true);
    }

    /**
     * Updates the sort menu title, by correctly marking the active sort mode.
     */
    private void updateSortMenuTitle()
    {
        if (sortMenuItem != null) {
            // String.valueOf removes the spans from the title that was marked before.
            if (sortModeMenuItem != null)
                sortModeMenuItem.setTitle(String.valueOf(sortModeMenuItem.getTitle()));
            // Only view modes 1, 2 and 5000 have an entry to mark; for other modes nothing is
            // marked.
            switch (currentList.getViewMode()) {
                case 1:
                    sortModeMenuItem = sortMenuItem.getSubMenu().findItem(R.id.action_sort_alphabetically);
                    break;
                case 2:
                    sortModeMenuItem = sortMenuItem.getSubMenu().findItem(R.id.action_sort_category);
                    break;
                case 5000:
                    sortModeMenuItem = sortMenuItem.getSubMenu().findItem(R.id.action_sort_shelf);
                    break;
                default:
                    sortModeMenuItem = null;
                    break;
            }
            if (sortModeMenuItem != null) {
                SpannableString title = new SpannableString(String.valueOf(sortModeMenuItem.getTitle()));
                // The active sort mode appears in bold italic within the submenu.
                title.setSpan(new StyleSpan(Typeface.BOLD_ITALIC), 0,
                        title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                sortModeMenuItem.setTitle(title);
            }
        }
    }

    /**
     * Switches to the given shopping list and optionally saves the current one before.
     */
    private void applyShoppingList(SettingRow row, int position, boolean saveCurrent)
    {
        ShoppingList current = currentList;
        // Saving happens before setCurrentList replaces currentList; afterwards the previous list
        // could no longer be reached.
        if (current != null && saveCurrent) {
            SettingsHelper.saveShoppingList(this, current);
            DialogUtils.updateWidgetsForList(this, currentList.getListId(), false);
        }
        // Undo entries belong to the list being left, so they are dropped.
        undoItems.clear();
        setMenuItemActive(undoMenuItem, false);
        if (row != null) {
            setCurrentList(row.getShoppingList());
        }
        // Lists of type 2 have no suggestions to edit, so the button that opens the suggestion
        // editor is hidden.
        if (currentList.getType() == 2) {
            findViewById(R.id.activity_simple_shopping_list_item_edit).setVisibility(View.GONE);
        } else {
            findViewById(R.id.activity_simple_shopping_list_item_edit).setVisibility(View.VISIBLE);
        }
        updateMultipleMenuItem();
        // Categories are rebuilt for the new list before the items are filtered by them.
        refreshItems(false);
        // -1 means "find the row's visible index"; an explicit position is used as it is.
        int selected = row != null && position == -1 ? listsAdapter.indexOfVisible(row) : position;
        listsAdapter.setSelectedPosition(selected);
        // Mode -1 falls to the default branch of refreshItemList, which uses the manual order.
        refreshItemList(null, -1);
        SettingsHelper.setCurrentShoppingList(getApplicationContext(), currentList);
        // The drawer stays open while list deletions are still waiting to finish or the lists are
        // being reordered.
        if (!listsAdapter.hasPendingDeletes() && !sortingLists) {
            drawerLayout.closeDrawer(Gravity.END);
        }
        getSupportActionBar().setTitle(currentList.toString());
        updateSortMenuTitle();
    }

    /**
     * Updates the sort menu, i.e. hides it, when there is not enough to sort
     * (1 item and less).
     */
    private void updateSortMenuVisibility()
    {
        // Sorting needs at least two visible items and is hidden during manual sorting.
        if (sortMenuItem != null)
            sortMenuItem.setVisible(!sortingActive && itemsAdapter.getItemCount() > 1);
    }

    private void switchToListWithSave(SettingRow row, boolean saveCurrent)
    {
        applyShoppingList(row, -1, saveCurrent);
    }

    /**
     * Shows the dialog to copy an existing shopping list.
     */
    private void showCopyListDialog()
    {
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_copy_shopping_list, getFocusedViewGroup(), false);
        AlertDialog.Builder builder = CompatUtils.newAlertDialogBuilder(this);
        builder.setTitle(R.string.dialog_copy_shopping_list_add_selection_copy);
        builder.setView(dialogView);
        builder.setCancelable(false);
        EditText inputName = (EditText) dialogView.findViewById(R.id.dialog_copy_shopping_list_name_input);
        Spinner spinner = (Spinner) dialogView.findViewById(R.id.dialog_copy_shopping_list_selection_spinner);
        ArrayAdapter<ShoppingList> adapter = new ArrayAdapter<>(this,
                SettingsHelper.darkMode ? R.layout.spinner_item_dark : R.layout.spinner_item_light,
                SettingsHelper.loadShoppingLists(getApplicationContext()));
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        // Preselects the current list as the source to copy.
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i).equals(currentList)) {
                spinner.setSelection(i);
                break;
            }
        }
        // The lambda reads the name and the spinner only when OK is pressed.
        builder.setPositiveButton(android.R.string.ok, (di, which) -> copyShoppingList(inputName, spinner, di, which));
        builder.setNegativeButton(android.R.string.cancel, null);
        AlertDialog dialog = builder.create();
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        dialog.show();
        Button buttonOk = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // OK starts disabled and is enabled only once the name has text other than spaces.
        buttonOk.setEnabled(false);
        buttonOk.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0f);
        DialogUtils.tintPositiveButton(this, dialog);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.0f);
        inputName.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s)
            {
                // Trimming makes a name of only spaces count as empty.
                buttonOk.setEnabled(inputName.getText().toString().trim().length() > 0);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }
        });
    }

    /**
     * Disables the global suggestions for category specific lists and warns, when the specific
     * categories get lost.
     */
    private void onCategoriesSpecificChanged(RadioButton buttonGlobal, RadioButton buttonLocal, boolean wasSpecific,
                                             ShoppingList list, CheckBox checkCategoriesSpecific,
                                             CompoundButton buttonView, boolean isChecked)
    {
        // Lists with their own categories cannot use the global suggestions, so a selected global
        // choice moves to local.
        buttonGlobal.setEnabled(!isChecked);
        if (isChecked && buttonGlobal.isChecked()) {
            buttonLocal.setChecked(true);
        }
        // When categories that were specific are turned off, a warning (type 7) appears; its
        // positive button ticks the box again, while Close or a suppressed warning leaves it off.
        if (wasSpecific && !isChecked) {
            showDontAskHintWithAction(7, list.toString(), R.string.dialog_dont_ask_again_category_loss,
                    () -> checkCategoriesSpecific.setChecked(true));
        }
    }

    private boolean toggleListsDrawer()
    {
        // Drawers stay shut during manual sorting; otherwise the other drawer is closed first so
        // that only one is open.
        if (!sortingActive) {
            View settingsDrawer = findViewById(R.id.activity_simple_shopping_list_drawer_left);
            View listsDrawer = findViewById(R.id.activity_simple_shopping_list_drawer_right);
            if (listsDrawer != null && settingsDrawer != null) {
                if (drawerLayout.isDrawerOpen(listsDrawer)) {
                    drawerLayout.closeDrawer(listsDrawer);
                } else {
                    // The settings drawer is closed before the lists drawer opens.
                    if (drawerLayout.isDrawerOpen(settingsDrawer)) {
                        drawerLayout.closeDrawer(settingsDrawer);
                    }
                    drawerLayout.openDrawer(listsDrawer);
                }
            }
        }
        return true;
    }

    private void refreshItems(boolean reorder)
    {
        reloadCurrentList(reorder, false);
    }

    /**
     * Deletes the given shopping list and switches to the previous one.
     */
    private synchronized void deleteList(SettingRow row, int position)
    {
        // Guarded by the row count; the stored list is deleted before any view changes.
        if (listsAdapter.getItemCount() >= 1) {
            SettingsHelper.deleteShoppingList(getApplicationContext(), row.getListId());
            // When the current list is deleted, currentList is cleared, so the switch below has
            // nothing to save and does not write the deleted list back.
            if (currentList.getListId().equals(row.getListId())) {
                DialogUtils.updateWidgetsForList(this, currentList.getListId(), false);
                setCurrentList(null);
            }
            notifyAppWidgets();
            // Selects the row before the deleted one, but never below 0; deleting row 0 selects
            // the row that moved into place 0.
            listsAdapter.setSelectedPosition(Math.max(0, position - 1));
            switchToList(listsAdapter.getSelectedItem());
        }
    }

    private boolean showDontAskHint(int type, String listName, int message)
    {
        return showDontAskDialog(type, listName, null, message, null, null);
    }

    private void onSuggestionTypeChanged(ShoppingList list, RadioButton buttonLocal, CompoundButton buttonView,
                                         boolean isChecked)
    {
        // Registered only for lists with local suggestions: choosing global or none warns (type
        // 6), and the positive button selects local again.
        if (isChecked) {
            showDontAskHintWithAction(6, list.toString(), R.string.dialog_dont_ask_again_suggestion_loss,
                    () -> buttonLocal.setChecked(true));
        }
    }

    private boolean showDontAskHintWithAction(int type, String listName, int message, Runnable action)
    {
        return showDontAskDialog(type, listName, null, message, null, action);
    }

    /**
     * Shows a dialog, which may be suppressed by the user.
     *
     * @return Whether the dialog was suppressed.
     */
    private boolean showDontAskDialog(int type, String listName, Integer title, int message, Integer dontAskText,
                                      Runnable action)
    {
        // An empty name lets the "{0}" in the message be replaced without a null.
        if (listName == null) {
            listName = "";
        }
        boolean show;
        // List deletion (type 1) has its own "ask" setting; every other type is looked up as a
        // suppressed dialog.
        if (type != 1) {
            show = !SettingsHelper.isDialogSuppressed(this, type);
        } else {
            show = SettingsHelper.shouldAskListDeletion(this);
        }
        if (show) {
            AlertDialog.Builder builder = CompatUtils.newAlertDialogBuilder(this);
            builder.setCancelable(true);
            View dialogView = getLayoutInflater().inflate(R.layout.dialog_tips, itemsRecycler, false);
            CheckBox checkDontAsk = (CheckBox) dialogView.findViewById(R.id.dialog_tips_dont_ask_again);
            TextView text = (TextView) dialogView.findViewById(R.id.dialog_tips_text);
            if (title != null) {
                builder.setTitle(title);
            }
            if (dontAskText != null) {
                checkDontAsk.setText(dontAskText);
            }
            checkDontAsk.setVisibility(View.VISIBLE);
            // "{0}" in the message is replaced by the list name, or by nothing.
            text.setText(getString(message).replace("{0}", listName));
            builder.setView(dialogView);
            builder.setPositiveButton(android.R.string.yes,
                    (di, which) -> onDontAskConfirmed(type, checkDontAsk, action, di, which));
            // Close appears only when there is an action, so an informational hint has only its
            // confirm button.
            if (action != null) {
                builder.setNegativeButton(R.string.close, (di, which) -> onDontAskClosed(type, checkDontAsk, di, which));
            }
            builder.show();
        }
        // Returns true when no dialog was shown; confirmDeleteList uses this to delete at once.
        return !show;
    }

    /**
     * Saves the settings entered in the edit list dialog or creates a new list.
     */
    void saveEditedList(EditText inputName, CheckBox checkEmptyAmount, CheckBox checkCategoriesSpecific,
                                  Spinner spinnerSortMode, RadioButton buttonGlobalSuggestion,
                                  RadioButton buttonLocalSuggestion, ShoppingList list, SettingRow row, int position)
    {
        String name = inputName.getText().toString().trim();
        boolean emptyAmount = checkEmptyAmount.isChecked();
        boolean categoriesSpecific = checkCategoriesSpecific.isChecked();
        // The spinner position is stored directly as the view mode, so position 2 selects category
        // mode; 5000 cannot be chosen here.
        int sortMode = spinnerSortMode.getSelectedItemPosition();
        int suggestionType;
        // Suggestion types: 0 global, 1 local, 2 none.
        if (buttonGlobalSuggestion.isChecked()) {
            suggestionType = 0;
        } else if (buttonLocalSuggestion.isChecked()) {
            suggestionType = 1;
        } else {
            suggestionType = 2;
        }
        // A new list gets a row and its id at the end of the stored order; otherwise the existing
        // list and its row label are updated in place.
        if (list == null) {
            ShoppingList newList = new ShoppingList(name, sortMode, emptyAmount, categoriesSpecific, suggestionType);
            SettingRow newRow = new SettingRow(newList);
            listsAdapter.addItem(newRow);
            appendToListsOrder(newList);
            list = newList;
            row = newRow;
        } else {
            list.setName(name);
            list.setViewMode(sortMode);
            list.setAmountOptional(emptyAmount);
            list.setCategoriesSpecific(categoriesSpecific);
            list.setType(suggestionType);
            row.setLabel(name);
            listsAdapter.notifyItemChanged(position);
        }
        SettingsHelper.saveShoppingList(getApplicationContext(), list);
        notifyAppWidgets();
        // The edited object and currentList can be different instances, so the settings are copied
        // into currentList when they stand for the same list.
        if (currentList.equals(list)) {
            currentList.setAmountOptional(list.isAmountOptional());
            currentList.setName(list.toString());
            currentList.setCategoriesSpecific(categoriesSpecific);
            currentList.setViewMode(sortMode);
            currentList.setType(suggestionType);
            listsAdapter.notifyItemChanged(position);
            updateMultipleMenuItem();
            // The refresh rebuilds categories and resorts, since the view mode or the category
            // source may have changed.
            refreshItems(true);
            getSupportActionBar().setTitle(list.toString());
        } else {
            // Any other saved list becomes current, and the list current before is saved.
            switchToList(row);
        }
        updateSortMenuTitle();
        editDialogOpen = false;
    }

    /**
     * Removes items from the list.
     *
     * @param removePicked
     *  Whether only picked items are removed.
     *
     * @return Success of the operation.
     */
    private boolean removeItems(boolean removePicked)
    {
        ArrayList<ListItem> removedItems = new ArrayList<>();
        // Only visible rows are checked, so with a category selected, only that category's items
        // are removed.
        for (int i = 0; i < itemsAdapter.getItemCount(); i++) {
            ListItem item = itemsAdapter.getItem(i);
            // removePicked false removes every visible row; true removes only picked ones.
            if (!removePicked || item.isChecked()) {
                items.remove(item);
                removedItems.add(0, item);// add in reverse order, so the undo can use the list without reversing the order
            }
        }
        // Undo is replaced only when something was removed; otherwise the earlier undo set stays
        // available.
        if (!removedItems.isEmpty()) {
            undoItems.clear();
            undoItems = removedItems;
        }
        setMenuItemActive(undoMenuItem, !undoItems.isEmpty());

        // Categories are rebuilt, because removed items may have been the last ones of a category.
        refreshItems(true);

        SettingsHelper.saveShoppingList(getApplicationContext(), currentList);

        // The hint (type 8) follows only "remove all".
        if (!removePicked) {
            showDontAskHint(8, null, R.string.dialog_dont_ask_again_remove_items);
        }

        return true;
    }

    private boolean confirmDeleteList(SettingRow row)
    {
        // When the dialog is suppressed the caller deletes at once; otherwise confirming runs
        // deleteListRow.
        return showDontAskDialog(1, row.toString(), null,
                R.string.dialog_dont_ask_again_shopping_list_deletion_text,
                R.string.dialog_dont_ask_again_shopping_list_deletion_dont_ask_again,
                () -> deleteListRow(row));
    }

    private void selectCategoryPosition(int position, boolean notify)
    {
        // A changed selection calls the spinner listener, which stores the category and refreshes
        // the items.
        categorySpinner.setSelection(position);
    }

    public static float convertDpToPixel(Context context, float dp)
    {
        // Scales by densityDpi / 160 and rounds: for example, 8 dp at 480 dpi gives 24 px.
        return Math.round(dp * (context.getResources().getDisplayMetrics().densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT));
    }

    private synchronized void setCurrentList(ShoppingList list)
    {
        // currentList and items always change together; null clears both.
        currentList = list;
        if (list != null) {
            items = list.getItems();
        } else {
            items = null;
        }
    }

    /**
     * Shows the dialog to add a new or edit an existing shopping list.
     */
    private synchronized void showEditListDialog(SettingRow row, int position)
    {
        // A second call while the dialog is open is ignored.
        if (!editDialogOpen) {
            editDialogOpen = true;
            ShoppingList list;
            if (row != null) {
                list = row.getShoppingList();
            } else {
                list = null;
            }
            View dialogView = getLayoutInflater()
                    .inflate(R.layout.dialog_edit_shopping_list, getFocusedViewGroup(), false);
            AlertDialog.Builder builder = CompatUtils.newAlertDialogBuilder(this);
            builder.setTitle(list == null ? R.string.dialog_edit_shopping_list_add_title
                    : R.string.dialog_edit_shopping_list_edit_title);
            builder.setView(dialogView);
            builder.setCancelable(false);
            EditText inputName = (EditText) dialogView.findViewById(R.id.dialog_edit_shopping_list_name_input);
            Spinner spinnerSortMode = (Spinner) dialogView.findViewById(R.id.dialog_edit_shopping_list_auto_sort_selection);
            CheckBox checkCategoriesSpecific = (CheckBox) dialogView.findViewById(R.id.dialog_edit_shopping_list_categories_specific);
            CheckBox checkEmptyAmount = (CheckBox) dialogView.findViewById(R.id.dialog_edit_shopping_list_empty_amount_allow_selection);
            spinnerSortMode.setAdapter(new ArrayAdapter<>(this,
                    SettingsHelper.darkMode ? R.layout.spinner_item_dark : R.layout.spinner_item_light,
                    getResources().getStringArray(R.array.dialog_edit_shopping_list_auto_sort_selection_values)));
            RadioButton buttonGlobal = (RadioButton) dialogView.findViewById(R.id.dialog_edit_shopping_list_item_suggestion_global);
            RadioButton buttonLocal = (RadioButton) dialogView.findViewById(R.id.dialog_edit_shopping_list_item_suggestion_local);
            RadioButton buttonNone = (RadioButton) dialogView.findViewById(R.id.dialog_edit_shopping_list_item_suggestion_none);
            // The state before editing, used to warn when specific categories are turned off.
            boolean categoriesSpecific = list != null && list.isCategoriesSpecific();
            // Registered before the box is set, so the initial check below already disables the
            // global suggestion button.
            checkCategoriesSpecific.setOnCheckedChangeListener((buttonView, isChecked) -> onCategoriesSpecificChanged(
                    buttonGlobal, buttonLocal, categoriesSpecific, list, checkCategoriesSpecific, buttonView, isChecked));
            // Existing lists load their values into the controls; a null list means a new one.
            if (list != null) {
                if (list.getType() == 1) {
                    CompoundButton.OnCheckedChangeListener suggestionListener = (buttonView, isChecked) ->
                            onSuggestionTypeChanged(list, buttonLocal, buttonView, isChecked);
                    buttonGlobal.setOnCheckedChangeListener(suggestionListener);
                    buttonNone.setOnCheckedChangeListener(suggestionListener);
                }
                switch (list.getType()) {
                    case 0:
                        buttonGlobal.setChecked(true);
                        break;
                    case 1:
                        buttonLocal.setChecked(true);
                        break;
                    case 2:
                        buttonNone.setChecked(true);
                        break;
                    default:
                        break;
                }
                buttonGlobal.setEnabled(!list.isCategoriesSpecific());
                inputName.setText(list.toString());
                spinnerSortMode.setSelection(list.getViewMode());
                checkCategoriesSpecific.setChecked(categoriesSpecific);
                checkEmptyAmount.setChecked(list.isAmountOptional());
            } else {
                // A new list starts with shared categories, global suggestions, sort position 2
                // and no delete button.
                checkCategoriesSpecific.setChecked(false);
                buttonGlobal.setChecked(true);
                spinnerSortMode.setSelection(2);
                dialogView.findViewById(R.id.buttons_default_delete).setVisibility(View.GONE);
            }
            // Collects the values from the controls only when it runs, so later edits are
            // included.
            Runnable save = () -> saveEditedList(inputName, checkEmptyAmount, checkCategoriesSpecific,
                    spinnerSortMode, buttonGlobal, buttonLocal, list, row, position);
            AlertDialog dialog = builder.create();
            Button buttonSave = (Button) dialogView.findViewById(R.id.buttons_default_save);
            // The dialog closes before saving, because saving can switch lists and rebuild the
            // views.
            buttonSave.setOnClickListener(view -> {
                dialog.dismiss();
                save.run();
            });
            dialogView.findViewById(R.id.buttons_default_delete)
                    .setOnClickListener(view -> onDeleteListClicked(row, dialog, view));
            dialogView.findViewById(R.id.buttons_default_cancel)
                    .setOnClickListener(view -> onCancelEditList(dialog, view));
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            dialog.show();
            DialogUtils.tintPositiveButton(this, dialog);
            // Save starts enabled for an existing list, whose name is already filled in, and
            // disabled for a new one until a name is typed.
            buttonSave.setEnabled(row != null);
            if (row != null) {
                Button buttonDelete = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
                buttonDelete.setTextColor(Color.WHITE);
                CompatUtils.setBackgroundCompat(buttonDelete,
                        androidx.core.content.ContextCompat.getDrawable(this, SettingsHelper.darkMode
                                ? R.color.button_selector_delete_dark : R.color.button_selector_delete));
                buttonDelete.setTextSize(TypedValue.COMPLEX_UNIT_SP, 1.0f);
                buttonDelete.setCompoundDrawablesWithIntrinsicBounds(androidx.core.content.ContextCompat.getDrawable(this,
                        R.drawable.ic_delete_forever_white), null, null, null);
            }
            inputName.addTextChangedListener(new TextWatcher() {
                @Override
                public void afterTextChanged(Editable s)
                {
                    // A name of only spaces disables Save.
                    buttonSave.setEnabled(s.toString().trim().length() > 0);
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after)
                {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count)
                {
                }
            });
            // The keyboard Done key acts like Save, but only while Save is enabled; returning
            // false leaves the IME's own handling in place.
            inputName.setOnEditorActionListener((view, actionId, event) -> {
                if (actionId == EditorInfo.IME_ACTION_DONE && buttonSave.isEnabled()) {
                    dialog.dismiss();
                    save.run();
                }
                return false;
            });
        }
    }

    private void onDeleteListClicked(SettingRow row, AlertDialog dialog, View view)
    {
        // Searches from the end for the row with the same id.
        for (int i = listsAdapter.getItemCount() - 1; i >= 0; i--) {
            if (listsAdapter.getItem(i).getListId().equals(row.getListId())) {
                // If the confirmation is suppressed, the row is removed at once through the
                // adapter's swipe path; otherwise the dialog's positive button runs deleteListRow.
                if (confirmDeleteList(row)) {
                    listsAdapter.onItemSwiped(drawerRecycler.findViewHolderForAdapterPosition(i), i);
                }
                break;
            }
        }
        // The edit dialog is closed and unlocked in every case, even when no row was found.
        editDialogOpen = false;
        dialog.dismiss();
    }

    private void setMenuItemActive(MenuItem item, boolean active)
    {
        // Menu items are null before onCreateOptionsMenu, so calls that come earlier do nothing.
        if (item != null) {
            item.setEnabled(active);
            if (active) {
                // String.valueOf removes a previous grey span, so an enabled title shows in the
                // normal color.
                item.setTitle(String.valueOf(item.getTitle()));
            } else {
                SpannableString title = new SpannableString(String.valueOf(item.getTitle()));
                // Disabled titles get a translucent color (alpha 80 of 255), light grey for dark
                // mode and black for light mode.
                title.setSpan(new ForegroundColorSpan(SettingsHelper.darkMode
                                ? Color.argb(80, 220, 220, 220) : Color.argb(80, 0, 0, 0)),
                        0, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                item.setTitle(title);
            }
        }
    }

    /**
     * Rebuilds the category selection from the categories used by the items.
     *
     * @param assignMissing
     *  Whether items of no shown category are moved to the first one.
     * @param selectedData
     *  The category to select.
     * @param resort
     *  Whether the items are resorted afterwards.
     */
    private void rebuildCategories(boolean assignMissing, NodeData selectedData, boolean resort)
    {
        // The adapter is filled again from nothing, so the old selection is chosen again below.
        categoryAdapter.clear();
        // The whole tree in tree order; indices in this list order the spinner entries.
        categories = rootCategory.collectNodes(new ArrayList<>());
        ArrayList<CategoryNode> visible = new ArrayList<>();
        // Each category that matches any item is added once to visible, at its place in tree
        // order.
        for (ListItem item : items) {
            for (int i = 0; i < categories.size(); i++) {
                if (categories.get(i).matchesShoppingItem(item) && !visible.contains(categories.get(i))) {
                    // insert in the order of the category tree
                    int k = 0;
                    int previousIndex = -1;
                    // Inserts at the first gap between two visible indices: with visible at tree
                    // indices [1, 4], index 3 lands between them, giving [1, 3, 4].
                    while (k < visible.size()) {
                        int index = categories.indexOf(visible.get(k));
                        if (i > previousIndex && i < index) {
                            visible.add(k, categories.get(i));
                            previousIndex = -1;
                            break;
                        }
                        k++;
                        previousIndex = index;
                    }
                    // If no gap was found (previousIndex kept the last index), the category is
                    // appended, so index 6 in [1, 3, 4] gives [1, 3, 4, 6]; the first category
                    // also lands here.
                    if (previousIndex != -1 || visible.isEmpty()) {
                        visible.add(categories.get(i));
                    }
                }
            }
            // Stops scanning items once every category of the tree is visible.
            if (categories.size() == visible.size()) {
                break;
            }
        }
        CompoundButton colorSwitch = (SwitchCompat) findViewById(R.id.activity_simple_shopping_list_toggle_show_category_colors);
        // With only the root category, color stripes would all match, so the switch is hidden.
        if (categories.size() == 1) {
            colorSwitch.setVisibility(View.GONE);
        } else {
            colorSwitch.setVisibility(View.VISIBLE);
        }
        // The root is always the first entry, even when no item uses it.
        if (!visible.contains(categories.get(0))) {
            visible.add(0, categories.get(0));
        }
        SwitchCompat parentSwitch = (SwitchCompat) findViewById(R.id.activity_simple_shopping_list_toggle_accept_parent_categories);
        parentSwitch.setChecked(currentList.isAcceptParentCategories());
        // With only the root shown, accepting parent categories makes no difference, so that
        // switch is hidden.
        if (visible.size() == 1) {
            parentSwitch.setVisibility(View.GONE);
        } else {
            parentSwitch.setVisibility(View.VISIBLE);
        }
        // selectedData is cleared after the first match, so only one entry can be chosen.
        int selectedIndex = 0;
        for (int i = 0; i < visible.size(); i++) {
            CategoryNode node = visible.get(i);
            if (node != null) {
                categoryAdapter.add(node);
                // A null or unmatched selectedData leaves selectedIndex at 0, so the root becomes
                // the selection.
                if (selectedData != null && node.getData().equals(selectedData)) {
                    selectedCategory = node;
                    selectedData = null;
                    selectedIndex = i;
                }
            }
        }
        categoryAdapter.notifyDataSetChanged();
        // Index 0 is the root entry added above, so the root node object is selected.
        if (selectedIndex == 0) {
            selectedCategory = rootCategory;
        }
        if (selectedIndex >= 0) {
            final int position = selectedIndex;
            // Posted so that the spinner applies the selection after the adapter change has been
            // handled; selectedIndex is never negative here.
            handler.post(() -> selectCategoryAt(position));
        }
        // Items whose category is not among the shown entries move to the first entry, which is
        // the root.
        if (assignMissing) {
            for (ListItem item : items) {
                NodeData data = item.getCategory();
                boolean found = false;
                for (CategoryNode node : visible) {
                    if (node.getData().equals(data)) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    // For example, an item whose category no longer exists in the tree gets the
                    // root's category.
                    item.setCategory(visible.get(0).getData());
                }
            }
            // Resorting is posted to run after this rebuild.
            if (resort) {
                handler.post(this::resortItems);
            }
        }
        // A selection beyond the new entry count falls back to the root.
        if (categorySpinner.getSelectedItemPosition() >= categoryAdapter.getCount()) {
            selectCategoryPosition(0, true);
        }
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // The title is shown only when the spinner is hidden, because the spinner takes its
            // place in the toolbar.
            actionBar.setDisplayShowTitleEnabled(categoryAdapter.getCount() == 1);
        }
        if (categoryAdapter.getCount() == 1) {
            categorySpinner.setVisibility(View.GONE);
        } else {
            categorySpinner.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shares the unpicked items as text or exports them as a calendar event.
     *
     * @param calendar
     *  Whether a calendar event is created.
     *
     * @return Success of the operation.
     */
    private boolean shareOrExportItems(boolean calendar)
    {
        // Several categories sort by the category comparator; otherwise category-mode lists sort
        // by shelf order and all others alphabetically.
        Comparator<ListItem> comparator = categoryAdapter.getCount() > 1 ? getCategoryComparator()
                : currentList.getViewMode() == 2 ? EntrySorter.getSorter(getApplicationContext()).shelfOrder
                : EntrySorter.getSorter(getApplicationContext()).alphabeticalOrder;
        ArrayList<ListItem> sorted = new ArrayList<>();
        // Only visible rows are shared, so the selected category limits the output.
        for (int i = 0; i < itemsAdapter.getItemCount(); i++) {
            sorted.add(itemsAdapter.getItem(i));
        }
        Collections.sort(sorted, comparator);
        StringBuilder builder = new StringBuilder();
        NodeData category = null;
        String indent = "";
        double categorySum = 0.0;
        int categoryCount = 0;
        double fullSum = 0.0;
        for (ListItem item : sorted) {
            // Picked items are skipped, so the text lists what is still to buy.
            if (!item.isChecked()) {
                // A new header starts whenever the effective category changes between consecutive
                // sorted items.
                if (category == null || !item.getEffectiveCategory().equals(category)) {
                    appendCategoryTotal(builder, indent, categorySum, categoryCount);
                    category = item.getEffectiveCategory();
                    // The indent comes from the category's depth below the selected node.
                    String prefix = selectedCategory.getIndentFor(category);
                    // Under the root, two leading characters of the indent are removed.
                    if (selectedCategory.equals(rootCategory) && prefix.length() >= 2) {
                        prefix = prefix.substring(2);
                    }
                    if (builder.length() > 0) {
                        builder.append("\n");
                    }
                    builder.append(prefix);
                    // Headers are upper-cased with German locale rules.
                    builder.append(category.toString().toUpperCase(Locale.GERMAN));
                    builder.append("\n");
                    indent = prefix + "  ";
                    categorySum = 0.0;
                    categoryCount = 0;
                }
                categoryCount++;
                // Each line is rounded to cents before summing: for example, 3 × 0.333 is 0.999
                // and counts as 1.00.
                categorySum += NumberUtils.roundToHundredths(item.getQuantity() * item.getEffectivePrice());
                fullSum += NumberUtils.roundToHundredths(item.getQuantity() * item.getEffectivePrice());
                builder.append(indent);
                builder.append(item.buildSpannable(0, SettingsHelper.getCategoriesCache()).toString());
                builder.append("\n");
            }
        }
        // Closes the subtotal of the last category.
        appendCategoryTotal(builder, indent, categorySum, categoryCount);
        if (builder.length() > 0) {
            String title = getString(R.string.app_name) + ": " + currentList.toString();
            // The grand total goes first; with a zero total a blank line goes first instead.
            if (fullSum != 0.0) {
                builder.insert(0, getString(R.string.activity_simple_shopping_list_share_full_price) + " "
                        + String.format(Locale.getDefault(), "%.2f", fullSum) + "\n\n");
            } else {
                builder.insert(0, "\n");
            }
            if (calendar) {
                // next day 17:00, when it is already late afternoon
                Calendar begin = Calendar.getInstance();
                begin.set(Calendar.MILLISECOND, 0);
                begin.set(Calendar.SECOND, 0);
                begin.set(Calendar.MINUTE, 0);
                // For example, at 15:59 the event starts today at 17:00, and at 16:00 it starts at
                // 17:00 tomorrow.
                if (begin.get(Calendar.HOUR_OF_DAY) >= 16) {
                    begin.add(Calendar.DAY_OF_YEAR, 1);
                }
                begin.set(Calendar.HOUR_OF_DAY, 17);
                Intent intent = new Intent(Intent.ACTION_EDIT);
                // The event id only forms an event item URI, whose MIME type is looked up so the
                // calendar's event editor is targeted.
                intent.setType(getContentResolver()
                        .getType(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, 1L)));
                intent.putExtra(CalendarContract.Events.TITLE, title);
                intent.putExtra(CalendarContract.Events.DESCRIPTION, builder.toString());
                intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, begin.getTimeInMillis());
                try {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(this, R.string.action_export_calendar, Toast.LENGTH_LONG).show();
                }
            } else {
                // Shared text begins with the title and a blank line.
                builder.insert(0, "\n\n");
                builder.insert(0, title);
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_SUBJECT, title);
                intent.putExtra(Intent.EXTRA_TEXT, builder.toString());
                startActivity(Intent.createChooser(intent, getResources().getString(R.string.action_share)));
            }
        }
        return true;
    }

    /**
     * Creates a comparator to sort items by category.
     *
     * @return
     *  The comparator for categories.
     */
    private synchronized Comparator<ListItem> getCategoryComparator()
    {
        // Built once with mode 2; the IndexedList keeps reading the current categories field.
        if (categoryComparator == null) {
            categoryComparator = EntrySorter.getSorter(getApplicationContext()).
                    comparatorFor(getApplicationContext(), 2,
                            new ListItem.IndexedList<CategoryNode>() {
                                @Override
                                public CategoryNode get(int index)
                                {
                                    return categories.get(index);
                                }

                                @Override
                                public int size()
                                {
                                    return categories.size();
                                }
                            });
        }

        return categoryComparator;
    }

    private void onCancelEditList(AlertDialog dialog, View view)
    {
        editDialogOpen = false;
        dialog.dismiss();
    }

    private boolean showAboutDialog()
    {
        AlertDialog.Builder builder = CompatUtils.newAlertDialogBuilder(this);
        RelativeLayout aboutView = (RelativeLayout) getDialogInflater()
                .inflate(R.layout.dialog_about, (ViewGroup) getCurrentFocus(), false);
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            ((TextView) aboutView.findViewById(R.id.version)).setText(packageInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        ((TextView) aboutView.findViewById(R.id.license))
                .setText(CompatUtils.fromHtml(getResources().getString(R.string.license), Html.FROM_HTML_SEPARATOR_LINE_BREAK_PARAGRAPH));
        ((TextView) aboutView.findViewById(R.id.android_version)).setText(Build.VERSION.RELEASE);
        builder.setTitle(R.string.action_about);
        builder.setView(aboutView);
        builder.setPositiveButton(android.R.string.ok, (di, which) -> {});
        AlertDialog dialog = builder.create();
        dialog.show();
        DialogUtils.tintPositiveButton(this, dialog);
        return true;
    }

    private synchronized Comparator<ListItem> getAlphabeticalComparator()
    {
        if (alphabeticalComparator == null) {
            alphabeticalComparator = EntrySorter.getSorter(getApplicationContext()).
                    comparatorFor(getApplicationContext(), 1,
                            new ListItem.IndexedList<CategoryNode>() {
                                @Override
                                public CategoryNode get(int index)
                                {
                                    return categories.get(index);
                                }

                                @Override
                                public int size()
                                {
                                    return categories.size();
                                }
                            });
        }

        return alphabeticalComparator;
    }

    private int findIndexByListOrder(int listOrder)
    {
        // Returns the first item with that list order, or -1 when none has it.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getListOrder() == listOrder)
                return i;
        }

        return -1;
    }

    /**
     * Shows the help text. The short help continues with the tips.
     */
    @SuppressLint("ApplySharedPref")
    private boolean showHelpDialog(Integer title, int message)
    {
        AlertDialog.Builder builder = CompatUtils.newAlertDialogBuilder(this);
        builder.setCancelable(false);
        ViewGroup helpView = (ViewGroup) getDialogInflater()
                .inflate(R.layout.dialog_help, (ViewGroup) getCurrentFocus(), false);
        TextView helpText = (TextView) helpView.findViewById(R.id.help_text);
        helpText.setText(CompatUtils.fromHtml(getString(message), Html.FROM_HTML_MODE_LEGACY));
        if (title != null) {
            builder.setTitle(CompatUtils.fromHtml(getString(title), Html.FROM_HTML_SEPARATOR_LINE_BREAK_PARAGRAPH));
        }
        builder.setView(helpView);
        // The short help steps through tips, starting at the edit tip; any other help starts at
        // the final step, so one click closes it.
        AtomicInteger nextTip = new AtomicInteger(message == R.string.help_short
                ? R.string.dialog_tip_message_edit : Integer.MIN_VALUE);
        // The button reads "next" only for the short help.
        builder.setPositiveButton(message == R.string.help_short
                ? R.string.help_short_next : android.R.string.ok, null);
        AlertDialog dialog = builder.create();
        dialog.show();
        Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // Replacing the button listener after show keeps the dialog open between steps;
        // onHelpNextClicked closes it at the end.
        button.setOnClickListener(view -> onHelpNextClicked(nextTip, dialog, helpText, button, view));
        DialogUtils.tintPositiveButton(this, dialog);
        return true;
    }

    private int getSortMode()
    {
        // Category lists sort in mode 2; all others use -1, which both sorting methods treat as
        // manual order.
        return currentList.getViewMode() != 2 ? -1 : 2;
    }

    private void selectCategoryAt(int position)
    {
        selectCategoryPosition(position, true);
    }

    private boolean showPrivacyDialog()
    {
        // Uses a plain AlertDialog.Builder instead of CompatUtils, with one OK button.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(CompatUtils.fromHtml(getString(R.string.privacy_terms), Html.FROM_HTML_SEPARATOR_LINE_BREAK_PARAGRAPH));
        builder.setPositiveButton(android.R.string.ok, null);
        AlertDialog dialog = builder.create();
        dialog.show();
        DialogUtils.tintPositiveButton(this, dialog);
        return true;
    }

    private LayoutInflater getDialogInflater()
    {
        return LayoutInflater.from(new ContextThemeWrapper(this, R.style.DialogBaseTheme));
    }

    /**
     * Shows the rating (0) or donation (1) dialog.
     */
    private boolean showRatingDialog(int type)
    {
        AlertDialog.Builder builder = CompatUtils.newAlertDialogBuilder(this);
        builder.setTitle(R.string.you_like_it);
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_rating_and_donation, getFocusedViewGroup(), false);
        TextView ratingInfo = (TextView) dialogView.findViewById(R.id.rating_info);
        TextView donationInfo = (TextView) dialogView.findViewById(R.id.donation_info);
        Button ratingButton = (Button) dialogView.findViewById(R.id.rating_button);
        Button donationButton = (Button) dialogView.findViewById(R.id.rating_donation_possibilities_link);
        if (!isFinishing()) {
            // Type 0 hides the donation part and type 1 the rating part; both texts are set
            // anyway.
            if (type == 0) {
                donationInfo.setVisibility(View.GONE);
                donationButton.setVisibility(View.GONE);
            } else if (1 == type) {
                ratingInfo.setVisibility(View.GONE);
                ratingButton.setVisibility(View.GONE);
            }
            ratingInfo.setText(CompatUtils.fromHtml(getString(R.string.rating_text), Html.FROM_HTML_SEPARATOR_LINE_BREAK_PARAGRAPH));
            donationInfo.setText(CompatUtils.fromHtml(getString(R.string.donate_text), Html.FROM_HTML_SEPARATOR_LINE_BREAK_PARAGRAPH));
            builder.setView(dialogView);
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.not_now, (di, which) -> onRatingNotNow(type, di, which));
            AlertDialog dialog = builder.create();
            donationButton.setOnClickListener(view -> onDonateClicked(type, dialog, view));
            ratingButton.setOnClickListener(view -> onRateClicked(type, dialog, view));
            // Checked again just before showing; a window that is already gone throws
            // BadTokenException, which is ignored.
            if (!isFinishing()) {
                try {
                    dialog.show();
                    Button buttonNotNow = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                    buttonNotNow.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20.0f);
                    buttonNotNow.setBackgroundColor(SettingsHelper.darkMode ? Color.rgb(90, 90, 90)
                            : Color.rgb(210, 210, 210));
                } catch (WindowManager.BadTokenException ignored) {
                }
            }
        }
        return true;
    }

    private void maybeShowRatingPrompt()
    {
        SharedPreferences prefs = androidx.preference.PreferenceManager.getDefaultSharedPreferences(this);
        // updateStartCount runs only while the rating has not been shown, because the && stops
        // early once it has.
        if (!prefs.getBoolean(getString(R.string.PREF_RATING_INFO_SHOWN),
                getResources().getBoolean(R.bool.pref_rating_info_shown_default))
                && SettingsHelper.updateStartCount(this, prefs) >= 100) {
            // At 100 or more starts the prompt appears one second later; otherwise
            // onPreferencesLoaded runs.
            handler.postDelayed(this::showRatingPrompt, 1000);
        } else {
            onPreferencesLoaded(prefs);
        }
    }

    private ViewGroup getFocusedViewGroup()
    {
        View currentFocus = getCurrentFocus();
        // The focused view serves as an inflation parent only when it is a ViewGroup; otherwise
        // null is passed.
        if (currentFocus instanceof ViewGroup) {
            return (ViewGroup) currentFocus;
        }
        return null;
    }

    private boolean toggleSettingsDrawer()
    {
        // Mirrors toggleListsDrawer: blocked during manual sorting, and the lists drawer closes
        // before the settings drawer opens.
        if (!sortingActive) {
            View settingsDrawer = findViewById(R.id.activity_simple_shopping_list_drawer_left);
            View listsDrawer = findViewById(R.id.activity_simple_shopping_list_drawer_right);
            if (listsDrawer != null && settingsDrawer != null) {
                if (drawerLayout.isDrawerOpen(settingsDrawer)) {
                    drawerLayout.closeDrawer(settingsDrawer);
                } else {
                    if (drawerLayout.isDrawerOpen(listsDrawer)) {
                        drawerLayout.closeDrawer(listsDrawer);
                    }
                    drawerLayout.openDrawer(settingsDrawer);
                }
            }
        }
        return true;
    }

    /**
     * Finds the navigation button of the toolbar.
     */
    private ImageButton findNavigationButton()
    {
        Toolbar toolbar = (Toolbar) findViewById(R.id.activity_simple_shopping_list_toolbar);
        toolbar.addOnLayoutChangeListener(this::onToolbarLayoutChanged);
        int childCount = toolbar.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = toolbar.getChildAt(i);
            if (child instanceof ImageButton) {
                ImageButton button = (ImageButton) child;
                // The navigation button is the ImageButton whose drawable is the same object as
                // the toolbar's navigation icon; null if none matches.
                if (button.getDrawable() == toolbar.getNavigationIcon()) {
                    return button;
                }
            }
        }
        return null;
    }

    /**
     * Sets the long click listener on the action buttons, after the toolbar was laid out.
     */
    private void onToolbarLayoutChanged(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop,
                                        int oldRight, int oldBottom)
    {
        // Action views can be created again when the toolbar lays out, so the long click listener
        // is attached once more each time; a hidden item gives null and is skipped.
        View actionButton = findViewById(R.id.action_new);
        if (actionButton != null) {
            actionButton.setOnLongClickListener(longClickListener);
        }

        actionButton = findViewById(R.id.action_sort);
        if (actionButton != null) {
            actionButton.setOnLongClickListener(longClickListener);
        }

        actionButton = findViewById(R.id.action_sort_stop);
        if (actionButton != null) {
            actionButton.setOnLongClickListener(longClickListener);
        }
    }

    private boolean showTipIfNeeded(int message, boolean force)
    {
        return showTipDialog(message, force, null);
    }

    /**
     * Loads the preferences into the settings drawer and applies them.
     */
    private void loadPreferences()
    {
        SharedPreferences prefs = androidx.preference.PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        boolean keepScreenOn = prefs.getBoolean(getString(R.string.PREF_SCREEN_KEEP_ON),
                getResources().getBoolean(R.bool.pref_screen_keep_on_default));
        // Increment and pick on double tap are read separately; double tap stays enabled if either
        // is on.
        boolean incrementDoubleClick = SettingsHelper.isIncrementDoubleClickEnabled(getApplicationContext(), prefs);
        doubleClickPick = SettingsHelper.isPickDoubleClickEnabled(getApplicationContext(), prefs);
        boolean swipeSettings = SettingsHelper.isSwipeSettingsEnabled(getApplicationContext(), prefs);
        boolean swipeDelete = SettingsHelper.isSwipeListDeleteEnabled(getApplicationContext(), prefs);
        pickedItemsAtEnd = SettingsHelper.isItemsPickedAtEnd(getApplicationContext(), prefs);
        showPricesInList = SettingsHelper.isShowPriceInList(getApplicationContext(), prefs);
        SettingsHelper.nameFirst = SettingsHelper.isShoppingListNameFirst(getApplicationContext(), prefs);
        SettingsHelper.showCategoryColors = prefs.getBoolean(getString(R.string.PREF_SHOW_CATEGORY_COLORS),
                getResources().getBoolean(R.bool.pref_show_category_colors_default));
        boolean priceRight = SettingsHelper.isShowPriceInListRight(getApplicationContext(), prefs);
        SwitchCompat priceRightSwitch = (SwitchCompat) findViewById(R.id.activity_simple_shopping_list_toggle_show_prices_in_list_right);
        ((SwitchCompat) findViewById(R.id.activity_simple_shopping_list_toggle_big_font))
                .setChecked(prefs.getBoolean(getString(R.string.PREF_FONT_BIG_ENABLED),
                        getResources().getBoolean(R.bool.pref_font_big_enabled_default)));
        ((SwitchCompat) findViewById(R.id.activity_simple_shopping_list_toggle_show_category_colors))
                .setChecked(SettingsHelper.showCategoryColors);
        ((SwitchCompat) findViewById(R.id.activity_simple_shopping_list_toggle_show_prices_in_list))
                .setChecked(showPricesInList);
        priceRightSwitch.setChecked(priceRight);
        // The "price on the right" switch only appears while prices are shown.
        if (!showPricesInList) {
            priceRightSwitch.setVisibility(View.GONE);
        }
        ((SwitchCompat) findViewById(R.id.activity_simple_shopping_list_toggle_multiple_button_in_toolbar))
                .setChecked(prefs.getBoolean(getString(R.string.PREF_MULTIPLE_BUTTON_SHOW_IN_TOOLBAR),
                        getResources().getBoolean(R.bool.pref_multiple_button_show_in_toolbar_default)));
        ((SwitchCompat) findViewById(R.id.activity_simple_shopping_list_toggle_ignore_shelf_position))
                .setChecked(prefs.getBoolean(getString(R.string.PREF_IGNORE_SHELF_POSITION_FOR_AUTO_SORT),
                        getResources().getBoolean(R.bool.pref_ignore_shelf_position_for_auto_sort_default)));
        ((SwitchCompat) findViewById(R.id.activity_simple_shopping_list_toggle_sort_important_first))
                .setChecked(prefs.getBoolean(getString(R.string.PREF_SORT_IMPORTANT_FIRST),
                        getResources().getBoolean(R.bool.pref_sort_important_first_default)));
        ((SwitchCompat) findViewById(R.id.activity_simple_shopping_list_toggle_name_first))
                .setChecked(prefs.getBoolean(getString(R.string.PREF_SHOPPING_LIST_NAME_FIRST),
                        getResources().getBoolean(R.bool.pref_shopping_list_name_first_default)));
        ((SwitchCompat) findViewById(R.id.activity_simple_shopping_list_toggle_double_click_increment))
                .setChecked(incrementDoubleClick);
        ((SwitchCompat) findViewById(R.id.activity_simple_shopping_list_toggle_double_click_pick))
                .setChecked(doubleClickPick);
        ((SwitchCompat) findViewById(R.id.activity_simple_shopping_list_toggle_swipe_settings_enabled))
                .setChecked(swipeSettings);
        ((SwitchCompat) findViewById(R.id.activity_simple_shopping_list_toggle_swipe_delete_enabled))
                .setChecked(swipeDelete);
        ((SwitchCompat) findViewById(R.id.activity_simple_shopping_list_toggle_auto_add_new))
                .setChecked(prefs.getBoolean(getString(R.string.PREF_AUTO_ADD_NEW),
                        getResources().getBoolean(R.bool.pref_auto_add_new_default)));
        ((SwitchCompat) findViewById(R.id.activity_simple_shopping_list_toggle_items_picked_at_end))
                .setChecked(pickedItemsAtEnd);
        ((SwitchCompat) findViewById(R.id.activity_simple_shopping_list_toggle_keep_screen_active))
                .setChecked(keepScreenOn);
        ((SwitchCompat) findViewById(R.id.activity_simple_shopping_list_drawer_disable_button))
                .setChecked(SettingsHelper.readShowEditListsButton(getApplicationContext(), prefs));
        // The floating button shows only when this preference is on; updateNewItemMenu hides the
        // toolbar add entry in that case.
        floatingAddEnabled = prefs.getBoolean(getString(R.string.PREF_SHOPPING_LIST_FLOATING_ADD_BUTTON),
                getResources().getBoolean(R.bool.pref_shopping_list_floating_add_button_default));
        ((SwitchCompat) findViewById(R.id.activity_simple_shopping_list_toggle_floating_add))
                .setChecked(floatingAddEnabled);
        floatingAddButton.setVisibility(floatingAddEnabled ? View.VISIBLE : View.GONE);
        updateDesignLabel();
        // The adapter recognizes double taps when either double-tap action is enabled.
        itemsAdapter.setDoubleTapEnabled(incrementDoubleClick || doubleClickPick);
        itemsSwipeHelper.setSwipeEnabled(swipeDelete);
        // Only locks the settings drawer; unlocking is left to toggleSwipeSettingsEnabled and
        // toggleSortMode.
        if (!swipeSettings) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.START);
        }
        if (keepScreenOn) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Shows a tip, when forced or not shown yet (then only by chance).
     *
     * @return Whether the tip is considered shown.
     */
    private boolean showTipDialog(int message, boolean force, Runnable action)
    {
        TipInfo tip = new TipInfo(this, message);
        // Messages without a preference key show nothing and return force unchanged.
        if (tip.preferenceKey != null) {
            boolean notShown = !SettingsHelper.getBooleanPreference(this, tip.preferenceKey);
            // Unless forced, a tip that was never shown appears with a 10% chance (Math.random() <
            // 0.1); one already shown does not appear.
            if (!force && (!notShown || !(Math.random() < 0.1))) {
                force = notShown;
            } else {
                AlertDialog.Builder builder = CompatUtils.newAlertDialogBuilder(this);
                View dialogView = getLayoutInflater().inflate(R.layout.dialog_tips, itemsRecycler, false);
                TextView text = (TextView) dialogView.findViewById(R.id.dialog_tips_text);
                text.setText(message);
                setScaledDrawable(text, tip.image);
                builder.setTitle(R.string.dialog_tip_title);
                builder.setView(dialogView);
                builder.setCancelable(false);
                // OK stores the tip as shown before the action runs.
                builder.setPositiveButton(android.R.string.ok, (di, which) -> onTipDismissed(tip, action, di, which));
                AlertDialog dialog = builder.create();
                dialog.show();
                DialogUtils.tintPositiveButton(this, dialog);
                SettingsHelper.setTipShownLast(this);
                force = true;
            }
        }
        // Returns true when the tip was shown now, or when it was skipped but never shown before;
        // false when skipped after being shown.
        return force;
    }

    private boolean isCategoryVisible(NodeData data)
    {
        // The root (no parent) shows every category; otherwise the selected node must contain the
        // data, with parent categories counting when the list allows them.
        return !selectedCategory.hasParent() || selectedCategory.containsCategory(data, currentList.isAcceptParentCategories());
    }

    private void editItemEntry(ListItem item)
    {
        // The root is selected first; the item goes to the editor through the static pending entry
        // that onActivityResult takes back.
        selectCategoryPosition(0, false);
        ActivityEntryAdd.setPendingEntry(item);
        startActivityForResult(new Intent(this, ActivityEntryAdd.class), 2);
    }

    /**
     * Sorts the items according to the given sort mode.
     *
     * @param mode
     *  The sort mode.
     */
    private synchronized void sortItemsByMode(int mode)
    {
        // Manual order by default; mode 1 sorts alphabetically, 5000 by shelf.
        Comparator<ListItem> comparator = EntrySorter.getSorter(getApplicationContext()).manualOrder;

        switch (mode) {
            case 1:
                comparator = EntrySorter.getSorter(getApplicationContext()).alphabeticalOrder;
                break;
            // Category mode uses the cached comparator built with mode 1; refreshItemList then
            // sorts the rows with the category comparator.
            case 2:
                comparator = getAlphabeticalComparator();
                break;
            case 5000:
                comparator = EntrySorter.getSorter(getApplicationContext()).shelfOrder;
                break;
            default:
                break;
        }
        // The list order is renumbered 0 to n - 1 after sorting, so findIndexByListOrder and the item
        // number from an intent refer to the current order.
        Collections.sort(items, comparator);
        for (int i = 0; i < items.size(); i++) {
            items.get(i).setListOrder(i);
        }
    }

    private synchronized boolean sortAndNotifyMode(int mode)
    {
        return sortByModeWithTip(mode, false);
    }

    /**
     * Sorts the items by the given mode and shows a tip for the sort mode of the list.
     *
     * @return Success of the operation.
     */
    private synchronized boolean sortByModeWithTip(int mode, boolean afterManualSort)
    {
        sortItemsByMode(mode);
        refreshItemList(null, mode);

        Runnable r = () -> reopenCurrentListEditor();
        // Tips appear only when the requested mode differs from the list's mode, or after manual
        // sorting ended. Confirming one reopens the list editor so the mode can be changed.
        if (currentList.getViewMode() != mode || afterManualSort) {
            switch (currentList.getViewMode()) {
                case 1:
                    showDontAskHintWithAction(2, currentList.toString(),
                            R.string.dialog_dont_ask_again_sort_alphabetically, r);
                    break;
                case 2:
                    // After manual sorting in category mode, the hint (type 3) appears only when
                    // visible rows span more than the selected category.
                    if (afterManualSort) {
                        NodeData data = selectedCategory.getData();
                        for (int i = 0; i < itemsAdapter.getItemCount(); i++) {
                            // One row outside the selected category is enough to show the hint;
                            // the method then returns right away.
                            if (!itemsAdapter.getItem(i).getEffectiveCategory().equals(data)) {
                                showDontAskHintWithAction(3, currentList.toString(),
                                        R.string.dialog_dont_ask_again_sort_category, r);
                                return true;
                            }
                        }
                        return true;
                    }
                    // Choosing category sorting from the menu on a category-mode list, or another
                    // mode on it, gives hint type 5; mode 5000 lists give no hint.
                    showDontAskHintWithAction(5, currentList.toString(),
                            R.string.dialog_dont_ask_again_sort_category_alphabetically, r);
                    break;
                default:
                    break;
            }
        }

        return true;
    }

    private boolean stopSortMode(boolean shortcut)
    {
        if (sortingActive) {
            toggleSortMode(shortcut);
        }

        return true;
    }

    /**
     * Updates the quantity of the matching suggestion item.
     */
    private void syncSuggestionQuantity(ListItem item)
    {
        ArrayList<ListItem> suggestions = SettingsHelper.loadShoppingItems(getApplicationContext());
        boolean changed = false;
        // Only the first matching suggestion with a different quantity is changed.
        for (ListItem suggestion : suggestions) {
            if (item.matchesItem(suggestion) && suggestion.getQuantity() != item.getQuantity()) {
                suggestion.setQuantity(item.getQuantity());
                changed = true;
                break;
            }
        }
        // Suggestions are saved only when one changed.
        if (changed) {
            SettingsHelper.saveShoppingItems(getApplicationContext(), suggestions);
        }
        // Refreshes the label after the caller's step-by-step price changes, whether or not a
        // suggestion changed.
        updateTotals();
    }

    private void onHelpNextClicked(AtomicInteger nextTip, AlertDialog dialog, TextView helpText, Button button,
                                   View view)
    {
        // MIN_VALUE marks the last step: the help and update-info flags are stored and the dialog
        // closes.
        if (nextTip.get() == Integer.MIN_VALUE) {
            SharedPreferences prefs = androidx.preference.PreferenceManager.getDefaultSharedPreferences(this);
            if (!prefs.getBoolean(getString(R.string.PREF_HELP_SHOWN),
                    getResources().getBoolean(R.bool.pref_help_shown_default))) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean(getString(R.string.PREF_HELP_SHOWN), true);
                // commit writes at once, so the flags are stored even if the app stops right
                // after.
                editor.commit();
            }
            if (!prefs.getBoolean(getString(R.string.PREF_UPDATE_INFO_SHOWN),
                    getResources().getBoolean(R.bool.pref_update_info_shown_default))) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean(getString(R.string.PREF_UPDATE_INFO_SHOWN), true);
                editor.commit();
            }
            dialog.dismiss();
        } else if (nextTip.get() == R.string.help_short_last) {
            helpText.setText(R.string.help_short_last);
            setScaledDrawable(helpText, null);
            nextTip.set(Integer.MIN_VALUE);
            if (button != null) {
                button.setText(android.R.string.ok);
            }
        } else {
            // Shows the tip's text and image and moves on: edit, delete, drag sort, increase,
            // decrease, then the last text.
            TipInfo tip = new TipInfo(this, nextTip.get());
            helpText.setText(getString(nextTip.get()));
            setScaledDrawable(helpText, tip.image);
            nextTip.set(nextHelpTip(nextTip.get()));
        }
    }

    private boolean suggestApp()
    {
        // The "{0}" in the message is replaced with the app's store link.
        String message = getString(R.string.action_suggest_message)
                .replace("{0}", "https://play.google.com/store/apps/details?id=com.valravo");
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.action_suggest_subject));
        intent.putExtra(Intent.EXTRA_TEXT, message);
        startActivity(Intent.createChooser(intent, getResources().getString(R.string.action_suggest)));
        return true;
    }

    /**
     * Toggles the manual sort mode.
     *
     * @param shortcut
     *  Whether the items are only sorted without showing tips, when stopping.
     *
     * @return Success of the operation.
     */
    private boolean toggleSortMode(boolean shortcut)
    {
        SharedPreferences prefs = androidx.preference.PreferenceManager.getDefaultSharedPreferences(this);
        int quickSortCount = prefs.getInt(getString(R.string.PREF_SHOPPING_LIST_COUNT_SORT), 0);

        // The counter goes up while it is at most 10; the tip is forced when the stored value is
        // 10, so it shows on the eleventh toggle, and counting stops after that.
        if (quickSortCount <= 10) {
            SettingsHelper.incrementCounter(this, R.string.PREF_SHOPPING_LIST_COUNT_SORT, prefs);
            if (quickSortCount == 10) {
                showTipIfNeeded(R.string.dialog_tip_message_sort_start, true);
            }
        }
        // The visibility of the stop entry tells which mode is active, so this flips it.
        sortingActive = !menu.findItem(R.id.action_sort_stop).isVisible();

        // During sorting, taps are off and the hold handles and drag are on; leaving reverses
        // this.
        itemsAdapter.setClickEnabled(!sortingActive);
        itemsAdapter.setHoldEnabled(sortingActive);
        itemsSwipeHelper.setDragEnabled(sortingActive);
        menu.findItem(R.id.action_sort_stop).setVisible(sortingActive);
        sortMenuItem.setVisible(!sortingActive);

        if (!floatingAddEnabled) {
            menu.findItem(R.id.action_new).setVisible(!sortingActive);
        } else {
            if (sortingActive) {
                // The floating button shrinks over 250 ms and is hidden only after the animation,
                // and it is shown before it grows back.
                floatingAddButton.animate().scaleX(0f).scaleY(0f).setDuration(250).withEndAction(() -> hideFloatingAddButton());
            } else {
                floatingAddButton.animate().scaleX(1f).scaleY(1f).setDuration(250).withStartAction(() -> showFloatingAddButton());
            }
        }
        updateMultipleMenuItem();

        View settingsDrawer = findViewById(R.id.activity_simple_shopping_list_drawer_left);
        View listsDrawer = findViewById(R.id.activity_simple_shopping_list_drawer_right);

        if (!sortingActive) {
            if (listsDrawer != null) {
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, listsDrawer);
            }
            // The settings drawer is unlocked only when swiping it open is enabled.
            if (settingsDrawer != null && SettingsHelper.isSwipeSettingsEnabled(getApplicationContext())) {
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, settingsDrawer);
            }
            // Positions come from the dragged order before the list is sorted again.
            assignShelfPositions();
            categorySpinner.setEnabled(true);

            // The shortcut sorts without showing tips, as used when the activity is destroyed.
            if (!shortcut) {
                sortByModeWithTip(getSortMode(), true);
            } else {
                sortItemsByMode(getSortMode());
            }

            SettingsHelper.saveShoppingList(this, currentList);
        } else {
            if (listsDrawer != null) {
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, listsDrawer);
            }
            if (settingsDrawer != null && SettingsHelper.isSwipeSettingsEnabled(getApplicationContext())) {
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, settingsDrawer);
            }

            // Manual-mode lists with several categories switch to the root and lock the spinner,
            // so that the drag covers the whole list.
            if (currentList.getViewMode() == 0 && categoryAdapter.getCount() > 1) {
                // switch to default category
                categorySpinner.setSelection(0);
                categorySpinner.setEnabled(false);
            }
            // The rows are shown in the list's sort mode while dragging.
            refreshItemList(null, getSortMode());
        }

        return true;
    }

    private void onRatingNotNow(int type, DialogInterface dialog, int which)
    {
        markRatingShown(type);
    }

    /**
     * Undoes the deletion of the previous shopping items.<br>
     * <br>
     * Enters all shopping items of the undo list into the list.
     *
     * @return Success of the operation.
     */
    private boolean undoRemoveItems()
    {
        // Restores in the order stored; removeItems stored them reversed for this.
        for (ListItem li: undoItems) {
            if (li != null) {
                items.add(li);
            }
        }
        // Categories are rebuilt, because restored items may bring back categories.
        refreshItems(true);

        undoItems.clear();
        setMenuItemActive(undoMenuItem, false);

        SettingsHelper.saveShoppingList(getApplicationContext(), currentList);

        return true;
    }

    /**
     * Unpicks all picked items.
     *
     * @return Success of the operation.
     */
    private boolean unpickAllItems()
    {
        // Only visible rows are unpicked.
        for (int i = 0; i < itemsAdapter.getItemCount(); i++) {
            ListItem item = itemsAdapter.getItem(i);
            if (item.isChecked()) {
                item.toggleChecked();
            }
        }
        // A null anchor counts as found, so the totals and picked price are recomputed.
        refreshItemsAnchored(null);

        SettingsHelper.saveShoppingList(getApplicationContext(), currentList);

        return true;
    }

    private void onDonateClicked(int type, AlertDialog dialog, View view)
    {
        markRatingShown(type);
        dialog.dismiss();
        startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://donations.example/index.php?page=donate")));
    }

    private void updateDesignLabel()
    {
        TextView designLabel = (TextView) findViewById(R.id.activity_simple_shopping_list_selection_design);
        String selectedDesign = SettingsHelper.getDesign(this);
        String designInfoText = getString(R.string.action_select_design);
        String designName = getString(R.string.design_system);
        // The position of "{0}" in the template marks where smaller italic text starts.
        int selectionStart = designInfoText.indexOf("{0}");
        if (selectedDesign.equals(SettingsHelper.darkDesign)) designName = getString(R.string.design_dark);
        else if (selectedDesign.equals(SettingsHelper.lightDesign)) designName = getString(R.string.design_light);
        SpannableString text = new SpannableString(designInfoText.replace("{0}", designName));
        // Styles from the placeholder position to the end: with "Design: {0}" the name starting at
        // index 8 is shown at 80% size and in italics.
        text.setSpan(new RelativeSizeSpan(0.8f), selectionStart, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.setSpan(new StyleSpan(Typeface.ITALIC), selectionStart, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        designLabel.setText(text);
    }

    private void onRateClicked(int type, AlertDialog dialog, View view)
    {
        markRatingShown(type);
        dialog.dismiss();
        String packageName = getPackageName();
        try {
            // Opens the store app through the market: scheme; without a handler, the web address
            // is opened instead.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)));
        }
        // The activity finishes after leaving for the store.
        finish();
    }

    /**
     * Migrates preferences of older versions.
     */
    @SuppressLint("ApplySharedPref")
    private void migratePreferences()
    {
        try {
            int versionCode = CompatUtils.getVersionCode(getPackageManager().getPackageInfo(getPackageName(), 0));
            SharedPreferences prefs = androidx.preference.PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            int savedVersion = prefs.getInt(getString(R.string.PREF_CURRENT_VERSION),
                    getResources().getInteger(R.integer.pref_current_version_default));
            // Migrations run only when the stored version is older than the installed one.
            if (savedVersion < versionCode) {
                SharedPreferences.Editor editor = prefs.edit();
                if (savedVersion <= 33) {
                    // The former global value, default true, is written into every list through
                    // setAcceptParentCategories, the setter the accept-parent switch uses.
                    boolean acceptParent = prefs.getBoolean("PREF_CATEGORY_ACCEPT_PARENT", true);
                    for (ShoppingList list : SettingsHelper.loadShoppingLists(getApplicationContext())) {
                        list.setAcceptParentCategories(acceptParent);
                        SettingsHelper.saveShoppingList(getApplicationContext(), list);
                    }
                    editor.remove("PREF_CATEGORY_ACCEPT_PARENT");
                }
                // Up to version 42, a global selected category id moves into the current list's
                // selected category.
                if (savedVersion <= 42) {
                    long categoryId = prefs.getLong("CURRENT_CATEGORY_ID", -1L);
                    // The key is removed only when it had a value; -1 means there was none.
                    if (categoryId != -1L) {
                        ShoppingList list = SettingsHelper.getCurrentShoppingList(getApplicationContext());
                        if (list != null) {
                            CategoryNode root = list.resolveCategories(getApplicationContext());
                            ArrayList<CategoryNode> nodes = new ArrayList<>();
                            root.collectNodes(nodes);
                            for (CategoryNode node : nodes) {
                                if (node.getData().getId() == categoryId) {
                                    list.setSelectedCategory(node.getData());
                                    break;
                                }
                            }
                            SettingsHelper.saveShoppingList(getApplicationContext(), list);
                        }
                        editor.remove("CURRENT_CATEGORY_ID");
                    }
                }
                // Removals are written first, then the new version in a second commit, so each
                // migration runs only once.
                editor.commit();
                // The version code marks the migrations as done.
                androidx.preference.PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                        .putInt(getString(R.string.PREF_CURRENT_VERSION), versionCode).commit();
            }
        } catch (PackageManager.NameNotFoundException ignored) {
        }
    }

    private void updateEditListsMenu(Menu menu)
    {
        if (menu != null) {
            SharedPreferences prefs = androidx.preference.PreferenceManager.getDefaultSharedPreferences(this);
            menu.findItem(R.id.action_edit_lists)
                    .setVisible(SettingsHelper.readShowEditListsButton(getApplicationContext(), prefs));
        }
    }

    private void showRatingPrompt()
    {
        showRatingDialog(0);
    }

    /**
     * Shows the add multiple menu item, when there are suggestions to choose from.
     */
    @SuppressLint("AlwaysShowAction")
    private void updateMultipleMenuItem()
    {
        ShoppingList current = currentList;
        if (current != null && multipleMenuItem != null) {
            // Local suggestions first; every type except 2 falls back to the global suggestions.
            ArrayList<ListItem> suggestions = current.resolveLocalItems(this);
            if (suggestions == null && currentList.getType() != 2) {
                suggestions = SettingsHelper.loadShoppingItems(getApplicationContext());
            }
            // Shown with at least two suggestions and not during manual sorting.
            multipleMenuItem.setVisible(suggestions != null && suggestions.size() > 1 && !sortingActive);
            View toggle = findViewById(R.id.activity_simple_shopping_list_toggle_multiple_button_in_toolbar);
            if (toggle != null) {
                // The settings switch for this entry appears only while the entry itself can show.
                if (multipleMenuItem.isVisible()) {
                    toggle.setVisibility(View.VISIBLE);
                } else {
                    toggle.setVisibility(View.GONE);
                }
            }
            // The preference puts the entry into the toolbar or into the overflow menu.
            if (SettingsHelper.isMultipleButtonShowInToolbar(getApplicationContext())) {
                multipleMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            } else {
                multipleMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            }
        }
    }

    /**
     * Executes the task selected in the add list popup.
     *
     * @param position
     *  Choice made by user.
     */
    private void onListPopupChoice(int position)
    {
        // Position 0 copies an existing list and position 1 creates a new one, matching the order
        // of entries in addShoppingList.
        switch (position) {
            case 0:
                showCopyListDialog();
                break;
            case 1:
                showEditListDialog(null, -1);
                break;
            default:
                break;
        }

        // The popup is read once into a local and dismissed if it is still set.
        ListPopupWindow popup = listPopup;
        if (popup != null) {
            popup.dismiss();
        }
    }

    /**
     * Updates the price label and the selected list row.
     */
    private void updateTotals()
    {
        // "{0}" takes the picked price and "{1}" the total, with two decimals each: 3.5 and 12
        // give "3.50" and "12.00".
        priceLabel.setText(getString(R.string.activity_simple_shopping_list_label_price)
                .replace("{0}", String.format(Locale.getDefault(), "%.2f", pickedPrice))
                .replace("{1}", String.format(Locale.getDefault(), "%.2f", totalPrice)));
        updatePriceLabelVisibility();
        // The selected drawer row is rebound so it reflects the new totals.
        SettingRow selected = listsAdapter.getSelectedItem();
        if (selected != null) {
            int position = listsAdapter.indexOfVisible(selected);
            listsAdapter.notifyItemChanged(position);
        }
    }

    private void onTipDismissed(TipInfo tip, Runnable action, DialogInterface dialog, int which)
    {
        // Stored before the action, so openAddEntryFromTip finds the tip shown and does not show
        // it again.
        SettingsHelper.setPreferenceBoolean(this, tip.preferenceKey, true);
        if (action != null) {
            action.run();
        }
    }

    private void updatePriceLabelVisibility()
    {
        updateShareMenu();
        // Hidden only when rows exist and the total is not positive; an empty list still shows the
        // label.
        if (itemsAdapter.getItemCount() != 0 && !(totalPrice > 0.0)) {
            priceLabel.setVisibility(View.GONE);
        } else {
            priceLabel.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Handles a click in the add list popup on the UI thread.
     */
    private void onListPopupItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // The choice runs on the UI thread, because it opens dialogs.
        runOnUiThread(() -> onListPopupChoice(position));
    }

    @SuppressLint("ApplySharedPref")
    private void markRatingShown(int type)
    {
        if (type == 0) {
            SharedPreferences prefs = androidx.preference.PreferenceManager.getDefaultSharedPreferences(this);
            String key = getString(R.string.PREF_RATING_INFO_SHOWN);
            // Written only when not already set.
            if (!prefs.getBoolean(key, getResources().getBoolean(R.bool.pref_rating_info_shown_default))) {
                prefs.edit().putBoolean(key, true).commit();
            }
        } else if (type == 1) {
            SharedPreferences prefs = androidx.preference.PreferenceManager.getDefaultSharedPreferences(this);
            String key = getString(R.string.PREF_DONATION_INFO_SHOWN);
            if (!prefs.getBoolean(key, getResources().getBoolean(R.bool.pref_donation_info_shown_default))) {
                prefs.edit().putBoolean(key, true).commit();
            }
        }
    }

    /**
     * Opens the lists drawer and the edit dialog of the current list.
     */
    private void reopenCurrentListEditor()
    {
        // Opens the lists drawer, or closes it if it is already open, then finds the current
        // list's row.
        toggleListsDrawer();
        // The edit dialog opens for the row with the current list's id.
        for (int i = 0; i < listsAdapter.getItemCount(); i++) {
            if (listsAdapter.getItem(i).getListId().equals(currentList.getListId())) {
                showEditListDialog(listsAdapter.getItem(i), i);
                break;
            }
        }
    }

    private void refreshItemsAnchored(ListItem anchor)
    {
        refreshItemList(anchor, -1);
    }

    /**
     * Refills the item list with the items of the selected category, sorted by the given mode,
     * and recalculates the prices.
     *
     * @param anchor
     *  The item to scroll to, if any.
     * @param mode
     *  The sort mode.
     *
     * @return Success of the operation.
     */
    private boolean refreshItemList(ListItem anchor, int mode)
    {
        synchronized (this) {
            // Mode 0 uses the default order, 1 alphabetical, 2 category, 5000 shelf; any other
            // mode, such as -1, uses the manual order.
            Comparator<ListItem> comparator = EntrySorter.getSorter(getApplicationContext()).manualOrder;
            switch (mode) {
                case 0:
                    comparator = EntrySorter.getSorter(getApplicationContext()).defaultOrder;
                    break;
                case 1:
                    comparator = EntrySorter.getSorter(getApplicationContext()).alphabeticalOrder;
                    break;
                // Category mode sorts the items first, which also renumbers their list order.
                case 2:
                    sortItemsByMode(2);
                    comparator = getCategoryComparator();
                    break;
                case 5000:
                    comparator = EntrySorter.getSorter(getApplicationContext()).shelfOrder;
                    break;
                default:
                    break;
            }
            // The adapter is rebuilt from an array snapshot of items.
            itemsAdapter.clearItems();
            ListItem[] entries = items.toArray(new ListItem[items.size()]);
            totalPrice = 0.0;
            pickedPrice = 0.0;
            // A null anchor counts as found; otherwise it must be among the visible rows.
            boolean anchorFound = anchor == null;
            for (ListItem item : entries) {
                if (item != null) {
                    NodeData visibleCategory = null;
                    // An item whose own category is hidden is still shown when one of its
                    // additional categories is visible; the first visible one is used.
                    if (!isCategoryVisible(item.getCategory())) {
                        for (NodeData parent : item.getAdditionalCategories()) {
                            if (isCategoryVisible(parent)) {
                                visibleCategory = parent;
                                break;
                            }
                        }
                    } else {
                        visibleCategory = item.getCategory();
                    }
                    if (visibleCategory != null) {
                        // The visible category overrides grouping, so the row sorts under the
                        // category that made it visible.
                        item.setOverrideCategory(visibleCategory);
                        itemsAdapter.addItem(item);
                        // Only visible rows count toward the totals, so they follow the selected
                        // category.
                        float price = item.getTotalPrice(currentList.isAmountOptional());
                        totalPrice += price;
                        if (item.isChecked()) {
                            pickedPrice += price;
                        }
                        if (!anchorFound && item.equals(anchor)) {
                            anchorFound = true;
                        }
                    }
                }
            }
            // Sorted by the mode comparator, then numbered 0 to n - 1 in that order.
            itemsAdapter.sortItems(comparator);
            for (int i = 0; i < itemsAdapter.getItemCount(); i++) {
                // The index is stored before the final stableOrder sort.
                itemsAdapter.getItem(i).setSortIndex(i);
            }
            // The final order comes from stableOrder.
            itemsAdapter.sortItems(EntrySorter.getSorter(getApplicationContext()).stableOrder);
            // With the anchor found, the totals and the list are refreshed and a scroll to the
            // anchor is posted.
            if (anchorFound) {
                updateTotals();
                itemsAdapter.notifyDataSetChanged();
                if (anchor != null) {
                    final int position = itemsAdapter.indexOfVisible(anchor);
                    // Posted so the scroll runs after the adapter change has been laid out.
                    handler.post(() -> scrollToItem(position));
                }
            } else {
                // Without the anchor, the label text is not updated, and posting
                // resetCategorySelection moves the spinner back to the root.
                updatePriceLabelVisibility();
                handler.post(this::resetCategorySelection);
            }
            updateSortMenuVisibility();
            updatePickedMenu();
            return true;
        }
    }

    public void startItemDragEntry(RecyclerView.ViewHolder viewHolder)
    {
        itemsTouchHelper.startDrag(viewHolder);
    }

    /**
     * Reloads categories for the currently selected shopping list, when the categories changed.
     */
    public void reloadCurrentList(boolean resort, boolean relinkItems)
    {
        // The tree is resolved again and published through SettingsHelper.setCategoryTree for
        // other users of the cache.
        rootCategory = currentList.resolveCategories(getApplicationContext());
        // The root carries the list name, so the spinner's first entry shows it.
        rootCategory.setLabel(currentList.toString());
        SettingsHelper.setCategoryTree(rootCategory);
        // Missing categories are assigned, and a resort is posted when requested.
        rebuildCategories(true, currentList.getSelectedCategory(), resort);
        if (relinkItems) {
            // A global-suggestion list relinks every stored list of type 0.
            if (currentList.getType() == 0) {
                for (int i = 0; i < listsAdapter.getItemCount(); i++) {
                    SettingRow setting = listsAdapter.getItem(i);
                    ShoppingList list = SettingsHelper.loadShoppingList(
                            getApplicationContext(), setting.getListId());
                    if (list.getType() == 0) {
                        // The current list uses the object in memory rather than the freshly
                        // loaded one, so its unsaved items are relinked too.
                        if (list.matchesListId(currentList.getListId())) {
                            list = currentList;
                        }
                        list.syncItemLinks(getApplicationContext(), SettingsHelper.getCategoriesCache());
                    }
                }
            } else if (currentList.getType() == 1) {
                // A list with local suggestions relinks only itself; type 2 relinks nothing.
                currentList.syncItemLinks(getApplicationContext(), SettingsHelper.getCategoriesCache());
            }
        }
    }

    public void refreshFromSettings()
    {
        // Menu, preferences, then the lists, saving the current list first.
        updateEditListsMenu(menu);
        loadPreferences();
        // Reloads the lists without opening the drawer.
        resetShoppingLists(false, true);
    }

    /**
     * Reloads all shopping lists and switches to the current one.
     */
    public void resetShoppingLists(boolean openListsDrawer, boolean saveCurrent)
    {
        notifyAppWidgets();
        // A null result from reloadShoppingLists keeps the current list.
        switchToListWithSave(reloadShoppingLists(), saveCurrent);
        // Undo entries do not survive a reload.
        undoItems.clear();
        setMenuItemActive(undoMenuItem, false);
        if (openListsDrawer) {
            drawerLayout.openDrawer(Gravity.END);
        }
    }

    /**
     * Opens the add entry dialog.
     */
    public void addNewItem(View button)
    {
        openAddEntryOrTip();
    }

    /**
     * Saves the current list and opens the popup to copy or create a shopping list.
     *
     * @param button
     *  The clicked view.
     */
    public void addShoppingList(View button)
    {
        ShoppingList current = currentList;
        // The current list is saved before the popup opens.
        if (current != null) {
            SettingsHelper.saveShoppingList(this, current);
        }

        listPopup = new ListPopupWindow(this);
        // A modal popup, so taps outside close it instead of reaching the list.
        listPopup.setModal(true);

        ArrayAdapter<String> listAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        // Order matters: position 0 copies and position 1 creates, as in onListPopupChoice.
        listAdapter.add(getString(R.string.dialog_copy_shopping_list_add_selection_copy));
        listAdapter.add(getString(R.string.dialog_edit_shopping_list_add_selection_new));
        listPopup.setAnchorView(button);
        listPopup.setAdapter(listAdapter);
        listPopup.setOnItemClickListener((parent, view, position, id) -> {
            onListPopupItemClick(parent, view, position, id);
        });
        // Dismissal clears the reference only after a delay.
        listPopup.setOnDismissListener(() -> {
            scheduleClearPopup();
        });
        listPopup.show();
    }

    /**
     * Opens the category editor with the category tree of the current list.
     */
    public void editCategories(View view)
    {
        // Request code 3; the tree is handed over statically and taken back in onActivityResult.
        ActivityEditCategories.setPendingCategory(rootCategory);
        startActivityForResult(new Intent(this, ActivityEditCategories.class), 3);
    }

    /**
     * Opens the editor of the suggested items.
     */
    public void editItems(View button)
    {
        Intent intent = new Intent(this, ActivityEditItems.class);

        ArrayList<ListItem> editList = currentList.resolveLocalItems(this);
        // Global suggestions are edited only for type 0; otherwise no editor opens without local
        // items.
        if (editList == null && currentList.getType() == 0) {
            editList = SettingsHelper.loadShoppingItems(getApplicationContext());
        }
        if (editList != null) {
            ActivityEditItems.setPendingItems(editList);

            // Item type 2 when there is only the root category, 1 when there are more.
            if (categoryAdapter.getCount() <= 1) {
                intent.putExtra("extraItemType", 2);
            } else {
                intent.putExtra("extraItemType", 1);
            }

            startActivityForResult(intent, 1);
        }
    }

    /**
     * Opens the units editor.
     */
    public void editUnits(View view)
    {
        startActivity(new Intent(this, ActivityEditUnits.class));
    }

    /**
     * Applies the results of the entry, category and item editors.
     *
     * @param requestCode
     *  The code of the returning intent.
     * @param resultCode
     *  The result of the returning intent, whether it succeeded.
     * @param intent
     *  The intent.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        if (resultCode == RESULT_OK) {
            // Code 2 comes from the entry editor.
            if (requestCode == 2) {
                SharedPreferences prefs = androidx.preference.PreferenceManager.getDefaultSharedPreferences(this);
                ListItem affectedItem = ActivityEntryAdd.takePendingEntry();
                if (affectedItem != null) {
                    if (!intent.getBooleanExtra("delete", false)) {
                        int index;
                        // Items with a list order are found by it; new items get the current size
                        // and count as missing.
                        if (affectedItem.getListOrder() != -1) {
                            index = findIndexByListOrder(affectedItem.getListOrder());
                        } else {
                            // For example, with 4 items a new entry first gets order 4.
                            affectedItem.setListOrder(items.size());
                            index = -1;
                        }
                        Log.d("info22", "" + index);

                        // A missing item is added and gets the new size as its order, so the new
                        // entry above ends with order 5.
                        if (index == -1) {
                            items.add(affectedItem);
                            affectedItem.setListOrder(items.size());
                        }

                        // Runs backwards, so each removal keeps the remaining indices valid.
                        for (int i = items.size() - 1; i >= 0; i--) {
                            ListItem entry = items.get(i);
                            // check for duplicates
                            if (entry.getListOrder() != affectedItem.getListOrder() && affectedItem.matchesItem(entry)) {
                                items.remove(i);
                            }
                        }

                        // Suggestions changed in the editor are saved into the current list.
                        ArrayList<ListItem> editList = ActivityEntryAdd.takePendingEntries();
                        if (editList != null) {
                            currentList.saveItems(this, editList);
                        }
                        // Another add opens only when the editor asks for it and auto-add is
                        // enabled, with the category preselected from the result.
                        if (intent.getBooleanExtra("addAnotherEntry", false) &&
                                prefs.getBoolean(getString(R.string.PREF_AUTO_ADD_NEW),
                                        getResources().getBoolean(R.bool.pref_auto_add_new_default))) {
                            startEntryAdd(intent.getStringExtra("categoryPreselectedName"),
                                    intent.getLongExtra("categoryPreselectedId", -1L));
                        }
                        // Categories are rebuilt without moving items.
                        rebuildCategories(false, currentList.getSelectedCategory(), false);
                        // Anchored on the edited item, so the list scrolls to it.
                        refreshItemList(affectedItem, currentList.getViewMode());
                        SettingsHelper.saveShoppingList(getApplicationContext(), currentList);
                        updateMultipleMenuItem();
                    } else {
                        synchronized (items) {
                            // the returned entry might not be the same instance, but one which matches
                            for (int i = 0; i < items.size(); i++) {
                                ListItem entry = items.get(i);
                                if (entry.matchesItem(affectedItem)) {
                                    affectedItem = entry;
                                    break;
                                }
                            }
                        }
                        // The row is removed through the adapter's swipe path; indexOfVisible
                        // gives its position.
                        int index = itemsAdapter.indexOfVisible(affectedItem);
                        // The swipe goes through the same path as a user swipe.
                        itemsAdapter.onItemSwiped(itemsRecycler.findViewHolderForAdapterPosition(index), index);
                    }
                }
            } else if (requestCode == 3) {
                CategoryNode node = ActivityEditCategories.takePendingCategory();
                if (node != null) {
                    rootCategory = node;
                    // Specific categories are stored in the list, shared ones globally.
                    if (currentList.isCategoriesSpecific()) {
                        currentList.setCategories(rootCategory);
                        SettingsHelper.saveShoppingList(getApplicationContext(), currentList);
                    } else {
                        SettingsHelper.writeCategories(getApplicationContext(), rootCategory);
                    }
                }
                // Reloading with relinkItems also relinks the items of other lists to the new
                // tree.
                reloadCurrentList(true, true);
            } else if (requestCode == 1) {
                ArrayList<ListItem> editList = ActivityEditItems.takePendingItems();
                if (editList != null) {
                    // Global suggestions are saved for type 0, local ones for type 1; type 2
                    // stores nothing.
                    if (currentList.getType() == 0) {
                        SettingsHelper.saveShoppingItems(getApplicationContext(), editList);
                    } else if (currentList.getType() == 1) {
                        currentList.saveItems(this, editList);
                        SettingsHelper.saveShoppingList(getApplicationContext(), currentList);
                    }
                    updateMultipleMenuItem();
                }
            } else {
                // Other request codes fall through to the base class.
                super.onActivityResult(requestCode, resultCode, intent);
            }
        } else {
            // Cancelled results are passed on unchanged.
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    protected void onApplyThemeResource(Resources.Theme theme, int resid, boolean first)
    {
        // Records whether the system is in night mode before the design is read.
        SettingsHelper.setPreferenceBoolean(getApplicationContext(), getString(R.string.PREF_NIGHT_MODE),
                (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                        == Configuration.UI_MODE_NIGHT_YES);
        String design = SettingsHelper.getDesign(this);
        // Dark when the design is dark, or when the design is the default and night mode is on.
        boolean darkMode = design.equals(SettingsHelper.darkDesign)
                || (design.equals(SettingsHelper.defaultDesign) && SettingsHelper.isNightMode(this));
        SettingsHelper.darkMode = darkMode;
        // The resid argument is replaced by the theme picked here.
        super.onApplyThemeResource(theme, darkMode ? R.style.AppDarkTheme : R.style.AppTheme, first);
    }

    /**
     * Closes the popup and open drawers before leaving.
     */
    @Override
    public void onBackPressed()
    {
        ListPopupWindow popup = listPopup;
        if (popup != null) {
            popup.dismiss();
        }
        // The settings drawer is closed first, then the lists drawer, and only then does back
        // leave.
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
        } else if (drawerLayout.isDrawerOpen(Gravity.END)) {
            drawerLayout.closeDrawer(Gravity.END);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // Recreated so the theme is picked again, for example after night mode changes.
        recreateWithTheme();
    }

    /**
     * Prepares the layout after creation.<br>
     * <br>
     * Initializes helper, adapter and views.<br>
     * <br>
     * Loads lists and items from preferences.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Runs before any list is loaded, so the lists read are already migrated.
        migratePreferences();

        // Activity result launchers have to be registered before the activity starts, hence here
        // in onCreate.
        importLauncher = registerForActivityResult(new androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult(),
                new androidx.activity.result.ActivityResultCallback<androidx.activity.result.ActivityResult>() {
            @Override
            public void onActivityResult(androidx.activity.result.ActivityResult result)
            {
                if (result.getResultCode() == RESULT_OK) {
                    Uri uri = result.getData().getData();
                    ContentResolver resolver = ValraVo.this.getContentResolver();

                    try {
                        // AutoCloseInputStream closes the file descriptor when the stream is
                        // closed.
                        SettingsHelper.importZipStream(ValraVo.this,
                                new ParcelFileDescriptor.AutoCloseInputStream(resolver.openFileDescriptor(uri, "r")));
                    } catch (IOException e) {
                        // A failed import only shows a toast.
                        Toast.makeText(ValraVo.this, R.string.toast_import_failed, Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
        longClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v)
            {
                boolean handled = false;

                // Long press on add opens the multiple dialog, on sort it starts manual sorting,
                // and on stop it ends it.
                switch (v.getId()) {
                    case R.id.action_new:
                    case R.id.activity_simple_shopping_list_floating_add:
                        handled = showMultipleAddDialog();
                        break;
                    case R.id.action_sort:
                        handled = toggleSortMode(false);
                        break;
                    case R.id.action_sort_stop:
                        handled = stopSortMode(false);
                        break;
                    default:
                        break;
                }
                return handled;
            }
        };
        quickAddPending = false;
        positionExtra = -1;
        sortingLists = false;
        // Intent extras can request a quick add, an item to open or a list to show.
        if (getIntent() != null) {
            if (getIntent().getBooleanExtra("extraQuickAdd", false)) {
                quickAddPending = true;
            }
            positionExtra = getIntent().getIntExtra("extraPositionShoppingItem", -1);
            String listId = getIntent().getStringExtra("extraIdShoppingList");

            // The default value of the widget target means "no list", and the list must exist.
            if (listId != null && !getString(R.string.pref_widget_quick_add_target_list_default).equals(listId)
                    && SettingsHelper.listExists(getApplicationContext(), listId)) {
                setCurrentList(SettingsHelper.loadShoppingList(getApplicationContext(), listId));
                if (currentList != null)
                    SettingsHelper.setCurrentListId(this, listId);
            }
        }

        //Load activity layout
        setContentView(R.layout.activity_simple_shopping_list);
        priceLabel = (TextView) findViewById(R.id.activity_simple_shopping_list_label_price);

        // Handler of the main thread, created before any code posts.
        handler = new Handler();

        //Load action bar and set navigation elements
        undoItems = new ArrayList<>();
        Toolbar toolbar = (Toolbar) findViewById(R.id.activity_simple_shopping_list_toolbar);
        setSupportActionBar(toolbar);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
        androidx.appcompat.app.ActionBarDrawerToggle drawerToggle = new androidx.appcompat.app.ActionBarDrawerToggle(
                this, drawerLayout, toolbar, R.string.action_settings, R.string.action_settings) {
            private float lastOffset = 0.0f;
            private float lastRightOffset = 0.0f;

            @Override
            public void onDrawerOpened(View drawerView)
            {
                // Only the settings drawer drives the toggle's icon.
                if (drawerView.getId() == R.id.activity_simple_shopping_list_drawer_left) {
                    super.onDrawerOpened(drawerView);
                }
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset)
            {
                if (drawerView.getId() == R.id.activity_simple_shopping_list_drawer_left) {
                    // At the start of opening the settings drawer, an open lists drawer closes.
                    if (slideOffset > lastOffset && lastOffset == 0.0f && drawerLayout.isDrawerOpen(Gravity.END))
                        drawerLayout.closeDrawer(Gravity.END);
                    lastOffset = slideOffset;
                    super.onDrawerSlide(drawerView, slideOffset);
                } else {
                    lastRightOffset = slideOffset;
                }
                // The floating button shrinks as a drawer opens: at offset 0.25 it has scale 0.75,
                // and when fully open it is hidden.
                if (floatingAddEnabled && !sortingActive) {
                    float maxOffset = Math.max(lastOffset, lastRightOffset);
                    // The larger of both drawer offsets drives the scale.
                    floatingAddButton.setScaleX(Math.abs(maxOffset - 1f));
                    floatingAddButton.setScaleY(Math.abs(maxOffset - 1f));
                    if (maxOffset == 1f) {
                        floatingAddButton.setVisibility(View.GONE);
                    } else {
                        floatingAddButton.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void onDrawerClosed(View drawerView)
            {
                if (drawerView.getId() == R.id.activity_simple_shopping_list_drawer_left) {
                    super.onDrawerClosed(drawerView);
                }
            }
        };
        drawerLayout.addDrawerListener(drawerToggle);
        androidx.appcompat.app.ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            // The home button acts, but the home icon is not shown.
            supportActionBar.setHomeButtonEnabled(true);
            supportActionBar.setDisplayShowHomeEnabled(false);
        }
        drawerToggle.syncState();

        // Without a list from the intent, the stored current list is used.
        if (currentList == null) {
            setCurrentList(SettingsHelper.getCurrentShoppingList(getApplicationContext()));
        }
        // Lists of type 2 hide the suggestion editor button.
        if (currentList.getType() == 2) {
            findViewById(R.id.activity_simple_shopping_list_item_edit).setVisibility(View.GONE);
        } else {
            findViewById(R.id.activity_simple_shopping_list_item_edit).setVisibility(View.VISIBLE);
        }
        // The title starts hidden; rebuildCategories shows it when only the root category exists.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setTitle(currentList.toString());
        // is default category tree
        rootCategory = currentList.resolveCategories(getApplicationContext());
        // The root is labelled with the list name.
        rootCategory.setLabel(currentList.toString());
        SettingsHelper.setCategoryTree(rootCategory);

        // Prices appear on the right only when prices are shown and placed right.
        boolean priceRight = SettingsHelper.isShowPriceInList(this) && SettingsHelper.isShowPriceInListRight(this);

        // Create list adapter for shopping lists
        listsAdapter = new ItemListAdapter<>(getApplicationContext(), R.layout.row_lists, null,
                null, null, R.id.row_lists_undo, R.id.row_lists_sort, 0, new int[]{R.id.row_lists_label});
        // Deletions wait twice the normal delay.
        listsAdapter.setDeleteDelayFactor(2f);
        listsAdapter.setMinItemCount(1);
        listsAdapter.setListener(new ItemListAdapter.ItemListener<SettingRow>() {
            @Override
            public void onHoldViewTouched(RecyclerView.ViewHolder viewHolder)
            {
                listsTouchHelper.startDrag(viewHolder);
            }

            @Override
            public void onItemTapped(SettingRow object, int pos)
            {
                // A tap switches only to another list and not while the popup reference is set.
                if (!object.getListId().equals(currentList.getListId()) && listPopup == null) {
                    switchToListAt(object, pos);
                }
            }

            @Override
            public void onItemRemoved(SettingRow object, int pos)
            {
                // A removed row deletes its list.
                deleteList(object, pos);
            }

            @Override
            public void onItemDismissedAt(SettingRow object, int pos)
            {
                // Swiping a list row to the side opens its edit dialog.
                showEditListDialog(object, pos);
            }

            @Override
            public void onItemLongPressed(SettingRow object, int pos)
            {
                showEditListDialog(object, pos);
            }

            @Override
            public void onSelectionChanged(int pos)
            {
            }

            @Override
            public void onBadgeClicked(SettingRow obj)
            {
            }
        });

        // May replace currentList with the loaded object of the selected row.
        reloadShoppingLists();

        drawerRecycler = (RecyclerView) findViewById(R.id.drawerList);
        drawerRecycler.setAdapter(listsAdapter);
        drawerRecycler.setLayoutManager(new LinearLayoutManager(this));
        listsSwipeHelper = new SwipeDragCallback(getApplicationContext(), listsAdapter);
        // Swipe is on; drag is enabled only while the lists are being sorted.
        listsSwipeHelper.setSwipeEnabled(true);
        listsSwipeHelper.configureForLists();
        listsAdapter.setSwipeCallback(listsSwipeHelper);
        listsTouchHelper = new ItemTouchHelper(listsSwipeHelper);
        listsTouchHelper.attachToRecyclerView(drawerRecycler);
        selectedCategory = rootCategory;

        // Prepare preferences
        SharedPreferences prefs = androidx.preference.PreferenceManager.getDefaultSharedPreferences(this);

        categories = new ArrayList<>(0);
        categoryAdapter = new ArrayAdapter<CategoryNode>(this, android.R.layout.simple_list_item_1) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent)
            {
                // The drop-down views are recycled.
                if (convertView == null) {
                    convertView = ValraVo.this.getLayoutInflater().inflate(
                            android.R.layout.simple_list_item_1, parent, false);
                }
                ArrayList<TextView> holder = new ArrayList<>(1);
                holder.add((TextView) convertView);
                CategoryNode node = getItem(position);
                if (node != null) {
                    // The node styles its row itself for the dark or light mode.
                    node.updateView(SettingsHelper.darkMode, 1, null, holder);
                }

                return convertView;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
                return super.getView(position, convertView, parent);
            }
        };
        categorySpinner = (Spinner) findViewById(R.id.activity_simple_shopping_list_toolbar_selection_category);
        categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                // The choice is saved immediately with the list.
                selectedCategory = categoryAdapter.getItem(position);
                currentList.setSelectedCategory(selectedCategory.getData());
                SettingsHelper.saveShoppingList(getApplicationContext(), currentList);
                // Category lists keep mode 2; others refresh in mode 0, the default order.
                refreshItemList(null, currentList.getViewMode() != 2 ? 0 : 2);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {
            }
        });

        itemsAdapter = new ItemListAdapter<>(getApplicationContext(),
                priceRight ? R.layout.row_items_price_right : R.layout.row_items,
                null, R.string.PREF_FONT_BIG_ENABLED, R.id.row_item_color, R.id.row_item_undo,
                R.id.row_item_sort, 0,
                new int[]{R.id.row_item_label, R.id.row_item_price, R.id.row_item_note});
        itemsAdapter.setListener(new ItemListAdapter.ItemActionListener<ListItem>() {
            private void incrementItem(ListItem object)
            {
                object.setQuantity(object.getQuantity() + 1);
                // With isAmountOptional() set, the step from 0 to 1 leaves the totals unchanged. Every
                // other step adds one unit: the effective price plus the deposit.
                if (object.getQuantity() != 1 || !currentList.isAmountOptional()) {
                    totalPrice += object.getEffectivePrice();
                    totalPrice += object.getDeposit();
                    if (object.isChecked()) {
                        pickedPrice += object.getEffectivePrice();
                        pickedPrice += object.getDeposit();
                    }
                }
                SettingsHelper.saveShoppingList(getApplicationContext(), currentList);
                // syncSuggestionQuantity copies the new quantity into the first matching shared suggestion
                // and refreshes the labels.
                syncSuggestionQuantity(object);
            }

            private void updateAfterCheck(ListItem object)
            {
                if (object != null) {
                    // The pick changes only the picked total, by the item's total price.
                    float price = object.getTotalPrice(currentList.isAmountOptional());
                    if (object.isChecked()) {
                        pickedPrice += price;
                    } else {
                        pickedPrice -= price;
                    }

                    updateTotals();

                    // Shelf (5000) and category (2) lists place a newly picked item near other
                    // picked ones.
                    boolean sortShelf = currentList.getViewMode() == 5000;
                    // Only items without a position are moved.
                    if (object.isChecked() && object.getDisplayPosition() == Integer.MAX_VALUE &&
                            (sortShelf || currentList.getViewMode() == 2)) {// move near other products
                        // Refreshes first, so the neighbour scan sees the current order.
                        refreshItemList(null, currentList.getViewMode());

                        int minPrevious = 0;
                        int minNext = Integer.MAX_VALUE;
                        ListItem last = null;

                        // The scan counts same-category rows, or all rows in shelf mode.
                        int count = 0;
                        for (int i = 0; i < itemsAdapter.getItemCount(); i++) {
                            ListItem other = itemsAdapter.getItem(i);
                            if (sortShelf || object.getEffectiveCategory().equals(other.getEffectiveCategory())) {
                                count++;
                                int position = other.getDisplayPosition();
                                // At the item itself, minPrevious takes the position of the last
                                // picked row before it.
                                if (object.equals(other)) {
                                    if (last != null) {
                                        minPrevious = last.getDisplayPosition();
                                    }
                                } else if (other.isChecked()) {
                                    last = itemsAdapter.getItem(i);
                                } else {
                                    minNext = Math.min(minNext, position);
                                }
                            }
                        }
                        // At least five rows are needed. Without neighbours the position is 1000;
                        // with only a previous one, 1000 more than it; otherwise the midpoint.
                        if (count >= 5) {
                            // For example, previous 3000 with no next gives (3000 + 5000) / 2 =
                            // 4000.
                            if (minPrevious == 0 && minNext == Integer.MAX_VALUE) {
                                minNext = 1000 * 2;
                            } else if (minNext == Integer.MAX_VALUE) {
                                minNext = minPrevious + 1000 * 2;
                            }
                            // Previous 3000 and next 4000 give 3500.
                            object.setPositionForOverride((minPrevious + minNext) / 2);
                            // The position is copied into the first matching local suggestion.
                            ArrayList<ListItem> editList = currentList.resolveLocalItems(ValraVo.this);
                            if (editList != null) {
                                for (int i = 0; i < editList.size(); i++) {
                                    if (object.matchesItem(editList.get(i))) {
                                        editList.get(i).setPositionForOverride(object.getDisplayPosition());
                                        break;
                                    }
                                }
                                currentList.saveItems(ValraVo.this, editList);
                            }
                            // Local-suggestion lists are also saved as a whole.
                            if (currentList.getType() == 1) {
                                SettingsHelper.saveShoppingList(ValraVo.this, currentList);
                            }
                            refreshItemList(null, currentList.getViewMode());
                        }
                    } else {
                        // Without a move, the rows are sorted again by the stable order.
                        itemsAdapter.sortItems(EntrySorter.getSorter(getApplicationContext()).stableOrder);
                    }

                    updatePickedMenu();
                }
            }

            private void toggleAndUpdate(ListItem object)
            {
                if (object != null) {
                    object.toggleChecked();
                    updateAfterCheck(object);
                }
            }

            @Override
            public void onHoldViewTouched(RecyclerView.ViewHolder viewHolder)
            {
                startItemDragEntry(viewHolder);
            }

            @Override
            public void onSelectionChanged(int itemPosition)
            {
                // Only during manual sorting in shelf or category mode does a drop give the row a
                // new position.
                if (sortingActive && (currentList.getViewMode() == 5000 || currentList.getViewMode() == 2)) {
                    ListItem item = itemsAdapter.getItem(itemPosition);
                    if (item != null) {
                        // minPrevious is the highest position above the row, last the position of
                        // the row just above it (0 if that row is in another category).
                        int minPrevious = 0;
                        int last = 0;
                        NodeData data = item.getEffectiveCategory();

                        // Only rows of the same effective category count.
                        for (int i = 0; i < itemPosition; i++) {
                            ListItem other = itemsAdapter.getItem(i);
                            if (other.getEffectiveCategory().equals(data)) {
                                int position = other.getDisplayPosition();
                                if (position != Integer.MAX_VALUE) {
                                    minPrevious = Math.max(minPrevious, position);
                                }
                                // The row just above decides whether earlier rows need numbers.
                                if (i == itemPosition - 1) {
                                    last = position;
                                }
                            }
                        }
                        // minNext is the lowest position below the row.
                        int minNext = Integer.MAX_VALUE;
                        for (int i = itemPosition + 1; i < itemsAdapter.getItemCount(); i++) {
                            ListItem other = itemsAdapter.getItem(i);
                            if (other.getEffectiveCategory().equals(data)) {
                                int position = other.getDisplayPosition();
                                if (position != Integer.MAX_VALUE) {
                                    minNext = Math.min(minNext, position);
                                }
                            }
                        }
                        // Midpoint: with 1000 above and 2000 below it gives 1500. Without a row
                        // below it gives minPrevious + 1000 + itemPosition.
                        int newPos = ((minNext == Integer.MAX_VALUE ? minPrevious + 1000 * 2 + itemPosition * 2
                                : minNext) + minPrevious) / 2;
                        // A midpoint equal to the row above is raised by one, for example 1000 and
                        // 1001 give 1000, then 1001.
                        if (newPos == minPrevious) newPos++;
                        if (newPos != -1) {
                            itemsAdapter.getItem(itemPosition).setPositionForOverride(newPos);
                            ArrayList<ListItem> editList = currentList.resolveLocalItems(ValraVo.this);
                            if (editList != null) {
                                // If the row just above has no position, earlier unpositioned rows
                                // are numbered downwards from newPos, for example 1499, 1498.
                                if (last == Integer.MAX_VALUE) {
                                    int numberPos = newPos;
                                    // Each earlier row, whatever its category, copies its position
                                    // into its suggestion.
                                    for (int i = itemPosition - 1; i >= 0; i--) {
                                        ListItem listItem = itemsAdapter.getItem(i);
                                        if (itemsAdapter.getItem(i).getDisplayPosition() == Integer.MAX_VALUE) {
                                            numberPos--;
                                            itemsAdapter.getItem(i).setPositionForOverride(numberPos);
                                        }
                                        for (int k = 0; k < editList.size(); k++) {
                                            ListItem eli = editList.get(k);
                                            if (listItem.matchesItem(eli)) {
                                                eli.setShelfPosition(listItem.getEffectiveCategory(), listItem.getDisplayPosition());
                                                break;
                                            }
                                        }
                                    }
                                }
                                // Rows below are pushed up by one each while their position is not
                                // above newPos; the first higher one stops the loop.
                                for (int i = itemPosition; i < itemsAdapter.getItemCount(); i++) {
                                    ListItem listItem = itemsAdapter.getItem(i);
                                    int position = itemsAdapter.getItem(i).getDisplayPosition();
                                    // The row itself keeps newPos; only the rows below it are
                                    // moved.
                                    if (i > itemPosition) {
                                        if (position > newPos) {
                                            break;
                                        }
                                        itemsAdapter.getItem(i).setPositionForOverride(++newPos);
                                    }
                                    for (int k = 0; k < editList.size(); k++) {
                                        ListItem eli = editList.get(k);
                                        if (listItem.matchesItem(eli)) {
                                            eli.setShelfPosition(listItem.getEffectiveCategory(), listItem.getDisplayPosition());
                                            break;
                                        }
                                    }
                                }
                                // Suggestions are saved once after all changes.
                                currentList.saveItems(ValraVo.this, editList);
                            }
                            if (currentList.getType() == 1) {
                                SettingsHelper.saveShoppingList(ValraVo.this, currentList);
                            }
                        }
                    }
                }
            }

            @Override
            public void onItemTapped(ListItem object, int pos)
            {
                // With double-tap pick on, a single tap does nothing.
                if (!doubleClickPick) toggleAndUpdate(object);
            }

            @Override
            public synchronized void onItemRemoved(ListItem object, int pos)
            {
                if (object != null) {
                    // Prices drop only when the item was really in the list.
                    if (items.remove(object)) {
                        totalPrice -= object.getTotalPrice(currentList.isAmountOptional());
                        if (object.isChecked()) {
                            pickedPrice -= object.getTotalPrice(currentList.isAmountOptional());
                        }
                    }

                    // Undo holds only this item.
                    undoItems.clear();
                    undoItems.add(object);
                    rebuildCategories(false, currentList.getSelectedCategory(), false);
                    // List orders from index pos on drop by one.
                    for (int i = pos; i < items.size(); i++) {
                        ListItem entry = items.get(i);
                        entry.setListOrder(entry.getListOrder() - 1);
                    }
                    setMenuItemActive(undoMenuItem, !undoItems.isEmpty());

                    updateTotals();

                    updateMultipleMenuItem();
                    updateSortMenuVisibility();
                    updatePickedMenu();

                    SettingsHelper.saveShoppingList(getApplicationContext(), currentList);
                }
            }

            @Override
            public boolean onItemDoubleTapped(ListItem object, int pos)
            {
                // Double tap raises the quantity of an unpicked item when pick-by-double-tap is
                // off; otherwise it toggles the pick.
                if (object != null) {
                    if (!doubleClickPick && !object.isChecked()) {
                        incrementItem(object);
                        return true;
                    }
                    // Returns false after toggling.
                    toggleAndUpdate(object);
                }
                return false;
            }

            @Override
            public void onItemDismissedAt(ListItem object, int pos)
            {
                // Swiping a row to the side opens it in the entry editor.
                ActivityEntryAdd.setPendingEntry(object);
                startActivityForResult(new Intent(ValraVo.this, ActivityEntryAdd.class), 2);
            }

            @Override
            public boolean onSecondFingerLeft(ListItem object, int pos)
            {
                if (object != null) {
                    // The lower limit is 0 when isAmountOptional() is set and 1 otherwise. At the limit
                    // the quantity stays, but the list is still saved.
                    if ((currentList.isAmountOptional() && object.getQuantity() >= 1) || object.getQuantity() > 1) {
                        object.setQuantity(object.getQuantity() - 1);
                        // This mirrors incrementItem: with isAmountOptional() set, the step from 1 to 0
                        // leaves the totals unchanged.
                        if (object.getQuantity() != 0 || !currentList.isAmountOptional()) {
                            totalPrice -= object.getEffectivePrice();
                            totalPrice -= object.getDeposit();
                            if (object.isChecked()) {
                                pickedPrice -= object.getEffectivePrice();
                                pickedPrice -= object.getDeposit();
                            }
                        }
                    }
                    // Saved even when the quantity did not change.
                    SettingsHelper.saveShoppingList(getApplicationContext(), currentList);
                    syncSuggestionQuantity(object);
                }
                return true;
            }

            @Override
            public void onItemLongPressed(ListItem object, int pos)
            {
                if (object != null) {
                    ActivityEntryAdd.setPendingEntry(object);
                    startActivityForResult(new Intent(ValraVo.this, ActivityEntryAdd.class), 2);
                }
            }

            @Override
            public boolean onSecondFingerRight(ListItem object, int pos)
            {
                if (object != null) {
                    incrementItem(object);
                }
                return true;
            }

            @Override
            public void onBadgeClicked(ListItem obj)
            {
            }
        });
        // Categories are built before the spinner gets its adapter; the selection is posted.
        refreshItems(false);
        categorySpinner.setAdapter(categoryAdapter);
        itemsRecycler = (RecyclerView) findViewById(R.id.activity_simple_shopping_list);
        itemsRecycler.addItemDecoration(new LineDividerDecoration(getApplicationContext()));
        itemsRecycler.setAdapter(itemsAdapter);
        itemsRecycler.setLayoutManager(new LinearLayoutManager(this));
        // Called directly on the adapter after setting it on the RecyclerView.
        itemsAdapter.onAttachedToRecyclerView(itemsRecycler);
        itemsSwipeHelper = new SwipeDragCallback(getApplicationContext(), itemsAdapter);
        // Swipe delete follows the preference.
        itemsSwipeHelper.setSwipeEnabled(SettingsHelper.isSwipeListDeleteEnabled(getApplicationContext(), prefs));
        itemsAdapter.setSwipeCallback(itemsSwipeHelper);
        itemsTouchHelper = new ItemTouchHelper(itemsSwipeHelper);
        itemsTouchHelper.attachToRecyclerView(itemsRecycler);

        // First fill of the list.
        refreshItemsAnchored(null);

        //Show help, when first starting, or the update info, when updated
        if (!prefs.getBoolean(getString(R.string.PREF_HELP_SHOWN),
                getResources().getBoolean(R.bool.pref_help_shown_default))) {
            showHelpDialog(R.string.help_short_title, R.string.help_short);
        } else if (!prefs.getBoolean(getString(R.string.PREF_UPDATE_INFO_SHOWN),
                getResources().getBoolean(R.bool.pref_update_info_shown_default))) {
            showHelpDialog(null, R.string.help_update);
        }
        CompatUtils.setSpinnerDropDownWidth(categorySpinner, getResources().getDisplayMetrics().widthPixels - 20);

        // Prepare floating add button
        floatingAddButton = (FloatingActionButton) findViewById(R.id.activity_simple_shopping_list_floating_add);
        // Long press on the floating button opens the multiple dialog.
        floatingAddButton.setOnLongClickListener(longClickListener);
        // Runs after the button exists, since it sets its visibility.
        loadPreferences();

        drawerListener = new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerClosed(View drawerView)
            {
                // Closing the lists drawer ends list sorting and saves the order.
                if (drawerView.getId() == R.id.activity_simple_shopping_list_drawer_right) {
                    stopSortingShoppingLists(null);
                }
            }

            @Override
            public void onDrawerStateChanged(int newState)
            {
            }

            @Override
            public void onDrawerOpened(View drawerView)
            {
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset)
            {
            }
        };
        View list = drawerLayout.findViewById(R.id.drawerList);
        // The drawer list background follows dark mode.
        if (SettingsHelper.darkMode) {
            list.setBackgroundColor(androidx.core.content.ContextCompat.getColor(this, R.color.background_item_dark));
        } else {
            list.setBackgroundColor(androidx.core.content.ContextCompat.getColor(this, R.color.background_item));
        }

        // Long press on the sort button shows its label in a toast.
        DialogUtils.setupLongClickToast(this, findViewById(R.id.activity_simple_shopping_list_drawer_sort_button));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.simple_shopping_list, menu);
        this.menu = menu;
        updateEditListsMenu(menu);
        // The toolbar add entry hides when the floating button is enabled.
        this.menu.findItem(R.id.action_new).setVisible(!floatingAddEnabled);
        undoMenuItem = this.menu.findItem(R.id.action_remove_undo);
        setMenuItemActive(undoMenuItem, false);
        multipleMenuItem = this.menu.findItem(R.id.action_new_multiple);
        sortMenuItem = this.menu.findItem(R.id.action_sort);
        // The shelf sort entry is always hidden.
        sortMenuItem.getSubMenu().findItem(R.id.action_sort_shelf).setVisible(false);
        pickedMenuItem = this.menu.findItem(R.id.action_items_picked);
        shareMenuItem = this.menu.findItem(R.id.action_share);

        // Menu states are set after the references are stored.
        updateMultipleMenuItem();
        updateSortMenuVisibility();
        updatePickedMenu();
        updateSortMenuTitle();
        updateShareMenu();
        updateNewItemMenu();

        return true;
    }

    @Override
    protected void onDestroy()
    {
        // The published tree is cleared.
        SettingsHelper.setCategoryTree(null);
        // Sorting stops through the shortcut, without tips.
        if (sortingActive) stopSortMode(true);
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        if (intent != null) {
            if (intent.getBooleanExtra("extraQuickAdd", false)) {
                quickAddPending = true;
            }
            // Replaces any earlier item number.
            positionExtra = intent.getIntExtra("extraPositionShoppingItem", -1);
        } else {
            quickAddPending = false;
            positionExtra = -1;
        }

        if (intent != null) {
            String listId = intent.getStringExtra("extraIdShoppingList");
            // Reloads the lists without saving the current one.
            resetShoppingLists(false, false);
            if (listId != null && !getString(R.string.pref_widget_quick_add_target_list_default).equals(listId)) {
                for (int i = 0; i < listsAdapter.getItemCount(); i++) {
                    if (listsAdapter.getItem(i).getListId().equals(listId)) {
                        // Switches by id, again without saving.
                        applyShoppingList(listsAdapter.getItem(i), i, false);
                        break;
                    }
                }
            }
        }
        // Passed on after handling.
        super.onNewIntent(intent);
    }

    /**
     * Handles item selection of the action bar. It checks, which item was pressed
     * and starts the related action.
     *
     * @param menuItem
     *  The selected menu item.
     * @return
     *  Indicates, whether the called function returned successfully.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        // Each entry maps to one action; the show-tip entries force their tip.
        switch (menuItem.getItemId()) {
            case R.id.action_new:
                return openAddEntryOrTip();
            case R.id.action_new_multiple:
                return showMultipleAddDialog();
            case R.id.action_sort_alphabetically:
                return sortAndNotifyMode(1);
            case R.id.action_about:
                return showAboutDialog();
            case R.id.action_backup_export:
                SettingsHelper.exportBackup(getApplicationContext());
                return true;
            case R.id.action_backup_import:
                return importBackup();
            case R.id.action_edit_lists:
                // Both the edit-lists entry and the show-lists entry toggle the lists drawer.
                return toggleListsDrawer();
            case R.id.action_export_calendar:
                return shareOrExportItems(true);
            case R.id.action_help:
                return showHelpDialog(R.string.action_help, R.string.help);
            case R.id.action_help_short:
                return showHelpDialog(R.string.help_short_title, R.string.help_short);
            case R.id.action_items_picked_remove:
                return removeItems(true);
            case R.id.action_items_picked_unpick:
                return unpickAllItems();
            case R.id.action_privacy_terms:
                return showPrivacyDialog();
            case R.id.action_rate:
                return showRatingDialog(0);
            case R.id.action_remove_all:
                return removeItems(false);
            case R.id.action_remove_undo:
                return undoRemoveItems();
            case R.id.action_reset_deposit:
                // Returns what clearDeposits returns.
                return SettingsHelper.clearDeposits(getApplicationContext());
            case R.id.action_settings:
                return toggleSettingsDrawer();
            case R.id.action_share:
                return shareOrExportItems(false);
            case R.id.action_show_shopping_lists:
                return toggleListsDrawer();
            case R.id.action_show_tip_add_multiple:
                return showTipIfNeeded(R.string.dialog_tip_message_multiple, true);
            case R.id.action_show_tip_decrease:
                return showTipIfNeeded(R.string.dialog_tip_message_decrease, true);
            case R.id.action_show_tip_delete:
                return showTipIfNeeded(R.string.dialog_tip_message_delete, true);
            case R.id.action_show_tip_edit:
                return showTipIfNeeded(R.string.dialog_tip_message_edit, true);
            case R.id.action_show_tip_export:
                return showTipIfNeeded(R.string.dialog_tip_message_export, true);
            case R.id.action_show_tip_increase:
                return showTipIfNeeded(R.string.dialog_tip_message_increase, true);
            case R.id.action_show_tip_price_bar:
                return showTipIfNeeded(R.string.dialog_tip_message_price_bar, true);
            case R.id.action_show_tip_sort:
                return showTipIfNeeded(R.string.dialog_tip_message_sort_drag, true);
            case R.id.action_show_tip_start_sort_quick:
                return showTipIfNeeded(R.string.dialog_tip_message_sort_start, true);
            case R.id.action_show_tip_widget:
                return showTipIfNeeded(R.string.dialog_tip_message_widget, true);
            case R.id.action_sort_category:
                return sortAndNotifyMode(2);
            case R.id.action_sort_manually:
                return toggleSortMode(false);
            case R.id.action_sort_shelf:
                return sortAndNotifyMode(5000);
            case R.id.action_sort_stop:
                return stopSortMode(false);
            case R.id.action_suggest:
                return suggestApp();
            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    @Override
    protected void onPause()
    {
        // Manual sorting stops with tips when leaving.
        if (sortingActive) {
            stopSortMode(false);
        }
        // List sorting stops and the order is saved.
        if (sortingLists) {
            stopSortingShoppingLists(null);
        }
        // Deletions still waiting are carried out, so they are not lost.
        listsAdapter.runPendingDeletes();
        itemsAdapter.runPendingDeletes();
        ListPopupWindow popup = listPopup;
        if (popup != null) {
            popup.dismiss();
        }
        // The current list is saved.
        SettingsHelper.saveShoppingList(getApplicationContext(), currentList);

        // The widgets are updated.
        DialogUtils.updateWidgets(getApplicationContext(), null, 2);
        DialogUtils.updateWidgetsForList(this, null, false);

        super.onPause();
    }

    @Override
    protected void onResume()
    {
        // The floating button shows only when no drawer is visible.
        if (floatingAddEnabled) {
            if (!drawerLayout.isDrawerVisible(Gravity.START) && !drawerLayout.isDrawerVisible(Gravity.END)) {
                floatingAddButton.setVisibility(View.VISIBLE);
            } else {
                floatingAddButton.setVisibility(View.GONE);
            }
        }
        // The navigation button is found once the toolbar exists.
        ensureNavigationButton();
        SettingsHelper.revokeExportPermission(this);
        // The list is refreshed in its view mode.
        refreshItemList(null, currentList.getViewMode());

        super.onResume();

        // A pending quick add opens the editor and skips the hints.
        if (quickAddPending) {
            quickAddPending = false;
            openAddEntryOrTip();
        } else {
            if (positionExtra != -1) {
                for (ListItem item: items) {
                    // Category lists compare the list order, others the sort index.
                    if ((currentList.getViewMode() == 2 ? item.getListOrder() : item.getSortIndex()) == positionExtra) {
                        // Editing starts after 100 ms.
                        handler.postDelayed(() -> editItemEntry(item), 100);
                        break;
                    }
                }
                // The item number is used once.
                positionExtra = -1;
                return;
            }
            // When more than 5 items are all picked, the "picked all" hint comes first. The rating
            // prompt follows only when that hint is suppressed, since showDontAskHint returns true
            // then.
            if (items.size() > 5) {
                // Set to false as soon as one unpicked item exists.
                boolean allPicked = true;
                for (ListItem entry : items) {
                    if (!entry.isChecked()) {
                        allPicked = false;
                    }
                }
                if (!allPicked || showDontAskHint(4, null, R.string.dialog_dont_ask_again_picked_all)) {
                    maybeShowRatingPrompt();
                }
            } else {
                maybeShowRatingPrompt();
            }
        }
    }

    public void selectDesign(View view)
    {
        final CharSequence designs[] = new CharSequence[] {getString(R.string.design_light), getString(R.string.design_dark), getString(R.string.design_system)};
        String selectedDesign = SettingsHelper.getDesign(this);
        // 0 is light, 1 dark, 2 system.
        int selected;
        if (selectedDesign.equals(SettingsHelper.lightDesign)) selected = 0;
        else if (selectedDesign.equals(SettingsHelper.darkDesign)) selected = 1;
        else selected = 2;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setSingleChoiceItems(designs, selected, (DialogInterface di, int which) -> {
            di.dismiss();
            // Any other choice keeps the default design.
            String newDesign = SettingsHelper.defaultDesign;
            switch (which) {
            case 0:
                newDesign = SettingsHelper.lightDesign;
                break;
            case 1:
                newDesign = SettingsHelper.darkDesign;
                break;
            default:
                break;
            }
            SettingsHelper.setDesign(getApplicationContext(), newDesign);
            updateDesignLabel();
            // Recreated so the new design applies.
            recreateWithTheme();
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.show();
    }

    public void startSortingShoppingLists(View view)
    {
        // Closing the drawer now ends the sorting.
        drawerLayout.addDrawerListener(drawerListener);
        sortingLists = true;
        findViewById(R.id.activity_simple_shopping_list_drawer_disable_button).setVisibility(View.GONE);
        findViewById(R.id.activity_simple_shopping_list_drawer_sort_button).setVisibility(View.GONE);
        findViewById(R.id.activity_simple_shopping_list_drawer_sort_stop_button).setVisibility(View.VISIBLE);
        // Hold handles are on and taps off while sorting.
        listsAdapter.setHoldEnabled(true);
        listsAdapter.setClickEnabled(false);
        listsSwipeHelper.setDragEnabled(true);
        listsSwipeHelper.setSortingMode(true);
        listsAdapter.notifyDataSetChanged();
    }

    public void stopSortingShoppingLists(View view)
    {
        // The drawer listener is removed.
        drawerLayout.removeDrawerListener(drawerListener);
        sortingLists = false;
        findViewById(R.id.activity_simple_shopping_list_drawer_disable_button).setVisibility(View.VISIBLE);
        findViewById(R.id.activity_simple_shopping_list_drawer_sort_button).setVisibility(View.VISIBLE);
        findViewById(R.id.activity_simple_shopping_list_drawer_sort_stop_button).setVisibility(View.GONE);
        listsAdapter.setHoldEnabled(false);
        listsAdapter.setClickEnabled(true);
        listsSwipeHelper.setDragEnabled(false);
        listsSwipeHelper.setSortingMode(false);
        listsAdapter.notifyDataSetChanged();

        // Builds "a;b;c" from the row ids.
        StringBuilder order = new StringBuilder();
        for (int i = 0; i < listsAdapter.getItemCount(); i++) {
            order.append(listsAdapter.getItem(i).getListId());
            order.append(";");
            // The current list's row is selected again.
            if (listsAdapter.getItem(i).matchesList(currentList)) {
                listsAdapter.setSelectedPosition(i);
            }
        }
        // Removes the trailing ';'.
        if (order.length() > 0) {
            order.deleteCharAt(order.length() - 1);
        }
        // Stores the new order.
        SettingsHelper.setShoppingListsOrder(this, order.toString());
    }

    public void toggleAcceptParentCategories(View view)
    {
        // Reads the switch, which the click has already flipped.
        currentList.setAcceptParentCategories(((SwitchCompat) findViewById(R.id.activity_simple_shopping_list_toggle_accept_parent_categories)).isChecked());
        SettingsHelper.saveShoppingList(getApplicationContext(), currentList);
        refreshItemsAnchored(null);
    }

    public void toggleAutoAddNew(View view)
    {
        SettingsHelper.toggleBooleanPreference(getApplicationContext(), R.string.PREF_AUTO_ADD_NEW);
    }

    public void toggleBigFont(View view)
    {
        SettingsHelper.toggleBooleanPreference(getApplicationContext(), R.string.PREF_FONT_BIG_ENABLED);
        refreshItemsAnchored(null);
    }

    public void toggleDoubleClickIncrement(View view)
    {
        // Turning increment on turns pick off.
        boolean value = SettingsHelper.toggleBooleanPreference(
                getApplicationContext(), R.string.PREF_INCREMENT_DOUBLE_CLICK_ENABLED);
        // The other switch is unticked in the view too.
        if (value) {
            SettingsHelper.setPreferenceBoolean(getApplicationContext(), getString(R.string.PREF_PICK_DOUBLE_CLICK_ENABLED), false);
            doubleClickPick = false;

            SwitchCompat checkBox = (SwitchCompat) findViewById(R.id.activity_simple_shopping_list_toggle_double_click_pick);
            checkBox.setChecked(false);
        }
        itemsAdapter.setDoubleTapEnabled(value || doubleClickPick);
    }

    public void toggleDoubleClickPick(View view)
    {
        // Turning pick on turns increment off.
        doubleClickPick = SettingsHelper.toggleBooleanPreference(getApplicationContext(), R.string.PREF_PICK_DOUBLE_CLICK_ENABLED);
        itemsAdapter.setDoubleTapEnabled(SettingsHelper.isIncrementDoubleClickEnabled(getApplicationContext()) || doubleClickPick);
        if (doubleClickPick) {
            SettingsHelper.setPreferenceBoolean(getApplicationContext(), getString(R.string.PREF_INCREMENT_DOUBLE_CLICK_ENABLED), false);
            SwitchCompat checkBox = (SwitchCompat) findViewById(R.id.activity_simple_shopping_list_toggle_double_click_increment);
            checkBox.setChecked(false);
        }
    }

    public void toggleFloatingAdd(View view)
    {
        // The floating button follows the new state.
        floatingAddEnabled = SettingsHelper.toggleBooleanPreference(getApplicationContext(), R.string.PREF_SHOPPING_LIST_FLOATING_ADD_BUTTON);
        floatingAddButton.setVisibility(floatingAddEnabled ? View.VISIBLE : View.GONE);
        updateNewItemMenu();
    }

    public void toggleIgnoreShelfPosition(View view)
    {
        SettingsHelper.toggleBooleanPreference(getApplicationContext(), R.string.PREF_IGNORE_SHELF_POSITION_FOR_AUTO_SORT);
        refreshItemList(null, currentList.getViewMode());
    }

    public void toggleItemsPickedAtEnd(View view)
    {
        pickedItemsAtEnd = SettingsHelper.toggleBooleanPreference(getApplicationContext(), R.string.PREF_ITEMS_PICKED_AT_END);
        refreshItemList(null, currentList.getViewMode());
    }

    public void toggleKeepScreenActive(View view)
    {
        if (SettingsHelper.toggleBooleanPreference(getApplicationContext(), R.string.PREF_SCREEN_KEEP_ON)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    public void toggleMultipleButtonInToolbar(View view)
    {
        SettingsHelper.toggleBooleanPreference(getApplicationContext(), R.string.PREF_MULTIPLE_BUTTON_SHOW_IN_TOOLBAR);
        updateMultipleMenuItem();
    }

    public void toggleNameFirst(View view)
    {
        SettingsHelper.toggleBooleanPreference(getApplicationContext(), R.string.PREF_SHOPPING_LIST_NAME_FIRST);
        refreshItemList(null, currentList.getViewMode());
        SettingsHelper.nameFirst = SettingsHelper.isShoppingListNameFirst(getApplicationContext());
    }

    public void toggleShoppingListEditButton(View view)
    {
        // The edit-lists entry is shown or hidden.
        MenuItem item = menu.findItem(R.id.action_edit_lists);
        if (SettingsHelper.toggleBooleanPreference(getApplicationContext(), R.string.PREF_SHOW_EDIT_SHOPPING_LISTS_BUTTON)) {
            item.setVisible(true);
        } else {
            item.setVisible(false);
        }
    }

    public void toggleShowCategoryColors(View view)
    {
        SettingsHelper.showCategoryColors = SettingsHelper.toggleBooleanPreference(getApplicationContext(), R.string.PREF_SHOW_CATEGORY_COLORS);
        refreshItemsAnchored(null);
    }

    public void toggleShowPricesInList(View view)
    {
        // The row layout is chosen for prices.
        showPricesInList = SettingsHelper.toggleBooleanPreference(getApplicationContext(), R.string.PREF_SHOW_PRICE_IN_LIST);
        View check = findViewById(R.id.activity_simple_shopping_list_toggle_show_prices_in_list_right);
        // The right-side layout applies only when prices are shown.
        if (showPricesInList) {
            if (SettingsHelper.isShowPriceInListRight(this)) {
                itemsAdapter.setLayoutResId(R.layout.row_items_price_right);
            } else {
                itemsAdapter.setLayoutResId(R.layout.row_items);
            }
            if (check != null) {
                check.setVisibility(View.VISIBLE);
            }
        } else {
            itemsAdapter.setLayoutResId(R.layout.row_items);
            if (check != null) {
                check.setVisibility(View.GONE);
            }
        }
        refreshItemsAnchored(null);
    }

    public void toggleShowPricesInListRight(View view)
    {
        // Switches the row layout.
        if (SettingsHelper.toggleBooleanPreference(getApplicationContext(), R.string.PREF_SHOW_PRICE_IN_LIST_RIGHT)) {
            itemsAdapter.setLayoutResId(R.layout.row_items_price_right);
        } else {
            itemsAdapter.setLayoutResId(R.layout.row_items);
        }
        itemsAdapter.notifyDataSetChanged();
    }

    public void toggleSortImportantFirst(View view)
    {
        SettingsHelper.toggleBooleanPreference(getApplicationContext(), R.string.PREF_SORT_IMPORTANT_FIRST);
        refreshItemList(null, currentList.getViewMode());
    }

    public void toggleSwipeDeleteEnabled(View view)
    {
        // Swipe delete follows the new preference.
        itemsSwipeHelper.setSwipeEnabled(SettingsHelper.toggleBooleanPreference(getApplicationContext(), R.string.PREF_SWIPE_LIST_DELETE_ENABLED));
    }

    public void toggleSwipeSettingsEnabled(View view)
    {
        View settingsDrawer = findViewById(R.id.activity_simple_shopping_list_drawer_left);
        if (settingsDrawer != null) {
            // When disabled, the settings drawer locks shut and help is shown.
            if (!SettingsHelper.toggleBooleanPreference(getApplicationContext(), R.string.PREF_SWIPE_SETTINGS_ENABLED)) {
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, settingsDrawer);
                showHelpDialog(null, R.string.help_context_swipe_settings);
            } else {
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, settingsDrawer);
            }
        }
    }

    private void onPreferencesLoaded(SharedPreferences prefs)
    {
    }

    /**
     * Returns the tip following the given one in the short help.
     */
    private int nextHelpTip(int tip)
    {
        // The tip order: edit, delete, drag sort, increase, decrease, last.
        int next;
        switch (tip) {
            case R.string.dialog_tip_message_decrease:
                next = R.string.help_short_last;
                break;
            case R.string.dialog_tip_message_delete:
                next = R.string.dialog_tip_message_sort_drag;
                break;
            case R.string.dialog_tip_message_edit:
                next = R.string.dialog_tip_message_delete;
                break;
            case R.string.dialog_tip_message_increase:
                next = R.string.dialog_tip_message_decrease;
                break;
            case R.string.dialog_tip_message_sort_drag:
                next = R.string.dialog_tip_message_increase;
                break;
            default:
                next = Integer.MIN_VALUE;
                break;
        }
        return next;
    }

    /**
     * An item of the add multiple dialog with its selection state.
     */
    private static final class SelectableItem {
        /**
         * Created once; the lambda keeps the context from the first call.
         */
        private static Comparator<SelectableItem> defaultComparator;
        private final ListItem item;
        /**
         * Changed in place by the dialog buttons.
         */
        private boolean checked;

        SelectableItem(ListItem item, boolean checked)
        {
            this.item = item;
            this.checked = checked;
        }

        /**
         * Sorts checked items first, then alphabetically.
         */
        private static synchronized Comparator<SelectableItem> getDefaultComparator(Context context)
        {
            // Checked rows first, then alphabetical.
            if (defaultComparator == null) {
                defaultComparator = (first, second) -> first.isChecked() && !second.isChecked() ? -1
                        : !first.isChecked() && second.isChecked() ? 1
                        : EntrySorter.getSorter(context).alphabeticalOrder.compare(first.getItem(), second.getItem());
            }
            return defaultComparator;
        }

        /**
         * Sorts checked items first, then by the given comparator.
         */
        private static Comparator<SelectableItem> createComparator(Comparator<ListItem> comparator)
        {
            // Checked rows first, then the given order.
            return (first, second) -> first.isChecked() && !second.isChecked() ? -1
                    : !first.isChecked() && second.isChecked() ? 1
                    : comparator.compare(first.getItem(), second.getItem());
        }

        ListItem getItem()
        {
            return item;
        }

        boolean isChecked()
        {
            return checked;
        }

        void toggleChecked()
        {
            // XOR with true flips the value.
            checked ^= true;
        }

        @Override
        public String toString()
        {
            return item.toShortString();
        }
    }

    /**
     * The preference key and image of a tip.
     */
    private static final class TipInfo {
        private final String preferenceKey;
        private final Drawable image;

        TipInfo(Context context, int message)
        {
            // Resources are read through the application context.
            Context applicationContext = context.getApplicationContext();
            switch (message) {
                case R.string.dialog_tip_message_decrease:
                    preferenceKey = applicationContext.getString(R.string.PREF_TIP_SHOWN_DECREASE);
                    image = androidx.core.content.ContextCompat.getDrawable(applicationContext.getApplicationContext(),
                            R.drawable.img_tip_decrement);
                    break;
                case R.string.dialog_tip_message_delete:
                    preferenceKey = applicationContext.getString(R.string.PREF_TIP_SHOWN_DELETE);
                    image = androidx.core.content.ContextCompat.getDrawable(applicationContext.getApplicationContext(),
                            R.drawable.img_tip_swipe_delete);
                    break;
                case R.string.dialog_tip_message_edit:
                    preferenceKey = applicationContext.getString(R.string.PREF_TIP_SHOWN_EDIT);
                    image = androidx.core.content.ContextCompat.getDrawable(applicationContext.getApplicationContext(),
                            R.drawable.img_tip_swipe_edit);
                    break;
                case R.string.dialog_tip_message_export:
                    preferenceKey = applicationContext.getString(R.string.PREF_TIP_SHOWN_EXPORT);
                    image = null;
                    break;
                case R.string.dialog_tip_message_increase:
                    preferenceKey = applicationContext.getString(R.string.PREF_TIP_SHOWN_INCREASE);
                    image = androidx.core.content.ContextCompat.getDrawable(applicationContext.getApplicationContext(),
                            R.drawable.img_tip_increment);
                    break;
                case R.string.dialog_tip_message_multiple:
                    preferenceKey = applicationContext.getString(R.string.PREF_TIP_SHOWN_MULTIPLE);
                    image = androidx.core.content.ContextCompat.getDrawable(applicationContext.getApplicationContext(),
                            R.drawable.img_tip_add_multiple);
                    break;
                case R.string.dialog_tip_message_price_bar:
                    preferenceKey = applicationContext.getString(R.string.PREF_TIP_SHOWN_PRICE_BAR);
                    image = null;
                    break;
                case R.string.dialog_tip_message_sort_drag:
                    preferenceKey = applicationContext.getString(R.string.PREF_TIP_SHOWN_SORT_DRAG);
                    image = androidx.core.content.ContextCompat.getDrawable(applicationContext.getApplicationContext(),
                            R.drawable.img_tip_sort_quick);
                    break;
                case R.string.dialog_tip_message_sort_start:
                    preferenceKey = applicationContext.getString(R.string.PREF_TIP_SHOWN_SORT_START);
                    image = androidx.core.content.ContextCompat.getDrawable(applicationContext.getApplicationContext(),
                            R.drawable.img_tip_sort_start_quick);
                    break;
                case R.string.dialog_tip_message_widget:
                    preferenceKey = applicationContext.getString(R.string.PREF_TIP_SHOWN_WIDGET);
                    image = androidx.core.content.ContextCompat.getDrawable(applicationContext.getApplicationContext(),
                            R.drawable.img_tip_widget);
                    break;
                // Unknown messages give no key, so showTipDialog shows nothing.
                default:
                    preferenceKey = null;
                    image = null;
                    break;
            }
        }
    }

    /**
     * The views of a row in the add multiple dialog.
     */
    private static final class RowHolder {
        /**
         * Views of one row, reused through the view tag.
         */
        private View colorView;
        private TextView nameView;
        private CheckBox checkBox;
    }
}
