/*
 * Defines the four app screens MENU, MULTIMAP, DIAG and CONN as one enum.
 */
package eu.belterix.mapswitch

enum class Screen { MENU, MULTIMAP, DIAG, CONN }
