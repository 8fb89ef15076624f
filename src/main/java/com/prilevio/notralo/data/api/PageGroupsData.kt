/*
 * Wraps the list of page groups, which is empty when none are given.
 */
package com.prilevio.notralo.data.api

data class PageGroupsData(
    val groups: List<PageGroupData> = emptyList(),
)
