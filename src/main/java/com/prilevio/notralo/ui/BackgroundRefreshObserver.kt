/*
 * Starts backgroundRefresh in a coroutine tied to this composable's place in composition, passing
 * the shared lock, busy flags, repository, screen state and callbacks through unchanged.
 */
package com.prilevio.notralo.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.prilevio.notralo.data.api.TransactionLookupData
import com.prilevio.notralo.data.repository.AuthRepository
import kotlinx.coroutines.sync.Mutex

@Composable
internal fun BackgroundRefreshObserver(
    requestLock: Mutex,
    busy: MutableState<Boolean>,
    outsideBusyNow: State<Boolean>,
    repository: AuthRepository,
    data: MutableState<TransactionLookupData?>,
    updatedCallback: State<(TransactionLookupData) -> Unit>,
    syncError: MutableState<String?>,
    sessionEndedCallback: State<() -> Unit>
) {
    // Keyed only on requestLock, so passing a different Mutex cancels and restarts the call, while
    // new values for the other parameters do not restart it.
    LaunchedEffect(requestLock) {
        backgroundRefresh(
            requestLock = requestLock,
            busy = busy,
            outsideBusyNow = outsideBusyNow,
            repository = repository,
            data = data,
            updatedCallback = updatedCallback,
            syncError = syncError,
            sessionEndedCallback = sessionEndedCallback
        )
    }
}
