/*
 * Models diagnostic metadata for a support request as read from JSON, with snake_case keys mapped
 * through SerializedName.
 */
package com.prilevio.notralo.data.api

import com.google.gson.annotations.SerializedName

/**
 * generatedAt stays a raw string, and nothing here parses it.
 */
data class SupportDiagnosticsData(
    @SerializedName("request_id")
    val requestId: String,
    @SerializedName("generated_at")
    val generatedAt: String,
    val service: String,
    @SerializedName("session_type")
    val sessionType: String,
    val role: String,
    @SerializedName("api_version")
    val apiVersion: String,
    val redaction: DiagnosticRedactionData
)
