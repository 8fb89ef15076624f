/*
 * Begins master-code recovery from the entered email and the country-qualified phone, and keeps
 * the returned recovery id for resetMasterCodeAction along with its message.
 */
package com.prilevio.notralo.ui

import androidx.compose.runtime.MutableState
import com.prilevio.notralo.data.api.CountryData
import com.prilevio.notralo.data.repository.AuthRepository

suspend fun startMasterRecoveryAction(
    repository: AuthRepository,
    country: CountryData,
    email: MutableState<String>,
    phone: MutableState<String>,
    recoveryId: MutableState<String?>,
    message: MutableState<String?>
) {
    val recovery =
        repository.startMasterRecovery(
            email = email.value,
            phone = internationalPhone(
                country,
                phone.value
            )
        )
    // Email and phone stay filled; only the recovery id and the message change.
    recoveryId.value = recovery.recoveryId
    message.value = recovery.message
}
