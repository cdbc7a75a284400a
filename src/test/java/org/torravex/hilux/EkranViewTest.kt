/*
 * Checks what EkranView draws for a given Dane by recording each drawn string with its paint
 * colour, without looking at pixels. Each test hands data to rysuj, which sets the view's data and
 * runs a full draw onto a recording canvas. The test then looks up strings and their colours.
 * Radio.dotknijHilux taps the screen to open and close the adapter log.
 */
package org.torravex.hilux

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.torravex.hilux.stubs.Radio

@RunWith(RobolectricTestRunner::class)
class EkranViewTest {

    /** Zapisuje tekst i kolor każdego drawText. */
    private class Zapis : Canvas() {
        /**
         * One entry per text: if the same string is drawn twice, only the colour of the last draw
         * is kept.
         */
        val teksty = mutableMapOf<String, Int>()
        override fun drawText(text: String, x: Float, y: Float, paint: Paint) { teksty[text] = paint.color }
    }

    private val sterownik = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val ekran = Radio.ekran(sterownik)

    private fun rysuj(d: Dane): Map<String, Int> {
        ekran.dane = d
        return Zapis().also { ekran.draw(it) }.teksty
    }

    /**
     * Expected paint colours: grey for missing values and unchecked faults, and green, yellow and
     * red for the states checked below.
     */
    private val ciemny = Color.parseColor("#777777")
    private val zielony = Color.parseColor("#3DDC84")
    private val zolty = Color.parseColor("#FFCC00")
    private val czerwony = Color.parseColor("#E0115F")

    @After
    fun zamknij() { sterownik.pause().stop().destroy() }

    @Test
    fun kreskiZamiastBrakujacychWartosci() {
        // Empty Dane: readings show a grey dash, and no string ends in a degree sign, so
        // temperatures without a value get no unit.
        val t = rysuj(Dane())
        assertEquals(ciemny, t["—"])
        assertEquals(ciemny, t["— V"])
        assertFalse(t.keys.any { it.endsWith("°") })
        assertEquals(ciemny, t["błędy: jeszcze nie sprawdzone"])
    }

    @Test
    fun wartosci() {
        val t = rysuj(Dane(polaczony = true, status = "połączono", obroty = 2150, predkosc = 87, plyn = 91,
            doladowanieBar = 0.64, dolot = 34))
        // The boost of 0.64 bar is shown with one decimal and a decimal comma, as "0,6".
        for (s in listOf("2150", "87", "91°", "0,6")) assertEquals(s, Color.WHITE, t[s])
        assertTrue("34°" in t)
    }

    @Test
    fun akumulator() {
        // Both label and colour depend on voltage and rpm together: 12.6 V at 300 rpm reads as
        // "silnik stoi" in green. With no rpm at all, 12.3 V and 12.1 V fall to yellow and red.
        for ((d, napisy, kolor) in listOf(
            Triple(Dane(obroty = 800, napiecie = 14.2), listOf("14,2 V", "ładuje"), zielony),
            Triple(Dane(obroty = 800, napiecie = 13.2), listOf("13,2 V", "słabe ładowanie"), zolty),
            Triple(Dane(obroty = 300, napiecie = 12.6), listOf("12,6 V", "silnik stoi"), zielony),
            Triple(Dane(napiecie = 12.3), listOf("12,3 V", "słabnie"), zolty),
            Triple(Dane(napiecie = 12.1), listOf("12,1 V", "niskie"), czerwony),
        )) {
            val t = rysuj(d)
            for (napis in napisy) assertEquals(napis, kolor, t[napis])
        }
    }

    @Test
    fun wierszBledow() {
        assertEquals(zielony, rysuj(Dane(kontrolka = false, bledy = emptyList()))["brak błędów silnika"])
        assertEquals(czerwony, rysuj(Dane(kontrolka = true, bledy = emptyList()))["kontrolka silnika świeci"])
        // Four codes are given, but only the first three appear in the line.
        val t = rysuj(Dane(kontrolka = true, bledy = listOf("P0133", "C0123", "B1234", "U0100")))
        assertEquals(czerwony, t["błąd: P0133, C0123, B1234"])
    }

    @Test
    fun dziennikPoDotknieciuHilux() {
        val naglowek = "Rozmowa z adapterem (dotknij „Hilux”, żeby zamknąć)"
        // In the log, a line starting with "!" is drawn red and any other line white.
        val d = Dane(dziennik = listOf("ATZ → ELM327 v1.5", "! IOException: auto nie odpowiada"))
        assertFalse(naglowek in rysuj(d))
        // Each tap toggles the log: the header is absent before the first tap and again after the
        // second.
        Radio.dotknijHilux(ekran)
        val t = rysuj(d)
        assertTrue(naglowek in t)
        assertEquals(Color.WHITE, t["ATZ → ELM327 v1.5"])
        assertEquals(czerwony, t["! IOException: auto nie odpowiada"])
        Radio.dotknijHilux(ekran)
        assertFalse(naglowek in rysuj(d))
    }
}
