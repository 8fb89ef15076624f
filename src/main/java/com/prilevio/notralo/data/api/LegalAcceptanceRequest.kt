/*
 * Request body saying whether legal documents were accepted, with documents given as a
 * string-to-string map.
 */
package com.prilevio.notralo.data.api

data class LegalAcceptanceRequest(
    val accepted: Boolean,
    val documents: Map<String, String>
)
