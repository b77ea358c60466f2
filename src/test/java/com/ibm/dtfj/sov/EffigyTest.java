/*
 * Tests effigies over the byte-array fixture in MemorySpace. One test reads memory through an
 * address-space effigy and the pointer effigies it hands out. The other follows the next pointers
 * of the two fixture nodes through EffigyListIterator.
 */
package com.ibm.dtfj.sov;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.dtfj.image.CorruptData;
import com.ibm.dtfj.image.ImageAddressSpace;
import com.ibm.dtfj.image.ImagePointer;
import com.ibm.dtfj.image.MemoryAccessException;
import com.ibm.dtfj.sov.data.DataObject;
import com.ibm.dtfj.sov.image.ImagePointerProxy;
import com.ibm.dtfj.sov.imp.NodeEffigy;
import com.ibm.jvm.ras.dump.format.LittleEnd;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.junit.jupiter.api.Test;

class EffigyTest {

    @Test
    void addressSpaceEffigyReadsMemoryThroughPointerEffigies() throws Exception {
        MemorySpace space = new MemorySpace(new LittleEnd());
        ImageAddressSpace as = (ImageAddressSpace) Effigy.create("ImageAddressSpaceEffigy", space, null, "linux");

        ImagePointer node = as.getPointer(0x1000);
        // The node at 0x1000 holds 7, and its next pointer at +8 is 0x1040, which must equal the
        // same pointer moved on by 0x40.
        assertEquals(7, node.getIntAt(0));
        ImagePointer next = node.getPointerAt(8);
        assertEquals(0x1040, next.getAddress());
        assertEquals(next, node.add(0x40));
        assertTrue(space.getPointer(0x1040).equals(new ImagePointerProxy(0x1040, space)));
        // 0x1000 + 0x1000 = 0x2000 lies past the fixture's end at 0x1100, so the read fails, and
        // the exception carries the faulting address.
        MemoryAccessException e = assertThrows(MemoryAccessException.class, () -> node.getLongAt(0x1000));
        assertEquals(0x2000, e.getPointer().getAddress());
    }

    @Test
    void listIteratorFollowsTheNextPointersUntilARevisitOrCorruptData() throws Exception {
        MemorySpace space = new MemorySpace(new LittleEnd());
        DataObject first = new DataObject(null, "Node", space);
        first.setAddress(0x1000);
        NodeEffigy owner = new NodeEffigy(first, space);
        String className = "com.ibm.dtfj.sov.imp.linux.NodeEffigy";

        EffigyIterator list = new EffigyListIterator(owner, className, space, "next", "next");
        // From the first node the walk goes to 0x1040, then back to 0x1000, and stops there
        // because that node was already visited. A second getIterator must repeat the same walk.
        assertEquals(Arrays.asList(0x1040L, 0x1000L), addresses(list.getIterator()));
        assertEquals(Arrays.asList(0x1040L, 0x1000L), addresses(list.getIterator()));

        // Points the second node's next at 0x9000, outside the fixture. The iterator still yields
        // an effigy at 0x9000, then CorruptData once reading beyond it fails, and then it ends.
        space.put(0x1048, 0x9000, 8);
        Iterator broken = new EffigyListIterator(owner, className, space, "next", "next").getIterator();
        assertEquals(0x1040L, ((Effigy) broken.next()).getDataObject().getAddress());
        assertEquals(0x9000L, ((Effigy) broken.next()).getDataObject().getAddress());
        assertTrue(broken.next() instanceof CorruptData);
        assertFalse(broken.hasNext());
    }

    /**
     * The address of each effigy's data object, in iteration order.
     */
    private static List addresses(Iterator effigies) {
        List addresses = new ArrayList();
        while (effigies.hasNext()) {
            addresses.add(((Effigy) effigies.next()).getDataObject().getAddress());
        }
        return addresses;
    }
}
