/*
 * Holds milestone form inputs as raw strings, with delivery days starting at 1.
 */
package com.prilevio.notralo.ui

internal data class MilestoneDraft(
    val title: String = "",
    val amount: String = "",
    val deliveryDays: String = "1",
)
