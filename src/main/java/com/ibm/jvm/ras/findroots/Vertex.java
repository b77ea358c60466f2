package com.ibm.jvm.ras.findroots;

import com.ibm.jvm.ras.util.IntEnumeration;

/** Represents a single object in the heap, assigning it a vertex
 * in the graph.
 */
public class Vertex extends Base {

    String className() {
        return "Vertex";
    }

    protected SimpleGraph graph;
    protected int index;
    protected Vertex[] children;
    protected Vertex parent;

    /**
     * @param graph the graph this vertex belongs to
     * @param index the index of the vertex in vertexIds
     */
    protected Vertex(SimpleGraph graph, int index) {
        this.graph = graph;
        this.index = index;
    }

    /**
     * The vertex id of this object
     */
    public int id() {
        // index is a position in graph.vertexIds; the id is the value stored there.
        return graph.vertexIds.get(index);
    }

    /**
     * Not supported for a single vertex.
     */
    public int reachability() {
        // Calling this on a single vertex is an error; Assert(false) is reached on every call.
        Assert(false);
        return 0;
    }

    /**
     * @return whether or not this vertex has children that need to be scanned
     */
    public boolean isLeaf() {
        return graph.isLeaf(id());
    }

    /**
     * The number of children for this vertex
     */
    public int getChildCount() {
        return graph.getChildCount(id());
    }

    /**
     * The child of this vertex with the specified index
     * @param which which child to return, between 0 and getChildCount()-1
     */
    public Vertex getChild(int which) {
        return getChildren()[which];
    }

    /**
     * The child vertices of this vertex.
     * NB: this is calculated on first use.
     */
    public Vertex[] getChildren() {
        // Children are built on first call and cached; later calls return the same array.
        if (children == null) {
            // The array is sized from getChildCount, so the enumeration must yield exactly that
            // many ids.
            children = new Vertex[getChildCount()];
            int index = 0;
            // This local shadows the field; this.children below is the array being filled.
            IntEnumeration children = graph.getChildren(id());
            while (children.hasMoreElements()) {
                int childId = children.nextInt();
                this.children[index] = graph.getVertex(childId);
                index++;
            }
        }
        return children;
    }

    /**
     * The index of this vertex in the vertexIds array in the graph
     */
    public int index() {
        return index;
    }

    public String toString() {
	// With no print client the label is just the hex id.
	if (graph.client == null) {
	    return "0x" + hex(id());
	} else {
	    return graph.client.getName(id());
	}
    }

    public boolean equals(Object o) {
        Vertex other = (Vertex) o;
        // Equality compares only the index, not the graph.
        return this.index == other.index;
    }
}
