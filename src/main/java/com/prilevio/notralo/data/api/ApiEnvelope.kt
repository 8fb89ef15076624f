/*
 * Generic Gson response wrapper holding an ok flag, optional data, error and code strings, and a
 * request id.
 */
package com.prilevio.notralo.data.api

import com.google.gson.annotations.SerializedName

data class ApiEnvelope<T>(
    val ok: Boolean,
    val data: T? = null,
    val error: String? = null,
    val code: String? = null,
    @SerializedName("request_id")
    val requestId: String? = null,
)
