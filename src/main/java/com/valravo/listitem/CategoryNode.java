/*
 * Holds a tree of categories in which each node wraps a NodeData, links to its parent and keeps
 * its children in an array that is null when it has none. Nodes are told apart by NodeData id, not
 * by object identity: lookups, duplicate checks on insert and removal all compare ids. The tree is
 * saved depth-first by write and rebuilt by the stream constructor, which must read fields in the
 * same order. A non-root node's label is prefixed with a dash title built from its parent.
 * indexNodes flattens the whole tree into a map keyed by NodeData.
 */
package com.valravo.listitem;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.valravo.R;
import com.valravo.settings.SettingsHelper;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class CategoryNode implements SpannableNodeView{
    /**
     * Set only on the root, through setLabel; while it is null, getLabel builds the text from the
     * parent chain.
     */
    private String label;

    /**
     * Null until a child is added; removeChild can leave it as an empty array, which hasChildren
     * also treats as no children.
     */
    private CategoryNode[] children;
    private NodeData data;
    /**
     * Null for the root; copyTree, createCopyNode, setLabel and buildTitle each branch on that
     * case.
     */
    private CategoryNode parent;

    public CategoryNode(CategoryNode parent, NodeData data) {
        this.parent = parent;
        this.data = data;

        this.children = null;
    }

    /**
     * Does nothing when the node or its data is null.
     */
    public static void setItemColor(CategoryNode categoryNode, int color) {
        if (categoryNode != null) {
            NodeData data = categoryNode.getData();
            if (data != null) {
                data.setColor(color);
            }
        }
    }

    /**
     * Walks up the parent chain comparing ids; this node itself is not checked, so a root always
     * returns false.
     */
    private boolean hasAncestorWithId(NodeData data) {
        boolean bResult = false;

        if (parent != null) {
            bResult = parent.data.getId() == data.getId();
            if (!bResult) {
                bResult = parent.hasAncestorWithId(data);
            }
        }

        return bResult;
    }

    /**
     * Title this node lends to its children's labels: a root yields "—", any other node "— name
     * —".
     */
    private String buildTitle() {
        String title = "—";
        if (parent != null) {
            title += " " + data.toString() + " —";
        }

        return title;
    }

    /**
     * Nodes are collected pre-order, so if two nodes share an id the later one overwrites the
     * earlier entry, since NodeData keys compare by id.
     */
    public static HashMap<NodeData, CategoryNode> indexNodes(CategoryNode tree) {
        ArrayList<CategoryNode> allNodes = tree.collectNodes(new ArrayList<>());

        HashMap<NodeData, CategoryNode> allNodesMap = new HashMap<>();
        for (CategoryNode node : allNodes) {
            allNodesMap.put(node.getData(), node);
        }

        return allNodesMap;
    }

    /**
     * Depth-first, pre-order search returning the first node whose id matches; a null itemName
     * skips the name check, otherwise the name must match as well.
     */
    private CategoryNode findNode(CategoryNode node, String itemName, long id) {
        if (node.getData().getId() == id && (itemName == null || node.getData().toString().equals(itemName))) {
            return node;
        }
        if (node.hasChildren()) {
            for (CategoryNode childNode : node.getChildren()) {
                CategoryNode result = findNode(childNode, itemName, id);
                if (result != null) {
                    return result;
                }
            }
        }

        return null;
    }

    private CategoryNode getRoot() {
        CategoryNode current = this;
        while (current.hasParent()) {
            current = current.getParent();
        }
        return current;
    }

    public void setChildren(CategoryNode[] children) {
        this.children = children;
    }

    public void renameItem(String newName) {
        data.setName(newName);
    }

    /**
     * Layout per node: version int 1, the NodeData, a boolean for children, then the child count
     * and each child written recursively in order. An empty children array writes false, so it
     * reads back as null.
     */
    public void write(ObjectOutputStream outStream) throws IOException {
        outStream.writeInt(1); //  version
        data.write(outStream);

        outStream.writeBoolean(hasChildren());
        if (hasChildren()) {
            outStream.writeInt(children.length);
            for (CategoryNode child : children) {
                child.write(outStream);
            }
        }
    }

    @Override
    public void updateView(boolean darkMode, int drawMode, HashMap<NodeData, CategoryNode> allNodesMap, ArrayList<TextView> caches) {
        // Only the first cached TextView is filled; a null or empty list leaves the view
        // unchanged.
        if (caches != null && caches.size() > 0) {
            TextView text = caches.get(0);
            text.setText(buildSpannable(drawMode, allNodesMap));
        }
    }

    @Override
    public String getLabel(HashMap<NodeData, CategoryNode> allNodesMap) {

        String result = label;
        if (result == null) {
            // Example: a child "Fruit" of the root gets "— Fruit"; its child "Apples" gets "—
            // Fruit — Apples"; a root with no stored label gets just its name, as trim drops the
            // leading space.
            result = ((parent != null ? parent.buildTitle() : "") + " " + data.toString()).trim();
        }

        return result;
    }

    @Override
    public void setLabel(String label) {
        // A root keeps the text in label and leaves its data name alone; any other node renames
        // its data instead.
        if (parent == null) {
            this.label = label;
        } else {
            data.setName(label);
        }
    }

    /**
     * drawMode 1 shows the full label, coloured by the node's colour only when showCategoryColors is set.
     * Any other mode shows just the name.
     */
    @Override
    public Spannable buildSpannable(int drawMode, HashMap<NodeData, CategoryNode> allNodesMap) {
        // toString goes through getLabel(null), so in drawMode 1 the text is the full
        // parent-prefixed label and allNodesMap is not consulted.
        Spannable text = new SpannableString(toString());
        if (drawMode == 1 && SettingsHelper.showCategoryColors) {
            text.setSpan(new ForegroundColorSpan(data.getColor()), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else if (drawMode != 1){
            text =  new SpannableString(data.toString());
        }

        return text;
    }

    @Override
    public int getColor(HashMap<NodeData, CategoryNode> allNodesMap) {
        return data.getColor();
    }

    /**
     * Equality here is by id. The search covers this node and every descendant; with
     * searchParents, a match among this node's ancestors also counts. The flag is passed down, so
     * each child also checks its own ancestors, which include this node.
     */
    public boolean containsCategory(NodeData category, boolean searchParents) {
        boolean result = this.data.equals(category);
        if (!result && this.children != null) {
            for (CategoryNode child : children) {
                result = child.containsCategory(category, searchParents);
                if (result) {
                    break;
                }
            }
        }

        if (!result && searchParents) {
            result = hasAncestorWithId(category);
        }

        return result;
    }

    public CategoryNode getOrAddChild(NodeData childData) {
        // A child with this node's own id is refused and null is returned.
        if (!(childData.getId() != data.getId())) {
            return null;
        }
        if (children == null) {
            CategoryNode node = new CategoryNode(this, childData);
            children = new CategoryNode[] { node };

            return node;
        }

        CategoryNode node = null;
        boolean bExists = false;

        // An existing child with the same id is returned as is; its data is not replaced by
        // childData.
        for (CategoryNode child : children) {
            if (child.getData().getId() == childData.getId()) {
                bExists = true;
                node = child;
                break;
            }
        }

        if (!bExists) {
            node = new CategoryNode(this, childData);

            // Example: with children [A, B], adding C builds [A, B, C]; the new node always goes
            // last.
            CategoryNode[] newChildren = new CategoryNode[children.length + 1];
            newChildren[newChildren.length - 1] = node;
            System.arraycopy(children, 0, newChildren, 0, children.length);

            children = newChildren;
        }

        return node;
    }

    public void addChild(CategoryNode child) {
        child.parent = this;
        // An empty array is replaced outright, just as null is.
        if (this.children == null || this.children.length == 0) {
            this.children = new CategoryNode[] { child };

            return;
        }

        boolean bExists = false;

        // A child whose id is already present is not added and the earlier child stays.
        for (CategoryNode aChild : this.children) {
            if (child.getData().getId() == aChild.getData().getId()) {
                bExists = true;
                break;
            }
        }

        if (!bExists) {
            CategoryNode[] newChildren = new CategoryNode[children.length + 1];
            newChildren[newChildren.length - 1] = child;
            System.arraycopy(children, 0, newChildren, 0, children.length);

            children = newChildren;
        }
    }

    public void clearChildren() {
        children = null;
    }

    public CategoryNode copyTree() {
        // Only a root can be copied; any other node returns null.
        if (parent != null) {
            return null;
        }

        // Copies keep their ids through NodeData.copy, so they equal the originals under equals
        // and hashCode. Only the root, its children and their children are copied; any deeper
        // nodes are left out.
        CategoryNode newTree = new CategoryNode(null, data.copy());
        if (hasChildren()) {
            int childrenLen = children.length;
            CategoryNode[] newChildren = new CategoryNode[childrenLen];
            for (int i = 0; i < childrenLen; i++) {
                newChildren[i] = new CategoryNode(newTree, children[i].getData().copy());
                if (children[i].hasChildren()) {
                    int length = children[i].getChildren().length;
                    CategoryNode[] grandChildren = new CategoryNode[length];
                    for (int j = 0; j < length; j++) {
                        grandChildren[j] = new CategoryNode(newChildren[i], children[i].getChildren()[j].getData().copy());
                    }
                    newChildren[i].children = grandChildren;
                }
            }
            newTree.children = newChildren;
        }
        return newTree;
    }

    public CategoryNode createCopyNode(Context context) {
        // A root cannot be duplicated and returns null.
        if (!hasParent()) {
            return null;
        }

        // New NodeData gets a fresh id, so the copy and its children never equal the originals;
        // only names and colours are carried over.
        NodeData newData = new NodeData(data.toString() + " " + context.getString(R.string.action_category_copy));
        newData.setColor(data.getColor());

        // The copy points at this node's parent but is not put into the parent's children array;
        // only direct children are copied, without their own children.
        CategoryNode copyNode = new CategoryNode(this.parent, newData);
        if (this.children != null) {
            for (CategoryNode child : children) {
                NodeData childData = new NodeData(child.getData().toString());
                childData.setColor(child.getData().getColor());
                copyNode.getOrAddChild(childData);
            }
        }

        return copyNode;
    }

    public NodeData findCategory(String name, long id) {
        // find category
        if (id != -1) {
            // Starting at the root covers the whole tree, not just this node's subtree.
            CategoryNode current = getRoot();
            CategoryNode result = findNode(current, name, id);
            if (result != null) {
                return result.getData();
            }
        }

        return data;
    }

    public NodeData getData() {
        return data;
    }

    public String getIndentFor(NodeData childNode) {
        // Returns "" for the node itself or when it is not found within two levels, two spaces for
        // a direct child and four for a grandchild.
        String result = "";

        // the node itself
        if (data.equals(childNode)) {
            return result;
        }

        if (hasChildren()) {
            for (CategoryNode child : children) {
                if (child.getData().equals(childNode)) {
                    result = "  ";
                    break;
                }

                // check child
                if (child.hasChildren()) {
                    for (CategoryNode sub : child.getChildren()) {
                        if (sub.getData().equals(childNode)) {
                            result = "    ";
                            break;
                        }
                    }
                    // Stops scanning siblings once a grandchild has matched.
                    if (!result.isEmpty()) {
                        break;
                    }
                }
            }
        }

        return result;
    }

    public CategoryNode[] getChildren() {
        return children;
    }

    public ArrayList<CategoryNode> collectNodes(ArrayList<CategoryNode> nodes) {

        nodes.add(this);
        if (hasChildren()) {
            for (CategoryNode child : children) {
                // Null children, or children with null data, are skipped along with their
                // subtrees; this node itself is always added.
                if (child != null && child.getData() != null) {
                    nodes = child.collectNodes(nodes);
                }
            }
        }
        return nodes;
    }

    /**
     * Reads in exactly the order write produces: version, data, children flag, count, then each
     * child, which is built with this node as its parent.
     */
    public CategoryNode(CategoryNode parent, ObjectInputStream in) throws IOException {
        int version = in.readInt();

        data = new NodeData(in);

        this.parent = parent;
        if (in.readBoolean()) {
            children = new CategoryNode[in.readInt()];
            for (int i = 0; i < children.length; i++) {
                children[i] = new CategoryNode(this, in);
            }

        }
    }

    @NonNull
    public String toString() {
        return getLabel(null);
    }

    public CategoryNode getParent() {
        return parent;
    }

    /**
     * True when this node's data equals the item's category or any NodeData returned by its
     * getAdditionalCategories().
     */
    public boolean matchesShoppingItem(ListItem shoppingItem) {
        CategoryNode node = this;

        boolean result = node.data.equals(shoppingItem.getCategory());
        if (!result) {
            // Reached only when the main category differs; the returned array must not be null,
            // since it is iterated without a check.
            NodeData[] productCategories = shoppingItem.getAdditionalCategories();
            for (NodeData category : productCategories) {
                if (node.data.equals(category)) {
                    result = true;
                    break;
                }
            }
        }

        return result;
    }

    public boolean hasChildren() {
        return children != null && children.length > 0;
    }

    public boolean hasParent() {
        return parent != null;
    }

    /**
     * Drops every child with the given node's id; removing the last child leaves an empty array,
     * not null.
     */
    public void removeChild(CategoryNode categoryNode) {
        if (children != null) {
            ArrayList<CategoryNode> newChildren = new ArrayList<>();
            for (CategoryNode child : children) {
                if (child.getData().getId() != categoryNode.getData().getId()) {
                    newChildren.add(child);
                }
            }

            children = newChildren.toArray(new CategoryNode[newChildren.size()]);
        }
    }
}
