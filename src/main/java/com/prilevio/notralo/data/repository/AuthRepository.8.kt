package com.prilevio.notralo.data.repository

import com.prilevio.notralo.data.api.BatchQuoteData
import com.prilevio.notralo.data.api.BatchQuoteRequest
import com.prilevio.notralo.data.api.DisputeActionRequest
import com.prilevio.notralo.data.api.NotraloApi
import com.prilevio.notralo.data.api.ProductCategoriesData
import com.prilevio.notralo.data.api.SellerProductsData
import com.prilevio.notralo.data.api.SellerProfileData
import com.prilevio.notralo.data.api.SellerProfileRequest
import com.prilevio.notralo.data.api.WithdrawalPinData
import com.prilevio.notralo.data.api.WithdrawalPinRequest
import okhttp3.MultipartBody

// Seller-side calls: withdrawal PIN, batch quotes, disputes, products, categories,
// seller profile and its phone change and photo steps.
class AuthRepository {
    private val protectedApi: NotraloApi

    /**
     * All three PINs go out untrimmed, unlike the profile fields, so surrounding spaces are part
     * of the PIN as sent.
     */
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
                    newPinConfirmation = confirmPin,
                ),
            ),
        )

    suspend fun batchQuote(): BatchQuoteData =
        requireData(protectedApi.batchQuote(BatchQuoteRequest()))

    /**
     * A null response is passed through as is; the result is checked by requireData but discarded.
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

    suspend fun products(): SellerProductsData = requireData(protectedApi.sellerProducts())

    suspend fun productCategories(): ProductCategoriesData = requireData(protectedApi.productCategories())

    /**
     * Viewing and updating share one endpoint, told apart only by the action value.
     */
    suspend fun sellerProfile(): SellerProfileData =
        requireData(protectedApi.sellerProfile(SellerProfileRequest(action = "view")))

    /**
     * All three fields are trimmed, so whitespace-only input goes out as an empty string rather
     * than being rejected here.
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
     * Starts a two-step change: this call takes the new number, and verifySellerPhoneChange
     * confirms it; neither returns data, so success is only the absence of a thrown failure.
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
     * The code is trimmed before sending, so a pasted code with stray spaces or a trailing newline
     * still matches what was sent.
     */
    suspend fun verifySellerPhoneChange(code: String) {
        requireData(
            protectedApi.sellerProfileAction(
                SellerProfileRequest(
                    action = "verify_phone_change",
                    phoneVerification = code.trim(),
                ),
            ),
        )
    }

    /**
     * The part is sent unchanged; size and type are not checked here.
     */
    suspend fun updateSellerProfilePhoto(photo: MultipartBody.Part) {
        requireData(protectedApi.sellerProfilePhoto(photo))
    }

}
