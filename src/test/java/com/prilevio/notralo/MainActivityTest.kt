package com.prilevio.notralo

import android.content.Intent
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.assertCountEquals
import androidx.test.core.app.ActivityScenario
import com.prilevio.notralo.stub.StubBackend
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The start jobs, from MainActivity as the launcher opens it, against the stub started as StubTest does. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private var scenario: ActivityScenario<MainActivity>? = null

    /**
     * The stub is shared by the whole class, so every launch sets all three gate values. The
     * defaults give a plain start with no update prompt. The previous scenario is closed first so
     * only one activity is running.
     */
    private fun launch(maintenance: Boolean = false, latest: Int = 55, minimum: Int = 1) {
        scenario?.close()
        stub.maintenance = maintenance
        stub.latestVersionCode = latest
        stub.minimumVersionCode = minimum
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    /**
     * This fails the test with a timeout after 30 s. It matches any node whose text contains the
     * given string.
     */
    private fun waitFor(text: String) =
        compose.waitUntil(30_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    private fun back() = scenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }

    /**
     * The Elvis operator makes this return Unit when no scenario was launched.
     */
    @After
    fun close() = scenario?.close() ?: Unit

    @Test
    fun startsThroughTheGateToHomeWithTheOptionalUpdate() {
        // Only the first status request fails, so the gate shows its retry screen once.
        stub.failNext("app/status", 500)
        // The latest code is raised one above the default while the minimum stays 1. That
        // combination leads to the optional "Update available" prompt.
        launch(latest = 56)
        waitFor("Check your internet connection and try again.")
        // The answer comes after the loading screen has replaced the retry screen.
        stub.answerDelayMillis = 500
        compose.onNodeWithText("Retry").performClick()
        waitFor("Update available")
        // The stub outlives this test, so the delay is reset for the tests that follow.
        stub.answerDelayMillis = 0
        compose.onNodeWithText("Later").performClick()
        compose.onNodeWithText("Start Secure Purchase").assertExists()
        // "Later" must remove the prompt, not just leave it under the home screen.
        compose.onAllNodesWithText("Update available").assertCountEquals(0)
    }

    @Test
    fun maintenanceAndUpdateRequiredBlockTheApp() {
        launch(maintenance = true)
        waitFor("Notralo is under maintenance")
        compose.onNodeWithText("Notralo is being updated. Please try again in a few minutes.").assertExists()

        // A minimum of 56 is above the default latest of 55, which leads to "Update required".
        launch(minimum = 56)
        waitFor("Update required")
        compose.onNodeWithText("Open update page").performClick()
        scenario!!.onActivity {
            // Robolectric records the started intent here instead of opening an app store.
            val opened = shadowOf(it).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, opened.action)
            assertEquals("market://details?id=com.prilevio.notralo", opened.dataString)
        }
    }

    @Test
    fun connectionCheckShowsItsNinePassedChecks() {
        launch()
        waitFor("Start Secure Purchase")
        // The row can be below the fold, so the scrollable container is scrolled to it before the
        // click.
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Connection check"))
        compose.onNodeWithText("Connection check").performClick()
        waitFor("Brand foundation ready")
        compose.onNodeWithText("all 9 API checks passed", substring = true).assertExists()
        // There is exactly one PASS label per check, nine in all.
        compose.onAllNodesWithText("PASS").assertCountEquals(9)
        back()
        waitFor("Start Secure Purchase")
    }

    @Test
    fun startSecurePurchaseSignsInOnTheAccessTabThenOpensCreation() {
        launch()
        waitFor("Start Secure Purchase")
        // No session yet: the Access tab opens in Master Code sign-in.
        compose.onNodeWithText("Start Secure Purchase").performClick()
        waitFor("Master Code sign-in")
        compose.onNodeWithText("Master Code").performTextInput("AMA-DEMO-2468")
        compose.onNodeWithText("Sign in").performClick()
        waitFor("Master Dashboard")
        waitFor("Shop: Ama's Gadgets")
        compose.onNodeWithText("Home").performClick()
        compose.onNodeWithText("Start Secure Purchase").performClick()
        waitFor("Transaction details")
    }

    @Test
    fun backReturnsHomeAndAsksBeforeExiting() {
        launch()
        waitFor("Start Secure Purchase")
        compose.onNodeWithText("Stores").performClick()
        waitFor("Filter stores")
        back()
        waitFor("Start Secure Purchase")
        compose.onNodeWithText("Help").performClick()
        waitFor("How escrow works")
        back()
        waitFor("Start Secure Purchase")
        // Back on the home screen asks before exiting. "Continue" keeps the app open, and a second
        // back asks again.
        back()
        compose.onNodeWithText("Continue").performClick()
        compose.onNodeWithText("Start Secure Purchase").assertExists()
        back()
        compose.onNodeWithText("Exit").performClick()
        scenario!!.onActivity { assertTrue(it.isFinishing) }
    }

    companion object {
        private lateinit var stub: StubBackend

        @BeforeClass
        @JvmStatic
        fun startStub() {
            stub = StubBackend()
            // The property is set before any launch, so the app's clients use this stub's address.
            System.setProperty("notralo.api.base.url", stub.start())
        }

        @AfterClass
        @JvmStatic
        fun stopStub() = stub.shutdown()
    }
}
