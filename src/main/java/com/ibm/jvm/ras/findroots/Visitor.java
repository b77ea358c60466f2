package com.ibm.jvm.ras.findroots;

/**
 * A scanning interface to the graph.  Instead of copying everything out of the
 * graph into the search class,  whatever it is, we can calculate while scanning.
 *
 *
 * Graph calls us on and before and after visiting each node, so this way
 * we don't have to do stacks.
 */
public abstract class Visitor {
    /**
     * Every hook defaults to doing nothing, so a subclass overrides only the ones it needs.
     */
    public void init() {
    }

    public void enterNode(int id, int edgeid) {
    }

    /**
     * By default the search goes on at every node.
     */
    public boolean continueSearch(int id, int edgeid) {
	return true;
    }

    /** 
     * Before we know if we're going to recurse into a child
     * edge.
     */
    public void visitChild(int fromid, int toid, boolean down, int expected) {
    }
    public void visitChildAtExit(int fromid, int toid, boolean down) {
    }

    public void exitNode(int id, int edgeid) {
    }

    /**
     * Down edges are followed unless a subclass returns true here.
     */
    boolean ignoreDownEdges() {
        return false;
    }

    public Object result() {
        return null;
    }

    public boolean sort() {
        return false;
    }

    public int getCount(int index) {
        return 0;
    }
}
