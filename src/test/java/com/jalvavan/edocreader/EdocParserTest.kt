/*
 * Checks EdocParser against files built by the shared edoc and shape helpers. A one-page file with
 * one byte changed must raise EdocException carrying the expected code, and a valid two-page file
 * must come back as pages in table order, with signed points and UTF-8 text.
 */
package com.jalvavan.edocreader

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class EdocParserTest {
    private fun code(bytes: ByteArray) =
        assertThrows(EdocParser.EdocException::class.java) { EdocParser.parse(bytes) }.code

    /** A one-page file of 44 bytes: header 0..11, table entry 12..27 (length at 20), payload 28..43. */
    private fun oneLine(at: Int, value: Int) = edoc(shape(1, 1, 2, 3, 4)).also { it[at] = value.toByte() }

    @Test
    fun refusesEachBadPartWithItsCode() {
        // Eleven bytes is one short of the 12-byte header, so the file is refused with code 1.
        assertEquals(1, code(edoc().copyOf(11)))
        assertEquals(2, code(oneLine(3, 'X'.code)))
        assertEquals(3, code(oneLine(4, 2)))
        assertEquals(4, code(oneLine(8, 3)))
        // 0x80 lands in the top byte of the little-endian page count at bytes 8..11, which makes
        // the count negative.
        assertEquals(4, code(oneLine(11, 0x80)))
        // The length field at 20 is set to 17 here, which runs one byte past the 44-byte file; the
        // next line sets it to 15.
        assertEquals(4, code(oneLine(20, 17)))
        assertEquals(4, code(oneLine(20, 15)))
        // Shape types 5 and 0 fall outside the types 1 to 4 that the other tests use.
        assertEquals(4, code(oneLine(28, 5)))
        assertEquals(4, code(oneLine(28, 0)))
    }

    @Test
    fun readsPagesInTableOrderWithSignedPointsAndText() {
        // Point -1 is stored as byte 0xFF and must come back as -1, and 127 is the largest signed
        // byte.
        val pages = EdocParser.parse(edoc(shape(3, -1, 2, 3, 4, 5, 127), shape(4, 8, 30, 20, text = "示例")))
        assertEquals(listOf(3, 4), pages.map { it.type })
        assertEquals(listOf(0, 1), pages.map { it.segIndex })
        assertEquals(listOf(-1, 2, 3, 4, 5, 127), pages[0].p.toList())
        assertEquals(listOf(null, "示例"), pages.map { it.text })
    }
}
