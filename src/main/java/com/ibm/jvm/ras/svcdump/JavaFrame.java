package com.ibm.jvm.ras.svcdump;

import com.ibm.jvm.ras.dump.format.CTypeObject;
import com.ibm.jvm.ras.dump.format.DvJavaFrame;
import com.ibm.jvm.ras.dump.plugins.DvXeCommandsSov;

/**
 * A Java frame of a TCB, read from a JavaFrame structure (current_method, lastpc, vars).
 */
public class JavaFrame extends DvJavaFrame {
    JavaFrame(Jvm jvm, CTypeObject frame) throws Exception {
        sp = frame.getAddr();
        mb = frame.getField("current_method").getValue() & 0xffffffffL;
        pc = frame.getField("lastpc").getValue() & 0xffffffffL;
        vars = frame.getField("vars").getValue() & 0xffffffffL;
        args = vars;
        frameType = 1;
        try {
            name = new HeapMethod(jvm, (int) mb).fullname();
        } catch (Exception e) {
        }
    }

    /**
     * The method whose JIT-compiled code holds pc, from the committed code tree; null if none.
     */
    public static HeapMethod search_committed_code(Jvm jvm, int pc) throws Exception {
        CTypeObject node = DvXeCommandsSov.findJitMethod(DvXeCommandsSov.findAvlTreeRoot(jvm.space, jvm.dump), pc & 0xffffffffL);
        return (node == null) ? null : new HeapMethod(jvm, (int) node.getField("mb").getValue());
    }
}
