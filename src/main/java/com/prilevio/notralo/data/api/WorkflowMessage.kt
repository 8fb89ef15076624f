/*
 * Gson model for one dispute message, tagged with its author role and optional visibility.
 */
package com.prilevio.notralo.data.api

import com.google.gson.annotations.SerializedName

data class WorkflowMessage(
    val role: String,
    val message: String,
    @SerializedName("created_at") val createdAt: String,
    val visibility: String? = null
)
