package com.ibm.jvm.ras.svcdump;

import com.ibm.jvm.ras.dump.format.CType;
import com.ibm.jvm.ras.dump.format.CTypeObject;
import com.ibm.jvm.ras.findroots.HeapdumpContentHandler;
import com.ibm.jvm.ras.util.IntegerArray;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A JVM in an address space, anchored at its Jvm structure (execenv jvmP). Its heap, classes and
 * objects are read through the Jvm typedefs: facade.st.dataP (STGlobal) and facade.cl.dataP
 * (ClData, whose system_loader_shadow holds the 101-bucket class cache).
 */
public class Jvm extends Base {
    static final int LOADER_CACHE_TABLE_SIZE = 101;

    Dump dump;
    AddressSpace space;
    public int jvmp;
    int mirrored_data_map;
    HeapdumpContentHandler handler;
    Heap heap;
    Hashtable classes = new Hashtable();
    Vector classList;
    int heapBase, heapLimit, allocbits;

    Jvm(Dump dump, AddressSpace space, int jvmp) throws Exception {
        this.dump = dump;
        this.space = space;
        this.jvmp = jvmp;
        CTypeObject st = jvm().getField("facade.st.dataP").deReference();
        heapBase = (int) st.getField("curHeapMin").getValue();
        heapLimit = (int) st.getField("curHeapMax").getValue();
        allocbits = (int) st.getField("allocbits").getValue();
        CTypeObject map = jvm().getField("facade.cl.mirrored_data_map");
        if (map != null) mirrored_data_map = (int) map.getAddr();
    }

    CTypeObject jvm() {
        return new CTypeObject("Jvm", jvmp & 0xffffffffL, space);
    }

    public int jvmp() {return jvmp;}
    public int asid() {return space.getId();}
    public int heapBase() {return heapBase;}
    public int heapLimit() {return heapLimit;}

    public Heap getHeap() {
        if (heap == null) heap = new Heap(this);
        return heap;
    }

    /**
     * The class whose class block is at address; one HeapClass per address.
     */
    public HeapClass getClass(int address) throws Exception {
        Integer key = new Integer(address);
        HeapClass hc = (HeapClass) classes.get(key);
        if (hc == null) {
            int name = space.readInt(address + 8 + CType.offsetof("Classjava_lang_Class", "name", -1));
            hc = new HeapClass(this, address, space.readString(name));
            classes.put(key, hc);
        }
        return hc;
    }

    /**
     * The classes of the system class loader's cache: 101 buckets of ClassCacheEntry chains.
     */
    public Enumeration getClasses() throws Exception {
        if (classList == null) {
            Vector v = new Vector();
            int shadow = (int) jvm().getField("facade.cl.dataP").deReference().getField("system_loader_shadow").getValue();
            int buckets = space.readInt(shadow + CType.offsetof("ClassLoaderShadow", "cache", 0)
                + CType.offsetof("ClassCacheTable", "utf8_bucket", -1));
            int cb = CType.offsetof("ClassCacheEntry", "cb", -1);
            int next = CType.offsetof("ClassCacheEntry", "next", -1);
            for (int i = 0; i < LOADER_CACHE_TABLE_SIZE; i++) {
                for (int e = space.readInt(buckets + 4 * i); e != 0; e = space.readInt(e + next)) {
                    int c = space.readInt(e + cb);
                    if (c != 0) v.add(getClass(c));
                }
            }
            classList = v;
        }
        return classList.elements();
    }

    /**
     * locknflags at obj+4: bit 0x2 array, (locknflags & 0xff) >> 3 the type code. An object's class
     * block is at [method table + 8]; an object array's element class block follows its last
     * element.
     */
    public HeapClass getObjectClass(int obj) throws Exception {
        int locknflags = space.readInt(obj + 4);
        int type = (locknflags & 0xff) >> 3;
        if ((locknflags & 2) == 0) {
            return getClass(space.readInt(space.readInt(obj) + 8));
        }
        if (type == 2) {
            int length = space.readInt(obj);
            return getClass(space.readInt(obj + 8 + 4 * length)).getArrayClass();
        }
        return HeapClass.getPrimitiveArrayClass(type);
    }

    /**
     * Bit (chunk - heap base) / 8 of the allocbits, most significant bit first. No allocbits means
     * every chunk is live.
     */
    public boolean isLiveChunk(int chunk) throws Exception {
        if (allocbits == 0) return true;
        int offset = chunk - heapBase;
        return (space.readInt(allocbits + ((offset >> 8) << 2)) & (0x80000000 >>> ((offset >> 3) & 31))) != 0;
    }

    /**
     * An object address in the heap on the 8-byte grain whose chunk is live.
     */
    public boolean stIsValidHandle(int obj) {
        try {
            int chunk = obj - 4;
            return chunk >= heapBase && chunk < heapLimit && ((chunk - heapBase) & 7) == 0 && isLiveChunk(chunk);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Hands the object to both callback families of h: by class name with its size, and by class
     * address.
     */
    public void processObject(int obj, int size, HeapdumpContentHandler h, boolean b) throws Exception {
        int locknflags = space.readInt(obj + 4);
        int type = (locknflags & 0xff) >> 3;
        if ((locknflags & 2) != 0 && type != 2) {
            h.primitiveArrayDump(obj, type, space.readInt(obj));
            return;
        }
        HeapClass cl = getObjectClass(obj);
        if (cl.isArray()) {
            int length = space.readInt(obj);
            int[] refs = new int[length];
            for (int i = 0; i < length; i++) refs[i] = space.readInt(obj + 8 + 4 * i);
            int element = space.readInt(obj + 8 + 4 * length);
            h.objectArrayDump(obj, getClass(element).getName(), refs, size);
            h.objectArrayDump(obj, element, refs);
        } else if (cl.getName().equals("java/lang/Class")) {
            HeapClass c = getClass(obj);
            int[] refs = c.staticReferences();
            HeapClass sup = c.cbSuperclass();
            h.classDump(obj, c.getName(), refs, size);
            h.classDump(obj, sup == null ? 0 : sup.getAddress(), c.getName(), c.instance_size(), refs);
        } else {
            IntegerArray refs = new IntegerArray();
            for (HeapClass c = cl; c != null; c = c.cbSuperclass()) {
                HeapField[] fields = c.getFields();
                for (int i = 0; i < fields.length; i++) {
                    if (!fields[i].fbIsStatic() && fields[i].fbIsReference()) {
                        int ref = space.readInt(obj + 8 + fields[i].offset);
                        if (ref != 0) refs.add(ref);
                    }
                }
            }
            h.instanceDump(obj, cl.getName(), refs.toArray(), size);
            h.instanceDump(obj, cl.getAddress(), refs.toArray());
        }
    }

    /**
     * Walks the heap's chunks (size = header & 0x3ffffff8) and processes the live ones, or all
     * when includeDead.
     */
    public void scanHeap(HeapdumpContentHandler h, boolean includeDead, boolean b) throws Exception {
        handler = h;
        try {
            for (int chunk = heapBase; chunk < heapLimit; ) {
                int size = space.readInt(chunk) & 0x3ffffff8;
                if (size == 0) {
                    h.error("zero sized chunk at " + hex(chunk));
                    break;
                }
                if (includeDead || isLiveChunk(chunk)) {
                    try {
                        processObject(chunk + 4, size - 4, h, b);
                    } catch (Exception e) {
                        h.error("bad object at " + hex(chunk + 4) + ": " + e);
                    }
                }
                chunk += size;
            }
        } finally {
            handler = null;
        }
    }

    /**
     * Gathers statistics of the live heap and prints them.
     */
    public void analyzeHeap() throws Exception {
        StatHandler stats = new StatHandler(space);
        scanHeap(stats, false, true);
        System.out.println("heap of jvm " + hex(jvmp) + " in asid " + space.hexId());
        System.out.println("objects = " + stats.objects + " strings = " + stats.strings + " classes = " + stats.classes
            + " object arrays = " + stats.objectarrays + " primitive arrays = " + stats.primarrays);
    }
}
