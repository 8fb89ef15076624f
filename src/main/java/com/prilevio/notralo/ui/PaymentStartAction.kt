/*
 * Packages startPayment as a no-argument callback for a UI event, forwarding the buyer email,
 * scope, transaction, repository and every state holder unchanged.
 */
package com.prilevio.notralo.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.prilevio.notralo.data.api.NativePaymentActionData
import com.prilevio.notralo.data.api.TransactionLookupData
import com.prilevio.notralo.data.repository.AuthRepository
import com.prilevio.notralo.security.PendingPaymentState

import kotlinx.coroutines.CoroutineScope

/**
 * Each call returns a new lambda; buyerEmail and transaction are fixed when it is made, while the
 * MutableState holders are passed as objects, so startPayment can read the form values current at
 * the moment the lambda runs and write status, errors and pending data back into them.
 */
internal fun paymentStartAction(
    buyerEmail: String,
    scope: CoroutineScope,
    error: MutableState<String?>,
    method: MutableState<String>,
    phone: MutableState<String>,
    cardNumber: MutableState<String>,
    expiryMonth: MutableState<String>,
    expiryYear: MutableState<String>,
    cvv: MutableState<String>,
    repository: AuthRepository,
    transaction: TransactionLookupData,
    busy: MutableState<Boolean>,
    status: MutableState<String?>,
    pending: MutableState<PendingPaymentState?>,
    network: MutableState<String?>,
    nativeAction: MutableState<NativePaymentActionData?>,
    checkNumber: MutableIntState,
): () -> Unit = {
    startPayment(
        buyerEmail = buyerEmail,
        scope = scope,
        error = error,
        method = method,
        phone = phone,
        cardNumber = cardNumber,
        expiryMonth = expiryMonth,
        expiryYear = expiryYear,
        cvv = cvv,
        repository = repository,
        transaction = transaction,
        busy = busy,
        status = status,
        pending = pending,
        network = network,
        nativeAction = nativeAction,
        checkNumber = checkNumber,
    )
}
