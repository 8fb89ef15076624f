/*
 * Adapts TransactionLifecycle.workflowSubmit into a function object of type (WorkflowRequest, ()
 * -> Unit) -> Unit. The constructor captures the repository, shared Compose states, busy flags,
 * scope and request mutex once, and each invoke forwards them unchanged together with that call's
 * request and done.
 */
package com.prilevio.notralo.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.prilevio.notralo.data.api.TransactionLookupData
import com.prilevio.notralo.data.api.WorkflowRequest
import com.prilevio.notralo.data.repository.AuthRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex

private class WorkflowSubmitHandler(
    private val repository: AuthRepository,
    private val data: MutableState<TransactionLookupData?>,
    private val updatedCallback: State<(TransactionLookupData) -> Unit>,
    private val syncError: MutableState<String?>,
    private val busyOutside: Boolean,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val requestLock: Mutex,
    private val error: MutableState<String?>,
    private val sessionEndedCallback: State<() -> Unit>
) : (WorkflowRequest, () -> Unit) -> Unit {
    /**
     * Not suspending, so it can be called outside a coroutine; the captured scope is passed on to
     * workflowSubmit.
     */
    override fun invoke(
        request: WorkflowRequest,
        done: () -> Unit
    ) {
        TransactionLifecycle.workflowSubmit(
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
}
