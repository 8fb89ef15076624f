/*
 * Replaces the held home with a freshly fetched master home; if refreshMaster throws, setHome is
 * never called.
 */
package com.prilevio.notralo.ui

import androidx.compose.runtime.MutableState
import com.prilevio.notralo.data.repository.AuthRepository
import com.prilevio.notralo.data.repository.ProtectedHome

internal suspend fun refreshMasterHome(
    repository: AuthRepository,
    home: MutableState<ProtectedHome?>,
) {
    setHome(home, repository.refreshMaster())
}
