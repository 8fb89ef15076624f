/*
 * Sends the entered transaction id, role and email to recover a transaction, and shows the
 * repository's reply as the message.
 */
package com.prilevio.notralo.ui

import androidx.compose.runtime.MutableState
import com.prilevio.notralo.data.repository.AuthRepository

suspend fun recoverTransactionAction(
    repository: AuthRepository,
    transactionId: MutableState<String>,
    role: MutableState<String>,
    email: MutableState<String>,
    message: MutableState<String?>
) {
    message.value =
        repository.recoverTransaction(
            transactionId = transactionId.value,
            role = role.value,
            email = email.value
        )
    // These resets run only after the repository call returns, so if it throws, the inputs keep
    // their values.
    transactionId.value = ""
    email.value = ""
    // The role goes back to "buyer" rather than to blank.
    role.value = "buyer"
}
