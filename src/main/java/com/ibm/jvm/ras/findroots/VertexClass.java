package com.ibm.jvm.ras.findroots;

import com.ibm.jvm.ras.util.IntegerArray;

/**
 * Hold information about each class in the graph.
 */
public class VertexClass extends Base {

    String className() {
        return "VertexClass";
    }

    /**
     * The name of the class
     */
    String name;

    /** 
     * The total size taken by objects of this class so far.
     */
    long totalSize;

    int count;

    int type;

    int instanceSize;

    IntegerArray ids = new IntegerArray();

    public VertexClass(String name, int type, int instanceSize) {
        this.name = name;
        this.type = type;
        // instanceSize is kept only for type 1 and stays 0 for any other type.
        if (type == 1) {
            this.instanceSize = instanceSize;
        }
    }

    /**
     * Count the object as another member of the class
     */
    public void add(int id, int size) {
        ids.add(id);
        totalSize += size;
        count++;
    }

    /**
     * The number of objects in this class
     */
    public int count() {
        return count;
    }

    /**
     * The size taken up by all the objects of this class.
     */
    public long totalSize() {
        return totalSize;
    }

    /** 
     * The ids of the objects of this class, in the order they were added.
     */
    public IntegerArray ids() {
        return ids;
    }

    public String toString() {
        return name;
    }

}
