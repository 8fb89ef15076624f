/*
 * Legal status plus the required documents, read through Gson from the JSON key
 * required_documents.
 */
package com.prilevio.notralo.data.api

import com.google.gson.annotations.SerializedName

data class LegalStatusData(
    val status: String,
    @SerializedName("required_documents") val requiredDocuments: List<LegalDocumentData> = emptyList()
)
