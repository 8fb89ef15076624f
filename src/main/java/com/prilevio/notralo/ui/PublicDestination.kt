/*
 * Lists the public navigation destinations, each with a display label, a short marker and an icon
 * string.
 */
package com.prilevio.notralo.ui

internal enum class PublicDestination(val label: String, val marker: String, val icon: String) {
    Home("Home", "H", "\u2302"),
    Stores("Stores", "S", "\u229E"),
    Help("Help", "?", "?"),
    Access("Access", "A", "\uD83D\uDD10")
}
