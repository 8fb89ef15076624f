/*
 * Gson model of notification status, mapping snake_case keys onto properties through
 * SerializedName.
 */
package com.prilevio.notralo.data.api

import com.google.gson.annotations.SerializedName

/**
 * The status, deliveryMode, readTracking, pagination, pushNotificationsUsed and webhooksUsed
 * properties have no defaults, so a Kotlin caller must pass them; the two master flags default to
 * false and recommendedPollSeconds to 30.
 */
data class NotificationStatusData(
    val status: String,
    @SerializedName("delivery_mode")
    val deliveryMode: String,
    @SerializedName("master_sessions_supported")
    val masterSessionsSupported: Boolean = false,
    @SerializedName("master_dashboard_aggregation")
    val masterDashboardAggregation: Boolean = false,
    @SerializedName("read_tracking")
    val readTracking: Boolean,
    val pagination: Boolean,
    @SerializedName("push_notifications_used")
    val pushNotificationsUsed: Boolean,
    @SerializedName("webhooks_used")
    val webhooksUsed: Boolean,
    @SerializedName("recommended_poll_seconds")
    val recommendedPollSeconds: Int = 30,
)
