package com.ibm.jvm.ras.findroots;

/**
 * class to accept the results from a hprof parser
 */
public interface HprofContentHandler
{
    /**
     * note hprof version found in the file header
     */
    public void header(String version);

    /**
     * add a string to the utf8-by-id table
     */
    public void utf8(int id, String string);

    /**
     * dump a LOAD_CLASS tag
     */
    public void loadClass(int objid, String type);

    /**
     * dump a CLASS_DUMP tag
     */
    public void classDump(int id, int parent, int[] members, int[] types);

    /**
     * dump an OBJECT_ARRAY_DUMP tag
     */
    public void objectArrayDump(int id, int type, int[] children);

    /**
     * dump a PRIMITIVE_ARRAY_DUMP tag
     */
    public void primitiveArrayDump(int id, int type, int size);

    /**
     * dump an INSTANCE_DUMP tag
     */
    public void instanceDump(int id, int type, short[] members);

    /**
     * start of the heap dump
     */
    public void beginHeapDump();

    /**
     * end of the heap dump
     */
    public void endHeapDump();

    /**
     * print an error message
     */
    public void error(String message);
}
