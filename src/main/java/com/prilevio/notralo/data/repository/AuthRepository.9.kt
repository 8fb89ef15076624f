package com.prilevio.notralo.data.repository

import android.os.Build
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.prilevio.notralo.data.api.ApiEnvelope
import com.prilevio.notralo.data.api.NotraloApi
import com.prilevio.notralo.data.api.ProductActionRequest
import com.prilevio.notralo.data.api.ProductMilestoneData
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.HttpException
import retrofit2.Response

class AuthRepository private constructor(
    private val protectedApi: NotraloApi
) {

    suspend fun markProcessed(orderId: String, collectedQuantity: Int): ProductOrder {
        val response = protectedApi.markOrderProcessed(
            orderId = orderId,
            body = MarkOrderProcessedRequest(collectedQuantity)
        )
        return requireApiData(response)
    }

    suspend fun markPaymentReceived(
        orderId: String,
        transactionCode: String,
        paymentMethod: String
    ): ProductOrder = requireData(
        protectedApi.confirmClosedSessionOfflinePayment(orderId, transactionCode, paymentMethod)
    )

    suspend fun rejectPayment(orderId: String): ProductOrder = requireData(
        protectedApi.rejectClosedSessionPayment(orderId)
    )

    suspend fun updateOrderStatus(orderId: String, status: String): ProductOrder {
        val response = protectedApi.updateOrderStatus(
            orderId = orderId,
            body = UpdateOrderStatusRequest(status)
        )
        return requireApiData(response)
    }

    suspend fun cancelClosedSession(orderId: String, reason: String): ProductOrder = requireData(
        protectedApi.cancelClosedSessionOrder(orderId, ClosedSessionCancelRequest(reason))
    )

    suspend fun validateCode(paymentReference: String, transactionCode: String): ReadyOrder =
        requireData(
            protectedApi.validateTransactionAccess(
                ValidateAccessRequest(paymentReference, transactionCode)
            )
        )

    /**
     * The double argument is not sent; only the order ID reaches the API.
     */
    suspend fun markCollected(orderId: String, double: Double): ProductOrder =
        requireData(protectedApi.markOrderCollected(orderId))

    /**
     * The returned data is discarded; the call exists to throw when the envelope is not ok.
     */
    suspend fun removePhoto(productId: String, photoId: String) {
        requireData(protectedApi.deleteProductPhoto(productId, photoId))
    }

    suspend fun updatePhotoOrder(productId: String, photoIds: List<String>) {
        requireData(
            protectedApi.reorderProductPhotos(productId, ProductPhotoOrderRequest(photoIds))
        )
    }

    suspend fun productAction(request: ProductActionRequest) {
        requireData(protectedApi.productAction(request))
    }

    suspend fun saveShopSettings(request: UpdateShopSettingsRequest) {
        requireData(protectedApi.updateShopSettings(request))
    }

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
        // Milestones travel as one JSON array in a text/plain part, not as separate multipart
        // fields.
        val json = Gson().toJson(milestones)
        val ti: RequestBody = title.toRequestBody("text/plain".toMediaType())
        val de: RequestBody = description.toRequestBody("text/plain".toMediaType())
        // Price is sent in pesewas as a whole number, e.g. 1250 for 12.50, so no decimal
        // formatting is involved.
        val pr: RequestBody = pricePesewas.toString().toRequestBody("text/plain".toMediaType())
        val st: RequestBody = stock.toString().toRequestBody("text/plain".toMediaType())
        val ca: RequestBody = categoryId.toRequestBody("text/plain".toMediaType())
        val co: RequestBody = paymentType.toRequestBody("text/plain".toMediaType())
        val pa: RequestBody = paymentMode.toRequestBody("text/plain".toMediaType())
        val mi: RequestBody = json.toRequestBody("text/plain".toMediaType())

        // Argument order must match the positional parameters of addProduct in the API interface;
        // swapping two RequestBody values compiles but sends the wrong fields.
        requireData(protectedApi.addProduct(ti, de, pr, st, ca, co, pa, mi, photos))
    }

    suspend fun updatePhotos(productId: String, photos: List<MultipartBody.Part>) {
        val id: RequestBody = productId.toRequestBody("text/plain".toMediaType())
        requireData(protectedApi.productPhoto(id, photos))
    }

    private suspend fun masterHome(): ProtectedHome.Master {
        val dashboard = requireData(protectedApi.masterDashboard())
        // Referral stats are only fetched when a shop exists; a failed lookup leaves them null.
        val referrals = if (dashboard.shop == null) {
            null
        } else {
            // A failure here, including an IllegalStateException from requireData, is swallowed so
            // the dashboard still loads.
            runCatching {
                requireData(protectedApi.referralStats())
            }.getOrNull()
        }
        return ProtectedHome.Master(
            dashboard = dashboard,
            referrals = referrals
        )
    }

    private fun deviceName(): String {
        val hardware = "${Build.MANUFACTURER} ${Build.MODEL}"
        // Capped at 190 characters, so a long manufacturer or model string is cut off rather than
        // rejected.
        return "Android ${Build.VERSION.RELEASE} • $hardware".take(190)
    }

    /**
     * Error-body parsing failures fall back to an empty code, so the HTTP status decides the
     * message. The parsed code is checked before any status, so INVALID_TRANSACTION_ACCESS wins
     * even on a 429.
     */
    private fun accessCodeError(error: HttpException, seller: Boolean): IllegalStateException {
        val code = runCatching {
            val body = error.response()?.errorBody()?.string().orEmpty()
            JsonParser.parseString(body).asJsonObject.get("code")?.asString.orEmpty()
        }.getOrDefault("")
        // The seller flag does not change the message.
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
        return IllegalStateException(message, error)
    }

    /**
     * Each branch matches either the server code or the bare HTTP status, so a 403 or 409 without
     * a JSON body still maps to its specific message. Branch order matters: a body code of
     * INVALID_MASTER_CODE wins over a 409 status.
     */
    private fun masterAccessError(error: HttpException): IllegalStateException {
        val code = runCatching {
            val body = error.response()?.errorBody()?.string().orEmpty()
            JsonParser.parseString(body).asJsonObject.get("code")?.asString.orEmpty()
        }.getOrDefault("")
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
     * Succeeds only when ok is true and data is non-null; an ok envelope with null data still
     * throws. Message precedence is error, then code, then a generic sentence.
     */
    private fun <T> requireData(envelope: ApiEnvelope<T>): T {
        if (envelope.ok && envelope.data != null) return envelope.data

        val message = envelope.error ?: envelope.code ?: "The request could not be completed."
        val requestId = envelope.requestId
        // The request ID is appended only when non-blank, e.g. "Stock is too low (Request ID:
        // abc123)".
        throw IllegalStateException(
            if (requestId.isNullOrBlank()) message else "$message (Request ID: $requestId)"
        )
    }

    /**
     * Used where the API returns a Response wrapper, so HTTP failures surface as readable errors
     * instead of HttpException. Any failure throws IllegalStateException; the server's "error"
     * text wins, otherwise the HTTP status is quoted.
     */
    private fun <T> requireApiData(response: Response<ApiEnvelope<T>>): T {
        if (response.isSuccessful) {
            // A successful status with a null body is treated as a failure, and an envelope with
            // ok false still throws through requireData.
            return response.body()?.let { requireData(it) }
                ?: throw IllegalStateException("The server returned an empty response.")
        }

        // A missing, non-JSON or non-object error body yields null here rather than throwing, so
        // the HTTP-status fallback message applies.
        val error = runCatching {
            val body = response.errorBody()?.string().orEmpty()
            JsonParser.parseString(body).asJsonObject
        }.getOrNull()

        val message = error?.get("error")?.asString
            ?: "The server returned HTTP ${response.code()}. Confirm the required API update is installed, then refresh."
        val requestId = error?.get("request_id")?.asString
        throw IllegalStateException(
            if (requestId.isNullOrBlank()) message else "$message (Request ID: $requestId)"
        )
    }
}
