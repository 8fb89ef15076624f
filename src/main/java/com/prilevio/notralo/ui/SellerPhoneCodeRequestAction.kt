/*
 * Asks the repository to start a seller phone change for the entered number and updates shared
 * Compose state so the screen moves to the code-entry step. Busy is raised before the call and
 * cleared in finally on both success and failure.
 */
package com.prilevio.notralo.ui

import androidx.compose.runtime.MutableState
import com.prilevio.notralo.data.repository.AuthRepository

internal suspend fun requestSellerPhoneCode(
    repository: AuthRepository,
    busy: MutableState<Boolean>,
    message: MutableState<String?>,
    phone: MutableState<String>,
    phoneCodeRequested: MutableState<Boolean>,
    phoneVerificationCode: MutableState<String>
) {
    busy.value = true
    message.value = null
    try {
        repository.requestSellerPhoneChange(phone.value)
        phoneCodeRequested.value = true
        // Clears any earlier entry so the new code starts from an empty field.
        phoneVerificationCode.value = ""
        message.value = "A 6-digit verification code has been sent to your registered email."
    } catch (error: Exception) {
        // Throwable.message is nullable, so an exception without text leaves message null.
        message.value = error.message
    } finally {
        busy.value = false
    }
}
