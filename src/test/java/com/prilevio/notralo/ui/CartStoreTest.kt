/*
 * Checks CartStore's storage on the device: a cart saved by one instance is read by a new one,
 * slugs match regardless of case, and unreadable stored text loads as an empty cart.
 */
package com.prilevio.notralo.ui

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CartStoreTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun cartSurvivesANewInstanceAndSlugsDifferingInCaseShareIt() {
        // The zero-quantity line is dropped on save or load.
        CartStore(context).save("Kofi-Shop", mapOf("p1" to 2, "p2" to 0))
        assertEquals(mapOf("p1" to 2), CartStore(context).load("kofi-shop"))
    }

    @Test
    fun unparsableStoredTextGivesAnEmptyCartAndClearRemovesIt() {
        // Plants malformed text in the cart preferences before any store reads them.
        context.getSharedPreferences("notralo_phase8_cart", Context.MODE_PRIVATE)
            .edit().putString("store_broken", "{not json").commit()
        val store = CartStore(context)
        assertEquals(emptyMap<String, Int>(), store.load("broken"))
        store.save("shop", mapOf("p1" to 1))
        // Clearing matches the slug case-insensitively as well.
        store.clear("SHOP")
        assertEquals(emptyMap<String, Int>(), store.load("shop"))
    }
}
