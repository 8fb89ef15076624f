/*
 * Pairs a section type string with its content, kept as an untyped JSON object.
 */
package com.prilevio.notralo.data.api

import com.google.gson.JsonObject

data class PageSectionData(
    val type: String,
    val content: JsonObject,
)
