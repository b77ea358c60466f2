package com.ibm.jvm.ras.dump.plugins;

import com.ibm.jvm.ras.dump.format.DvAddress;
import com.ibm.jvm.ras.dump.format.DvAddressException;
import com.ibm.jvm.ras.dump.format.DvAddressSpace;
import com.ibm.jvm.ras.dump.format.DvConsole;
import com.ibm.jvm.ras.dump.format.DvUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.Socket;
import java.util.Vector;

/**
 * 
 * Plugin to produce a text file of all java objects 
 * in the dump.
 * 
 * Produces text lines of the form :-
 * 
 * 0xnnnnnnnn [size] ClassName
 * where 0xnnnnnnnn is the object address as a hex string zero padded
 * to at least 8 digits, followed by a tab indented line of the
 * non null references held by the object.
 * 
 * if className starts thus                    its
 * "arrObj "                                   reference array.
 * "array "                                    array of primitives.
 * otherwise                                   normal class name.
 *
 */
public class DvHeapDumpPlugin extends CommandPlugin
{
    /**
     * 0 means the pointer size has not been read yet. It is then set once from the dump's address
     * space and kept for later runs.
     */
    static int ptrSize = 0;
    private static String thisName = "com.ibm.jvm.ras.dump.plugins.DvHeapDumpPlugin";
    private static DvHeapDumpPlugin selfRef;
    /**
     * Each entry names its handler method, such as doHeapDumpFile. The HELP HEAPDUMP and HEAPDUMP
     * HELP forms both run doHDHelp.
     */
    private static String[] commandsSupported = {"HEAPDUMP,HD,FILE,F,doHeapDumpFile,Y,Y",  
                                                 "HEAPDUMP,HD,NET,N,doHeapDumpNet,Y,Y" , 
                                                 "HELP,?,HEAPDUMP,HD,doHDHelp,N,N" ,
                                                 "HEAPDUMP,HD,help,?,doHDHelp,N,N" ,
                                                 "HEAPDUMP,HD,PORT,P,doHDPort,N,N" ,
                                                 "HEAPDUMP,HD,HOST,H,doHDHost,N,N"  };
   

    public DvHeapDumpPlugin()
    {
        selfRef = this;
    }

    public String[] guiPopupSyntax()
    {
        return null;
    }

    /** 
     * pluginName
     * handle the pluginName command.
     * @return the plugin name
     */
    public String pluginName()
    {
        return "Heap Dump Plugin";
    }

    
    public static Object getGenericHelp() { 
        return DvUtils.getMultiplePropertyValues("GeneralHelp", "DvHeapDumpPlugin.properties");
    }
    
    public void doHDHelp() { 

        Vector hd = DvUtils.getMultiplePropertyValues("HDHelp", "DvHeapDumpPlugin.properties");
        
        
        cpr.output(hd);
        forcedEnd = true;
        return;
    }

    private void doHeapDump(PrintStream out) throws Exception
    {
        DvUtils.writetoTrace("Entry:DvObjectsCommands.produceHeapDump");
        String text;
        int objCount = 0;

        // work out address size (32 or 64) once
        if (ptrSize == 0)
        {
            // Pointer size in bytes; line 295 tests it against 8 for 64-bit.
            ptrSize = ((DvAddressSpace) DvUtils.getAPT(DvConsole.theDump, "A")).pointerSize();
        }
        // Header and trailer lines start with "//" so that they stand apart from object lines.
        out.println("// JFormat dump generated " + new java.util.Date() + " from '" + DvUtils.getValue("DUMP") + "'" + " (" + DvConsole.fullVersion + ")");
        objCount = dumpObjects(out);
        text = new java.util.Date() + ": " + "All " + objCount + " objects done.";
        cpr.output("\t" + text + " Closing file ...");
        out.println("// " + text);
        // Closing finishes the gzip stream. Without it the file or socket data would lack the gzip
        // trailer.
        out.close();
        cpr.output("Heap Dump finished.");
        forcedEnd = true;
        DvUtils.writetoTrace("Exit:DvObjectsCommands.produceHeapDump");
    }
    /**
     * doHeapDumpNet
     * 
     */
    public void doHeapDumpNet() throws Exception
    {
        // HeapDump over the network to a specified host/port.
        // default is opening a 'downloader' on the local host.
        PrintStream oStream;
        // This default matches the one doHDPort sets when no parameter is given.
        int port = 21179;
        String hostName = DvUtils.getValue("HD_HOST");

        // If HD_HOST was never set, the dump goes to the local host.
        if (hostName == null) hostName = new String("localhost");
        String portStr = DvUtils.getValue("HD_PORT");

        if (portStr != null)
        {
            try
            {
                // A non-numeric HD_PORT stops the command before any connection is attempted. The
                // range is not checked here.
                port = Integer.parseInt(portStr, 10);   // put string in port
            }
            catch (NumberFormatException ne)
            {
                cpr.output("Invalid port specified (HD_PORT): " + portStr);
                forcedEnd = true;
                return;  // non-numeric character
            }
        }

        try
        {
            cpr.output(new java.util.Date() + ": " + "Connecting to " + hostName + ":" + port + " ...");
            oStream = getNetworkPrintStream(hostName, port);
        }
        catch (java.io.IOException ioe)
        {
            cpr.output("Caught exception : " + ioe.toString());
            forcedEnd = true;
            return;
        }
        doHeapDump(oStream);
    }


    private String getHeapDumpFilename() {
        String dumpFilename = DvUtils.getValue("DUMP");
        // DUMP must be set, or this throws. For example, "sdff.core.dmp" becomes
        // "core.dmp.txt.gz", written relative to the current directory.
        if (dumpFilename.startsWith("sdff.")) {
            dumpFilename = dumpFilename.substring(5);
        }
        dumpFilename = dumpFilename + ".txt.gz";
        return dumpFilename;
    }
    
    /**
     * doHeapDumpFile
     * 
     */
    public void doHeapDumpFile() throws Exception
    {

        
        PrintStream oStream;

        String dumpFilename = getHeapDumpFilename();
        
    
        try
        {
            cpr.output(new java.util.Date() + ": " + "Opening '" + dumpFilename + "' to write heapdump ...");
            oStream = getFilePrintStream(dumpFilename);
        }
        catch (java.io.IOException ioe)
        {
            cpr.output("Caught exception : " + ioe.toString());
            forcedEnd = true;
            return;
        }
        doHeapDump(oStream);
    }


    /**
     * getFilePrintStream
     * 
     * get a PrintStream() to write gzipped text to a file.
     * 
     * @param fileName String
     * @return PrintStream - open for writing.
     * @throws IOException      - problems opening the file.
     */

    private static PrintStream getFilePrintStream(String fileName) throws java.io.IOException
    {
        PrintStream         pstream = null;

        // Output is gzipped. It is only complete once doHeapDump closes the stream.
        pstream = new PrintStream(new java.util.zip.GZIPOutputStream(new java.io.FileOutputStream(fileName)));
        return (pstream);
    }

    /**
     * getNetworkPrintStream
     * 
     * get a printStream connected to the given host/port
     * 
     * @param hostname String - host machine name
     * @param port int        - port
     * @return          - PrintStream
     * @throws IOException
     */
    private PrintStream getNetworkPrintStream(String hostname, int port) throws java.io.IOException
    {
        Socket          socket  = null;
        PrintStream     pstream = null;
        OutputStream    out     = null;

        try
        {
            socket = new Socket(hostname, port);
        }
        catch (Exception e)
        {
            cpr.output(" !!! Failure connecting to " + hostname + ":" + port);
            cpr.output("Caught exception : " + e.toString());
        }
        if (null != socket)
        {
            cpr.output(new java.util.Date() + ": Connected ");
        }
        else
        {
            // Any failure from the Socket constructor, including an out-of-range port, ends up as
            // this IOException, which doHeapDumpNet reports.
            throw new IOException("Failure connecting to " + hostname + ":" + port);
        }
        out = socket.getOutputStream();
        pstream = new PrintStream(out);
        
        // Tells the receiver that everything after this line is gzipped text.
        pstream.println("// FORMAT=.txt.gz");
        pstream.flush();
        
        // The header line has already been flushed uncompressed, so only the bytes after it are
        // gzipped; the receiver can read that first plain line before switching to decompression.
        // Wrapping earlier would compress the header too.
        pstream = new PrintStream(new java.io.BufferedOutputStream(new java.util.zip.GZIPOutputStream(out)));
        return (pstream);
    }

    /**
     * dumpObjects
     * 
     * Write a line for every object instance listed in the names index,
     * followed by a line of its references.
     * 
     * @return the number of objects written
     */

    private int dumpObjects(PrintStream out)
    {
        Vector classNames = DvObjectsCommands.namesIndexFile.getAllClassNames();  // create list
        long[] instanceList = null;
        long instPtr = 0;
        int objCount = 0;
        String text = "";
        String prevclass = "";
        int[] classRefs = null;
        String refs = "";
        DvAddressSpace targetAS = (DvAddressSpace) DvUtils.getAPT(DvConsole.theDump, "A");


        for (int cx = 0; cx < classNames.size(); cx++)
        {
            String className = (String) classNames.get(cx);
            // instance size for plain classes, element count for arrays
            long objSize = 0L;
            instanceList = DvObjectsCommands.namesIndexFile.getInstancesForClass(className);
            // With classRefs null and no "arrObj " prefix, a primitive array gets an empty
            // references line.
            if (className.startsWith("array ")) {
                // arrays of primitives hold no references.
                classRefs = null;  
            } else {
                // The class lookups run only when the name differs from the previous entry. A
                // repeated name keeps the previous classRefs.
                if ((className.equals(prevclass)) == false)
                {
                    // get the size of one
                    objSize = DvObjectsCommands.namesIndexFile.getInstanceSizeForClass(className);
                    // get the reference offsets for the class
                    classRefs = DvClassCommands.getClassRefOfsets(className, DvConsole.theDump);
                    prevclass = className;
                }
            }
            if (false == (null == instanceList))
            {
                for (int ix = 0; ix < instanceList.length; ix++)
                {
                    instPtr = instanceList[ix];
                    // special case for if we are looking at an array.
                    if (className.startsWith("arrObj ") || className.startsWith("array ")) {
                        long sizeaddr = 8L;
                        // find out how large the array is .
                        if (ptrSize == 8) sizeaddr += 4;  // 64 bit: length lies further into the header
                        
                        try {
                            // sizeaddr is 8 on 32-bit and 12 on 64-bit. For arrays, objSize then
                            // holds the element count rather than a byte size.
                            objSize = targetAS.readInt(targetAS.createAddress(instPtr+sizeaddr));
                            System.err.println("Length of array is "+objSize+" offset = " + Long.toHexString(instPtr + sizeaddr));
                        } catch (DvAddressException dae) { 
                            objSize = 0L;
                            dae.printStackTrace();
                            
                        }
                        
                        
                    }
                    
                    // The printed address is instPtr plus ptrSize, not instPtr itself. For
                    // example, 0x1000 on 32-bit prints "0x00001004". It is zero padded to at least
                    // 8 hex digits.
                    text = "0x" + DvUtils.rJustifyZ(java.lang.Long.toHexString(instPtr + ptrSize), 8) + " [" + objSize + "] " + className;
                    objCount++;
                    // Progress is reported every 65536 objects.
                    if (0 == objCount % 65536)
                    {
                        cpr.output("\t" + new java.util.Date() + ": " + objCount + " objects done ...");
                    }
                    out.println(text);
                    // Every object gets a references line, even if it holds only the tab, so each
                    // object always takes exactly two lines.
                    refs = "\t";  // start with a tab.
                    // if refs exists for class print them
                    if (null != classRefs) refs += formatRefs(targetAS, classRefs, instPtr);
                    else if ( className.startsWith("arrObj ") ) {
                        refs += formatArrayRefs(targetAS, instPtr);
                    }
                    out.println(refs);
                }
            }
            else
            {
                cpr.output("Null Instance List for : '" + className + "'");
            }
        }
        return (objCount);
    }
    /**
     * formatArrayRefs 
     * 
     * @param target is the address space we're dumping.
     * @param oaddr long                ; array starts here.
     * @return a string
     * 
     * 
     * NB: lists the non null reference elements of the array
     * as a trailer of 0xnnnnnnnn strings.
     */
    private String formatArrayRefs(DvAddressSpace target, long oaddr) {
        StringBuffer formattedRefs = new StringBuffer();
        int arraySize = 0;
        // get the length into an address 
        DvAddress  curaddr = target.createAddress(oaddr + ptrSize + 4L);
        
        try {
            arraySize = target.readInt(curaddr);
        } catch (com.ibm.jvm.ras.dump.format.DvAddressException dae) {
            dae.printStackTrace();
        }
        // If the length read fails, arraySize stays 0 and no references are listed; a negative
        // length also lists none.
        if (arraySize > 0) { 
            for (int ix = 0; ix < arraySize; ix++) {
                long targetaddr = 0L;
                curaddr = target.createAddress(oaddr + (3 * ptrSize) + ((long) ix * ptrSize));
                try {
                    targetaddr = target.readPointer(curaddr).getAddressAsLong();
                    if (targetaddr != 0) {
                        formattedRefs.append("0x");
                        formattedRefs.append(java.lang.Long.toHexString(targetaddr)).append(' ');
                    }
                } catch (com.ibm.jvm.ras.dump.format.DvAddressException dae) {
                    dae.printStackTrace();
                }
            }
        }
        return formattedRefs.toString();
    }

    /**
     * formatRefs 
     * 
     * @param target is the address space we're dumping.
     * @param refs is an array of offsets in the instance where refs exist.
     * @param oaddr long                ; instance starts here.
     * @return a string
     * 
     * 
     * NB: lists the non null references of the instance
     * as a trailer of 0xnnnnnnnn strings.
     */
    private String formatRefs(DvAddressSpace target, int[] refs, long oaddr) {
        StringBuffer formattedRefs = new StringBuffer();
        int refCount = refs.length;

        for (int ix = 0; ix < refCount; ix++) {
            long targetaddr = 0L;
            // Field offsets count from 3*ptrSize into the instance. For example, offset 8 with
            // ptrSize 4 reads oaddr + 20.
            DvAddress  curaddr = target.createAddress(oaddr+(3*ptrSize)+refs[ix]);

            try {
                targetaddr = target.readPointer(curaddr).getAddressAsLong();
            } catch (com.ibm.jvm.ras.dump.format.DvAddressException dae) {
                dae.printStackTrace();
            }
            // A failed read leaves targetaddr at 0, so that field is skipped, just like a null
            // reference.
            if (0L != targetaddr) {
                formattedRefs.append("0x");
                formattedRefs.append(java.lang.Long.toHexString(targetaddr)).append(' ');
            }
        }
        return new String(formattedRefs);
    }


    private String doHeapDump(String dump)
    {
        return (null);
    }

    /**
     * getSyntax
     * 
     * Every Plugin has to handle this request.
     
     */
    public String[] getSyntax()
    {

       return commandsSupported;
    }
   
    
    public String help()
    {
        return "HEAPHELP";
    }

    public String help(String command)
    {
        return "HEAPHELP2";
    }

    
    public void doHDHost() throws Exception { 
        
        String hostString = "localhost";
        
        // With no parameter, HD_HOST is reset to localhost.
        if ( paramString != null)  { 
            hostString = new String(paramString);
        }
        
        DvUtils.setValue("HD_HOST", hostString);  
        
        
        cpr.output("\nHD_HOST set to " + hostString + "\n");
        
        forcedEnd = true;
        
    }
    
    public void doHDPort() throws Exception  { 

        String portString = "21179";
        int port = 0;
        
        if ( paramString != null)  { 
            portString = new String(paramString);
        }
        
        try { 
         port = Integer.parseInt(portString,10);
         // Zero, negative or non-numeric input leaves HD_PORT unchanged, and there is no upper
         // bound check. With no parameter, HD_PORT is set to 21179.
         if (port <= 0) port = 0;
        } catch (NumberFormatException nfe )  { 
            port = 0;
        }
        if (port != 0) { 
             DvUtils.setValue("HD_PORT", portString);  
             cpr.output("\nHD_PORT set to " + portString + "\n");
        } else { 
            cpr.output("\n !!! HD_PORT unchanged (invalid input)\n");
        }


        
        forcedEnd = true;
        
    }

}
