/*
 * Submits the entered verification code and then reloads the seller profile so the form reflects
 * the server's stored phone. On success it closes the code-entry step and clears the code.
 * Failures only set message, and busy is cleared in finally either way.
 */
package com.prilevio.notralo.ui

import androidx.compose.runtime.MutableState
import com.prilevio.notralo.data.api.SellerProfileData
import com.prilevio.notralo.data.repository.AuthRepository

internal suspend fun verifySellerPhoneCode(
    repository: AuthRepository,
    busy: MutableState<Boolean>,
    message: MutableState<String?>,
    phoneVerificationCode: MutableState<String>,
    profile: MutableState<SellerProfileData?>,
    phone: MutableState<String>,
    phoneCodeRequested: MutableState<Boolean>
) {
    busy.value = true
    message.value = null
    try {
        // If this throws, the profile is not reloaded and the code step stays open.
        repository.verifySellerPhoneChange(phoneVerificationCode.value)
        // Refresh profile data to update form
        profile.value = repository.sellerProfile()
        // Uses the reloaded phone rather than the typed value, falling back to "" when the profile
        // or phone is null.
        phone.value = profile.value?.phone ?: ""
        phoneCodeRequested.value = false
        phoneVerificationCode.value = ""
        message.value = "Phone number verified and updated successfully."
    } catch (error: Exception) {
        message.value = error.message
    } finally {
        busy.value = false
    }
}
