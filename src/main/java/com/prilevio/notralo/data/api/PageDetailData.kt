/*
 * Holds one page returned by the page-detail endpoint: title, slug, optional description and
 * group, sections and document version.
 */
package com.prilevio.notralo.data.api

import com.google.gson.annotations.SerializedName

data class PageDetailData(
    val title: String,
    val slug: String,
    @SerializedName("meta_description") val metaDescription: String?,
    @SerializedName("group_name") val groupName: String?,
    val sections: List<PageSectionData> = emptyList(),
    @SerializedName("document_version") val documentVersion: String,
)
