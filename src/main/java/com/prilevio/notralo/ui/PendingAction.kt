/*
 * Pairs an action name with the milestone it targets, which may be null.
 */
package com.prilevio.notralo.ui

import com.prilevio.notralo.data.api.LifecycleMilestoneData

internal data class PendingAction(
    val action: String,
    val milestone: LifecycleMilestoneData?,
)
