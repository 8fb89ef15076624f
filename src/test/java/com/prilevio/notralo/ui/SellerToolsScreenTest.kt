/*
 * UI tests for the seller tools screen, plus helpers that the other screen tests in this package
 * reuse. openSellerShop registers a Master and opens a shop through the repository. sellerCheckout
 * then buys one product from that shop as a buyer. The two Compose helpers wait up to 30 seconds
 * before acting, because the screen loads and sends in the background. Each test uses its own shop
 * number so the accounts and slugs differ, then drives the screen and checks both the text shown
 * and what the stub server stored.
 */
package com.prilevio.notralo.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.junit4.ComposeContentTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.core.app.ActivityOptionsCompat
import com.prilevio.notralo.StubTest
import com.prilevio.notralo.data.api.LegalAcceptanceRequest
import com.prilevio.notralo.data.api.SellerCreateRequest
import com.prilevio.notralo.data.api.ShopCheckoutItemRequest
import com.prilevio.notralo.data.api.ShopCheckoutMilestoneRequest
import com.prilevio.notralo.data.api.ShopCheckoutRequest
import com.prilevio.notralo.data.repository.AuthRepository
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.annotation.Config

/** Master [n] with a shop (withdrawal PIN 1357), opened as the dashboard does; returns the slug. */
internal fun openSellerShop(repository: AuthRepository, n: Int): String = runBlocking {
    // The code SELLER-CODE-n is what loginMaster later uses to sign back in as this shop's Master.
    repository.registerMaster("Seller $n", "seller$n@example.com", "+23324400000$n", "SELLER-CODE-$n")
    // Every legal document the repository lists is accepted at its current version, keyed by slug.
    val docs = repository.legalDocuments().associate { it.slug to it.version }
    repository.createSeller(
        SellerCreateRequest("Shop Number $n", "Seller $n", "seller$n@example.com", "+23324400000$n", "GH", "ghana_card",
            "GHA-123456789-0", null, "1357", "1357", LegalAcceptanceRequest(true, docs)),
    ).slug
}

/** A buyer checks out one [productId]; returns the transaction id and buyer code. */
internal fun sellerCheckout(
    repository: AuthRepository, slug: String, productId: String, milestones: List<ShopCheckoutMilestoneRequest> = emptyList(),
): Pair<String, String> = runBlocking {
    val docs = repository.legalDocuments().associate { it.slug to it.version }
    // The idempotency key is built from the product id, and the buyer takes a quantity of 1 of
    // that one product.
    val out = repository.shopCheckout("key-$productId", ShopCheckoutRequest(slug, "Kwame Buyer", "kwame@example.com", "+233201110000", "GH", 5,
        listOf(ShopCheckoutItemRequest(productId, 1)), milestones, LegalAcceptanceRequest(true, docs)))
    // Returns the transaction id first and the buyer code second; callers destructure the pair in
    // that order.
    out.transactionId to out.buyerCode
}

/** Buttons stay disabled while a load or a send is running. */
internal fun ComposeContentTestRule.clickEnabled(text: String) {
    // runCatching turns a missing or disabled node into a failed poll rather than a thrown error.
    // waitUntil keeps polling until the node is enabled or 30 seconds pass.
    waitUntil(30_000) { runCatching { onNodeWithText(text).assertIsEnabled() }.isSuccess }
    onNodeWithText(text).performClick()
}

/**
 * Matches by substring, so a caller can wait on part of a longer line, such as an error that
 * carries HTTP 422.
 */
internal fun ComposeContentTestRule.awaitSellerText(text: String) =
    waitUntil(30_000) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

/**
 * The screen is 411 by 2400 dp because these tests find fields and buttons by text without
 * scrolling to them first.
 */
@Config(qualifiers = "w411dp-h2400dp")
class SellerToolsScreenTest : StubTest() {
    /**
     * index picks the nth field with the same label, since each milestone row repeats its labels.
     * Text replacement overwrites what the field holds, so changing Price to 150 in edit mode does
     * not append to 120.
     */
    private fun type(label: String, text: String, index: Int = 0) =
        compose.onAllNodesWithText(label)[index].performTextReplacement(text)

    @Test
    fun addProductWithPhotoAndMilestonesThenEditAndDeactivate() {
        val slug = openSellerShop(repository, 1)
        val photo = File(app.cacheDir, "p.jpg").apply { writeBytes(byteArrayOf(-1, -40, -1, -32, 1, 2, 3)) }
        // GetContent answers with the photo file.
        val picker = object : ActivityResultRegistryOwner {
            override val activityResultRegistry = object : ActivityResultRegistry() {
                // onLaunch must return Unit, so let discards the Boolean from dispatchResult. This
                // overload passes the result through the contract, which reads the Uri from the
                // Intent's data.
                override fun <I, O> onLaunch(requestCode: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) =
                    dispatchResult(requestCode, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo))).let { }
            }
        }
        // Providing the owner here makes every launcher that the screen registers under this
        // composition use the fake registry above.
        compose.setContent { CompositionLocalProvider(LocalActivityResultRegistryOwner provides picker) { SellerToolsScreen(repository) } }
        compose.clickEnabled("Add product")
        type("Title", "Kente stole")
        type("Price", "120")
        type("Stock", "3")
        compose.onNodeWithText("Choose a category").performClick()
        compose.onNodeWithText("Fabrics", substring = true).performClick()
        // Opening Milestones and adding two rows gives the form two sets of milestone fields,
        // which the loop below fills by index.
        compose.onNodeWithText("Milestones").performClick()
        compose.onNodeWithText("Add milestone").performClick()
        compose.onNodeWithText("Add milestone").performClick()
        listOf("Weaving" to "70", "Finishing" to "50").forEachIndexed { i, (title, amount) ->
            type("Milestone title", title, i)
            type("Milestone amount", amount, i)
            type("Delivery days", "5", i)
        }
        compose.onNodeWithText("Add photo").performClick()
        // The save waits until the picked photo is shown on screen, so the photo is sent with the
        // product.
        compose.awaitSellerText("1 photo(s) selected")
        compose.clickEnabled("Save product")
        compose.awaitSellerText("120.00 · stock 3 · Active")
        val stored = stub.products(slug).single()
        assertEquals(1, stored.getAsJsonArray("image_urls").size())
        // Amounts are stored in hundredths: the first milestone, 70, is kept as 7000.
        assertEquals(7000L, stored.getAsJsonArray("milestones")[0].asJsonObject["amount"].asLong)

        // A price the milestones do not add up to is refused (422) and the form stays open.
        compose.clickEnabled("Edit")
        // The milestones still add up to 70 + 50 = 120, so a price of 150 no longer matches them.
        type("Price", "150")
        compose.clickEnabled("Save product")
        compose.awaitSellerText("HTTP 422")
        // Raising the first milestone to 100 gives 100 + 50 = 150, which matches the new price, so
        // the next save succeeds.
        type("Milestone amount", "100", 0)
        compose.clickEnabled("Save product")
        compose.awaitSellerText("150.00 · stock 3 · Active")

        compose.clickEnabled("Deactivate")
        compose.awaitSellerText("150.00 · stock 3 · Inactive")
        // The test checks deactivation on the stored product as well as on screen.
        assertEquals(false, stub.products(slug).single()["is_active"].asBoolean)
    }

    @Test
    fun saveProfileAndChangePhoneWithTheSentCode() {
        openSellerShop(repository, 2)
        compose.setContent { SellerToolsScreen(repository) }
        compose.onNodeWithText("Profile").performClick()
        // The form is edited only after the stored shop name has loaded into it.
        compose.awaitSellerText("Shop Number 2")
        type("Seller name", "Ama Mensah")
        compose.onNodeWithText("Save profile").performClick()
        compose.awaitSellerText("Store profile saved.")
        assertEquals("Ama Mensah", runBlocking { repository.sellerProfile() }.sellerName)

        type("Phone", "+233205550000")
        compose.onNodeWithText("Change phone").performClick()
        compose.awaitSellerText("verification code has been sent")
        // A wrong code is refused with 403 before the real code is tried.
        type("Verification code", "000000")
        compose.onNodeWithText("Verify phone").performClick()
        compose.awaitSellerText("HTTP 403")
        // The stub keeps the code it sent under the account's email.
        type("Verification code", stub.sentCodes.getValue("seller2@example.com"))
        compose.onNodeWithText("Verify phone").performClick()
        compose.awaitSellerText("Phone number verified and updated successfully.")
        assertEquals("+233205550000", runBlocking { repository.sellerProfile() }.phone)
    }

    @Test
    fun ordersListEveryOrderWithItsItems() {
        val slug = openSellerShop(repository, 3)
        // A price of 2000 is shown below as 20.00.
        runBlocking { repository.addProduct("Clay pot", "", 2000, 4, "design", "single", "full_order", emptyList(), emptyList()) }
        val (id, _) = sellerCheckout(repository, slug, stub.products(slug).single()["id"].asString)
        compose.setContent { SellerToolsScreen(repository) }
        compose.onNodeWithText("Orders").performClick()
        // The order row shows the transaction id that the checkout returned.
        compose.awaitSellerText(id)
        compose.onNodeWithText("Buyer: Kwame Buyer", substring = true).assertExists()
        // onFirst accepts the item line even if it is shown more than once.
        compose.onAllNodesWithText("1 × Clay pot @ 20.00 = 20.00").onFirst().assertExists()
    }
}
