/*
 * Same body as refreshMasterHome: it fetches the master home and stores it, and a throwing refresh
 * skips setHome.
 */
package com.prilevio.notralo.ui

import androidx.compose.runtime.MutableState
import com.prilevio.notralo.data.repository.AuthRepository
import com.prilevio.notralo.data.repository.ProtectedHome

internal suspend fun refreshMasterHomeAfterLogout(
    repository: AuthRepository,
    home: MutableState<ProtectedHome?>,
) {
    setHome(home, repository.refreshMaster())
}
