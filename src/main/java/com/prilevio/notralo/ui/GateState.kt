package com.prilevio.notralo.ui

import com.prilevio.notralo.data.api.AppStatusData

/**
 * Sealed and file-private, so a `when` over it in this file needs no else branch.
 */
private sealed interface GateState {
    data object Loading : GateState
    data class Ready(val status: AppStatusData) : GateState
    data class Error(val message: String) : GateState
}
