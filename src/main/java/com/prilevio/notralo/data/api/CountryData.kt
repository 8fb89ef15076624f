/*
 * Country record holding three Strings: iso, name and dial.
 */
package com.prilevio.notralo.data.api

data class CountryData(
    val iso:  String,
    val name: String,
    val dial: String,
)
