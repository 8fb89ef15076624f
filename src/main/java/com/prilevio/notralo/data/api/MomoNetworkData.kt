package com.prilevio.notralo.data.api

/**
 * One mobile money network; code is the value startNativePayment sends as the network.
 */
data class MomoNetworkData(
    val code: String,
    val name: String,
)
