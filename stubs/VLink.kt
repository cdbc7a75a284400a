/*
 * Stand-in for the V-LINK ELM327 Bluetooth OBD-II adapter and the car behind it, a device that is
 * not rebuilt here. It reads each command that the app writes to the Robolectric Bluetooth socket
 * up to '\r' and answers it as an ELM327 does with echo, spaces and headers off, each reply ending
 * with '>'. Every answer is computed from the car values in [Auto], encoded as OBD-II encodes them.
 */
package org.torravex.hilux.stubs

import android.bluetooth.BluetoothSocket
import org.robolectric.Shadows.shadowOf
import java.io.IOException
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The car: null means it lacks that reading (NO DATA). Temperatures in °C, pressures in kPa.
 * A car off protocol 6 speaks ISO 9141-2 (protocol 3), which is not CAN.
 */
data class Auto(
    val zaplon: Boolean = true,
    val protokol6: Boolean = true,
    val obroty: Int? = null,
    val predkosc: Int? = null,
    val plyn: Int? = null,
    val dolot: Int? = null,
    val mapKpa: Int? = null,
    val baroKpa: Int? = null,
    val napiecie: Double? = null,
    val kontrolka: Boolean = false,
    val kody: List<String> = emptyList(),
)

class VLink(private val gniazdo: BluetoothSocket, private val auto: Auto) : Thread("v-link") {

    /** Every command the app sent, in order. */
    val komendy = CopyOnWriteArrayList<String>()
    private var szuka = false

    init { isDaemon = true }

    override fun run() {
        val wej = shadowOf(gniazdo).outputStreamSink
        val wyj = shadowOf(gniazdo).inputStreamFeeder
        val b = StringBuilder()
        try {
            while (true) {
                val c = wej.read()
                if (c < 0) return
                if (c != '\r'.code) { b.append(c.toChar()); continue }
                val cmd = b.toString().trim().uppercase(Locale.ROOT)
                b.clear()
                komendy += cmd
                wyj.write("${odpowiedz(cmd)}\r\r>".toByteArray())
                wyj.flush()
            }
        } catch (_: IOException) {
            // the app closed the socket or its thread ended
        }
    }

    private fun odpowiedz(cmd: String): String {
        if (cmd == "ATZ") return "ELM327 v1.5"
        if (cmd == "ATRV") return auto.napiecie?.let { String.format(Locale.ROOT, "%.1fV", it) } ?: "?"
        if (cmd.startsWith("ATSP")) szuka = cmd == "ATSP0"
        if (cmd == "ATDPN") return (if (szuka) "A" else "") + (if (auto.protokol6) "6" else "3")
        if (cmd.startsWith("AT")) return "OK"
        if (!auto.zaplon || !(auto.protokol6 || szuka)) return "NO DATA"
        if (cmd == "03") return bledy()
        if (cmd.length != 4 || !cmd.startsWith("01")) return "NO DATA"
        val pid = cmd.substring(2).toIntOrNull(16) ?: return "?"
        return pid(pid)?.let { "41" + cmd.substring(2) + hex(it) } ?: "NO DATA"
    }

    private fun pid(pid: Int): List<Int>? = when (pid) {
        // supported PIDs 01-20: bit 31 is PID 01; PID 20 says that 21-40 (here 33) has some
        0x00 -> (1..0x20).filter { pid(if (it == 0x20) 0x33 else it) != null }
            .fold(0L) { m, p -> m or (1L shl (32 - p)) }
            .let { m -> listOf(24, 16, 8, 0).map { (m shr it and 0xFF).toInt() } }
        0x01 -> listOf((if (auto.kontrolka) 0x80 else 0) or minOf(auto.kody.size, 0x7F), 0, 0, 0)
        0x05 -> auto.plyn?.let { listOf(it + 40) }
        0x0B -> auto.mapKpa?.let { listOf(it) }
        0x0C -> auto.obroty?.let { listOf(it * 4 shr 8, it * 4 and 0xFF) }
        0x0D -> auto.predkosc?.let { listOf(it) }
        0x0F -> auto.dolot?.let { listOf(it + 40) }
        0x33 -> auto.baroKpa?.let { listOf(it) }
        else -> null
    }

    /**
     * Mode 03 on CAN: 43, the count, two bytes a code; past 7 bytes a byte count and "n:" frames.
     * Off CAN: no count, a line of 43 and three codes each, padded with 0000.
     */
    private fun bledy(): String {
        if (!auto.protokol6) return auto.kody.map { kod(it) }.chunked(3)
            .joinToString("\r") { r -> "43" + hex((r + List(3 - r.size) { listOf(0, 0) }).flatten()) }
        val bajty = listOf(0x43, auto.kody.size) + auto.kody.flatMap { kod(it) }
        if (bajty.size <= 7) return hex(bajty)
        val ramki = listOf(bajty.take(6)) + bajty.drop(6).chunked(7).map { it + List(7 - it.size) { 0 } }
        return "%03X\r".format(bajty.size) +
            ramki.mapIndexed { i, r -> "%X:%s".format(i % 16, hex(r)) }.joinToString("\r")
    }

    /** A code such as "C0123" as its two bytes. */
    private fun kod(k: String): List<Int> =
        (("PCBU".indexOf(k[0]) shl 14) or (k[1].digitToInt() shl 12) or k.substring(2).toInt(16)).let { listOf(it shr 8, it and 0xFF) }

    private fun hex(bajty: List<Int>) = bajty.joinToString("") { "%02X".format(it) }
}
