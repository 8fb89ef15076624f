/*
 * Gson model of the invitation channels, email and sms, each defaulting to false.
 */
package com.prilevio.notralo.data.api

data class InvitationChannelData(
    val email: Boolean = false,
    val sms: Boolean = false
)
