/*
 * Adds SOV-specific format commands (execenv, jvm and stglobal, each with a full and an
 * abbreviated verb) to the base format command set, and implements them. getSyntax merges the base
 * command table with this one. Each command method finds its data through the dump held in
 * DvConsole.theDump and the current address space, process and thread returned by DvUtils.getAPT.
 * formatEE and formatJVM take an optional thread in paramString, collect output lines and
 * formatted objects in a Vector, pass it to cpr.output and then set forcedEnd. formatSTGlobal
 * instead resolves a JVM hint and hands over to the inherited doFormat.
 */
package com.ibm.jvm.ras.dump.plugins;

import com.ibm.jvm.ras.dump.format.CTypeObject;
import com.ibm.jvm.ras.dump.format.DvAddress;
import com.ibm.jvm.ras.dump.format.DvAddressException;
import com.ibm.jvm.ras.dump.format.DvAddressSpace;
import com.ibm.jvm.ras.dump.format.DvConsole;
import com.ibm.jvm.ras.dump.format.DvDump;
import com.ibm.jvm.ras.dump.format.DvProcess;
import com.ibm.jvm.ras.dump.format.DvThread;
import com.ibm.jvm.ras.dump.format.DvUtils;

import java.util.Vector;

/**
 *
 * This plugin is to extend the commands supported by the format and format for
 * commands.  It is used for SOV specific plugins.
 * DO NOT put general code here.
 *
 * @see DvBaseCommands and DvBaseFmtCmds
 *
 *
 */

public class DvBaseFmtCmdsSov extends DvBaseFmtCmds {
    private static String             thisName =
      "com.ibm.jvm.ras.dump.plugins.DvBaseFmtCmdsSov";

    /**
     * Static, so it holds the most recently constructed instance; each construction overwrites it.
     */
    private static DvBaseFmtCmdsSov    selfRef;                  /* self ref */

    /* Commands supported by this plugin.
       Format is comma separated strings; the fifth field names the
       method implementing the command.

       Uses a positional addressing to access the command fields

     */
    protected static String [] commandsSupported = {

        /* Format for
          FORMAT & FOR
        */

         "FORMAT,FOR,execenv,ee,formatEE,Y,N",
         "FORMAT,FOR,jvm,jvm,formatJVM,Y,N",
         "FORMAT,FOR,stglobal,stg,formatSTGlobal,Y,N",


          /* Now abbreviated verb forms (perhaps too abbreviated)

          Form for
          */

         "FORM,FO,execenv,ee,formatEE,Y,N",
         "FORM,FO,jvm,jvm,formatJVM,Y,N",
         "FORM,FO,stglobal,stg,formatSTGlobal,Y,N",



      } ;



    /**
     * Runs the base constructor first, then records this instance in selfRef.
     */
    public DvBaseFmtCmdsSov() {
       super( ) ;

        /*
         * save self refn
         */
        selfRef=this;

     }


    public String pluginName()  {
        return "Base format commands (DvBaseFmtCmdsSov)" ;
    }





    /**
     * Builds a new array with the base class's table first and this class's table after it. The
     * commandsSupported field declared here hides the base field, so the base table has to be
     * named through DvBaseFmtCmds.
     */
    public String [] getSyntax()   {

        String ibmCmdsSupported[] =
          new String[ DvBaseFmtCmds.commandsSupported.length +
                      commandsSupported.length];

         int i, j;
         int l = DvBaseFmtCmds.commandsSupported.length;
         for (i = 0; i <l; i++)
           ibmCmdsSupported[i]=DvBaseFmtCmds.commandsSupported[i];

         // l now marks the end of the combined array. With, say, 20 base entries and the 6 here, l
         // is 26 and the second loop fills indexes 20 to 25.
         l = l+commandsSupported.length;

         for (i=DvBaseFmtCmds.commandsSupported.length; i<l;i++) {
            // j maps each combined index back to the range 0 to length minus 1 in this class's
            // table, so index 20 reads entry 0.
            j= i-DvBaseFmtCmds.commandsSupported.length;
            ibmCmdsSupported[i]= commandsSupported[j];
         }
         return ibmCmdsSupported;
    }

    /**
     * Implements format execenv (FOR ee)
     * This associates a thread with an address space and formats it
     * as an (old) Execenv control block (type execenv)
     */

    public void formatEE() {
          Vector theirMemory = new Vector();
          DvAddressSpace theAddressSpace  ;
          DvProcess      theProcess       ;
          DvThread       theThread        ;
          CTypeObject        theEE       ;

          String verb;


          // With no dump loaded, only the message is output, but forcedEnd is still set below.
          DvDump     theDump=DvConsole.theDump;

          if (null==theDump) {
                 theirMemory.add (" Unable to comply as no dump accessed yet");
          } else  {

           theAddressSpace =
                  (DvAddressSpace) DvUtils.getAPT( theDump, "A" );

          theProcess =
                  (DvProcess ) DvUtils.getAPT( theDump, "P" );

          theThread =
                  (DvThread ) DvUtils.getAPT( theDump, "T" );

           // With no parameter, verb only labels the header and the current thread from getAPT is
           // used. With a parameter, that text is looked up as a thread in the current address
           // space and process. A failed lookup leaves theThread null, which the check below
           // reports as invalid.
           if (null == paramString) {
              verb=DvUtils.getValue("THREAD");
           } else {
             verb = paramString;

             if ((null != theAddressSpace) && (null != theProcess)) {
               /* support an explict verb */
               theThread = DvUtils.findThread(theDump,
                                              verb,
                                              theAddressSpace,
                                              theProcess);
              }
           }
          theirMemory.add ("\n execenv for thread " + verb + "\n ==========================\n" );


          // Every link must be present, including the thread's execenv address, because that
          // address is dereferenced next.
          if ((null == theAddressSpace) || (null == theProcess) ||
              (null == theThread) || (null == theThread.eeAddress())) {
            theirMemory.add (" ASID/Process/Thread invalid");
           } else {

            /*
             * Validate the address we formatted is mapped
             */
            DvAddress lcltmpAddr = theAddressSpace.createAddress (theThread.eeAddress().getAddressAsLong());
            // The execenv address is re-created in this address space from its long value and
            // checked to lie inside the dump before formatting. An unmapped address yields only a
            // message giving its hex value.
            if (DvUtils.checkAddressInDump(lcltmpAddr, theAddressSpace)==true) {

             theEE = DvUtils.formatAddrAsType(theAddressSpace,
                                                  lcltmpAddr,
                                                  "execenv");
              if (null != theEE) {
                // The formatted CTypeObject itself is added, not its text, so cpr.output receives
                // a mix of strings and objects.
                theirMemory.add(theEE);
                theirMemory.add( "\n Format of execenv finished");
              } else {
                 theirMemory.add( " Format of execenv failed!!!!");
               }
           } else {
             theirMemory.add(" Address " +
                 theThread.eeAddress().convertToHex() +
                             " is not available in the dump");
           }
         }
        }
          // Output is written once on every path, including the no-dump and invalid cases.
          cpr.output( theirMemory);

          forcedEnd=true;  /* generate an end */
    }


    /*
     * Implements "for jvm"
     */

    public void formatJVM() {

        DvUtils.writetoTrace(" Entry to DvBaseFmtCmds:formatJVM");
          Vector theirMemory = new Vector();
          DvAddressSpace theAddressSpace;
          DvProcess      theProcess;
          DvThread       theThread;
          CTypeObject        theEE;
          CTypeObject        theJVMp;
          CTypeObject        theJVM;
          String pointerStr ;
          // jvmP starts as null, so a failed pointer read below falls through to the "Unable to
          // format Jvm!" branch.
          DvAddress jvmP = null;
          String verb;



          DvDump theDump=DvConsole.theDump;


          if (theDump==null) {
             theirMemory.add (" Unable to comply as no dump accessed yet");
          } else {

         theAddressSpace =
                 (DvAddressSpace) DvUtils.getAPT( theDump, "A" );

         theProcess =
                 (DvProcess ) DvUtils.getAPT( theDump, "P" );

         theThread =
                 (DvThread ) DvUtils.getAPT( theDump, "T" );

          // Thread selection is the same as in formatEE: the parameter, if given, replaces the
          // current thread only when both the address space and the process are known.
          if (null == paramString) {
              verb=DvUtils.getValue("THREAD");
            } else {
              verb = paramString;

              if ((null != theAddressSpace) && (null != theProcess)) {

                /* support an explict verb */

               theThread = DvUtils.findThread(theDump,
                                                 verb,
                                                 theAddressSpace,
                                                 theProcess);
               }
           }
          theirMemory.add ("\n Jvm via thread " + verb + "\n ==========================\n" );

          if ((null == theAddressSpace) || (null == theProcess) ||
              (null == theThread) || (null == theThread.eeAddress())) {
            theirMemory.add(" ASID/Process/Thread invalid");

           }

          else {
            DvAddress lcltmpAddr = theAddressSpace.createAddress (theThread.eeAddress().getAddressAsLong());
            if (DvUtils.checkAddressInDump(lcltmpAddr, theAddressSpace)==true) {
           theEE = DvUtils.formatAddrAsType( theAddressSpace,
                                             lcltmpAddr ,
                                             "execenv") ;
                if (null != theEE) {
                  // The Jvm is reached in two steps: first the jvmP field of the formatted
                  // execenv, then the pointer read through it.
                  theJVMp = theEE.getField ("jvmP");
                  if (null != theJVMp ) {

                     // The field's text form is turned into a hex number. A leading "null " (5
                     // characters) and then a leading "(null) " (7 characters) are cut off, in
                     // that order. For example, "(null) 0x1a2b" becomes "0x1a2b" before
                     // DvUtils.removeAtSign and remove0x are applied and hexToLong parses the
                     // result.
                     pointerStr = theJVMp.toString();
                     if  (pointerStr.startsWith ("null ")) {
                        pointerStr=pointerStr .substring (5);
                     }

                     if  (pointerStr.startsWith ("(null) ")) {
                         pointerStr=pointerStr .substring (7);
                      }

                     pointerStr = DvUtils.remove0x(DvUtils.removeAtSign(
                                                     pointerStr));
                     // readPointer reads the pointer stored at the parsed address. A
                     // DvAddressException adds a message and leaves jvmP null, so "Unable to
                     // format Jvm!" is added after it.
                     try {
                           jvmP =
                             theAddressSpace.readPointer(
                                 theAddressSpace.createAddress (DvUtils.hexToLong (pointerStr)));
                     } catch (DvAddressException Ex) {
                           theirMemory.add( "\n jvmP addressing failure");
                     }
                     if (null != jvmP) {
                           theJVM = DvUtils.formatAddrAsType (theAddressSpace,
                                                              jvmP,
                                                              "Jvm");

                     } else {
                           theJVM = null;
                     }

                    // Hints are set up only after the Jvm formats successfully, using jvmP's long
                    // value and the current address space.
                    if (null != theJVM) {
                       /*
                        * Set up for diag engine
                        */

                         DvUtils.setupJVMHints(theJVM,
                                               jvmP.getAddressAsLong(),
                                               theAddressSpace);
                         theirMemory.add( theJVM);
                         theirMemory.add (  "\n Format of Jvm finished");

                    } else {
                          theirMemory.add ( " Unable to format Jvm!");
                    }
                 } else {
                      theirMemory.add ( " Unable to get jvmP!");
                 }
               } else {
                   theirMemory.add ( " obtaining execenv failure!!!!");
               }
            } else {
                theirMemory.add(" Address " +
                                theThread.eeAddress().convertToHex() +
                             " is not available in the dump");
               }
            }
        }
         // As in formatEE, output and forcedEnd happen on every path.
         cpr.output( theirMemory);

         forcedEnd=true;
         DvUtils.writetoTrace(" Exit from DvBaseFmtCmds:formatJVM");

   }

   /*
   * Implements:   format for stglobal
   */


   public  void formatSTGlobal() {
         Vector theirMemory = new Vector();

         DvDump theDump=DvConsole.theDump;
         DvThread theThread;



         if (null==theDump) {
             theirMemory.add (" Unable to comply as no dump accessed");
         } else {


         // Only the current thread is needed here; its id selects the JVM whose STGLOBALPTR hint
         // is looked up.
         theThread =
                 (DvThread ) DvUtils.getAPT( theDump, "T" );


            if (null == theThread) {
              theirMemory.add (" Unable to comply as no valid address space found");
             } else {

            String STGOutput = DvUtils.getJVMHint(
                                         DvUtils.jvmFromThreadId(
                                                       theThread.id()),
                                               "STGLOBALPTR");
              // When the hint exists, the inherited verbModifier and paramString fields are
              // overwritten, because doFormat takes no arguments; any parameter the user gave is
              // lost. The return skips cpr.output and forcedEnd below, so this method's own Vector
              // is dropped unused.
              if (null!=STGOutput) {
                verbModifier=STGOutput;
                paramString="as STGlobal";
                doFormat();
                 return; /* processing will be completed by doFormat */
              } else {
                 theirMemory.add( " Unable to comply - no hint found for STGLOBALPTR");
              }

         }
      }

         // Reached only on the no-dump, no-thread and no-hint paths.
         cpr.output( theirMemory);

         forcedEnd=true;

   }


}
