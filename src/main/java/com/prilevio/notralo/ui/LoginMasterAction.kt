/*
 * Logs in with the entered master code and stores the returned protected home; the code field is
 * blanked only after the call returns.
 */
package com.prilevio.notralo.ui

import androidx.compose.runtime.MutableState
import com.prilevio.notralo.data.repository.AuthRepository
import com.prilevio.notralo.data.repository.ProtectedHome

suspend fun loginMasterAction(
    repository: AuthRepository,
    code: MutableState<String>,
    home: MutableState<ProtectedHome?>
) {
    home.value =
        repository.loginMaster(code = code.value)
    code.value = ""
}
