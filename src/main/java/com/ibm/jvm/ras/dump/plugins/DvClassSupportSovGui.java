package com.ibm.jvm.ras.dump.plugins;

/**
 *
 *
 * This plugin implements GUI support for the SOV commands supported
 * by the command line interface.
 *
 * Currently a dummy plugin.
 *
 *
 * @see DvClassSupportSov
 *
 *
 * */

public class DvClassSupportSovGui extends DvClassSupportSov {
    /**
     * This class declares only these two fields and adds no behaviour to DvClassSupportSov.
     */
    private static DvClassSupportSovGui    selfRef;
     private static String thisName = "com.ibm.jvm.ras.dump.plugins.DvClassSupportSovGui";



}
