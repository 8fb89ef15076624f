package com.prilevio.notralo.security

import android.content.Context
import com.google.gson.Gson
import com.prilevio.notralo.data.api.TokenData

/**
 * The session tokens, its type, the active transaction and one pending payment, kept in the app's
 * private preferences; clear() drops them all.
 */
class SecureTokenStore(context: Context) {
    /**
     * The application context keeps the store from holding an Activity. MODE_PRIVATE keeps the
     * file to this app.
     */
    private val preferences = context.applicationContext
        .getSharedPreferences("notralo_session", Context.MODE_PRIVATE)
    private val gson = Gson()

    fun accessToken(): String? = preferences.getString("access_token", null)

    fun refreshToken(): String? = preferences.getString("refresh_token", null)

    /**
     * A refresh saves no session type, so the stored one is kept.
     */
    fun saveSession(tokens: TokenData, sessionType: String? = null) {
        val editor = preferences.edit()
            .putString("access_token", tokens.accessToken)
            .putString("refresh_token", tokens.refreshToken)
        sessionType?.let { editor.putString("session_type", it) }
        // apply() writes to disk in the background. Reads made right after it already see the new
        // values.
        editor.apply()
    }

    fun clear() {
        // Removes every key in the file, including anything stored through put().
        preferences.edit().clear().apply()
    }

    /**
     * Only the access token counts here. A stored refresh token alone does not make a session.
     */
    fun hasSession(): Boolean = accessToken() != null

    /**
     * Any key can be written. It shares the session file, so clear() removes it too.
     */
    fun put(key: String, value: String) {
        preferences.edit().putString(key, value).apply()
    }

    fun setActiveTransactionId(id: String) = put("active_transaction_id", id)

    fun activeTransactionId(): String? = preferences.getString("active_transaction_id", null)

    fun sessionType(): String? = preferences.getString("session_type", null)

    fun isMasterSession(): Boolean = sessionType() == "master"

    /**
     * Only one payment is kept; it is returned only for the transaction it belongs to.
     */
    fun pendingPayment(transactionId: String): PendingPaymentState? =
        preferences.getString("pending_payment", null)
            ?.let { gson.fromJson(it, PendingPaymentState::class.java) }
            ?.takeIf { it.transactionId == transactionId }

    /**
     * Replaces the one stored payment, whatever transaction it belonged to.
     */
    fun savePendingPayment(state: PendingPaymentState) = put("pending_payment", gson.toJson(state))

    fun clearPendingPayment() {
        preferences.edit().remove("pending_payment").apply()
    }
}
