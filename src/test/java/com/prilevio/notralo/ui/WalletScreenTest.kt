/*
 * UI tests for the seller wallet: the balance, ledger paging, withdrawals by amount and by quote,
 * and changing the withdrawal PIN. releasedSale builds a completed sale through the repository,
 * switching the session between buyer and seller and then signing back in as the shop's Master, so
 * the wallet opens with the released funds. The tests reuse the seller helpers from
 * SellerToolsScreenTest and check the withdrawals the stub stored.
 */
package com.prilevio.notralo.ui

import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import com.prilevio.notralo.StubTest
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.annotation.Config

@Config(qualifiers = "w411dp-h2400dp")
class WalletScreenTest : StubTest() {
    /**
     * Replaces the field's text, so a second PIN typed into the same field overwrites the first.
     */
    private fun type(label: String, text: String) = compose.onNodeWithText(label).performTextReplacement(text)

    /** Shop [n] sells one item for [price]: checkout, paid, delivered, released by the buyer. */
    private fun releasedSale(n: Int, price: Long) {
        val slug = openSellerShop(repository, n)
        runBlocking { repository.addProduct("Speaker", "", price, 2, "phones", "single", "full_order", emptyList(), emptyList()) }
        val (id, buyerCode) = sellerCheckout(repository, slug, stub.products(slug).single()["id"].asString)
        runBlocking {
            // Each action needs the right party's code: the buyer pays, the seller marks
            // delivered, and the buyer releases.
            repository.loginTransaction(buyerCode)
            stub.markPaid(repository.initializePayment(id, "card").reference!!)
            repository.loginTransaction(stub.transaction(id)!!["seller_code"].asString)
            repository.transactionAction(id, "mark_delivered")
            repository.loginTransaction(buyerCode)
            repository.transactionAction(id, "release")
            // Ends signed in as the shop's Master, using the code that openSellerShop set.
            repository.loginMaster("SELLER-CODE-$n")
        }
    }

    @Test
    fun balanceAndLedgerAfterAReleasedSaleWithASecondPage() {
        releasedSale(11, 50_000)
        // Twenty withdrawals push the sale's ledger entry onto the second page.
        runBlocking { repeat(20) { repository.withdraw(1_000, "GCB", "0123456789", "Ama Mensah", "1357") } }
        compose.setContent { WalletScreen(repository) }
        // Twenty withdrawals of 1_000 each take 200.00 from the 500.00 sale, leaving 300.00.
        compose.awaitSellerText("Balance: 300.00")
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("Load more entries"))
        compose.clickEnabled("Load more entries")
        // The button disappears once no further page remains.
        compose.waitUntil(30_000) { compose.onAllNodesWithText("Load more entries").fetchSemanticsNodes().isEmpty() }
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("escrow_release 500.00"))
    }

    @Test
    fun withdrawWithThePinThenWithdrawReleasedFundsByQuote() {
        releasedSale(12, 50_000)
        compose.setContent { WalletScreen(repository) }
        compose.awaitSellerText("Balance: 500.00")
        compose.clickEnabled("Withdraw")
        compose.awaitSellerText("Available to withdraw: 500.00")
        compose.clickEnabled("Choose a bank")
        compose.clickEnabled("GCB Bank")
        type("Account number", "0123456789")
        type("Account name", "Ama Mensah")
        type("Amount", "50")
        // 9999 is not the shop's PIN, so the first attempt gets 403.
        type("Withdrawal PIN", "9999")
        compose.clickEnabled("Withdraw amount")
        compose.awaitSellerText("HTTP 403")
        type("Withdrawal PIN", "1357")
        compose.clickEnabled("Withdraw amount")
        compose.awaitSellerText("Withdrawal requested.")
        // 50 is stored as 5000.
        assertEquals(5_000L, stub.withdrawals().single()["requested_amount"].asLong)

        compose.clickEnabled("Get quote")
        // The quote covers the 450.00 left after the first withdrawal; a 4.50 fee leaves 445.50.
        compose.awaitSellerText("Requested 450.00 · fee 4.50 · you receive 445.50")
        type("Withdrawal PIN", "1357")
        compose.clickEnabled("Withdraw released funds")
        // Leaving the section before the answer arrives would cancel the request's coroutine.
        compose.awaitSellerText("Withdrawal requested.")
        assertEquals(2, stub.withdrawals().size)
        compose.clickEnabled("Wallet")
        // Together the two withdrawals take the full 500.00, so the balance is 0.00.
        compose.awaitSellerText("Balance: 0.00")
        compose.onNodeWithText("Withdrawal 450.00 · pending").assertExists()
        compose.onNodeWithText("Withdrawal 50.00 · pending").assertExists()
    }

    @Test
    fun changeTheWithdrawalPin() {
        openSellerShop(repository, 13)
        compose.setContent { WalletScreen(repository) }
        compose.clickEnabled("PIN")
        compose.awaitSellerText("Change withdrawal PIN")
        type("Current PIN", "1357")
        type("New PIN", "2468")
        type("Confirm new PIN", "2468")
        compose.clickEnabled("Change PIN")
        compose.awaitSellerText("Withdrawal PIN changed.")
        // The old PIN no longer counts as the current one.
        type("Current PIN", "1357")
        type("New PIN", "1111")
        type("Confirm new PIN", "1111")
        compose.clickEnabled("Change PIN")
        // Refused with 403, the same status a wrong PIN gets at withdrawal.
        compose.awaitSellerText("HTTP 403")
    }
}
