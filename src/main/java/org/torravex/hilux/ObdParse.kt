/*
 * Turns raw ELM327 text replies into OBD values without keeping any state. A reply first goes
 * through lines, which normalises it. Then data finds the mode/PID header and returns the hex
 * bytes that follow it. Each PID helper applies its own formula to those bytes and passes null
 * through when the reply lacks them. voltage matches a decimal number in the raw text, and dtcs
 * has its own concatenation path for multi-frame replies.
 */
package org.torravex.hilux

/**
 * Parsing pur (sans Android) des réponses ELM327. Toutes les lectures OBD passent
 * par la mécanique de lignes [lines] · [data] (réponse « 41 0C … », etc.).
 */
object ObdParse {

    /**
     * Lignes utiles d'une réponse ELM327 : espaces retirés, en majuscules, vides et
     * « SEARCHING… » écartées.
     */
    fun lines(raw: String): List<String> =
        raw.replace(">", "").split('\r', '\n')
            .map { it.replace(" ", "").trim().uppercase() }
            .filter { it.isNotEmpty() && !it.startsWith("SEARCHING") }

    /**
     * Uppercasing makes the markers case-insensitive. Only the NODATA check ignores spaces, so
     * both "NO DATA" and "NODATA" match.
     */
    fun isNoData(raw: String): Boolean {
        val s = raw.uppercase()
        return "NODATA" in s.replace(" ", "") || "ERROR" in s || "UNABLE" in s || "?" in s
    }

    /**
     * Sous-réponse pour un mode et un PID : octets qui suivent le motif
     * « (0x40 + mode) pid » dans une ligne, ou null si absente. Seules les lignes
     * dont la suite est entièrement hexadécimale (au moins un octet) sont retenues.
     */
    fun data(raw: String, mode: Int, pid: Int): IntArray? {
        // For mode 1 and PID 0x0C, the header to find is "410C".
        val head = "%02X%02X".format(0x40 + mode, pid)
        for (line in lines(raw)) {
            val i = line.indexOf(head)
            if (i < 0) continue
            val b = line.substring(i + head.length)
            // protection : un caractère non hexa → ce n'est pas une vraie sous-réponse
            if (b.length < 2 || b.any { !it.isHex() }) continue
            // An odd trailing character is dropped by the integer division. For example,
            // "410C1AF8" gives [0x1A, 0xF8], and rpm computes (26·256+248)/4 = 1726.
            return IntArray(b.length / 2) { b.substring(it * 2, it * 2 + 2).toInt(16) }
        }
        return null
    }

    /** 01 0C → RPM (((A·256)+B)/4). null si absent. */
    fun rpm(raw: String): Int? = data(raw, 1, 0x0C)?.takeIf { it.size >= 2 }?.let { (it[0] * 256 + it[1]) / 4 }

    /** 01 05 → température liquide °C. */
    fun coolant(raw: String): Int? = data(raw, 1, 0x05)?.let { it[0] - 40 }

    /** 01 0F → température air d'admission °C. */
    fun intakeAir(raw: String): Int? = data(raw, 1, 0x0F)?.let { it[0] - 40 }

    /** 01 0D → vitesse (A km/h). null si absent. */
    fun speed(raw: String): Int? = data(raw, 1, 0x0D)?.let { it[0] }

    /** 01 0B → pression d'admission MAP (kPa). */
    fun mapKpa(raw: String): Int? = data(raw, 1, 0x0B)?.let { it[0] }

    /** 01 33 → pression barométrique (kPa). */
    fun baroKpa(raw: String): Int? = data(raw, 1, 0x33)?.let { it[0] }

    /** ATRV → tension batterie (V). null si absent. */
    fun voltage(raw: String): Double? =
        Regex("(\\d{1,2})[.,](\\d)").find(raw)?.let { "${it.groupValues[1]}.${it.groupValues[2]}".toDouble() }

    /**
     * PID 01 01 → (MIL allumé, nombre de DTC). Octet A : bit7 = MIL, bits 0-6 =
     * compte. Les octets suivants sont ignorés ici.
     */
    fun monitorStatus(raw: String): Pair<Boolean, Int>? =
        data(raw, 1, 1)?.let { ((it[0] and 0x80) != 0) to (it[0] and 0x7F) }

    /**
     * DTC stockés (mode 03) : « 43 nn » puis nn paires d'octets. Les lignes sont
     * concaténées après retrait des préfixes « n: » des réponses multi-trames.
     * Hors CAN ([can] faux), pas d'octet nn : chaque ligne est « 43 » puis trois paires.
     * Codes au format OBD P0xxx/P1xxx/Cxxxx/Uxxxx.
     */
    fun dtcs(raw: String, can: Boolean = true): List<String> {
        if (isNoData(raw)) return emptyList()
        // Lines come in already uppercased and without spaces, so the hex patterns only need
        // uppercase digits.
        val body = lines(raw)
            .filterNot { it.matches(Regex("^[0-9A-F]{3}$")) }    // lignes de 3 caractères hexa seuls
            .joinToString("") { it.replace(Regex("^[0-9A-F]:"), "") }
        // On CAN the count byte is read right after the first "43" in the joined text. Other
        // protocols send no count: the "43" of every line is dropped and all pairs are read.
        val i = body.indexOf("43")
        if (i < 0) return emptyList()
        val payload = if (can) body.substring(i + 2) else lines(raw).joinToString("") { it.removePrefix("43") }
        if (payload.length < 2) return emptyList()
        val count = if (can) payload.substring(0, 2).toIntOrNull(16) ?: return emptyList() else payload.length / 4
        val out = mutableListOf<String>()
        var p = if (can) 2 else 0
        // The loop stops once count codes are decoded or when fewer than four characters remain.
        // For example, "4301013300000000" yields only "P0133".
        while (out.size < count && p + 4 <= payload.length) {
            val enc = payload.substring(p, p + 4)
            p += 4
            // Skipped pairs still advance p but do not count toward count.
            if (enc == "0000" || !enc.all { it.isHex() }) continue   // paires vides / padding
            out += decodeDtc(enc)
        }
        return out
    }

    /** Paire OBD → code lisible : bits hauts 00/01/10/11 = P/C/B/U, suivis de 3 hexa. */
    fun decodeDtc(code4: String): String {
        // This expects four uppercase hex characters, and a non-hex first character throws. For
        // "C123", n is 12, so 12 shr 2 = 3 gives U and 12 and 3 = 0, which yields "U0123".
        val n = code4[0].digitToInt(16)
        val letter = "PCBU"[n shr 2]
        return "$letter${n and 3}${code4.substring(1)}"
    }

    /**
     * Only uppercase A–F is accepted, which matches the uppercased output of lines.
     */
    private fun Char.isHex() = this in '0'..'9' || this in 'A'..'F'
}
