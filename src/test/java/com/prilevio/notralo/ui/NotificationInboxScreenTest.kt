/*
 * Tests NotificationInboxScreen against the stub backend. A Master is registered to get a session,
 * and events are created through the repository or directly in the stub. The screen's unread line,
 * its onUnreadChanged callback and its paging are then compared with the stub's own records. The
 * last test expires the tokens and refuses the refresh, so the screen's load fails and the session
 * ends.
 */
package com.prilevio.notralo.ui

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import com.prilevio.notralo.StubTest
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class NotificationInboxScreenTest : StubTest() {
    /**
     * Registers a Master and returns its principal as "M:" plus the account id, the form used to
     * match notification recipients.
     */
    private fun signIn(email: String, code: String): String = runBlocking {
        "M:" + repository.registerMaster("Inbox Tester", email, "+233201110000", code).data.masterAccount.id
    }

    private fun waitForText(text: String, substring: Boolean = false) = compose.waitUntil(30_000) {
        compose.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun stubEventsShowAsUnreadAndOpeningOrMarkingAllReadsThem() {
        val principal = signIn("inbox@example.com", "INBOX-CODE-1")
        // Counts this principal's stub notifications with no read_at, the server-side count the UI
        // is checked against.
        val unreadInStub = { stub.notifications().count { it["recipient"].asString == principal && it["read_at"].isJsonNull } }
        // Two events of the stub's own: a support ticket and a privacy request each notify the sender.
        runBlocking {
            repository.createSupportTicket("Payment question", "Where is my refund?")
            repository.submitPrivacyRequest("access", null)
        }
        var reported = -1
        // Holds the last onUnreadChanged value; -1 means it never fired.
        compose.setContent { NotificationInboxScreen(repository, onUnreadChanged = { reported = it }) }
        waitForText("Unread: 2")
        assertEquals(2, reported)

        // Opening one notification marks it read in the stub as well, lowering both counts.
        compose.onNodeWithText("Support replied").performClick()
        waitForText("Unread: 1")
        compose.onNodeWithText("Close").assertExists() // the opened notification shows
        assertEquals(1, reported)
        assertEquals(1, unreadInStub())

        compose.onNodeWithText("Mark all read").performClick()
        waitForText("Unread: 0")
        assertEquals(0, reported)
        assertEquals(0, unreadInStub())
    }

    @Test
    fun secondPageLoadsWithoutDuplicates() {
        val principal = signIn("pages@example.com", "PAGES-CODE-1")
        (1..35).forEach { stub.note(principal, "test", "Note $it", "Event $it") }
        compose.setContent { NotificationInboxScreen(repository) }
        waitForText("Note 35")
        // A new event shifts the offsets, so the second page starts with a row the first already has.
        stub.note(principal, "test", "Note 36", "Event 36")
        val list = compose.onNode(hasScrollAction())
        list.performScrollToNode(hasText("Load more"))
        compose.onNodeWithText("Load more").performClick()
        // The last page leaves no "Load more".
        compose.waitUntil(30_000) {
            compose.onAllNodes(hasText("Load more") or hasText("Loading…")).fetchSemanticsNodes().isEmpty()
        }
        // Note 6 must appear exactly once after both pages are loaded.
        list.performScrollToNode(hasText("Note 6"))
        compose.onAllNodesWithText("Note 6").assertCountEquals(1)
        // Reaching Note 1 shows the second page went on to the oldest note.
        list.performScrollToNode(hasText("Note 1"))
    }

    @Test
    fun anEndedSessionCallsOnSessionExpired() {
        signIn("ended@example.com", "ENDED-CODE-1")
        // Expired tokens force a refresh, which the stub refuses once with 401.
        stub.expireTokens()
        stub.failNext("auth/refresh", 401)
        var expired = false
        compose.setContent { NotificationInboxScreen(repository, onSessionExpired = { expired = true }) }
        // Waiting for idle runs the main looper, where the failed load goes on.
        compose.waitUntil(30_000) { compose.waitForIdle(); expired }
        // The refused refresh leaves the repository with no session.
        assertTrue(!repository.hasSession())
    }
}
