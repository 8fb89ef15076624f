package com.prilevio.notralo.data.repository

import android.content.Context
import com.google.gson.JsonParser
import com.prilevio.notralo.data.api.ApiEnvelope
import com.prilevio.notralo.data.api.NativePaymentActionData
import com.prilevio.notralo.data.api.NativePaymentAuthorizeRequest
import com.prilevio.notralo.data.api.NativePaymentResumeRequest
import com.prilevio.notralo.data.api.NativePaymentStartRequest
import com.prilevio.notralo.data.api.PaymentVerificationData
import com.prilevio.notralo.data.api.TransactionLookupData
import com.prilevio.notralo.security.PendingPaymentState
import com.prilevio.notralo.security.SecureTokenStore

class AuthRepository(context: Context) {
  // Single shared token store for both the receiver session and the Master Code session.
  private val store = SecureTokenStore(context)

  private val protectedApi = NotraloApiFactory.create(store = store)

  /**
   * Goes through the protected client and fails through requireData when the envelope holds no
   * data.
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
    // Fails before any request when no native session is stored; the message asks the user to
    // restart the payment.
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
    return action
  }

  /** Resumes the charge already recorded in [state] and records the updated charge. */
  suspend fun resumeNativePayment(state: PendingPaymentState): NativePaymentActionData {
    val sessionId = state.nativeSession ?: error("Native payment session is missing. Start the payment again.")
    // Resuming needs a charge recorded by an earlier start or authorize call.
    val chargeId = state.chargeId ?: error("Payment charge is not available yet.")
    val action = requireApiData(protectedApi.resumeNativeFlutterwavePayment(NativePaymentResumeRequest(nativeSession = sessionId, chargeId = chargeId)))
    // Falls back to the charge id already held when the response carries none, so later resumes
    // still have one.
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
    val sessionId = state.nativeSession ?: error("Native payment session is missing. Start the payment again.")
    val action = requireApiData(
      protectedApi.authorizeNativeFlutterwavePayment(
        NativePaymentAuthorizeRequest(sessionId, chargeId, authorizationType, pin, otp, line1, line2, city, region, postalCode, country),
      ),
    )
    // Same fallback as resume: a response without a charge id keeps the id passed in.
    store.savePendingPayment(state.copy(chargeId = action.chargeId ?: chargeId, actionType = action.actionType))
    return action
  }

  suspend fun verifyPayment(reference: String): PaymentPollResult {
    val response = protectedApi.verifyPayment(reference)
    if (response.isSuccessful) {
      // A successful response with no body is treated as an error rather than an empty result.
      val verification = response.body()?.let { requireData(it) }
        ?: error("The server returned an empty payment response.")
      // The pending payment is dropped once the charge is funded or the server says polling should
      // stop. Otherwise it is kept so the caller can poll again.
      if (verification.funded || !verification.pollAgain) {
        store.clearPendingPayment()
      }
      return PaymentPollResult.Status(verification)
    }

    // Only non-2xx responses reach here; a 429 becomes RetryLater instead of an exception.
    val raw = response.errorBody()?.string().orEmpty()
    val json = runCatching { JsonParser.parseString(raw).asJsonObject }.getOrNull()
    val message = json?.get("error")?.asString ?: "Payment verification returned HTTP ${response.code()}."
    // Prefers the server's "error" text. A non-JSON or empty error body makes the parse yield
    // null, and the HTTP code is used instead.
    if (response.code() == 429) {
      // Wait time comes from the Retry-After header first, then details.retry_after_seconds in the
      // body, then 10 seconds. It is clamped to 1..600, so a header of 0 gives 1 and 3600 gives
      // 600.
      val retry = response.headers()["Retry-After"]?.toIntOrNull()
        ?: json?.getAsJsonObject("details")?.get("retry_after_seconds")?.asInt
        ?: 10
      return PaymentPollResult.RetryLater(retry.coerceIn(1, 600), message)
    }

    val requestId = json?.get("request_id")?.asString
    // The request id is appended only when present and non-blank, for example "Declined (Request
    // ID: abc)".
    throw IllegalStateException(if (requestId.isNullOrBlank()) message else "$message (Request ID: $requestId)")
  }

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
    // Throws IllegalStateException without any network call when the stored session is not the
    // Master Code session.
    check(store.isMasterSession()) { "Sign in with your Master Code first." }
    // The active transaction id is stored before the lookup, so it stays set even if the request
    // fails.
    store.setActiveTransactionId(transactionId)
    val response = requireData(
      protectedApi.transactionLookup(mapOf("transaction_id" to transactionId)),
    )
    return ProtectedHome.Transaction(response)
  }

}

data class ProtectedHome(
  val transactions: List<Transaction>,
  val hasMore: Boolean,
  val nextCursor: String?,
  val total: Int,
) {
  data class Transaction(
    val id: String,
    val reference: String,
    val type: String,
    val amount: Double,
    val currency: String,
    val status: String,
    val itemCount: Int,
    val createdAt: String,
    val paidAt: String?,
    val contentBlob: String?,
    val hasContent: Boolean,
    // Wrapped DEK for this transaction; null when there is none.
    val wrappedDekBlob: String?,
  ) {
    // Absent optional fields get defaults: "unknown" status, 0 items, empty creation time.
    constructor(data: TransactionData) : this(
      id = data.id,
      reference = data.reference,
      type = data.type,
      amount = data.amount,
      currency = data.currency,
      status = data.status ?: "unknown",
      itemCount = data.itemCount ?: 0,
      createdAt = data.createdAt ?: "",
      paidAt = data.paidAt,
      contentBlob = data.contentBlob,
      hasContent = data.hasContent == true,
      wrappedDekBlob = data.wrappedDekBlob,
    )

    /**
     * Mirrors the TransactionData constructor so a single lookup and a history entry produce the
     * same shape and defaults.
     */
    constructor(data: TransactionLookupData) : this(
      id = data.id,
      reference = data.reference,
      type = data.type,
      amount = data.amount,
      currency = data.currency,
      status = data.status ?: "unknown",
      itemCount = data.itemCount ?: 0,
      createdAt = data.createdAt ?: "",
      paidAt = data.paidAt,
      contentBlob = data.contentBlob,
      hasContent = data.hasContent == true,
      wrappedDekBlob = data.wrappedDekBlob,
    )
  }

  companion object {
    /**
     * Fails through requireData when the envelope carries no data.
     */
    fun fromMasterEnvelope(envelope: ApiEnvelope<MasterHistoryData>): ProtectedHome {
      val data = requireData(envelope)
      return fromMasterWire(data.transactions, data.hasMore, data.nextCursor, data.total)
    }

    fun fromMasterData(data: MasterHistoryData): ProtectedHome =
      fromMasterWire(data.transactions, data.hasMore, data.nextCursor, data.total)

    /**
     * hasMore defaults to false and total to 0 when the server omits them. With hasMore false the
     * caller stops paging.
     */
    private fun fromMasterWire(
      transactions: List<TransactionData>,
      hasMore: Boolean?,
      nextCursor: String?,
      total: Int?,
    ) = ProtectedHome(
      transactions = transactions.map(::Transaction),
      hasMore = hasMore == true,
      nextCursor = nextCursor,
      total = total ?: 0,
    )

    /**
     * Same defaults as the Master history: a missing hasMore means no further page and a missing
     * total counts as 0.
     */
    fun fromNotraloEnvelope(envelope: ApiEnvelope<NotraloTransactionsData>): ProtectedHome {
      val data = requireData(envelope)
      return ProtectedHome(
        transactions = data.transactions.map(::Transaction),
        hasMore = data.hasMore == true,
        nextCursor = data.nextCursor,
        total = data.total ?: 0,
      )
    }
  }
}

/** Outcome of one payment verification poll. */
sealed interface PaymentPollResult {
  data class Status(val verification: PaymentVerificationData) : PaymentPollResult
  /**
   * retryAfterSeconds is always within 1..600 when built by verifyPayment.
   */
  data class RetryLater(val retryAfterSeconds: Int, val message: String) : PaymentPollResult
}
