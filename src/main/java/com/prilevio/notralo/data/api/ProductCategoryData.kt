/*
 * One node of the product category tree, linked to its parent through parentId.
 */
package com.prilevio.notralo.data.api

import com.google.gson.annotations.SerializedName

data class ProductCategoryData(
    val id: String,
    @SerializedName("parent_id") val parentId: String? = null,
    val name: String,
    val level: Int,
    @SerializedName("sort_order") val sortOrder: Int = 0,
    val path: String = "",
)
