package com.prilevio.notralo.data.repository

import com.prilevio.notralo.data.api.EvidenceUploadData
import com.prilevio.notralo.data.api.LifecycleActionRequest
import com.prilevio.notralo.data.api.MilestoneLifecycleActionRequest
import com.prilevio.notralo.data.api.NotraloApi
import com.prilevio.notralo.data.api.RefundWithdrawalRequest
import com.prilevio.notralo.data.api.SellerOrdersRequest
import com.prilevio.notralo.data.api.SellerRecentOrderData
import com.prilevio.notralo.data.api.SingleWithdrawalData
import com.prilevio.notralo.data.api.WorkflowRequest
import com.prilevio.notralo.security.SecureTokenStore
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

class AuthRepository(
    private val store: SecureTokenStore,
    private val protectedApi: NotraloApi,
) {

    suspend fun refreshTransaction(): ProtectedHome.Transaction {
        // Master sessions must name the transaction they are looking at.
        val body = if (store.sessionType() == "master") {
            // For a master session with no chosen transaction this throws IllegalStateException
            // before any network call is made.
            val contextId = store.activeTransactionId() ?: error("Choose a transaction from the Master Dashboard first.")
            mapOf("transaction_id" to contextId)
        } else {
            // Non-master sessions send an empty body, so the lookup relies on the session to pick
            // the transaction.
            emptyMap()
        }
        return ProtectedHome.Transaction(requireData(protectedApi.transactionLookup(body)))
    }

    suspend fun transactionAction(
        transactionId: String,
        action: String,
        extensionDays: Int? = null,
        reason: String? = null,
        category: String? = null,
        requestedOutcome: String? = null,
    ): ProtectedHome.Transaction {
        // The action's returned data is discarded; requireData is called only so a failed response
        // throws before the refresh.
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
        // After the action succeeds the transaction is fetched again rather than built from the
        // action response, so the caller gets the server's current state.
        return refreshTransaction()
    }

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
        return refreshTransaction()
    }

    suspend fun refreshMaster() = masterHome()

    /**
     * Seller refresh goes through masterHome, the same call as refreshMaster.
     */
    suspend fun refreshSeller() = masterHome()

    // Collects every page of seller orders until the server reports no more.
    suspend fun allSellerOrders(): List<SellerRecentOrderData> = buildList {
        var page = 1
        // The loop always requests at least page 1, so an empty first page still yields one call;
        // pages are numbered from 1 and stop only when the server's hasMore is false.
        do {
            val response = requireData(protectedApi.sellerOrders(SellerOrdersRequest(page = page)))
            addAll(response.orders)
            page += 1
        } while (response.hasMore)
    }

    suspend fun workflowAction(request: WorkflowRequest) {
        requireApiData(protectedApi.workflowAction(request))
    }

    suspend fun refundWithdraw(request: RefundWithdrawalRequest): SingleWithdrawalData =
        requireApiData(protectedApi.refundWithdraw(request))

    suspend fun uploadEvidence(transactionId: String, disputeId: String, part: MultipartBody.Part): EvidenceUploadData =
        requireApiData(protectedApi.uploadEvidence(
            transactionId.toRequestBody("text/plain".toMediaType()),
            disputeId.toRequestBody("text/plain".toMediaType()),
            part,
        ))

}
