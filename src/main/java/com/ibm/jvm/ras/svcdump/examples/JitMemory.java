/*
 * Reads the JIT's buffer bookkeeping out of a dump's default JVM and address space and prints it.
 * The constructor does all the work. It follows pointers from the Jvm structure through its jab
 * and jit fields to a control block and prints that block's words. It then hands three of those
 * words to the list walkers, walks the committed-code tree while summing sizes into
 * total_committed, and finally walks the mblock chain. The offset fields must be set before
 * walk_committed_code runs, because it reads them at every node. Any read failure ends the whole
 * run with one printed exception.
 */
package com.ibm.jvm.ras.svcdump.examples;

import com.ibm.jvm.ras.dump.format.CType;
import com.ibm.jvm.ras.dump.plugins.DvXeCommandsSov;
import com.ibm.jvm.ras.svcdump.AddressSpace;
import com.ibm.jvm.ras.svcdump.Dump;
import com.ibm.jvm.ras.svcdump.Jvm;

public class JitMemory {

    Dump dump;
    Jvm jvm;
    AddressSpace space;

    public static void main(String[] args) {
        new JitMemory(args);
    }

    JitMemory(String[] args) {
        try {
            // args[0] is the dump path; a missing argument throws inside the try and is reported
            // by the catch below.
            dump = new Dump(args[0]);
            jvm = dump.getDefaultJvm();
            space = dump.getDefaultAddressSpace();

            // Field offsets come from CType by struct and field name, so the first two hops follow
            // the dump's own layout rather than fixed numbers.
            int jab_offset = CType.offsetof("Jvm", "jab", -1);

            int jit_offset = CType.offsetof("JvmSetAnchorBlock", "jit", -1);

            int jab = space.readInt(jvm.jvmp() + jab_offset);
            System.out.println("jab = " + hex(jab));

            int jit = space.readInt(jab + jit_offset);
            System.out.println("jit = " + hex(jit));

            // From here on the offsets are literal byte positions: the control block is read as
            // consecutive 4-byte words from +36 to +72.
            int fixedBufferControlBlock = space.readInt(jit + 4);
            System.out.println("fixedBufferControlBlock = " + hex(fixedBufferControlBlock));

            int jit_buf_anchor = space.readInt(fixedBufferControlBlock + 36);
            System.out.println("jit_buf_anchor = 0x" + hex(jit_buf_anchor));

            int jit_buf_code_last = space.readInt(fixedBufferControlBlock + 40);
            System.out.println("jit_buf_code_last = 0x" + hex(jit_buf_code_last));
            
            int jit_buf_code_size = space.readInt(fixedBufferControlBlock + 44);
            System.out.println("jit_buf_code_size = 0x" + hex(jit_buf_code_size));
            
            int jit_buf_work_size = space.readInt(fixedBufferControlBlock + 48);
            System.out.println("jit_buf_work_size = 0x" + hex(jit_buf_work_size));
            
            int n_new_work_buf = space.readInt(fixedBufferControlBlock + 52);
            System.out.println("n_new_work_buf = 0x" + hex(n_new_work_buf));
            
            int reserved_code_size = space.readInt(fixedBufferControlBlock + 56);
            System.out.println("reserved_code_size = 0x" + hex(reserved_code_size));

            int m_block_list_anchor = space.readInt(fixedBufferControlBlock + 60);
            System.out.println("m_block_list_anchor = 0x" + hex(m_block_list_anchor));
            
            int m_block_list_bottom = space.readInt(fixedBufferControlBlock + 64);
            System.out.println("m_block_list_bottom = 0x" + hex(m_block_list_bottom));
            
            int free_list_anchor = space.readInt(fixedBufferControlBlock + 68);
            System.out.println("free_list_anchor = 0x" + hex(free_list_anchor));
            int free_list_bottom = space.readInt(fixedBufferControlBlock + 72);
            System.out.println("free_list_bottom = 0x" + hex(free_list_bottom));
            
            // The free list is chained through word +12 and the work free list through +8, so each
            // needs its own walker; the work list is entered at free_list_bottom.
            printFreeList(free_list_anchor);
            printWorkFreeList(free_list_bottom);
            printBufList(jit_buf_anchor);

            System.out.println("=== walk committed code ===");

            int committed_code_tree = (int) DvXeCommandsSov.findAvlTreeRoot(space, dump).getAddr();

            System.out.println("avl_tree_root = 0x" + hex(committed_code_tree));

            // These offsets are stored in fields rather than locals so the recursive walk can read
            // them at every node; they must be set before walk_committed_code is called.
            left_offset = CType.offsetof("committed_code", "left", -1);
            right_offset = CType.offsetof("committed_code", "right", -1);

            start_offset = CType.offsetof("committed_code", "start", -1);
            end_offset = CType.offsetof("committed_code", "end", -1);

            // unmarked_next is taken as the word 4 bytes before cp2imf; it is only printed.
            unmarked_next_offset = CType.offsetof("committed_code", "cp2imf", -1) - 4;

            walk_committed_code(committed_code_tree);

            System.out.println("total_committed = 0x" + hex(total_committed));

            walk_block_list(m_block_list_anchor);
        } catch (Exception e) {
            System.out.println("Oops: " + e);
            e.printStackTrace();
        }
    }

    /**
     * Each block begins with a header word: its low 3 bits are attributes, and masking with
     * 0x7ffffff8 gives the payload size. An 8-byte trailer follows the payload. Example: header
     * 0x105 at block 0x1000 gives size 0x100 and attr 5, so the trailer is at 0x1108 and the next
     * block at 0x1110. When bit 0x2 of the trailer's second word is set, the walk jumps to the
     * next jit buffer instead, whose first block sits 24 bytes in; a zero next buffer ends the
     * walk.
     */
    void walk_block_list(int m_block_list_anchor) throws Exception {
        System.out.println("print mblock chain");
        int block = m_block_list_anchor;
        while (block != 0) {
            int block_size = space.readInt(block) & 0x7ffffff8;
            int block_attr = space.readInt(block) & 0x7;

            int ee_header = block + 8 + block_size;
            int ee_size = space.readInt(ee_header + 4) & 0x7;
            int ee_ptr = space.readInt(ee_header);

            System.out.println("block = 0x" + hex(block) + " size = 0x" + hex(block_size) + " ee = " + hex(ee_ptr) +" attr = " + block_attr);

            if ((ee_size & 0x2) == 0) {
                block = ee_header + 8;
            } else {
                System.out.println("go to next jit buf...");

                // The word at block + 4 is the owning jit buffer, and that buffer's word at +8 is
                // the same next-buffer link printBufList follows.
                int jit_buf = space.readInt(block + 4);
                int next_jit_buf = space.readInt(jit_buf + 8);
                if (next_jit_buf == 0) {
                    block = 0;
                } else {
                    block = next_jit_buf + 24;
                }
            }
        }
    }

    /**
     * Prints one node, then follows a chain that starts 8 bytes before the node. Each entry's size
     * and jit buffer sit 8 bytes before the entry, and its first word links to the next entry
     * until 0. Sizes accumulate into total_committed across the whole tree. The left and right
     * subtrees are then visited recursively in pre-order, so tree depth sets recursion depth.
     */
    void walk_committed_code(int node) throws Exception {
        int left = space.readInt(node + left_offset);
        int right = space.readInt(node + right_offset);

        int start = space.readInt(node + start_offset);
        int end = space.readInt(node + end_offset);
        int us = space.readInt(node + unmarked_next_offset);

        System.out.println("start = " + hex(start) + " end = " + hex(end) + " unmarked_next = " + hex(us));

        int p = node - 8;
        while (p != 0) {
            int ra = p - 8;
            int size = space.readInt(ra);

            int jit_buf = space.readInt(ra + 4);

            System.out.println("p = " + hex(p) + " size = 0x" + hex(size) + " buf = 0x"
                    + hex(jit_buf));

            total_committed += size;

            p = space.readInt(p);
        }

        if(left != 0)
            walk_committed_code(left);

        if(right != 0)
            walk_committed_code(right);
    }

    /**
     * Each free entry holds its size at +0, its jit buffer at +4 and the next link at +12. Sizes
     * are summed, and an empty list (p == 0) prints a total of 0.
     */
    void printFreeList(int p) throws Exception {
        int total = 0;
        System.out.println("=== printing free list ===");
        while (p != 0) {
            int size = space.readInt(p);
            int jb = space.readInt(p + 4);

            System.out.print("ptr = 0x" + hex(p));
            System.out.print(" size = 0x" + hex(size));
            System.out.println(" jit buf = 0x" + hex(jb));
            total += size;
            p = space.readInt(p + 12);
        }
        System.out.println("total free = 0x" + hex(total));
    }

    /**
     * Same entry layout as printFreeList, except that the next link is at +8.
     */
    void printWorkFreeList(int p) throws Exception {
        int total = 0;
        System.out.println("=== printing work free list ===");
        while (p != 0) {
            int size = space.readInt(p);
            int jb = space.readInt(p + 4);

            System.out.print("ptr = 0x" + hex(p));
            System.out.print(" size = 0x" + hex(size));
            System.out.println(" jit buf = 0x" + hex(jb));
            total += size;
            p = space.readInt(p + 8);
        }
        System.out.println("total free = 0x" + hex(total));
    }

    /**
     * Walks jit buffers through the link at +8. It prints each buffer's size at +12 and its first
     * and last free words at +16 and +20, and reports the sum of sizes as total alloc.
     */
    void printBufList(int anchor) throws Exception {
        int total = 0;
        int p = anchor;
        while (p != 0) {
            int size = space.readInt(p + 12);
            int us = space.readInt(p + 16);
            int ls = space.readInt(p + 20);

            System.out.print("ptr = 0x" + hex(p));
            System.out.print(" size = 0x" + hex(size));
            System.out.print(" JBT_1stFree = 0x" + hex(us));
            System.out.println(" JBT_LastFree = 0x" + hex(ls));
            total += size;
            p = space.readInt(p + 8);
        }
        System.out.println("total alloc = 0x" + hex(total));
    }

    /**
     * Starts at 0 and is only added to by walk_committed_code, so it holds the sum over every node
     * and chain entry visited.
     */
    int total_committed;

    int left_offset;

    int right_offset;

    int start_offset;

    int end_offset;

    int unmarked_next_offset;

    /**
     * Gives no 0x prefix and no leading zeros; most callers prepend "0x" themselves.
     */
    static String hex(int v) {
        return Integer.toHexString(v);
    }
}
