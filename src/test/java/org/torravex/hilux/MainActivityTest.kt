package org.torravex.hilux

import android.Manifest.permission.BLUETOOTH_CONNECT
import android.view.ViewGroup
import android.view.WindowManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.torravex.hilux.stubs.Auto
import org.torravex.hilux.stubs.Radio
import org.torravex.hilux.stubs.VLink

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * A controller destroyed inside a test must be removed from this list, or teardown destroys it
     * a second time.
     */
    private val sterowniki = mutableListOf<ActivityController<MainActivity>>()

    private fun uruchom(zgoda: Boolean) = Radio.uruchom(zgoda).also { sterowniki += it }
    private fun ekran(s: ActivityController<MainActivity>) = Radio.ekran(s)
    private fun watkiObd() = Thread.getAllStackTraces().keys.filter { it.name == "obd" && it.isAlive }

    /**
     * Polls every 20 ms and throws IllegalStateException after 15 s, so a status that never comes
     * fails the test instead of hanging it.
     */
    private fun czekaj(warunek: () -> Boolean) {
        val koniec = System.currentTimeMillis() + 15000
        while (!warunek()) {
            check(System.currentTimeMillis() < koniec) { "nie doczekałem się" }
            Thread.sleep(20)
        }
    }

    @After
    fun zamknij() {
        sterowniki.forEach { it.pause().stop().destroy() }
        // Each live obd thread gets up to 5 s to end before the next test starts.
        watkiObd().forEach { it.join(5000) }
    }

    @Test
    fun uruchomienie() {
        val s = Robolectric.buildActivity(MainActivity::class.java).setup().also { sterowniki += it }
        val tresc = s.get().findViewById<ViewGroup>(android.R.id.content)!!
        assertEquals(1, tresc.childCount)
        assertTrue(tresc.getChildAt(0) is EkranView)
        assertTrue(s.get().window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        // Only BLUETOOTH_CONNECT is requested; until it is answered, the status asks the user to
        // allow it.
        assertEquals(listOf(BLUETOOTH_CONNECT), shadowOf(s.get()).lastRequestedPermission.requestedPermissions.toList())
        assertEquals("zezwól aplikacji na Bluetooth", ekran(s).dane.status)
    }

    @Test
    fun zgodaNaBluetooth() {
        Radio.bluetooth("wylaczony", emptyList(), Auto())
        val odmowa = "bez zgody na Bluetooth aplikacja nie odczyta auta"
        assertEquals(odmowa, ekran(uruchom(false)).dane.status)
        // anulowana prośba: puste grantResults
        val anulowana = Robolectric.buildActivity(MainActivity::class.java).setup().also { sterowniki += it }
        anulowana.get().onRequestPermissionsResult(1, emptyArray(), IntArray(0))
        assertEquals(odmowa, ekran(anulowana).dane.status)
        // The pause gives any thread time to appear: neither a denial nor a cancelled request may
        // start the obd thread.
        Thread.sleep(300)
        assertTrue(watkiObd().isEmpty())

        val zgoda = uruchom(true)
        czekaj { ekran(zgoda).dane.status == "Bluetooth w radiu wyłączony" }
        // With consent, exactly one obd thread runs and stays alive even though Bluetooth is off.
        assertEquals(1, watkiObd().size)
    }

    @Test
    fun szukanieAdaptera() {
        Radio.bluetooth("wlaczony", listOf("Telefon"), Auto())
        val s = uruchom(true)
        czekaj { ekran(s).dane.status == "V-LINK nie jest sparowany z radiem" }
        // Removed before destroying, so teardown does not destroy it again.
        sterowniki.remove(s)
        s.pause().stop().destroy()

        Radio.bluetooth("brak", emptyList(), Auto())
        val bez = uruchom(true)
        czekaj { ekran(bez).dane.status == "radio nie ma Bluetootha" }
        // bez adaptera wątek kończy się sam
        czekaj { watkiObd().isEmpty() }
    }

    @Test
    fun vLinkWygrywaZInnymiAdapterami() {
        for ((sparowane, wybrany) in listOf(
            listOf("OBDII", "Telefon", "V-LINK") to "V-LINK",
            listOf("Telefon", "iCar Pro") to "iCar Pro",
        )) {
            Radio.bluetooth("wlaczony", sparowane, Auto())
            val stany = java.util.concurrent.CopyOnWriteArrayList<String>()
            // ObdLink runs here without an activity; its callback gathers each status into a
            // thread-safe list that czekaj reads on the test thread.
            val link = ObdLink { stany += it.status }
            link.isDaemon = true
            link.start()
            czekaj { stany.any { it.startsWith("łączę z") } }
            // Stops the link once it has chosen, and waits up to 5 s for it to end before the next
            // set of paired devices.
            link.zatrzymaj()
            link.join(5000)
            assertEquals("łączę z $wybrany…", stany.first { it.startsWith("łączę z") })
        }
    }

    private fun polacz(auto: Auto): Pair<VLink, ActivityController<MainActivity>> {
        val vlink = Radio.bluetooth("wlaczony", listOf("V-LINK"), auto)!!
        return vlink to uruchom(true)
    }

    @Test
    fun protokol6BezDanychSzukaSam() {
        val kody = listOf("P0133", "C0123", "B1234", "U0100")
        val (vlink, s) = polacz(Auto(protokol6 = false, obroty = 800, kontrolka = true, kody = kody))
        czekaj { ekran(s).dane.obroty == 800 }
        assertEquals("połączono", ekran(s).dane.status)
        // ISO 9141-2: 03 bez bajtu liczby, trzy kody w wierszu
        assertEquals(kody, ekran(s).dane.bledy)
        assertTrue("ATSP0" in vlink.komendy)
        assertTrue("protokół 6 nie odpowiada, szukam sam" in ekran(s).dane.dziennik)
    }

    @Test
    fun zaplonWylaczony() {
        // With the ignition off, every OBD command answers NO DATA while ATRV still gives 12.5 V;
        // the app ends disconnected and retrying.
        val (_, s) = polacz(Auto(zaplon = false, napiecie = 12.5))
        czekaj { ekran(s).dane.status == "rozłączono, ponawiam" }
        assertEquals("! IOException: auto nie odpowiada: zapłon włączony?", ekran(s).dane.dziennik.last())
        assertFalse(ekran(s).dane.polaczony)
    }

    @Test
    fun odczyty() {
        val (vlink, s) = polacz(
            Auto(obroty = 2150, predkosc = 87, plyn = 91, dolot = 34, mapKpa = 163, baroKpa = 99, napiecie = 14.2),
        )
        // bledy turns non-null once the fault check has run.
        czekaj { ekran(s).dane.bledy != null }
        val d = ekran(s).dane
        assertTrue(d.polaczony)
        assertEquals(listOf(2150, 87, 91, 34), listOf(d.obroty, d.predkosc, d.plyn, d.dolot))
        // Boost is MAP minus barometric pressure: 163 − 99 = 64 kPa = 0.64 bar.
        assertEquals(0.64, d.doladowanieBar!!, 1e-9)
        assertEquals(14.2, d.napiecie!!, 1e-9)
        assertEquals(false, d.kontrolka)
        assertEquals(emptyList<String>(), d.bledy)
        // bez zliczonych błędów 03 nie jest wysyłane
        assertFalse("03" in vlink.komendy)
    }

    @Test
    fun odczytBledow() {
        val (_, s) = polacz(Auto(kontrolka = true, kody = listOf("P0133", "C0123", "B1234", "U0100")))
        czekaj { ekran(s).dane.bledy != null }
        assertEquals(true, ekran(s).dane.kontrolka)
        assertEquals(listOf("P0133", "C0123", "B1234", "U0100"), ekran(s).dane.bledy)
    }

    @Test
    fun zamkniecieKonczyWatek() {
        Radio.bluetooth("wylaczony", emptyList(), Auto())
        val s = Radio.uruchom(true)
        czekaj { ekran(s).dane.status == "Bluetooth w radiu wyłączony" }
        // Not added to sterowniki, so this test alone destroys it; exactly one obd thread must be
        // running.
        val watek = watkiObd().single()
        s.pause().stop().destroy()
        watek.join(2000)
        // Destroying the activity must end the thread within 2 s.
        assertFalse(watek.isAlive)
    }
}
