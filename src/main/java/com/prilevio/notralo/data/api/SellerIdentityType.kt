/*
 * Identity document types, each pairing an API string with a label.
 */
package com.prilevio.notralo.data.api

enum class SellerIdentityType(val apiValue: String, val label: String) {
    GHANA_CARD("ghana_card", "Ghana Card"),
    PASSPORT("passport", "Passport")
}
