/*
 * Stand-in for the image API type com.ibm.dtfj.image.MemoryAccessException, which is not in this tree and which
 * com.ibm.dtfj.sov implements. It holds only the members the tree implements or calls.
 */
package com.ibm.dtfj.image;

public class MemoryAccessException extends Exception {

    private ImagePointer pointer;

    public MemoryAccessException(ImagePointer pointer, String description) {
        super(description);
        this.pointer = pointer;
    }

    /** The address that could not be read. */
    public ImagePointer getPointer() {
        return pointer;
    }
}
