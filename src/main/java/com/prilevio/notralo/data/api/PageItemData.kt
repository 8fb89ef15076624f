/*
 * Describes one page by title and slug, with an optional meta description.
 */
package com.prilevio.notralo.data.api

import com.google.gson.annotations.SerializedName

data class PageItemData(
    val title: String,
    val slug: String,
    @SerializedName("meta_description") val metaDescription: String?,
)
