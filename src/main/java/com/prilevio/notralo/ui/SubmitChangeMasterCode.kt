/*
 * Submits a master-code change, then resets the dialog and code fields and sends the UI to master
 * mode with the repository's result text.
 */
package com.prilevio.notralo.ui

import androidx.compose.runtime.MutableState
import com.prilevio.notralo.data.repository.AuthRepository
import com.prilevio.notralo.data.repository.ProtectedHome

internal suspend fun submitChangeMasterCode(
    repository: AuthRepository,
    currentMasterCode: MutableState<String>,
    newMasterCode: MutableState<String>,
    confirmMasterCode: MutableState<String>,
    home: MutableState<ProtectedHome?>,
    showChangeMasterCode: MutableState<Boolean>,
    mode: MutableState<AccessMode>,
    message: MutableState<String?>
) {
    // Runs first, so if it throws, none of the state below is touched.
    val result: String = repository.changeMasterCode(currentMasterCode.value, newMasterCode.value)
    // Dropping the home together with the MASTER mode set below leaves the protected view.
    home.value = null
    showChangeMasterCode.value = false
    currentMasterCode.value = ""
    newMasterCode.value = ""
    // The confirm field is only cleared here and is not passed to the repository.
    confirmMasterCode.value = ""
    mode.value = AccessMode.MASTER
    // The returned string is shown as the message unchanged.
    message.value = result
}
