/*
 * Describes one legal document by slug, title and version; url may be null.
 */
package com.prilevio.notralo.data.api

data class LegalDocumentData(
    val slug: String,
    val title: String,
    val version: String,
    val url: String?
)
