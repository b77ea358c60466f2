/*
 * Collects index and count pairs in two parallel arrays; sort hands the index array to the count
 * array's reverseSort, and the enumeration then yields indexes in the resulting order.
 */
package com.ibm.jvm.ras.util;

/** Order integers in IntegerArray based on order of integer in other array*/
public class SortedIntEnumeration implements IntEnumeration {

    IntegerArray indexes = new IntegerArray();
    IntegerArray counts = new IntegerArray();
    int index = 0;

    public void add(int index, int count)
    {
        indexes.add(index);
        counts.add(count);
    }

    public void sort() {
      counts.reverseSort(indexes);
    }

    public boolean hasMoreElements() {
        return index < counts.size();
    }
    public Object nextElement() {
        return new Integer(nextInt());
    }
    public int nextInt() {
        return indexes.get(index++);
    }
    /**
     * Rewinds only the cursor; added pairs and their order stay.
     */
    public void reset() {
        index = 0;
    }
}
