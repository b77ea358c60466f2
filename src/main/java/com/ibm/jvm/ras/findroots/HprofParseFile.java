/*
 * Reads an HPROF file twice through HprofParser and hands its class, array and instance records to
 * a HeapdumpContentHandler with class names in place of ids. The first pass only fills the classes
 * map with each class's name, superclass and instance field types. The second pass relies on that
 * map to name types and to find the reference fields in each instance. Both passes forward parser
 * errors to the client handler.
 */
package com.ibm.jvm.ras.findroots;

import com.ibm.jvm.ras.util.IntegerArray;
import com.ibm.jvm.ras.util.ObjectMap;

import java.io.BufferedInputStream;
import java.io.FileInputStream;

/**
 * this reads an entire HPROF file and passes its classes,
 * arrays and instance dumps on to a HeapdumpContentHandler
 */
public class HprofParseFile
{
    // this maps id's to HprofClass objects
    ObjectMap classes = new ObjectMap();

    // our clients callbacks will be driven from here
    HeapdumpContentHandler handler;

    /**
     * constructor iterates over the file as required
     */
    HprofParseFile(HeapdumpContentHandler printer, String file)
        throws Exception
    {
        // The handler must be set before the passes run, because errors from either pass are
        // forwarded to it.
        this.handler = printer;

        // pass1 initialises the classes
        parse(file, new pass1());

        // pass2 dumps the data
        parse(file, new pass2());
    }

    /**
     * make one pass over the input file
     */
    void parse(String name, HprofContentHandler content)
        throws Exception
    {
        FileInputStream fileStream = new FileInputStream(name);
        try {
            BufferedInputStream bufferedStream = new BufferedInputStream(fileStream);
            // The parser reads the whole stream inside its constructor and calls back into
            // content. The finally block closes the file even if parsing throws.
            new HprofParser(content, bufferedStream);
        } finally {
            fileStream.close();
        }
    }

    /**
     * first pass iterates over input file recording classes
     */
    class pass1 implements HprofContentHandler
    {
        public void header(String version)
        {
        }

        public void utf8(int id, String string)
        {
        }

        public void loadClass(int objid, String type)
        {
            // Entries are keyed by object id, so classDump and the second pass can find the class
            // again.
            classes.put(objid, new HprofClass(objid, type));
        }

        public void classDump(int id, int parent, int[] members, int [] types)
        {
            // This needs the loadClass record for the same id to have come earlier in the file.
            HprofClass hc = (HprofClass)classes.get(id);
            hc.superClass = (HprofClass)classes.get(parent);
            // Only the field type codes are kept, because they are enough to walk an instance's
            // raw field bytes later.
            hc.instanceFieldTypes = types;
        }

        public void objectArrayDump(int id, int type, int[] children)
        {
        }

        public void primitiveArrayDump(int id, int type, int size)
        {
        }

        public void instanceDump(int id, int type, short[] members)
        {
        }

        public void beginHeapDump()
        {
        }

        public void endHeapDump()
        {
        }

        public void error(String message)
        {
            HprofParseFile.this.handler.error(message);
        }
    }

    /**
     * second pass passes the data on to the client handler
     */
    class pass2 implements HprofContentHandler
    {
        public void header(String version)
        {
        }

        public void utf8(int id, String string)
        {
        }

        public void loadClass(int objid, String type)
        {
        }

        public void classDump(int id, int parent, int[] members, int[] types)
        {
            HprofClass hc = (HprofClass)classes.get(id);
            handler.classDump(id, hc.name, members, 300);
        }

        public void objectArrayDump(int id, int type, int[] children)
        {
            HprofClass hc = (HprofClass)classes.get(type);
            // The size is four bytes per element. Example: five children give 5<<2 = 20.
            handler.objectArrayDump(id, hc.name, children, children.length<<2);
        }

        public void primitiveArrayDump(int id, int type, int size)
        {
            handler.primitiveArrayDump(id, type, size);
        }

        public void instanceDump(int id, int type, short[] members)
        {
            HprofClass hc = (HprofClass)classes.get(type);
            String name = hc.name;
            int loc = 0;
            // Collects the non-zero four-byte values found in reference fields.
            IntegerArray data = new IntegerArray();

            // Fields are consumed from the instance's own class up through its superclasses,
            // matching the layout assumed for members; the walk stops when superClass is null.
            while (hc != null) {
                for (int i=0; i<hc.instanceFieldTypes.length; i++) {
                    switch (hc.instanceFieldTypes[i]) {
                    case 2:
                        // Four entries are combined big-endian into one id, starting at loc, the
                        // running byte offset.
                        int integerType = (members[loc+0]<<24) +
                            (members[loc+1]<<16)+ (members[loc+2]<<8)+
                            members[loc+3];
                        // Zero values are left out.
                        if (integerType != 0) {
                            data.add(integerType);
                        }
                        break;
                    }
                    // The low two bits of the type code set the field width. Example: code 2 gives
                    // 1<<2 = 4 bytes, code 11 gives 1<<3 = 8, and code 4 gives 1<<0 = 1.
                    int inc = 1 << (hc.instanceFieldTypes[i] & 3);
                    loc += inc;
                }
                hc = hc.superClass;
            }
            // The reported size is the raw field length plus 8.
            handler.instanceDump(id, name, data.toArray(),
                                 8+(members.length));
        }

        public void beginHeapDump()
        {
        }

        public void endHeapDump()
        {
        }

        public void error(String message)
        {
            HprofParseFile.this.handler.error(message);
        }
    }

    /**
     * class to store class data as it is parsed
     */
    class HprofClass
    {
        /**
         * superClass and instanceFieldTypes stay unset until classDump runs for this id.
         */
        HprofClass(int id, String name)
        {
            this.id = id;
            this.name = name;
        }

        int id;
        String name;
        HprofClass superClass;
        int[] instanceFieldTypes;
    }
}
