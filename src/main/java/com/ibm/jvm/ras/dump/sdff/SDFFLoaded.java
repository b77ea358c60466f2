/*
 * Reads a LOADED subsection into a list of modules, each with a base address, a length and a name.
 * loadFromFile first reads the section length at the start of the subsection. It then uses the
 * trailing long to find optional metadata just before it. Finally it walks the entries from start
 * + 16, each a set of header longs followed by a name padded to 8 bytes, until the entry area is
 * used up. getModules hands the collected modules out as an array.
 */
package com.ibm.jvm.ras.dump.sdff;

import com.ibm.jvm.ras.dump.format.DvAddress;
import com.ibm.jvm.ras.dump.format.DvLoaded;
import com.ibm.jvm.ras.dump.format.DvModule;
import com.ibm.jvm.ras.dump.format.DvUtils;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Vector;

public class SDFFLoaded extends DvLoaded
{

    private byte[] metadata;
    /**
     * Holds the trailing long of the section: -1 when there is no metadata, otherwise the metadata
     * byte count.
     */
    private long metadata_offset;

    /* List to contain the modules loaded into this process */
    Vector modules;

    public SDFFLoaded()
    {
        modules = new Vector();
    }

    public DvModule[] getModules()
    {
        // Returns null rather than an empty array when no module was read.
        if (modules.size() > 0)
        {
            DvModule[] dvArray = new DvModule[modules.size()];
            for (int i = 0; i < modules.size(); i++)
            {
                dvArray[i] = (DvModule) modules.get(i);
            }
            return dvArray;
        }
        else
        {
          return null;
        }
    }

    public byte[] getMetadata()
    {
        return null;
    }

    public static SDFFLoaded loadFromFile(long offset, RandomAccessFile raf)
    {
        DvUtils.writetoTrace("Entry to SDFFLoaded:loadFromFile...");
        long startoffset = offset;

        SDFFLoaded ldTable = new SDFFLoaded();

        try
        {
            /* Read length */
            raf.seek(startoffset);
            // The length covers the whole subsection, from this long through the trailing long.
            long len = raf.readLong();

            DvUtils.writetoTrace("/tOffest of loaded subsection is " + startoffset + " :  length=" + len);

            /* Look for metadata - get hold of the trailing long */
            raf.seek(startoffset + len - 8);
            ldTable.metadata_offset = raf.readLong();
            // When metadata is present, it ends just before the trailing long, so it is read from
            // start + len - 8 - count.
            if (- 1 != ldTable.metadata_offset)
            {
                if (ldTable.metadata_offset < 0 || ldTable.metadata_offset > Integer.MAX_VALUE
                    || ldTable.metadata_offset > raf.length())
                {
                    throw new IOException("Invalid LOADED metadata length: " + ldTable.metadata_offset);
                }
                ldTable.metadata = new byte[(int)ldTable.metadata_offset];

                raf.seek(startoffset + len - 8 - ldTable.metadata_offset);
                raf.read(ldTable.metadata);
            }

            /*
             * Loop to get the name/address info (as long as the subsection length is > 0)
             */
            if( 0 < (len - 24 - (-1 != ldTable.metadata_offset ? ldTable.metadata_offset : 0)) )
            {
                /*
                 * Each entry is address, length, name length and the name,
                 * padded to a multiple of 8 bytes
                 */
                raf.seek(startoffset + 16);
                               
                String name;
                long address, length;
                // Entries run from start + 16 for len - 24 bytes, which excludes the length, the
                // eyecatcher and the trailing long, less any metadata bytes. The loop stops once
                // that area is used up, or on any Exception or Error, and keeps the modules read so
                // far.
                function_exit:
                for(;;)
                {
                    try
                    {
                        address = raf.readLong();
                        length = raf.readLong();
                        
                        // A name is read only when its length is positive. A zero or negative
                        // length gives an empty name, and since remains is then not positive, no
                        // padding is skipped.
                        int nameLen = (int)raf.readLong();
                        if(nameLen > 0)
                        {
                            // A name longer than the rest of the file is refused; the IOException
                            // is caught below and ends the loop.
                            if(nameLen > raf.length() - raf.getFilePointer())
                            {
                                throw new IOException("Invalid module name length: " + nameLen);
                            }
                            byte[] strBuffer = new byte[nameLen];

                            raf.read(strBuffer);
                            // Names are decoded as ASCII.
                            name = new String(strBuffer, "ASCII");
                        }
                        else
                        {
                            name = "";
                        }

                        DvModule module = new DvModule(new DvAddress(address), name, length, (int)0);

                        ldTable.modules.add(module);

                        int remains;
                        // Padding rounds the name up to a multiple of 8 bytes. A 13-byte name
                        // leaves remains at 5, so 3 bytes are skipped and the next entry starts 16
                        // bytes after the name began.
                        if (0 < (remains = nameLen % 8))
                          raf.read(new byte[8-remains]);

                        /*
                         * As long as we still have data to process,
                         * continue
                         */

                        if( raf.getFilePointer() >= startoffset + (len-24) + 16
                            - (-1 != ldTable.metadata_offset ? ldTable.metadata_offset : 0))
                            break function_exit;

                    }
                    catch (Exception e)
                    {
                        DvUtils.errorMsg("Exception in SDFFLoaded: loadFromFile (format error whilst loading module names/addresses)", 0);
                        String msg;
                        if (null != (msg = e.getMessage()))
                          System.out.println(msg);
                        e.printStackTrace(System.out);
                        break function_exit;
                    }
                    catch (Error e)
                    {
                        // Catching Error as well means a failed allocation, such as from a large
                        // name buffer, also just ends the loop instead of leaving loadFromFile.
                        DvUtils.errorMsg("Error in SDFFLoaded: loadFromFile (format error whilst loading module names/addresses)", 0);
                        String msg;
                        if (null != (msg = e.getMessage()))
                          System.out.println(msg);
                        e.printStackTrace(System.out);
                        break function_exit;
                    }

                }

                name = null;
                byte[] strBuffer = null;
                address = length = 0;
            }
        }
        catch(IOException e)
        {
            // Reached only for failures before the entry loop, such as a bad length, a seek error
            // or invalid metadata. IOExceptions inside the loop are caught there, so in this case
            // the object is returned with no modules.
            DvUtils.errorMsg("IOException in SDFFLoaded: loadFromFile", 0);
            String msg;
            if (null != (msg = e.getMessage()))
              System.out.println(msg);
            e.printStackTrace(System.out);
        }
        DvUtils.writetoTrace("Exit from SDFFLoaded:loadFromFile...");
        return ldTable;
    }
}
