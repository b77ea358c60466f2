package com.ibm.jvm.ras.dump.plugins;

public class DvGeneralSovGui extends DvGeneralSov {


         private static DvGeneralSovGui    selfRef;   /* Self ref */
         private static String thisName =
            "com.ibm.jvm.ras.dump.plugins.DvGeneralSovGui";  /* Classname */


    /**
     *  Constructor for general Sov GUI plugin
     *
     */

    public   DvGeneralSovGui() {

        // This sets the inherited hasOnDumpIdentified flag for every instance; beyond that, the
        // constructor only stores selfRef.
        hasOnDumpIdentified=true;

         /* save self ref */
        selfRef=this;

    }

}
