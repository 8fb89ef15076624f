/*
 * Asks the repository to recover transaction ids for the entered email, shows its reply as the
 * message, then clears the email.
 */
package com.prilevio.notralo.ui

import androidx.compose.runtime.MutableState
import com.prilevio.notralo.data.repository.AuthRepository

suspend fun recoverTransactionIdsAction(
    repository: AuthRepository,
    email: MutableState<String>,
    message: MutableState<String?>
) {
    message.value =
        repository.recoverTransactionIds(email = email.value)
    email.value = ""
}
