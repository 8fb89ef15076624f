/*
 * Runs a repository verification and publishes its outcome as UI state: construction triggers
 * retry, which shows Loading, then replaces it with Complete carrying the returned checks and
 * ready flag.
 */
package com.prilevio.notralo.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.prilevio.notralo.NotraloApplication
import com.prilevio.notralo.data.repository.FoundationRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class FoundationViewModel(
    application: Application,
) : AndroidViewModel(application) {
    /**
     * Throws ClassCastException at construction if the running Application is not
     * NotraloApplication.
     */
    private val repository: FoundationRepository =
        (application as NotraloApplication).repository
    private val _state =
        MutableStateFlow<FoundationUiState>(FoundationUiState.Loading)

    val state: StateFlow<FoundationUiState> = _state.asStateFlow()

    init {
        retry()
    }

    fun retry() {
        // Reset so each retry shows Loading instead of the previous result.
        _state.value = FoundationUiState.Loading
        viewModelScope.launch {
            val result = repository.verify()
            _state.value = FoundationUiState.Complete(
                checks = result.checks,
                ready = result.ready,
            )
        }
    }
}
