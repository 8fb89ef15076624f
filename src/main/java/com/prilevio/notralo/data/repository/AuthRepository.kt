/*
 * Wraps two API clients and one token store into the app's sign-in, session, transaction, payment,
 * wallet, support and seller calls, and turns each server reply into a plain value or an
 * IllegalStateException. Calls that need no session go through publicApi and the rest use
 * protectedApi. The sign-in calls save the returned tokens, tagged "master" or "transaction",
 * before any protected call is made. Most results pass through requireData for envelope bodies or
 * requireApiData for raw Retrofit responses, and both add the server's request ID to the error
 * text when one is given. Payment calls keep a pending payment record in the store from initialize
 * through start, resume, authorize and verify, so its idempotency key, reference and charge
 * survive between steps. Master sessions also keep an active transaction id in the store, which
 * openMasterTransaction sets and refreshTransaction reads.
 */
package com.prilevio.notralo.data.repository

import android.os.Build
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.prilevio.notralo.data.api.ApiEnvelope
import com.prilevio.notralo.data.api.BankData
import com.prilevio.notralo.data.api.BatchQuoteData
import com.prilevio.notralo.data.api.BatchQuoteRequest
import com.prilevio.notralo.data.api.BatchWithdrawalData
import com.prilevio.notralo.data.api.BatchWithdrawalRequest
import com.prilevio.notralo.data.api.ConfigData
import com.prilevio.notralo.data.api.CountryData
import com.prilevio.notralo.data.api.DisputeActionRequest
import com.prilevio.notralo.data.api.EvidenceUploadData
import com.prilevio.notralo.data.api.LegalDocumentData
import com.prilevio.notralo.data.api.LifecycleActionRequest
import com.prilevio.notralo.data.api.MasterAccountData
import com.prilevio.notralo.data.api.MasterChangeCodeRequest
import com.prilevio.notralo.data.api.MasterLoginRequest
import com.prilevio.notralo.data.api.MasterRecoveryResetRequest
import com.prilevio.notralo.data.api.MasterRecoveryStartData
import com.prilevio.notralo.data.api.MasterRecoveryStartRequest
import com.prilevio.notralo.data.api.MasterRegisterRequest
import com.prilevio.notralo.data.api.MilestoneLifecycleActionRequest
import com.prilevio.notralo.data.api.NativePaymentActionData
import com.prilevio.notralo.data.api.NativePaymentAuthorizeRequest
import com.prilevio.notralo.data.api.NativePaymentResumeRequest
import com.prilevio.notralo.data.api.NativePaymentStartRequest
import com.prilevio.notralo.data.api.NotificationListRequest
import com.prilevio.notralo.data.api.NotificationPageData
import com.prilevio.notralo.data.api.NotificationReadData
import com.prilevio.notralo.data.api.NotificationReadRequest
import com.prilevio.notralo.data.api.NotificationStatusData
import com.prilevio.notralo.data.api.NotraloApi
import com.prilevio.notralo.data.api.PaymentFundRequest
import com.prilevio.notralo.data.api.PrivacyRequestCreate
import com.prilevio.notralo.data.api.PrivacyRequestCreated
import com.prilevio.notralo.data.api.PrivacyRequestsData
import com.prilevio.notralo.data.api.ProductActionRequest
import com.prilevio.notralo.data.api.ProductCategoriesData
import com.prilevio.notralo.data.api.ProductMilestoneData
import com.prilevio.notralo.data.api.RefundWithdrawalRequest
import com.prilevio.notralo.data.api.SellerCreateData
import com.prilevio.notralo.data.api.SellerCreateRequest
import com.prilevio.notralo.data.api.SellerOrdersRequest
import com.prilevio.notralo.data.api.SellerProductsData
import com.prilevio.notralo.data.api.SellerProfileData
import com.prilevio.notralo.data.api.SellerProfileRequest
import com.prilevio.notralo.data.api.SellerRecentOrderData
import com.prilevio.notralo.data.api.SessionData
import com.prilevio.notralo.data.api.ShopCheckoutRequest
import com.prilevio.notralo.data.api.SingleWithdrawalData
import com.prilevio.notralo.data.api.SupportDiagnosticsData
import com.prilevio.notralo.data.api.SupportTicketCreated
import com.prilevio.notralo.data.api.SupportTicketListData
import com.prilevio.notralo.data.api.TransactionCreateRequest
import com.prilevio.notralo.data.api.TransactionIdsRecoveryRequest
import com.prilevio.notralo.data.api.TransactionLoginRequest
import com.prilevio.notralo.data.api.TransactionRecoveryRequest
import com.prilevio.notralo.data.api.WalletLedgerPageData
import com.prilevio.notralo.data.api.WalletPageRequest
import com.prilevio.notralo.data.api.WalletSummaryData
import com.prilevio.notralo.data.api.WalletWithdrawalData
import com.prilevio.notralo.data.api.WalletWithdrawalHistoryPageData
import com.prilevio.notralo.data.api.WalletWithdrawalRequest
import com.prilevio.notralo.data.api.WithdrawalPinData
import com.prilevio.notralo.data.api.WithdrawalPinRequest
import com.prilevio.notralo.data.api.WorkflowRequest
import com.prilevio.notralo.security.PendingPaymentState
import com.prilevio.notralo.security.SecureTokenStore
import java.util.UUID
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody
import retrofit2.HttpException
import retrofit2.Response

/**
 * Holds no state of its own beyond the three constructor values, so every session fact lives in
 * the store and outlasts this object.
 */
class AuthRepository(
    private val publicApi: NotraloApi,
    private val protectedApi: NotraloApi,
    // Single shared token store for both the receiver session and the Master Code session.
    private val store: SecureTokenStore,
) {
    /**
     * Unwraps the public legal status envelope and keeps only its list of required documents.
     */
    suspend fun legalDocuments(): List<LegalDocumentData> =
        requireData(publicApi.legalStatus()).requiredDocuments

    /**
     * Public call that needs no session; a non-ok envelope or null data throws from requireData.
     */
    suspend fun countries(): List<CountryData> =
        requireData(publicApi.countries())

    /**
     * Signs up a Master account and signs in with it in the same step.
     */
    suspend fun registerMaster(
        displayName: String,
        email: String,
        phone: String,
        masterCode: String,
    ): ProtectedHome.Master {
        // Only HttpException is turned into a friendly message here; an ok-false envelope still
        // throws the server's own text from requireData.
        val tokens = try {
            requireData(
                publicApi.masterRegister(
                    MasterRegisterRequest(
                        displayName.trim(),
                        email.trim().lowercase(),
                        phone.trim(),
                        masterCode.trim(),
                        deviceName(),
                    ),
                ),
            )
        } catch (error: HttpException) {
            throw masterAccessError(error)
        }
        // The tokens are stored before masterHome runs, so the dashboard calls that follow happen
        // only once the new session is saved.
        store.saveSession(tokens, "master")
        return masterHome()
    }

    /**
     * Signs in with an existing Master Code and then loads the same home that registration
     * returns.
     */
    suspend fun loginMaster(code: String): ProtectedHome.Master {
        val tokens = try {
            requireData(
                publicApi.masterLogin(MasterLoginRequest(code.trim(), deviceName())),
            )
        } catch (error: HttpException) {
            throw masterAccessError(error)
        }
        store.saveSession(tokens, "master")
        return masterHome()
    }

    // Seller codes are accepted by the master login endpoint.
    suspend fun loginSeller(code: String): ProtectedHome.Master =
        loginMaster(code)

    /**
     * Sends the request object exactly as given; it is not trimmed or checked here.
     */
    suspend fun createSeller(request: SellerCreateRequest): SellerCreateData =
        requireData(protectedApi.createSeller(request))

    /**
     * Signs in to a single transaction with its access code and returns that transaction as the
     * home screen.
     */
    suspend fun loginTransaction(code: String): ProtectedHome {
        val request = TransactionLoginRequest(code.trim(), deviceName())
        val tokens = try {
            requireData(publicApi.transactionLogin(request))
        } catch (error: HttpException) {
            // The seller flag is passed as false; accessCodeError maps the HTTP status and error
            // code to a message for the user.
            throw accessCodeError(error, seller = false)
        }
        store.saveSession(tokens, "transaction")
        // The lookup runs only after the tokens are saved, and any error it raises propagates as
        // it is, without being mapped to a friendly message.
        return ProtectedHome.Transaction(requireData(protectedApi.transactionLookup()))
    }

    /**
     * Rebuilds the home screen from a stored session at start-up, and returns null when there is
     * nothing to restore.
     */
    suspend fun restore(): ProtectedHome? {
        // With no stored session no network call is made at all.
        if (!store.hasSession()) return null
        return try {
            val session = requireData(protectedApi.session())
            // The server's view of the session overwrites the locally stored session type and,
            // when present, the master account id.
            store.put("session_type", session.sessionType)
            session.masterAccountId?.let { store.put("master_account_id", it) }
            when (session.sessionType) {
                "transaction" -> {
                    // For transaction sessions the active transaction id is refreshed from the
                    // server before the lookup.
                    session.transactionId?.let { store.setActiveTransactionId(it) }
                    ProtectedHome.Transaction(requireData(protectedApi.transactionLookup()))
                }
                "master" -> masterHome()
                else -> {
                    // An unknown session type clears every stored value, so the next start-up also
                    // returns null straight away.
                    store.clear()
                    null
                }
            }
        } catch (error: Exception) {
            // A failure is rethrown while a session is still stored and becomes null once none is
            // stored.
            if (store.hasSession()) throw error
            null
        }
    }

    /**
     * When all is true, logoutAll is called instead of logout; either way the outcome is dropped.
     */
    suspend fun logout(all: Boolean = false) {
        // Server-side logout failures are ignored; the local session is always cleared.
        runCatching { if (all) protectedApi.logoutAll() else protectedApi.logout() }
        store.clear()
    }

    /**
     * Public call; email is lowercased and trimmed and phone is trimmed, the same as in
     * registration, so both forms line up.
     */
    suspend fun startMasterRecovery(email: String, phone: String): MasterRecoveryStartData =
        requireData(
            publicApi.startMasterRecovery(
                MasterRecoveryStartRequest(
                    email = email.trim().lowercase(),
                    phone = phone.trim(),
                ),
            ),
        )

    /**
     * Reads the raw envelope rather than calling requireData, because only the ok flag and the
     * error text are used.
     */
    suspend fun resetMasterCode(recoveryId: String, verificationCode: String, newMasterCode: String): String {
        val response = publicApi.resetMasterCode(
            MasterRecoveryResetRequest(
                recoveryId = recoveryId,
                verificationCode = verificationCode.trim(),
                newMasterCode = newMasterCode.trim(),
            ),
        )
        // The fallback message is used only when the server gives no error text.
        if (!response.ok) throw IllegalStateException(response.error ?: "Master Code could not be reset.")
        // After a successful reset any stored session is cleared, so the user must sign in again
        // with the new code.
        store.clear()
        return "Master Code changed. Sign in with your new Master Code."
    }

    /**
     * Changes the code while signed in; an ok-false reply throws and leaves the session as it is.
     */
    suspend fun changeMasterCode(currentCode: String, newCode: String): String {
        val response = protectedApi.changeMasterCode(
            MasterChangeCodeRequest(
                currentMasterCode = currentCode.trim(),
                newMasterCode = newCode.trim(),
            ),
        )
        if (!response.ok) throw IllegalStateException(response.error ?: "Master Code could not be changed.")
        // On success the local session is cleared, which ends the current sign-in.
        store.clear()
        return "Master Code changed. Sign in again with your new Master Code."
    }

    /**
     * Returns only the server's message text; role is sent as given, and email is trimmed but not
     * lowercased, unlike in the master recovery calls.
     */
    suspend fun recoverTransaction(transactionId: String, role: String, email: String): String =
        requireData(
            publicApi.recoverTransaction(
                TransactionRecoveryRequest(
                    transactionId = transactionId.trim(),
                    role = role,
                    email = email.trim(),
                ),
            ),
        ).message

    /**
     * Seller recovery reuses master recovery and returns only its message, dropping the other
     * fields of the start data.
     */
    suspend fun recoverSeller(email: String, phone: String): String =
        startMasterRecovery(email, phone).message

    /**
     * Only the trimmed email is sent; the reply is reduced to its message.
     */
    suspend fun recoverTransactionIds(email: String): String =
        requireData(publicApi.recoverTransactionIds(TransactionIdsRecoveryRequest(email.trim()))).message

    // Suspending calls for the public config and for reading and changing notifications, privacy requests,
    // the current session, support diagnostics and support tickets.
    // Results are unwrapped with requireData (envelopes) and requireApiData (raw Retrofit responses).

    /**
     * Only this call of the group uses publicApi; the others go through protectedApi.
     */
    suspend fun publicConfig(): ConfigData = requireData(publicApi.config())

    /**
     * Protected call; the status shape is whatever NotificationStatusData holds.
     */
    suspend fun notificationStatus(): NotificationStatusData = requireData(protectedApi.notificationStatus())

    /**
     * Limit is clamped to 1..100 and offset to at least 0, so limit 500 with offset -5 is sent as
     * 100 and 0.
     */
    suspend fun notifications(limit: Int = 30, offset: Int = 0, unreadOnly: Boolean = false): NotificationPageData = requireData(
        protectedApi.notifications(NotificationListRequest(limit = limit.coerceIn(1, 100), offset = offset.coerceAtLeast(0), unreadOnly = unreadOnly)),
    )

    /**
     * Duplicates are removed before the cap, so 150 ids with 30 repeats become 120 distinct ids
     * and only the first 100 are sent; an empty list is sent as an empty list.
     */
    suspend fun markNotificationsRead(ids: List<String>): NotificationReadData = requireData(
        protectedApi.readNotifications(NotificationReadRequest(notificationIds = ids.distinct().take(100))),
    )

    /**
     * Sends all = true with no ids, leaving the server to mark everything.
     */
    suspend fun markAllNotificationsRead(): NotificationReadData = requireData(
        protectedApi.readNotifications(NotificationReadRequest(all = true)),
    )

    /**
     * Lists the privacy requests of the signed-in session.
     */
    suspend fun privacyRequests(): PrivacyRequestsData = requireData(protectedApi.privacyRequests())

    /**
     * Details are trimmed, and blank or all-space text is sent as null rather than as an empty
     * string.
     */
    suspend fun submitPrivacyRequest(type: String, details: String?): PrivacyRequestCreated = requireData(
        protectedApi.privacyRequest(
            PrivacyRequestCreate(
                requestType = type,
                details = details?.trim()?.takeIf { it.isNotEmpty() },
            ),
        ),
    )

    /**
     * Same endpoint that restore uses, but the store is not updated from the result.
     */
    suspend fun currentSession(): SessionData = requireData(protectedApi.session())

    /**
     * Unwrapped with requireData, so an ok-false reply throws its error text.
     */
    suspend fun supportDiagnostics(): SupportDiagnosticsData = requireData(protectedApi.supportDiagnostics())

    /**
     * Uses requireApiData, so a non-2xx status becomes an error message that names the HTTP code
     * when the body cannot be parsed.
     */
    suspend fun supportTickets(): SupportTicketListData = requireApiData(protectedApi.supportTickets())

    /**
     * Subject and message are trimmed and sent as form parts with no media type set; images are
     * passed through unchanged and default to none.
     */
    suspend fun createSupportTicket(
        subject: String,
        message: String,
        images: List<MultipartBody.Part> = emptyList(),
    ): SupportTicketCreated = requireApiData(
        protectedApi.createSupportTicket(
            subject = subject.trim().toRequestBody(),
            message = message.trim().toRequestBody(),
            images = images,
        ),
    )

    /**
     * The return type is taken from the API declaration.
     */
    suspend fun supportTicket(id: String) = requireApiData(protectedApi.supportTicket(id))

    /**
     * The ticket id is sent untrimmed as a form part, and only the message is trimmed.
     */
    suspend fun replySupportTicket(
        id: String,
        message: String,
        images: List<MultipartBody.Part> = emptyList(),
    ) = requireApiData(
        protectedApi.replySupportTicket(
            ticketId = id.toRequestBody(),
            message = message.trim().toRequestBody(),
            images = images,
        ),
    )

    /**
     * Clears every stored value without telling the server, unlike logout, which first tries a
     * server logout.
     */
    fun clearLocalData() {
        store.clear()
    }

    /**
     * The preview result goes through requireApiData and is returned as its API type.
     */
    suspend fun previewTransaction(request: TransactionCreateRequest) =
        requireApiData(protectedApi.masterPreviewTransaction(request))

    /**
     * Loads the whole master dashboard and keeps only its account part.
     */
    suspend fun masterAccountProfile(): MasterAccountData = requireData(protectedApi.masterDashboard()).masterAccount

    /**
     * The caller supplies the idempotency key, so retrying with the same key lets the server treat
     * it as one request.
     */
    suspend fun createTransaction(
        idempotencyKey: String,
        request: TransactionCreateRequest,
    ) = requireApiData(protectedApi.createTransaction(idempotencyKey, request))

    /**
     * Same pattern as createTransaction: the caller owns the idempotency key.
     */
    suspend fun shopCheckout(
        idempotencyKey: String,
        request: ShopCheckoutRequest,
    ) = requireApiData(protectedApi.shopCheckout(idempotencyKey, request))

    /**
     * Reads the stored pending payment for this transaction, or null when none is stored.
     */
    fun pendingPayment(transactionId: String): PendingPaymentState? = store.pendingPayment(transactionId)

    /**
     * Goes through publicApi, so it can be asked without a session.
     */
    suspend fun paymentModuleStatus() = requireData(publicApi.paymentModuleStatus())

    suspend fun initializePayment(
        transactionId: String,
        paymentMethod: String,
    ): PendingPaymentState {
        // Reuse the stored attempt (and its idempotency key) only when the method is unchanged
        val existing = store.pendingPayment(transactionId)
        // Switching method throws away the stored attempt and mints a fresh key, for example
        // "android-pay-" followed by a random UUID.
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
        // The draft is saved before the network call, so an exception from requireApiData leaves
        // it stored and a retry with the same method sends the same idempotency key.
        store.savePendingPayment(draft)
        // A draft that already has both a reference and a native session is returned without
        // calling the server again.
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
        // Each failed check below clears the stored attempt before throwing, so the next call
        // starts with a new key.
        if (initialized.paymentMethod != paymentMethod) {
            store.clearPendingPayment()
            error("The server did not confirm the selected payment method. Please try again.")
        }
        // Maps "mobile_money" to "mobilemoney"; any other method expects "card".
        val expectedOption = if (paymentMethod == "mobile_money") "mobilemoney" else "card"
        // The option check and the native session check apply only when the gateway is
        // "flutterwave".
        if (initialized.gateway == "flutterwave" && initialized.paymentOptions != expectedOption) {
            store.clearPendingPayment()
            error("Flutterwave was not initialized for the selected payment method. Please try again.")
        }
        if (initialized.gateway == "flutterwave" && initialized.nativeSession.isNullOrBlank()) {
            store.clearPendingPayment()
            error("The server does not support native Flutterwave checkout yet. Update the Notralo API first.")
        }
        // The poll interval is clamped to 3..60 seconds, so 1 becomes 3 and 120 becomes 60; a
        // missing buyer email becomes "".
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

    /**
     * Fetches the mobile money networks offered for payment, as a protected call.
     */
    suspend fun momoNetworks() = requireData(protectedApi.flutterwaveMomoNetworks())

    /**
      * Starts a native Flutterwave charge for the payment session held in [state],
      * using the mobile money [network] and [phone] or the card details given, and
      * records the returned charge in the pending payment.
      */
    suspend fun startNativePayment(
        state: PendingPaymentState,
        network: String? = null,
        phone: String? = null,
        cardNumber: String? = null,
        expiryMonth: String? = null,
        expiryYear: String? = null,
        cvv: String? = null,
    ): NativePaymentActionData {
        // A state without a native session fails before any request is sent.
        val sessionId = state.nativeSession
            ?: error("Native payment session is missing. Start the payment again.")
        val action = requireApiData(
            protectedApi.startNativeFlutterwavePayment(
                NativePaymentStartRequest(
                    nativeSession = sessionId,
                    mobileMoneyNetwork = network,
                    phoneNumber = phone,
                    cardNumber = cardNumber,
                    expiryMonth = expiryMonth,
                    expiryYear = expiryYear,
                    cvv = cvv,
                ),
            ),
        )
        // Remember the new charge so the payment can be resumed later.
        store.savePendingPayment(
            state.copy(chargeId = action.chargeId, actionType = action.actionType),
        )
        // The saved record is built from the state passed in, so the caller should pass the latest
        // stored state or later fields are overwritten.
        return action
    }

    /** Resumes the charge already recorded in [state] and records the updated charge. */
    suspend fun resumeNativePayment(state: PendingPaymentState): NativePaymentActionData {
        // Both a native session and a charge id must already be in the state, or it throws with no
        // request sent.
        val sessionId = state.nativeSession ?: error("Native payment session is missing. Start the payment again.")
        val chargeId = state.chargeId ?: error("Payment charge is not available yet.")
        // Sends only the session and charge ids, with no new card or phone details.
        val action = requireApiData(protectedApi.resumeNativeFlutterwavePayment(NativePaymentResumeRequest(nativeSession = sessionId, chargeId = chargeId)))
        // If the server returns no charge id, the previous one is kept.
        store.savePendingPayment(state.copy(chargeId = action.chargeId ?: chargeId, actionType = action.actionType))
        return action
    }

    /** Continues a paused charge with an additional authorization method or billing address. */
    suspend fun authorizeNativePayment(
        state: PendingPaymentState,
        chargeId: String,
        authorizationType: String,
        pin: String? = null,
        otp: String? = null,
        line1: String? = null,
        line2: String? = null,
        city: String? = null,
        region: String? = null,
        postalCode: String? = null,
        country: String? = null,
    ): NativePaymentActionData {
        // The charge id comes from the argument, not from the state; the state is used only for
        // its native session.
        val sessionId = state.nativeSession ?: error("Native payment session is missing. Start the payment again.")
        val action = requireApiData(
            protectedApi.authorizeNativeFlutterwavePayment(
                NativePaymentAuthorizeRequest(sessionId, chargeId, authorizationType, pin, otp, line1, line2, city, region, postalCode, country),
            ),
        )
        // Like resume, keeps the given charge id when the reply has none, and stores the new
        // action type.
        store.savePendingPayment(state.copy(chargeId = action.chargeId ?: chargeId, actionType = action.actionType))
        return action
    }

    /**
     * Polls the payment status by reference and tells the caller either the result or how long to
     * wait.
     */
    suspend fun verifyPayment(reference: String): PaymentPollResult {
        val response = protectedApi.verifyPayment(reference)
        if (response.isSuccessful) {
            val verification = response.body()?.let { requireData(it) }
                ?: error("The server returned an empty payment response.")
            // The pending record is cleared once the payment is funded or the server says to stop
            // polling, so a later initialize starts fresh.
            if (verification.funded || !verification.pollAgain) {
                store.clearPendingPayment()
            }
            return PaymentPollResult.Status(verification)
        }

        // Error bodies that are not a JSON object leave json null, and the message falls back to
        // the HTTP code.
        val raw = response.errorBody()?.string().orEmpty()
        val json = runCatching { JsonParser.parseString(raw).asJsonObject }.getOrNull()
        val message = json?.get("error")?.asString ?: "Payment verification returned HTTP ${response.code()}."
        if (response.code() == 429) {
            // The wait comes from the Retry-After header when it is a whole number, then from
            // details.retry_after_seconds, then 10. It is clamped to 1..600, so "900" becomes 600
            // and "0" becomes 1.
            val retry = response.headers()["Retry-After"]?.toIntOrNull()
                ?: json?.getAsJsonObject("details")?.get("retry_after_seconds")?.asInt
                ?: 10
            return PaymentPollResult.RetryLater(retry.coerceIn(1, 600), message)
        }

        val requestId = json?.get("request_id")?.asString
        // Any other error status throws, with the request ID appended when the body gives one.
        throw IllegalStateException(if (requestId.isNullOrBlank()) message else "$message (Request ID: $requestId)")
    }

    /**
     * Removes the stored pending payment with no server call.
     */
    fun clearPendingPayment() = store.clearPendingPayment()

    /** True if a session is stored. */
    fun hasSession(): Boolean = store.hasSession()

    /** True if the stored session is the Master Code session. */
    fun hasMasterSession(): Boolean = store.isMasterSession()

    /** Type of the stored session. */
    fun sessionType(): String? = store.sessionType()

    /**
      * Opens a single past transaction by id with the Master Code session. The id is
      * recorded as the active transaction and sent in the request body.
      */
    suspend fun openMasterTransaction(transactionId: String): ProtectedHome.Transaction {
        // Throws IllegalStateException when the stored session is not a master session.
        check(store.isMasterSession()) { "Sign in with your Master Code first." }
        // The id is stored before the lookup, so it stays active even if the lookup fails.
        store.setActiveTransactionId(transactionId)
        val response = requireData(
            protectedApi.transactionLookup(mapOf("transaction_id" to transactionId)),
        )
        return ProtectedHome.Transaction(response)
    }

    /**
     * Reloads the current transaction; transactionAction and milestoneAction both end here.
     */
    suspend fun refreshTransaction(): ProtectedHome.Transaction {
        // Master sessions must name the transaction they are looking at.
        val body = if (store.sessionType() == "master") {
            val contextId = store.activeTransactionId() ?: error("Choose a transaction from the Master Dashboard first.")
            mapOf("transaction_id" to contextId)
        } else {
            // Transaction sessions send an empty body, and the server picks the transaction from
            // the session.
            emptyMap()
        }
        return ProtectedHome.Transaction(requireData(protectedApi.transactionLookup(body)))
    }

    /**
     * Sends a lifecycle action and then returns a fresh lookup rather than the action's own reply.
     */
    suspend fun transactionAction(
        transactionId: String,
        action: String,
        extensionDays: Int? = null,
        reason: String? = null,
        category: String? = null,
        requestedOutcome: String? = null,
    ): ProtectedHome.Transaction {
        requireData(protectedApi.transactionAction(
            LifecycleActionRequest(
                transactionId,
                action,
                extensionDays,
                reason,
                category,
                requestedOutcome,
            ),
        ))
        // For master sessions the refresh uses the stored active transaction id, not the
        // transactionId argument.
        return refreshTransaction()
    }

    /**
     * Same flow as transactionAction but aimed at one milestone of the transaction.
     */
    suspend fun milestoneAction(
        transactionId: String,
        milestoneId: String,
        action: String,
        extensionDays: Int? = null,
        reason: String? = null,
        category: String? = null,
        requestedOutcome: String? = null,
    ): ProtectedHome.Transaction {
        requireData(protectedApi.milestoneAction(
            MilestoneLifecycleActionRequest(
                transactionId,
                milestoneId,
                action,
                extensionDays,
                reason,
                category,
                requestedOutcome,
            ),
        ))
        // The action reply is discarded and the transaction is loaded again.
        return refreshTransaction()
    }

    /**
     * Rebuilds the master home from the dashboard, plus referrals when a shop exists.
     */
    suspend fun refreshMaster() = masterHome()

    /**
     * Seller refresh is the same as master refresh, as seller codes sign in to the master session.
     */
    suspend fun refreshSeller() = masterHome()

    // Collects every page of seller orders until the server reports no more.
    suspend fun allSellerOrders(): List<SellerRecentOrderData> = buildList {
        // Pages are numbered from 1, and each page costs one request.
        var page = 1
        do {
            // A failure on any page throws and discards the orders collected so far.
            val response = requireData(protectedApi.sellerOrders(SellerOrdersRequest(page = page)))
            addAll(response.orders)
            page += 1
        } while (response.hasMore)
    }

    /**
     * Any result data is dropped; only success or failure is reported.
     */
    suspend fun workflowAction(request: WorkflowRequest) {
        requireApiData(protectedApi.workflowAction(request))
    }

    /**
     * Sends the request as given and returns the single withdrawal record.
     */
    suspend fun refundWithdraw(request: RefundWithdrawalRequest): SingleWithdrawalData =
        requireApiData(protectedApi.refundWithdraw(request))

    /**
     * The two ids are sent as text/plain form parts alongside the file part.
     */
    suspend fun uploadEvidence(transactionId: String, disputeId: String, part: MultipartBody.Part): EvidenceUploadData =
        requireApiData(protectedApi.uploadEvidence(
            transactionId.toRequestBody("text/plain".toMediaType()),
            disputeId.toRequestBody("text/plain".toMediaType()),
            part,
        ))

    // Of the wallet, evidence and PIN calls below, banks() is the only call made through publicApi,
    // and every other one goes through protectedApi.

    suspend fun downloadEvidence(id: String): ResponseBody {
        // Reads a raw Response instead of an envelope, since the body is the file itself.
        val response = protectedApi.downloadEvidence(id)
        if (!response.isSuccessful) throw IllegalStateException("Unable to download this private evidence (HTTP ${response.code()}).")
        // The caller owns the returned ResponseBody and must close it, as OkHttp requires.
        return response.body() ?: throw IllegalStateException("The evidence download was empty.")
    }

    /**
     * The evidence id is sent as a one-entry map under "evidence_id".
     */
    suspend fun deleteEvidence(id: String) {
        requireApiData(protectedApi.deleteEvidence(mapOf("evidence_id" to id)))
    }

    /**
     * Public call, keeping only the bank list from the reply.
     */
    suspend fun banks(): List<BankData> = requireData(publicApi.banks()).banks

    /**
     * amount is passed through untouched, so it must already be in minor units.
     * Account fields and the PIN are trimmed, while bankCode is sent as given.
     */
    suspend fun withdraw(amount: Long, bankCode: String, accountNumber: String, accountName: String, withdrawalPin: String): WalletWithdrawalData =
        requireData(
            protectedApi.walletWithdraw(
                WalletWithdrawalRequest(
                    amount = amount,
                    bankCode = bankCode,
                    accountNumber = accountNumber.trim(),
                    accountName = accountName.trim(),
                    withdrawalPin = withdrawalPin.trim(),
                ),
            ),
        )

    /**
     * Wallet balance summary for the signed-in account.
     */
    suspend fun walletSummary(): WalletSummaryData = requireData(protectedApi.walletBalance())

    /**
     * Limit and offset are sent as given, unlike notifications, where they are clamped.
     */
    suspend fun walletLedger(limit: Int = 20, offset: Int = 0): WalletLedgerPageData =
        requireData(protectedApi.walletLedger(WalletPageRequest(limit = limit, offset = offset)))

    /**
     * Pages through past withdrawals with the same unclamped limit and offset.
     */
    suspend fun walletWithdrawals(limit: Int = 20, offset: Int = 0): WalletWithdrawalHistoryPageData =
        requireData(protectedApi.walletWithdrawals(WalletPageRequest(limit = limit, offset = offset)))

    /**
     * Withdraws released funds against a quote from batchQuote; quoteId and bankCode are sent
     * untrimmed, while the account fields and the PIN are trimmed.
     */
    suspend fun withdrawReleased(bankCode: String, accountNumber: String, accountName: String, quoteId: String, withdrawalPin: String): BatchWithdrawalData =
        requireData(
            protectedApi.batchWithdraw(
                BatchWithdrawalRequest(
                    bankCode = bankCode,
                    accountNumber = accountNumber.trim(),
                    accountName = accountName.trim(),
                    confirmedQuote = quoteId,
                    withdrawalPin = withdrawalPin.trim(),
                ),
            ),
        )

    /**
     * Sends action "set" with the PINs untrimmed, unlike withdraw, which trims its PIN.
     */
    suspend fun setWithdrawalPin(newPin: String, confirmPin: String): WithdrawalPinData = requireData(
        protectedApi.sellerWithdrawalPin(
            WithdrawalPinRequest(action = "set", newPin = newPin, confirmPin = confirmPin),
        ),
    )

    // Seller-side calls: withdrawal PIN, batch quotes, disputes, products, categories,
    // seller profile and its phone change and photo steps.

    suspend fun updateWithdrawalPin(
        currentPin: String,
        newPin: String,
        confirmPin: String,
    ): WithdrawalPinData =
        requireData(
            protectedApi.sellerWithdrawalPin(
                WithdrawalPinRequest(
                    action = "update",
                    currentPin = currentPin,
                    newPin = newPin,
                    confirmPin = confirmPin,
                ),
            ),
        )

    /**
     * Asks for a quote with a default request; its id is what withdrawReleased sends as the
     * confirmed quote.
     */
    suspend fun batchQuote(): BatchQuoteData =
        requireData(protectedApi.batchQuote(BatchQuoteRequest()))

    /**
     * The server reply is checked for success and then dropped.
     */
    suspend fun disputeAction(
        transactionId: String,
        disputeId: String,
        action: String,
        response: String? = null,
    ) {
        requireData(
            protectedApi.disputeAction(
                DisputeActionRequest(
                    transactionId = transactionId,
                    disputeId = disputeId,
                    action = action,
                    response = response,
                ),
            ),
        )
    }

    /**
     * Lists the seller's products.
     */
    suspend fun products(): SellerProductsData = requireData(protectedApi.sellerProducts())

    /**
     * Categories to pick a categoryId from when adding a product.
     */
    suspend fun productCategories(): ProductCategoriesData = requireData(protectedApi.productCategories())

    /**
     * The profile endpoint doubles as a reader when sent action "view".
     */
    suspend fun sellerProfile(): SellerProfileData =
        requireData(protectedApi.sellerProfile(SellerProfileRequest(action = "view")))

    /**
     * Sends action "update" with all three fields trimmed, and returns the updated profile.
     */
    suspend fun updateSellerProfile(
        displayName: String,
        sellerName: String,
        phone: String,
    ): SellerProfileData =
        requireData(
            protectedApi.sellerProfile(
                SellerProfileRequest(
                    action = "update",
                    displayName = displayName.trim(),
                    sellerName = sellerName.trim(),
                    phone = phone.trim(),
                ),
            ),
        )

    /**
     * First of two steps: asks for a phone change to the trimmed number.
     */
    suspend fun requestSellerPhoneChange(phone: String) {
        requireData(
            protectedApi.sellerProfileAction(
                SellerProfileRequest(
                    action = "request_phone_change",
                    phone = phone.trim(),
                ),
            ),
        )
    }

    /**
     * Second step: confirms the change with the trimmed code; the reply is only checked.
     */
    suspend fun verifySellerPhoneChange(code: String) {
        requireData(
            protectedApi.sellerProfileAction(
                SellerProfileRequest(
                    action = "verify_phone_change",
                    code = code.trim(),
                ),
            ),
        )
    }

    /**
     * Uploads a single photo part; the reply is only checked.
     */
    suspend fun updateSellerProfilePhoto(photo: MultipartBody.Part) {
        requireData(protectedApi.sellerProfilePhoto(photo))
    }

    /**
     * Forwards the product action request unchanged.
     */
    suspend fun productAction(request: ProductActionRequest) {
        requireData(protectedApi.productAction(request))
    }

    /**
     * Builds a multipart product upload from plain values and photo parts.
     */
    suspend fun addProduct(
        title: String,
        description: String,
        pricePesewas: Long,
        stock: Int,
        categoryId: String,
        paymentType: String,
        paymentMode: String,
        milestones: List<ProductMilestoneData>,
        photos: List<MultipartBody.Part>
    ) {
        // Milestones go as a Gson JSON string inside a text/plain part, not as a JSON media type.
        val json = Gson().toJson(milestones)
        val titleBody: RequestBody = title.toRequestBody("text/plain".toMediaType())
        val descriptionBody: RequestBody = description.toRequestBody("text/plain".toMediaType())
        // Numbers are sent as their decimal text, so pricePesewas 2500 becomes "2500"; title and
        // description are not trimmed.
        val priceBody: RequestBody = pricePesewas.toString().toRequestBody("text/plain".toMediaType())
        val stockBody: RequestBody = stock.toString().toRequestBody("text/plain".toMediaType())
        val categoryIdBody: RequestBody = categoryId.toRequestBody("text/plain".toMediaType())
        val paymentTypeBody: RequestBody = paymentType.toRequestBody("text/plain".toMediaType())
        val paymentModeBody: RequestBody = paymentMode.toRequestBody("text/plain".toMediaType())
        val milestonesBody: RequestBody = json.toRequestBody("text/plain".toMediaType())

        requireData(protectedApi.addProduct(titleBody, descriptionBody, priceBody, stockBody, categoryIdBody, paymentTypeBody, paymentModeBody, milestonesBody, photos))
    }

    /**
     * The product id travels as a text/plain part next to the photos.
     */
    suspend fun updatePhotos(productId: String, photos: List<MultipartBody.Part>) {
        val id: RequestBody = productId.toRequestBody("text/plain".toMediaType())
        requireData(protectedApi.productPhoto(id, photos))
    }

    /**
     * Builds the master home from the dashboard, adding referral stats when a shop exists.
     */
    private suspend fun masterHome(): ProtectedHome.Master {
        val dashboard = requireData(protectedApi.masterDashboard())
        // Referral stats are only fetched when a shop exists; a failed lookup leaves them null.
        val referrals = if (dashboard.shop == null) {
            null
        } else {
            // runCatching swallows any failure here, so the home still loads with referrals left
            // null.
            runCatching {
                requireData(protectedApi.referralStats())
            }.getOrNull()
        }
        return ProtectedHome.Master(
            data = dashboard,
            referrals = referrals
        )
    }

    private fun deviceName(): String {
        val hardware = "${Build.MANUFACTURER} ${Build.MODEL}"
        // Joins the OS release, maker and model, then cuts the text to 190 characters.
        return "Android ${Build.VERSION.RELEASE} • $hardware".take(190)
    }

    private fun accessCodeError(error: HttpException, seller: Boolean): IllegalStateException {
        // Reads the error body's "code" field; an unreadable or non-JSON body gives "".
        val code = runCatching {
            val body = error.response()?.errorBody()?.string().orEmpty()
            JsonParser.parseString(body).asJsonObject.get("code")?.asString.orEmpty()
        }.getOrDefault("")
        // The checks run in order: the code is tested first, then 429, then 403. A 500 with no
        // code falls to the generic message.
        val message = when {
            code == "INVALID_TRANSACTION_ACCESS" ->
                "That transaction access code is incorrect. Please check it and try again."
            error.code() == 429 ->
                "Too many attempts. Please wait a few minutes before trying again."
            error.code() == 403 ->
                "That transaction access code is incorrect. Please check it and try again."
            else ->
                "We could not check your code right now. Please try again shortly."
        }
        // The HttpException is kept as the cause for logging.
        return IllegalStateException(message, error)
    }

    private fun masterAccessError(error: HttpException): IllegalStateException {
        // The same code extraction as accessCodeError, repeated here.
        val code = runCatching {
            val body = error.response()?.errorBody()?.string().orEmpty()
            JsonParser.parseString(body).asJsonObject.get("code")?.asString.orEmpty()
        }.getOrDefault("")
        // 403 is tested before 409, so a 403 whose code is MASTER_ALREADY_EXISTS still reads as an
        // incorrect code, and a 429 carrying INVALID_MASTER_CODE does too.
        val message = when {
            code == "INVALID_MASTER_CODE" || error.code() == 403 ->
                "That Master Code is incorrect. Please check it and try again."
            code == "MASTER_ALREADY_EXISTS" || error.code() == 409 ->
                "A Master account already exists for those details, or that Master Code is already in use."
            error.code() == 429 ->
                "Too many attempts. Please wait a few minutes before trying again."
            else ->
                "We could not complete Master account access right now. Please try again shortly."
        }
        return IllegalStateException(message, error)
    }

    /**
     * Returns data only when ok is true and data is not null; an ok reply with null data still
     * throws.
     */
    private fun <T> requireData(envelope: ApiEnvelope<T>): T {
        if (envelope.ok && envelope.data != null) return envelope.data

        // The error text is preferred, then the code, then a fixed message. With no error, code
        // "X" and request id "abc", the text is "X (Request ID: abc)".
        val message = envelope.error ?: envelope.code ?: "The request could not be completed."
        val requestId = envelope.requestId
        throw IllegalStateException(
            if (requestId.isNullOrBlank()) message else "$message (Request ID: $requestId)"
        )
    }

    private fun <T> requireApiData(response: Response<ApiEnvelope<T>>): T {
        // A 2xx reply still goes through requireData, so an ok-false envelope throws its own
        // message.
        if (response.isSuccessful) {
            return response.body()?.let { requireData(it) }
                ?: throw IllegalStateException("The server returned an empty response.")
        }

        // Reads and parses the error body once; any failure leaves error null.
        val error = runCatching {
            val body = response.errorBody()?.string().orEmpty()
            JsonParser.parseString(body).asJsonObject
        }.getOrNull()

        // Without an "error" field the message names the HTTP status, for example "The server
        // returned HTTP 404."
        val message = error?.get("error")?.asString
            ?: "The server returned HTTP ${response.code()}. Confirm the required API update is installed, then refresh."
        // The request ID is appended only when it is present and not blank.
        val requestId = error?.get("request_id")?.asString
        throw IllegalStateException(
            if (requestId.isNullOrBlank()) message else "$message (Request ID: $requestId)"
        )
    }
}
