/*
 * Checks that Plx2Xml turns a structure declaration listing into a template XML file, and that
 * TemplatePackage and TemplateType read such files back. The converted fields must land on their
 * declared boundaries, with padding written as byte arrays named none. Alignment must come only
 * from the declaration, never from comment text, and constant and blank lines are skipped. Another
 * test writes the XML beside the test class, reads a DSA instance from a byte stream with
 * getLongValue, and checks that a wrong expectoffset or a file that breaks the DTD is refused.
 */
package com.ibm.zebedee.template;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.stream.MemoryCacheImageInputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class Plx2XmlTest {

    @TempDir
    Path dir;

    // column 0 is blank; a comment ends at column 69
    static final List<String> DSA = Arrays.asList(
        " DCL 1 DSA BASED BDY(WORD),",
        String.format("%-40s/* %-26s*/", "   2 FLAGS FIXED(31),", "flags & mode"),
        "   2 LEN FIXED(15),",
        "   2 NEXT PTR(31) BDY(WORD),",
        "   2 NAME CHAR(8),",
        "   2 BITS,",
        "     3 B1 BIT(1),",
        "     3 * BIT(7),",
        "   2 REGS (0:1) FIXED(31) BDY(WORD);");

    /**
     * Offsets are traced as follows. FLAGS takes 4 bytes at 0 and LEN 2 bytes at 4. NEXT needs a
     * word boundary, so 2 pad bytes fill 6 and 7 and NEXT sits at 8. NAME takes 8 bytes at 12, and
     * the bit structure BITS takes 1 byte at 20. REGS, two words with BDY(WORD), needs 3 pad bytes
     * at 21 and starts at 24. The FLAGS comment is kept without its padding and with & escaped.
     */
    static final String XML = String.join("\n",
        "<?xml version=\"1.0\"?>",
        "<!DOCTYPE type SYSTEM \"file://template.dtd\">",
        "<type name=\"DSA\">",
        "\t<int name=\"FLAGS\" expectoffset=\"0\" comment=\"flags &amp; mode\"/>",
        "\t<short name=\"LEN\" expectoffset=\"4\"/>",
        "\t<array name=\"none\" type=\"byte\" length=\"2\" expectoffset=\"6\"/>",
        "\t<ptr type=\"void\" name=\"NEXT\" expectoffset=\"8\"/>",
        "\t<array type=\"byte\" length=\"8\" name=\"NAME\" expectoffset=\"12\"/>",
        "\t<byte name=\"BITS\" expectoffset=\"20\"/>",
        "\t<array name=\"none\" type=\"byte\" length=\"3\" expectoffset=\"21\"/>",
        "\t<array type=\"int\" length=\"2\" name=\"REGS\" expectoffset=\"24\"/>",
        "</type>");

    String convert(List<String> listing) throws Exception {
        Path file = Files.write(dir.resolve("dsa.plx"), listing);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream old = System.out;
        System.setOut(new PrintStream(out, true));
        try {
            Plx2Xml.main(new String[] {file.toString()});
        } finally {
            System.setOut(old);
        }
        // The output is normalised to \n so the comparison holds whatever the platform line
        // separator is.
        return out.toString().trim().replace(System.lineSeparator(), "\n");
    }

    @Test
    void convertsListingPlacingFieldsOnTheirBoundaries() throws Exception {
        assertEquals(XML, convert(DSA));
    }

    @Test
    void boundaryIsTheOneTypeReadNotTextInAComment() throws Exception {
        String xml = convert(Arrays.asList(" DCL 1 R BASED,", "   2 A FIXED(8),",
            String.format("%-40s/* %-26s*/", "   2 B FIXED(31)", "was BDY(DWORD)"), "       BDY(WORD);"));
        // B is expected at 4, a word boundary; taking DWORD from the comment would have put it at
        // 8.
        assertTrue(xml.contains("<int name=\"B\" expectoffset=\"4\"/>"), xml);
    }

    @Test
    void skipsConstantAndBlankLines() throws Exception {
        List<String> listing = new ArrayList<>(DSA);
        // The constant line goes in after FLAGS, and the blank line after LEN. The output must
        // still equal XML exactly.
        listing.add(2, "   %DSALEN = 32;  /* a constant */");
        listing.add(4, "     ");
        assertEquals(XML, convert(listing));
    }

    @Test
    void templatePackageReadsEachFieldAtItsOffset() throws Exception {
        // the type file goes beside this class, where TemplatePackage looks for it
        Path here = Path.of(getClass().getResource("Plx2XmlTest.class").toURI()).getParent();
        Files.writeString(here.resolve("DSA.xml"), convert(DSA));
        TemplateType type = new TemplatePackage(() -> 4, getClass()).getType("DSA");

        // The instance starts at stream offset 4, and its 32 bytes run to the end of REGS at 24 +
        // 8. The leading four bytes stay zero.
        ByteBuffer b = ByteBuffer.allocate(4 + 32);
        b.putInt(4, 0x11223344).putInt(4 + 8, 0x7f001000).put(4 + 20, (byte) 0x81);
        b.put(4 + 12, "ABCDEFGH".getBytes()).putInt(4 + 24, 5).putInt(4 + 28, 6);
        TemplateInstance dsa = type.newInstance(new MemoryCacheImageInputStream(new ByteArrayInputStream(b.array())), 4);

        // Field names match regardless of case, as flags and Next show.
        assertEquals(0x11223344, dsa.getLongValue("flags"));
        assertEquals(0x7f001000, dsa.getLongValue("Next"));
        // The 8 CHAR bytes ABCDEFGH are read as one big-endian long.
        assertEquals(0x4142434445464748L, dsa.getLongValue("NAME"));
        // The byte 0x81 is sign-extended, so the expected value is -127.
        assertEquals((byte) 0x81, dsa.getLongValue("bits"));
        // The two REGS words 5 and 6 are combined into one long, high word first.
        assertEquals(0x0000000500000006L, dsa.getLongValue("regs"));
        // 2-byte fields and unknown names are refused
        assertThrows(NoSuchFieldException.class, () -> dsa.getLongValue("len"));
        assertThrows(NoSuchFieldException.class, () -> dsa.getLongValue("back"));
    }

    @Test
    void expectoffsetMismatchIsRefused() {
        String xml = "<!DOCTYPE type SYSTEM \"file://template.dtd\">"
            + "<type name=\"T\"><byte name=\"a\"/><int name=\"b\" expectoffset=\"4\"/></type>";
        Error e = assertThrows(Error.class, () -> new TemplateType(new ByteArrayInputStream(xml.getBytes())));
        // The byte field a puts b at offset 1, not the expected 4, and TemplateType reports this
        // as an Error.
        assertEquals("expected offset 4 but found 1", e.getMessage());
        // and a file that does not match the DTD is not a template
        assertThrows(InvalidTemplateFile.class, () -> new TemplateType(new ByteArrayInputStream(
            xml.replace("byte", "word").getBytes())));
    }
}
