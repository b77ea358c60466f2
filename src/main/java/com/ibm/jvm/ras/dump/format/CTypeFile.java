/*
 * Loads C type descriptions from a JVMSYMS symbol file into CType through CType.create. The
 * byte-array constructors unzip every entry whose name starts with jvmdcf into one temporary file
 * and pass its path to processTypes. processTypes reads a fixed header, loads the string table,
 * then walks the symbol records. Every constructor calls CType.deleteAll before any record is
 * created, and the no-argument constructor does only that, leaving the caller to call processTypes
 * with a path.
 */
package com.ibm.jvm.ras.dump.format;

import com.ibm.jvm.ras.svcdump.Cp1047;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class CTypeFile
{
	/**
	 * When set, progress is printed to standard output and the temporary file is kept after
	 * processTypes instead of being deleted.
	 */
	boolean verbose;

	public CTypeFile()
	{
		CType.deleteAll();
	}
	
	// extracts the jvmdcf entry from the zipped byte array into a temporary
	// file and passes that file to processTypes.
	public CTypeFile(byte[] zipBytes)
	{
		this(zipBytes, false);
	}

	public CTypeFile(byte[] zipBytes, boolean verbose)
	{
		// the zipBytes will be zipped data...
		// the zip data is expected to contain an entry named jvmdcf
		File tempFile = null;
		this.verbose = verbose;
		if(verbose)
			System.out.println("creating CTypeFile");
		CType.deleteAll();
		try {
			ByteArrayInputStream inStream = new ByteArrayInputStream(zipBytes);
			try{
			// probe the temp directory by writing a byte before using it
			tempFile = File.createTempFile("tmp", ".types");
			FileOutputStream output = new FileOutputStream(tempFile);
			output.write(0);
			output.close();
			// The probe file is deleted and a fresh one is created, so the file used below starts
			// empty.
			tempFile.delete();
			tempFile = File.createTempFile("tmp", ".types");
			}catch(java.io.IOException e) {
			    // If the temp directory cannot be written, the file is created in the current
			    // directory instead; an IOException there falls through to the outer handler.
			    System.err.println("No space in temp directory, trying to use current...");
			    File currdirfile = new File(".");
			    if (!currdirfile.exists())
			        System.err.println("Current directory does not exist!");
			    tempFile = File.createTempFile("tmp", ".types", currdirfile);
			}
			FileOutputStream outStream = new FileOutputStream(tempFile);
			try {

			ZipInputStream zipStream = new ZipInputStream(inStream);
			while (true) {
				ZipEntry entry = zipStream.getNextEntry();
				if(entry == null) {
					break;
				}
				if(verbose)
					System.out.println("processing zip entry "+entry.getName());
				// Every matching entry is appended to the same file, so two jvmdcf entries would
				// be concatenated in zip order.
				if(entry.getName().startsWith("jvmdcf") ) {

					byte[] buf = new byte[1024];
					int len;
					while ((len = zipStream.read(buf, 0, 1024)) != -1) {
					    outStream.write(buf, 0, len);
					}
					if(verbose)
						System.out.println("found jvmdcf");
				}					
			}
			} finally {
				// The stream is closed before processTypes opens the same file for reading.
				outStream.close();
			}
			// now call processTypes with the tempFile name
			
			processTypes(tempFile.getPath()); 
			if(!verbose) {
			    tempFile.delete();
		        }
		
		} catch (IOException e) {
			System.err.println("Could not read typedefs: "+e);
			e.printStackTrace(System.err);
			// On failure the temp file is removed whatever the verbose setting.
			if (tempFile != null) tempFile.delete();
		}
		
	}

	/**
	 * Only the exact name ascii goes to the JDK decoder; any other charset name, including the
	 * Cp037 chosen by processTypes, is decoded with Cp1047.getString.
	 */
	private String convertString(byte bytes[], int off, int len, String charset) throws Exception
	{
		if(charset.equals("ascii")) {
			return new String(bytes, off, len, charset);
		} else {
			return Cp1047.getString(bytes, off, len);
		}
	}

	/**
	 * Scans from off to the first NUL byte and returns null when off already holds NUL. It drops
	 * one trailing semicolon, so the bytes i, n, t, ;, 0 give "int".
	 */
	private String getString(byte bytes[], int off, String charset)
	{
		int len = 0;
		int noff = off;
		while( bytes[noff] != 0) {
			len++;
			noff++;
		}
		if(len == 0) {
			return null;
		}

		// need to keep track of when to remove final ;
		if(bytes[off+len-1] == ';') {
			len--;
		}
		try {
			return convertString(bytes, off, len, charset);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}

	/**
	 * Returns false for an unrecognised magic or any exception while reading, and true otherwise.
	 * The header is read as 8 magic bytes, a reserved int, and an encoding int (1 selects EBCDIC,
	 * anything else ASCII). Then come the symbol count, the scope table offset and size, and the
	 * string table offset and size, each a big-endian int as RandomAccessFile.readInt reads it.
	 */
	public boolean processTypes(String filePath)
	{
		boolean rc = true;
		RandomAccessFile typesFile = null;
		try {
			byte[] bytes = new byte[8];
			if(verbose)
				System.out.println("processTypes, file = "+filePath);
			typesFile = new RandomAccessFile(filePath, "r");
			typesFile.read(bytes, 0, 8);
			typesFile.readInt();	// reserved
			String charset;
			if(typesFile.readInt() == 1) {
				charset = "Cp037";
			} else {
				charset = "ascii";
			}
			if(verbose)
				System.out.println("processTypes, encoding = "+charset);
			// Only the first 7 of the 8 magic bytes are compared, decoded with the encoding just
			// read.
			if (!convertString(bytes, 0, 7, charset).equals("JVMSYMS")) {
				System.err.println("Unrecognized symbol file "+filePath);
				System.out.println("Unrecognized symbol file "+filePath);
				return false;
			}
			int numSymbols = typesFile.readInt();
			if(verbose)
				System.out.println("number of symbols = "+numSymbols);
			int scopeTableOffset = typesFile.readInt();
			int scopeTableSize = typesFile.readInt();
			int stringTableOffset = typesFile.readInt();
			int stringTableSize = typesFile.readInt();
			
			// The symbol records follow the header directly, so the position is saved before
			// jumping to the string table and restored afterwards.
			long offset = typesFile.getFilePointer();
			typesFile.seek(stringTableOffset);
			byte [] st = new byte[stringTableSize];
			typesFile.read(st, 0, stringTableSize);

			typesFile.seek(offset);
			for(int i = 0; i < numSymbols; i++) {
				// Each record is five ints; the last two are offsets into the string table, not
				// lengths.
				int index = typesFile.readInt();
				int type = typesFile.readInt();
				int size = typesFile.readInt();
				int name_lth = typesFile.readInt();
				int typeName_lth = typesFile.readInt();
				String typeName;
				// A record with no type name and a non-negative index is skipped; one with a
				// negative index is kept with an empty type name.
				if(typeName_lth != 0)
					typeName = getString(st, typeName_lth, charset);
				else
				    if(index >= 0) {
				        if(verbose)
         				    System.out.println("ignoring type");
						String ntypeName = getString(st, name_lth, charset);
						if(verbose)
     						System.out.println("name = "+ntypeName);
						continue; // typedefs are ignored
				    } else {
				        typeName = "";
					}
				String name = getString(st, name_lth, charset);
				// Offset 0 means no name, so the name is forced to empty rather than left as
				// whatever getString found at the start of the table.
				if(name_lth == 0)
					name = "";
				if(verbose)
					System.out.println("creating type "+name);
				CType.create(index, type, size, name, typeName);
			}					
		
			typesFile.close();
		}catch (Exception e) {
		    if(verbose)
			e.printStackTrace();
			rc =  false;
		} finally {
			if (typesFile != null) {
				try {
					typesFile.close();
				} catch (IOException e) {
				}
			}
		}
		return rc;
	}
}
