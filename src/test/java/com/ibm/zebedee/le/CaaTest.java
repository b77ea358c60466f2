/*
 * Writes a one-page dump whose words form the chain TCB, STCB, LAA, LCA, CAA. It checks that Caa
 * follows this chain from a TCB returned by Tcb.getTcbs, and that it throws CaaNotFound when a
 * link leads nowhere.
 */
package com.ibm.zebedee.le;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ibm.jvm.ras.sample.SvcDumpWriter;
import com.ibm.zebedee.dumpreader.Dump;
import com.ibm.zebedee.mvs.Tcb;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CaaTest {

    @TempDir
    File dir;

    @Test
    void caaIsFoundAlongTheChainFromTheTcbAndMissingLinksThrow() throws Exception {
        ByteBuffer page = ByteBuffer.allocate(4096);
        // The page is stored at 0x5000, so each buffer offset is the address minus 0x5000. Each
        // link sits at a fixed offset in its block: 312 in the TCB, 240 in the STCB, 76 in the LAA
        // and 8 in the LCA.
        page.putInt(312, 0x5200);          // TCB 0x5000 -> STCB
        page.putInt(0x200 + 240, 0x5300);  // STCB -> LAA
        page.putInt(0x300 + 76, 0x5400);   // LAA -> LCA
        page.putInt(0x400 + 8, 0x6000);    // LCA -> CAA
        Map pages = new HashMap();
        pages.put(0x5000, page.array());
        SvcDumpWriter w = new SvcDumpWriter("T", 0, 0, 0, 0);
        // The TCB at 0x5100 has no STCB (0), and page 0 is not in the dump.
        w.addAddressSpace(0x3a, new int[] {0x5000, 0x5100}, pages);
        String path = new File(dir, "caa.dmp").getPath();
        w.write(path);

        Tcb[] tcbs = Tcb.getTcbs(new Dump(path).getAddressSpaces()[0]);
        // The test relies on tcbs[0] being the TCB at 0x5000 and tcbs[1] the one at 0x5100.
        assertEquals(0x5000, tcbs[0].address());
        assertEquals(0x6000, new Caa(tcbs[0]).address());
        // The word at 0x5100 + 312 = 0x5238 was never written, so it reads as 0. The failure must
        // surface as CaaNotFound from the constructor.
        assertThrows(CaaNotFound.class, () -> new Caa(tcbs[1]));
    }
}
