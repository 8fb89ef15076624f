/*
 * Limit and offset paging values, defaulting to the first 20 entries at offset 0.
 */
package com.prilevio.notralo.data.api

data class WalletPageRequest(
    val limit: Int = 20,
    val offset: Int = 0,
)
