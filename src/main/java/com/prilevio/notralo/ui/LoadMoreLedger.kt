/*
 * Fetches the next ledger page and appends it to the shown list, raising loadingMore during the
 * call and reporting failures through error.
 */
package com.prilevio.notralo.ui

import androidx.compose.runtime.MutableState
import com.prilevio.notralo.data.api.WalletLedgerEntryData
import com.prilevio.notralo.data.repository.AuthRepository

internal suspend fun loadMoreLedger(
    repository: AuthRepository,
    loadingMore: MutableState<Boolean>,
    ledger: MutableState<List<WalletLedgerEntryData>>,
    ledgerHasMore: MutableState<Boolean>,
    error: MutableState<String?>
) {
    loadingMore.value = true
    try {
        // The page size is left at the repository's default; only the offset is given.
        val page = repository.walletLedger(offset = ledger.value.size)
        // The offset is the number of entries already held, so with 20 loaded the request starts
        // at entry 20 and its entries land after them.
        ledger.value = ledger.value + page.entries
        ledgerHasMore.value = page.hasMore
    } catch (e: Exception) {
        // On failure the list and ledgerHasMore keep their earlier values.
        error.value = e.message
    } finally {
        loadingMore.value = false
    }
}
