/*
 * Request body whose quote_only flag defaults to true.
 */
package com.prilevio.notralo.data.api

import com.google.gson.annotations.SerializedName

data class BatchQuoteRequest(
    @SerializedName("quote_only") val quoteOnly: Boolean = true
)
