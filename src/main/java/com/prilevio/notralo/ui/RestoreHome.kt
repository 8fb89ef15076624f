/*
 * Stores the result of the repository's restore call as the current home; if restore throws,
 * setHome is skipped.
 */
package com.prilevio.notralo.ui

import androidx.compose.runtime.MutableState
import com.prilevio.notralo.data.repository.AuthRepository
import com.prilevio.notralo.data.repository.ProtectedHome

internal suspend fun restoreHome(
    repository: AuthRepository,
    home: MutableState<ProtectedHome?>,
) {
    setHome(home, repository.restore())
}
