/*
 * Draws the whole dashboard by hand on a fixed 1280×720 design canvas, scaled uniformly and
 * centred in the view. Callers push a new Dane snapshot into dane, which schedules a redraw.
 * onDraw sets up the scaling, and rysuj then paints the status bar, the five tiles and, when
 * toggled on, the log overlay from that snapshot. All drawing shares one Paint, so each step sets
 * the attributes it needs before drawing. A tap on the title area, mapped back into design
 * coordinates, flips the log overlay.
 */
package org.torravex.hilux

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.view.MotionEvent
import android.view.View
import java.util.Locale

/**
 * Cały interfejs, namalowany od zera. 1280×720, skalowany do okna.
 */
class EkranView(ctx: Context) : View(ctx) {

    /**
     * Assigning a snapshot calls postInvalidate, so it may be done from a background thread; each
     * draw reads whatever snapshot is current.
     */
    var dane: Dane = Dane()
        set(v) { field = v; postInvalidate() }

    /**
     * Toggled only by onTouchEvent and checked at the end of rysuj, so the overlay lands on top of
     * every tile.
     */
    private var dziennikWidoczny = false

    // --- paleta ------------------------------------------------------
    private val tlo = Color.parseColor("#05070D")
    private val kafel = Color.parseColor("#111827")
    private val ramka = Color.parseColor("#1F2A44")
    private val szary = Color.parseColor("#AAAAAA")
    private val ciemny = Color.parseColor("#777777")
    private val bialy = Color.WHITE
    private val zielony = Color.parseColor("#3DDC84")
    private val zolty = Color.parseColor("#FFCC00")
    private val czerwony = Color.parseColor("#E0115F")
    private val pomaranczowy = Color.parseColor("#FF7A1A")
    private val niebieski = Color.parseColor("#8AB4FF")

    /**
     * Shared by all helpers; style, colour, stroke width and cap persist between calls, so a
     * drawing step must set them itself rather than rely on the previous one.
     */
    private val p = Paint(Paint.ANTI_ALIAS_FLAG)
    private val bold = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)

    /**
     * Resets style to FILL and letter spacing on every call, because arcs and lines elsewhere
     * leave the paint in STROKE mode.
     */
    private fun tekst(
        c: Canvas, s: String, x: Float, y: Float, size: Float, color: Int,
        gruby: Boolean = false, align: Paint.Align = Paint.Align.LEFT,
    ) {
        p.style = Paint.Style.FILL
        p.color = color
        p.textSize = size
        p.typeface = if (gruby) bold else Typeface.DEFAULT
        p.textAlign = align
        p.letterSpacing = 0f
        c.drawText(s, x, y, p)
    }

    private fun naglowek(c: Canvas, s: String, x: Float, y: Float) {
        tekst(c, s, x, y, 20f, szary, gruby = true)
    }

    /**
     * Fills the tile first, then strokes the same rounded rectangle with a 2-unit border, so the
     * border lies on top of the fill.
     */
    private fun prostokat(c: Canvas, x: Float, y: Float, w: Float, h: Float) {
        val f = RectF(x, y, x + w, y + h)
        p.style = Paint.Style.FILL
        p.color = kafel
        c.drawRoundRect(f, 18f, 18f, p)
        p.style = Paint.Style.STROKE
        p.strokeWidth = 2f
        p.color = ramka
        c.drawRoundRect(f, 18f, 18f, p)
    }

    private fun kropka(c: Canvas, x: Float, y: Float, kolor: Int) {
        p.style = Paint.Style.FILL
        p.color = kolor
        c.drawCircle(x, y, 8f, p)
    }

    /**
     * Formats with the Polish locale, so the decimal separator is a comma: pl(12.6, 1) gives
     * "12,6".
     */
    private fun pl(liczba: Double, miejsca: Int): String {
        return String.format(Locale("pl", "PL"), "%." + miejsca + "f", liczba)
    }

    // --- rysowanie ---------------------------------------------------

    override fun onDraw(c: Canvas) {
        c.drawColor(tlo)

        // A uniform scale keeps the layout's proportions; e.g. a 1280×800 view gives skala =
        // min(1, 1.11) = 1 and a vertical offset of (800 − 720) / 2 = 40.
        val skala = minOf(width / 1280f, height / 720f)
        c.save()
        c.translate((width - 1280 * skala) / 2f, (height - 720 * skala) / 2f)
        c.scale(skala, skala)
        // rysuj works purely in design coordinates; save and restore keep this translation and
        // scale from leaking past onDraw.
        rysuj(c)
        c.restore()
    }

    private fun rysuj(c: Canvas) {
        val d = dane
        // The engine counts as running only above 300 rpm; a missing reading counts as 0, so it is
        // treated as stopped.
        val pracuje = (d.obroty ?: 0) > 300

        // Górny pasek stanu
        tekst(c, "Hilux", 24f, 44f, 28f, bialy, gruby = true)
        kropka(c, 150f, 35f, if (d.polaczony) zielony else czerwony)
        tekst(c, "adapter V-LINK", 166f, 42f, 20f, szary)
        kropka(c, 350f, 35f, Color.parseColor("#444444")) // szary = nie istnieje
        tekst(c, "skrzynka pod maską: jeszcze nie ma", 366f, 42f, 20f, ciemny)
        tekst(
            c, d.status, 1256f, 42f, 20f,
            if (d.polaczony) szary else zolty,
            align = Paint.Align.RIGHT,
        )

        // --- pięć kafli ----------------------------------------------
        prostokat(c, 20f, 70f, 400f, 630f)   // grzejnik
        prostokat(c, 440f, 70f, 400f, 370f)  // silnik
        prostokat(c, 440f, 460f, 400f, 240f) // akumulator
        prostokat(c, 860f, 70f, 400f, 330f)  // przechył
        prostokat(c, 860f, 420f, 400f, 280f) // temperatury

        naglowek(c, "GRZEJNIK", 44f, 110f)
        naglowek(c, "SILNIK", 464f, 110f)
        naglowek(c, "AKUMULATOR", 464f, 500f)
        naglowek(c, "PRZECHYŁ", 884f, 110f)
        naglowek(c, "TEMPERATURY", 884f, 460f)

        // Grzejnik: pusta tarcza, dopóki nie ma skąd wziąć odczytu
        p.style = Paint.Style.STROKE
        p.strokeWidth = 24f
        p.color = 0xFF262626.toInt()
        p.strokeCap = Paint.Cap.BUTT
        // The arc starts at 135° and sweeps 270°, leaving the bottom quarter open; the dial stays
        // empty because no reading feeds it.
        c.drawArc(RectF(90f, 190f, 350f, 450f), 135f, 270f, false, p)

        tekst(c, "—", 220f, 345f, 84f, ciemny, true, Paint.Align.CENTER)
        tekst(c, "czeka na skrzynkę", 220f, 505f, 24f, ciemny, align = Paint.Align.CENTER)
        tekst(c, "pod maską", 220f, 537f, 24f, ciemny, align = Paint.Align.CENTER)
        tekst(
            c, "do tego czasu: pilot FDIK", 220f, 650f, 20f,
            ciemny, align = Paint.Align.CENTER,
        )

        // --- silnik --------------------------------------------------
        p.style = Paint.Style.STROKE
        // A thin cross splits the engine tile into four quadrants, one per reading drawn below.
        p.strokeWidth = 2f
        p.color = 0xFF222222.toInt()
        c.drawLine(640f, 135f, 640f, 385f, p)
        c.drawLine(470f, 262f, 810f, 262f, p)

        // Each null reading becomes the dash, which rysujLiczba recognises and draws in the dim
        // colour.
        rysujLiczba(c, d.plyn?.let { "$it°" } ?: "—", "płyn silnika", 540f, 205f)
        rysujLiczba(c, d.doladowanieBar?.let { pl(it, 1) } ?: "—", "turbo, bar", 740f, 205f)
        rysujLiczba(c, d.obroty?.toString() ?: "—", "obroty", 540f, 330f)
        rysujLiczba(c, d.predkosc?.toString() ?: "—", "km/h", 740f, 330f)

        // --- błędy ---------------------------------------------------
        val bledy = d.bledy
        // Order matters: null means not checked yet, and an empty list is split by the warning
        // light, where only kontrolka == true (not null) turns it red. With codes present, at most
        // three are shown, so four codes list only the first three.
        when {
            bledy == null ->
                tekst(c, "błędy: jeszcze nie sprawdzone", 640f, 420f, 20f, ciemny, align = Paint.Align.CENTER)
            bledy.isEmpty() && d.kontrolka != true ->
                tekst(c, "brak błędów silnika", 640f, 420f, 20f, zielony, align = Paint.Align.CENTER)
            bledy.isEmpty() ->
                // kontrolka świeci, choć nie ma kodów błędów
                tekst(c, "kontrolka silnika świeci", 640f, 420f, 20f, czerwony, gruby = true, align = Paint.Align.CENTER)
            else ->
                tekst(
                    c, "błąd: " + bledy.take(3).joinToString(", "), 640f, 420f, 20f,
                    czerwony, gruby = true, align = Paint.Align.CENTER,
                )
        }

        // --- akumulator -----------------------------------------------
        // Przy pracującym silniku napięcie mówi o ładowaniu, przy stojącym
        // o stanie akumulatora.
        val n = d.napiecie
        // The first matching branch wins, so the running thresholds come before the resting ones.
        // At 800 rpm, 13.2 V is yellow "słabe ładowanie". With the engine stopped, 12.3 V falls
        // below 12.4 into yellow "słabnie", and anything under 12.2 V is red "niskie".
        val (kolor, opis) = when {
            n == null -> ciemny to ""
            pracuje && n >= 13.5 -> zielony to "ładuje"
            pracuje -> zolty to "słabe ładowanie"
            n >= 12.4 -> zielony to "silnik stoi"
            n >= 12.2 -> zolty to "słabnie"
            else -> czerwony to "niskie"
        }
        tekst(c, n?.let { pl(it, 1) + " V" } ?: "— V", 464f, 572f, 56f, kolor, gruby = true)
        tekst(c, opis, 816f, 565f, 22f, kolor, align = Paint.Align.RIGHT)

        tekst(c, "zmierzone w gnieździe diagnostycznym", 464f, 615f, 19f, szary)
        tekst(c, "pomiar rano i przy odpalaniu:", 464f, 645f, 19f, ciemny)
        tekst(c, "gdy będzie skrzynka", 464f, 675f, 19f, ciemny)

        // --- przechył --------------------------------------------------
        tekst(c, "—", 970f, 290f, 38f, ciemny, true, Paint.Align.CENTER)
        tekst(c, "z tyłu", 970f, 318f, 18f, szary, align = Paint.Align.CENTER)
        tekst(c, "—", 1150f, 290f, 38f, ciemny, true, Paint.Align.CENTER)
        tekst(c, "z boku", 1150f, 318f, 18f, szary, align = Paint.Align.CENTER)
        tekst(
            c, "czujnik będzie w skrzynce", 1060f, 200f,
            20f, ciemny, align = Paint.Align.CENTER,
        )

        // --- temperatury ------------------------------------------------
        fun rysujWiersz(nazwa: String, liczba: String?, y: Float, kolor: Int = bialy) {
            // A local helper closing over c. A null value is shown as a dim dash instead of in the
            // given colour.
            tekst(c, nazwa, 884f, y, 23f, szary)
            tekst(
                c, liczba ?: "—", 1236f, y, 32f, if (liczba == null) ciemny else kolor,
                gruby = true, align = Paint.Align.RIGHT,
            )
        }
        // Only the intake-air row receives a reading; the other two always pass null.
        rysujWiersz("kabina", null, 515f)
        rysujWiersz("woda grzejnika", null, 565f)
        rysujWiersz("powietrze dolotowe", d.dolot?.let { "$it°" }, 615f, niebieski)
        // kabina i woda potrzebują skrzynki, więc nie udajemy, że są
        tekst(c, "kabina i woda: gdy będzie skrzynka", 884f, 668f, 19f, ciemny)

        if (dziennikWidoczny) rysujDziennik(c, d)
    }

    private fun rysujLiczba(c: Canvas, s: String, opis: String, cx: Float, y: Float) {
        // The colour is chosen by comparing against the dash string, so callers mark a missing
        // value by passing exactly "—".
        tekst(c, s, cx, y, 56f, if (s == "—") ciemny else bialy, true, Paint.Align.CENTER)
        tekst(c, opis, cx, y + 35f, 19f, szary, align = Paint.Align.CENTER)
    }

    private fun rysujDziennik(c: Canvas, d: Dane) {
        p.style = Paint.Style.FILL
        p.color = 0xEB000000.toInt()
        // Near-opaque black from y = 60 down, leaving the top bar and title visible so they can be
        // tapped to close the overlay.
        c.drawRect(0f, 60f, 1280f, 720f, p)

        tekst(
            c, "Rozmowa z adapterem (dotknij „Hilux”, żeby zamknąć)", 24f,
            100f, 22f, zolty, gruby = true,
        )
        // Lines start at y = 140 and step down 38 units each; a line beginning with "!" is drawn
        // red.
        var y = 140f
        for (linia in d.dziennik) {
            tekst(c, linia, 24f, y, 21f, if (linia.startsWith("!")) czerwony else bialy)
            y += 38f
        }
    }

    /** Dotknięcie napisu „Hilux” w lewym górnym rogu przełącza dziennik. */
    override fun onTouchEvent(e: MotionEvent): Boolean {
        if (e.action == MotionEvent.ACTION_UP) {
            // Reverses the translate and scale from onDraw to get design coordinates; e.g. in a
            // 1280×800 view, a tap at (100, 90) maps to (100, 50), inside the 140×70 title area.
            val skala = minOf(width / 1280f, height / 720f)
            val x = (e.x - (width - 1280 * skala) / 2f) / skala
            val y = (e.y - (height - 720 * skala) / 2f) / skala
            if (x < 140f && y < 70f) {
                dziennikWidoczny = !dziennikWidoczny
                invalidate()
            }
        }
        // Always consumes the event, so the view keeps receiving the rest of the gesture,
        // including ACTION_UP.
        return true
    }

}
