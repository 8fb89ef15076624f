/*
 * Metadata for one file attached to a dispute, linking it to its dispute, its transaction and an
 * optional milestone, with each snake_case key bound by Gson.
 */
package com.prilevio.notralo.data.api

import com.google.gson.annotations.SerializedName

/**
 * milestoneId is the only nullable field, no field has a default, and fileSize is a Long.
 */
data class DisputeEvidenceData(
    val id: String,
    @SerializedName("dispute_id") val disputeId: String,
    @SerializedName("transaction_id") val transactionId: String,
    @SerializedName("milestone_id") val milestoneId: String?,
    @SerializedName("uploaded_by_role") val uploadedByRole: String,
    @SerializedName("original_name") val originalName: String,
    @SerializedName("mime_type") val mimeType: String,
    @SerializedName("file_size") val fileSize: Long,
    @SerializedName("download_url") val downloadUrl: String,
    @SerializedName("created_at") val createdAt: String
)
