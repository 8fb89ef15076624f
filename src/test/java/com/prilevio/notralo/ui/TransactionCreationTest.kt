/*
 * UI tests for creating an escrow transaction as a signed-in Master and then paying for it by
 * card. openReview registers a Master, fills the form and asks for the server's preview; createdId
 * waits for the created screen and reads the id from it. The first test checks a preview error,
 * the fee, and that a failed create retried from the screen reuses one idempotency key. The second
 * test walks a card payment through PIN and one-time code, a pending state that survives leaving
 * the screen, and a 429 on verify before the payment is funded.
 */
package com.prilevio.notralo.ui

import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.prilevio.notralo.StubTest
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

// Jobs 19 and 20: create an escrow transaction as a signed-in Master, then pay for it.
class TransactionCreationTest : StubTest() {
    /**
     * The second argument of onAllNodesWithText is the substring flag.
     */
    private fun waitFor(text: String, substring: Boolean = false, ms: Long = 30_000) =
        compose.waitUntil(ms) { compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Scrolls the field into view first, then adds the text to what the field already holds.
     */
    private fun type(label: String, text: String) = compose.onNodeWithText(label).performScrollTo().performTextInput(text)

    private fun tap(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    /**
     * Clicks without scrolling; used for the top bar's back arrow.
     */
    private fun tapBar(text: String) = compose.onNodeWithText(text).performClick()

    /**
     * Joins every Text value of the matched node; a node with one text gives just that text.
     */
    private fun shownText(prefix: String) = compose.onNodeWithText(prefix, substring = true).fetchSemanticsNode()
        .config[SemanticsProperties.Text].joinToString { it.text }

    /** Registers [email] as a Master, fills the form and gets to the server's preview. */
    private fun openReview(email: String, sellerPhone: String = "0241234567") {
        runBlocking { repository.registerMaster("Abena Buyer", email, "+233201234567", "code-$email") }
        compose.setContent { TransactionCreationScreen(repository, Modifier, onBack = {}) }
        // The creator's contact is filled from the Master account.
        waitFor(email)
        type("Title", "Used laptop")
        type("Amount (GHS)", "150")
        type("Their name", "Yaw Seller")
        type("Their email", "yaw@test.example")
        type("Their phone", sellerPhone)
        tap("Review transaction")
    }

    private fun createdId(): String {
        waitFor("Transaction created")
        return shownText("Transaction ID: ").removePrefix("Transaction ID: ")
    }

    @Test
    fun previewThenCreate_retryKeepsTheIdempotencyKey() {
        // Starts with seller phone 12 so that the first preview returns an error.
        openReview("abena@test.example", sellerPhone = "12")
        // The preview's error keeps the form on screen.
        waitFor("Enter a valid phone number for the seller.", substring = true)
        type("Their phone", "341234567")
        tap("Review transaction")
        // 150 plus a 3.00 fee gives the 153.00 the buyer pays.
        waitFor("Buyer pays: GHS 153.00")
        compose.onNodeWithText("Escrow fee: GHS 3.00").assertExists()

        // The first create gets a 500; the retry from the same screen then succeeds.
        stub.failNext("transactions/create.php", 500)
        tap("Create transaction")
        waitFor("The server could not complete the request.", substring = true)
        tap("Create transaction")
        val id = createdId()

        val held = stub.transaction(id)!!
        assertEquals("Used laptop", held.get("title").asString)
        // 150 GHS is stored as 15000.
        assertEquals(15000L, held.get("amount").asLong)
        assertEquals("yaw@test.example", held.get("seller_contact").asString)
        assertEquals("Your code: ${held.get("buyer_code").asString}", shownText("Your code: "))
        // The failed create and its retry (the last two creates the stub saw) carried one key.
        val keys = generateSequence { stub.server!!.takeRequest(0, TimeUnit.SECONDS) }
            .filter { it.path!!.endsWith("transactions/create.php") }.map { it.getHeader("Idempotency-Key") }.toList().takeLast(2)
        // The sequence stops at the first null from takeRequest. The last two create requests are
        // the failed create and its retry, so their keys must be equal.
        assertEquals(2, keys.size)
        assertEquals(keys[0], keys[1])
    }

    @Test
    fun cardPayment_pinAndOtp_pendingThenFunded_429Waits() {
        openReview("efua@test.example")
        waitFor("Create transaction")
        tap("Create transaction")
        val id = createdId()
        tap("Pay now")
        waitFor("Payments available", substring = true)
        type("Card number", "4187427415564246")
        type("MM", "12")
        type("YY", "30")
        type("CVV", "828")
        tap("Pay")
        waitFor("Card PIN")
        type("Card PIN", "1234")
        tap("Continue payment")
        waitFor("One-time code")
        type("One-time code", stub.sentCodes.getValue("efua@test.example"))
        tap("Continue payment")
        waitFor("Payment pending (check 1).")

        // Leaving payment and coming back finds the stored attempt again.
        tapBar("←")
        tap("Pay now")
        waitFor("Payment pending (check 1).")

        // A 429 on verify is waited out, then polling goes on until the payment is marked paid.
        stub.failNext("payments/verify.php", 429, 1)
        // After the 429 the screen shows a wait before the next check, and checking goes on until
        // markPaid below.
        waitFor("Checking again in 1 s.", substring = true)
        // Marks the payment paid on the stub, using the reference the repository stored for this
        // transaction's pending payment.
        stub.markPaid(repository.pendingPayment(id)!!.reference!!)
        waitFor("Payment received. The escrow is funded.")
        assertEquals("funded", stub.transaction(id)!!.get("status").asString)
        tap("Back to transaction")
        waitFor("Status: funded")
    }
}
