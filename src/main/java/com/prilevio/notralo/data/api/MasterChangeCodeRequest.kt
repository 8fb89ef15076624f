/*
 * Request body pairing the current master code with its replacement under snake_case keys.
 */
package com.prilevio.notralo.data.api

import com.google.gson.annotations.SerializedName

data class MasterChangeCodeRequest(
    @SerializedName("current_master_code") val currentMasterCode: String,
    @SerializedName("new_master_code") val newMasterCode: String,
)
