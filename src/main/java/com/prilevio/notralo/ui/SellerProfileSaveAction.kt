/*
 * Sends the edited display name, seller name and phone to the repository and replaces the held
 * profile with what it returns. Busy is raised for the duration and cleared in finally, and any
 * exception's message is shown instead of the success text.
 */
package com.prilevio.notralo.ui

import androidx.compose.runtime.MutableState
import com.prilevio.notralo.data.api.SellerProfileData
import com.prilevio.notralo.data.repository.AuthRepository

internal suspend fun saveSellerProfile(
    repository: AuthRepository,
    busy: MutableState<Boolean>,
    message: MutableState<String?>,
    displayName: MutableState<String>,
    sellerName: MutableState<String>,
    phone: MutableState<String>,
    profile: MutableState<SellerProfileData?>
) {
    busy.value = true
    message.value = null
    try {
        // Assigned only when the update returns, so on failure the previous profile and the typed
        // field values are kept.
        profile.value = repository.updateSellerProfile(
            displayName = displayName.value,
            sellerName = sellerName.value,
            phone = phone.value
        )
        message.value = "Store profile saved."
    } catch (error: Exception) {
        message.value = error.message
    } finally {
        busy.value = false
    }
}
