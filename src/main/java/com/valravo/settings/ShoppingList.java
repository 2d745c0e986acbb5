/*
 * Models one shopping list: its id, name, view mode, flags, optional own category tree, items,
 * default selection and selected category. write and the ObjectInputStream constructor form a
 * versioned binary format, and the constructor upgrades streams from version 4 or older to the
 * current fields. Identity rests on listId alone through equals, hashCode and matchesListId, so
 * regenerateId changes which saved list an instance matches. Categories come from the list's own
 * tree when present, otherwise from SettingsHelper. syncItemLinks uses that tree to repoint item
 * categories, then persists both the items and the list.
 */
package com.valravo.settings;

import android.content.Context;

import com.valravo.listitem.CategoryNode;
import com.valravo.listitem.ListItem;
import com.valravo.listitem.NodeData;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * A shopping list with its items and the default selection of the add-several dialog. The type decides where the local items live:
 * type 0 uses the shared items stored through SettingsHelper, type 1 keeps them in localItems, and
 * type 2 has none.
 */
public class ShoppingList {
    /**
     * Final, and handed out live by getItems, so callers that sort or edit it change this list
     * directly.
     */
    private final ArrayList<ListItem> items;
    private String listId;
    private String name;
    private boolean acceptParentCategories;
    private boolean amountOptional;
    /**
     * The reader maps the old boolean to 0 or 2 and folds a stored 3 into 2; widget code uses 2 to
     * choose list order over sort index.
     */
    private int viewMode;
    /**
     * getType can report 1 while this field still holds 0.
     */
    private int type;
    /**
     * Non-null only for type 1; both constructors and setType keep to this.
     */
    private ArrayList<ListItem> localItems;
    private NodeData selectedCategory;
    private ArrayList<ListItem> defaultSelection;
    /**
     * Null means the list uses the shared categories; when present, its root carries the list name
     * as label.
     */
    private CategoryNode categories;

    public ShoppingList(String name, int viewMode, boolean amountOptional, boolean categoriesSpecific, int type) {
        // The id is "<millis>_ID_<random double in [0, 5387)>". Besides equality, only its "_ID_"
        // part counts: it marks list files.
        this.listId = System.currentTimeMillis() + "_ID_" + (Math.random() * 5387);
        this.name = name;
        this.viewMode = viewMode;
        this.amountOptional = amountOptional;
        this.acceptParentCategories = true;
        this.categories = categoriesSpecific ? new CategoryNode(null, new NodeData(name)) : null;
        this.selectedCategory = null;
        this.type = type;
        // Only type 1 gets its own item store.
        this.localItems = type == 1 ? new ArrayList<>(0) : null;
        this.items = new ArrayList<>(0);
        this.defaultSelection = new ArrayList<>(0);
    }

    /**
     * Type 1 keeps the caller's list by reference; type 2 discards the items.
     */
    public synchronized void saveItems(Context context, ArrayList<ListItem> items) {
        if (type == 0) {
            SettingsHelper.saveShoppingItems(context, items);
        } else if (type == 1) {
            this.localItems = items;
        }
    }

    /**
     * Type 0 loads from shared storage on every call, type 1 returns the stored reference, and
     * type 2 gives null, which syncItemLinks treats as nothing to do.
     */
    public ArrayList<ListItem> resolveLocalItems(Context context) {
        ArrayList<ListItem> localItems = this.localItems;
        if (type == 0) {
            localItems = SettingsHelper.loadShoppingItems(context);
        } else if (type == 2) {
            localItems = null;
        }
        return localItems;
    }

    @Override
    public String toString() {
        return name;
    }

    @Override
    public boolean equals(Object other) {
        // Any object that is not a ShoppingList falls back to identity comparison, which is false.
        if (!(other instanceof ShoppingList)) return super.equals(other);
        return this.listId.equals(((ShoppingList) other).listId);
    }

    @Override
    public int hashCode() {
        return listId.hashCode();
    }

    /**
     * Field order must match the reading constructor exactly; a new field needs a higher
     * CURRENT_VERSION and a matching version check there.
     */
    public void write(ObjectOutputStream out) {
        try {
            out.writeInt(CURRENT_VERSION);
            out.writeUTF(listId);
            out.writeUTF(name);
            out.writeBoolean(amountOptional);
            out.writeInt(viewMode);
            out.writeBoolean(acceptParentCategories);
            // A boolean presence flag comes before each optional part, so the reader knows whether
            // to parse it.
            out.writeBoolean(categories != null);
            if (categories != null) categories.write(out);
            out.writeInt(type);
            // Local items are written only for type 1, mirroring the reader's check right after it
            // reads the type.
            if (type == 1) {
                out.writeInt(localItems.size());
                for (ListItem item : localItems) {
                    item.writeTo(out);
                }
            }
            out.writeInt(items.size());
            for (ListItem item : items) {
                item.writeTo(out);
            }
            out.writeInt(defaultSelection.size());
            for (ListItem item : defaultSelection) {
                item.writeTo(out);
            }
            out.writeBoolean(selectedCategory != null);
            if (selectedCategory != null) selectedCategory.write(out);
        } catch (Throwable throwable) {
            // Rethrows any failure, checked IOException included, without wrapping, so callers see
            // the original exception type.
            throw sneakyThrow(throwable);
        }
    }

    private static final int CURRENT_VERSION = 5;

    /**
     * Reads fields in write's order, branching on the leading version number to accept older
     * layouts.
     */
    public ShoppingList(ObjectInputStream in) {
        try {
            // Created first so the final field is assigned on every path.
            this.items = new ArrayList<>();
            this.defaultSelection = new ArrayList<>();
            int version = in.readInt();
            this.listId = in.readUTF();
            this.name = in.readUTF();
            this.amountOptional = in.readBoolean();
            if (version <= 4) {
                // Version 4 and older stored a boolean here: true becomes mode 2, false becomes
                // mode 0.
                this.viewMode = in.readBoolean() ? 2 : 0;
            } else {
                this.viewMode = in.readInt();
                if (this.viewMode == 3)
                    this.viewMode = 2;
            }
            // Streams up to version 2 have no acceptParentCategories flag, so it defaults to true and nothing
            // is read.
            this.acceptParentCategories = version <= 2 || in.readBoolean();

            if (version <= 1) {
                // Streams up to version 1 stored the type as a boolean (true becomes type 2) and
                // had no own categories, local items or default selection.
                this.type = in.readBoolean() ? 2 : 0;
                categories = null;
                localItems = null;
            } else {
                // The CategoryNode constructor reads its own subtree from the stream.
                categories = in.readBoolean() ? new CategoryNode(null, in) : null;
                this.type = in.readInt();
                if (type == 1) {
                    int count = in.readInt();
                    localItems = new ArrayList<>(count);
                    for (int i = 0; i < count; i++) {
                        localItems.add(new ListItem(in));
                    }
                }
            }

            int size = in.readInt();
            for (int i = 0; i < size; i++) {
                try {
                    // An item whose read throws IOException is dropped, and the loop continues
                    // with the next count.
                    this.items.add(new ListItem(in));
                } catch (IOException ignored) {
                }
            }
            // Streams of version 1 or older carry no default selection.
            if (version > 1) {
                size = in.readInt();
                for (int i = 0; i < size; i++) {
                    try {
                        this.defaultSelection.add(new ListItem(in));
                    } catch (IOException ignored) {
                    }
                }
            }
            // Short-circuits so the flag is read only from version 4 onward.
            if (version >= 4 && in.readBoolean()) {
                selectedCategory = new NodeData(in);
            } else {
                selectedCategory = null;
            }
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    /**
     * Returns a shallow copy, so callers can add or remove entries without touching the stored
     * selection; the ListItem objects themselves are shared.
     */
    public ArrayList<ListItem> getDefaultSelection() {
        return (ArrayList<ListItem>) this.defaultSelection.clone();
    }

    /**
     * T is inferred as RuntimeException at each call site, so checked exceptions pass through
     * without a throws clause.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable throwable)
            throws T {
        throw (T) throwable;
    }

    public CategoryNode resolveCategories(Context ctx) {
        return categories == null ? SettingsHelper.loadCategories(ctx) : categories;
    }

    /**
     * Only the reported value changes; the stored field stays 0, so write still stores 0.
     */
    public int getType() {
        // A type 0 list that has its own categories is reported as type 1.
        return isCategoriesSpecific() && type == 0 ? 1 : type;
    }

    /**
     * Same format as the constructor; afterwards equals and matchesListId no longer match the old
     * id.
     */
    public void regenerateId() {
        this.listId = System.currentTimeMillis() + "_ID_" + (Math.random() * 5387);
    }

    public boolean isCategoriesSpecific() {
        return categories != null;
    }

    /**
     * For each local item whose category has an entry in nodeLinkMap, swaps in that node's data.
     * Items and list are saved only if at least one item changed.
     */
    public void syncItemLinks(Context ctx,
                              HashMap<NodeData, CategoryNode> nodeLinkMap) {
        boolean updated = false;
        // For type 0 this is a freshly loaded copy, so the edits below persist only through
        // saveItems.
        ArrayList<ListItem> items = resolveLocalItems(ctx);
        if (items == null) return;
        for (ListItem item : items) {
            CategoryNode node = nodeLinkMap.get(item.getCategory());
            if (node != null) {
                item.setCategory(node.getData());
                updated = true;
            }
        }
        if (updated) {
            saveItems(ctx, items);
            SettingsHelper.saveShoppingList(ctx, this);
        }
    }

    public NodeData getSelectedCategory() {
        return selectedCategory;
    }

    public void setSelectedCategory(NodeData selectedCategory) {
        this.selectedCategory = selectedCategory;
    }

    public boolean isAmountOptional() {
        return amountOptional;
    }

    public boolean isAcceptParentCategories() {
        return acceptParentCategories;
    }

    public void setAcceptParentCategories(boolean acceptParentCategories) {
        this.acceptParentCategories = acceptParentCategories;
    }

    public boolean matchesListId(String listId) {
        return this.listId.equals(listId);
    }

    /**
     * Enabling keeps any existing tree; disabling drops it, so the list falls back to the shared
     * categories.
     */
    public void setCategoriesSpecific(boolean enabled) {
        if (enabled) {
            if (categories == null)
                categories = new CategoryNode(null, new NodeData(this.name));
        } else {
            categories = null;
        }
    }

    public void setAmountOptional(boolean amountOptional) {
        this.amountOptional = amountOptional;
    }

    /**
     * Returns the live list, unlike getDefaultSelection.
     */
    public ArrayList<ListItem> getItems() {
        return items;
    }

    public String getListId() {
        return listId;
    }

    public void setCategories(CategoryNode categories) {
        this.categories = categories;
    }

    public int countItems() {
        return items.size();
    }

    /**
     * Counts items whose isChecked is true; an empty list gives 0.
     */
    public int countCompleted() {
        int completed = 0;
        for (ListItem item : items) {
            if (item.isChecked()) completed++;
        }
        return completed;
    }

    public int getViewMode() {
        return viewMode;
    }

    public void setViewMode(int viewMode) {
        this.viewMode = viewMode;
    }

    public void setDefaultSelection(ArrayList<ListItem> defaultSelection) {
        this.defaultSelection = defaultSelection;
    }

    public void setName(String name) {
        this.name = name;
        // Keeps the label of the category root in step with the list name.
        if (this.categories != null) this.categories.setLabel(name);
    }

    /**
     * Switching to 0 or 2 clears and drops the local items, so switching back to 1 starts with an
     * empty list.
     */
    public void setType(int type) {
        this.type = type;
        if (type == 0 || type == 2) {
            if (this.localItems != null) {
                this.localItems.clear();
                this.localItems = null;
            }
        } else if (type == 1) {
            if (this.localItems == null)
                this.localItems = new ArrayList<>(0);
        }
    }
}
