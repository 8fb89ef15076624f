/*
 * Bundles what one quick action displays, its text, icon and badge colours, with its
 * AccessLaunchTarget.
 */
package com.prilevio.notralo.ui

import androidx.compose.ui.graphics.Color

internal data class QuickAction(
    val letter: String,
    val title: String,
    val target: AccessLaunchTarget,
    val icon: String,
    val badgeBg: Color,
    val badgeFg: Color
)
