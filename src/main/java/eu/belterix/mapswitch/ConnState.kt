/*
 * Four connection states: IDLE, CONNECTING, OK and FAIL.
 */
package eu.belterix.mapswitch

enum class ConnState { IDLE, CONNECTING, OK, FAIL }
