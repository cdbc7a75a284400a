/*
 * Tests ObdParse directly on raw ELM327 reply text, with no Android runtime.
 */
package org.torravex.hilux

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ObdParseTest {

    @Test
    fun naglowekIWierszeNieHex() {
        // Non-hex lines such as SEARCHING... are skipped, and lowercase hex with spaces is
        // accepted.
        assertArrayEquals(intArrayOf(0x1A, 0xF8), ObdParse.data("SEARCHING...\r41 0c 1a f8\r\r>", 1, 0x0C))
        // z nagłówkiem CAN przed odpowiedzią
        assertEquals(1726, ObdParse.rpm("7E8 04 41 0C 1A F8"))
        // wiersz z nie-hex po nagłówku jest pomijany, liczy się następny
        assertEquals(1000, ObdParse.rpm("410CXYZW\r410C0FA0"))
        assertNull(ObdParse.rpm("410C"))
        // A reply to PID 0C is not read as speed.
        assertNull(ObdParse.speed("410C1AF8"))
    }

    @Test
    fun brakDanych() {
        for (r in listOf("NO DATA", "nodata", "CAN ERROR", "UNABLE TO CONNECT", "?")) assertTrue(r, ObdParse.isNoData(r))
        assertFalse(ObdParse.isNoData("41000000"))
    }

    @Test
    fun napiecie() {
        assertEquals(12.6, ObdParse.voltage("12.6V")!!, 1e-9)
        assertEquals(14.1, ObdParse.voltage("14,1V")!!, 1e-9)
        assertNull(ObdParse.voltage("?"))
    }

    @Test
    fun statusMonitorow() {
        // 0x83 has bit 7 set, so the lamp is on, and its low seven bits give 3 codes; 0x02 gives
        // lamp off and 2 codes.
        assertEquals(true to 3, ObdParse.monitorStatus("410183076504"))
        assertEquals(false to 2, ObdParse.monitorStatus("410102000000"))
        assertNull(ObdParse.monitorStatus("NO DATA"))
    }

    /**
     * In the framed reply the count is 2: after 0133, the 0000 pair is skipped and C123 gives
     * U0123.
     */
    @Test
    fun kodyBledow() {
        // wiele ramek: liczba bajtów, przedrostki "n:", pary 0000 pominięte
        assertEquals(listOf("P0133", "U0123"), ObdParse.dtcs("00A\r0:430201330000\r1:C1230000000000"))
        // licznik mówi 1, więc reszta jest pomijana
        assertEquals(listOf("P0133"), ObdParse.dtcs("4301013300000000"))
        assertEquals(emptyList<String>(), ObdParse.dtcs("NO DATA"))
    }

    @Test
    fun literyKodow() {
        // The top two bits of the first hex digit pick P, C, B or U, and its low two bits give the
        // code's first digit: 9 (1001) gives B1, and C (1100) gives U0.
        assertEquals(
            listOf("P0133", "P1234", "C0123", "B1234", "U0100"),
            listOf("0133", "1234", "4123", "9234", "C100").map { ObdParse.decodeDtc(it) },
        )
    }
}
