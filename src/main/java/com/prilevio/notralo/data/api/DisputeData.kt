/*
 * Dispute record bound by Gson, with snake_case keys mapped through SerializedName and a nested
 * list of response entries.
 */
package com.prilevio.notralo.data.api

import com.google.gson.annotations.SerializedName

/**
 * When built in Kotlin, category and requestedOutcome default to "other", escalatedToAdmin to
 * false and both lists to empty; milestoneId and resolution may be null.
 */
data class DisputeData(
    val id: String,
    @SerializedName("milestone_id") val milestoneId: String? = null,
    @SerializedName("opened_by_role") val openedByRole: String,
    val reason: String,
    val category: String = "other",
    @SerializedName("requested_outcome") val requestedOutcome: String = "other",
    val status: String,
    val resolution: String? = null,
    @SerializedName("created_at") val createdAt: String,
    @SerializedName("escalated_to_admin") val escalatedToAdmin: Boolean = false,
    val responses: List<DisputeResponseData> = emptyList(),
    @SerializedName("available_actions") val availableActions: List<String> = emptyList()
)
