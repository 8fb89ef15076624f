package com.prilevio.notralo.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.prilevio.notralo.data.api.TransactionLookupData
import com.prilevio.notralo.data.api.WorkflowRequest
import com.prilevio.notralo.data.repository.AuthRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex

// Binds the screen state to workflowSubmit, leaving only the request and its completion callback open.
internal fun WorkflowSubmitter(
    repository: AuthRepository,
    data: MutableState<TransactionLookupData?>,
    updatedCallback: State<(TransactionLookupData) -> Unit>,
    syncError: MutableState<String?>,
    busyOutside: Boolean,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    requestLock: Mutex,
    error: MutableState<String?>,
    sessionEndedCallback: State<() -> Unit>
): (WorkflowRequest, () -> Unit) -> Unit = { request, done ->
    workflowSubmit(
        repository,
        data,
        updatedCallback,
        syncError,
        busyOutside,
        scope,
        busy,
        requestLock,
        error,
        sessionEndedCallback,
        request,
        done
    )
}
