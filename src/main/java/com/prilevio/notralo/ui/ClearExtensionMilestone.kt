/*
 * Resets the extension milestone state by passing null to the shared setExtensionMilestone setter.
 */
package com.prilevio.notralo.ui

import androidx.compose.runtime.MutableState

import com.prilevio.notralo.data.api.LifecycleMilestoneData

internal fun clearExtensionMilestone(extensionMilestone: MutableState<LifecycleMilestoneData?>) {
    setExtensionMilestone(extensionMilestone, null)
}
