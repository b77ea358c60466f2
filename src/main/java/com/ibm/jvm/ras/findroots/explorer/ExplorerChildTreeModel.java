package com.ibm.jvm.ras.findroots.explorer;

import java.util.Stack;

import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * Every node is a leaf with no children, so a tree on this model shows only the placeholder root.
 */
public class ExplorerChildTreeModel implements TreeModel {
  Graph graph;

  public ExplorerChildTreeModel(Graph graph) {
    this.graph = graph;
  }

  /**
   * Placeholder root string; no node is ever offered below it.
   */
  public Object getRoot() {
    return "dummy root";
  }

  public boolean isLeaf(Object node) {
    return true;
  }

  public int getChildCount(Object parent) {
    return 0;
  }

  public Object getChild(Object parent, int index) {
    throw new Error("call to getIndexOfChild unimplemented!");
  }

  public int getIndexOfChild(Object parent, Object child) {
    throw new Error("call to getIndexOfChild unimplemented!");
  }

  public Object[] getPath(int purpose, Stack stack) {
    throw new Error("call to getIndexOfChild unimplemented!");
  }

  /**
   * Edits and listeners are ignored because the tree never changes.
   */
  public void valueForPathChanged(TreePath path, Object newValue) {

  }

  public void addTreeModelListener(TreeModelListener l) {

  }

  public void removeTreeModelListener(TreeModelListener l) {

  }
}
