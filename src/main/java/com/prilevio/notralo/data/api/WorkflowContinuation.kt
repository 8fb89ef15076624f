package com.prilevio.notralo.data.api

import com.google.gson.annotations.SerializedName

/** Next milestone of a dispute workflow. */
data class WorkflowContinuation(
    @SerializedName("dispute_id") val disputeId: String,
    @SerializedName("next_milestone_id") val nextMilestoneId: String,
    val state: String,
    val deadline: String?,
    @SerializedName("admin_hold") val adminHold: Int = 0,
    @SerializedName("remaining_seconds") val remainingSeconds: Long? = null
)
