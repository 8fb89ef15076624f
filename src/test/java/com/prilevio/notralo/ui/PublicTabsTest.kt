package com.prilevio.notralo.ui

import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import com.prilevio.notralo.StubTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class PublicTabsTest : StubTest() {
    /**
     * onNode needs exactly one scrollable node, so each screen must have a single scrolling list.
     */
    private fun scrollTo(matcher: SemanticsMatcher) = compose.onNode(hasScrollToNodeAction()).performScrollToNode(matcher)

    /**
     * Waits for a network result, scrolling the list to it: rows below the fold are not composed.
     * A result written on OkHttp's thread is applied here too, as the app's main thread would.
     */
    private fun waitFor(matcher: SemanticsMatcher) = compose.waitUntil(30_000) {
        Snapshot.sendApplyNotifications()
        // scrollTo throws while the node does not exist yet; runCatching turns that into another
        // poll.
        runCatching { scrollTo(matcher) }.isSuccess
    }

    private fun waitFor(text: String) = waitFor(hasText(text, substring = true))

    /**
     * Scrolls first so the row is composed before the click.
     */
    private fun tap(matcher: SemanticsMatcher) { scrollTo(matcher); compose.onNode(matcher).performClick() }

    /** A node of one product's cart line (the line's card holds the title and its controls). */
    private fun inLine(title: String, text: String) = hasText(text) and hasParent(hasAnyChild(hasText(title)))

    @Test
    fun homeSearchFindsAStoresProduct() {
        compose.setContent { HomePublicScreen(Modifier, {}, {}, {}) }
        scrollTo(hasText("Search"))
        compose.onNodeWithText("Search stores and products").performTextInput("kente")
        compose.onNodeWithText("Search").performClick()
        waitFor("Kente Corner · 2 products")
        waitFor("Handwoven Kente Cloth")
        waitFor("Kente Corner · GHS 900.00")
    }

    @Test
    fun cartSurvivesLeavingTheStoreAndChecksOutOnce() {
        compose.setContent { StoresPublicScreen(Modifier) }
        waitFor("Ama's Gadgets ✓")
        compose.onNodeWithText("Ama's Gadgets ✓").performClick()
        waitFor("Refurbished Phone X2")
        repeat(2) { tap(inLine("Refurbished Phone X2", "Add more")) }
        // The quantity field follows Add more, so an edit starts from the added quantity.
        compose.onNode(inLine("Refurbished Phone X2", "2")).assertExists()
        tap(inLine("USB-C Charger 65W", "Add more"))
        // One charger at GHS 150.00.
        compose.onNode(inLine("USB-C Charger 65W", "Subtotal: GHS 150.00")).assertExists()

        // Back to the list and into the store again: the cart is read back from the device.
        scrollTo(hasText("← Stores"))
        compose.onNodeWithText("← Stores").performClick()
        waitFor("Ama's Gadgets ✓")
        compose.onNodeWithText("Ama's Gadgets ✓").performClick()
        waitFor("Refurbished Phone X2")
        // Two phones: 2 × 1250.00 = 2500.00; with the charger the cart is 2500.00 + 150.00 =
        // 2650.00.
        compose.onNode(inLine("Refurbished Phone X2", "Subtotal: GHS 2500.00")).assertExists()
        scrollTo(hasText("Cart total: GHS 2650.00"))

        scrollTo(hasText("Your name"))
        compose.onNodeWithText("Your name").performTextInput("Abena Asante")
        compose.onNodeWithText("Email").performTextInput("abena@example.com")
        compose.onNodeWithText("Phone").performTextInput("201111222")
        // The form must have exactly one toggleable control.
        tap(isToggleable())

        // The first attempt fails on the server; the retry places the order once, under the same key.
        stub.failNext("shop/checkout", 500)
        tap(hasText("Place secure order"))
        waitFor("The server could not complete the request.")
        // Waits for the failed request to end and the button to be enabled again.
        waitFor(hasText("Place secure order") and isEnabled())
        compose.onNodeWithText("Place secure order").performClick()
        waitFor("Order placed")
        // single() fails if the retry stored a second checkout entry.
        val order = stub.idempotent.filterKeys { it.startsWith("checkout:") }.values.single().asJsonObject
        val id = order.get("transaction_id").asString
        scrollTo(hasText("Transaction ID: $id"))
        compose.onNodeWithText("Buyer code: ${order.get("buyer_code").asString}").assertExists()
        assertEquals("Abena Asante", stub.transaction(id)!!.get("buyer_name").asString)
        val stock = stub.products("amas-gadgets").associate { it.get("title").asString to it.get("stock_qty").asInt }
        // Remaining stock after this one order of 2 phones and 1 charger.
        assertEquals(listOf(3, 19), listOf(stock["Refurbished Phone X2"], stock["USB-C Charger 65W"]))
        // A placed order clears the cart.
        assertTrue(CartStore(app).load("amas-gadgets").isEmpty())
    }

    @Test
    fun failedStoreLoadShowsItsMessageAndRetry() {
        // Only the first store list request fails; Retry gets the real list.
        stub.failNext("stores/list", 500)
        compose.setContent { StoresPublicScreen(Modifier) }
        waitFor("The server could not complete the request.")
        compose.onNodeWithText("Retry").performClick()
        waitFor("Kente Corner")
    }

    @Test
    fun helpOpensAPageAndGoesBackHome() {
        var home = false
        // The trailing lambda is the Home callback.
        compose.setContent { HelpPublicScreen(Modifier) { home = true } }
        waitFor("How escrow works")
        compose.onNodeWithText("How escrow works").performClick()
        waitFor("Pay safely")
        compose.onNodeWithText("• Pay into escrow", substring = true).assertExists()
        compose.onNodeWithText("← Help").performClick()
        waitFor("Disputes")
        compose.onNodeWithText("← Home").performClick()
        assertTrue(home)
    }
}
