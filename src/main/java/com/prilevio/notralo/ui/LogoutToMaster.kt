package com.prilevio.notralo.ui

import androidx.compose.runtime.MutableState
import com.prilevio.notralo.data.repository.AuthRepository
import com.prilevio.notralo.data.repository.ProtectedHome

internal suspend fun logoutToMaster(
    repository: AuthRepository,
    home: MutableState<ProtectedHome?>,
    mode: MutableState<AccessMode>,
) {
    // Same logout(false) as the CHOOSE variants, but the mode afterwards is MASTER, not CHOOSE.
    // Logout runs first, so if it throws, home and mode keep their current values.
    repository.logout(false)
    setHome(home, null)
    setMode(mode, AccessMode.MASTER)
}
