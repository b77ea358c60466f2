package com.ibm.jvm.ras.findroots.explorer;

import java.util.Stack;
import java.util.Vector;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * The heap as a tree: below the root are the graph's roots, and an object's children are the
 * objects it refers to.
 */
public class ExplorerChildTreeModel implements TreeModel {
  Graph graph;
  Vector listeners = new Vector();

  public ExplorerChildTreeModel(Graph graph) {
    this.graph = graph;
  }

  public Graph graph() {
    return graph;
  }

  /**
   * An object in the tree at a position among its parent's children; equal when both match, so an
   * object referred to twice by one parent gives two rows.
   */
  class Node {
    int index, position;

    Node(int index, int position) {
      this.index = index;
      this.position = position;
    }

    public boolean equals(Object o) {
      return o instanceof Node && ((Node)o).index == index && ((Node)o).position == position;
    }

    public int hashCode() {
      return index;
    }

    public String toString() {
      return graph.label(index);
    }
  }

  /**
   * Placeholder root string; the graph's roots are offered below it.
   */
  public Object getRoot() {
    return "dummy root";
  }

  int[] children(Object parent) {
    return parent instanceof Node ? graph.children(((Node)parent).index) : graph.roots;
  }

  public boolean isLeaf(Object node) {
    return getChildCount(node) == 0;
  }

  public int getChildCount(Object parent) {
    return children(parent).length;
  }

  public Object getChild(Object parent, int index) {
    return new Node(children(parent)[index], index);
  }

  public int getIndexOfChild(Object parent, Object child) {
    Node n = (Node)child;
    int[] kids = children(parent);
    return n.position < kids.length && kids[n.position] == n.index ? n.position : -1;
  }

  int getIndexOfChild(int[] kids, int index) {
    for (int i = 0; i < kids.length; i++) {
      if (kids[i] == index) return i;
    }
    return -1;
  }

  /**
   * The path from the root to the object at address purpose, built on stack, or null.
   */
  public Object[] getPath(int purpose, Stack stack) {
    int[] path = graph.pathTo(purpose & 0xffffffffl);
    if (path == null) return null;
    stack.push(getRoot());
    for (int i = 0; i < path.length; i++) {
      stack.push(new Node(path[i], getIndexOfChild(children(stack.peek()), path[i])));
    }
    return stack.toArray();
  }

  /**
   * Tells the tree that the graph has been filled.
   */
  public void graphChanged() {
    TreeModelEvent e = new TreeModelEvent(this, new Object[] {getRoot()});
    for (int i = 0; i < listeners.size(); i++) {
      ((TreeModelListener)listeners.elementAt(i)).treeStructureChanged(e);
    }
  }

  /**
   * Edits are ignored because the tree is never edited.
   */
  public void valueForPathChanged(TreePath path, Object newValue) {

  }

  public void addTreeModelListener(TreeModelListener l) {
    listeners.addElement(l);
  }

  public void removeTreeModelListener(TreeModelListener l) {
    listeners.removeElement(l);
  }
}
