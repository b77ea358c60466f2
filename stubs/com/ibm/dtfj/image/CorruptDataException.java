/*
 * Stand-in for the image API type com.ibm.dtfj.image.CorruptDataException, which is not in this tree and which
 * com.ibm.dtfj.sov implements. It holds only the members the tree implements or calls.
 */
package com.ibm.dtfj.image;

public class CorruptDataException extends Exception {

    private CorruptData data;

    /** The message is the corrupt data's text; no cause is set, so callers may set one. */
    public CorruptDataException(CorruptData data) {
        super(data == null ? null : data.toString());
        this.data = data;
    }

    public CorruptData getCorruptData() {
        return data;
    }
}
