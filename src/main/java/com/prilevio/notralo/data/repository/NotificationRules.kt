package com.prilevio.notralo.data.repository

import com.prilevio.notralo.data.api.NotificationItemData

object NotificationRules {
    const val MIN_POLL_SECONDS = 15L
    const val MAX_BACKOFF_SECONDS = 300L
    const val BASELINE_POLL_SECONDS = 30L

    /**
     * A server value of 0 or a negative value becomes 15, and anything above 300 becomes 300.
     */
    fun acceptedPollSeconds(serverValue: Int): Long = serverValue.toLong().coerceIn(MIN_POLL_SECONDS, MAX_BACKOFF_SECONDS)
    /**
     * Doubles the delay from at least 15 seconds up to a 300 second cap, for example 5 gives 30
     * and 200 gives 300.
     */
    fun nextFailureDelay(currentSeconds: Long): Long = (currentSeconds.coerceAtLeast(MIN_POLL_SECONDS) * 2).coerceAtMost(MAX_BACKOFF_SECONDS)
    fun deduplicate(rows: List<NotificationItemData>): List<NotificationItemData> {
        // Rows are keyed by their event id, or by their own id when the event id is missing or blank.
        val seen = HashSet<String>()
        // The first row for each key is kept in list order, and later duplicates are dropped.
        return rows.filter { seen.add(it.eventId?.takeIf(String::isNotBlank) ?: it.id) }
    }
}
