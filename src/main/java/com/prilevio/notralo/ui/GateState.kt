package com.prilevio.notralo.ui

import com.prilevio.notralo.data.api.AppStatusData

/**
 * Sealed, so a `when` over it needs no else branch.
 */
internal sealed interface GateState {
    data object Loading : GateState
    data class Ready(val status: AppStatusData) : GateState
    data class Error(val message: String) : GateState
}
