/*
 * Logs out through the repository, drops the stored home, and switches the shared access mode back
 * to choose.
 */
package com.prilevio.notralo.ui

import androidx.compose.runtime.MutableState
import com.prilevio.notralo.data.repository.AuthRepository
import com.prilevio.notralo.data.repository.ProtectedHome

private suspend fun logoutToChooseDialog(
    repository: AuthRepository,
    home: MutableState<ProtectedHome?>,
    mode: MutableState<AccessMode>
) {
    // If logout throws, the home and mode below stay unchanged.
    repository.logout(false)
    home.value = null
    mode.value = AccessMode.CHOOSE
}
