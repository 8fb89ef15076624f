/*
 * Models one image attached to a support message, identified by id.
 */
package com.prilevio.notralo.data.api

import com.google.gson.annotations.SerializedName

data class SupportAttachmentData(
    val id: String,
    @SerializedName("image_url")
    val imageUrl: String
)
