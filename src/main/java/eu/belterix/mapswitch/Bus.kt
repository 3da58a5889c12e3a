package eu.belterix.mapswitch

/** Az ECU busz típusa. */
enum class Bus(val label: String) { CAN("D-CAN"), KLINE("K-Line") }
