/*
 * Records one named check's outcome, with a detail text and pass flag.
 */
package com.prilevio.notralo.data.repository

data class FoundationCheck(
    val name: String,
    val detail: String,
    val passed: Boolean
)
