/*
 * UI tests for the support, privacy request and clear-local-data screens, each run after a Master
 * registers through the repository. A fake activity result registry answers every picker launch at
 * once with one temp image, so adding a screenshot or a reply image never leaves the test. The
 * support test follows a ticket through a failed send, a retried send, opening its thread and
 * replying. It then checks sends whose list reload fails afterwards. The stub's failNext makes the
 * next matching request fail, and the tickets the stub stores show what reached the server.
 */
package com.prilevio.notralo.ui

import android.net.Uri
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.core.app.ActivityOptionsCompat
import com.prilevio.notralo.StubTest
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class SupportScreensTest : StubTest() {
    /**
     * Each test registers its own email and code so the accounts differ.
     */
    private fun signIn(email: String, code: String) = runBlocking {
        repository.registerMaster("Support Tester", email, "+233201110000", code)
    }

    /**
     * Polls for up to 30 seconds until at least one node with the text exists, because sends and
     * loads finish in the background.
     */
    private fun waitForText(text: String, substring: Boolean = false) = compose.waitUntil(30_000) {
        compose.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Works like waitForText but takes any matcher, for nodes that must meet several conditions at
     * once.
     */
    private fun waitFor(matcher: SemanticsMatcher) = compose.waitUntil(30_000) {
        compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()
    }

    // GetContent answers at once with a small PNG file, as a picker would.
    private val picked: Uri = Uri.fromFile(
        File.createTempFile("shot", ".png").apply { writeBytes(byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47)) },
    )
    private val pickerOwner = object : ActivityResultRegistryOwner {
        override val activityResultRegistry = object : ActivityResultRegistry() {
            // This dispatchResult overload hands picked straight to the launcher's callback
            // without going through the contract. Each launch therefore yields the same single
            // Uri.
            override fun <I, O> onLaunch(requestCode: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
                dispatchResult(requestCode, picked)
            }
        }
    }

    @Test
    fun ticketWithScreenshotIsKeptOnFailureThenSentOpenedAndAnswered() {
        signIn("support@example.com", "SUPPORT-CODE-1")
        compose.setContent {
            CompositionLocalProvider(LocalActivityResultRegistryOwner provides pickerOwner) { SupportScreen(repository) }
        }
        compose.onNodeWithText("Subject").performTextInput("Refund missing")
        compose.onNodeWithText("Message").performTextInput("My refund has not arrived.")
        compose.onNodeWithText("Add screenshot").performClick()
        // The count updates straight away because the fake registry answers inside the click.
        compose.onNodeWithText("1 screenshot(s) picked").assertExists()

        // A failed send keeps what was typed and picked.
        stub.failNext("support/tickets.php", 500)
        compose.onNodeWithText("Send ticket").performClick()
        waitForText("The server could not complete the request", substring = true)
        compose.onNodeWithText("Refund missing").assertExists()
        compose.onNodeWithText("1 screenshot(s) picked").assertExists()
        // The failed send stored nothing, so the retry below creates the only ticket.
        assertTrue(stub.tickets().isEmpty())

        compose.onNodeWithText("Send ticket").performClick()
        waitForText("was sent.", substring = true)
        val ticket = stub.tickets().single()
        val number = ticket.getAsJsonObject("ticket")["ticket_number"].asString
        compose.onNodeWithText("Ticket $number was sent.").assertExists()
        // The screenshot picked before the failure is still sent with the ticket's first message.
        assertEquals(1, ticket.getAsJsonArray("messages")[0].asJsonObject.getAsJsonArray("attachments").size())
        // The picks are cleared only after a send succeeds.
        compose.onNodeWithText("0 screenshot(s) picked").assertExists()

        // Later scrolls reuse this one scrollable node to reach the list, the thread and their
        // buttons.
        val list = compose.onNode(hasScrollAction())
        list.performScrollToNode(hasText("Refund missing"))
        compose.onNodeWithText("Refund missing").performClick()
        waitForText("Thanks, we received ticket", substring = true)
        compose.onNodeWithText("Reply").performTextInput("Here is the receipt.")
        // Add image gets one image straight away from the fake picker.
        compose.onNodeWithText("Add image").performClick()
        list.performScrollToNode(hasText("Send reply"))
        compose.onNodeWithText("Send reply").performClick()
        // The sent reply shows in the thread and the reply form starts empty again.
        waitForText("0 image(s) picked")
        val messages = stub.tickets().single().getAsJsonArray("messages")
        // There are three messages now; the third is the reply just sent, carrying its one image.
        assertEquals(3, messages.size())
        assertEquals(1, messages[2].asJsonObject.getAsJsonArray("attachments").size())
        list.performScrollToNode(hasText("Here is the receipt."))

        // A reply and a ticket that are sent though the list then fails to reload leave the forms free.
        stub.failNext("GET support/tickets.php", 500)
        list.performScrollToNode(hasText("Reply"))
        compose.onNodeWithText("Reply").performTextInput("One more thing.")
        list.performScrollToNode(hasText("Send reply"))
        compose.onNodeWithText("Send reply").performClick()
        // Waits until the Reply field no longer holds the sent text, which shows the form was
        // cleared even though the list reload failed.
        waitFor(hasSetTextAction() and hasText("Reply") and hasText("One more thing.").not())
        compose.onNodeWithText("Reply").performTextInput("And another.")
        // The button becomes enabled again after new text is typed, so the failed reload left no
        // send running.
        waitFor(hasText("Send reply") and isEnabled())
        list.performScrollToNode(hasText("Back"))
        compose.onNodeWithText("Back").performClick()
        // Only GET requests fail, so the ticket POST below goes through and only the reload after
        // it fails.
        stub.failNext("GET support/tickets.php", 500)
        list.performScrollToNode(hasText("Send ticket"))
        compose.onNodeWithText("Subject").performTextInput("Second ticket")
        compose.onNodeWithText("Message").performTextInput("Another question.")
        compose.onNodeWithText("Send ticket").performClick()
        waitFor(hasSetTextAction() and hasText("Subject") and hasText("Second ticket").not())
        compose.onNodeWithText("Subject").performTextInput("Third ticket")
        compose.onNodeWithText("Message").performTextInput("A last question.")
        waitFor(hasText("Send ticket") and isEnabled())
        // There are two tickets, the first and Second ticket; the Third ticket is typed but never
        // sent.
        assertEquals(2, stub.tickets().size)
    }

    @Test
    fun privacyRequestIsSubmittedAndListed() {
        signIn("privacy@example.com", "PRIVACY-CODE-1")
        compose.setContent { PrivacyRequestsScreen(repository) }
        waitForText("Financial records are preserved.")
        compose.onNodeWithText("Deletion").performClick()
        compose.onNodeWithText("Details (optional)").performTextInput("Close my account")
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("Submit request"))
        compose.onNodeWithText("Submit request").performClick()
        waitForText("was submitted.", substring = true)
        val request = stub.privacyRequests().single()
        // Choosing Deletion is sent as the request_type deletion.
        assertEquals("deletion", request["request_type"].asString)
        compose.onNodeWithText("Request ${request["request_id"].asString} was submitted.").assertExists()
        // The listed request shows its type and pending status, along with the details typed
        // above.
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("Deletion · pending"))
        compose.onNodeWithText("Close my account").assertExists()
    }

    @Test
    fun clearLocalDataEndsTheStoredSession() {
        signIn("clear@example.com", "CLEAR-CODE-1")
        var cleared = false
        compose.setContent { ClearLocalDataScreen(repository, onCleared = { cleared = true }) }
        // hasClickAction separates the button from other text with the same words; the second
        // click, on Clear, confirms.
        compose.onNode(hasText("Clear local data") and hasClickAction()).performClick()
        compose.onNodeWithText("Clear").performClick()
        // These checks run right after the click, with no wait.
        assertTrue(cleared)
        assertFalse(repository.hasSession())
    }
}
