package com.ibm.dtfj.sov.sdffReader;

import com.ibm.dtfj.sov.utils.FileCRC32;
import com.ibm.dtfj.sov.utils.Trace;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.StringTokenizer;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;

public class SdffArchiveInputStream  {
    
    /** The JarInputStream we're reading from for Sdff header and original dump */
    private JarInputStream jarIn;
    
    /** The Sdff header name we're going to extract. */
    private String extractSdffHeaderName;
    
    /** The original dump name we're going to extract. */
    private String extractOriginalDumpName;
    
    /** The Sdff header crc32, from the manifest */
    private long sdffHeaderCrc32FromManifest;
    
    /** The original dump crc32, from the manifest */
    private long originalDumpCrc32FromManifest;
    
    /** The Sdff header name, from the manifest */
    private String sdffHeaderNameFromManifest;

    /** The original dump name, from the manifest */
    private String originalDumpNameFromManifest;

    /** The Sdff format version we're reading */
    private int newSdffFormatVersion;
    
    /** Buffer size for extracting files. */
    static int BUFFER_SIZE = 1024 * 32;

    /**
     * Constructor.
     * 
     * This reads the Sdff manifest and checks the format version.  It
     * also gets the name and crc from the manifest, and the name from
     * the first two files in the jar.  Manifest values to be used as
     * the definitive names and crcs.  These are all so we can fish 
     * out the header (and maybe the original dump).
     * 
     * There is an assumption that the JarInputStream returns the 
     * files in the same order they are contained in the archive.  
     * 
     * @param file
     * @throws IOException
     */
    public SdffArchiveInputStream(File file) throws IOException {
        Trace.writeToTrace("Entry to SdffArchiveInputStream constructor (" + file + ")");
        jarIn = null; 
        jarIn = new JarInputStream(new FileInputStream(file));
        boolean complete = false;
        try {
        Trace.writeToTrace("SdffArchiveInputStream opened Jar, getting manifest (" + file + ")");
        Manifest m = jarIn.getManifest();
        Trace.writeToTrace("SdffArchiveInputStream got manifest (" + file + ")");
        Attributes attribs = m.getMainAttributes();
        
        String manifestVersion = attribs.getValue(Attributes.Name.MANIFEST_VERSION);
        if (!manifestVersion.equals("1")  ) {
        	Trace.writeToTrace("SdffArchiveInputStream: sdff manifest version is " + manifestVersion 
        			+ " but should be " + "1");
        	throw new IOException("sdff manifest version is " + manifestVersion 
        			+ " but should be " + "1");
        }
 		Trace.writeToTrace("SdffArchiveInputStream manifest version OK for (" + file + ")");

        String manifestVendor = attribs.getValue(Attributes.Name.IMPLEMENTATION_VENDOR);
        if (!manifestVendor.equals("IBM JTC (Hursley Park, UK)")) {
        	Trace.writeToTrace("SdffArchiveInputStream:sdff manifest vendor is " + manifestVendor +
        			" but should be " + "IBM JTC (Hursley Park, UK)" );
        	throw new IOException("sdff manifest vendor is " + manifestVendor +
        			" but should be " + "IBM JTC (Hursley Park, UK)" );
        }
 		Trace.writeToTrace("SdffArchiveInputStream manifest vendor OK for (" + file + ")");


 		
        newSdffFormatVersion = Integer.parseInt(attribs.getValue(SdffArchive.FORMAT_VERSION));
        // Only versions 1 and 2 are accepted. This check throws an unchecked exception, unlike the
        // manifest version and vendor checks.
        if (newSdffFormatVersion != 1 && newSdffFormatVersion != 2) {
			Trace
					.writeToTrace("SdffArchiveInputStream:sdff format version is "
							+ newSdffFormatVersion + " but should be " + 1
							+ "or" + 2);
			throw new RuntimeException("sdff format version is "
					+ newSdffFormatVersion + " but should be " + 1 + "or" + 2);
        }
 		Trace.writeToTrace("SdffArchiveInputStream format version OK for (" + file + ")");


        
        // Get details of the files we're going to be extracting
        sdffHeaderNameFromManifest = attribs.getValue(SdffArchive.SDFF_HEADER_NAME);
        // Header and dump crcs come from the manifest. Only their sizes come from the entry extra
        // fields.
        sdffHeaderCrc32FromManifest = Long.parseLong(attribs.getValue(SdffArchive.SDFF_HEADER_CRC32));
        originalDumpNameFromManifest = attribs.getValue(SdffArchive.ORIGINAL_DUMP_NAME);
        originalDumpCrc32FromManifest = Long.parseLong(attribs.getValue(SdffArchive.ORIGINAL_DUMP_CRC32));

        JarEntry nextEntry;
        SdffArchiveData nextExtra = null;
        
        // Get the header
        try {
            Trace.writeToTrace("SdffArchiveInputStream getting SDFF header (" + file + ")");
            nextEntry = jarIn.getNextJarEntry();
            nextExtra = new SdffArchiveData(new String(nextEntry.getExtra()));
            if (nextExtra.contentType==null || 
                    !nextExtra.contentType.equals("SDFF Header")) {
               Trace.writeToTrace("SdffArchiveInputStream:Did not find an sdff header");
                throw new IOException("Did not find an sdff header");
            }
            extractSdffHeaderName = new File(nextEntry.getName()).getName();
        } catch (Throwable e) {
        	e.printStackTrace();
        	Trace.writeToTrace("SdffArchiveInputStream didn't get header for (" + file + ")"
                    + " expected content type '" + "SDFF Header" + "'"
                    + " but found '" + (nextExtra == null ? null : nextExtra.contentType) + "'" );
            throw new IOException( e.toString());
        }
        
        // The manifest name is compared before normalizing, so it must match the raw entry name. A
        // mismatch here is unchecked, while a dump name mismatch below is an IOException.
        if (!extractSdffHeaderName.equals(sdffHeaderNameFromManifest)) {
        	Trace.writeToTrace("SdffArchiveInputStream - Sdff header name " + extractSdffHeaderName
    				+ " differs from that in the manifest " + sdffHeaderNameFromManifest);
        	throw new RuntimeException("Corrupted Sdff Archive - invalid sdff header name");
        }
        extractSdffHeaderName = normalize(extractSdffHeaderName);
        
		// Get the dump

        try {
            Trace.writeToTrace("SdffArchiveInputStream getting original dump (" + file + ")");
            nextEntry = jarIn.getNextJarEntry();
            nextExtra = new SdffArchiveData(new String(nextEntry.getExtra()));
			if (nextExtra.contentType==null ||
					!nextExtra.contentType.equals("Original Dump")) {
				Trace.writeToTrace("SdffArchiveInputStream:Did not find the original dump");
				throw new IOException("Did not find the original dump");
			}
			extractOriginalDumpName = new File(nextEntry.getName()).getName();
		} catch (Throwable e) {
        	e.printStackTrace();
			Trace.writeToTrace("SdffArchiveInputStream didn't get original dump for (" + file + ")"
					+ " expected content type '"
					+ "Original Dump" + "'"
					+ " but found '" + nextExtra.contentType + "'" );
			throw new IOException( e.toString());
		}
        
        if (!extractOriginalDumpName.equals(originalDumpNameFromManifest)) {
        	Trace.writeToTrace("SdffArchiveInputStream - original dump name " + extractOriginalDumpName
    				+ " differs from that in the manifest " + originalDumpNameFromManifest);
        	throw new IOException("Corrupted Sdff Archive - invalid original dump name");
        }
        extractOriginalDumpName = normalize(extractOriginalDumpName);

        // Close our stream and reopen it (there is no restart for JarInputStreams)
        close();
        // Reopening leaves the stream before the first entry, so extractHeader reads the header
        // and dump entries again in the same order as here.
        jarIn = new JarInputStream(new FileInputStream(file));
        complete = true;
        } finally {
            if (!complete) {
                close();
            }
        }
    }
    

 /**
  * Method can be used to normalise strings to appropriate characters.
  * 
  * Replaces linux and windows bad characters from the string
  *
  */
    private String normalize(String targetname) {
		StringBuffer sb = new StringBuffer(targetname);	
		// Each of these characters becomes '_', so "a:b?.dmp" becomes "a_b_.dmp". Only the entry's
		// base name is passed in, so its directory parts are already removed.
		char [] evillist = new String(")?<>\\/\":|").toCharArray();
		boolean oneHasBeenFound = false;
		
		for (int idx = 0; idx< sb.length(); idx++) {
			for (int jdx =0; jdx < evillist.length; jdx++){
				if ( sb.charAt(idx) == evillist[jdx] ){
					oneHasBeenFound = true;
					sb.setCharAt(idx,'_');
					break;
				}
			}
		}

    	// The original string is returned unchanged when nothing was replaced.
    	if (oneHasBeenFound) {  
    		System.err.println("WARNING: filename \"" + targetname + "\" contains bad characters and has been transformed to \"" + sb.toString() + "\"");	
    		return sb.toString();
    	} else {
    		return targetname;
    	}
    }
    

    
    /**
     * Extract the header and (depending on extractOriginalDump) the original
     * dump.  Optionally any librarys will also be extracted.
     * 
     * @param extractOriginalDump true if the original dump should be extracted
     * @param headerDir directory to extract the header to, or null for the
     * current directory
     * @param dumpDir directory to extract the original dump to.  Can be null.
     * @param libraryDir directory to extract libraries to.  Can be null.
     * @throws IOException 
     */
    public void extractHeader(boolean extractOriginalDump, 
            String headerDir, String dumpDir, String libraryDir) throws IOException {
        // Must run once after construction. The header entry is read first, and the dump entry
        // only if extractOriginalDump is set.
        JarEntry nextEntry = jarIn.getNextJarEntry();
        SdffArchiveData nextExtra = new SdffArchiveData(new String(nextEntry.getExtra()));
        checkedExtractFile(extractSdffHeaderName, 
                sdffHeaderCrc32FromManifest,
                nextExtra.size,headerDir,false);
        
        if (extractOriginalDump) {
            nextEntry = jarIn.getNextJarEntry();
            nextExtra = new SdffArchiveData(new String(nextEntry.getExtra()));

            checkedExtractFile(extractOriginalDumpName, 
                    originalDumpCrc32FromManifest,
                    nextExtra.size,dumpDir,false);

        }
        if (libraryDir != null) {
        	Trace.writeToTrace("SdffArchiveInputStream: Extracting libraries to " + libraryDir);
        	while( null != (nextEntry = jarIn.getNextJarEntry()) ) {
        		nextExtra = new SdffArchiveData(new String(nextEntry.getExtra()));
        		// If the original dump was not extracted, its entry is read here and passed over,
        		// because its content type is not "Library".
        		if (nextExtra.contentType.equals("Library")) {
        			// skip entries whose names would place them outside the library directory
        			if (!isInsideDirectory(libraryDir, nextEntry.getName())) {
        				Trace.writeToTrace("SdffArchiveInputStream: skipping library outside "
        						+ libraryDir + ": " + nextEntry.getName());
        				continue;
        			}
                    // Library entries are checked against the crc and size in their own extra
                    // field, not against the manifest.
                    checkedExtractFile(nextEntry.getName(), 
                            nextExtra.crc,
                            nextExtra.size,
                            libraryDir,
                            false);
        		}
        	}
        }
        
    }

    /**
     * Check that dir + separator + name resolves to a path within dir.
     */
    private boolean isInsideDirectory(String dir, String name) throws IOException {
        String base = new File(dir).getCanonicalPath();
        String target = new File(dir + File.separator + name).getCanonicalPath();
        // The trailing separator stops a sibling such as /tmp/library from matching a base of
        // /tmp/lib. Canonical paths resolve "..", so dir /tmp/lib with name ../x gives /tmp/x and
        // is rejected. A name resolving to the directory itself is also rejected.
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return target.startsWith(prefix);
    }
    
    /**
     * Extract a file from our jar stream
     * 
     * Extract to a different directory if dir is non-null
     * 
     * Check the crc and file length of an existing file, or after extraction
     *
     */
    private void checkedExtractFile(String file, long expectedCrc, long expectedLength, 
            String dir, boolean forceExtract) throws IOException {
    	Trace.writeToTrace("SdffArchiveInputStream.checkedExtractFile  File is " + file
				+ " Extract directory is " + dir 
				+ " expectedChecksum is " + expectedCrc 
				+ " (0x" + Long.toHexString(expectedCrc) + ")"
				+ " expectedSize is " + expectedLength
				);

        String sFile;
    	if (dir != null) {
            // A null dir extracts relative to the current working directory.
            sFile = dir + File.separator + file;
        } else {
            sFile = file;
        }
    	File fFile = new File(sFile);
    	if (!fFile.exists()) {
			// File doesn't exist, so just do a normal extraction
    		doExtract(fFile, expectedCrc, expectedLength);
		} else {
			try {
				// check an already existing file
				checkExtractedFile(fFile, expectedCrc, expectedLength);
				Trace.writeToTrace(fFile.getPath()
						+ " already exists with correct checksum and size - will not extract");
			} catch (IOException ioe) {
				// File already exists with incorrect crc or file length
				if (forceExtract) {
					// force means extract it
					Trace.writeToTrace(fFile.getPath()
									+ " already exists but with the wrong checksum or size -"
									+ " as force is set, will extract over it");
					doExtract(fFile, expectedCrc, expectedLength);
				} else {
					// Error as we don't have force extract set.
					Trace
							.writeToTrace(fFile.getPath()
									+ " already exists but with the wrong checksum or size - cannot extract without force option");
					throw new IOException(fFile.getPath()
							+ " already exists but with the wrong checksum or size - cannot extract without force option");
				}
			}
		}
    }

    
    /**
     * Perform a 'normal' extraction.
     * 
     * Copies the current jar entry to the given file.
     * @throws IOException 
     *
     */
    private void doExtract(File outF, long expectedCrc, long expectedLength) throws IOException {
		byte[] buf = new byte[BUFFER_SIZE];

		BufferedOutputStream out = null;
		
        int len;

        out = new BufferedOutputStream(new FileOutputStream(outF),buf.length);
		try {
			// Read errors are only traced. The check after closing catches a short or damaged file
			// through its size or crc.
			while ((len = jarIn.read(buf, 0, buf.length)) != -1) {
				out.write(buf, 0, len);
			}

		} catch (java.io.IOException e) {
			Trace.writeToTrace("SdffArchiveInputStream.doExtract: " + e);
			e.printStackTrace();
		}
		try {
			out.close();
		} catch (java.io.IOException e) {
			e.printStackTrace();
		};
		
		// Doesn't throw if fine, will throw otherwise
		checkExtractedFile(outF, expectedCrc, expectedLength);
    }
    
    /**
     * Check an extracted file.
     * 
     * Checks the crc and, for format version 2, the file length.  Throws an
     * IOException if either differs from the expected value.
     * 
     * @param file
     * @param crc
     * @param crcLength
     * @throws IOException
     */
    private void checkExtractedFile(File file, long crc, long crcLength) throws IOException {
        // Check crc and file length after extraction
        long crcRead;
        // Format 1 entries carry no size, so only the crc is checked. Format 2 checks the length
        // first, then the crc.
        if (newSdffFormatVersion==1) {
            crcRead = (new FileCRC32(file)).getValue();
        } else {
            // Check file length after extraction
            if (file.length()!=crcLength) {
				Trace.writeToTrace("SdffArchiveInputStream.doExtract: Length for "
						+ file.getName() + " is " + file.length()
						+ " but was expected to be " + crcLength);
                throw new IOException("SdffArchiveInputStream.doExtract: Length for "
                        + file.getName() + " is " + file.length() 
                        + " but was expected to be " + crcLength);
            }
            // format 2 checksums are computed with a 4096 argument
            crcRead = (new FileCRC32(file,4096)).getValue();
        }
        if (crcRead != crc) {
   
			Trace.writeToTrace("SdffArchiveInputStream.doExtract: Checksum for "
					+ file.getName() + " is calculated as " + crcRead
					+ " but was expected to be " + crc);
            throw new IOException("SdffArchiveInputStream.doExtract: Checksum for "
                    + file.getName() + " is calculated as " + crcRead
                    + " but was expected to be " + crc);

        }
        
    }

    /**
     * Close the jar stream.
     *
     */
    public void close() {
        try {
            // Close errors are printed rather than thrown, so close never fails the caller.
            jarIn.close();
        } catch (IOException e) {
            e.printStackTrace();
        }        
    }
    
    private class SdffArchiveData {
        String contentType;
        long crc;
        long size;
        SdffArchiveData(String s) {
            // The extra field is slash separated as type/crc/size, and format 1 has no size. For
            // example, "Library/123456/2048" gives type "Library", crc 123456 and size 2048.
            StringTokenizer st = new StringTokenizer(s, "/");
            contentType = st.nextToken();
            crc = Long.parseLong(st.nextToken());
            // This reads the outer format version, so these objects must only be built after the
            // constructor has parsed it. In format 1, size is always 0.
            if (getNewSdffFormatVersion() == 1) {
        		size = 0;
        	} else {
        		size = Long.parseLong(st.nextToken());
        	}
        }
    }

	/**
	 * @return Returns the extractOriginalDumpName.
	 */
	public String getExtractOriginalDumpName() {
		return extractOriginalDumpName;
	}

	/**
	 * @return Returns the extractSdffHeaderName.
	 */
	public String getExtractSdffHeaderName() {
		return extractSdffHeaderName;
	}



	int getNewSdffFormatVersion() {
		return newSdffFormatVersion;
	}



}
