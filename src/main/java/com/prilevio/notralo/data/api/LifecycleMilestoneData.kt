/*
 * Holds one milestone of a lifecycle, mapped by Gson from JSON whose snake_case keys bind to
 * Kotlin fields through SerializedName.
 */
package com.prilevio.notralo.data.api

import com.google.gson.annotations.SerializedName

/**
 * Deadlines and timestamps stay raw strings, so any parsing happens where they are read;
 * paymentStatus defaults to "not_required".
 */
data class LifecycleMilestoneData(
    val id: String,
    val position: Int,
    val title: String,
    val description: String? = null,
    val amount: Long,
    val status: String,
    @SerializedName("delivery_deadline") val deliveryDeadline: String? = null,
    @SerializedName("inspection_deadline") val inspectionDeadline: String? = null,
    @SerializedName("delivered_at") val deliveredAt: String? = null,
    @SerializedName("released_at") val releasedAt: String? = null,
    @SerializedName("available_actions") val availableActions: List<String> = emptyList(),
    @SerializedName("pending_extension") val pendingExtension: ExtensionRequestData? = null,
    @SerializedName("delivery_days") val deliveryDays: Int? = null,
    @SerializedName("payment_status") val paymentStatus: String = "not_required",
    @SerializedName("payment_due") val paymentDue: Boolean = false,
    @SerializedName("funded_at") val fundedAt: String? = null,
)
