/*
 * Runs the form that adds a new shopping-list entry or edits an existing one. onCreate loads the
 * current shopping list and takes any entry handed over through setPendingEntry. It builds the
 * category and unit adapters, merges the list's items into the known items used for suggestions,
 * and fills the fields through bindEntry. The category and shelf dialogs edit selectedCategories
 * and shelfPositions. saveEntry reads every field back into entry, stores the entry and the
 * re-sorted known items in the static pendingEntry and pendingEntries fields, and finishes with
 * RESULT_OK. The caller must then collect both through takePendingEntry and takePendingEntries.
 * delete and cancel also finish the activity, but only cancel clears pendingEntry.
 */
package com.valravo;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valravo.listitem.CategoryNode;
import com.valravo.listitem.EntrySorter;
import com.valravo.listitem.ListItem;
import com.valravo.listitem.NodeData;
import com.valravo.listitem.NodeView;
import com.valravo.settings.SettingsHelper;
import com.valravo.settings.ShoppingList;

import g.a.a.h;

import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

@SuppressLint("NewApi")
public class ActivityEntryAdd extends AppCompatActivity {
    /**
     * Text color for rows in the item picker whose sort index is not -1, meaning the item is
     * already on the list. The picker also compares against it to decide whether an item's own
     * color may override the row color.
     */
    private static final int greenColor = Color.rgb(0, 128, 0);
    /**
     * Static handoff of the known-items list. saveEntry sets it after merging and re-sorting, and
     * takePendingEntries reads and clears it, so it outlives this activity instance.
     */
    private static ArrayList<ListItem> pendingEntries = null;
    /**
     * Static handoff in both directions. The caller sets it through setPendingEntry to choose the
     * entry to edit, and onCreate adopts it. saveEntry replaces it with the saved entry and cancel
     * clears it; onCreate itself leaves it in place.
     */
    private static ListItem pendingEntry = null;
    /**
     * True only when onCreate found no pending entry, that is, when a new entry is being added.
     * saveEntry sends it as "addAnotherEntry" only if the save was not a long press.
     */
    private boolean addAnother;
    /**
     * Color shown in the swatch and written to the entry together with the checkbox state.
     * bindEntry and the picker callback set it.
     */
    private int textColor;
    /**
     * Additional categories besides the spinner's primary one. It is always replaced with a new
     * array, never changed in place, by the spinner listener, the chooser dialog and bindEntry.
     */
    private NodeData[] selectedCategories;
    private ArrayList<ListItem> entries;
    private EditText priceInput;
    private EditText specialPriceInput;
    private EditText amountInput;
    private ImageButton deleteButton;
    private CheckBox importantCheck;
    private CheckBox textColorCheck;
    private View textColorView;
    private CompoundButton.OnCheckedChangeListener textColorListener;
    private Handler handler;
    private AutoCompleteTextView itemInput;
    private AutoCompleteTextView depositInput;
    private Spinner categorySpinner;
    private Spinner unitSpinner;
    private TextView categoryValueText;
    private EditText noteInput;
    private Button saveButton;
    @SuppressWarnings("rawtypes")
    private ArrayAdapter itemAdapter;
    @SuppressWarnings("rawtypes")
    private ArrayAdapter depositAdapter;
    /**
     * Item being edited. saveEntry writes the form into this object itself, while bindEntry may
     * display a copy of another item.
     */
    private ListItem entry;
    /**
     * Computed in onCreate from the entry's sort index. When true, picking a known item also
     * adopts that item's sort index.
     */
    private boolean entryNotOnList;
    private boolean editOnly;
    /**
     * Sort index and list order captured in onCreate; saveEntry uses them only when it has to
     * build a fresh entry because entry is null.
     */
    private int entrySortIndex;
    private int entryListOrder;
    private ArrayAdapter<CategoryNode> categoryAdapter;
    private ArrayAdapter<String> unitAdapter;
    /**
     * Category cache from SettingsHelper, mapping NodeData to CategoryNode; used to resolve labels
     * and colors.
     */
    private HashMap<NodeData, CategoryNode> categoryMap;
    /**
     * Category id to shelf position, copied from the entry so the dialog can edit it without
     * changing the entry. An absent key means no position, which the shelf dialog shows as
     * Integer.MAX_VALUE.
     */
    private HashMap<Long, Integer> shelfPositions;
    /**
     * From the shopping list. When true, an empty or zero amount is saved as 0 and Save needs no
     * amount; when false, both become 1.
     */
    private boolean amountOptional;
    /**
     * Background poller that waits for the anchor view to be laid out; see onResume.
     */
    private Thread dropDownAlignThread;

    /**
     * Long press on Save saves without the add-another follow-up. Returning true consumes the long
     * click, so no plain click is delivered after it.
     */
    private boolean onSaveLongClick(final View view) {
        saveEntry(false);
        return true;
    }

    /**
     * Attached only to the special-price field. IME Done saves as if Save were tapped, but only
     * while Save is enabled. Returning false otherwise lets the keyboard handle the action in its
     * default way.
     */
    private boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
        if ((actionId == EditorInfo.IME_ACTION_DONE) && saveButton.isEnabled()) {
            saveEntry(true);
            return true;
        }
        return false;
    }

    /**
     * Keeps the primary category out of the additional list. Example: with additional [A, B],
     * choosing B in the spinner leaves [A], and the label under the spinner is refreshed.
     */
    private AdapterView.OnItemSelectedListener getOnItemSelectedListener() {
        return new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(final AdapterView<?> parent, final View view, final int position,
                                       final long id) {
                final NodeData selected = ((CategoryNode) categorySpinner.getItemAtPosition(position)).getData();
                final ArrayList<NodeData> retained = new ArrayList<>();
                for (final NodeData category : selectedCategories) {
                    if (!category.equals(selected)) {
                        retained.add(category);
                    }
                }
                selectedCategories = retained.toArray(new NodeData[retained.size()]);
                updateCategoryLabel();
            }

            @Override
            public void onNothingSelected(final AdapterView<?> parent) {
            }
        };
    }

    /**
     * Index i of checked matches index i of options because the chooser fills both in the same
     * loop, so each checked row maps back to its CategoryNode.
     */
    private void onCategoriesConfirmed(final boolean[] checked, final ArrayList<Object> options,
                                       final DialogInterface dialog, final int which) {
        final ArrayList<NodeData> selected = new ArrayList<>();
        for (int i = 0; i < checked.length; i++) {
            if (checked[i]) {
                selected.add(((CategoryNode) options.get(i)).getData());
            }
        }
        selectedCategories = selected.toArray(new NodeData[selected.size()]);
        updateCategoryLabel();
    }

    /**
     * Lists every category except the spinner's current one, so both arrays are sized count - 1.
     * Example: 4 nodes with one selected gives 3 rows. The checked flags start from
     * selectedCategories, the multi-choice callback writes into that same array, and OK reads it.
     * Cancel throws the changes away.
     */
    private View.OnClickListener getCategoryChooserOnClickListener() {
        return view -> {
            final ArrayList<Object> options = new ArrayList<>();
            final int size = categoryAdapter.getCount();
            final CharSequence[] selectable = new CharSequence[size - 1];
            final boolean[] checked = new boolean[size - 1];
            final List<NodeData> selectedList = Arrays.asList(selectedCategories);
            int index = 0;
            final CategoryNode selected = (CategoryNode) categorySpinner.getSelectedItem();
            for (int i = 0; i < categoryAdapter.getCount(); i++) {
                final CategoryNode categoryItem = categoryAdapter.getItem(i);
                if (!categoryItem.getData().equals(selected.getData())) {
                    options.add(categoryItem);
                    selectable[index] = categoryItem.buildSpannable(1, categoryMap);
                    checked[index] = selectedList.contains(categoryItem.getData());
                    index++;
                }
            }
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.tool_tip_select_categories_addtional);
            builder.setMultiChoiceItems(selectable, checked,
                    (dialog, which, isChecked) -> checked[which] = isChecked);
            builder.setPositiveButton(android.R.string.ok,
                    (dialog, which) -> onCategoriesConfirmed(checked, options, dialog, which));
            builder.setNegativeButton(android.R.string.cancel, null);
            final AlertDialog alert = builder.create();
            alert.show();
            DialogUtils.tintPositiveButton(this, alert);
        };
    }

    /**
     * One-time help. On the first ACTION_DOWN it persists the flag as false synchronously with
     * commit, shows the help and removes itself. Returning false lets the spinner still open
     * normally.
     */
    private boolean onUnitsTouch(final View view, final MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean(getString(R.string.PREF_INFO_UNITS_SHOW),
                    false).commit();
            showHelpDialog(R.string.help_context_units);
            unitSpinner.setOnTouchListener(null);
        }
        return false;
    }

    private boolean onCategoryTouch(final View view, final MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean(getString(R.string.PREF_INFO_CATEGORY_SHOW),
                    false).commit();
            showHelpDialog(R.string.help_context_category);
            categorySpinner.setOnTouchListener(null);
        }
        return false;
    }

    /**
     * Copies the dialog rows back into shelfPositions. A row at Integer.MAX_VALUE, which
     * ShelfEntry.setLabel sets for blank or 0 input, removes its key rather than storing it.
     */
    private void applyShelfPositions(final ItemListAdapter mAdapter, final DialogInterface dialog, final int which) {
        for (int i = 0; i < mAdapter.getItemCount(); i++) {
            final ShelfEntry entry = (ShelfEntry) mAdapter.getItem(i);
            if (entry.shelfPosition == Integer.MAX_VALUE) {
                shelfPositions.remove(entry.itemKey.getId());
            } else {
                shelfPositions.put(entry.itemKey.getId(), entry.shelfPosition);
            }
        }
    }

    private void focusAmount() {
        amountInput.requestFocus();
        amountInput.selectAll();
    }

    /**
     * The position comes from a posted callback, so it is checked against the adapter's count at
     * run time before the item is copied into the form.
     */
    private void selectItemAt(final int position) {
        if (position >= 0 && position < itemAdapter.getCount()) {
            final ListItem selected = (ListItem) itemAdapter.getItem(position);
            copyFromEntry(selected);
        }
    }

    /**
     * Builds the entry from the form, merges it into the known items and returns. allowAddAnother
     * is false only for a long press on Save, which disables the "add another" follow-up. The
     * activity is finished either way.
     */
    private void saveEntry(final boolean allowAddAnother) {
        // Rebuilds an empty entry with the sort index and list order captured in onCreate, so the
        // saved item keeps its place.
        if (entry == null) {
            entry = new ListItem(entrySortIndex, -1, "", null, 0, "", Integer.MAX_VALUE,
                    false, Color.BLACK, "");
            entry.setListOrder(entryListOrder);
        }
        final String price = priceInput.getText().toString().trim();
        final String specialPrice = specialPriceInput.getText().toString().trim();
        final String deposit = depositInput.getText().toString().trim();
        // Input made only of separators, such as "." or ",,", counts as empty and gives deposit 0.
        if ((!deposit.isEmpty()) && (!deposit.replace(",", "").replace(".", "").trim().isEmpty())) {
            try {
                // Float.parseFloat accepts only a dot, so "1,5" becomes "1.5" and parses to 1.5.
                // The value is saved to the deposit suggestions as two decimals in the default
                // locale, for example "1.50", or "1,50" where comma is the separator. Text that
                // still fails to parse gives 0 and is not saved.
                final float depositValue = Float.parseFloat(deposit.replace(",", "."));
                SettingsHelper.addDeposit(getApplicationContext(), String.format(Locale.getDefault(), "%.2f", depositValue));
                entry.setDeposit(depositValue);
            } catch (final NumberFormatException e) {
                entry.setDeposit(0);
            }
        } else {
            entry.setDeposit(0);
        }
        entry.setLabel(itemInput.getText().toString().trim());
        entry.setCategory(((CategoryNode) categorySpinner.getSelectedItem()).getData());
        entry.setImportant(importantCheck.isChecked());
        entry.setColoring(textColorCheck.isChecked(), textColor);
        // Copied into a new list so the entry does not share the array that later dialogs replace.
        final ArrayList<NodeData> categories = new ArrayList<>(selectedCategories.length);
        for (final NodeData category : selectedCategories) {
            categories.add(category);
        }
        entry.setAdditionalCategories(categories);
        entry.setComment(noteInput.getText().toString().trim());
        // Looks up the shelf position by category id for the primary category and then each
        // additional one. A category with no stored position passes null to setShelfPosition.
        entry.setShelfPosition(entry.getCategory(), shelfPositions.get(entry.getCategory().getId()));
        for (final NodeData category : selectedCategories) {
            entry.setShelfPosition(category, shelfPositions.get(category.getId()));
        }
        // parseFloatOrZero turns unparsable text into 0, so a bad price is stored as no price.
        if (!price.isEmpty()) {
            entry.setPrice(NumberUtils.parseFloatOrZero(price));
        } else {
            entry.setPrice(0);
        }
        if (!specialPrice.isEmpty()) {
            entry.setSalePrice(NumberUtils.parseFloatOrZero(specialPrice));
        } else {
            entry.setSalePrice(0);
        }
        // Example with the amount required: "0" or "abc" is saved as 1, and an empty field is
        // saved as 1. With the amount optional, the same inputs are saved as 0.
        if (amountInput.getText().toString().trim().length() > 0) {
            float value = NumberUtils.parseFloatOrZero(amountInput.getText().toString().trim());
            if (value == 0 && !amountOptional) {
                value = 1;
            }
            entry.setQuantity(value);
        } else {
            entry.setQuantity(amountOptional ? 0 : 1);
        }
        final String selected = (String) unitSpinner.getSelectedItem();
        if (selected != null) {
            entry.setUnit(selected);
        } else {
            entry.setUnit("");
        }
        final Intent data = new Intent();
        // Scans from the end and replaces the first item that matchesFields reports, otherwise
        // appends. Copies are stored so later changes to entry do not reach the list. The list is
        // then re-sorted by suggestion order and published as pendingEntries.
        if (entries != null) {
            boolean match = false;
            for (int i = entries.size() - 1; i >= 0; i--) {
                if (entries.get(i).matchesFields(entry, false)) {
                    entries.set(i, entry.copy());
                    match = true;
                    break;
                }
            }
            if (!match) {
                entries.add(entry.copy());
            }
            Collections.sort(entries, EntrySorter.getSorter(getApplicationContext()).suggestionOrder);
            pendingEntries = entries;
        }
        // The category extras use the same keys onCreate reads, so an "add another" run can start
        // in the category just used.
        data.putExtra("addAnotherEntry",
                allowAddAnother && addAnother);
        data.putExtra("categoryPreselectedId",
                ((CategoryNode) categorySpinner
                        .getSelectedItem()).getData().getId());
        data.putExtra("categoryPreselectedName",
                ((CategoryNode) categorySpinner
                        .getSelectedItem()).getData().toString());
        // The entry object itself, not a copy, is handed to the caller through takePendingEntry.
        pendingEntry = entry;
        setResult(Activity.RESULT_OK, data);
        finish();
    }

    /**
     * Shows a copy of the picked item so the source in entries is not changed. Only entry's
     * checked state is synced, by toggling when the two differ. The amount field is focused
     * through a posted callback so it runs after binding.
     */
    private void copyFromEntry(final ListItem sourceEntry) {
        final ListItem copyEntry = sourceEntry.copy();
        if ((sourceEntry.isChecked() && !entry.isChecked())
                || (!sourceEntry.isChecked() && entry.isChecked())) {
            entry.toggleChecked();
        }
        copyEntry.setImportant(sourceEntry.isImportant());
        copyEntry.setSalePrice(sourceEntry.getSalePrice());
        if (entryNotOnList) {
            entry.setSortIndex(sourceEntry.getSortIndex());
        }
        bindEntry(copyEntry);
        handler.post(() -> focusAmount());
    }

    /**
     * Shrinks the field's existing hint to 80% size by re-setting it as a span over the whole
     * text.
     */
    private void shrinkHint(final EditText priceInput) {
        final SpannableString ss = new SpannableString(
                priceInput.getHint());
        ss.setSpan(new RelativeSizeSpan(0.8f), 0, ss.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        priceInput.setHint(ss);
    }

    /**
     * Set before starting the activity to edit that entry; null means a new entry.
     */
    public static void setPendingEntry(final ListItem pendingEntry) {
        ActivityEntryAdd.pendingEntry = pendingEntry;
    }

    /**
     * Ignores the requested resid and applies the dark or light app theme according to
     * SettingsHelper.darkMode.
     */
    @Override
    protected void onApplyThemeResource(final Resources.Theme theme, final int resid, final boolean first) {
        super.onApplyThemeResource(theme,
                SettingsHelper.darkMode ? R.style.AppDarkTheme
                        : R.style.AppTheme,
                first);
    }

    /**
     * Zero height and zero margins remove the view's vertical space while keeping it in the
     * RelativeLayout.
     */
    private void collapseView(final View view) {
        final RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams) view
                .getLayoutParams();
        layout.height = 0;
        layout.setMargins(0, 0, 0, 0);
        view.setLayoutParams(layout);
    }

    private void onSaveClick(final View view) {
        save(view);
    }

    private void onDeleteClick(final View view) {
        delete(view);
    }

    private void onCancelClick(final View view) {
        cancel(view);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_entry_add);
        handler = new Handler();
        // Save, delete and cancel are wired to save, delete and cancel through the shared dialog
        // button row.
        DialogUtils.setupDialogButtons(findViewById(R.id.activity_entry_add_buttons), view -> onSaveClick(view),
                view -> onDeleteClick(view), view -> onCancelClick(view));
        deleteButton = (ImageButton) findViewById(
                R.id.buttons_default_delete);
        final ShoppingList selected = SettingsHelper.getCurrentShoppingList(getApplicationContext());
        final CategoryNode categories = selected.resolveCategories(getApplicationContext());
        categories.setLabel(selected.toString());
        final long preselectedId = getIntent().getLongExtra("categoryPreselectedId", -1);
        final String preselectedName = getIntent().getStringExtra("categoryPreselectedName");
        editOnly = getIntent().getBooleanExtra("onlyEdit", false);
        // A pending entry means edit mode. It is only read here; it stays set until
        // takePendingEntry, cancel or saveEntry changes it.
        if (pendingEntry != null) {
            entry = pendingEntry;
        }
        addAnother = entry == null;
        if (addAnother) {
            // New entries start unlisted (sort index -1) in the category named by the intent
            // extras and hide Delete.
            entry = new ListItem(-1, -1, "",
                    categories.findCategory(preselectedName, preselectedId), 0,
                    "", Integer.MAX_VALUE, false, Color.BLACK, "");
            deleteButton.setVisibility(View.GONE);
        }
        entrySortIndex = entry.getSortIndex();
        entryListOrder = entry.getListOrder();
        categoryMap = SettingsHelper.getCategoriesCache();
        selectedCategories = entry.getAdditionalCategories();
        shelfPositions = entry.copyPositions();
        itemInput = (AutoCompleteTextView) findViewById(R.id.activity_entry_add_input_item);
        categorySpinner = (Spinner) findViewById(R.id.activity_entry_add_selection_category);
        categoryValueText = (TextView) findViewById(R.id.activity_entry_add_selection_category_addtional_value);
        priceInput = (EditText) findViewById(R.id.activity_entry_add_input_price);
        // setRawInputType changes only the keyboard class, not the text filtering, so commas, dots
        // and minus signs still reach the separator watcher below.
        priceInput
                .setRawInputType(InputType.TYPE_CLASS_PHONE);
        specialPriceInput = (EditText) findViewById(R.id.activity_entry_add_input_price_special);
        specialPriceInput
                .setRawInputType(InputType.TYPE_CLASS_PHONE);
        amountInput = (EditText) findViewById(R.id.activity_entry_add_input_amount);
        amountInput
                .setRawInputType(InputType.TYPE_CLASS_PHONE);
        unitSpinner = (Spinner) findViewById(R.id.activity_entry_add_selection_unit);
        importantCheck = (CheckBox) findViewById(R.id.activity_entry_add_selection_important);
        textColorCheck = (CheckBox) findViewById(R.id.activity_entry_add_label_text_color);
        textColorView = findViewById(R.id.activity_entry_add_selection_text_color);
        noteInput = (EditText) findViewById(R.id.activity_entry_add_input_note);
        depositInput = (AutoCompleteTextView) findViewById(R.id.activity_entry_add_input_deposit);
        depositInput.setRawInputType(
                InputType.TYPE_CLASS_PHONE);
        saveButton = (Button) findViewById(R.id.buttons_default_save);
        saveButton.setOnLongClickListener(view -> onSaveLongClick(view));
        final TextView.OnEditorActionListener actionListener = (v, actionId, event) -> onEditorAction(v, actionId, event);
        specialPriceInput.setOnEditorActionListener(actionListener);
        final ImageButton selectButton = (ImageButton) findViewById(
                R.id.activity_entry_add_selection_category_addtional_select);
        DialogUtils.setupLongClickToast(this, selectButton);
        DialogUtils.setupLongClickToast(this,
                findViewById(R.id.activity_entry_add_help_price_special));
        DialogUtils.setupLongClickToast(this,
                findViewById(R.id.activity_entry_add_help_shelf_position));
        DialogUtils.setupLongClickToast(this,
                findViewById(R.id.activity_entry_add_help_note));

        // Category controls are used only when the list has child categories. Otherwise they are
        // collapsed, and the spinner keeps whatever its adapter selects.
        if (categories.hasChildren()) {
            categorySpinner.setOnItemSelectedListener(getOnItemSelectedListener());
            updateCategoryLabel();
            final View.OnClickListener onClickListener = getCategoryChooserOnClickListener();
            selectButton.setOnClickListener(onClickListener);
        } else {
            collapseView(findViewById(R.id.activity_entry_add_label_category));
            collapseView(findViewById(
                    R.id.activity_entry_add_selection_category_addtional_label));
            collapseView(selectButton);
            collapseView(categorySpinner);
            collapseView(categoryValueText);
        }
        final ImageButton itemBtn = (ImageButton) findViewById(
                R.id.activity_entry_add_selection_item);
        DialogUtils.setupLongClickToast(this, itemBtn);
        // Save enablement depends on the item and amount text, so both fields re-run updateButtons
        // after every change.
        final TextWatcher watcher = new TextWatcher() {
            @Override
            public void afterTextChanged(final Editable s) {
                updateButtons();
            }

            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count,
                                          final int after) {
            }

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before,
                                      final int count) {
            }
        };
        itemInput.addTextChangedListener(watcher);
        amountInput.addTextChangedListener(watcher);
        // Normalizes decimal input for the amount, price and deposit fields. Positions come from
        // the text as it was when the call began, and each edit to s fires this watcher again
        // before the current call continues.
        final TextWatcher tw = new TextWatcher() {
            private final char decimalSeparator = DecimalFormatSymbols.getInstance().getDecimalSeparator();

            @Override
            public void beforeTextChanged(final CharSequence s, final int start,
                                          final int count, final int after) {
            }

            @Override
            public void onTextChanged(final CharSequence s, final int start,
                                      final int before, final int count) {
            }

            @Override
            public synchronized void afterTextChanged(final Editable s) {
                int selectPos;
                final String input = s.toString();
                final int dotPos = input.indexOf(".");
                final int commaPos = input.indexOf(",");
                // Only the first mismatching separator is swapped for the locale's one. Example in
                // a dot locale: "3,5" becomes "3.5".
                if ((decimalSeparator == '.') && (dotPos == -1) && (commaPos != -1)) {
                    s.replace(commaPos, commaPos + 1,
                            String.valueOf(decimalSeparator));
                } else if ((decimalSeparator == ',') && (dotPos != -1) && (commaPos == -1)) {
                    s.replace(dotPos, dotPos + 1, String.valueOf(decimalSeparator));
                }
                // selectPos is the first separator in the original text; a dot wins when both are
                // present.
                if (dotPos != -1) {
                    selectPos = dotPos;
                } else {
                    selectPos = commaPos;
                }
                // When both a dot and a comma appear, the first occurrence of whichever comes
                // later is removed.
                if ((dotPos != -1) && (dotPos < commaPos)) {
                    s.delete(commaPos, commaPos + 1);
                } else if ((commaPos != -1) && (commaPos < dotPos)) {
                    s.delete(dotPos, dotPos + 1);
                }
                // Removes every separator after the kept one, scanning from the end so deleting
                // does not shift the indexes still to be checked.
                if (selectPos != -1) {
                    for (int i = s.length() - 1; i > selectPos; i--) {
                        if ((s.length() > i)
                                && ((s.charAt(i) == '.') || (s.charAt(i) == ','))) {
                            s.delete(i, i + 1);
                        }
                    }
                }
                // Limits the input to three decimals. Example: in "1.2345" selectPos is 1 and four
                // digits follow, so the character at index 5 is deleted, giving "1.234".
                if (selectPos >= 0) {
                    if ((input.length() - selectPos) - 1 > 3) {
                        if (selectPos + 5 <= s.length()) {
                            selectPos += 4;
                            s.delete(selectPos, selectPos + 1);
                            return;
                        }
                    }
                }
                // A minus is kept only at index 0. Example: "-1-2" becomes "-12".
                if (input.indexOf("-") != -1) {
                    for (int i = s.length() - 1; i > 0; i--) {
                        if ((s.length() > i) && (s.charAt(i) == '-')) {
                            s.delete(i, i + 1);
                        }
                    }
                }
            }
        };
        amountInput.addTextChangedListener(tw);
        priceInput.addTextChangedListener(tw);
        specialPriceInput.addTextChangedListener(tw);
        depositInput.addTextChangedListener(tw);
        shrinkHint(priceInput);
        shrinkHint(specialPriceInput);

        // The closed spinner reuses the drop-down view, so the selected category looks the same as
        // its row in the open list.
        categoryAdapter = new ArrayAdapter<CategoryNode>(this,
                SettingsHelper.darkMode ? R.layout.spinner_item_dark
                        : R.layout.spinner_item_light,
                categories.collectNodes(new ArrayList<>())) {
            @Override
            public View getView(final int position, final View convertView, final ViewGroup parent) {
                return getDropDownView(position, convertView, parent);
            }

            @Override
            public View getDropDownView(final int position, View convertView, final ViewGroup parent) {
                if (convertView == null) {
                    convertView = getLayoutInflater().inflate(
                            SettingsHelper.darkMode ? R.layout.spinner_item_dark
                                    : R.layout.spinner_item_light,
                            parent, false);
                }
                ((TextView) convertView)
                        .setText(getItem(position).buildSpannable(1, null));
                return convertView;
            }
        };
        categorySpinner.setAdapter(categoryAdapter);
        unitAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, SettingsHelper.getUnits(getApplicationContext()));
        unitAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        unitSpinner.setAdapter(unitAdapter);
        // The unit spinner is hidden when there are no units; otherwise the entry's unit is
        // preselected when it is present.
        if (unitAdapter.isEmpty()) {
            unitSpinner.setVisibility(View.GONE);
        }
        for (int i = 0; i < unitAdapter.getCount(); i++) {
            if (unitAdapter.getItem(i).equals(entry.getUnit())) {
                unitSpinner.setSelection(i);
                break;
            }
        }
        // The help touch listeners are installed only while their info preference is still on.
        if (SettingsHelper.isInfoUnitsShow(this)) {
            final View.OnTouchListener onTouchListener = (v, event) -> onUnitsTouch(v, event);
            unitSpinner.setOnTouchListener(onTouchListener);
        }
        if (SettingsHelper.isInfoCategoryShow(this)) {
            final View.OnTouchListener onTouchListener = (v, event) -> onCategoryTouch(v, event);
            categorySpinner.setOnTouchListener(onTouchListener);
        }
        // Merges the current list into the known items. A match copies its sort index, amount,
        // price, shelf positions, important flag and sale price. Anything unmatched gets sort index -1,
        // meaning it is not on the list. In editOnly mode no matching is done, so every item ends
        // up at -1.
        final ArrayList<ListItem> listedItems = selected.getItems();
        amountOptional = selected.isAmountOptional();
        entries = selected.resolveLocalItems(this);
        if (amountOptional) {
            amountInput
                    .setHint(R.string.activity_entry_add_label_amount_hint_optional);
        }
        // Kept in a field so bindEntry can detach it while setting the checkbox and attach it
        // again afterwards.
        textColorListener = (buttonView, isChecked) -> onTextColorToggled(buttonView, isChecked);
        bindEntry(entry);

        if (entries != null) {
            boolean found;
            for (final ListItem item : entries) {
                found = false;
                if (!editOnly) {
                    for (final ListItem listed : listedItems) {
                        if (item.matchesItem(listed)) {
                            item.setSortIndex(listed.getSortIndex());
                            item.setQuantity(listed.getQuantity());
                            item.setPrice(listed.getPrice());
                            item.setShelfPosition(listed.getCategory(),
                                    listed.getPositionFor(listed.getCategory()));
                            for (final NodeData child : listed.getAdditionalCategories()) {
                                item.setShelfPosition(child, listed.getPositionFor(child));
                            }
                            item.setImportant(listed.isImportant());
                            item.setSalePrice(listed.getSalePrice());
                            found = true;
                            break;
                        }
                    }
                }
                if (!found) {
                    item.setSortIndex(-1);
                    item.setImportant(false);
                    item.setSalePrice(0);
                }
            }
            // Orders the merged items with compareEntries: listed items first, then suggestion
            // order, then category position.
            Collections.sort(entries, (a, b) -> compareEntries(a, b));
        }
        // A new entry has sort index -1, so it counts as not on the list.
        entryNotOnList = entry.getSortIndex() == -1;
        if (!editOnly) {
            // The picker button is hidden when the list gives no local items, and disabled when it
            // gives an empty list.
            if (entries == null) {
                itemBtn.setVisibility(View.GONE);
            } else {
                itemBtn.setEnabled(!entries.isEmpty());
            }
            itemBtn.setOnClickListener(new View.OnClickListener() {
                private AlertDialog mPickerDialog;

                @Override
                public void onClick(final View v) {
                    final AlertDialog.Builder builder = CompatUtils.newAlertDialogBuilder(ActivityEntryAdd.this);
                    builder.setTitle(
                            R.string.activity_entry_add_dialog_item_select_title);
                    // Each picker row is green when the item is on the list. Otherwise it uses the
                    // theme text color, overridden by the item's own color when it has one. Text
                    // after the first newline is shown at 70%. Example: "Milk\nDairy" colors
                    // indexes 0 to 4 and shrinks 5 to the end.
                    final ArrayAdapter<ListItem> arrayAdapter = new ArrayAdapter<ListItem>(ActivityEntryAdd.this,
                            android.R.layout.simple_list_item_1, entries) {
                        @Override
                        public View getView(final int position, final View convertView, final ViewGroup parent) {
                            final View view = super.getView(position, convertView, parent);
                            final ListItem entry = getItem(position);
                            final TextView textView = view.findViewById(android.R.id.text1);
                            final CharSequence label;
                            int color = SettingsHelper.darkMode ? Color.WHITE
                                    : ContextCompat.getColor(view.getContext(), R.color.abc_primary_text_material_light);
                            if ((entry != null) && (entry.getSortIndex() != -1)) {
                                color = ActivityEntryAdd.greenColor;
                            }
                            if (categoryAdapter.getCount() > 1) {
                                label = entry.describeWithCategories(categoryMap);
                            } else {
                                label = entry.getLabel();
                            }
                            final SpannableStringBuilder b;
                            if (label instanceof SpannableStringBuilder) {
                                b = (SpannableStringBuilder) label;
                            } else {
                                b = new SpannableStringBuilder(label);
                            }
                            int multilineIndex = label.toString().indexOf("\n");
                            if (multilineIndex > 0) {
                                b.setSpan(new RelativeSizeSpan(0.7f), multilineIndex + 1,
                                        b.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            }
                            b.setSpan(new ForegroundColorSpan(color), 0,
                                    multilineIndex > 0 ? multilineIndex : b.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            if (multilineIndex == -1) {
                                multilineIndex = b.length();
                            }
                            if ((color != ActivityEntryAdd.greenColor) && entry.isColored()) {
                                b.setSpan(new ForegroundColorSpan(entry.getColor()), 0,
                                        multilineIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            }
                            textView.setText(b);
                            return view;
                        }
                    };
                    // No row is preselected. Tapping a row copies it into the form and dismisses
                    // the dialog.
                    builder.setSingleChoiceItems(arrayAdapter, -1,
                            (dialog, which) -> selectEntry(arrayAdapter, dialog, which));
                    builder.setNegativeButton(android.R.string.cancel, null);
                    mPickerDialog = builder.create();
                    mPickerDialog.show();
                    DialogUtils.tintPositiveButton(ActivityEntryAdd.this, mPickerDialog);
                }

                private void selectEntry(final ArrayAdapter<ListItem> arrayAdapter, final DialogInterface dialog, final int which) {
                    copyFromEntry(arrayAdapter.getItem(which));
                    mPickerDialog.dismiss();
                }
            });
            // Gets a shallow clone of entries, so the adapter's list is separate while the
            // ListItem objects are shared.
            itemAdapter = new ItemSuggestionAdapter(
                    getApplicationContext(),
                    entries == null ? new ArrayList<>(0)
                            : (ArrayList<ListItem>) entries.clone(),
                    true, categoryAdapter.getCount() > 1, categoryMap);
            itemInput.setAdapter(itemAdapter);
            // Selection is posted to the handler rather than applied inside the click callback.
            itemInput.setOnItemClickListener((parent, view, position, id) -> onSuggestionClick(parent, view, position, id));
        } else {
            // Edit-only mode hides the picker, delete, the important flag and the special price
            // with its help.
            itemBtn.setVisibility(View.GONE);
            findViewById(R.id.buttons_default_delete).setVisibility(View.GONE);
            importantCheck.setVisibility(View.GONE);
            specialPriceInput.setVisibility(View.GONE);
            findViewById(R.id.activity_entry_add_help_price_special).setVisibility(View.GONE);
        }
        // Deposit suggestions are the values saveEntry stored earlier through
        // SettingsHelper.addDeposit.
        depositAdapter = new ArrayAdapter(getApplicationContext(),
                SettingsHelper.darkMode ? R.layout.spinner_item_dark
                        : R.layout.spinner_item_light);
        depositAdapter.addAll(SettingsHelper.getDeposits(getApplicationContext()));
        depositInput.setAdapter(depositAdapter);
        depositInput.setOnFocusChangeListener((view, hasFocus) -> onDepositFocusChanged(view, hasFocus));
    }

    private void onSuggestionClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        selectItemDeferred(position);
    }

    /**
     * Opens the deposit suggestions on focus when there are any. showDropDown can throw
     * BadTokenException when the window token is not valid, and that case is skipped.
     */
    private void onDepositFocusChanged(final View view, final boolean hasFocus) {
        if (hasFocus && (!depositAdapter.isEmpty())) {
            if (!isFinishing()) {
                try {
                    depositInput.showDropDown();
                } catch (final WindowManager.BadTokenException e) {
                    // ignored
                }
            }
        }
    }

    private void selectItemDeferred(final int position) {
        handler.post(() -> selectItemAt(position));
    }

    @Override
    protected void onResume() {
        // An entry already on the list focuses the amount field, or selects the item text in
        // edit-only mode.
        if (entry.getSortIndex() != -1) {
            if (editOnly) {
                itemInput.selectAll();
            } else {
                amountInput.requestFocus();
            }
        }
        super.onResume();
        // After 800 ms, sends a synthetic down and up touch pair at the item field's top-left
        // corner, as a real tap would.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                final View view = findViewById(R.id.activity_entry_add_input_item);
                view.dispatchTouchEvent(
                        MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                                MotionEvent.ACTION_DOWN, 0.0f, 0.0f, 0));
                view.dispatchTouchEvent(
                        MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                                MotionEvent.ACTION_UP, 0.0f, 0.0f, 0));
            }
        }, 800);
        // Uses the additional-category label as the anchor while it has height; after collapseView
        // it is 0, so the item label is used instead.
        View anchor = findViewById(R.id.activity_entry_add_selection_category_addtional_label);
        if (anchor.getHeight() == 0) {
            anchor = findViewById(R.id.activity_entry_add_label_item);
        }
        // Width is 0 until layout has run. This background thread polls every 10 ms and then
        // applies the offset on the main thread. dropDownAlignThread is set once, so each activity
        // instance starts at most one poller.
        if (dropDownAlignThread == null && anchor != null) {
            final View finalAnchor = anchor;
            dropDownAlignThread = new Thread() {
                @Override
                public void run() {
                    while (finalAnchor.getWidth() <= 0) {
                        try {
                            Thread.sleep(10);
                        } catch (final InterruptedException e) {
                            // ignore
                        }
                    }
                    handler.post(() -> alignDropDown(finalAnchor));
                }
            };
            dropDownAlignThread.setPriority(Thread.MIN_PRIORITY);
            dropDownAlignThread.start();
        }
    }

    /**
     * Shifts the item suggestion drop-down left by the anchor's width.
     */
    private void alignDropDown(final View anchor) {
        itemInput.setDropDownHorizontalOffset(-anchor.getWidth());
    }

    /**
     * Shows HTML help that only its OK button closes. The focused view's parent serves only as the
     * inflation root for layout parameters, since attachToRoot is false.
     */
    private void showHelpDialog(final int messageId) {
        final AlertDialog.Builder helpBuilder = CompatUtils.newAlertDialogBuilder(this);
        helpBuilder.setCancelable(false);
        final View focus = getCurrentFocus();
        ViewGroup root;
        if (focus != null) {
            root = (ViewGroup) focus.getParent();
        } else {
            root = null;
        }
        final ScrollView helpView = (ScrollView) getDialogInflater().inflate(
                R.layout.dialog_help_simple, root, false);
        final TextView helpText = helpView.findViewById(R.id.help_text);
        helpText.setText(CompatUtils.fromHtml(getString(messageId), Html.FROM_HTML_SEPARATOR_LINE_BREAK_PARAGRAPH));
        helpBuilder.setView(helpView);
        helpBuilder.setPositiveButton(android.R.string.ok, null);
        final AlertDialog helpAlert = helpBuilder.create();
        helpAlert.show();
        DialogUtils.tintPositiveButton(this, helpAlert);
    }

    /**
     * Example: item "Milk" with an empty amount enables Save only when amounts are optional.
     * Delete is shown only for an entry already on the list.
     */
    private void updateButtons() {
        saveButton.setEnabled(!itemInput.getText().toString().trim().isEmpty()
                && (amountOptional || !amountInput.getText().toString().trim().isEmpty()));
        if ((entry != null) && (entry.getSortIndex() != -1)) {
            deleteButton.setVisibility(View.VISIBLE);
        } else {
            deleteButton.setVisibility(View.GONE);
        }
    }

    /**
     * Inflates with DialogBaseTheme so the help view takes dialog styling; the system inflater is
     * used only as a fallback.
     */
    private LayoutInflater getDialogInflater() {
        LayoutInflater dialogInflater = LayoutInflater
                .from(new ContextThemeWrapper(this, R.style.DialogBaseTheme));
        if (dialogInflater == null) {
            dialogInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        return dialogInflater;
    }

    /**
     * Joins the additional categories' labels with ", " and cuts the trailing two characters.
     * Example: [A, B] gives "A, B". Categories missing from categoryMap are skipped.
     */
    private void updateCategoryLabel() {
        final SpannableStringBuilder builder = new SpannableStringBuilder();
        for (final NodeData category : selectedCategories) {
            final CategoryNode node = categoryMap.get(category);
            if (node != null) {
                builder.append(node.buildSpannable(1, categoryMap)).append(", ");
            }
        }
        if (builder.length() > 0) {
            builder.delete(builder.length() - 2, builder.length());
            categoryValueText.setText(builder);
        } else {
            categoryValueText.setText("");
        }
    }

    /**
     * Fills the form from an entry. The color listener is detached while the checkbox is set, so
     * binding never opens the color picker. A zero price, sale price or deposit leaves its field
     * unchanged. A zero quantity leaves the amount field unchanged only when the amount is
     * optional, and otherwise shows "1".
     */
    private void bindEntry(final ListItem entry) {
        // Runs before the fields are filled; the text watchers call it again as setText changes
        // the item and amount.
        updateButtons();
        textColorCheck.setOnCheckedChangeListener(null);
        itemInput.setText(entry.getName());
        selectedCategories = entry.getAdditionalCategories();
        shelfPositions = entry.copyPositions();
        for (int i = 0; i < categoryAdapter.getCount(); i++) {
            if (categoryAdapter.getItem(i).getData().equals(entry.getCategory())) {
                categorySpinner.setSelection(i);
                break;
            }
        }
        if (entry.getPrice() != 0) {
            priceInput.setText(entry.formatPrice());
        }
        if (entry.hasSalePrice()) {
            specialPriceInput.setText(entry.formatSalePrice());
        }
        if (entry.hasDeposit()) {
            depositInput.setText(entry.formatDeposit());
        }
        if (entry.getQuantity() > 0) {
            amountInput.setText(entry.formatQuantity());
        } else if (!amountOptional) {
            amountInput.setText("1");
        }
        noteInput.setText(entry.getComment());
        updateCategoryLabel();
        // getPosition returns -1 for a unit not in the adapter, and then the current selection is
        // kept.
        final int position = unitAdapter.getPosition(entry.getUnit());
        if (position >= 0) {
            unitSpinner.setSelection(position);
        }
        importantCheck.setChecked(entry.isImportant());
        textColorView.setBackgroundColor(entry.getColor());
        textColorCheck.setChecked(entry.isColored());
        textColor = entry.getColor();
        if (entry.isColored()) {
            textColorView.setVisibility(View.VISIBLE);
        } else {
            textColorView.setVisibility(View.GONE);
        }
        textColorCheck.setOnCheckedChangeListener(textColorListener);
    }

    /**
     * Takes the ListItems that were specified as the pending entries. After calling this, the method will return null.
     *
     * @return The previous pending entries.
     */
    public static ArrayList<ListItem> takePendingEntries() {
        final ArrayList<ListItem> result = pendingEntries;
        pendingEntries = null;
        return result;
    }

    /**
     * Takes the ListItem that was specified as the pending entry. After calling this, the method will return null.
     *
     * @return The previous pending entry.
     */
    public static ListItem takePendingEntry() {
        final ListItem result = pendingEntry;
        pendingEntry = null;
        return result;
    }

    /**
     * Clears the handoff so a caller taking pendingEntry afterwards gets null.
     */
    public void cancel(final View view) {
        pendingEntry = null;
        setResult(Activity.RESULT_CANCELED, null);
        finish();
    }

    /**
     * Reports deletion through the "delete" extra with RESULT_OK. pendingEntry is not cleared
     * here, unlike cancel.
     */
    public void delete(final View view) {
        final Intent data = new Intent();
        data.putExtra("delete", true);
        setResult(Activity.RESULT_OK, data);
        finish();
    }

    /**
     * Builds one row for the primary category and one for each additional category, using
     * Integer.MAX_VALUE where no position is stored. Edits reach shelfPositions only when OK runs
     * applyShelfPositions; reordering is enabled once the dialog is shown.
     */
    public void openShelfPositionConfiguration(final View view) {
        final ItemListAdapter<ShelfEntry> mAdapter;
        mAdapter = new ItemListAdapter<>(getApplicationContext(), R.layout.line_input_shelf_position,
                null, null, null, null, null,
                1, new int[]{R.id.line_input_shelf_position_label,
                R.id.line_input_shelf_position_input});
        final View dialogView = getLayoutInflater().inflate(R.layout.dialog_edit_shelf_position, categorySpinner, false);
        final RecyclerView mList = (RecyclerView) dialogView.findViewById(R.id.dialog_edit_shelf_position_list);
        mList.setAdapter(mAdapter);
        mList.setLayoutManager(new LinearLayoutManager(this));
        mAdapter.setClickEnabled(false);
        mAdapter.setHoldEnabled(false);
        final NodeData category = ((CategoryNode) categorySpinner.getSelectedItem()).getData();
        final Integer pos = shelfPositions.get(category.getId());
        mAdapter.addItem(new ShelfEntry(category, pos == null ? Integer.MAX_VALUE : pos));
        for (final NodeData child : selectedCategories) {
            final Integer pos2 = shelfPositions.get(child.getId());
            mAdapter.addItem(new ShelfEntry(child, pos2 == null ? Integer.MAX_VALUE : pos2));
        }
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.activity_entry_add_label_shelf_position_text);
        builder.setView(dialogView);
        builder.setPositiveButton(android.R.string.ok, (dialog, which) -> applyShelfPositions(mAdapter, dialog, which));
        builder.setNegativeButton(android.R.string.cancel, null);
        final AlertDialog dialog = builder.create();
        dialog.show();
        mAdapter.setReorderable(true);
        DialogUtils.tintPositiveButton(this, dialog);
    }

    /**
     * Checking the box shows the swatch and opens the color chooser. Unchecking only hides the
     * swatch; textColor keeps its value for the next save.
     */
    private void onTextColorToggled(final CompoundButton buttonView, final boolean isChecked) {
        if (isChecked) {
            findViewById(R.id.activity_entry_add_layout_text_color).requestFocus();
            textColorView.setVisibility(View.VISIBLE);
            selectTextColor(buttonView);
        } else {
            textColorView.setVisibility(View.GONE);
        }
    }

    /**
     * The anonymous callback's b stores the chosen color in textColor and paints the swatch, and
     * its a does nothing. The views returned by g and f are given the theme's text colors, and g
     * also gets the theme's OK-button background.
     */
    public void selectTextColor(final View v) {
        final h picker = new h(this);
        picker.v(false).d(false).w(new h.a() {
            @Override
            public void b(final int id, final int color) {
                textColorView.setBackgroundColor(color);
                textColor = color;
            }

            @Override
            public void a() {
            }
        }).u(textColor).t(4);
        CompatUtils.setBackgroundCompat(picker.g(),
                ContextCompat.getDrawable(this,
                        SettingsHelper.darkMode ? R.color.button_selector_ok_dark
                                : R.color.button_selector_ok));
        picker.f().setTextColor(ContextCompat.getColor(this,
                SettingsHelper.darkMode ? R.color.text_dark : R.color.text));
        picker.g().setTextColor(ContextCompat.getColor(this,
                SettingsHelper.darkMode ? R.color.text_dark : R.color.text));
        picker.x();
    }

    public void save(final View v) {
        saveEntry(true);
    }

    /**
     * Listed items (sort index not -1) come before unlisted ones. Next comes the sorter's
     * suggestion order, and ties fall back to each category's position in categoryAdapter. A
     * category that is not found keeps index -1 and sorts first. Example: both unlisted with equal
     * suggestion order, a in category 2 and b in category 5 gives -1.
     */
    private int compareEntries(final ListItem a, final ListItem b) {
        if ((a.getSortIndex() != -1) && (b.getSortIndex() == -1)) {
            return -1;
        }
        if ((a.getSortIndex() == -1) && (b.getSortIndex() != -1)) {
            return 1;
        }
        final int c = EntrySorter.getSorter(getApplicationContext()).suggestionOrder.compare(a, b);
        if (c != 0) {
            return c;
        }
        int idx1 = -1;
        int idx2 = -1;
        for (int i = 0; i < categoryAdapter.getCount(); i++) {
            if (categoryAdapter.getItem(i).getData().getId() == a.getCategory().getId()) {
                idx1 = i;
            }
            if (categoryAdapter.getItem(i).getData().getId() == b.getCategory().getId()) {
                idx2 = i;
            }
            if ((idx1 != -1) && (idx2 != -1)) {
                break;
            }
        }
        if (idx1 < idx2) {
            return -1;
        }
        if (idx1 > idx2) {
            return 1;
        }
        // Reached only when c is 0 and both category indexes are equal, so it returns 0.
        return c;
    }

    public void showDepositHelp(final View v) {
        showHelpDialog(R.string.help_context_deposit);
    }

    public void showNoteHelp(final View v) {
        showHelpDialog(R.string.help_context_note);
    }

    public void showPriceSpecialHelp(final View v) {
        showHelpDialog(R.string.help_context_price_special);
    }

    public void showShelfPositionHelp(final View v) {
        showHelpDialog(R.string.help_context_shelf_position);
    }

    /**
     * Row model for the shelf-position dialog: one category and its position, with
     * Integer.MAX_VALUE meaning no position.
     */
    public static final class ShelfEntry implements NodeView {
        private final NodeData itemKey;
        private int shelfPosition;

        @Override
        public void updateView(final boolean darkMode, final int drawMode, final HashMap<NodeData, CategoryNode> map,
                               final ArrayList<TextView> views) {
            // View 0 shows the category name and view 1 the editable position, which is left blank
            // for Integer.MAX_VALUE.
            if ((views != null) && (views.size() > 1)) {
                views.get(0).setText(buildLabel(map));
                views.get(1).setText(shelfPosition == Integer.MAX_VALUE ? ""
                        : String.valueOf(shelfPosition));
            }
        }

        private Spannable buildLabel(final HashMap<NodeData, CategoryNode> map) {
            final SpannableString name = new SpannableString(
                    itemKey.toString());
            // Colors the name only when category colors are enabled and the category is in the
            // map.
            if (SettingsHelper.showCategoryColors && (map != null)) {
                final CategoryNode category = map.get(itemKey);
                if (category != null) {
                    final int color = category.getColor(map);
                    name.setSpan(new ForegroundColorSpan(color), 0, name.length(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
            return name;
        }

        @Override
        public String getLabel(final HashMap<NodeData, CategoryNode> map) {
            // Returns the raw number, so a row without a position yields the digits of
            // Integer.MAX_VALUE.
            return String.valueOf(shelfPosition);
        }

        @Override
        public int getColor(final HashMap<NodeData, CategoryNode> map) {
            return 0;
        }

        /**
         * Parses the typed position. Blank or "0" clears it to Integer.MAX_VALUE and "7" stores 7.
         * Non-numeric text such as "x" throws inside the try and keeps the previous value.
         */
        @Override
        public void setLabel(final String label) {
            try {
                if ((label.trim().length() == 0) || (Integer.parseInt(label.trim()) == 0)) {
                    shelfPosition = Integer.MAX_VALUE;
                } else {
                    shelfPosition = Integer.parseInt(label.trim());
                }
            } catch (final NumberFormatException e) {
                // ignore
            }
        }

        /**
         * Private, so rows are created only by openShelfPositionConfiguration.
         */
        private ShelfEntry(final NodeData itemKey, final int shelfPosition) {
            this.itemKey = itemKey;
            this.shelfPosition = shelfPosition;
        }
    }
}
