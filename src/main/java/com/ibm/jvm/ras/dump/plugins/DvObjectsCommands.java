package com.ibm.jvm.ras.dump.plugins;

import com.ibm.jvm.ras.dump.format.DvAddressSpace;
import com.ibm.jvm.ras.dump.format.DvConsole;
import com.ibm.jvm.ras.dump.format.DvHeap;
import com.ibm.jvm.ras.dump.format.DvMonitor;
import com.ibm.jvm.ras.dump.format.DvNamesIndexFile;
import com.ibm.jvm.ras.dump.format.DvThread;
import com.ibm.jvm.ras.dump.format.DvThreadDetails;
import com.ibm.jvm.ras.dump.format.DvUtils;

import java.util.HashSet;
import java.util.Vector;

/**
 * Object and lock commands: the heap traversal (which builds the names index of all objects), the
 * object summary and the objects by class, and the threads, objects and registered monitors
 * involved in locking, with deadlock detection.
 */
public class DvObjectsCommands extends CommandPlugin {

    /** the objects of the heap by class, built by the heap traversal */
    public static DvNamesIndexFile namesIndexFile = null;
    /** text of the last heap traversal: the sub heaps and the objects by class */
    public static String objSummary = null;
    /** chunk addresses (Long) of the objects the heap traversal found */
    static HashSet knownObjects = new HashSet();

    private static String[] commandsSupported = new String[] {
        "DISPLAY,DIS,HEAP,HEAP,scanHeap,Y,N",
        "DISPLAY,DIS,OBJECTS,OBJ,displayObjects,Y,Y",
        "DISPLAY,DIS,LOCKEDTHREADS,LT,displayThreads,Y,N",
        "DISPLAY,DIS,LOCKEDOBJECTS,LO,displayLockedObjects,Y,N",
        "DISPLAY,DIS,REGMONITORS,RM,displayLockedReg,Y,N",
        "DISPLAY,DIS,LOCKSUMMARY,LS,displayLockSummary,Y,N",
        "DISPLAY,DIS,DEADLOCKS,DL,findDeadlockVerbose,Y,N"
    };

    public String pluginName() {
        return "General plugin supporting object and lock commands";
    }

    public String[] getSyntax() {
        return commandsSupported;
    }

    public String[] guiPopupSyntax() {
        return null;
    }

    /**
     * Traverses the heap of the dump; sets namesIndexFile, knownObjects and objSummary.
     * @return the output of the traversal
     */
    static Vector traverseHeap() {
        DvHeap heap = new DvHeap();
        heap.gui = heap.theOutput;
        heap.doScan(new CommandPluginResponse());
        return summarise(heap);
    }

    /**
     * Sets objSummary: the sub heaps of the traversal and the objects by class.
     * @return the output of the traversal and objSummary
     */
    static Vector summarise(DvHeap heap) {
        Vector v = new Vector(heap.theOutput);
        StringBuffer sb = new StringBuffer(heap.getObjectSummary());
        if (null != namesIndexFile) {
            sb.append("\n\n");
            Vector names = namesIndexFile.summary(DvNamesIndexFile.SORT_BY_NAME, true);
            for (int i = 0; i < names.size(); i++) {
                sb.append(names.get(i)).append("\n");
            }
        }
        objSummary = sb.toString();
        v.add(objSummary);
        return v;
    }

    /** dis heap: traverses the heap and shows the object summary */
    public void scanHeap() {
        cpr.output(traverseHeap());
        forcedEnd = true;
    }

    /** dis obj [class]: the objects by class, or the addresses of the objects of one class */
    public void displayObjects() {
        Vector v = new Vector();
        if (null == paramString || 0 == paramString.length()) {
            v.addAll(namesIndexFile.summary(DvNamesIndexFile.SORT_BY_NAME, true));
        } else {
            long[] objects = namesIndexFile.getInstancesForClass(paramString);
            v.add(" " + (null == objects ? 0 : objects.length) + " objects of " + paramString);
            int ptrSize = DvUtils.pointerLength();
            for (int i = 0; null != objects && i < objects.length; i++) {
                v.add("   @ 0x" + Long.toHexString(objects[i] + ptrSize));
            }
        }
        cpr.output(v);
        forcedEnd = true;
    }

    /**
     * @param objAddr the address of a chunk
     * @return its size
     */
    public static long getObjectLength(long objAddr) {
        DvAddressSpace as = (DvAddressSpace) DvUtils.getAPT(DvConsole.theDump, "A");
        try {
            return as.readNumeric(as.createAddress(objAddr), as.pointerSize());
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * @param addr the address of a chunk
     * @return true if the heap traversal (run now if it has not) found an object there
     */
    public static boolean checkForKnownObject(long addr) {
        if (null == namesIndexFile) {
            traverseHeap();
        }
        return knownObjects.contains(Long.valueOf(addr));
    }

    /**
     * @return the monitors of the JVM of the current thread: the inflated ones (of objects) and
     *         the registered ones, from the lock manager's lists (LKGlobal)
     */
    static Vector monitors(boolean inflated) {
        DvAddressSpace as = (DvAddressSpace) DvUtils.getAPT(DvConsole.theDump, "A");
        DvThreadDetails.processThreads();
        long jvm = DvUtils.jvmFromThreadId(((DvThread) DvUtils.getAPT(DvConsole.theDump, "T")).id());
        long lk = DvUtils.getControlBlockField("Jvm", "facade.lk.dataP", jvm, as);
        String type = inflated ? "infl_mon" : "reg_mon";
        Vector v = new Vector();
        for (long mon = DvUtils.getControlBlockField("LKGlobal", inflated ? "inflMonitors" : "monitorsList", lk, as);
                0 != mon; mon = DvUtils.getControlBlockField(type, "next", mon, as)) {
            DvMonitor m = new DvMonitor(mon, inflated, as);
            for (long q = m.getWaitQ(0); 0 != q; q = m.getNextWaitQ(q)) {
                m.addWaiter(m.getWaitQThread(q));
            }
            v.add(m);
        }
        return v;
    }

    private static String thread(String name, String id) {
        return "\"" + name + "\" (" + id.trim() + ")";
    }

    /** the monitor of an object as "java/lang/Object @ 0x300000d0", a registered one by its name */
    private static String describe(DvMonitor m) {
        return (0 != m.getObjectAddress()) ? m.getObjectName() + " @ 0x" + Long.toHexString(m.getObjectAddress())
            : "'" + m.getName() + "'";
    }

    /**
     * Lines of the threads waiting to be notified by or to enter the monitor.
     */
    private static void addWaiters(Vector v, DvMonitor m, String indent) {
        for (int i = 0; i < m.getWaiterSize(); i++) {
            v.add(indent + thread(m.getWaiterName(i), m.getWaiterThreadID(i)) + " waiting to be notified");
        }
        for (int i = 0; i < m.getEnterSize(); i++) {
            v.add(indent + thread(m.getEnterName(i), m.getEnterThreadID(i)) + " waiting to enter");
        }
    }

    /** dis lt: each Java thread with the monitors it owns, enters and waits on */
    public void displayThreads() {
        Vector mons = monitors(true);
        mons.addAll(monitors(false));
        Vector v = new Vector();
        for (int i = 0; i < DvThreadDetails.getThreadCount(); i++) {
            Object t = DvThreadDetails.getThreadDetailsByPosition(i);
            long sysThr = DvThreadDetails.getSysThr(t);
            v.add("  " + thread(DvThreadDetails.getThreadName(t), DvThreadDetails.getThreadID(t)));
            for (int kind = 0; kind < 2; kind++) {
                String heading = (0 == kind) ? "    Owns Objects:" : "    Owns Registered Monitors:";
                for (int j = 0; j < mons.size(); j++) {
                    DvMonitor m = (DvMonitor) mons.get(j);
                    if (sysThr == m.getOwnerAddress() && (0 == kind) == (0 != m.getObjectAddress())) {
                        if (null != heading) {
                            v.add(heading);
                            heading = null;
                        }
                        v.add("      lock on " + describe(m));
                    }
                }
            }
            for (int j = 0; j < mons.size(); j++) {
                DvMonitor m = (DvMonitor) mons.get(j);
                if (DvThreadDetails.getEnterMon(t) == m.getSysMon() && 0 != m.getSysMon()) {
                    v.add("    Waiting to enter " + describe(m) + " owned by " + m.getOwnerName());
                }
                for (int k = 0; k < m.getWaiterSize(); k++) {
                    if (sysThr == m.getWaiterAddress(k)) {
                        v.add("    Waiting to be notified on " + describe(m));
                    }
                }
            }
        }
        cpr.output(v);
        forcedEnd = true;
    }

    /** dis lo: each object whose monitor is owned or waited on, with its owner and waiting threads */
    public void displayLockedObjects() {
        Vector mons = monitors(true);
        Vector v = new Vector();
        for (int i = 0; i < mons.size(); i++) {
            DvMonitor m = (DvMonitor) mons.get(i);
            if (m.isOwnedOrWaitedOn()) {
                v.add("    (0x" + Long.toHexString(m.getObjectAddress()) + ") " + m.getObjectName());
                if (0 != m.getOwnerAddress()) {
                    v.add("      locked by " + thread(m.getOwnerName(), m.getOwnerThreadID()));
                }
                addWaiters(v, m, "      ");
            }
        }
        cpr.output(v);
        forcedEnd = true;
    }

    /** dis rm: the registered monitors, each with its owner and waiting threads */
    public void displayLockedReg() {
        Vector mons = monitors(false);
        Vector v = new Vector();
        for (int i = 0; i < mons.size(); i++) {
            DvMonitor m = (DvMonitor) mons.get(i);
            v.add("(0x" + Long.toHexString(m.getAddress()) + ") " + m.getName());
            v.add("  " + (0 != m.getOwnerAddress() ? "locked by " + thread(m.getOwnerName(), m.getOwnerThreadID()) : "<unowned>"));
            addWaiters(v, m, "  ");
        }
        Vector out = new Vector();
        out.add(" Registered monitors");
        out.add(v);
        cpr.output(out);
        forcedEnd = true;
    }

    /** dis ls: the number of monitors and of their owners and waiting threads */
    public void displayLockSummary() {
        Vector v = new Vector();
        v.add(" Lock summary");
        for (int kind = 0; kind < 2; kind++) {
            Vector mons = monitors(0 == kind);
            int owned = 0, waiting = 0;
            for (int i = 0; i < mons.size(); i++) {
                DvMonitor m = (DvMonitor) mons.get(i);
                owned += (0 != m.getOwnerAddress()) ? 1 : 0;
                waiting += m.getWaiterSize() + m.getEnterSize();
            }
            v.add("  " + (0 == kind ? "Object monitors    : " : "Registered monitors: ") + mons.size() + ", " + owned
                + " owned, " + waiting + " threads waiting");
        }
        cpr.output(v);
        forcedEnd = true;
    }

    /**
     * dis dl: each cycle of threads that wait to enter a monitor owned by the next thread
     */
    public void findDeadlockVerbose() {
        Vector mons = monitors(true);
        mons.addAll(monitors(false));
        int count = DvThreadDetails.getThreadCount();
        // blocked[i]: the monitor thread i waits to enter, when another thread owns it
        DvMonitor[] blocked = new DvMonitor[count];
        Object[] threads = new Object[count];
        for (int i = 0; i < count; i++) {
            threads[i] = DvThreadDetails.getThreadDetailsByPosition(i);
            for (int j = 0; j < mons.size(); j++) {
                DvMonitor m = (DvMonitor) mons.get(j);
                if (0 != m.getSysMon() && DvThreadDetails.getEnterMon(threads[i]) == m.getSysMon() && 0 != m.getOwnerAddress()) {
                    blocked[i] = m;
                }
            }
        }
        Vector v = new Vector();
        HashSet reported = new HashSet();
        for (int i = 0; i < count; i++) {
            // follow the owners from thread i; a deadlock is a return to thread i
            Vector cycle = new Vector();
            int t = i;
            while (t >= 0 && null != blocked[t] && !cycle.contains(Integer.valueOf(t))) {
                cycle.add(Integer.valueOf(t));
                t = owner(threads, blocked[t]);
            }
            if (t == i && cycle.size() > 0 && !reported.contains(Integer.valueOf(i))) {
                reported.addAll(cycle);
                v.add(" Deadlock detected:");
                for (int k = 0; k < cycle.size(); k++) {
                    int n = ((Integer) cycle.get(k)).intValue();
                    v.add("   " + thread(DvThreadDetails.getThreadName(threads[n]), DvThreadDetails.getThreadID(threads[n]))
                        + " is waiting to enter " + describe(blocked[n]) + " locked by "
                        + thread(blocked[n].getOwnerName(), blocked[n].getOwnerThreadID()));
                }
            }
        }
        if (v.isEmpty()) {
            v.add(" No deadlocks found");
        }
        cpr.output(v);
        forcedEnd = true;
    }

    /**
     * @return the index of the thread owning the monitor, -1 if none
     */
    private static int owner(Object[] threads, DvMonitor m) {
        for (int i = 0; i < threads.length; i++) {
            if (DvThreadDetails.getSysThr(threads[i]) == m.getOwnerAddress()) {
                return i;
            }
        }
        return -1;
    }
}
