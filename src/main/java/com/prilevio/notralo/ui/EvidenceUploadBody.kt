package com.prilevio.notralo.ui

import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.CoroutineScope

// Coroutine body that publishes the current upload progress to the UI state.
internal fun evidenceUploadBody(
    value: Int,
    progress: MutableIntState,
): suspend CoroutineScope.() -> Unit = {
    progress.intValue = value
}
