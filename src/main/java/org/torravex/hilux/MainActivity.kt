/*
 * Shows one screen-sized EkranView, kept awake, and feeds it every Dane state from a single
 * background ObdLink thread. On API 31 and above, BLUETOOTH_CONNECT must be granted at runtime
 * before start runs. Until then, and after a refusal, the view shows only a status message.
 * onDestroy stops the thread and forgets it.
 */
package org.torravex.hilux

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle

/**
 * Jedyny ekran: prosi o zgodę na Bluetooth i pokazuje dane, które
 * przekazuje [ObdLink].
 */
class MainActivity : Activity() {

    private lateinit var ekran: EkranView
    private var link: ObdLink? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        ekran = EkranView(this)
        setContentView(ekran)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            ekran.dane = Dane(status = "zezwól aplikacji na Bluetooth")
            requestPermissions(arrayOf(Manifest.permission.BLUETOOTH_CONNECT), 1)
        } else {
            start()
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // An empty grantResults array, as when the request is cancelled, gives null here and
        // counts as a refusal.
        if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
            start()
        } else {
            ekran.dane = Dane(status = "bez zgody na Bluetooth aplikacja nie odczyta auta")
        }
    }

    private fun start() {
        // Stops a repeated grant from starting a second polling thread.
        if (link != null) return
        // ObdLink calls this lambda from its own thread, so dane receives states off the main
        // thread.
        val nowy = ObdLink { ekran.dane = it }
        nowy.isDaemon = true
        nowy.start()
        link = nowy
    }

    override fun onDestroy() {
        // Closing the socket and interrupting the thread ends its loops, so nothing else is
        // published to this screen.
        link?.zatrzymaj()
        link = null
        super.onDestroy()
    }
}
