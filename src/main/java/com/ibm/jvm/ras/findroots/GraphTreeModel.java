/*
 * Adapts a graph of Vertex objects to Swing's TreeModel, rooted at the vertex that viewer.graph
 * returns for viewer.rootId. The leaf tests, child counts and child lookups are passed straight to
 * Vertex. getPath searches depth-first from that root for the vertex whose viewer.ids entry equals
 * a given node and returns the chain that leads to it. Listener registration and value edits are
 * accepted but ignored.
 */
package com.ibm.jvm.ras.findroots;

import java.util.Stack;

import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

class GraphTreeModel implements TreeModel {
	TreeViewer viewer;

	Vertex root;

	GraphTreeModel(TreeViewer viewer) {
		this.viewer = viewer;
		root = viewer.graph.getVertex(viewer.rootId);
	}

	public Object getRoot() {
		return root;
	}

	public boolean isLeaf(Object node) {
		return ((Vertex)node).isLeaf();
	}

	public int getChildCount(Object node) {
		return ((Vertex)node).getChildCount();
	}

	public Object getChild(Object node, int index) {
		return ((Vertex)node).getChild(index);
	}

	public int getIndexOfChild(Object node, Object child) {
		throw new Error("call to getIndexOfChild unimplemented!");
	}

	/**
	 * The stack holds the current chain from the root, and passing null starts a new search from
	 * getRoot(). Each child is pushed and tested through viewer.ids at index child.id() - 1, so
	 * ids is indexed by vertex id minus one. A match returns the whole stack, root included.
	 * Otherwise the search recurses and then pops the child. The root itself is never tested, and
	 * null means no descendant matched. For example, if root R has child A whose entry equals
	 * node, the result is [R, A].
	 */
	public Object[] getPath(int node, Stack stack) {
		if (stack == null) {
			stack = new Stack();
			stack.push(getRoot());
		}
		Vertex v = (Vertex)stack.peek();
		for (int i = 0; i < v.getChildCount(); ++i) {
			Vertex child = v.getChild(i);
			stack.push(child);
			if (viewer.ids.get(child.id() - 1) == node) {
				return stack.toArray();
			}
			Object result[] = getPath(node, stack);
			if (result != null) {
				return result;
			}
			stack.pop();
		}
		return null;
	}

	public void valueForPathChanged(TreePath path, Object newValue) {
	}

	public void addTreeModelListener(TreeModelListener l) {
	}

	public void removeTreeModelListener(TreeModelListener l) {
	}

}
