/*
 * Checks that a DataObject of type Node at 0x1000 reads members through its StructuredDataLocator:
 * nested member paths, pointer following, strings, casts and quoted constants, under both byte
 * orders. The expected numbers come from the memory and layouts a MemorySpace provides. In that
 * memory the Node at 0x1000 leads through next to one at 0x1040, whose next leads back to a node
 * with value 7. A member path may list alternatives split by '|', tried from the left, and a path
 * that can't be resolved ends in a CorruptDataException.
 */
package com.ibm.dtfj.sov.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.sov.MemorySpace;
import com.ibm.jvm.ras.dump.format.BigEnd;
import com.ibm.jvm.ras.dump.format.LittleEnd;
import com.ibm.jvm.ras.dump.format.WordType;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.junit.jupiter.api.Test;

public class DataLayerTest {

    /** An owner whose no-argument method gives an address, for the "(Type)method()" form. */
    public static class Owner {
        public Long second() {
            return new Long(0x1040);
        }
    }

    @ParameterizedTest
    @ValueSource(booleans = {false, true})
    void readsMembersPointersStringsCastsAndConstantsInEitherByteOrder(boolean bigEndian) throws Exception {
        // The cast is needed so both branches of the conditional share the WordType type.
        WordType order = bigEndian ? (WordType)new BigEnd() : new LittleEnd();
        DataObject node = new DataObject(null, "Node", new MemorySpace(order));
        node.setAddress(0x1000);
        StructuredDataLocator reader = node.getReader();

        assertEquals(7, reader.getlong("value"));
        assertEquals(9, reader.getint("next.value"));
        assertEquals("abc", reader.getString("name"));
        // A cast to Long reads the next member as a plain number, so the result is the pointer
        // value 0x1040 rather than the node it leads to.
        assertEquals(0x1040, reader.getlong("(Long)next"));
        assertEquals(9, reader.getlong("(Node*)raw.value"));
        assertEquals(3, reader.getlong("counts"));
        // For the cast form, the member address is the member's own slot, 0x1008, while plain next
        // gives the node it points to.
        assertEquals(0x1008, node.getMemberAddress("(Long)next"));
        assertEquals(0x1040, node.getMemberAddress("next"));
        // Two hops come back to value 7, the first node's value.
        assertEquals(7, reader.getlong("next.next.value"));
    }

    @Test
    void alternativesAreTriedLeftToRightAndFailuresAreCorruptData() throws Exception {
        DataObject node = new DataObject(null, "Node", new MemorySpace(new LittleEnd()));
        node.setAddress(0x1000);
        StructuredDataLocator reader = node.getReader();

        // nosuch fails, so next.value supplies 9 and the trailing constant is never reached.
        assertEquals(9, reader.getlong("nosuch|next.value|\"5\""));
        assertEquals(5, reader.getlong("nosuch|\"5\""));
        assertEquals("text", reader.getString("next.nosuch|\"text\""));
        // When every alternative fails, the error is a CorruptDataException.
        assertThrows(CorruptDataException.class, () -> reader.getLong("nosuch|value.value"));
        // the second node has a null name pointer
        assertThrows(CorruptDataException.class, () -> reader.getString("next.name"));
        // An unknown type name fails as early as the constructor.
        assertThrows(CorruptDataException.class, () -> new DataObject(null, "Nosuch", new MemorySpace(new LittleEnd())));
    }

    @Test
    void anOwnerMethodGivesTheAddressOfACastType() throws Exception {
        // The "(Node)second()" form takes the Node's address from the owner's second() method,
        // 0x1040, which is the second node.
        DataObject node = new DataObject(new Owner(), "(Node)second()", new MemorySpace(new LittleEnd()));
        assertEquals(0x1040, node.getAddress());
        assertEquals(9, node.getReader().getlong("value"));
        assertEquals(48, node.getDescriptor().getByteSize());
    }
}
