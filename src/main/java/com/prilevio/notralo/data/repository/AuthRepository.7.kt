package com.prilevio.notralo.data.repository

import com.prilevio.notralo.data.api.BankData
import com.prilevio.notralo.data.api.BatchWithdrawalData
import com.prilevio.notralo.data.api.BatchWithdrawalRequest
import com.prilevio.notralo.data.api.NotraloApi
import com.prilevio.notralo.data.api.WalletLedgerPageData
import com.prilevio.notralo.data.api.WalletPageRequest
import com.prilevio.notralo.data.api.WalletSummaryData
import com.prilevio.notralo.data.api.WalletWithdrawalData
import com.prilevio.notralo.data.api.WalletWithdrawalHistoryPageData
import com.prilevio.notralo.data.api.WalletWithdrawalRequest
import com.prilevio.notralo.data.api.WithdrawalPinData
import com.prilevio.notralo.data.api.WithdrawalPinRequest
import okhttp3.ResponseBody

/**
 * Wraps two API clients: banks() is the only call made through publicApi, and every wallet,
 * evidence and PIN call goes through protectedApi.
 */
class AuthRepository(
    private val publicApi: NotraloApi,
    private val protectedApi: NotraloApi,
) {
    /**
     * Returns the raw ResponseBody rather than parsed data, so the caller owns the stream and must
     * close it once read.
     */
    suspend fun downloadEvidence(id: String): ResponseBody {
        val response = protectedApi.downloadEvidence(id)
        // A non-success HTTP status throws with the code in the message instead of returning the
        // error body as content.
        if (!response.isSuccessful) throw IllegalStateException("Unable to download this private evidence (HTTP ${response.code()}).")
        return response.body() ?: throw IllegalStateException("The evidence download was empty.")
    }

    suspend fun deleteEvidence(id: String) {
        requireApiData(protectedApi.deleteEvidence(mapOf("evidence_id" to id)))
    }

    suspend fun banks(): List<BankData> = requireData(publicApi.banks()).banks

    /**
     * amount is passed through untouched as amount_minor, so it must already be in minor units.
     * Account fields and the PIN are trimmed, while bankCode is sent as given.
     */
    suspend fun withdraw(amount: Long, bankCode: String, accountNumber: String, accountName: String, withdrawalPin: String): WalletWithdrawalData =
        requireData(
            protectedApi.walletWithdraw(
                WalletWithdrawalRequest(
                    amount_minor = amount,
                    bank_code = bankCode,
                    account_number = accountNumber.trim(),
                    account_name = accountName.trim(),
                    withdrawal_pin = withdrawalPin.trim(),
                ),
            ),
        )

    suspend fun walletSummary(): WalletSummaryData = requireData(protectedApi.walletBalance())

    suspend fun walletLedger(limit: Int = 20, offset: Int = 0): WalletLedgerPageData =
        requireData(protectedApi.walletLedger(WalletPageRequest(limit = limit, offset = offset)))

    suspend fun walletWithdrawals(limit: Int = 20, offset: Int = 0): WalletWithdrawalHistoryPageData =
        requireData(protectedApi.walletWithdrawals(WalletPageRequest(limit = limit, offset = offset)))

    /**
     * Sends no amount; the payout is tied to quoteId, which is sent untrimmed, unlike the account
     * fields and PIN.
     */
    suspend fun withdrawReleased(bankCode: String, accountNumber: String, accountName: String, quoteId: String, withdrawalPin: String): BatchWithdrawalData =
        requireData(
            protectedApi.batchWithdraw(
                BatchWithdrawalRequest(
                    bank_code = bankCode,
                    account_number = accountNumber.trim(),
                    account_name = accountName.trim(),
                    quote_id = quoteId,
                    withdrawal_pin = withdrawalPin.trim(),
                ),
            ),
        )

    /**
     * Neither PIN is trimmed here, unlike the withdrawal calls, so stray whitespace reaches the
     * server.
     */
    suspend fun setWithdrawalPin(newPin: String, confirmPin: String): WithdrawalPinData = requireData(
        protectedApi.sellerWithdrawalPin(
            WithdrawalPinRequest(action = "set", new_pin = newPin, confirm_pin = confirmPin),
        ),
    )
}
