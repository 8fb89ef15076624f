/*
 * Renders one cart line with the product image, title and price, an add button, a digit-only
 * quantity field and a subtotal. The caller owns the text state and the quantities map, keyed by
 * product id. The button and the field both write to them, and the subtotal reads the map on each
 * recomposition. Milestone-paid products get a disabled field and an extra note.
 */
package com.prilevio.notralo.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import coil.compose.AsyncImage

import com.prilevio.notralo.data.api.ProductData

@Composable
internal fun ColumnScope.CartItemContent(
    product: ProductData,
    textState: MutableState<String>,
    quantities: MutableMap<String, Int>,
) {
    Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            AsyncImage(model = product.imageUrl, contentDescription = product.title, modifier = Modifier.size(64.dp), contentScale = ContentScale.Crop)
            Column(modifier = Modifier.weight(1f)) { Text(product.title, fontWeight = FontWeight.Bold); Text(product.price.money(), color = CommerceGold) }
            // The click adds one to the stored quantity and treats a missing entry as 0. The field
            // text follows, so a later edit starts from the added quantity.
            TextButton(onClick = remember(quantities, product, textState) { { quantities[product.id] = ((quantities[product.id] ?: 0) + 1).also { textState.value = it.toString() } } }) {
                CartItemAddButtonContent()
            }
        }
        OutlinedTextField(
            value = textState.value,
            onValueChange = remember(product, textState, quantities) { { raw ->
                val q = raw.filter { it.isDigit() }.take(3)
                textState.value = q
                // For milestone products the text still changes, but the map is left alone. The
                // add button does not make this check.
                if (product.paymentMode != "pay_per_milestone") {
                    // An emptied field removes the entry rather than storing 0. "007" is stored as
                    // 7 while the field keeps showing "007".
                    if (q.isNotBlank()) quantities[product.id] = q.toInt()
                    else quantities.remove(product.id)
                }
            } },
            label = { Text(cartItemLabel(product)) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
            enabled = product.paymentMode != "pay_per_milestone",
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        )
        // Shown only for milestone-paid products.
        if (product.paymentMode == "pay_per_milestone") {
            Text(
                "Seller-defined milestone plan · quantity 1",
                color = CommerceGreen,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // The subtotal reads the map, not the field, so a product with no stored entry shows a
        // subtotal of 0. For example, a price of 2.5 with a stored 4 gives 10.0 before formatting.
        Text(
            "Subtotal: ${(product.price * (quantities[product.id] ?: 0)).money()}",
            color = CommerceNavy,
            fontWeight = FontWeight.Bold,
        )
    }
}

@Composable
private fun CartItemAddButtonContent() {
    Text("Add more")
}

@Composable
private fun cartItemLabel(product: ProductData): String {
    // Only the wording differs by payment mode.
    return if (product.paymentMode == "pay_per_milestone") "Quantity" else "Qty"
}
