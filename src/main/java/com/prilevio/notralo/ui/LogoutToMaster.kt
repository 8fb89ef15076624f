package com.prilevio.notralo.ui

import androidx.compose.runtime.MutableState
import com.prilevio.notralo.data.repository.AuthRepository
import com.prilevio.notralo.data.repository.ProtectedHome

internal suspend fun logoutToMaster(
    repository: AuthRepository,
    home: MutableState<ProtectedHome?>,
    mode: MutableState<AccessMode>,
) {
    // Logout runs first, so if it throws, home and mode keep their current values.
    repository.logout(false)
    setHome(home, null)
    setMode(mode, AccessMode.MASTER)
}
