/*
 * Logs out through the repository, then clears the shared home and returns the UI to the choose
 * mode.
 */
package com.prilevio.notralo.ui

import androidx.compose.runtime.MutableState
import com.prilevio.notralo.data.repository.AuthRepository
import com.prilevio.notralo.data.repository.ProtectedHome

internal suspend fun logoutToChoose(
    repository: AuthRepository,
    home: MutableState<ProtectedHome?>,
    mode: MutableState<AccessMode>
) {
    repository.logout(false)
    // The home is cleared only after logout returns without throwing.
    home.value = null
    mode.value = AccessMode.CHOOSE
}
