/*
 * Adds debugging commands that read a dump's RAS data to show JIT-compiled methods and Java frame
 * details. The JIT code cache is a binary tree of committed_code nodes whose root is reached from
 * jvm_ras_t through jit_ras_t. displayCC walks that tree to list methods with their code ranges,
 * while whatIs and findJitMethod use it to map an address to its method. showJavaFrameDetails
 * reads method blocks to print a frame's signature, arguments and locals. Every routine catches
 * its own exceptions, so a bad pointer cuts the output short instead of failing the command.
 */
package com.ibm.jvm.ras.dump.plugins;

import com.ibm.jvm.ras.dump.format.CTypeObject;
import com.ibm.jvm.ras.dump.format.DvAddress;
import com.ibm.jvm.ras.dump.format.DvAddressException;
import com.ibm.jvm.ras.dump.format.DvAddressSpace;
import com.ibm.jvm.ras.dump.format.DvConsole;
import com.ibm.jvm.ras.dump.format.DvDump;
import com.ibm.jvm.ras.dump.format.DvJavaFrame;
import com.ibm.jvm.ras.dump.format.DvRas;
import com.ibm.jvm.ras.dump.format.DvUtils;

import java.util.Vector;

/**
 * DvXeCommandsSov also provides general sov commands that access the ras area.
 */
public class DvXeCommandsSov extends DvXeCommands
{

  private static DvXeCommandsSov selfRef;
  /**
   * Overwritten with the dump's pointer length each time an instance is built.
   */
  private static int ptrLength = 4;

  private static String [] commandsSupported = new String[] {
  };
  private static String [] mySuffixes = new String[] {"sov"};

  public DvXeCommandsSov()
  {
    super();
    selfRef = this;
    ptrLength = DvUtils.pointerLength();
  }

  public String[] getSuffixes()
  {
    return mySuffixes;
  }

  public String pluginName()
  {
    return "General plugin supporting Xe commands (for sov)";
  }

  public String [] getSyntax()
  {
    return commandsSupported;
  }

  public String [] guiPopupSyntax()
  {
    return null;
  }

  //----------------------------------------------------------------------------
  // This method shows additional info on the java frame if requested.
  //----------------------------------------------------------------------------
  public static void showJavaFrameDetails(Vector commandOutput,DvAddressSpace addressSpace,DvJavaFrame frame)
  {
    CTypeObject mb;

    // the low two bits of the frame id give the frame type
    long type = (long)(3L & frame.frameid());

    // The int mask -4 is widened to a long with sign extension, so this clears only the low two
    // type bits, on 64-bit values too.
    long frameid = 0xfffffffc & frame.frameid();

    // Details are printed only when the inherited showDetail flag is set and both the frame
    // address and its method block are non-zero.
    if(showDetail && frameid != 0 && frame.getMb() != 0)
    {
      try
      {
        mb = new CTypeObject("methodblock",frame.getMb(),addressSpace);
        commandOutput.add("\t\t" + "Method signature: " + getMethodSignature(mb,addressSpace));
        if(type == 0)
        {
          // JavaFrame
          long vars = new CTypeObject("JavaFrame", frameid, addressSpace).getField("vars").getValue();
          long arg_size = mb.getField("args_size").getValue();
          DvAddress address = new DvAddress(vars);

          commandOutput.add("\t\t" + "JavaFrame = 0x" + Long.toHexString(frameid));
          commandOutput.add("\t\t" + "arguments @ 0x" + Long.toHexString(vars));
          if(vars == 0) return;

          if(arg_size > 0)
          {
            String arguments = "\t\t" + "Arguments = ";
            for(int i = 0; i < arg_size; ++i)
            {
              long value = addressSpace.readPointer(address).getAddressAsLong();
              arguments += "0x" + Long.toHexString(value) + " ";
              address.offsetBy(addressSpace.pointerSize());
            }
            commandOutput.add(arguments);
          }
          else
          {
            commandOutput.add("\t\t" + "Arguments : None");
          }

          // The locals loop keeps advancing the same address past the arguments; with vars 0x1000,
          // two args and 4-byte pointers, locals start at 0x1008.
          commandOutput.add("\t\t" + "locals    @ 0x" + Long.toHexString(vars + arg_size  * addressSpace.pointerSize()));
          long nLocals = mb.getField("nlocals").getValue();
          // nlocals includes the arguments, so only the remainder is printed as locals.
          long nLocalVars = nLocals - arg_size;
          if(nLocalVars > 0)
          {
            String locals = "\t\t" + "Locals    = ";
            for(int i = 0; i < nLocalVars; ++i)
            {
              long value = addressSpace.readPointer(address).getAddressAsLong();
              locals += "0x" + Long.toHexString(value) + " ";
              address.offsetBy(addressSpace.pointerSize());
            }
            commandOutput.add(locals);
          }
          else
          {
            commandOutput.add("\t\t" + "Locals    : None");
          }
        }
        else if(DvConsole.theDump.getProcessor() == 1
                 && type == 1
                 && addressSpace.pointerSize() == 4)
        {
          // MmiFrame
          long arg_size = mb.getField("args_size").getValue();
          // locals start 36 bytes past the frame, the arguments follow the locals
          // and both are walked downwards
          long frame_start = frameid + 36L;
          long nLocals = mb.getField("nlocals").getValue();
          // Arguments begin after the locals; with frameid 0x2000 and nlocals 3, frame_start is
          // 0x2024 and arguments are read from 0x2030.
          long localVarsStart = frame_start + mb.getField("nlocals").getValue() * addressSpace.pointerSize();

          commandOutput.add("\t\t" + "MmiFrame  = 0x" + Integer.toHexString(((int)frameid)));
          commandOutput.add("\t\t" + "arguments @ 0x" + Integer.toHexString((int)localVarsStart));
          DvAddress address = new DvAddress(localVarsStart);

          if(arg_size > 0)
          {
            String arguments = "\t\t" + "Arguments = ";
            for(int i = 0; i < arg_size; ++i)
            {
              long value = addressSpace.readPointer(address).getAddressAsLong();
              arguments += "0x" + Long.toHexString(value) + " ";
              // Both walks step down by one pointer per slot.
              address.offsetBy(-addressSpace.pointerSize());
            }
            commandOutput.add(arguments);
          }
          else
          {
            commandOutput.add("\t\t" + "Arguments : None");
          }

          commandOutput.add("\t\t" + "locals    @ 0x" + Integer.toHexString((int)frame_start));
          long nLocalVars = nLocals - arg_size;
          // Locals are walked separately, starting again from frame_start.
          address = new DvAddress(frame_start);

          if(nLocalVars > 0)
          {
            String locals = "\t\t" + "Locals    = ";
            for(int i = 0; i < nLocalVars; ++i)
            {
              long value = addressSpace.readPointer(address).getAddressAsLong();
              locals += "0x" + Long.toHexString(value) + " ";
              address.offsetBy(-addressSpace.pointerSize());
            }
            commandOutput.add(locals);
          }
          else
          {
            commandOutput.add("\t\t" + "Locals    : None");
          }
        }
      }
      catch(Exception ex)
      {
        // This is NON FATAL
        return;
      }
    }
  }

  // Create a String from the method signature
  private static String getMethodSignature(CTypeObject mb,DvAddressSpace addressSpace)
                                                  throws DvAddressException
  {
    String methodSignature = null;

    byte[] array;
    CTypeObject methodsignature = mb.getField("member.signature");
    long signatureAddr = methodsignature.getValue();
    // A fixed 1024-byte window is read from the signature address and turned into a string.
    array = addressSpace.readBytes(signatureAddr,1024L);
    methodSignature = DvUtils.getStringFromBytes(array);
    return methodSignature;
  }

//----------------------------------------------------------------------------
// This method displays the jit methods in the crash log
//----------------------------------------------------------------------------
  public static void displayCC(CTypeObject node,DvAddressSpace addrSpace,Vector commandOutput)
  {
    if (null == node)
    {
      return;
    }

    try
    {
      // Start and end are zero-padded to 8 or 16 hex digits by architecture; with 8 digits, "1a2b"
      // becomes "00001a2b".
      int maxHexDigits = 8;
      String zeroString16="0000000000000000";
      String zeroString8="00000000";

      if (DvUtils.is64BitSystem(DvConsole.theDump.getArchitecture()))
      {
        maxHexDigits = 16;
      }

      CTypeObject mb = (node.getField("mb")).deReference();

      // get the method name
      String methodWithSig = getMethodName(mb,addrSpace);
      // A method that fails the filter is skipped, but its subtrees are still visited.
      if (DvUtils.filtrate(methodWithSig,filter))
      {

        String start = Long.toHexString(node.getField("start").getValue());
        int startLength = start.length();
        if ((8 == maxHexDigits) && (startLength < maxHexDigits))
        {
          start = zeroString8.substring(startLength) + start;
        }
        if ((16 == maxHexDigits) && (startLength < maxHexDigits))
        {
          start = zeroString16.substring(startLength) + start;
        }

        String finish = Long.toHexString(node.getField("end").getValue());
        int endLength = finish.length();
        if ((8 == maxHexDigits) && (endLength < maxHexDigits))
        {
          finish = zeroString8.substring(endLength) + finish;
        }
        if ((16 == maxHexDigits) && (endLength < maxHexDigits))
        {
          finish = zeroString16.substring(endLength) + finish;
        }

        // Line format is "class/method signature : (0xstart - 0xend)"; the GUI later swaps the
        // parts around " : ".
        commandOutput.add(methodWithSig + " " + getMethodSignature(mb,addrSpace) + " : " + "(0x" + start + " - 0x" + finish + ")");
      }

      // recursively display all sub ccnodes
      displayCC(node.getField("left").deReference(),addrSpace,commandOutput);
      displayCC(node.getField("right").deReference(),addrSpace,commandOutput);
    }
    catch (Exception e) { }

    return ;
  }


  //----------------------------------------------------------------------------
  // whatIs
  //----------------------------------------------------------------------------
  public String whatIs(DvAddress address,String format,DvDump ddd)
  {
    // Returns a description only when the address falls inside a node of the JIT code cache tree;
    // otherwise it returns null, and also on any exception.
    try
    {
      CTypeObject theCodeCache;
      String methodName;

      // The tree is read in the address space named "A".
      DvAddressSpace addrSpaceA = (DvAddressSpace)DvUtils.getAPT(ddd,"A");

      theCodeCache = findAvlTreeRoot(addrSpaceA,ddd);

      if (null == (theCodeCache = findJitMethod(theCodeCache,address.getAddressAsLong())))
      {
        return null;
      }

      CTypeObject mb = (theCodeCache.getField("mb")).deReference();
      methodName = getMethodName(mb,addrSpaceA);

      return "Address is in JITed code for method " + methodName + " " + getMethodSignature(mb,addrSpaceA);
    }
    catch(Exception e) {}

    return null;
  }

  //---------------------------------------------------------------------------
  // Find the root of the AVL tree
  //---------------------------------------------------------------------------
  public static CTypeObject findAvlTreeRoot(DvAddressSpace addrSpace, DvDump ddd)
  {
    try
    {
      DvRas ras=ddd.getRas();
      CTypeObject jvmrastType=new CTypeObject("jvm_ras_t",ras.jvmRas,addrSpace);
      DvAddress rasDataJitRasAddress=new DvAddress(jvmrastType.getField("ras.data.jitRas").getValue());
      CTypeObject jitRasType=null;
      if (0 != rasDataJitRasAddress.getAddressAsLong()) {
        jitRasType=new CTypeObject("jit_ras_t",addrSpace.readPointer(rasDataJitRasAddress),addrSpace);
      }
      DvAddress avlTreeRootAddress=new DvAddress(jitRasType.getField("ras.data.avl_tree_root").getValue());
      CTypeObject codeCacheRoot=new CTypeObject("committed_code",addrSpace.readPointer(avlTreeRootAddress),addrSpace);
      return codeCacheRoot;
    }
    catch(Exception e) {}
    return null;
  }

  //----------------------------------------------------------------------------
  // getMethodName() method
  //----------------------------------------------------------------------------
  private static String getMethodName(CTypeObject mb,DvAddressSpace addrSpace)
                                                  throws DvAddressException
  {

    byte[] array;
    String methodName = "";
    String className = "";

    // Get the long pointing to the method
    CTypeObject name = mb.getField("member.name");
    long nameAddress = name.getValue();

    array = addrSpace.readBytes(nameAddress,1024L);
    methodName = DvUtils.getStringFromBytes(array);

    // get the class name
    CTypeObject clazzP = mb.getField("member.clazz").deReference();
    CTypeObject clazzName = clazzP.getField("obj.name");
    long classAddress = clazzName.getValue();
    array = addrSpace.readBytes(classAddress,1024L);
    className = DvUtils.getStringFromBytes(array);

    // Return modified Method name
    return new String(className + "/" + methodName);
  }

  //---------------------------------------------------------------------------
  // Recursively searches the AVL Tree for the node containing an address
  //---------------------------------------------------------------------------
  public static CTypeObject findJitMethod(CTypeObject node, long address)
        throws DvAddressException
  {
    if (node == null) return null;
    DvAddress theStartAddress = new DvAddress(node.getField("start").getValue());
    DvAddress theEndAddress = new DvAddress(node.getField("end").getValue());
    DvAddress theAddress = new DvAddress(address);
    if (theAddress.compare(theStartAddress)<=0 &&
        theAddress.compare(theEndAddress)>=0) return node;
    CTypeObject result;
    if ((result = findJitMethod(node.getField("left").deReference(),address)) != null) return result;
    if ((result = findJitMethod(node.getField("right").deReference(),address)) != null) return result;
    return null;
  }

}
