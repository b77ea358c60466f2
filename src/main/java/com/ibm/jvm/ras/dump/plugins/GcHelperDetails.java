/*
 * Lists the GC helper threads in a dump and matches each expected thread name to a thread of the
 * current process. The constructor reads helper counts from the shared global data and builds
 * names "GC Helper 1" up to the ceiling. When helper threads are changeable, it adds one "GC
 * Helper Reconfiguration Thread" slot after them. report prints the counts and, for each found
 * helper, its id, execution environment and mark stack taken from MarkStackDetails.
 */
package com.ibm.jvm.ras.dump.plugins;

import com.ibm.jvm.ras.dump.format.DvAddress;
import com.ibm.jvm.ras.dump.format.DvThread;
import com.ibm.jvm.ras.dump.format.DvUtils;

class GcHelperDetails {
private final STGlobalData sTGlobalData;
    private int gcHelpers;
    private int gcHelpersTarget;
    private int gcHelpersCeiling;
    private int gcThreadCount;

    private String[] gcThreadName;
    private DvThread[] gcThread;


    GcHelperDetails(STGlobalData sTGlobalData)
    {
        this.sTGlobalData = sTGlobalData;
        gcHelpers = this.sTGlobalData.getIntItem("gcHelpers");
        gcHelpersTarget = this.sTGlobalData.getIntItem("gcHelpersTarget");
        gcHelpersCeiling = this.sTGlobalData.getIntItem("gcHelpersCeiling");

        // Example: with a ceiling of 0 and 4 active helpers, the ceiling becomes 4, giving slots 0
        // to 3, plus slot 4 if changeable.
        if (gcHelpersCeiling == 0) {
            // no ceiling recorded, fall back to the active helper count
            gcHelpersCeiling = gcHelpers;
        }

        gcThreadCount = gcHelpersCeiling;
        if (this.sTGlobalData.isGcThreadsChangeable()) {
            // add one for gc helper reconfiguration thread.
            gcThreadCount += 1;
        }

        gcThreadName = new String[gcThreadCount];
        gcThread = new DvThread[gcThreadCount];

        for (int i = 0; i < gcHelpersCeiling; i++) {
            gcThreadName[i] = "GC Helper " + (i + 1);
        }

        if (this.sTGlobalData.isGcThreadsChangeable()) {
            gcThreadName[gcHelpersCeiling] = "GC Helper Reconfiguration Thread";
        }

        DvThread[] threads = this.sTGlobalData.getCurrentProcess().getThreads();
        // Every thread is compared with every expected name; if two threads share a name, the
        // later one in the list is kept.
        for (int j = 0; j < threads.length; j++) {
            for (int k = 0; k < gcThreadCount; k++) {
                if (DvUtils.getThreadName(threads[j], this.sTGlobalData.getCurrentAddressSpace()).equals(gcThreadName[k])) {
                    gcThread[k] = threads[j];
                }
            }
        }
    }

    void report(OutputStrategy outputStrategy)
    {
        outputStrategy.output("gcHelpers         :\n    Active        :  " + gcHelpers + "\n    Target        :  " + gcHelpersTarget);

        if (sTGlobalData.isGcThreadsChangeable()) {
            outputStrategy.output("\n    Ceiling       : " + gcHelpersCeiling);
        }

        outputStrategy.output("");
        outputStrategy.output("gc Helper Threads :");

        for (int l = 0; l < gcHelpersCeiling; l++) {
            outputStrategy.output("    Name          : " + gcThreadName[l]);

            if (gcThread[l] != null) {
                DvAddress markStack = sTGlobalData.getMarkStackDetails().markStackForHelper(l);
                // Helper l's mark stack is taken at the same index l, so helper numbering here
                // must match MarkStackDetails.
                outputStrategy.output("        Id        : 0x" + gcThread[l].id() + "\n        ExecEnv   : 0x" + gcThread[l].eeAddress().convertToHex() + "\n        MarkStack : " + (markStack == null ? "not available" : "0x" + DvUtils.rJustifyZ(Long.toHexString(markStack.getAddressAsLong()), 0)));
            } else {
                outputStrategy.output("!!Can't be found");
            }
        }

        // The counts differ only when the reconfiguration slot was added, so that slot sits at
        // index gcHelpersCeiling.
        if (gcThreadCount != gcHelpersCeiling)
        // find the GC reconfiguration thread
        {
            outputStrategy.output("    Name          : " + gcThreadName[gcHelpersCeiling]);

            if (gcThread[gcHelpersCeiling] != null) {
                outputStrategy.output("\n        Id        : 0x" + gcThread[gcHelpersCeiling].id() + "\n        ExecEnv   : 0x" + gcThread[gcHelpersCeiling].eeAddress().convertToHex());
            } else {
                outputStrategy.output("!!Can't be found");
            }
        }
    }

    int getGcHelpersCeiling()
    {
        return gcHelpersCeiling;
    }
}
