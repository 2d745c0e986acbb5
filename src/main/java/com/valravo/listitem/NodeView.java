/*
 * Contract for showing a node: refresh cached TextViews, read or set its label, and give its
 * colour, each receiving a NodeData-keyed map of nodes.
 */
package com.valravo.listitem;

import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public interface NodeView {
    void updateView(boolean darkMode, int drawMode, HashMap<NodeData, CategoryNode> allNodesMap, ArrayList<TextView> caches);
    String getLabel(HashMap<NodeData, CategoryNode> allNodesMap);
    void setLabel(String label);
    int getColor(HashMap<NodeData, CategoryNode> allNodesMap);
}
