package com.ibm.jvm.ras.dump.frame;

/**
 * This class holds the native methods to traverse the stack frames
 * and to do a disassembly.  The LoadMap[] describes the libraries
 * loaded in the target.
 */
public class FrameTraverser {

	int numMaps;
	LoadMap[] maps;
	byte[] symbolMaps;
	static boolean initialized = false;
	
	TargetReader reader;
	long jvmRas;
	byte[] exeFileName;
	byte[] mapFileName;
	
	 native private void setupTraverser();
	 native private JavaFrame[] javaTraverser(ThreadContext tc);
	 native private NativeFrame[] nativeTraverser(ThreadContext tc);
	 native private byte[] disassemble(long from, long to);
	
	public FrameTraverser(TargetReader reader, long jvmRas, 
	LoadMap[] maps, String exeFileName, String mapFileName) {
		
		// initialized is static. The library is loaded once; every instance sets up its own
		// reader, maps and file names.
		if(!initialized) {
			try {
				System.loadLibrary("frame");
			}
			catch( Throwable e ) {
				return;
			}
		}
		
		initialized = true;
		
		this.reader = reader;
		this.jvmRas = jvmRas;
		this.maps = maps;
		// Null maps are treated as zero maps.
		this.numMaps = (maps == null) ? 0 : maps.length;
		this.exeFileName = (exeFileName == null) ? null : exeFileName.getBytes();
		this.mapFileName = (mapFileName == null) ? null : mapFileName.getBytes();
		setupTraverser();
	}
	
	// dummy dont load library
	public FrameTraverser() {
	}

	public JavaFrame[] getJavaFrames(ThreadContext tc) {
		
		JavaFrame[] f = null;
		
		if (!initialized) {
			return f;
		}
		
		f = javaTraverser(tc);
		return f;
	}
	
	public NativeFrame[] getNativeFrames(ThreadContext tc) {
		NativeFrame[] f = null;
		// A zero stack pointer gives null without calling native code.
		if( tc.sp != 0 && initialized ) {
			f = nativeTraverser(tc);
		}
		return f;
	}
	
	
	public String getDisassembly( long from, long to ) {
		
		byte[] data = null;
		
		// A zero end address means 50 bytes from the start.
		if( to == 0 ) {
			to = from+50;
		}
		
		// Any Throwable from the native call is turned into "No disassembly".
		try {
			data = disassemble( from, to );
		}
		catch( Throwable t ) {
		}
		
		return( data == null ) ? "No disassembly" : new String( data );
	}
	
	// reads target memory through the reader
	int readBytes(byte[] buf, long addr, int len)
	{
		// The reader's return value is passed through unchanged.
		return reader.readBytes(buf, addr, len);
	}
}
