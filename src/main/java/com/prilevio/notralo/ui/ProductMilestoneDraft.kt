/*
 * Holds one milestone's form inputs as raw text, each defaulting to empty.
 */
package com.prilevio.notralo.ui

internal data class ProductMilestoneDraft(
    val title: String = "",
    val description: String = "",
    val amount: String = "",
    val days: String = ""
)
