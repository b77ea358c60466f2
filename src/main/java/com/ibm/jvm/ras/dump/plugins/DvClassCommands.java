package com.ibm.jvm.ras.dump.plugins;

import com.ibm.jvm.ras.dump.format.ClassDetails;
import com.ibm.jvm.ras.dump.format.DvAddress;
import com.ibm.jvm.ras.dump.format.DvAddressException;
import com.ibm.jvm.ras.dump.format.DvAddressSpace;
import com.ibm.jvm.ras.dump.format.DvConsole;
import com.ibm.jvm.ras.dump.format.DvDump;
import com.ibm.jvm.ras.dump.format.DvUtils;

import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Class commands: the classes loaded in the JVM of the dump, and the details of one class (its
 * class block, methods, fields and statics). The walks of the dump's class tables are in the
 * suffix plug-in (DvClassSupportSov); this class keeps the tables it fills and decodes values by
 * their JVM signature.
 */
public class DvClassCommands extends CommandPlugin {

    public static DvClassCommands that;
    /** ClassDetails of every class found, in the order found */
    private static Vector theClassesVector = new Vector();
    /** UPPERCASE class name to Integer index in theClassesVector */
    public static Hashtable classHashByName = new Hashtable();
    /** Long class address to Integer index in theClassesVector */
    public static Hashtable classHashByAddr = new Hashtable();
    /** class name to FieldInfo */
    public static Hashtable fieldsHashByName = new Hashtable();

    private static String[] commandsSupported = new String[] {
        "DISPLAY,DIS,CLS,CLS,displayCS,Y,N"
    };

    /** the instance fields of a class, in block order */
    public static class FieldInfo {
        public Vector name = new Vector();
        public Vector signature = new Vector();
        public Vector offset = new Vector();
        public Vector access = new Vector();

        public FieldInfo() {
        }

        public void addField(String name, String signature, long offset, short access) {
            this.name.add(name);
            this.signature.add(signature);
            this.offset.add(Long.valueOf(offset));
            this.access.add(Short.valueOf(access));
        }
    }

    public DvClassCommands() {
        super();
        that = this;
    }

    public String pluginName() {
        return "General plugin supporting class commands";
    }

    public String[] getSyntax() {
        return commandsSupported;
    }

    public String[] guiPopupSyntax() {
        return null;
    }

    public static Vector getTheClassesVector() {
        return theClassesVector;
    }

    private static Object callSuffix(String name, Class[] types, Object[] args) {
        try {
            Vector v = DvUtils.findMethodForCurrentSuffix(name, types);
            return ((Method) v.get(1)).invoke(v.get(0), args);
        } catch (Exception e) {
            DvUtils.writetoTrace("DvClassCommands: " + name + " failed: " + e);
            return null;
        }
    }

    /** fills the class tables from the dump, once; messages go to out */
    public void getClasses(Vector out) {
        callSuffix("getClasses", new Class[] { Vector.class }, new Object[] { out });
    }

    /**
     * With no paramString one ClassDetails per class; with "name [class] [methods] [fields]
     * [statics]" those details of the class (all of them when none is named).
     */
    public void displayClasses(Vector out) {
        DvDump dump = DvConsole.theDump;
        if (null == paramString || 0 == paramString.length()) {
            for (int i = 0; i < theClassesVector.size(); i++) {
                out.add(theClassesVector.get(i));
            }
            return;
        }
        StringTokenizer st = new StringTokenizer(paramString);
        String name = st.nextToken();
        String parts = st.hasMoreTokens() ? paramString.substring(name.length()).toLowerCase() : "class methods fields statics";
        Integer index = (Integer) classHashByName.get(name.toUpperCase());
        if (null == index) {
            out.add(" Class " + name + " not found");
            return;
        }
        ClassDetails cd = (ClassDetails) theClassesVector.get(index.intValue());
        Class[] types = new Class[] { ClassDetails.class, Vector.class, Boolean.class };
        Object[] args = new Object[] { cd, out, Boolean.FALSE };
        if (-1 != parts.indexOf("class")) {
            callSuffix("showClass", new Class[] { ClassDetails.class, Vector.class, Boolean.class, DvDump.class },
                new Object[] { cd, out, Boolean.FALSE, dump });
        }
        if (-1 != parts.indexOf("methods")) {
            callSuffix("showMethods", types, args);
        }
        if (-1 != parts.indexOf("fields")) {
            callSuffix("showFields", new Class[] { ClassDetails.class, Vector.class, Boolean.class, DvDump.class },
                new Object[] { cd, out, Boolean.FALSE, dump });
        }
        if (-1 != parts.indexOf("statics")) {
            callSuffix("showStatics", types, args);
        }
    }

    /**
     * dis cls [name [class] [methods] [fields] [statics]]: the classes of the dump, or the details
     * of one class
     */
    public void displayCS() {
        Vector v = new Vector();
        getClasses(v);
        if (null == paramString || 0 == paramString.length()) {
            v.add(" " + theClassesVector.size() + " classes:");
            for (int i = 0; i < theClassesVector.size(); i++) {
                ClassDetails cd = (ClassDetails) theClassesVector.get(i);
                v.add("   @0x" + Long.toHexString(cd.address) + "  " + cd.name);
            }
        } else {
            displayClasses(v);
        }
        cpr.output(v);
        forcedEnd = true;
    }

    /**
     * @param instance true: valueAddr is the offset of the field in an instance; false: its address
     * @return the value of the field by its signature (I, J, Z, C, B, S, F, D, L...; or [...)
     */
    public static String fieldValue(long valueAddr, String signature, DvAddressSpace as, boolean instance) {
        if (instance) {
            return "offset 0x" + Long.toHexString(valueAddr) + " (" + signature + ")";
        }
        try {
            DvAddress a = as.createAddress(valueAddr);
            switch (signature.charAt(0)) {
            case 'I':
                return Integer.toString(as.readInt(a));
            case 'J':
                return Long.toString(as.readLong(a));
            case 'Z':
                return (0 != as.readByte(a)) ? "true" : "false";
            case 'B':
                return Byte.toString(as.readByte(a));
            case 'C':
                return "'" + (char) as.readShort(a) + "'";
            case 'S':
                return Short.toString(as.readShort(a));
            case 'F':
                return Float.toString(Float.intBitsToFloat(as.readInt(a)));
            case 'D':
                return Double.toString(Double.longBitsToDouble(as.readLong(a)));
            default:
                long ref = as.readPointer(a).getAddressAsLong();
                return (0 == ref) ? "null" : "0x" + Long.toHexString(ref);
            }
        } catch (DvAddressException e) {
            return "<unreadable at 0x" + Long.toHexString(valueAddr) + ">";
        } catch (StringIndexOutOfBoundsException e) {
            return "<no signature>";
        }
    }

    /**
     * @param addr the array object; its length is the int at 4, its elements start at 2 pointers
     * @return the elements, comma separated; a char array as its text
     */
    public static String interpretValue(String arraySig, long addr, DvAddressSpace as, boolean b) {
        try {
            int ptrSize = as.pointerSize();
            int length = as.readInt(as.createAddress(addr + 4));
            String element = arraySig.substring(1);
            int size = "JDL[".indexOf(element.charAt(0)) >= 0 ? ("L[".indexOf(element.charAt(0)) >= 0 ? ptrSize : 8)
                : "CS".indexOf(element.charAt(0)) >= 0 ? 2 : "ZB".indexOf(element.charAt(0)) >= 0 ? 1 : 4;
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < length; i++) {
                String value = fieldValue(addr + 2 * ptrSize + (long) i * size, element, as, false);
                if (element.equals("C")) {
                    sb.append(value.charAt(1));
                } else {
                    sb.append((0 == i) ? "" : ", ").append(value);
                }
            }
            return sb.toString();
        } catch (Exception e) {
            return "<unreadable array at 0x" + Long.toHexString(addr) + ">";
        }
    }

    /**
     * @return the offsets, from the instance data (3 pointers into the chunk), of the reference
     *         fields of an instance of the class, its superclasses' included; null for a name that
     *         is no class (an array)
     */
    public static int[] getClassRefOfsets(String className, DvDump dump) {
        if (0 == theClassesVector.size()) {
            callSuffix("getClasses", new Class[] { Vector.class }, new Object[] { new Vector() });
        }
        Integer index = (Integer) classHashByName.get(className.toUpperCase());
        if (null == index) {
            return null;
        }
        Vector offsets = new Vector();
        while (null != index) {
            ClassDetails cd = (ClassDetails) theClassesVector.get(index.intValue());
            FieldInfo fi = (FieldInfo) callSuffix("showFields",
                new Class[] { ClassDetails.class, Vector.class, Boolean.class, DvDump.class },
                new Object[] { cd, null, Boolean.TRUE, dump });
            for (int i = 0; null != fi && i < fi.signature.size(); i++) {
                String sig = (String) fi.signature.get(i);
                if (null != sig && (sig.startsWith("L") || sig.startsWith("["))) {
                    offsets.add(fi.offset.get(i));
                }
            }
            index = (0 == cd.superAddress || null == cd.superName) ? null : (Integer) classHashByName.get(cd.superName.toUpperCase());
        }
        int[] result = new int[offsets.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = ((Long) offsets.get(i)).intValue();
        }
        return result;
    }
}
