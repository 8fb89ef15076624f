/*
 * Gson model of one bank entry with a name and a code.
 */
package com.prilevio.notralo.data.api

data class BankData(
    val name: String,
    val code: String,
)
