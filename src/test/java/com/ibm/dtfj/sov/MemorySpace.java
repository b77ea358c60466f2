/*
 * Serves 256 bytes at 0x1000 as a 64-bit address space for tests. Reads are checked against the
 * array's bounds and decoded with the WordType given to the constructor, so one layout serves both
 * byte orders. The constructor first registers the Node descriptors with DescriptorManager, whose
 * getDescriptor is static, and then writes the nodes. Only memory, pointers and descriptors are
 * served; the process and runtime members return null.
 */
package com.ibm.dtfj.sov;

import com.ibm.dtfj.image.ImagePointer;
import com.ibm.dtfj.image.ImageProcess;
import com.ibm.dtfj.image.MemoryAccessException;
import com.ibm.dtfj.sov.data.DataObjectDescriptor;
import com.ibm.dtfj.sov.data.DescriptorManager;
import com.ibm.dtfj.sov.image.AddressSpaceProxy;
import com.ibm.dtfj.sov.image.ImagePointerProxy;
import com.ibm.dtfj.sov.image.ImageProcessProxy;
import com.ibm.dtfj.sov.image.WordLength;
import com.ibm.dtfj.sov.java.JavaRuntimeProxy;
import com.ibm.dtfj.sov.java.Ras;
import com.ibm.dtfj.sov.nativeXML.AllCtypes;
import com.ibm.jvm.ras.dump.format.BigEnd;
import com.ibm.jvm.ras.dump.format.WordType;

import java.io.File;
import java.io.PrintStream;
import java.util.Iterator;

/**
 * Test fixture: a 64-bit address space over a byte array at 0x1000, and the C types of the nodes
 * in it, loaded through the XML that nativeXML writes.
 * <pre>
 * struct Node { int value; Node *next; char *name; long raw; int counts[4]; }   (48 bytes)
 * 0x1000 Node {7, next 0x1040, name 0x1080 "abc", raw 0x1040, counts {3,..}}
 * 0x1040 Node {9, next 0x1000, name 0, raw 0}
 * </pre>
 */
public class MemorySpace implements AddressSpaceProxy {

    public static final long BASE = 0x1000;

    /**
     * Covers 0x1000 through 0x10FF only.
     */
    final byte[] memory = new byte[0x100];
    final WordType wordType;

    /** Loads the Node types, then lays out the two nodes in the given byte order. */
    public MemorySpace(WordType wordType) throws Exception {
        this.wordType = wordType;
        loadTypes();
        put(0x1000, 7, 4);
        put(0x1008, 0x1040, 8);
        put(0x1010, 0x1080, 8);
        put(0x1018, 0x1040, 8);
        put(0x1020, 3, 4);
        put(0x1040, 9, 4);
        put(0x1048, 0x1000, 8);
        System.arraycopy("abc\0".getBytes("ASCII"), 0, memory, 0x80, 4);
    }

    /** Writes value at address in this space's byte order. */
    public void put(long address, long value, int size) {
        for (int i = 0; i < size; i++) {
            // For 0x1040 over 8 bytes little-endian, i = 0 shifts by 0 and stores 0x40, then i = 1
            // shifts by 8 and stores 0x10. In big-endian order i = 0 shifts by 56 instead.
            int shift = 8 * ((wordType instanceof BigEnd) ? size - 1 - i : i);
            // The address must lie in the fixture, or the array index fails.
            memory[(int)(address - BASE) + i] = (byte)(value >> shift);
        }
    }

    static void loadTypes() throws Exception {
        AllCtypes types = new AllCtypes();
        types.create(-1, 0, 4, "int", "");
        types.create(-2, 0, 1, "char", "");
        types.create(-3, 0, 8, "long", "");
        // Each member is written as name:type,bit offset,bit size. For example, next:11,64,64 puts
        // a pointer of type 11 at byte 8, which is where the constructor writes 0x1040 at 0x1008.
        types.create(10, 2, 48, "Node", "s48value:-1,0,32;next:11,64,64;name:12,128,64;raw:-3,192,64;counts:13,256,128;;");
        types.create(11, 5, 8, "", "*10");
        types.create(12, 5, 8, "", "*-2");
        // counts is an int array indexed 0 to 3, 128 bits wide, at bit 256, that is byte 32, or
        // 0x1020.
        types.create(13, 6, 16, "", "ar-1;0;3;-1");
        types.create(14, 5, 8, "NodeP", "*10");
        // postProcess runs after all types are created and before they are written as XML.
        types.postProcess();
        File xml = File.createTempFile("nodes", ".xml");
        xml.deleteOnExit();
        PrintStream out = new PrintStream(xml);
        types.dumpAllTypesAsXML(out);
        out.close();
        // The XML goes through a temporary file, deleted when the JVM exits, and loading it makes
        // Node and its types known to the static getDescriptor.
        new DescriptorManager().loadConfiguration(xml);
    }

    public byte[] readBytes(long address, long size) throws MemoryAccessException {
        // A read must end at or before 0x1100; for example, 8 bytes at 0x10FC end at 0x1104 and
        // throw. The exception carries a pointer effigy for the faulting address, so callers can
        // read that address back.
        if (address < BASE || address + size > BASE + memory.length) {
            throw new MemoryAccessException((ImagePointer)Effigy.create("ImagePointerEffigy", getPointer(address), this, getPlatformName()),
                "0x" + Long.toHexString(address) + " is not in the dump");
        }
        byte[] bytes = new byte[(int)size];
        System.arraycopy(memory, (int)(address - BASE), bytes, 0, (int)size);
        return bytes;
    }

    public long readByte(long address) throws MemoryAccessException {
        // Each fixed-size read takes the exact bytes and decodes them in this space's byte order.
        return wordType.toLong(readBytes(address, 1));
    }

    public long readShort(long address) throws MemoryAccessException {
        return wordType.toLong(readBytes(address, 2));
    }

    public long readInt(long address) throws MemoryAccessException {
        return wordType.toLong(readBytes(address, 4));
    }

    public long readLong(long address) throws MemoryAccessException {
        return wordType.toLong(readBytes(address, 8));
    }

    public long readPointer(long address) throws MemoryAccessException {
        // Pointers are 8 bytes wide in this 64-bit fixture.
        return readLong(address);
    }

    public String readString(long address) throws MemoryAccessException {
        StringBuffer text = new StringBuffer();
        // Reads a byte at a time up to the first zero, so a string with no zero before 0x1100
        // makes readByte throw.
        for (long b; (b = readByte(address++)) != 0; ) {
            text.append((char)b);
        }
        return text.toString();
    }

    public char[] readCharArray(long address) throws MemoryAccessException {
        throw new MemoryAccessException(null, "no char arrays here");
    }

    public String getPlatformName() {
        return "linux";
    }

    public WordType getWordType() {
        return wordType;
    }

    public ImagePointerProxy getPointer(long address) {
        return new ImagePointerProxy(address, this);
    }

    public DataObjectDescriptor getDescriptor(String name) {
        return DescriptorManager.getDescriptor(name);
    }

    /**
     * These members return null or do nothing.
     */
    public Iterator getProcesses() { return null; }
    public ImageProcess getCurrentProcess() { return null; }
    public ImageProcessProxy getCurrentProcessProxy() { return null; }
    public Ras getRas() { return null; }
    public WordLength getWordLength() { return null; }
    public void setJavaRuntimeProxy(JavaRuntimeProxy jvmProxy) { }
    public JavaRuntimeProxy getJavaRuntimeProxy() { return null; }
    public Iterator getImageSections() { return null; }
}
