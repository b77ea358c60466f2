package com.ibm.jvm.ras.zseries;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.api.Test;

class EngineTest {

    static final int ENTRY = 0x1000;

    /** Code placed at ENTRY, followed by a zero word. */
    static Engine engine(int... halfwords) {
        ByteBuffer b = ByteBuffer.allocate(2 * halfwords.length + 4);
        for (int h : halfwords)
            b.putShort((short) h);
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
        Engine engine = engine(Integer.parseInt(h1, 16), h2 == null ? 0 : Integer.parseInt(h2, 16),
            h3 == null ? 0 : Integer.parseInt(h3, 16));
        Instruction[] decoded = engine.disassemble(null, ENTRY, 1, 0x2000);
        assertEquals(text, decoded[0].toString());
        // instructions that write r1 leave its value unknown
        assertEquals(r12Kept, engine.validRegister(12));
    }

    @Test
    void disassemblesASequence() throws Exception {
        Engine engine = engine(0x17ff, 0xd703, 0xd000, 0xd000, 0x5a30, 0xc010, 0xb384, 0x0010, 0x07fe);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream old = System.out;
        System.setOut(new PrintStream(out, true));
        Instruction[] decoded;
        try {
            decoded = engine.disassemble(null, ENTRY, 5);
        } finally {
            System.setOut(old);
        }
        assertEquals(String.join("\n",
            "0x00001000: (0x00000000): XR     $r15, $r15",
            "0x00001002: (0x00000002): XC     x'0'(4,$r13),x'0'($r13)",
            "0x00001008: (0x00000008): A      $r3, x'10'($r12)",
            "0x0000100c: (0x0000000c): SFPC   $r1, $r0",
            "0x00001010: (0x00000010): B      $r14"),
            out.toString().trim().replace(System.lineSeparator(), "\n"));
        assertArrayEquals(new String[] {"XR  ", "XC  ", "A   ", "SFPC", "B   "},
            Arrays.stream(decoded).map(Instruction::mnemonic).toArray());
    }
}
