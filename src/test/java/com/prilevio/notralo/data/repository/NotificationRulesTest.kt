/*
 * Pins NotificationRules' pure helpers: poll interval limits, failure backoff and row
 * deduplication.
 */
package com.prilevio.notralo.data.repository

import com.prilevio.notralo.data.api.NotificationItemData
import org.junit.Assert.assertEquals
import org.junit.Test

class NotificationRulesTest {
    @Test
    fun pollSecondsAreClampedAndFailuresBackOff() {
        // 0 rises to 15, 30 stays and 900 falls to 300.
        assertEquals(listOf(15L, 30L, 300L), listOf(0, 30, 900).map(NotificationRules::acceptedPollSeconds))
        // 5 gives 30, 30 gives 60 and 200 gives 300.
        assertEquals(listOf(30L, 60L, 300L), listOf(5L, 30L, 200L).map(NotificationRules::nextFailureDelay))
    }

    @Test
    fun deduplicateKeepsTheFirstRowPerEventOrId() {
        // Row 2 repeats event e1. Row 3's blank event does not match, so the two id-3 rows
        // collapse by id.
        val rows = listOf(
            NotificationItemData("1", "e1"),
            NotificationItemData("2", "e1"),
            NotificationItemData("3", " "),
            NotificationItemData("3"),
            NotificationItemData("4"),
        )
        assertEquals(listOf("1", "3", "4"), NotificationRules.deduplicate(rows).map { it.id })
    }
}
