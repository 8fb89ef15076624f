/*
 * Same body as refreshMasterHome: it stores refreshMaster's result in home, and an exception there
 * leaves home unchanged.
 */
package com.prilevio.notralo.ui

import androidx.compose.runtime.MutableState
import com.prilevio.notralo.data.repository.AuthRepository
import com.prilevio.notralo.data.repository.ProtectedHome

internal suspend fun refreshMasterHomeFlow16(
    repository: AuthRepository,
    home: MutableState<ProtectedHome?>,
) {
    setHome(home, repository.refreshMaster())
}
