/*
 * Category list returned together with a level limit for the product category tree.
 */
package com.prilevio.notralo.data.api

import com.google.gson.annotations.SerializedName

data class ProductCategoriesData(
    val categories: List<ProductCategoryData> = emptyList(),
    @SerializedName("max_level") val maxLevel: Int = 5,
)
