/*
 * Holds one message; the field is required and not nullable.
 */
package com.prilevio.notralo.data.api

data class RecoveryData(
    val message: String,
)
