package com.prilevio.notralo.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

import com.prilevio.notralo.data.api.ProductData

/**
 * Initial quantity text for one cart line; defaults to "1" when the product
 * has no stored quantity.
 */
internal class CartItemTextInitializer(
    private val quantities: MutableMap<String, Int>,
    private val product: ProductData,
) : () -> MutableState<String> {
    /**
     * Shows "1" when the map has no entry, while the subtotal treats the same missing entry as 0.
     */
    override fun invoke(): MutableState<String> =
        mutableStateOf((quantities[product.id] ?: 1).toString())
}
