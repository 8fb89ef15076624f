package com.prilevio.notralo.ui

import com.prilevio.notralo.data.repository.FoundationCheck

/**
 * What FoundationScreen shows: the spinner while the checks run, then the checks and whether all
 * of them passed.
 */
sealed interface FoundationUiState {
    data object Loading : FoundationUiState

    /**
     * ready is supplied with the checks and is not computed from them here.
     */
    data class Complete(val checks: List<FoundationCheck>, val ready: Boolean) : FoundationUiState
}
