/*
 * Presents one TCB of a dump as a thread proxy. The constructor scans the svcdump address spaces
 * for a Tcb whose id equals the TCB address in hex, ignoring case, and also tries to build the
 * thread's CAA. getIsJava combines a pointer walk from the TCB with that svcdump Tcb, and
 * getEEAddress depends on it. Native and Java stacks are copied from the svcdump Tcb into proxy
 * objects on first request and cached, and registers come from its failing-register array.
 */
package com.ibm.zebedee.image;

import com.ibm.dtfj.sov.image.AddressSpaceProxy;
import com.ibm.dtfj.sov.image.ImageRegisterProxy;
import com.ibm.dtfj.sov.image.ImageStackFrameProxy;
import com.ibm.dtfj.sov.image.ImageThreadProxy;
import com.ibm.dtfj.sov.image.NativeStackProxy;
import com.ibm.dtfj.sov.imp.ImageThreadEffigy;
import com.ibm.dtfj.sov.java.JavaStackFrameProxy;
import com.ibm.dtfj.sov.java.JavaStackProxy;
import com.ibm.dtfj.sov.java.imp.JavaRuntimeProxyImpl;
import com.ibm.jvm.ras.svcdump.AddressSpace;
import com.ibm.jvm.ras.svcdump.Dump;
import com.ibm.jvm.ras.svcdump.JavaFrame;
import com.ibm.jvm.ras.svcdump.JavaStack;
import com.ibm.jvm.ras.svcdump.NativeFrame;
import com.ibm.jvm.ras.svcdump.NativeStack;
import com.ibm.zebedee.le.Caa;
import com.ibm.zebedee.le.CaaNotFound;
import com.ibm.zebedee.mvs.Tcb;

import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

public class SvcThreadImpl implements ImageThreadProxy {
  SvcImageImpl image;
	Tcb tcb = null;
	AddressSpaceProxy context = null;
	Caa caa = null;
	Dump svcDump = null;
	/**
	 * The svcdump space where svcTcb was found, or the last space scanned when no Tcb matched.
	 */
	com.ibm.jvm.ras.svcdump.AddressSpace svcSpace = null;
	/**
	 * Null when no svcdump Tcb id matched; each method here that reads it either checks for null
	 * first or reaches it only after getIsJava, which is false in that case.
	 */
	com.ibm.jvm.ras.svcdump.Tcb svcTcb = null;

	NativeStackProxy nativeStackProxy = null;
	JavaStackProxy javaStackProxy = null;

	private JavaRuntimeProxyImpl jvm;

	SvcThreadImpl(SvcImageImpl image, Tcb tcb, AddressSpaceProxy context) {
	  this.image = image;
	  this.tcb = tcb;
	  this.context = context;
	  svcDump = image.svcDump;
	  com.ibm.jvm.ras.svcdump.AddressSpace[] sas = svcDump.addressSpaces();
	  svcSpace = null;
	  com.ibm.jvm.ras.svcdump.Tcb[] sts = null;
	  // Both loops stop once svcTcb is set, and svcSpace is assigned after the inner loop, so it
	  // names the space of the match.
	  for (int i = 0; null == svcTcb && i < sas.length; i++) {
	    sts = sas[i].tcbs();
	    for (int j = 0; null == svcTcb && j < sts.length; j++) {
	      if (0 == (sts[j].id()).compareToIgnoreCase(hex(tcb.address())))
	        svcTcb = sts[j];
	    }
	    svcSpace = sas[i];
	  }
	  try {
	    // caa stays null when the TCB has no CAA.
	    caa = new Caa(tcb); 
	  } catch (CaaNotFound e) {}
	}

	/**
	 * getId and getID both give the TCB address in lowercase hex, the same form the constructor
	 * matches against, for example 0x7F1A0 gives "7f1a0".
	 */
	public String getId() {
        	return hex(tcb.address());
	}

	public String getID() {
		return hex(tcb.address());
	}

	public boolean getIsJava() {
        	boolean isJava = false;
        	com.ibm.zebedee.dumpreader.AddressSpace space = tcb.space();
        	long address = tcb.address();
        	try {
          	  // Same four masked reads as SvcProcessImpl.getIsJava; any read failure leaves isJava
          	  // false.
          	  long ascb = space.readInt(address + 312) & 0xffffffffL;
          	  long asxb = space.readInt(ascb + 216) & 0xffffffffL;
          	  long ssab = space.readInt(asxb + 188) & 0xffffffffL;
          	  long ee = space.readInt(ssab + 52) & 0xffffffffL;
          	  if (space.isValid(ee))
            	    isJava = true;
          	  // A valid ee still counts as non-Java when there is no svcdump Tcb or it reports ee 0.
          	  if (space.isValid(ee) && (svcTcb == null || 0 == svcTcb.ee()))
            	    isJava = false;

        	} catch (Exception e) {}
        	return isJava;
      	}

  /**
   * svcTcb.ee() is reached only when getIsJava is true, which requires svcTcb to be non-null;
   * otherwise the result is 0.
   */
  public long getEEAddress() {
    if (getIsJava())
      return svcTcb.ee();
    else 
      return 0;
  }

	/**
	 * With no svcdump Tcb or no native stack the length is 0, so the loop never touches the null
	 * stack and an empty proxy is cached.
	 */
	public NativeStackProxy getNativeStack() {
	  if (nativeStackProxy == null) {
	      NativeStack svcNativeStack = svcTcb == null ? null : (NativeStack)svcTcb.getNativeStack();
	      int stackLength = svcNativeStack == null ? 0 : (int)svcNativeStack.getNumFrames();
	      nativeStackProxy = new NativeStackProxy(stackLength);
	      for (int i=0; i<stackLength; i++) {
	        NativeFrame frame = (NativeFrame)svcNativeStack.getFrame(i);
	        ImageStackFrameProxy imageStackFrameProxy = new ImageStackFrameProxy(context);
	        imageStackFrameProxy.setFrameType(frame.getFrameType());
	        imageStackFrameProxy.setMb(frame.getMb());
	        imageStackFrameProxy.setName(frame.toString());
	        imageStackFrameProxy.setPc(frame.getPc());
	        imageStackFrameProxy.setBp(frame.getSp());
	        nativeStackProxy.add(imageStackFrameProxy);
	      }
	  }
		return nativeStackProxy;
	}

	public int getNativeFrameCount() {
		return getNativeStack().size();
	}

	public Iterator getNativeFrames() {
		return getNativeStack().iterator();
	}
	
	public Iterator getRegisters() {
		Vector registersVector = new Vector();
		
		// Each value is masked to unsigned 32 bits. The array must hold at least 18 entries, with
		// indexes 16 and 17 named "psw" and " ". With no svcdump Tcb or no registers the iterator
		// is empty.
		int[] reg = svcTcb == null ? null : svcTcb.failingRegisters();
		if(reg != null){
			registersVector.add(new ImageRegisterProxy("r0", reg[0] & 0xffffffffL));
			registersVector.add(new ImageRegisterProxy("r1", reg[1] & 0xffffffffL));
			registersVector.add(new ImageRegisterProxy("r2", reg[2] & 0xffffffffL));
			registersVector.add(new ImageRegisterProxy("r3", reg[3] & 0xffffffffL));
			registersVector.add(new ImageRegisterProxy("r4", reg[4] & 0xffffffffL));
			registersVector.add(new ImageRegisterProxy("r5", reg[5] & 0xffffffffL));
			registersVector.add(new ImageRegisterProxy("r6", reg[6] & 0xffffffffL));
			registersVector.add(new ImageRegisterProxy("r7", reg[7] & 0xffffffffL));
			registersVector.add(new ImageRegisterProxy("r8", reg[8] & 0xffffffffL));
			registersVector.add(new ImageRegisterProxy("r9", reg[9] & 0xffffffffL));
			registersVector.add(new ImageRegisterProxy("r10", reg[10] & 0xffffffffL));
			registersVector.add(new ImageRegisterProxy("r11", reg[11] & 0xffffffffL));
			registersVector.add(new ImageRegisterProxy("r12", reg[12] & 0xffffffffL));
			registersVector.add(new ImageRegisterProxy("r13", reg[13] & 0xffffffffL));
			registersVector.add(new ImageRegisterProxy("r14", reg[14] & 0xffffffffL));
			registersVector.add(new ImageRegisterProxy("r15", reg[15] & 0xffffffffL));
			registersVector.add(new ImageRegisterProxy("psw", reg[16] & 0xffffffffL));
			registersVector.add(new ImageRegisterProxy(" ", reg[17] & 0xffffffffL));
		}
		
		
		
		return registersVector.iterator();
	}
	
	/**
	 * Returns the same cached native stack as getNativeFrames.
	 */
	public Iterator getStackFrames() {
		return getNativeStack().iterator();
	}
	
	public Iterator getStackSections() {
	  return new Vector().iterator();
	}
	
	public Properties getProperties() {
	  return new Properties();
	}

	/**
	 * Cached like the native stack; an empty proxy of size 0 is cached when there is no svcdump
	 * Tcb or no Java stack.
	 */
	public JavaStackProxy getJavaStack() {
	  if (javaStackProxy == null) {
	      JavaStack svcJavaStack = svcTcb == null ? null : (JavaStack)svcTcb.getJavaStack();
              if (svcJavaStack == null) {
	        javaStackProxy = new JavaStackProxy(0);
                return javaStackProxy;
              }
	      int stackLength = (int)svcJavaStack.getNumFrames();
	      javaStackProxy = new JavaStackProxy(stackLength);
	      for (int i=0; i<stackLength; i++) {
	        JavaFrame frame = (JavaFrame)svcJavaStack.getFrame(i);
	        JavaStackFrameProxy imageStackFrameProxy = new JavaStackFrameProxy(0, context);
	        imageStackFrameProxy.setArgs(frame.getArgs());
	        imageStackFrameProxy.setFrameType(frame.getFrameType());
	        imageStackFrameProxy.setMb(frame.getMb());
	        imageStackFrameProxy.setName(frame.toString());
	        imageStackFrameProxy.setPc(frame.getPc());
	        imageStackFrameProxy.setSp(frame.getSp());
	        imageStackFrameProxy.setVars(frame.getVars());
                javaStackProxy.add(imageStackFrameProxy);
		frame.argsAddress();
		frame.frameid();
	      }
	  }
		return javaStackProxy;
	}

	public Iterator getJavaFrames() {
		return getJavaStack().iterator();
	}

	private String hex(long value) {
		return Long.toHexString(value);
	}

	public void setRuntime(JavaRuntimeProxyImpl jvm) {
	  this.jvm = jvm;
	}
	
	/**
	 * Combines the low 32 bits of the TCB address with the context's hash by XOR.
	 */
	public int hashCode() {
	  return (int)tcb.address() ^ context.hashCode();
	}
	
	/**
	 * Equal only to an ImageThreadEffigy over a SvcThreadImpl with the same TCB address; context
	 * is not compared.
	 */
	public boolean equals (Object obj) {
	  boolean isEqual = false;
	  if (obj instanceof ImageThreadEffigy && ((ImageThreadEffigy) obj).getProxy() instanceof SvcThreadImpl) {
	    ImageThreadEffigy otherThreadEffigy = (ImageThreadEffigy) obj;
	    isEqual = this.tcb.address() == ((SvcThreadImpl)otherThreadEffigy.getProxy()).tcb.address();
	  }
	  return isEqual;
	}
}
