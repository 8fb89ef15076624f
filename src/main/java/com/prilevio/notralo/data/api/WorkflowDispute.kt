/*
 * Gson model for one dispute, holding its reason, category, status, offers, messages and the
 * actions offered on it.
 */
package com.prilevio.notralo.data.api

import com.google.gson.annotations.SerializedName

data class WorkflowDispute(
    val id: String,
    @SerializedName("milestone_id") val milestoneId: String?,
    val reason: String,
    val category: String = "other",
    @SerializedName("requested_outcome") val requestedOutcome: String = "other",
    val status: String,
    val resolution: String?,
    @SerializedName("opened_by_role") val openedByRole: String,
    @SerializedName("escalated_to_admin") val escalatedToAdmin: Int = 0,
    @SerializedName("created_at") val createdAt: String,
    val offers: List<WorkflowOffer> = emptyList(),
    val messages: List<WorkflowMessage> = emptyList(),
    @SerializedName("available_actions") val availableActions: List<String> = emptyList(),
    @SerializedName("admin_assistance_pending") val adminAssistancePending: Boolean? = null
)
