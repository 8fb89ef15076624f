package com.prilevio.notralo.ui

import androidx.compose.ui.Modifier
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.prilevio.notralo.StubTest
import com.prilevio.notralo.data.api.ShopCheckoutMilestoneRequest
import com.prilevio.notralo.data.api.TransactionCreateRequest
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config

// Jobs 8–18: Secure Access and the Master dashboard against the stub; the stub lives for the class,
// so each test uses its own email and Master Code. A tall screen keeps every row composed.
@Config(qualifiers = "w400dp-h3000dp")
class AccessScreenTest : StubTest() {
    // Waits for [shown], since nothing but the restore runs until the stored session is checked.
    private fun open(target: AccessLaunchTarget, shown: String) {
        // This sets the content once per test. The compose rule comes from StubTest.
        compose.setContent { AccessScreen(repository, Modifier, target) }
        see(shown)
    }

    // The first call of a test class also pays for Robolectric's and OkHttp's warm-up.
    private fun see(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    private fun type(label: String, value: String) = compose.onNodeWithText(label).performTextInput(value)
    private fun retype(label: String, value: String) = compose.onNodeWithText(label).performTextReplacement(value)
    private fun tap(text: String) = compose.onNodeWithText(text).performClick()
    /**
     * onNode fails when more than one node matches, so this needs a single toggleable on screen.
     */
    private fun accept() = compose.onNode(isToggleable()).performClick()

    /**
     * This goes through the repository and leaves it signed in as this Master. Later screens open
     * on the dashboard because of that session.
     */
    private fun register(email: String, code: String) =
        runBlocking { repository.registerMaster("Ama Owusu", email, "+233201234567", code) }

    // The Master buys from kofi@example.com, who gets the seller code by email.
    private fun createTransaction(email: String): String = runBlocking {
        // The key is built from the email, so each test's creation request has its own key.
        repository.createTransaction(
            "key-$email",
            TransactionCreateRequest("Phone case", "Blue", 5000, "Ama", "Kofi", "buyer", email, "+233201234567",
                "kofi@example.com", "+233241234567", 3),
        ).transactionId
    }

    @Test
    fun registerSignOutAndSignInWithMasterCode() {
        open(AccessLaunchTarget.REGISTER, "Ghana (+233)")
        type("Display name", "Ama Owusu")
        type("Email", "owusu@example.com")
        // The local number entered here is shown later as +233201234567.
        type("WhatsApp number", "0201234567")
        type("New Master Code", "ama-code-1")
        // The confirmation differs on purpose, to reach the mismatch error first.
        type("Confirm Master Code", "ama-code-2")
        accept()
        tap("Create account")
        see("The Master Codes do not match.")
        retype("Confirm Master Code", "ama-code-1")
        tap("Create account")
        see("Master Dashboard")
        see("+233201234567")
        tap("Sign out")
        see("Master Code sign-in")
        type("Master Code", "not-the-code")
        tap("Sign in")
        see("That Master Code is incorrect")
        retype("Master Code", "ama-code-1")
        tap("Sign in")
        see("Ama Owusu")
    }

    @Test
    fun transactionCodeSignInShowsTheTransaction() {
        register("buyer@example.com", "buyer-code-1")
        createTransaction("buyer@example.com")
        // Signing out means the screen opens on transaction sign-in instead of restoring the
        // Master session.
        runBlocking { repository.logout() }
        open(AccessLaunchTarget.TRANSACTION, "Transaction code sign-in")
        type("Transaction access code", "WRONG123")
        tap("Open transaction")
        see("That transaction access code is incorrect")
        // sentCodes holds the code the stub emailed to each address.
        retype("Transaction access code", stub.sentCodes.getValue("kofi@example.com"))
        tap("Open transaction")
        see("Phone case")
        // A lookup still running when the user signs out is cancelled with the screen, not failed.
        val held = CountDownLatch(1)
        val served = stub.server!!.dispatcher
        // While this dispatcher is installed, lookup requests block on the latch, so the refresh
        // is still running at sign-out.
        stub.server!!.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                if (request.path!!.endsWith("transactions/lookup.php")) held.await()
                return served.dispatch(request)
            }
        }
        try {
            tap("Refresh")
            tap("Sign out")
            see("Sign in with transaction code")
            // This waits until the UI is idle after sign-out, before the held request is let go.
            compose.waitForIdle()
        } finally {
            // This is done in finally so the server thread is freed and the stub's dispatcher
            // restored even if the test fails. The stub is shared with later tests.
            held.countDown()
            stub.server!!.dispatcher = served
        }
        // Answering the held lookup after sign-out does not change the screen sign-out left.
        compose.onNodeWithText("Transaction code sign-in").assertDoesNotExist()
    }

    @Test
    fun aStoreOrderIsPaidByCardFromItsBuyerCode() {
        // The product is found by its title, then its id is read.
        val logo = stub.products("kente-corner").first { it["title"].asString == "Custom Logo Design" }["id"].asString
        val (id, buyerCode) = sellerCheckout(repository, "kente-corner", logo,
            listOf(ShopCheckoutMilestoneRequest("Concepts", 20000, 3), ShopCheckoutMilestoneRequest("Final files", 20000, 2)))
        open(AccessLaunchTarget.TRANSACTION, "Transaction code sign-in")
        type("Transaction access code", buyerCode)
        tap("Open transaction")
        see("Status: Created")
        tap("Pay now")
        // The first milestone of 20000 shows as GHS 208.00 once the fee is included.
        see("Milestone 1 · GHS 208.00 with fee")
        type("Card number", "4187427415564246")
        type("MM", "12")
        type("YY", "30")
        type("CVV", "828")
        tap("Pay")
        see("Card PIN")
        type("Card PIN", "1234")
        tap("Continue payment")
        see("One-time code")
        type("One-time code", stub.sentCodes.getValue("kwame@example.com"))
        tap("Continue payment")
        see("Payment pending")
        // The stub settles the payment for this reference. The screen then moves on through its
        // own polling.
        stub.markPaid(repository.pendingPayment(id)!!.reference!!)
        see("Back to transaction")
        tap("Back to transaction")
        see("Status: Funded")
    }

    @Test
    fun recoverAndResetMasterCode() {
        register("lost@example.com", "lost-code-1")
        runBlocking { repository.logout() }
        open(AccessLaunchTarget.RECOVER_MASTER, "Ghana (+233)")
        type("Email", "lost@example.com")
        type("WhatsApp number", "0201234567")
        tap("Send verification code")
        see("a verification code has been sent")
        // A wrong verification code surfaces as HTTP 403.
        type("Verification code", "000000")
        type("New Master Code", "found-code-1")
        type("Confirm Master Code", "found-code-1")
        tap("Reset Master Code")
        see("HTTP 403")
        retype("Verification code", stub.sentCodes.getValue("lost@example.com"))
        tap("Reset Master Code")
        see("Master Code changed. Sign in with your new Master Code.")
        type("Master Code", "found-code-1")
        tap("Sign in")
        see("Master Dashboard")
    }

    @Test
    fun recoverTransactionCodeAndIds() {
        register("ids@example.com", "ids-code-1")
        val id = createTransaction("ids@example.com")
        runBlocking { repository.logout() }
        open(AccessLaunchTarget.RECOVER_TRANSACTION, "Recover transaction code")
        type("Transaction ID", id)
        tap("seller")
        type("Email on the transaction", "kofi@example.com")
        tap("Send transaction code")
        see("the access code has been sent")
        // The second element of an outbox entry holds the message text.
        assertTrue(stub.outbox.last().second.contains("seller access code for transaction $id"))
        type("Email for transaction IDs", "ids@example.com")
        tap("Send transaction IDs")
        see("their IDs have been sent")
        assertTrue(stub.outbox.last().second.contains(id))
    }

    @Test
    fun createShopRefusesAnInvalidGhanaCardThenUsesReferrals() {
        register("shop@example.com", "shop-code-1")
        open(AccessLaunchTarget.CHOOSE, "Create a shop")
        tap("Create a shop")
        see("Ghana (+233)")
        type("Shop name", "Ama Shoes")
        type("Shop phone", "0201234567")
        // A number in this format fails the check, so no shop is created.
        type("Ghana Card number", "GHA-123")
        type("Withdrawal PIN", "1357")
        type("Confirm withdrawal PIN", "1357")
        accept()
        tap("Create shop")
        see("Enter a valid Ghana Card number.")
        // Lowercase input passes because the number is normalized before the check.
        retype("Ghana Card number", "gha-123456789-0")
        tap("Create shop")
        see("Shop created. It is now part of your Master Dashboard.")
        see("Shop: Ama Shoes")
        see("Referral code: REF")
        tap("Withdraw commission")
        see("Withdrawal request submitted.")
        // A refresh clears the earlier referral message.
        tap("Refresh referrals")
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Withdrawal request submitted.").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun changeMasterCode() {
        register("change@example.com", "old-code-1")
        open(AccessLaunchTarget.CHOOSE, "Master Dashboard")
        tap("Change Master Code")
        type("Current Master Code", "old-code-1")
        type("New Master Code", "new-code-1")
        type("Confirm new Master Code", "new-code-1")
        tap("Save new Master Code")
        // Changing the code ends the session and returns to sign-in.
        see("Master Code changed. Sign in again with your new Master Code.")
        see("Master Code sign-in")
        // This throws if the new code is rejected.
        runBlocking { repository.loginMaster("new-code-1") }
    }

    @Test
    fun theDashboardShowsTheUnreadCountTheInboxReports() {
        register("unread@example.com", "unread-code-1")
        // This support ticket leads to the one unread notification counted below.
        runBlocking { repository.createSupportTicket("Payment question", "Where is my refund?") }
        open(AccessLaunchTarget.CHOOSE, "Master Dashboard")
        tap("Notifications")
        see("Unread: 1")
        tap("← Master Dashboard")
        see("Notifications (1 unread)")
    }

    @Test
    fun restoreOpensSignedInAndOpensATransaction() {
        register("restore@example.com", "restore-code-1")
        createTransaction("restore@example.com")
        // The MASTER target with a stored session restores straight to the dashboard, which lists
        // the one transaction.
        open(AccessLaunchTarget.MASTER, "Transactions (1)")
        tap("Open")
        see("← Master Dashboard")
        tap("← Master Dashboard")
        tap("Refresh")
        see("Phone case")
    }
}
