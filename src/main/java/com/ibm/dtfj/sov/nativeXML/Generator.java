/*
 * Turns a JVMSYMS symbol table into an XML description of C types. main takes a path: for a .sdff
 * dump, extractFromDump unpacks the dump's zipped typedefs into a temporary file, and any other
 * path goes straight to processTypes. processTypes checks the header, loads the string table,
 * reads fixed-size records into AllCtypes, then post-processes them and prints XML.
 */
package com.ibm.dtfj.sov.nativeXML;

import com.ibm.dtfj.image.sov.ImageFactory;
import com.ibm.dtfj.sov.image.ImageProxy;
import com.ibm.dtfj.sov.image.UnsupportedFormatException;
import com.ibm.dtfj.sov.imp.ImageEffigy;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Generator {

    private static boolean debug = false;

    private Generator()
    {
    }

    /**
     * Reads a NUL-terminated string starting at start and drops one trailing semicolon, so the
     * bytes int;\0 give "int". It returns null for an out-of-range start, a zero first byte, or a
     * decoding failure.
     */
    private static String getString(byte[] buf, int start, String encoding)
    {
        if (start < 0 || start >= buf.length) {
            return(null);
        }
        int end = start;
        int len = 0;
        while (end < buf.length && buf[end] != 0) {
            end++;
            len++;
        }
        if (len == 0)
        {
            return(null);
        }
        else {
            // strip trailing ; from the name
            if (buf[start + len - 1] == ';'){
                len--;
            }
            try
            {
                return(new String(buf, start, len, encoding));
            }
            catch (Exception e)
            {
                e.printStackTrace();
                return(null);
            }
        }
    }

    /**
     * args[0] must be present; an optional second argument -debug turns on the raw type dump.
     */
    public static void main(String[] args) throws UnsupportedFormatException {
        String path = args[0];
        if ((args.length > 1) && (args[1].equals("-debug"))) {
            System.err.println("Generator.main(): setting debug to true");
            debug = true;
        }

        try {
            if (path.endsWith(".sdff")) {
                ImageEffigy ie = (ImageEffigy) (new ImageFactory()).getImage(new File(path));
                extractFromDump(ie.getProxy(),System.out);
            } else {
                processTypes(path, System.out);
            }
        } catch (IOException e) {
            System.err.println("Error processing .sdff");
            e.printStackTrace();
        }
        return;
    }

	public static String extractFromDump(ImageProxy ip, PrintStream ps) {
		byte buffer[] = ip.getCTypedefs();
		 File tempIn = null;
		 FileOutputStream fos = null;
		if (buffer == null) {
			System.err.println("No typedefs found in the dump");
			return null;
		}
		 
		try {
			ByteArrayInputStream bais = new ByteArrayInputStream(buffer);

			 tempIn = File.createTempFile("tmp", ".types");			
			 fos = new FileOutputStream(tempIn);
			 ZipInputStream zipInputStream = new ZipInputStream(bais);

			 ZipEntry entry = null;
			 // The contents of every entry whose name starts with jvmdcf are appended to the same
			 // temporary file.
			 while ( (entry = zipInputStream.getNextEntry()) != null ) {
				 if (entry.getName().startsWith("jvmdcf")){
					 //	write to file
					 final int toRead = 1024;
					 byte[] buf = new byte[toRead];
					 int read=0;
					 while ((read = zipInputStream.read(buf, 0, toRead)) != -1){
						 fos.write(buf, 0, read);
					 }
				 }
			 }
			 // The stream is closed before processTypes reopens the file by path, so all written
			 // bytes are on disk.
			 fos.close();

			 processTypes(tempIn.getPath(), ps);
			 tempIn.delete();

		} catch (IOException e) {
			System.err.println("Could not read typedefs :" +e);
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException ignored) {
				}
			}
			if(tempIn != null){
				tempIn.delete();
			}
		}
		return null;
	}
    
    public static void processTypes(String path, PrintStream ps) {
    	RandomAccessFile raf = null;
    	byte[] prefix = new byte[8];
    	AllCtypes alltypes = new AllCtypes();
        String encoding = "ascii";

        try {
            raf = new RandomAccessFile(path,"r");

            // Header layout: an 8-byte prefix, an unused int, then an int that selects the
            // character encoding.
            raf.read(prefix, 0, 8);
            raf.readInt();
            int offset_minor = raf.readInt();
            // A value of 1 selects EBCDIC code page 037, which is used both for the magic check
            // and for every name in the string table.
            if (offset_minor==1)
            {
                // EBCDIC
                encoding = "Cp037";
            }

            // Only the first 7 prefix bytes are compared with the magic.
            String name = new String(prefix, 0, 7, encoding);
            if (!name.equals("JVMSYMS")) {
            	System.err.println("Unrecognized symbol file " + path);
            	return;
            }
			int numElements = raf.readInt();
			raf.readInt();  // elementLength
            raf.readInt();
            int textOffset = raf.readInt();
            int textSize = raf.readInt();

            // The element records begin right after the header, so this position is saved before
            // seeking away to the string table.
            long dataOffset = raf.getFilePointer();

            // The sum is computed as long so that two large ints cannot overflow into a value that
            // wrongly passes the check.
            if (textOffset < 0 || textSize < 0 || (long) textOffset + (long) textSize > raf.length()) {
            	System.err.println("Invalid string table in symbol file " + path);
            	return;
            }

            raf.seek(textOffset);
            byte[] allStrings = new byte[textSize];
            raf.read(allStrings, 0, textSize);

            raf.seek(dataOffset);

            // Each record is five ints: id, type, length, name offset and extra-name offset.
            for (int x = 0; x < numElements; x++) {
            	int id = raf.readInt();
                int type = raf.readInt();
                int length = raf.readInt();
                int offset = raf.readInt();
                int extraOffset = raf.readInt();

                String extraName;
                // Entries without an extra name are kept only if id<0
                if (extraOffset==0) {
                	if (id<0) {
                		extraName = "";
                    } else {
                        continue;
                    }
                } else {
                    extraName = getString(allStrings, extraOffset, encoding);
                }

                String typeName = getString(allStrings, offset, encoding);
                
                // An offset of 0 means no name, which overrides whatever getString read at the
                // start of the table.
                if (offset==0) {
                	typeName = "";
                }
                
                alltypes.create(id, type, length, typeName, extraName);
          	}
            
        } catch (IOException e) {
            e.printStackTrace();
            return;
        } finally {
            if (raf != null) {
                try {
                    raf.close();
                } catch (IOException ignored) {
                }
            }
        }
            
        // postProcess must run before the XML output.
        if (debug) alltypes.dumpAllTypes(System.err);
        alltypes.postProcess();
        alltypes.dumpAllTypesAsXML(ps);

    }

}
