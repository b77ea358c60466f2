/*
 * Finds the trace structures in a dump by following the current thread's execenv through jvmP and
 * facade.dg.dataP to DgData. When DgData has a utGlobalDataP field, the trace data and header come
 * from that separate structure. Otherwise DgData is used directly, and the buffer and
 * property-spec field names are chosen to match that layout.
 */
package com.ibm.jvm.ras.dump.plugins;

import com.ibm.jvm.ras.dump.format.CTypeObject;
import com.ibm.jvm.ras.dump.format.DvAddressSpace;
import com.ibm.jvm.ras.dump.format.DvConsole;
import com.ibm.jvm.ras.dump.format.DvThread;
import com.ibm.jvm.ras.dump.format.DvUtils;

public class SovTraceObject {

	CTypeObject traceData;
	CTypeObject traceFileHeader;
	String traceBufferName;
	String tracePropFileSpec;
	CTypeObject dgData;


	SovTraceObject( DvAddressSpace currentAddressSpace ) {
		DvThread currentThread =(DvThread )  DvUtils.getAPT( DvConsole.getCurrentDump(), "T");
		
		dgData = new CTypeObject( "execenv", currentThread.eeAddress(), currentAddressSpace)
				.getField("jvmP")
				.deReference()
				.getField("facade.dg.dataP")
				.deReference("DgData");
		
		traceData = dgData.getField("utGlobalDataP");
		// A null field selects the layout in which DgData holds the trace data itself.
		if ( traceData != null ) {
			// trace data held in a separate ut global structure
			traceData = traceData.deReference();
			traceFileHeader = traceData.getField("traceHeader").deReference("utTraceFileHdr");
			traceBufferName = "utTraceBuffer";
			tracePropFileSpec = "tracePropFileSpec";
		} else {
			// trace data held directly in DgData
			traceData = dgData;
			traceFileHeader = traceData.getField("traceHeader").deReference("TraceFileHeader");
			traceBufferName = "DgTraceBuffer";
			tracePropFileSpec = "traceFileSpec";
		}
	}
	
	/**
	 * Looks in the trace structure first and falls back to DgData. In the DgData-only layout, both
	 * lookups hit the same object.
	 */
	public CTypeObject getField( String fieldName ) {
		CTypeObject field = traceData.getField(fieldName);
		if ( field == null ) 
		{
				field = dgData.getField(fieldName);
		}
		return field;
	}
	
	/**
	 * Trace counts as enabled when traceGlobal holds a non-zero pointer. Any failure is reported
	 * and returns false.
	 */
	public boolean isEnabled() {
		boolean enabled = false;
		
		try {
			long address =  DvTraceFmtPlugin.readPtrAsLong(traceData.getField("traceGlobal"));

			if (address != 0) {
				enabled = true;
			}	
		} catch ( Exception e ) {
			DvTraceFmtPlugin.outputAndFlush( e.toString() );
			DvTraceFmtPlugin.outputAndFlush( "*** Unexpected exception received in isTraceEnabled() ***\n" +
				"If there are any dump buffers present, they cannot be formatted.");
			e.printStackTrace();
		
		}
		
		return enabled;	
	
	}
	
	
}
