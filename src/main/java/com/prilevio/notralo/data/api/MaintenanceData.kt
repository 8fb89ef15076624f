/*
 * Carries a maintenance flag with an optional message and end time.
 */
package com.prilevio.notralo.data.api

data class MaintenanceData(
    val active: Boolean,
    val message: String?,
    val until: String?,
)
