/*
 * Refetches the wallet summary and the first ledger and withdrawals pages one after another, then
 * replaces all displayed wallet state at once.
 */
package com.prilevio.notralo.ui

import androidx.compose.runtime.MutableState
import com.prilevio.notralo.data.api.WalletLedgerEntryData
import com.prilevio.notralo.data.api.WalletSummaryData
import com.prilevio.notralo.data.api.WalletWithdrawalHistoryData
import com.prilevio.notralo.data.repository.AuthRepository

internal suspend fun reloadWallet(
    repository: AuthRepository,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    summary: MutableState<WalletSummaryData?>,
    ledger: MutableState<List<WalletLedgerEntryData>>,
    withdrawals: MutableState<List<WalletWithdrawalHistoryData>>,
    ledgerHasMore: MutableState<Boolean>,
    withdrawalsHasMore: MutableState<Boolean>
) {
    loading.value = true
    // Clearing first means any message shown afterwards comes from this reload, not an earlier
    // call.
    error.value = null
    try {
        val summaryValue = repository.walletSummary()
        // Offset 0 restarts both paged lists, so their pages replace rather than extend what was
        // loaded.
        val ledgerPage = repository.walletLedger(offset = 0)
        val withdrawalsPage = repository.walletWithdrawals(offset = 0)
        // State is written only after all three fetches succeed, so one failure leaves the
        // previous summary, lists and flags untouched.
        summary.value = summaryValue
        ledger.value = ledgerPage.entries
        ledgerHasMore.value = ledgerPage.hasMore
        withdrawals.value = withdrawalsPage.withdrawals
        withdrawalsHasMore.value = withdrawalsPage.hasMore
    } catch (e: Exception) {
        error.value = e.message
    } finally {
        loading.value = false
    }
}
