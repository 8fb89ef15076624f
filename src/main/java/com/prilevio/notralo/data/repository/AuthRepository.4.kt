package com.prilevio.notralo.data.repository

import android.content.Context
import com.prilevio.notralo.data.api.ApiClient
import com.prilevio.notralo.data.api.MasterAccountData
import com.prilevio.notralo.data.api.NotraloApi
import com.prilevio.notralo.data.api.PaymentFundRequest
import com.prilevio.notralo.data.api.ShopCheckoutRequest
import com.prilevio.notralo.data.api.TransactionCreateRequest
import com.prilevio.notralo.security.PendingPaymentState
import com.prilevio.notralo.security.SecureTokenStore
import java.util.UUID
import okhttp3.RequestBody.Companion.toRequestBody

class AuthRepository(context: Context) {
    private val store = SecureTokenStore(context.applicationContext)
    private val publicApi: NotraloApi = ApiClient.api()
    /**
     * Reads the token on each request, so a token refreshed in the store is picked up without
     * rebuilding the client.
     */
    private val protectedApi: NotraloApi = ApiClient.api {
        store.getAccessToken()
    }

    suspend fun supportTicket(id: String) = requireApiData(protectedApi.supportTicket(id))

    suspend fun replySupportTicket(
        id: String,
        message: String,
        images: List<okhttp3.MultipartBody.Part> = emptyList(),
    ) = requireApiData(
        protectedApi.replySupportTicket(
            id = id.toRequestBody(),
            message = message.trim().toRequestBody(),
            images = images,
        ),
    )

    fun clearLocalData() {
        store.clear()
    }

    suspend fun previewTransaction(request: TransactionCreateRequest) =
        requireApiData(protectedApi.masterPreviewTransaction(request))

    suspend fun masterAccountProfile(): MasterAccountData = requireData(protectedApi.masterDashboard()).masterAccount

    suspend fun createTransaction(
        idempotencyKey: String,
        request: TransactionCreateRequest,
    ) = requireApiData(protectedApi.createTransaction(idempotencyKey, request))

    suspend fun shopCheckout(
        idempotencyKey: String,
        request: ShopCheckoutRequest,
    ) = requireApiData(protectedApi.shopCheckout(idempotencyKey, request))

    fun pendingPayment(transactionId: String): PendingPaymentState? = store.pendingPayment(transactionId)

    /**
     * Uses the public client, so no access token is sent.
     */
    suspend fun paymentModuleStatus() = requireData(publicApi.paymentModuleStatus())

    suspend fun initializePayment(
        transactionId: String,
        paymentMethod: String,
    ): PendingPaymentState {
        // Reuse the stored attempt (and its idempotency key) only when the method is unchanged
        val existing = store.pendingPayment(transactionId)
        // A changed method discards the stored attempt and its idempotency key.
        val draft = if (existing != null && existing.paymentMethod == paymentMethod) {
            existing
        } else {
            PendingPaymentState(
                transactionId = transactionId,
                idempotencyKey = "android-pay-${UUID.randomUUID()}",
                buyerEmail = "",
                paymentMethod = paymentMethod,
            )
        }
        // Saved before the network call so that a crash or retry reuses the same idempotency key
        // instead of starting a second attempt.
        store.savePendingPayment(draft)
        // An attempt that already has both a reference and a native session is returned as is,
        // with no new server call.
        if (
            !draft.reference.isNullOrBlank() &&
            !draft.nativeSession.isNullOrBlank()
        ) return draft

        val initialized = requireApiData(
            protectedApi.initializePayment(
                idempotencyKey = draft.idempotencyKey,
                paymentMethod = paymentMethod,
                request = PaymentFundRequest(transactionId, paymentMethod),
            ),
        )
        // Each server mismatch clears the stored attempt, so the next call builds a fresh draft
        // with a new idempotency key.
        if (initialized.paymentMethod != paymentMethod) {
            store.clearPendingPayment()
            error("The server did not confirm the selected payment method. Please try again.")
        }
        // Any method other than "mobile_money" is expected to come back from Flutterwave with the
        // "card" option.
        val expectedOption = if (paymentMethod == "mobile_money") "mobilemoney" else "card"
        if (initialized.gateway == "flutterwave" && initialized.paymentOptions != expectedOption) {
            store.clearPendingPayment()
            error("Flutterwave was not initialized for the selected payment method. Please try again.")
        }
        if (initialized.gateway == "flutterwave" && initialized.nativeSession.isNullOrBlank()) {
            store.clearPendingPayment()
            // Reaching here means the server returned no native session for a Flutterwave gateway,
            // so the attempt is dropped rather than stored half-complete.
            error("The server does not support native Flutterwave checkout yet. Update the Notralo API first.")
        }
        val updated = draft.copy(
            buyerEmail = initialized.buyerEmail ?: "",
            reference = initialized.reference,
            gateway = initialized.gateway,
            authorizationUrl = initialized.authorizationUrl,
            nativeSession = initialized.nativeSession,
            recommendedPollSeconds = initialized.recommendedPollSeconds.coerceIn(3, 60),
        )
        store.savePendingPayment(updated)
        return updated
    }

}
