/*
 * Runs an endless reconnect loop on its own thread. It picks a paired adapter by name, opens an
 * RFCOMM socket, resets and configures the ELM327, and then polls OBD values until stopped. Every
 * step publishes a new Dane through naZmiane. That Dane is copied from the last one, d, so fields
 * the step does not set keep their old values. Any exception logs the error, drops the socket and
 * retries after 3 s. zatrzymaj, called from another thread, clears dziala, closes the socket to
 * break blocking I/O and interrupts any sleep.
 */
package org.torravex.hilux

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import java.io.IOException
import java.util.Locale
import java.util.UUID

/** Klient ELM327/OBD-II po klasycznym Bluetooth (SPP). Działa na swoim wątku i
 *  przekazuje każdy stan przez [naZmiane]. */
class ObdLink(private val naZmiane: (Dane) -> Unit) : Thread("obd") {

    private var gniazdo: BluetoothSocket? = null
    /**
     * Written by zatrzymaj on the caller's thread and read by this thread's loops, so it must be
     * volatile to be seen.
     */
    @Volatile private var dziala = true
    private var d = Dane()
    /** Whether the car speaks CAN, whose mode 03 reply carries a count byte; set by przygotuj. */
    private var can = true
    /**
     * Holds the newest 14 log lines, each cut to 90 characters. Every published Dane carries a
     * snapshot of them.
     */
    private val dziennik = ArrayDeque<String>()

    fun zatrzymaj() {
        dziala = false
        try { gniazdo?.close() } catch (_: IOException) {}
        interrupt()
    }

    private fun ustaw(nowe: Dane) {
        // A copy of the log list is attached, so later writes to dziennik do not change states
        // already handed out.
        d = nowe.copy(dziennik = dziennik.toList())
        naZmiane(d)
    }

    private fun zapisz(linia: String) {
        dziennik.addLast(linia.take(90))
        while (dziennik.size > 14) dziennik.removeFirst()
    }

    override fun run() {
        while (dziala) {
            try {
                val adapter = BluetoothAdapter.getDefaultAdapter()
                // With no Bluetooth adapter there is nothing to retry, so the thread ends for
                // good.
                if (adapter == null) { ustaw(d.copy(status = "radio nie ma Bluetootha")); return }
                if (!adapter.isEnabled) {
                    ustaw(d.copy(polaczony = false, status = "Bluetooth w radiu wyłączony"))
                    Thread.sleep(3000); continue
                }

                val urz = znajdzAdapter(adapter)
                if (urz == null) {
                    ustaw(d.copy(polaczony = false, status = "V-LINK nie jest sparowany z radiem"))
                    Thread.sleep(5000); continue
                }

                ustaw(d.copy(polaczony = false, status = "łączę z ${urz.name}…"))
                adapter.cancelDiscovery()
                val s = polacz(urz)
                gniazdo = s
                przygotuj(s)
                ustaw(d.copy(polaczony = true, status = "połączono"))
                odpytuj(s)
            } catch (e: InterruptedException) {
                return
            } catch (e: Exception) {
                zapisz("! ${e.javaClass.simpleName}: ${e.message}")
                ustaw(d.copy(polaczony = false, status = "rozłączono, ponawiam"))
                // The socket is closed and cleared so the next pass starts from a fresh
                // connection.
                try { gniazdo?.close() } catch (_: IOException) {}
                gniazdo = null
                try { Thread.sleep(3000) } catch (_: InterruptedException) { return }
            }
        }
    }

    private fun znajdzAdapter(a: BluetoothAdapter): BluetoothDevice? {
        // A name matching the first pattern wins over the generic OBD/ELM/ICAR names. Hyphens are
        // removed first, so "V-LINK" matches too. Locale.ROOT keeps upper-casing independent of
        // the device language.
        val sparowane = a.bondedDevices ?: return null
        return sparowane.firstOrNull {
            val n = (it.name ?: "").uppercase(Locale.ROOT)
            "VLINK" in n.replace("-", "")
        } ?: sparowane.firstOrNull {
            val n = (it.name ?: "").uppercase(Locale.ROOT)
            "OBD" in n || "ELM" in n || "ICAR" in n
        }
    }

    /** Próbuje kolejno: zwykłe gniazdo SPP, niezabezpieczone gniazdo SPP,
     *  a na końcu kanał 1 przez refleksję. */
    private fun polacz(urz: BluetoothDevice): BluetoothSocket {
        // Keeps the last failure, so the error rethrown after all three attempts is the final one.
        var ostatni: Exception? = null
        val proby: List<() -> BluetoothSocket> = listOf(
            { urz.createRfcommSocketToServiceRecord(SPP) },
            { urz.createInsecureRfcommSocketToServiceRecord(SPP) },
            { urz.javaClass.getMethod("createRfcommSocket", Int::class.java)
                .invoke(urz, 1) as BluetoothSocket },
        )
        for (p in proby) {
            var s: BluetoothSocket? = null
            try {
                s = p()
                s.connect()
                return s
            } catch (e: Exception) {
                ostatni = e
                zapisz("! łączenie: ${e.message}")
                try { s?.close() } catch (_: IOException) {}
            }
        }
        throw ostatni ?: IOException("nie udało się połączyć")
    }

    private fun komenda(s: BluetoothSocket, cmd: String, limitMs: Long = 2500): String {
        val out = s.outputStream
        val inn = s.inputStream
        // Drains leftover bytes, for example a late reply to an earlier command that timed out, so
        // they are not read as this reply.
        while (inn.available() > 0) inn.read()

        out.write("$cmd\r".toByteArray())
        out.flush()

        val b = StringBuilder()
        val stop = System.currentTimeMillis() + limitMs
        // Polls available() with 5 ms naps instead of a blocking read, so the time limit holds. On
        // timeout, the partial text is returned.
        while (System.currentTimeMillis() < stop) {
            if (inn.available() > 0) {
                val c = inn.read()
                if (c < 0) throw IOException("adapter zamknął połączenie")
                // The ELM327 prints '>' when it is ready for the next command, which marks the end
                // of a reply.
                if (c == '>'.code) break
                b.append(c.toChar())
            } else sleep(5)
        }
        return b.toString().trim().also { zapisz("$cmd → ${it.replace('\r', ' ').replace('\n', ' ')}") }
    }

    private fun przygotuj(s: BluetoothSocket) {
        // A reset takes longer, so it gets a 4 s limit and a 500 ms pause before configuration.
        komenda(s, "ATZ", 4000)
        sleep(500)
        // Turns off echo, linefeeds, spaces and headers, which keeps replies compact for ObdParse,
        // and sets adaptive timing.
        for (cmd in listOf("ATE0", "ATL0", "ATS0", "ATH0", "ATAT1")) komenda(s, cmd)
        komenda(s, "ATSP6")
        can = true
        // Protocol 6 is tried first. If 0100 returns no data, ATSP0 lets the adapter search, with
        // a 10 s limit for that search.
        if (ObdParse.isNoData(komenda(s, "0100", 6000))) {
            zapisz("protokół 6 nie odpowiada, szukam sam")
            komenda(s, "ATSP0")
            if (ObdParse.isNoData(komenda(s, "0100", 10000))) throw IOException("auto nie odpowiada: zapłon włączony?")
            // ATDPN gives the protocol found, e.g. "A3"; numbers 6 to C are CAN.
            can = komenda(s, "ATDPN").takeLast(1).toIntOrNull(16)?.let { it >= 6 } ?: true
        }
    }

    private fun odpytuj(s: BluetoothSocket) {
        // Sets how often each value is read: rpm and speed on every pass, boost, coolant and
        // voltage every 4th pass, intake air and fault codes every 20th pass, and barometric
        // pressure on passes 299, 599 and so on. Pass 0 reads everything.
        var ciag = 0
        // Ciśnienie atmosferyczne jako zero doładowania; bez odczytu 100 kPa.
        var bazaTurbo = ObdParse.baroKpa(komenda(s, "0133")) ?: 100
        while (dziala) {
            var nowe = d.copy(
                obroty = ObdParse.rpm(komenda(s, "010C")),
                predkosc = ObdParse.speed(komenda(s, "010D")),
            )
            if (ciag % 4 == 0) {
                nowe = nowe.copy(
                    doladowanieBar = ObdParse.mapKpa(komenda(s, "010B"))?.let { (it - bazaTurbo) / 100.0 },
                    plyn = ObdParse.coolant(komenda(s, "0105")),
                    napiecie = ObdParse.voltage(komenda(s, "ATRV")),
                )
            }
            if (ciag % 20 == 0) {
                nowe = nowe.copy(dolot = ObdParse.intakeAir(komenda(s, "010F")))
                val md = ObdParse.monitorStatus(komenda(s, "0101"))
                nowe = nowe.copy(kontrolka = md?.first)
                // Unknown monitor status gives null codes. A count of zero gives an empty list
                // without sending mode 03.
                nowe = nowe.copy(bledy = when {
                    md == null -> null
                    md.second == 0 -> emptyList()
                    else -> ObdParse.dtcs(komenda(s, "03", 4000), can)
                })
            }
            if (ciag % 300 == 299) {
                ObdParse.baroKpa(komenda(s, "0133"))?.let { bazaTurbo = it }
            }
            ustaw(nowe.copy(polaczony = true, status = "połączono"))
            ciag++
            sleep(150)
        }
    }

    companion object { private val SPP: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB") }
}
