/*
 * The start: Robolectric plays the car's radio and runs MainActivity as the radio would. It is no
 * test (the test command leaves it out); run it from the project's root with
 *   mvn -B -q test -Dtest=Radio -Dradio=stubs/radio.properties
 * The properties file gives the radio's Bluetooth, the paired devices, the answer to the
 * permission request and the car behind the V-LINK stand-in (stubs/VLink.kt); every key is
 * optional. After a few seconds it writes the screen to target/ekran.png, taps "Hilux" and writes
 * the log to target/dziennik.png, prints the last status and the adapter log, and closes the
 * screen.
 */
package org.torravex.hilux.stubs

import android.Manifest.permission.BLUETOOTH_CONNECT
import android.bluetooth.BluetoothManager
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.MotionEvent
import android.view.ViewGroup
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowBluetoothAdapter
import org.torravex.hilux.EkranView
import org.torravex.hilux.MainActivity
import java.io.File
import java.util.Properties
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
class Radio {

    @Test
    fun uruchom() {
        val p = Properties()
        File(System.getProperty("radio", "stubs/radio.properties")).reader().use { p.load(it) }
        fun tak(klucz: String, brak: Boolean) = p.getProperty(klucz)?.trim()?.let { it == "tak" } ?: brak
        fun liczba(klucz: String) = p.getProperty(klucz)?.trim()?.toInt()
        fun lista(klucz: String, brak: String) =
            p.getProperty(klucz, brak).split(',').map { it.trim() }.filter { it.isNotEmpty() }

        val auto = Auto(
            zaplon = tak("zaplon", true),
            protokol6 = tak("protokol6", true),
            obroty = liczba("obroty"),
            predkosc = liczba("predkosc"),
            plyn = liczba("plyn"),
            dolot = liczba("dolot"),
            mapKpa = liczba("map"),
            baroKpa = liczba("baro"),
            napiecie = p.getProperty("napiecie")?.trim()?.toDouble(),
            kontrolka = tak("kontrolka", false),
            kody = lista("kody", ""),
        )
        val vlink = bluetooth(p.getProperty("bluetooth", "wlaczony").trim(), lista("sparowane", "V-LINK"), auto)
        val sterownik = uruchom(tak("zgoda", true))
        Thread.sleep(3000)

        val ekran = ekran(sterownik)
        zdjecie(ekran, "target/ekran.png")
        dotknijHilux(ekran)
        zdjecie(ekran, "target/dziennik.png")
        println("status: ${ekran.dane.status}")
        println("dziennik adaptera:")
        ekran.dane.dziennik.forEach { println("  $it") }
        sterownik.pause().stop().destroy()
        vlink?.interrupt()
        println("ekran: target/ekran.png, dziennik: target/dziennik.png")
    }

    private fun zdjecie(ekran: EkranView, plik: String) {
        val obraz = Bitmap.createBitmap(ekran.width, ekran.height, Bitmap.Config.ARGB_8888)
        ekran.draw(Canvas(obraz))
        File(plik).outputStream().use { obraz.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    companion object {
        private val SPP: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

        /**
         * The radio's Bluetooth: "brak" (none), "wylaczony" (off), else on; the paired devices by
         * name. The V-LINK stand-in answers on the socket the app opens to any of them.
         */
        fun bluetooth(stan: String, sparowane: List<String>, auto: Auto): VLink? {
            if (stan == "brak") {
                ShadowBluetoothAdapter.setIsBluetoothSupported(false)
                return null
            }
            val app = RuntimeEnvironment.getApplication()
            // the radio's own set-up may use Bluetooth; the app is asked for the permission later
            shadowOf(app).grantPermissions(BLUETOOTH_CONNECT)
            val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
            shadowOf(adapter).setEnabled(stan != "wylaczony")
            val urzadzenia = sparowane.mapIndexed { i, nazwa ->
                adapter.getRemoteDevice("00:04:3E:00:00:%02X".format(i)).also { shadowOf(it).setName(nazwa) }
            }
            shadowOf(adapter).setBondedDevices(urzadzenia.toSet())
            val vlink = urzadzenia.firstOrNull()?.let { VLink(it.createRfcommSocketToServiceRecord(SPP), auto) }
            vlink?.start()
            shadowOf(app).denyPermissions(BLUETOOTH_CONNECT)
            return vlink
        }

        /** Starts MainActivity and answers its permission request as the user would. */
        fun uruchom(zgoda: Boolean): ActivityController<MainActivity> {
            val sterownik = Robolectric.buildActivity(MainActivity::class.java).setup()
            shadowOf(sterownik.get()).lastRequestedPermission?.let { prosba ->
                if (zgoda) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*prosba.requestedPermissions)
                val odpowiedz = if (zgoda) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
                sterownik.get().onRequestPermissionsResult(
                    prosba.requestCode, prosba.requestedPermissions, IntArray(prosba.requestedPermissions.size) { odpowiedz },
                )
            }
            return sterownik
        }

        fun ekran(sterownik: ActivityController<MainActivity>) =
            sterownik.get().findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as EkranView

        /** A tap where the screen shows "Hilux", on the 1280×720 design scaled into the view. */
        fun dotknijHilux(ekran: EkranView) {
            val skala = minOf(ekran.width / 1280f, ekran.height / 720f)
            val x = (ekran.width - 1280 * skala) / 2f + 60 * skala
            val y = (ekran.height - 720 * skala) / 2f + 40 * skala
            for (ruch in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
                ekran.dispatchTouchEvent(MotionEvent.obtain(0, 0, ruch, x, y, 0))
            }
        }
    }
}
