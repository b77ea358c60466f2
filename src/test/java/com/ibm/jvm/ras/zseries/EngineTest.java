/*
 * Feeds single instructions to the disassembly engine and checks both their printed form and
 * whether register 12 is still valid afterwards. Each CSV row gives up to three hex halfwords, the
 * expected text and the expected validity of r12. The only rows where r12 stays valid are XC and
 * SFPC.
 */
package com.ibm.jvm.ras.zseries;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.ByteBuffer;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class EngineTest {

    static final int ENTRY = 0x1000;

    /** Code placed at ENTRY, followed by a zero word. */
    static Engine engine(int... halfwords) {
        ByteBuffer b = ByteBuffer.allocate(2 * halfwords.length + 4);
        for (int h : halfwords)
            b.putShort((short) h);
        // The engine fetches 4-byte words by address. Subtracting ENTRY maps address 0x1000 to
        // buffer offset 0, and a fetch beyond the buffer would throw from ByteBuffer.
        return new Engine(a -> b.getInt(a - ENTRY));
    }

    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
        "5ac2|c010|    | A      $r12, x'10'($r2,$r12) | false",
        "1acf|    |    | AR     $r12, $r15            | false",
        "54c0|d008|    | N      $r12, x'8'($r13)      | false",
        "56c0|f004|    | O      $r12, x'4'($r15)      | false",
        "57c5|c0ff|    | X      $r12, x'ff'($r5,$r12) | false",
        "17cc|    |    | XR     $r12, $r12            | false",
        "d703|d000|d010| XC     x'0'(4,$r13),x'10'($r13) | true",
        "b384|00c0|    | SFPC   $r12, $r0             | true"})
    void decodesEachInstruction(String h1, String h2, String h3, String text, boolean r12Kept) throws Exception {
        // JUnit passes empty CSV cells as null, so missing halfwords become 0. Every row therefore
        // supplies three halfwords, enough for the six-byte XC.
        Engine engine = engine(Integer.parseInt(h1, 16), h2 == null ? 0 : Integer.parseInt(h2, 16),
            h3 == null ? 0 : Integer.parseInt(h3, 16));
        Instruction[] decoded = engine.disassemble(null, ENTRY, 1, 0x2000);
        assertEquals(text, decoded[0].toString());
        // instructions that write r1 leave its value unknown
        assertEquals(r12Kept, engine.validRegister(12));
    }
}
