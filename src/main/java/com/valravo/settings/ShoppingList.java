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
 * A shopping list with its items and archived items. The type decides where the local items live:
 * type 0 uses the shared items stored through SettingsHelper, type 1 keeps them in localItems, and
 * type 2 has none.
 */
public class ShoppingList {
    private final ArrayList<ListItem> items;
    private String listId;
    private String name;
    private boolean showNotes;
    private boolean shared;
    private int viewMode;
    private int type;
    private ArrayList<ListItem> localItems;
    private NodeData cloudKey;
    private ArrayList<ListItem> archivedItems;
    private CategoryNode syncLink;

    public ShoppingList(String name, int viewMode, boolean shared, boolean syncLinked, int type) {
        // The id is "<millis>_ID_<random double in [0, 5387)>". Only equality is ever checked,
        // never its structure.
        this.listId = System.currentTimeMillis() + "_ID_" + (Math.random() * 5387);
        this.name = name;
        this.viewMode = viewMode;
        this.shared = shared;
        this.showNotes = true;
        this.syncLink = syncLinked ? new CategoryNode(null, new NodeData(name)) : null;
        this.cloudKey = null;
        this.type = type;
        // localItems is non-null only for type 1, and write() depends on that.
        this.localItems = type == 1 ? new ArrayList<>(0) : null;
        this.items = new ArrayList<>(0);
        this.archivedItems = new ArrayList<>(0);
    }

    public synchronized void saveItems(Context context, ArrayList<ListItem> items) {
        if (type == 0) {
            SettingsHelper.saveShoppingItems(context, items);
        } else if (type == 1) {
            this.localItems = items;
        }
    }

    /**
     * Returns the shared stored items for type 0, null for type 2, and the localItems field for
     * any other type.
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
        // Any non-ShoppingList falls back to identity comparison. Two lists are equal when their
        // ids match, whatever their other fields are.
        if (!(other instanceof ShoppingList)) return super.equals(other);
        return this.listId.equals(((ShoppingList) other).listId);
    }

    @Override
    public int hashCode() {
        return listId.hashCode();
    }

    /**
     * The field order here must match the reading constructor exactly. Bump CURRENT_VERSION and
     * add a branch there whenever the order changes. Any failure is rethrown unchecked.
     */
    public void write(ObjectOutputStream out) {
        try {
            out.writeInt(CURRENT_VERSION);
            out.writeUTF(listId);
            out.writeUTF(name);
            out.writeBoolean(shared);
            out.writeInt(viewMode);
            out.writeBoolean(showNotes);
            out.writeBoolean(syncLink != null);
            if (syncLink != null) syncLink.write(out);
            out.writeInt(type);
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
            out.writeInt(archivedItems.size());
            for (ListItem item : archivedItems) {
                item.writeTo(out);
            }
            out.writeBoolean(cloudKey != null);
            if (cloudKey != null) cloudKey.write(out);
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    /**
     * Streams with a lower version are still readable through the version branches in the reading
     * constructor.
     */
    private static final int CURRENT_VERSION = 5;

    public ShoppingList(ObjectInputStream in) {
        try {
            this.items = new ArrayList<>();
            this.archivedItems = new ArrayList<>();
            int version = in.readInt();
            this.listId = in.readUTF();
            this.name = in.readUTF();
            this.shared = in.readBoolean();
            if (version <= 4) {
                // Streams up to version 4 stored the view mode as a boolean: true maps to mode 2
                // and false to mode 0.
                this.viewMode = in.readBoolean() ? 2 : 0;
            } else {
                this.viewMode = in.readInt();
                // A stored mode 3 is always read back as mode 2.
                if (this.viewMode == 3)
                    this.viewMode = 2;
            }
            // Streams up to version 2 have no showNotes flag, so it defaults to true and nothing
            // is read.
            this.showNotes = version <= 2 || in.readBoolean();

            if (version <= 1) {
                // Streams up to version 1 stored the type as a boolean (true becomes type 2) and
                // had no sync link, local items or archive.
                this.type = in.readBoolean() ? 2 : 0;
                syncLink = null;
                localItems = null;
            } else {
                syncLink = in.readBoolean() ? new CategoryNode(null, in) : null;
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
                // An item that throws IOException is skipped and the loop goes on. Where the
                // stream stands afterwards depends on how much ListItem consumed.
                try {
                    this.items.add(new ListItem(in));
                } catch (IOException ignored) {
                }
            }
            if (version > 1) {
                size = in.readInt();
                for (int i = 0; i < size; i++) {
                    try {
                        this.archivedItems.add(new ListItem(in));
                    } catch (IOException ignored) {
                    }
                }
            }
            if (version >= 4 && in.readBoolean()) {
                cloudKey = new NodeData(in);
            } else {
                cloudKey = null;
            }
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    public ArrayList<ListItem> getArchivedItems() {
        // A shallow copy: callers may change the list itself, but the ListItem objects are shared.
        return (ArrayList<ListItem>) this.archivedItems.clone();
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable throwable)
            throws T {
        throw (T) throwable;
    }

    public CategoryNode resolveSyncLink(Context ctx) {
        return syncLink == null ? SettingsHelper.loadCategories(ctx) : syncLink;
    }

    public int getType() {
        // A type 0 list that has a sync link is reported as type 1.
        return isCategoriesSpecific() && type == 0 ? 1 : type;
    }

    public void regenerateId() {
        this.listId = System.currentTimeMillis() + "_ID_" + (Math.random() * 5387);
    }

    public boolean isCategoriesSpecific() {
        return syncLink != null;
    }

    /**
     * Points each local item at the data of its linked node. Type 2 lists return early, and
     * nothing is saved unless some item changed.
     */
    public void syncItemLinks(Context ctx,
                              HashMap<NodeData, CategoryNode> nodeLinkMap) {
        boolean updated = false;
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
            // For type 1, saveItems only replaces localItems in memory, so the whole list must be
            // saved as well to persist them.
            SettingsHelper.saveShoppingList(ctx, this);
        }
    }

    public NodeData getSyncLink() {
        return cloudKey;
    }

    public void setCloudKey(NodeData cloudKey) {
        this.cloudKey = cloudKey;
    }

    public boolean getShared() {
        return shared;
    }

    public boolean getShowNotes() {
        return showNotes;
    }

    public void setShowNotes(boolean showNotes) {
        this.showNotes = showNotes;
    }

    public boolean matchesListId(String listId) {
        return this.listId.equals(listId);
    }

    public void setCategoriesSpecific(boolean enabled) {
        if (enabled) {
            // Enabling keeps an existing link, and its children, untouched.
            if (syncLink == null)
                syncLink = new CategoryNode(null, new NodeData(this.name));
        } else {
            syncLink = null;
        }
    }

    public void setShared(boolean shared) {
        this.shared = shared;
    }

    /**
     * Returns the live list, unlike getArchivedItems.
     */
    public ArrayList<ListItem> getItems() {
        return items;
    }

    public String getListId() {
        return listId;
    }

    public void setSyncLink(CategoryNode syncLink) {
        this.syncLink = syncLink;
    }

    public int countItems() {
        return items.size();
    }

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

    public void setArchivedItems(ArrayList<ListItem> archivedItems) {
        this.archivedItems = archivedItems;
    }

    public void setName(String name) {
        this.name = name;
        // Keeps the label of the sync root in step with the list name.
        if (this.syncLink != null) this.syncLink.setLabel(name);
    }

    public void setType(int type) {
        this.type = type;
        // Switching to type 0 or 2 discards the local items. Switching to type 1 starts with an
        // empty list if none exists.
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
