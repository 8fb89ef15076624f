/*
 * Gson reads each snake_case key into a Boolean flag that records whether tokens, access codes,
 * evidence, personal data or raw IPs were excluded.
 */
package com.prilevio.notralo.data.api

import com.google.gson.annotations.SerializedName

data class DiagnosticRedactionData(
    @SerializedName("tokens_excluded") val tokensExcluded: Boolean,
    @SerializedName("access_codes_excluded") val accessCodesExcluded: Boolean,
    @SerializedName("evidence_excluded") val evidenceExcluded: Boolean,
    @SerializedName("personal_data_excluded") val personalDataExcluded: Boolean,
    @SerializedName("raw_ip_excluded") val rawIpExcluded: Boolean
)
