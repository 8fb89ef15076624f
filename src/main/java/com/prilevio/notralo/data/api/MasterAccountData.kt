/*
 * Describes a master account from JSON; hasShop defaults to false when no value is given.
 */
package com.prilevio.notralo.data.api

import com.google.gson.annotations.SerializedName

data class MasterAccountData(
    val id: String,
    @SerializedName("display_name") val displayName: String,
    val email: String,
    val phone: String,
    @SerializedName("has_shop") val hasShop: Boolean = false,
)
