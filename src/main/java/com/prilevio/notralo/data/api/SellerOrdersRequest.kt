/*
 * An optional status filter and a page number that defaults to 1.
 */
package com.prilevio.notralo.data.api

data class SellerOrdersRequest(
    val status: String? = null,
    val page: Int = 1,
)
