/*
 * Adds to NodeView a method that builds the node's styled text for a given draw mode.
 */
package com.valravo.listitem;

import android.text.Spannable;

import java.util.HashMap;

public interface SpannableNodeView extends NodeView {
    Spannable buildSpannable(int drawMode, HashMap<NodeData, CategoryNode> allNodesMap);
}
