package com.ibm.jvm.ras.dump.plugins;

import com.ibm.jvm.ras.dump.format.CType;
import com.ibm.jvm.ras.dump.format.DvAddressException;
import com.ibm.jvm.ras.dump.format.DvAddressSpace;
import com.ibm.jvm.ras.dump.format.DvConsole;
import com.ibm.jvm.ras.dump.format.DvDump;
import com.ibm.jvm.ras.dump.format.DvHeap;
import com.ibm.jvm.ras.dump.format.DvNamesIndexFile;
import com.ibm.jvm.ras.dump.format.DvObject;
import com.ibm.jvm.ras.dump.format.DvThread;
import com.ibm.jvm.ras.dump.format.DvTypeCodes;
import com.ibm.jvm.ras.dump.format.DvUtils;
import com.ibm.jvm.ras.dump.format.ReaderProxy;

import java.io.File;
import java.util.Vector;

/**
 * The suffix plug-in of the "sov" JVM: recognises its dumps and reads its threads and heap.
 * <p>
 * The heap runs from STGlobal curHeapMin to curHeapMax as chunks, each a pointer-sized size and
 * then the object; the alloc bits (one per 8 bytes of heap, high bit first) mark the allocated
 * chunks. An object starts with its class (Hjava_lang_Class) and its lock word; an array starts
 * with an int of flags (OBJ_IsArray, type code) and an int length, then the element class; the
 * data of both follow at 2 pointers.
 */
public class DvGeneralSov extends CommandPlugin {

    private static String[] commandsSupported = new String[] {};
    private static String[] mySuffixes = new String[] { "sov" };
    /** array type codes (DvTypeCodes) to the names of their element types */
    private static String[] typeNames = { "objects", null, null, null, "boolean", "char", "float", "double",
        "byte", "short", "int", "long" };

    public DvGeneralSov() {
        hasOnDumpIdentified = true;
    }

    public String[] getSuffixes() {
        return mySuffixes;
    }

    public String pluginName() {
        return "General plugin supporting sov dumps";
    }

    public String[] getSyntax() {
        return commandsSupported;
    }

    public String[] guiPopupSyntax() {
        return null;
    }

    /**
     * A dump whose C types describe an execenv and a Jvm is a sov dump. Its heap is traversed
     * now, as the commands and menu items that need the objects come after the traversal.
     */
    public boolean onDumpIdentified(DvDump dump, Vector match, Vector gui, String guiName) {
        if (null != CType.find("execenv") && null != CType.find("Jvm")) {
            match.add(mySuffixes[0]);
            DvClassCommands.getTheClassesVector().clear();
            DvClassCommands.classHashByName.clear();
            DvClassCommands.classHashByAddr.clear();
            DvClassCommands.fieldsHashByName.clear();
            DvHeap heap = new DvHeap();
            heap.gui = heap.theOutput;
            heapScan(heap);
            DvObjectsCommands.summarise(heap);
            return true;
        }
        return false;
    }

    /**
     * @return the name in the thread's execenv, or null
     */
    public String getThreadName(DvAddressSpace as, DvThread thread) {
        if (null == thread.eeAddress() || null == as) {
            return null;
        }
        long name = DvUtils.getControlBlockField("execenv", "name", thread.eeAddress().getAddressAsLong(), as);
        return (0 == name) ? null : DvUtils.stringFromAddress(name, as);
    }

    /**
     * @return the class name of the object at objAddr: "array int", "arrObj java/lang/String" or the
     *         name of its class, null if it cannot be read
     */
    public static String processObjectName(long objAddr, DvAddressSpace as, Object unused, ReaderProxy rp) {
        try {
            int flags = as.readInt(as.createAddress(objAddr));
            if (0 != (flags & DvTypeCodes.OBJ_IsArray)) {
                int typeCode = (flags >> DvTypeCodes.OBJ_TYPECODE_SHIFT) & DvTypeCodes.OBJ_TYPECODE_MASK;
                if (DvTypeCodes.T_NORMAL_OBJECT == typeCode) {
                    return "arrObj " + className(DvUtils.getPtrFromPtr(null, as, objAddr + 8), as);
                }
                return "array " + typeNames[typeCode];
            }
            return className(DvUtils.getPtrFromPtr(null, as, objAddr), as);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * @param handle a class (Hjava_lang_Class)
     */
    static String className(long handle, DvAddressSpace as) throws DvAddressException {
        return DvUtils.stringFromAddress(DvUtils.getPtrFromPtr(null, as,
            DvUtils.getFieldAddress(DvUtils.getFieldAddress(handle, new String[] { "Hjava_lang_Class", "obj" }, as),
                new String[] { "Classjava_lang_Class", "name" }, as)), as);
    }

    /**
     * Walks the heap chunks: every allocated one goes into DvObjectsCommands.namesIndexFile (by
     * chunk address) and knownObjects, and the heap into the DvHeap as one sub heap.
     */
    public Boolean heapScan(DvHeap heap) {
        DvAddressSpace as = (DvAddressSpace) DvUtils.getAPT(DvConsole.theDump, "A");
        int ptrSize = as.pointerSize();
        try {
            long jvm = DvUtils.jvmFromThreadId(((DvThread) DvUtils.getAPT(DvConsole.theDump, "T")).id());
            long st = DvUtils.getControlBlockField("Jvm", "facade.st.dataP", jvm, as);
            long start = DvUtils.getControlBlockField("STGlobal", "curHeapMin", st, as);
            long end = DvUtils.getControlBlockField("STGlobal", "curHeapMax", st, as);
            long allocBits = DvUtils.getControlBlockField("STGlobal", "allocbits", st, as);
            String image = DvUtils.getValue("DUMP");
            if (null == image) {
                image = "dvheap";
            }
            DvNamesIndexFile nif = new DvNamesIndexFile(image, new File(image).lastModified());
            DvObjectsCommands.knownObjects.clear();
            long count = 0;
            for (long chunk = start; chunk < end;) {
                long size = as.readNumeric(as.createAddress(chunk), ptrSize);
                int bit = (int) ((chunk - start) / 8);
                byte bits = as.readByte(as.createAddress(allocBits + bit / 8));
                if (0 != (bits & (0x80 >> (bit % 8)))) {
                    DvObjectsCommands.knownObjects.add(Long.valueOf(chunk));
                    if (!nif.isComplete) {
                        int flags = as.readInt(as.createAddress(chunk + ptrSize));
                        nif.write(processObjectName(chunk + ptrSize, as, null, null), chunk,
                            (short) (flags & DvTypeCodes.OBJ_IsArray), size);
                    }
                    count++;
                }
                if (size <= 0) {
                    break;
                }
                chunk += size;
            }
            nif.commit();
            DvObjectsCommands.namesIndexFile = nif;
            heap.createSubHeap(start, end, "Main heap", null, count, true);
            return Boolean.TRUE;
        } catch (Exception e) {
            heap.doOutput(" Heap scan failed: " + e, true);
            return Boolean.FALSE;
        }
    }

    /**
     * Fills in the object at dvo.address: its class, lock word and, for an array, its length.
     */
    public void getObjectDetails(DvObject dvo, DvHeap heap) {
        DvAddressSpace as = (DvAddressSpace) DvUtils.getAPT(DvConsole.theDump, "A");
        try {
            dvo.className = processObjectName(dvo.address, as, null, null);
            dvo.objectName = dvo.className;
            dvo.length = as.readNumeric(as.createAddress(dvo.address - as.pointerSize()), as.pointerSize());
            dvo.methods = DvUtils.getPtrFromPtr(null, as, dvo.address);
            dvo.locknflags = DvUtils.getPtrFromPtr(null, as, dvo.address + as.pointerSize());
            if (0 != (as.readInt(as.createAddress(dvo.address)) & DvTypeCodes.OBJ_IsArray)) {
                dvo.type = "array";
                dvo.arrayElementCount = as.readInt(as.createAddress(dvo.address + 4));
                dvo.methods = 0;
            } else {
                dvo.type = "object";
            }
        } catch (Exception e) {
            DvUtils.writetoTrace("DvGeneralSov.getObjectDetails: " + e);
        }
    }
}
