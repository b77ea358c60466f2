/*
 * Adds Format menu entries for the current thread's execenv and for the JVM to the base format
 * menus, and implements both as static methods that open a format window. Each method looks up the
 * current address space and thread through DvUtils.getAPT, works out an address and checks that it
 * lies in the dump. It then formats the address with the inherited formatGeneric and passes the
 * text, a title with the hex address and the caller's caption to setupFormatFrame. Failures before
 * the format step are written only to the trace, so no window opens.
 */
package com.ibm.jvm.ras.dump.plugins;

import com.ibm.jvm.ras.dump.format.CTypeObject;
import com.ibm.jvm.ras.dump.format.DvAddress;
import com.ibm.jvm.ras.dump.format.DvAddressSpace;
import com.ibm.jvm.ras.dump.format.DvConsole;
import com.ibm.jvm.ras.dump.format.DvMenuItem;
import com.ibm.jvm.ras.dump.format.DvThread;
import com.ibm.jvm.ras.dump.format.DvUtils;

import java.util.Vector;

/**
 *
 *
 * This plugin implements GUI support for the SOV commands supported
 * by the command line interface.
 *
 * @see DvBaseFmtCmdsGui
 *
 *
 */

public class DvBaseFmtCmdsSovGui extends DvBaseFmtCmdsGui {
   private static String             thisName =
          "com.ibm.jvm.ras.dump.plugins.DvBaseFmtCmdsSovGui";
     public static DvBaseFmtCmdsSovGui selfRef;


    /**
     * Runs the base constructor implicitly, then publishes this instance through the public static
     * selfRef.
     */
    public  DvBaseFmtCmdsSovGui() {
       selfRef=this;

   }


    /*
    * Adds the SOV format entries to the base format menus.
    */

    public Vector guiMenus() {
         Vector guiMenuVector;
         // Starts from the base menus, so both new items come after them in the returned Vector.
         // Each item names a static method of this class through thisName, with formatDoubleClick
         // handling double clicks.
         guiMenuVector = super.guiMenus();

         DvMenuItem menuItem;
         menuItem = new DvMenuItem ("Format",
                               "Execenv (current thread)",
                               -1,
                               null,
                               false,
                               "formatExecEnv",
                               thisName,
                               null,
                               "formatDoubleClick",
                               null,
                               null,
                               false,
                               "Format the execenv for current thread");

         guiMenuVector.add(menuItem);


         DvMenuItem menuItem2;
         menuItem2 = new DvMenuItem ("Format",
                               "JVM",
                               -1,
                               null,
                               false,
                               "formatJVM",
                               thisName,
                               null,
                               "formatDoubleClick",
                               null,
                               null,
                               false,
                               "Format the JVM control block");

         guiMenuVector.add(menuItem2);
         return guiMenuVector;
     }

    /** Format execenv DV command
     * @param  caption (String)  Window caption to be applied
     */

      public static void formatExecEnv(String caption) {
          DvAddressSpace theASID = (DvAddressSpace) DvUtils.getAPT( DvConsole.theDump, "A");
          DvThread       theThread;


          theThread = (DvThread ) DvUtils.getAPT( DvConsole.theDump, "T");
        // The thread must also carry an execenv address, since that is the address being
        // formatted.
        if (null==theASID || null==theThread || null==theThread.eeAddress()) {
           DvUtils.writetoTrace(" formatExecEnv:No valid address space/thread found");
        } else {

         long pointer=theThread.eeAddress().getAddressAsLong();
         DvAddress pointerAddr=theASID.createAddress (pointer);

         /* Separate title */

         String title = "Format execenv @0x" + Long.toHexString(pointer);
         /*
          *  Now validate the address we are formatting is contained within
          *  the dump
         */

          if (DvUtils.checkAddressInDump(pointerAddr, theASID)==true) {
         // The error text is the default, so the window still opens and shows it when
         // formatGeneric returns null; only an address outside the dump skips the window.
         String textToOutput = "Error Format of execenv failed\n";
         CTypeObject returnedObject = formatGeneric(pointerAddr, "execenv", theASID);
              if (null != returnedObject) {
                   DvUtils.writetoTrace ("  ... CTypeObject obtained");
                   textToOutput = returnedObject.toString();
               } else {
                   DvUtils.writetoTrace( " Format of execenv failed!!!!");;
               }
         /*
          * End of Format operation
          */
          DvBaseFmtCmdsGui.setupFormatFrame( textToOutput, title, caption);
          } else  {
               DvUtils.writetoTrace(" Address " +
                 theThread.eeAddress().convertToHex() +
                 " is not available in the dump");
         }
        }
     }


    /**
       * formatJVM implements support for a gui base format jvm
       *
       */

      public static void formatJVM(String caption) {

          DvAddressSpace theASID = (DvAddressSpace) DvUtils.getAPT( DvConsole.theDump, "A");
          DvThread       theThread;


          theThread = (DvThread ) DvUtils.getAPT( DvConsole.theDump, "T");
        // Unlike formatExecEnv, no execenv address is needed here: the Jvm address comes from the
        // JVM hint found through the thread id.
        if (null==theASID || null==theThread) {
         DvUtils.writetoTrace(" formatExecEnv:No valid address space found");
        } else {
        String thread=theThread.id();

     /*
      * Now derive jvm from thread id
      */


        long jvmLocn = DvUtils.jvmFromThreadId(thread);
        String long_jvm;
        long pointer;

        String textToOutput = "Error Format of JVM failed\n";

        long_jvm = DvUtils.getJVMHint(jvmLocn, "JVM");

        if ( null != long_jvm) {
           // The hint is parsed as base-16 text, so "1a2b" gives 6699 and the title reads "Format
           // jvm @0x1a2b". Text that is not hex makes Long.parseLong throw NumberFormatException.
           pointer = Long.parseLong (long_jvm,16);

           DvAddress pointerAddr=theASID.createAddress (pointer);

         /* Separate title */

         String title = "Format jvm @0x" + Long.toHexString(pointer);
         /*
          *  Now validate the address we are formatting is contained within
          *  the dump
         */

          if (DvUtils.checkAddressInDump(pointerAddr, theASID)==true) {
        CTypeObject returnedObject = formatGeneric(pointerAddr, "Jvm", theASID);
              if (null != returnedObject) {
                   DvUtils.writetoTrace ("  ... CTypeObject obtained");
                   textToOutput = returnedObject.toString();
               } else {
                   DvUtils.writetoTrace( " Format of jvm failed!!!!");;
               }
         /*
          * End of Format operation
          */
          DvBaseFmtCmdsGui.setupFormatFrame( textToOutput, title, caption);
          } else  {
               DvUtils.writetoTrace(" Address " +
                  Long.toHexString(pointer)+
                 " is not available in the dump");
             }
           } else {
              // Without a JVM hint no window opens; the message goes only to the trace.
              DvUtils.writetoTrace(" Unable to comply - no hint found for JVM");
           }
      }
   }
}
