/*
 * Stand-in for the image API type com.ibm.dtfj.image.DataUnavailable, which is not in this tree and which
 * com.ibm.dtfj.sov implements. It holds only the members the tree implements or calls.
 */
package com.ibm.dtfj.image;

public class DataUnavailable extends Exception {

    public DataUnavailable() {
    }

    public DataUnavailable(String description) {
        super(description);
    }
}
