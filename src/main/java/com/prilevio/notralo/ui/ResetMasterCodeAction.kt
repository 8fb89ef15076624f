/*
 * Completes master-code recovery by sending the recovery id, verification code and new code. It
 * shows the reply, clears every recovery field and switches the screen back to master mode.
 */
package com.prilevio.notralo.ui

import androidx.compose.runtime.MutableState
import com.prilevio.notralo.data.repository.AuthRepository

suspend fun resetMasterCodeAction(
    repository: AuthRepository,
    recoveryId: MutableState<String?>,
    verificationCode: MutableState<String>,
    newMasterCode: MutableState<String>,
    confirmMasterCode: MutableState<String>,
    mode: MutableState<AccessMode>,
    message: MutableState<String?>
) {
    message.value =
        repository.resetMasterCode(
            recoveryId = recoveryId.value!!,
            verificationCode = verificationCode.value,
            newMasterCode = newMasterCode.value
        )
    recoveryId.value = null
    verificationCode.value = ""
    newMasterCode.value = ""
    confirmMasterCode.value = ""
    mode.value = AccessMode.MASTER
}
