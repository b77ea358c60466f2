package com.ibm.dtfj.sov.sdffReader;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.DataUnavailable;
import com.ibm.dtfj.image.MemoryAccessException;
import com.ibm.dtfj.sov.image.AddressSpaceProxy;
import com.ibm.dtfj.sov.image.CorruptDataImpl;
import com.ibm.dtfj.sov.image.ImageProxy;
import com.ibm.dtfj.sov.image.ImageProxyImpl;
import com.ibm.dtfj.sov.image.UnsupportedFormatException;
import com.ibm.dtfj.sov.image.WordLength;
import com.ibm.dtfj.sov.java.ProxyFactory;
import com.ibm.dtfj.sov.java.Ras;
import com.ibm.dtfj.sov.utils.ErrorLog;
import com.ibm.dtfj.sov.utils.Trace;
import com.ibm.jvm.ras.dump.format.BigEnd;
import com.ibm.jvm.ras.dump.format.LittleEnd;
import com.ibm.jvm.ras.dump.format.WordType;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Iterator;
import java.util.Vector;

/**
 * This class will open a dump file in SDFF format and
 * pull necessary details about the dump and the address spaces
 * contained within it to pass back up the stack for further processing.
 *
 */
@SuppressWarnings("unchecked")
public class SDFFDump extends ImageProxyImpl implements ImageProxy {

	private RandomAccessFile sdffRaf; // The SDFF file on disk
	private RandomAccessFile dumpRaf; // The dump file on disk
	private long prthOffset = -1;
	private long prthLength = -1;
	private long mmapOffset = -1;
	private long mmapLength = -1;
	private long memOffset = -1;
	private long memLength = -1;
	private long rasOffset = -1;
	private long rasLength = -1;
	private long sizeOfFile = -1;
	private String nameOfFile; // Convenient to have it here.
	Vector addressSpaces; // Vector of ASs found in the dump
	SDFFRas ras;
	private WordType wordType;
	private WordLength wordLength;

	private int system = -1;
	private int architecture = -1;
	private int subsystem = -1;
	private int processor = -1;
	private int processorSubtype = -1;
	private int numProcessors = -1;
	private int currentProcessor = -1;
	private long provider = -1;
	private int processorSubType;
	private int currentAsIndex;
	private boolean oldFormat;
	private int dumpFormatVersion;

	/**
	 * 'Primary' constructor.
	 */
	public SDFFDump(File fileToOpen) throws UnsupportedFormatException, CorruptDataException {
		// isSupportedSource does more than a check: it opens the files, reads the header, builds
		// the RAS data and loads the address spaces. It must run before getImageType, which reads
		// the provider it sets.
		if (!isSupportedSource(fileToOpen)) {
			closeFiles();
			throw new UnsupportedFormatException(fileToOpen.getName() + " cannot be processed as an SDFF-format dump");
		}
		
		// Pass the image type, rather than the raw provider ID, up to the proxy factory.
		ProxyFactory.setImageType(getImageType());
	}

	/**
	 * Closes the header and dump files, ignoring close errors.
	 */
	private void closeFiles() {
		try {
			if (sdffRaf != null) sdffRaf.close();
		} catch (IOException e) {
			Trace.writeToTrace("SDFFDump:closeFiles IOException " + e);
		}
		try {
			if (dumpRaf != null && dumpRaf != sdffRaf) dumpRaf.close();
		} catch (IOException e) {
			Trace.writeToTrace("SDFFDump:closeFiles IOException " + e);
		}
	}

	/**
	 * This method resides here to provide a toString() for the dump as a whole.
	 */
	public String toString() {
		StringBuffer mainBuf = new StringBuffer();
		
		// After the constructor succeeds, both addressSpaces and ras are set. The vector may also
		// hold CorruptDataImpl entries, which are listed like address spaces.
		mainBuf.append("Dump file:" + nameOfFile + " has " + addressSpaces.size()+ " Address Spaces\n");

		mainBuf.append("Architecture of dumping system :\n");
		mainBuf.append("\t" + getProcessorType() + "(" + getProcessorSubType() + ")\n");
		mainBuf.append("\t" + getSystemType() + "(" + getSystemSubType() + ")\n");

		// See Ras class for this data.
		mainBuf.append(ras.toString());
		
		Iterator i = addressSpaces.iterator();
		int j = 0;
		while (i.hasNext()) {
			mainBuf.append("Address Space : " + j + "\n");
			mainBuf.append("======================\n");
			mainBuf.append(i.next().toString());
			j++;
		}

		return mainBuf.toString();
	}
	
	/**
	 * Return an iterator over
	 * all the AddressSpaces discovered in this dump.
	 */
	public Iterator getAddressSpaces() {
		return addressSpaces.iterator();
	}
	
	/**
	 * Returns a String describing the system on which this dump
	 * was taken (i.e. the system that generated the kernel software 
	 * dump on which the address space was based). The string is 
	 * taken from a list of known systems. If the system ID is not known an 
	 * UNKNOWN will be inserted into the string.
	 */
	public String getSystemType() {
		
		// Negative or out-of-range ids, including the -1 default, give an UNKNOWN string instead
		// of an index exception.
		if ((system < 0) ||
		    (system >= ImageProxy.SYSTEM_DESCRIPTION.length))
			return "UNKNOWN SYSTEM TYPE (" + system + ")";
		return ImageProxy.SYSTEM_DESCRIPTION[system];
	} 

	/**
	 * Returns a String describing the subsystem on which this dump
	 * was taken (i.e. the system that generated the kernel software 
	 * dump on which the address space was based). The string is 
	 * taken from a list of known systems. If the system ID is not known an 
	 * UNKNOWN will be inserted into the string.
	 */
	public String getSystemSubType() {
		if ((subsystem < 0) ||
			    (subsystem >= ImageProxy.SUBSYSTEM_DESCRIPTION.length))
				return "UNKNOWN SUBSYSTEM TYPE (" + subsystem + ")";
		return ImageProxy.SUBSYSTEM_DESCRIPTION[subsystem];
	}
	
	/**
	 * Returns a String describing the processor on which this dump
	 * was taken (i.e. the system that generated the kernel software 
	 * dump on which the address space was based). The string is 
	 * taken from a list of known processors. If the processor ID is not known an 
	 * UNKNOWN will be inserted into the string.
	 */
	public String getProcessorType() {
		if ((processor < 0) ||
			    (processor >= ImageProxy.PROCESSOR_DESCRIPTION.length))
				return "UNKNOWN PROCESSOR TYPE (" + processor + ")";

		return ImageProxy.PROCESSOR_DESCRIPTION[processor];
	}

	/*
	 * Gets the provider id as read from the SDFF header.
	 */
	public long getProvider() {
		return provider;
	}

	// Maps the provider id from the SDFF header onto an image type.
	public int getImageType()
	{
		// Provider not set: still report a valid type so that a corrupt dump can be reported later.
		if( (-1) == provider)
			return 1;
			
		if(9187201950435737471L == provider) // 7F7F7F7F7F7F7F7F.
			return 1;
		
		// Any provider other than -1, the 7F pattern, 0, FFFFFFFF00000000 and 1 maps to -1. For
		// those same values getGeneratingJVMType returns null.
		if( (0 != provider) && (0xFFFFFFFF00000000L!= provider))
		{
			if ( 1 == provider)
			{
				return 2;
			}
			return -1;
		}
		
		// Whole-word codes 0 and FFFFFFFF00000000.
		return 1;
	}

	/**
	 * For SDFF the aforementioned formal "decree" comes in the form of
	 * an eyedata value at the head of every segment of actual data. We
	 * test for SDFFHEAD before testing for PRTH or MMAP. 
	 */
	public boolean isSupportedSource(File supposedSDFFSource) throws CorruptDataException {

		Trace.writeToTrace("Entry to SDFFDump:isSupportedSource(" + supposedSDFFSource + ")");
		
		// There are two layouts. A zip archive holds a separate header file and names the original
		// dump, which is opened into dumpRaf. In a flat file, the header and dump data share one
		// file.
		if (looksLikeAJarFile(supposedSDFFSource)) {
			
			oldFormat = false;
			Trace.writeToTrace("SDFFDump:isSupportedSource opening NewSDFFInputStream(" + supposedSDFFSource + ")");
			
			SdffArchiveInputStream newSDFFInputStream = null;
			
			try
			{
				newSDFFInputStream = new SdffArchiveInputStream(supposedSDFFSource);
			} catch (IOException e)
			{
				Trace.writeToTrace("SDFFDump:isSupportedSource Exception " + e + " opening NewSDFFInputStream(" + supposedSDFFSource + ")");
				return false;
			}
			
			String sdffHeaderName = newSDFFInputStream.getExtractSdffHeaderName();
			String dumpName = newSDFFInputStream.getExtractOriginalDumpName();
			// The version is kept only for getImageDescription.
			dumpFormatVersion = newSDFFInputStream.getNewSdffFormatVersion();

			try
			{
			// A failure opening or extracting the archive reports the file as unsupported, not
			// corrupt.
			newSDFFInputStream.extractHeader(true, null, null, null);
			} catch (IOException e)
			{
				Trace.writeToTrace("SDFFDump:isSupportedSource Exception " + e + " extracting from NewSDFFInputStream(" + supposedSDFFSource + ")");
				return false;
			} finally
			{
				newSDFFInputStream.close();
			}
			// There must be an original dump file,
			// or how can we be accessing the SDFF inside it?!
			try
			{
				dumpRaf = new RandomAccessFile(dumpName, "r");
			} catch (FileNotFoundException e)
			{
				Trace.writeToTrace("SDFFDump:isSupportedSource Exception " + e + " opening NewSDFFInputStream(" + supposedSDFFSource + ") original dump (" + dumpName + ")");
				return false;
			}
			
			File sdffHeaderFile = new File(sdffHeaderName);
			
			if (isValidSdffHeader(sdffHeaderFile, false)) 
			{
				Trace.writeToTrace("Exit from SDFFDump:isSupportedSource(true - jar)");
				return true;
			}
			else
			{
				Trace.writeToTrace("Exit from SDFFDump:isSupportedSource(false - jar)");
				return false;
			}
			
		} else {
			oldFormat = true;
			if (isValidSdffHeader(supposedSDFFSource, true)) 
			{
				Trace.writeToTrace("Exit from SDFFDump:isSupportedSource(true - flat file)");
				return true;
			}
			else
			{
				Trace.writeToTrace("Exit from SDFFDump:isSupportedSource(false - flat file)");
				return false;
			}
		}
	}

	/**
	 * Test whether a file looks like it could be a Jar file
	 * <p>
	 * The new SDFF file format is a Jar file with the .sdff file embedded.
	 * Jar files are zip archives, which always begin with the byte sequence PK (0x50, 0x4b).
	 * <p>
	 * Note - we do not rely on the file's name to identify the file type -
	 * the extension doesn't have to be necessarily recognizable. 
	 * 
	 * @param supposedSDFFSource a file to test
	 * @return true if the specified file looks like it could be a jar file, otherwise false
	 */
	private static boolean looksLikeAJarFile(File supposedSDFFSource)
	{
		byte byte1;
		byte byte2;

		try {
			
			// Open the specified file for input.
			Trace.writeToTrace("SDFFDump:looksLikeAJarFile - opening DataInputStream for (" + supposedSDFFSource + ")");
			DataInputStream inputStream = new DataInputStream(new FileInputStream(supposedSDFFSource));
			Trace.writeToTrace("SDFFDump:looksLikeAJarFile reading 2 bytes from (" + supposedSDFFSource + ")");

			try {
				// Get the first two bytes of the file
				byte1 = inputStream.readByte();
				byte2 = inputStream.readByte();
			} finally {
				// Close the file
				inputStream.close();
			}

			// If they're 0x50, 0x4b -> return true
			if (byte1 == 0x50 && byte2 == 0x4b)
			{
				return true;
			}

		} catch (IOException ioex) {
			Trace.writeToTrace("SDFFDump:looksLikeAJarFile IOException " + ioex + " accessing (" + supposedSDFFSource + ")");
		}
		
		return false;
	}

	/**
	 * Method to distinguish SDFFs from other formats.
	 * Reads the SDFFHEAD section, locates the other segments, then
	 * loads the RAS data and the address spaces.
	 */
	private boolean isValidSdffHeader(File supposedSDFFHeader, boolean oldFormat) throws CorruptDataException {
		
		// Create a RandomAccessFile to access the file on disk
		Trace.writeToTrace("Entry to SDFFDump:isValidSdffHeader(" + supposedSDFFHeader.getName() + ")");
		SdffStd eyecatcherInfo;
		try {
			sdffRaf = new RandomAccessFile(supposedSDFFHeader, "r");
			// In the flat-file format, sdffRaf and dumpRaf are the same RandomAccessFile, so a
			// seek through either moves the same file pointer.
			if (oldFormat) dumpRaf = sdffRaf;
			
			byte[] eyecatcherData = new byte[32];
			// The first 32 bytes are the common section header. Every segment found in the scan
			// below starts with the same 32-byte layout.
			sdffRaf.read(eyecatcherData, 0, 32);
			eyecatcherInfo = new SdffStd(eyecatcherData);
			
			if (!new String(eyecatcherInfo.sectionEye).equals(SdffConstants.SEGMENT_Eye_SdffHead)) {
				Trace.writeToTrace("  SDFFHEAD eyecatcher not detected");
				Trace.writeToTrace("Exit from SDFFDump:isValidSdffHeader(false)");
				return(false);
			} else {
				Trace.writeToTrace("  SDFFHEAD eyecatcher detected - its an SDFF dump");
			}
			
			// The fields follow the 32-byte header as 4-byte ints: system at 32, architecture at
			// 36, subsystem 40, processor 44, processor subtype 48, processor count 52, current
			// processor 56, current AS index 60. The optional 8-byte provider comes after these.
			sdffRaf.seek(32L);

			system = sdffRaf.readInt();
			// Some Linux JIT code uses a different system id (100)
			// from the Linux one; map it back.
			{
				final int LINUX_JIT_SYSTEM_ID=100;
				final int LINUX_SYSTEM_ID=ImageProxy.SYSTEM_IS_LINUX;
				if (system == LINUX_JIT_SYSTEM_ID) {
					system = LINUX_SYSTEM_ID;
				}
			}
			architecture = sdffRaf.readInt();

			// The architecture word is a set of bit flags. Bit 0 means 32-bit and bit 1 means
			// 64-bit; bit 0 wins if both are set. A missing size or endianness throws
			// CorruptDataException, which is not caught here and leaves the constructor.
			if ((architecture & 1) == 1)
			wordLength = new WordLength(32);
			else if ((architecture & 2) == 2)
			wordLength = new WordLength(64);
			else
			throw new CorruptDataException(new CorruptDataImpl("Can't open dump - word size is undefined"));

			// Bit 3 (little-endian) wins over bit 2 (big-endian) when both are set.
			if ((architecture & 8) == 8)
			wordType = new LittleEnd();
			else if ((architecture & 4) == 4)
			wordType = new BigEnd();
			else
			throw new CorruptDataException(new CorruptDataImpl("Can't open dump - endianness is undefined"));

			subsystem = sdffRaf.readInt();
			processor = sdffRaf.readInt();
			processorSubType = sdffRaf.readInt();
			numProcessors = sdffRaf.readInt();
			currentProcessor = sdffRaf.readInt();
			currentAsIndex = sdffRaf.readInt();

			// A header shorter than 72 bytes carries no provider data.
			if (eyecatcherInfo.sectionLen < 72)
				provider = 0;
			else
				provider = sdffRaf.readLong();

			// By this point the header fields are already stored, even when false is returned.
			if (!eyecatcherInfo.checkMatch()) {
				ErrorLog.output("Looks like SDFF format Error");
				Trace.writeToTrace("Exit from SDFFDump:isValidSdffHeader(false)");
				return(false);
			}

		} catch (IOException ioex) {
			// Any I/O failure while reading the header makes the file unsupported, not corrupt.
			Trace.writeToTrace("Exit from SDFFDump:isValidSdffHeader(false)");
			return(false);
		}
		
		Trace.writeToTrace("Dump recognised as " + ((oldFormat) ? "an old " : "a new ") + "format SDFF dump");

		// Find the other segments in the file.

		/* If a segment is encountered a second time, the first offset
		 * is kept, an error message is output and the scan stops.
		 * Hence the repeated '-1' checks below. */
		sizeOfFile = supposedSDFFHeader.length();
		nameOfFile = supposedSDFFHeader.getName();

		// -------------------------------------
		// Quick look through to pick out the segments.
		// -------------------------------------

		int test = 0;
		// Segments are laid end to end from the end of SDFFHEAD. With a 64-byte head and a
		// 200-byte RAS segment, RAS sits at 64 and the next header at 264. Unknown section types
		// are skipped by their length. The scan stops at the first header that fails checkMatch, a
		// second SDFFHEAD, a duplicate segment, a segment length that is not positive, or an I/O
		// error such as end of file.
		long lastLocation = eyecatcherInfo.sectionLen;
		while (test == 0) {
			try {
				sdffRaf.seek(lastLocation);
				byte[] eyeData = new byte[32];
				sdffRaf.read(eyeData, 0, 32); 
				SdffStd sdf = new SdffStd(eyeData);
				/* This "if" will not discover SDFF segments that have been
				 * overwritten with zeroes. Prevents it from going into
				 * side-segments between the ones we know about. */
				if (!sdf.checkMatch()) {
					test = 1;
				} else {
					if (sdf.sectionType == SdffConstants.SEGMENT_SdffHead) {
						ErrorLog.output("Two Sdffheads - not nice");
						test = 1;
					} else if (sdf.sectionType == SdffConstants.SEGMENT_SdffRas) {
						if (rasOffset == -1) {
							rasOffset = lastLocation;
							rasLength = sdf.sectionLen;
						} else  {
							ErrorLog.output("Two SdffRas sections - not nice");
							test = 1;
						}
					} else if (sdf.sectionType == SdffConstants.SEGMENT_Sdffprth) {
						if (prthOffset == -1) {
							prthOffset = lastLocation;
							prthLength = sdf.sectionLen;
						} else {
							ErrorLog.output("Two Sdffprths - not nice");
							test = 1;
						}
					} else if (sdf.sectionType == SdffConstants.SEGMENT_Sdffmmap) {
						if (mmapOffset == -1) {
							mmapOffset = lastLocation;
							mmapLength = sdf.sectionLen;
						} else {
							ErrorLog.output("Two Sdffmmaps - not nice");
							test = 1;
						}
					} else if (sdf.sectionType == SdffConstants.SEGMENT_Sdffmem) {
						if (memOffset == -1) {
							memOffset = lastLocation;
							memLength = sdf.sectionLen;
						} else {
							ErrorLog.output("Two Sdffmems - not nice");
							test = 1;
						}
					}
					lastLocation += sdf.sectionLen;
					if (sdf.sectionLen <= 0)
						test = 1;
				}

			} catch (IOException ioex) {
				test = 1;
			}
		}
		
		String failExtra = "\n ... Possibe cause: lack of space during SDFF file creation.";
		
		// Missing segments are only traced. Their offsets stay -1 and loading carries on with
		// them.
		if (-1 == prthOffset)
			Trace.writeToTrace("\n*** Error in dump format\nPrth offset/length is " + prthOffset + ":" + prthLength + failExtra);
		if (-1 == mmapOffset)
			Trace.writeToTrace("\n*** Error in dump format\nMmap offset/length is " + mmapOffset + ":" + mmapLength + failExtra);
		
		// Flat files need the mem segment in this file; archives keep memory in the separate dump
		// file.
		if ((oldFormat) && (-1 == memOffset)) // This only applicable for old SDFF format - in Jars the mem is in a different file
			Trace.writeToTrace("\n*** Error in dump format\nMem  offset/length is " + memOffset + ":" + memLength + failExtra);
		
		if (-1 == rasOffset)
			Trace.writeToTrace("\n*** Error in dump format\nRas  offset/length is " + rasOffset + ":" + rasLength + failExtra);

		// Prepare a Ras object to absorb the RAS data that we found in that section.
		
		try {
			// RAS data is read from the header file. The IOException is rethrown as
			// CorruptDataException, so the caller sees the dump as corrupt, not unsupported.
			ras = new SDFFRas(rasOffset, sdffRaf);
		} catch (IOException ioex) {
			CorruptDataException cde = new CorruptDataException(new CorruptDataImpl("IOException in SDFFRas. "+ioex));
			cde.initCause(ioex);
			throw cde;
		}
		
		// This runs after the scan because it uses prthOffset and mmapOffset.
		loadAddressSpaces();
		
		Trace.writeToTrace("Exit from SDFFDump:isValidSdffHeader(true)");
		
		return(true);
	}

	/**
	 * Reads all the address space data from the SDFF dump.
	 * The PRTH section holds the count of address spaces, followed by
	 * one length-prefixed ADDRSPC record per address space.
	 * Read failures are recorded as CorruptDataImpl entries in the vector.
	 */
	private void loadAddressSpaces() {
		addressSpaces = new Vector(); // Ready to contain the ASs in the file.
		// PRTH holds the common header, an 8-byte address-space count, then one record per address
		// space. Each record is an 8-byte length and an 8-byte ADDRSPC eyecatcher, followed by its
		// data.
		long currentAS = prthOffset + SdffStd.getSize();
		byte[] asHeader = new byte[8];
		long currentLength;
		try {
			sdffRaf.seek(currentAS);
			long asCount = sdffRaf.readLong();				
			Trace.writeToTrace("Count of address spaces is: " + asCount);
			// Every address space record holds at least a length and an eyecatcher.
			long maxRecords = (sdffRaf.length() - sdffRaf.getFilePointer()) / 16;
			if (asCount < 0 || asCount > maxRecords) throw new CorruptDataException(new CorruptDataImpl("Address space count " + asCount + " invalid"));
			addressSpaces = new Vector((int)asCount);

			currentAS = sdffRaf.getFilePointer();
			for (int i=0; i<asCount; i++) {
				// Each record is seeked from the summed lengths, not the file pointer, because
				// SDFFAddressSpace is given the same sdffRaf.
				sdffRaf.seek(currentAS);
				
				currentLength = sdffRaf.readLong();
				Trace.writeToTrace("Length of address space (index " + i + ") is: " + currentLength);

				Trace.writeToTrace("Checking ADDRSPC eyecatcher @ offset " + sdffRaf.getFilePointer());
				sdffRaf.readFully(asHeader);
				if (!(new String(asHeader)).equals(SdffConstants.SEGMENT_Eye_SdffAs)) throw new CorruptDataException(new CorruptDataImpl("ADDRSPC eyecatcher invalid"));
				
				addressSpaces.add(new SDFFAddressSpace(this, mmapOffset, mmapLength, sdffRaf, dumpRaf, i));
				
				currentAS += currentLength;
			
			}
						

		} catch (IOException ioex) {
			// Errors do not propagate. The vector keeps the address spaces read so far, plus one
			// CorruptDataImpl entry.
			addressSpaces.add(new CorruptDataImpl("Corrupt SDFF reading address spaces: " + ioex.toString()));

		} catch (CorruptDataException cdex) {
			addressSpaces.add(cdex.getCorruptData());
		}		

	}

	public String getProcessorSubType() {
		if ((processorSubType < 0) ||
			    (processorSubType >= ImageProxy.PROC_SUBTYPE_DESCRIPTION.length))
				return "UNKNOWN PROCESSOR SUBTYPE (" + processorSubType + ")";
		return ImageProxy.PROC_SUBTYPE_DESCRIPTION[processorSubType];
	}

	public int getCurrentProcessor() {
		return currentProcessor;
	}

	public int getProcessorCount() throws DataUnavailable{
		// -1 is the value before the header is read.
		if (-1 == numProcessors)
		{
			throw new DataUnavailable();
		}
		return numProcessors;
	}

	public String getGeneratingJVMType() {
		String genJVM = null;
		if(-1 == provider)
				genJVM = new String("sov");
				
		// -4294967296L is 0xFFFFFFFF00000000L, the same code tested in getImageType.
		if(9187201950435737471L == provider) // 7F7F7F7F7F7F7F7F.
			genJVM = new String("sov");
		
		// These whole-word codes also mean "sov".
		if( (0 == provider) || (-4294967296L == provider))
				genJVM = new String("sov");

		if(1 == provider) {
				genJVM = new String("j9");				
		}
		
		return genJVM;
	}

	public Ras getRas()
	{
		return ras;
	}
	
	public WordType getWordType() {
		return wordType;
	}

	public WordLength getWordLength() {
		return wordLength;
	}

	public byte[] getMetaData()
	{
		return null;		
	}

	/**
	 * Returns dump's typedef data.
	 * <p>
	 * The typedef data is expected to start with "PK". If it does not, the
	 * 512 bytes before the recorded location are searched backwards for a
	 * "jvmdcf.X" entry, and then for the "PK" that precedes it; the data is
	 * then read from that position instead.
	 */
	public byte[] getCTypedefs()
	{
		byte[] typedefs = null;
		if (addressSpaces.isEmpty() || !(addressSpaces.elementAt(0) instanceof AddressSpaceProxy))
			return null;
		AddressSpaceProxy as = (AddressSpaceProxy) addressSpaces.elementAt(0);
		
		try {
		typedefs = as.readBytes(ras.typedefs, ras.typedefsLen);
		// Zip archives begin with "PK", the same test as looksLikeAJarFile.
		if (typedefs[0] == 0x50 && typedefs[1] == 0x4b)
				return typedefs;
		System.err.println("*** WARNING: Location for jvmdcf appears suspect -- searching backwards");
		int found = -1;
		// These are the 512 bytes that end just before ras.typedefs.
		byte[] reverse = as.readBytes(ras.typedefs - 512, 512);
		if (null != reverse) {
			// The 8-byte window reverse[i..i+7] starts at 503 so that it stays inside the buffer.
			// Only starts from 503 down to 256 are tried, and the match nearest ras.typedefs wins.
			for (int i = 503; i >= 512/2 && found == -1; i--)
			{
				byte[] test = new byte[8];
				test[0] = reverse[i];
				test[1] = reverse[i+1];
				test[2] = reverse[i+2];
				test[3] = reverse[i+3];
				test[4] = reverse[i+4];
				test[5] = reverse[i+5];
				test[6] = reverse[i+6];
				test[7] = reverse[i+7];
				
				if("jvmdcf.X".equals(new String(test)))
				{
					found = i;
				}
					
			}
			if(-1 != found)
			{
				// This walks back to the nearest "PK" at or before the match; setting j to 0 ends
				// the loop. If there is none, found keeps the eyecatcher position.
				for(int j = found; j >=0; j--)
				{
					if( (reverse[j] == 0x50) && (reverse[j+1] == 0x4b))
					{
						 System.err.println("*** WARNING: Location for jvmdcf found using backward search");
						 found = j;
						 j = 0;
					}
				}
			}
		}
		if(-1 != found)
			return as.readBytes(ras.typedefs-512+found, ras.typedefsLen);
		else
			return null;
		} catch (MemoryAccessException mae) {
			// If the backward read fails, typedefs still holds the data from the recorded location
			// that did not start with "PK".
			System.err.println("Unable to read typedef data from the dump for address 0x" + Long.toHexString(ras.typedefs));
			// Return whatever was read so far, possibly null.
			return typedefs;
		}
	}
	
	public String getImageDescription() {
		if (oldFormat) {
			return "Old (flat-file) format SDFF file";
		} else {
			return "New (JAR archive) format [version "+dumpFormatVersion+"] SDFF file";
		}
	}

	public long getInstalledMemory() throws DataUnavailable {
		throw new DataUnavailable("Unimplemented method getInstalledMemory()");
	}

	public long getCreationTime() throws DataUnavailable {
		throw new DataUnavailable("Unimplemented method getCreationTime()");
	}

}
