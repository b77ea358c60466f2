package com.ibm.jvm.ras.dump.plugins;

import com.ibm.jvm.ras.dump.format.CTypeObject;
import com.ibm.jvm.ras.dump.format.DvAddressSpace;
import com.ibm.jvm.ras.dump.format.DvConsole;
import com.ibm.jvm.ras.dump.format.DvDump;
import com.ibm.jvm.ras.dump.format.DvThread;
import com.ibm.jvm.ras.dump.format.DvUtils;

import java.io.File;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * Trace plugin for files with the "sov" suffix. It extracts the trace header and buffers from the
 * current dump into a trace file.
 */
public class DvTraceFmtSov extends DvTraceFmtPlugin {


  private static DvTraceFmtSov selfRef;
  /**
   * The default of 4 is replaced by the dump's pointer length when an instance is constructed.
   */
  private static int ptrLength = 4;
  private static String commandsSupported[] = new String[] {};

  private static String mySuffixes[]=new String[] {"sov"};

  /**
   * Sets up a reference to this class and set the pointer size for later use.
   *
   */
  public DvTraceFmtSov() {
    selfRef = this;
    ptrLength=DvUtils.pointerLength();
  }

  /**
   * Gets the array of suffixes that this plugin supports.
   *
   * @return   The suffixes value
   * @see DvPlugin.getSuffixes()
   */
  public String[] getSuffixes() {
    return mySuffixes;
  }

  /**
   * Returns a simple name descriptor for the plugin name.
   *
   * @return   String name of the plugin.
   */
  public String pluginName() {
    return "General plugin supporting trace format commands (for sov)";
  }

  /**
   * Obtain the syntax for commands supported by this plugin
   *
   * @return   The syntax value
   * @see DvPlugin.getSyntax()
   */
  public String[] getSyntax() {
    return commandsSupported;
  }

  /**
   * This plugin offers no popup syntax.
   *
   * @return   null
   */
  public String[] guiPopupSyntax() {
    return null;
  }

  /**
   * Gets a StringTokenizer of trace names.
   *
   * @return   The validTraceEntries value
   */
  public static StringTokenizer getValidTraceEntries() {
    // A comma-separated list of trace component names.
    return new StringTokenizer("dg,st,lk,xe,xm,ci,cl,dc,hpi,xhpi,java,awt,awt_dnd_datatransfer,Audio,jit,jdwp,mt,fontmanager,net,awt_java2d,awt_print,dbgmalloc",",");
  }

  /**
   * Answers the question: Are we tracing?
   *
   * @return   Boolean value indicating if we are or not.
   */
  public static Boolean isTraceEnabled() {
    as = (DvAddressSpace) DvUtils.getAPT(DvConsole.getCurrentDump(),"A");
    SovTraceObject sovTraceObject = new SovTraceObject(as);
    return new Boolean(sovTraceObject.isEnabled());
  }


  /** 
   * Process creation of trace file, recording records to the file if they exist.
   * Display information during processing if TRACE_VERBOSE=TRUE
   * 
   */
  public static void doCreateTraceFile() {

    // A new table is created on every run, so records from an earlier extraction are not carried
    // over.
    traceRecords = new Hashtable();


    outputAndFlush("Processing Trace File Header\n----------------------------");

    // Deal with the verbose setting.
    try{
      // Any case of "true" turns verbose on. If TRACE_VERBOSE is unset, the exception leaves
      // verbose at its previous value.
      if((DvUtils.getValue("TRACE_VERBOSE")).toUpperCase().equals("TRUE"))
        verbose=true;
      else
        verbose=false;
    } catch (NullPointerException e) {
    }

    DvDump theDump = DvConsole.getCurrentDump();
    DvThread theThread = (DvThread) DvUtils.getAPT(theDump,"T");
    int traceBufferNumber = 0;

    String workingDir = DvUtils.getValue("WorkDir");
    if (null == workingDir) {
      snapTraceFileName = "extracted.trc";
    } else {
      // WorkDir is joined without a separator, so it must end with one. For example, "/tmp/" gives
      // "/tmp/extracted.trc".
      snapTraceFileName = workingDir+"extracted.trc";
    }

    // Create trace file
    try {
      File f = new File(snapTraceFileName);
      // An existing file is not an error here; only an exception stops extraction.
      f.createNewFile();
    }  catch (Exception e) {
      outputAndFlush(" Unable to create \""+snapTraceFileName+"\"");
      return;
    }



    /*
     * Obtain jvmP field from the executionEnvirment structure which points to the JVM which hold the trace structure and get the address
     */

    // Get the address space
    as = (DvAddressSpace) DvUtils.getAPT(theDump,"A");

    // Decleare an execution envirement object offset zero from the eeAddress of our thread
    CTypeObject executionEnvironmentObject = new CTypeObject("execenv",theThread.eeAddress(),as);

    // Deref the JVMP
    CTypeObject jvmpObject = executionEnvironmentObject.getField("jvmP");
    jvmpObject.deReference();

    //Set address space to point to the JVM which contains our Traces.
    as = (DvAddressSpace) DvUtils.getAPT(theDump,"A");
    
    SovTraceObject sovObject = new SovTraceObject(as);
    CTypeObject traceFileHeaderObject = sovObject.traceFileHeader;

    CTypeObject bufferSize = traceFileHeaderObject.getField("bufferSize");
    CTypeObject length = traceFileHeaderObject.getField("header").getField("length");

    long addr = traceFileHeaderObject.getAddr();
    outputAndFlush("address of TraceFileHeader = 0x"+Long.toHexString(addr));

    int bufferSizeValue = readAnInt(bufferSize);

    outputAndFlush("TraceBuffer Size           = "+bufferSizeValue + " (hex 0x"+Long.toHexString(bufferSizeValue)+")");

    int lengthValue = readAnInt(length);

    outputAndFlush("TraceFileHeader length     = "+lengthValue + " (hex 0x"+Long.toHexString(lengthValue)+")");

    outputAndFlush("\nwriting TraceFileHeader");
    // The header is written first with "NEW" and every buffer after it with "APPEND". Changing
    // this order corrupts the file.
    writeDataToFile(addr,lengthValue,"NEW");

    outputAndFlush("\nProcessing Trace Buffers\n------------------------");
    CTypeObject traceGlobal = sovObject.traceData.getField("traceGlobal");

    long globalChainValue = readPtrAsLong(traceGlobal); 

    // A zero pointer means the chain is empty. The file then holds only the header.
    if (globalChainValue == 0 ) {
      outputAndFlush("There are no trace buffers on the global chain (traceGlobal==NULL).");
      return;
    }

    outputAndFlush("traceGlobal ptr = 0x"+Long.toHexString(globalChainValue));

    /*
     * Walk through the traceGlobal linked list picking up record.sequence for each buffer
     * and save it in a hash table for later sorting
     */
    CTypeObject traceBuffer;
    CTypeObject globalNext=traceGlobal;
    CTypeObject record;

    while (globalChainValue != 0) {
    	
      traceBufferNumber++;
      traceBuffer = traceGlobal.deReference(sovObject.traceBufferName);

      if(verbose==true) {
	outputAndFlush("************ Buffer ("+traceBufferNumber+") ************");
	outputAndFlush(traceBuffer.toString());
      }
      record = traceBuffer.getField("record");
      CTypeObject sequence = record.getField("sequence");
      long sequenceValue = readLongAsLong(sequence); 

      // Store address of the record in a hashtable using the sequenceValue as the key.
      traceRecords.put(new Long(sequenceValue),new Long(record.getAddr())); 

      /*
       * Get globalNext on way out so we can use it in the while test above.
       */
      globalNext = traceBuffer.getField("globalNext");
      globalChainValue = readPtrAsLong(globalNext);
      traceGlobal = globalNext;
    }
    
    // This counts distinct sequence values, which can be lower than traceBufferNumber when
    // sequences repeat.
    int countOfBuffers = 0;
    Enumeration enumeration = traceRecords.keys();
    while (enumeration.hasMoreElements()) {
      countOfBuffers++;
      enumeration.nextElement();
    }
    
    outputAndFlush("There are "+countOfBuffers+" buffers");
    
    //Sort sequence value to rebuild the buffers in the correct order.
    Long[] sequence=new Long[countOfBuffers];

    int counter=0;
    enumeration = traceRecords.keys();
    while (enumeration.hasMoreElements()) {
      sequence[counter] = (Long) enumeration.nextElement();
      counter++;
    }

    // Sorting ascending restores write order. For example, keys 0x3, 0x1, 0x2 are written as 0x1,
    // 0x2, 0x3.
    Arrays.sort(sequence);

    for(int i=0;i<sequence.length;i++) {
      outputAndFlush(" ");
      outputAndFlush("sequence: 0x"+Long.toHexString(sequence[i].longValue()));
      addr = ((Long) traceRecords.get(sequence[i])).longValue();
	  
      // Picks up the trace record location from the hashtable and writes the buffer to file.
      writeDataToFile(addr,bufferSizeValue,"APPEND");
    }
  }
 }
