package com.prilevio.notralo.data.repository

import com.prilevio.notralo.data.api.MasterChangeCodeRequest
import com.prilevio.notralo.data.api.MasterRecoveryResetRequest
import com.prilevio.notralo.data.api.MasterRecoveryStartData
import com.prilevio.notralo.data.api.MasterRecoveryStartRequest
import com.prilevio.notralo.data.api.NotraloApi
import com.prilevio.notralo.data.api.TransactionIdsRecoveryRequest
import com.prilevio.notralo.data.api.TransactionRecoveryRequest
import com.prilevio.notralo.security.SecureTokenStore

/**
 * Recovery and reset calls go through publicApi because no session exists then; session and
 * account calls use protectedApi.
 */
class AuthRepository(
    private val publicApi: NotraloApi,
    private val protectedApi: NotraloApi,
    private val store: SecureTokenStore,
) {
    suspend fun restore(): ProtectedHome? {
        if (!store.hasSession()) return null
        return try {
            val session = requireData(protectedApi.session())
            // The session type and master account id are stored before branching, so later calls
            // see them even if the lookup below throws.
            store.put("session_type", session.sessionType)
            session.masterAccountId?.let { store.put("master_account_id", it) }
            when (session.sessionType) {
                "transaction" -> {
                    // The active transaction id is set before the lookup, which runs on the
                    // protected API and can depend on it.
                    session.transactionId?.let { store.setActiveTransactionId(it) }
                    ProtectedHome.Transaction(requireData(protectedApi.transactionLookup()))
                }
                "master" -> masterHome()
                else -> {
                    // An unrecognised session type drops the stored credentials, so the next
                    // restore returns null without calling the server.
                    store.clear()
                    null
                }
            }
        } catch (error: Exception) {
            // Only an exception with the session still stored reaches the caller; if the failing
            // call already cleared the store, restore reports no session instead.
            if (store.hasSession()) throw error
            null
        }
    }

    suspend fun logout(all: Boolean = false) {
        // Server-side logout failures are ignored; the local session is always cleared.
        runCatching { if (all) protectedApi.logoutAll() else protectedApi.logout() }
        store.clear()
    }

    suspend fun startMasterRecovery(email: String, phone: String): MasterRecoveryStartData =
        requireData(
            publicApi.startMasterRecovery(
                MasterRecoveryStartRequest(
                    email = email.trim().lowercase(),
                    phone = phone.trim(),
                ),
            ),
        )

    suspend fun resetMasterCode(recoveryId: String, verificationCode: String, newMasterCode: String): String {
        val response = publicApi.resetMasterCode(
            MasterRecoveryResetRequest(
                recoveryId = recoveryId,
                verificationCode = verificationCode.trim(),
                newMasterCode = newMasterCode.trim(),
            ),
        )
        if (!response.ok) throw IllegalStateException(response.error ?: "Master Code could not be reset.")
        // A successful reset clears the local session, so the old Master Code session cannot be
        // reused.
        store.clear()
        return "Master Code changed. Sign in with your new Master Code."
    }

    suspend fun changeMasterCode(currentCode: String, newCode: String): String {
        val response = protectedApi.changeMasterCode(
            MasterChangeCodeRequest(
                currentMasterCode = currentCode.trim(),
                newMasterCode = newCode.trim(),
            ),
        )
        if (!response.ok) throw IllegalStateException(response.error ?: "Master Code could not be changed.")
        // After a successful change the local session is cleared and the user must sign in again.
        store.clear()
        return "Master Code changed. Sign in again with your new Master Code."
    }

    suspend fun recoverTransaction(id: String, role: String, email: String): String =
        requireData(
            publicApi.recoverTransaction(
                TransactionRecoveryRequest(
                    txnId = id.trim(),
                    txnDb = role,
                    buyerEmail = email.trim(),
                ),
            ),
        ).message

    /**
     * Seller recovery is the master recovery start, returning only its message.
     */
    suspend fun recoverSeller(email: String, phone: String): String =
        startMasterRecovery(email, phone).message

    suspend fun recoverTransactionIds(email: String): String =
        requireData(publicApi.recoverTransactionIds(TransactionIdsRecoveryRequest(email.trim()))).message
}
