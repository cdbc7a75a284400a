package org.torravex.hilux

/**
 * Stan pokazywany na ekranie; null oznacza brak odczytu.
 */
data class Dane(
    val polaczony: Boolean = false,
    val status: String = "uruchamiam",
    val obroty: Int? = null,
    val plyn: Int? = null,         // stopnie
    val predkosc: Int? = null,
    val doladowanieBar: Double? = null,
    val dolot: Int? = null,        // stopnie
    val napiecie: Double? = null,
    val kontrolka: Boolean? = null,
    val bledy: List<String>? = null,
    val dziennik: List<String> = emptyList(),
)
