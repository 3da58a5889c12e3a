/*
 * Pairs a success flag with a message.
 */
package eu.belterix.mapswitch

data class CmdResult(val ok: Boolean, val msg: String)
