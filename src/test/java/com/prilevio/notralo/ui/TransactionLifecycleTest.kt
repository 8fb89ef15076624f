/*
 * UI tests for the transaction screen, built on EscrowTest. EscrowTest opens a paid single-payment
 * escrow through the repository and signs in with the buyer's or seller's transaction code. The
 * stub's stored transaction supplies both codes, and signIn switches the repository's session
 * between them, returning the refreshed lookup data the screen is shown with. Tests tap an action,
 * confirm it and wait for the status or error text, then check the transaction held by the stub.
 * The refund test runs the dispute steps through the repository before showing the buyer's screen.
 */
package com.prilevio.notralo.ui

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.onAllNodesWithText
import com.prilevio.notralo.StubTest
import com.prilevio.notralo.data.api.TransactionCreateRequest
import com.prilevio.notralo.data.api.TransactionLookupData
import com.prilevio.notralo.data.api.WorkflowRequest
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

/** Opens escrows the way the app does, and drives the transaction screen. */
abstract class EscrowTest : StubTest() {
    /**
     * escrow sets this; calling signIn before escrow has run throws, because the property is still
     * uninitialized.
     */
    private lateinit var codes: Map<String, String>

    /** A Master (the buyer) creates a single-payment escrow, pays it, and signs in with [role]'s code. */
    protected fun escrow(role: String): TransactionLookupData = runBlocking {
        // A fixed demo Master code signs in the creator, who is the buyer.
        repository.loginMaster("ESI-DEMO-9753")
        // Eight random characters keep the idempotency key and both emails different for each
        // escrow.
        val n = UUID.randomUUID().toString().take(8)
        val id = repository.createTransaction(
            "key-$n",
            TransactionCreateRequest(
                "Logo design", "Three logo concepts", 50_000, "Esi Buyer", "Kojo Seller", "buyer",
                "esi-$n@example.com", "+233241234567", "kojo-$n@example.com", "+233201234567", 7,
            ),
        ).transactionId
        val held = stub.transaction(id)!!
        // Maps buyer and seller to the codes read from the held transaction's buyer_code and
        // seller_code fields.
        codes = listOf("buyer", "seller").associateWith { held["${it}_code"].asString }
        // Payment runs under the buyer's code, and markPaid then funds it, so every test starts
        // from a funded escrow.
        repository.loginTransaction(codes.getValue("buyer"))
        stub.markPaid(repository.initializePayment(id, "mobile_money").reference!!)
        signIn(role)
    }

    /**
     * Switches the session to the role's code and returns the refreshed transaction data.
     */
    protected fun signIn(role: String) = runBlocking { repository.loginTransaction(codes.getValue(role)); repository.refreshTransaction().data }

    protected fun show(lookup: TransactionLookupData) =
        compose.setContent { TransactionLifecycleScreen(repository, lookup, onSessionEnded = {}) }

    protected fun tap(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    protected fun type(label: String, text: String) = compose.onNodeWithText(label).performScrollTo().performTextInput(text)

    protected fun waitFor(text: String) = compose.waitUntil(30_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    protected fun held(id: String) = stub.transaction(id)!!
}

class TransactionLifecycleTest : EscrowTest() {
    @Test
    fun showsTheTransactionWithItsDetailsAndTimeline() {
        val lookup = escrow("buyer")
        show(lookup)
        compose.onNodeWithText("Logo design").assertExists()
        // The amount 50_000 is shown as GHS 500.00.
        compose.onNodeWithText("GHS 500.00").assertExists()
        compose.onNodeWithText("Status: Funded").assertExists()
        compose.onNodeWithText("Three logo concepts").assertExists()
        compose.onNodeWithText("Transaction activity").performScrollTo()
        compose.onNodeWithText("Created").assertExists()
    }

    @Test
    fun anActionRunsAfterConfirmation() {
        val lookup = escrow("seller")
        show(lookup)
        tap("Mark delivered")
        compose.onNodeWithText("Apply this to the whole transaction?").assertExists()
        compose.onNodeWithText("Confirm").performClick()
        waitFor("Status: Delivered")
        assertEquals("delivered", held(lookup.transactionId)["status"].asString)
    }

    @Test
    fun anActionTheServerRejectsShowsItsError() {
        val lookup = escrow("seller")
        show(lookup)
        // The seller marks delivery elsewhere; this screen still offers it.
        runBlocking { repository.transactionAction(lookup.transactionId, "mark_delivered") }
        tap("Mark delivered")
        compose.onNodeWithText("Confirm").performClick()
        // A bare-envelope call loses the server's body: the HTTP status is what shows.
        waitFor("HTTP 409")
    }

    @Test
    fun theSellerRequestsAnExtension() {
        val lookup = escrow("seller")
        show(lookup)
        tap("Request extension")
        type("Extra days", "5")
        tap("Send extension request")
        waitFor("Extension of 5 day(s): Pending")
        // The stub stores the 5 days under pending_extension.
        assertEquals(5, held(lookup.transactionId)["pending_extension"].asJsonObject["requested_days"].asInt)
    }

    @Test
    fun theBuyerRaisesADisputeAndAnswersThroughTheWorkflow() {
        val lookup = escrow("buyer")
        show(lookup)
        tap("Raise dispute")
        type("What went wrong?", "The concepts never arrived.")
        tap("Open dispute")
        waitFor("Resolution of")
        type("Message", "Please send the files today.")
        tap("Send message")
        waitFor("Buyer: Please send the files today.")
        // The first dispute in the workflow holds the reason and, as its first message, the text
        // sent above.
        val dispute = held(lookup.transactionId)["workflow"].asJsonObject["disputes"].asJsonArray[0].asJsonObject
        assertEquals("The concepts never arrived.", dispute["reason"].asString)
        assertEquals("Please send the files today.", dispute["messages"].asJsonArray[0].asJsonObject["message"].asString)
    }

    @Test
    fun theBuyerWithdrawsTheRefundWallet() {
        val id = escrow("buyer").transactionId
        runBlocking {
            // Each step runs under the session of the party who takes it: the buyer raises the
            // dispute, the seller offers, and the buyer accepts.
            repository.transactionAction(id, "raise_dispute", reason = "The concepts never arrived.")
            val dispute = repository.refreshTransaction().data.disputes[0].id
            signIn("seller")
            // The offer gives the buyer the full 50_000, which is GHS 500.00.
            repository.workflowAction(WorkflowRequest(id, dispute, "offer_refund", buyerAmount = 50_000))
            val offer = signIn("buyer").workflow!!.disputes[0].offers[0].id
            repository.workflowAction(WorkflowRequest(id, dispute, "accept_offer", offerId = offer))
        }
        show(signIn("buyer"))
        // 500.00 less a 5.00 fee leaves 495.00.
        waitFor("you receive GHS 495.00")
        tap("Choose bank")
        compose.onAllNodesWithText("GCB Bank", substring = true)[0].performClick()
        type("Account number", "0123456789")
        type("Account name", "Esi Buyer")
        tap("Withdraw refund")
        waitFor("Withdrawal GHS 500.00 · Pending")
        // Only the last four digits are compared, because the stored account number is masked.
        assertEquals("0123456789".takeLast(4), stub.withdrawals().last()["account_number_masked"].asString.takeLast(4))
    }
}
