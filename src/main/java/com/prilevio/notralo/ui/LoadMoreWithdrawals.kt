/*
 * Fetches the next withdrawals page and appends it to the shown history, raising loadingMore
 * during the call and reporting failures through error.
 */
package com.prilevio.notralo.ui

import androidx.compose.runtime.MutableState
import com.prilevio.notralo.data.api.WalletWithdrawalHistoryData
import com.prilevio.notralo.data.repository.AuthRepository

internal suspend fun loadMoreWithdrawals(
    repository: AuthRepository,
    loadingMore: MutableState<Boolean>,
    withdrawals: MutableState<List<WalletWithdrawalHistoryData>>,
    withdrawalsHasMore: MutableState<Boolean>,
    error: MutableState<String?>
) {
    loadingMore.value = true
    try {
        // The page size is left at the repository's default; only the offset is given.
        val page = repository.walletWithdrawals(offset = withdrawals.value.size)
        // The offset is the count already shown, so with 15 withdrawals held the next page starts
        // at 15; this relies on the list holding only repository pages in order.
        withdrawals.value = withdrawals.value + page.withdrawals
        withdrawalsHasMore.value = page.hasMore
    } catch (e: Exception) {
        error.value = e.message
    } finally {
        // Runs on success and on failure, so the flag never stays set.
        loadingMore.value = false
    }
}
