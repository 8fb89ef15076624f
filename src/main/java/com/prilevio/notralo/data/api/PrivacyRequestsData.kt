/*
 * Pairs a list of privacy requests with protection data, and gives each field a default.
 */
package com.prilevio.notralo.data.api

data class PrivacyRequestsData(
    val requests: List<PrivacyRequestItem> = emptyList(),
    val protection: PrivacyProtectionData = PrivacyProtectionData(),
)
