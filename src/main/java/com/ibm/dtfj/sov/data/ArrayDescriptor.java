package com.ibm.dtfj.sov.data;

/**
 * Abstraction of an Array as a Datatype Descriptor position reported in the structural XML data.
 * This merely holds the data reported for the array. Usage is typically hidden from the user, showing a
 * repated virtual structural tree with indexing on arrays instead.
 */
public class ArrayDescriptor extends DescriptorMember {

    /** First index */
    private int IndexFirst;
    
    /** Last index, terminates array */
    private int IndexLast;
    
    /** Number of dimensions of this array */
    private int Dimensions;

    
    /**
     * Get the first index
     * @return int the first index of this array
     */
    public int getIndexFirst() {
        return IndexFirst;
    }

    /**
     * Set the first index
     * @param FirstIndex the first index of this array
     */
    public void setIndexFirst(int FirstIndex) {
        // Stored as given; nothing here checks it against IndexLast, so callers keep the range
        // consistent.
        this.IndexFirst = FirstIndex;
    }

    /**
     * Get the last index of this array
     * @return int the last index of this array
     */
    public int getIndexLast() {
        return IndexLast;
    }

    /**
     * Set the last index
     * @param LastIndex the last index of this array
     */
    public void setIndexLast(int LastIndex) {
        // Stored as given; a value below IndexFirst is not rejected here.
        this.IndexLast = LastIndex;
    }

    /**
     * Get the number of array dimensions to processed
     * @return int the number of dimensions
     */
    public int getDimensions() {
        return Dimensions;
    }

    /**
     * Set the number of array dimensions to process
     * @param dimensions the number of dimensions
     */
    public void setDimensions(int dimensions) {
        // Not validated; zero or negative counts are kept as passed.
        this.Dimensions = dimensions;
    }
}
