package com.prilevio.notralo.ui

import androidx.compose.runtime.MutableState
import com.prilevio.notralo.data.repository.AuthRepository
import com.prilevio.notralo.data.repository.ProtectedHome

private suspend fun logoutToMaster(
    repository: AuthRepository,
    home: MutableState<ProtectedHome?>,
    mode: MutableState<AccessMode>
): Unit {
    // Same logout(false) as the CHOOSE variants, but the mode afterwards is MASTER, not CHOOSE.
    repository.logout(false)
    home.value = null
    mode.value = AccessMode.MASTER
}
