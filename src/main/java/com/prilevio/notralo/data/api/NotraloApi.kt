/*
 * Declares the HTTP endpoints the app calls, as a Retrofit interface whose suspend methods each
 * map to one relative path. Methods that return ApiEnvelope<T> directly throw on a non-2xx status.
 * Methods that return Response<...> instead hand the status code and error body back for the
 * caller to inspect. Request bodies are typed request objects, string maps, or multipart parts
 * built from RequestBody and MultipartBody.Part. Checkout, transaction creation and payment
 * funding also take a caller-supplied Idempotency-Key header.
 */
package com.prilevio.notralo.data.api

import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query
import retrofit2.http.Streaming

/**
 * No path starts with a slash, so Retrofit resolves each one against the full base URL path rather
 * than the host root; that only works if the base URL ends with a slash.
 */
interface NotraloApi {

    @POST("auth/seller")
    suspend fun sellerLogin(@Body request: SellerLoginRequest): ApiEnvelope<TokenData>

    @POST("auth/transaction")
    suspend fun transactionLogin(@Body request: TransactionLoginRequest): ApiEnvelope<TokenData>

    @POST("auth/master-register")
    suspend fun masterRegister(@Body request: MasterRegisterRequest): ApiEnvelope<TokenData>

    @POST("auth/master")
    suspend fun masterLogin(@Body request: MasterLoginRequest): ApiEnvelope<TokenData>

    @POST("seller/create")
    suspend fun createSeller(@Body request: SellerCreateRequest): ApiEnvelope<SellerCreateData>

    @GET("meta/config")
    suspend fun config(): ApiEnvelope<ConfigData>

    @GET("meta/countries")
    suspend fun countries(): ApiEnvelope<List<CountryData>>

    @GET("meta/banks")
    suspend fun banks(): ApiEnvelope<BankListData>

    @GET("health")
    suspend fun health(): ApiEnvelope<HealthData>

    @GET("readiness/status")
    suspend fun readiness(): ApiEnvelope<ReadinessData>

    /**
     * Both arguments become query parameters, so versionCode 42 produces a request to
     * app/status?version_code=42&api_version= followed by the given apiVersion string.
     */
    @GET("app/status")
    suspend fun appStatus(
        @Query("version_code") versionCode: Int,
        @Query("api_version") apiVersion: String,
    ): ApiEnvelope<AppStatusData>

    @GET("meta/product-categories.php")
    suspend fun productCategories(): ApiEnvelope<ProductCategoriesData>

    @GET("shop/store")
    suspend fun store(@Query("slug") slug: String): ApiEnvelope<StoreDetailData>

    /**
     * Returns Response so a failed checkout's status code and error envelope can be read without
     * catching an exception; the key is sent unchanged as the Idempotency-Key header, and choosing
     * or reusing it is left to the caller.
     */
    @POST("shop/checkout")
    suspend fun shopCheckout(
        @Header("Idempotency-Key") idempotencyKey: String,
        @Body request: ShopCheckoutRequest,
    ): Response<ApiEnvelope<ShopCheckoutData>>

    @GET("pages/detail")
    suspend fun page(@Query("slug") slug: String): ApiEnvelope<PageDetailData>

    @GET("auth/session")
    suspend fun session(): ApiEnvelope<SessionData>

    @POST("auth/logout")
    suspend fun logout(): ApiEnvelope<Map<String, Boolean>>

    @POST("auth/logout-all")
    suspend fun logoutAll(): ApiEnvelope<Map<String, Any>>

    /**
     * Unlike disputeAction below, this returns Response, so HTTP errors from this endpoint reach
     * the caller as a value instead of a thrown exception.
     */
    @POST("disputes/workflow.php")
    suspend fun workflowAction(@Body request: WorkflowRequest): Response<ApiEnvelope<LifecycleActionData>>

    @POST("disputes/action.php")
    suspend fun disputeAction(@Body request: DisputeActionRequest): ApiEnvelope<LifecycleActionData>

    @POST("transactions/action.php")
    suspend fun transactionAction(@Body request: LifecycleActionRequest): ApiEnvelope<LifecycleActionData>

    @POST("transactions/milestone-action.php")
    suspend fun milestoneAction(@Body request: MilestoneLifecycleActionRequest): ApiEnvelope<LifecycleActionData>

    @POST("seller/dashboard")
    suspend fun sellerDashboard(@Body request: Map<String, String> = emptyMap()): ApiEnvelope<SellerDashboardData>

    @POST("seller/products")
    suspend fun sellerProducts(@Body request: Map<String, String> = emptyMap()): ApiEnvelope<SellerProductsData>

    /**
     * Each text field is a named part whose content type comes from its RequestBody, while photo
     * parts carry their own form names and filenames. The default empty list adds no file parts,
     * so a product can be posted without photos. Milestones travel as one part, so any structure
     * must already be encoded in that RequestBody.
     */
    @Multipart
    @POST("seller/add-product")
    suspend fun addProduct(
        @Part("title") title: RequestBody,
        @Part("description") description: RequestBody,
        @Part("price") price: RequestBody,
        @Part("stock_qty") stockQty: RequestBody,
        @Part("category_id") categoryId: RequestBody,
        @Part("payment_type") paymentType: RequestBody,
        @Part("payment_mode") paymentMode: RequestBody,
        @Part("milestones") milestones: RequestBody,
        @Part photos: List<MultipartBody.Part> = emptyList(),
    ): ApiEnvelope<SellerProductData>

    @POST("seller/product-action")
    suspend fun productAction(@Body request: ProductActionRequest): ApiEnvelope<Map<String, Any>>

    /**
     * Unlike addProduct, photos has no default here, so every caller must pass a list explicitly.
     */
    @Multipart
    @POST("seller/product-photo")
    suspend fun productPhoto(
        @Part("product_id") productId: RequestBody,
        @Part photos: List<MultipartBody.Part>,
    ): ApiEnvelope<Map<String, Any>>

    /**
     * This and sellerProfileAction post the same request type to the same path and differ only in
     * how the response data is parsed: as SellerProfileData here, as a loose map there.
     */
    @POST("seller/profile")
    suspend fun sellerProfile(@Body request: SellerProfileRequest): ApiEnvelope<SellerProfileData>

    @POST("seller/profile")
    suspend fun sellerProfileAction(@Body request: SellerProfileRequest): ApiEnvelope<Map<String, Any>>

    /**
     * Only one file part is sent; its form name and filename come from the MultipartBody.Part the
     * caller builds.
     */
    @Multipart
    @POST("seller/profile-photo.php")
    suspend fun sellerProfilePhoto(@Part photo: MultipartBody.Part): ApiEnvelope<Map<String, String>>

    @POST("seller/withdrawal-pin")
    suspend fun sellerWithdrawalPin(@Body request: WithdrawalPinRequest): ApiEnvelope<WithdrawalPinData>

    @POST("seller/orders")
    suspend fun sellerOrders(@Body request: SellerOrdersRequest): ApiEnvelope<SellerOrdersData>

    @POST("seller/wallet-withdraw")
    suspend fun walletWithdraw(@Body request: WalletWithdrawalRequest): ApiEnvelope<WalletWithdrawalData>

    @POST("transactions/lookup.php")
    suspend fun transactionLookup(@Body request: Map<String, String> = emptyMap()): ApiEnvelope<TransactionLookupData>

    /**
     * Preview, master preview and create all take the same TransactionCreateRequest, so one
     * request object can be previewed and then submitted. Only create carries an idempotency key.
     */
    @POST("transactions/preview.php")
    suspend fun previewTransaction(@Body request: TransactionCreateRequest): Response<ApiEnvelope<TransactionPreviewData>>

    @POST("transactions/master-preview.php")
    suspend fun masterPreviewTransaction(@Body request: TransactionCreateRequest): Response<ApiEnvelope<TransactionPreviewData>>

    @POST("transactions/create.php")
    suspend fun createTransaction(
        @Header("Idempotency-Key") idempotencyKey: String,
        @Body request: TransactionCreateRequest,
    ): Response<ApiEnvelope<TransactionCreateData>>

    @GET("payments/status.php")
    suspend fun paymentModuleStatus(): ApiEnvelope<PaymentModuleStatusData>

    /**
     * Both headers are taken verbatim from the caller, so the payment method is chosen by header
     * rather than by a field in PaymentFundRequest.
     */
    @POST("transactions/fund.php")
    suspend fun initializePayment(
        @Header("Idempotency-Key") idempotencyKey: String,
        @Header("X-Payment-Method") paymentMethod: String,
        @Body request: PaymentFundRequest,
    ): Response<ApiEnvelope<PaymentInitiationData>>

    @GET("payments/verify.php")
    suspend fun verifyPayment(@Query("reference") reference: String): Response<ApiEnvelope<PaymentVerificationData>>

    @GET("payments/flutterwave/networks.php")
    suspend fun flutterwaveMomoNetworks(): ApiEnvelope<List<MomoNetworkData>>

    /**
     * The three native payment steps each return Response wrapping NativePaymentActionData. That
     * lets the caller check the status code of each start, authorize or resume step before reading
     * the next action.
     */
    @POST("payments/flutterwave/start.php")
    suspend fun startNativeFlutterwavePayment(@Body request: NativePaymentStartRequest): Response<ApiEnvelope<NativePaymentActionData>>

    @POST("payments/flutterwave/authorize.php")
    suspend fun authorizeNativeFlutterwavePayment(@Body request: NativePaymentAuthorizeRequest): Response<ApiEnvelope<NativePaymentActionData>>

    @POST("payments/flutterwave/resume.php")
    suspend fun resumeNativeFlutterwavePayment(@Body request: NativePaymentResumeRequest): Response<ApiEnvelope<NativePaymentActionData>>

    @POST("transactions/withdraw.php")
    suspend fun refundWithdraw(@Body request: RefundWithdrawalRequest): Response<ApiEnvelope<SingleWithdrawalData>>

    /**
     * batchQuote and batchWithdraw post to the same path with different request and response
     * types, so only the body content separates a quote call from a withdrawal call.
     */
    @POST("seller/batch-withdraw.php")
    suspend fun batchQuote(@Body request: BatchQuoteRequest): ApiEnvelope<BatchQuoteData>

    @POST("seller/batch-withdraw.php")
    suspend fun batchWithdraw(@Body request: BatchWithdrawalRequest): ApiEnvelope<BatchWithdrawalData>

    @GET("notifications/status.php")
    suspend fun notificationStatus(): ApiEnvelope<NotificationStatusData>

    @POST("notifications/list.php")
    suspend fun notifications(@Body request: NotificationListRequest): ApiEnvelope<NotificationPageData>

    @POST("notifications/read.php")
    suspend fun readNotifications(@Body request: NotificationReadRequest): ApiEnvelope<NotificationReadData>

    @POST("wallet/balance.php")
    suspend fun walletBalance(@Body request: Map<String, String> = emptyMap()): ApiEnvelope<WalletSummaryData>

    @POST("wallet/ledger.php")
    suspend fun walletLedger(@Body request: WalletPageRequest): ApiEnvelope<WalletLedgerPageData>

    @POST("wallet/withdrawals.php")
    suspend fun walletWithdrawals(@Body request: WalletPageRequest): ApiEnvelope<WalletWithdrawalHistoryPageData>

    @GET("master/dashboard")
    suspend fun masterDashboard(): ApiEnvelope<MasterDashboardData>

    @POST("master/change-code")
    suspend fun changeMasterCode(@Body request: MasterChangeCodeRequest): ApiEnvelope<Map<String, Any>>

    @POST("master/forgot")
    suspend fun startMasterRecovery(@Body request: MasterRecoveryStartRequest): ApiEnvelope<MasterRecoveryStartData>

    @POST("master/reset-code")
    suspend fun resetMasterCode(@Body request: MasterRecoveryResetRequest): ApiEnvelope<Map<String, Any>>

    @POST("help/resend-master-code")
    suspend fun recoverSeller(@Body request: SellerRecoveryRequest): ApiEnvelope<RecoveryData>

    @POST("help/resend-transaction-code")
    suspend fun recoverTransaction(@Body request: TransactionRecoveryRequest): ApiEnvelope<RecoveryData>

    @POST("help/lookup-transaction-ids")
    suspend fun recoverTransactionIds(@Body request: TransactionIdsRecoveryRequest): ApiEnvelope<RecoveryData>

    @POST("referrals/stats")
    suspend fun referralStats(@Body request: Map<String, String> = emptyMap()): ApiEnvelope<ReferralStatsData>

    @POST("privacy/request.php")
    suspend fun privacyRequest(@Body request: PrivacyRequestCreate): ApiEnvelope<PrivacyRequestCreated>

    @GET("privacy/requests.php")
    suspend fun privacyRequests(): ApiEnvelope<PrivacyRequestsData>

    /**
     * Both IDs are sent as plain text parts next to the evidence file part.
     */
    @Multipart
    @POST("disputes/evidence/upload.php")
    suspend fun uploadEvidence(
        @Part("transaction_id") transactionId: RequestBody,
        @Part("dispute_id") disputeId: RequestBody,
        @Part evidence: MultipartBody.Part,
    ): Response<ApiEnvelope<EvidenceUploadData>>

    @Streaming
    @GET("disputes/evidence/download.php")
    suspend fun downloadEvidence(@Query("id") id: String): Response<ResponseBody>

    /**
     * The body is a bare string map, so the caller must supply the field names the endpoint
     * expects.
     */
    @POST("disputes/evidence/delete.php")
    suspend fun deleteEvidence(@Body request: Map<String, String>): Response<ApiEnvelope<Map<String, Any>>>

    @GET("support/diagnostics.php")
    suspend fun supportDiagnostics(): ApiEnvelope<SupportDiagnosticsData>

    /**
     * An empty images list sends only the subject and message parts.
     */
    @Multipart
    @POST("support/tickets.php")
    suspend fun createSupportTicket(
        @Part("subject") subject: RequestBody,
        @Part("message") message: RequestBody,
        @Part images: List<MultipartBody.Part>,
    ): Response<ApiEnvelope<SupportTicketCreated>>

    @GET("support/tickets.php")
    suspend fun supportTickets(): Response<ApiEnvelope<SupportTicketListData>>

    @GET("support/ticket.php")
    suspend fun supportTicket(@Query("id") id: String): Response<ApiEnvelope<SupportTicketDetailData>>

    /**
     * Posts to the same path that supportTicket reads with GET, and returns the same detail type,
     * so the caller receives ticket detail data back after a reply.
     */
    @Multipart
    @POST("support/ticket.php")
    suspend fun replySupportTicket(
        @Part("ticket_id") ticketId: RequestBody,
        @Part("message") message: RequestBody,
        @Part images: List<MultipartBody.Part>,
    ): Response<ApiEnvelope<SupportTicketDetailData>>

    @GET("legal/status")
    suspend fun legalStatus(): ApiEnvelope<LegalStatusData>

    @GET("pages/list")
    suspend fun pages(): ApiEnvelope<PageGroupsData>

    /**
     * When query is null Retrofit leaves the q parameter out entirely, so calling stores() with no
     * argument requests stores/list with no query string.
     */
    @GET("stores/list")
    suspend fun stores(@Query("q") query: String? = null): ApiEnvelope<StoresData>

    @GET("stores/search.php")
    suspend fun homeSearch(@Query("q") query: String): ApiEnvelope<HomeSearchData>
}
