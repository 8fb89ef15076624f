/*
 * Pairs the creator's and the counterparty's invitation channel data, each defaulting to a
 * no-argument InvitationChannelData.
 */
package com.prilevio.notralo.data.api

data class InvitationDeliveryData(
    val creator: InvitationChannelData = InvitationChannelData(),
    val counterparty: InvitationChannelData = InvitationChannelData()
)
