/*
 * Reloads the master home from the repository and replaces the shown home with it.
 */
package com.prilevio.notralo.ui

import androidx.compose.runtime.MutableState
import com.prilevio.notralo.data.repository.AuthRepository
import com.prilevio.notralo.data.repository.ProtectedHome

private suspend fun refreshHome(
    repository: AuthRepository,
    home: MutableState<ProtectedHome?>
) {
    // A thrown error leaves the old home in place.
    home.value = repository.refreshMaster()
}
