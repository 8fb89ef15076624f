/*
 * Ends the session via the repository, clears the home state, and sets the access mode to choose
 * for the screen.
 */
package com.prilevio.notralo.ui

import androidx.compose.runtime.MutableState
import com.prilevio.notralo.data.repository.AuthRepository
import com.prilevio.notralo.data.repository.ProtectedHome

private suspend fun logoutToChooseScreen(
    repository: AuthRepository,
    home: MutableState<ProtectedHome?>,
    mode: MutableState<AccessMode>
) {
    repository.logout(false)
    // These two writes run only once logout has returned.
    home.value = null
    mode.value = AccessMode.CHOOSE
}
