/*
 * Logs in with the typed transaction code and publishes the returned home to Compose state.
 */
package com.prilevio.notralo.ui

import androidx.compose.runtime.MutableState
import com.prilevio.notralo.data.repository.AuthRepository
import com.prilevio.notralo.data.repository.ProtectedHome

internal suspend fun loginWithTransactionCode(
    repository: AuthRepository,
    code: MutableState<String>,
    home: MutableState<ProtectedHome?>
) {
    home.value = repository.loginTransaction(code.value)
    // Reached only if the login call returns, so a thrown error keeps the typed code.
    code.value = ""
}
