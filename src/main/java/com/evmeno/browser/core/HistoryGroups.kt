/*
 * Groups browsing history into day sections for display. Entries are first filtered by the trimmed
 * query, matched case-insensitively against title or URL. Each remaining entry is then placed by
 * bucket, which compares calendar days in the given zone. Sections come out in HistoryBucket
 * declaration order, and empty ones are dropped.
 */
package com.evmeno.browser.core

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

object HistoryGroups {
    /**
     * Buckets [visitedAt] by calendar day relative to [now], both read in [zone].
     * Non-positive timestamps count as [HistoryBucket.EARLIER].
     */
    fun bucket(visitedAt: Long, now: Long, zone: ZoneId): HistoryBucket {
        if (visitedAt <= 0L) return HistoryBucket.EARLIER
        val today = Instant.ofEpochMilli(now).atZone(zone).toLocalDate()
        val visitedDay = Instant.ofEpochMilli(visitedAt).atZone(zone).toLocalDate()

        // Dates are compared, not 24-hour spans: a visit at 23:59 yesterday and one at 00:01 today
        // land in different buckets.
        return when (visitedDay) {
            today -> HistoryBucket.TODAY
            today.minusDays(1) -> HistoryBucket.YESTERDAY
            else -> HistoryBucket.EARLIER
        }
    }

    fun sections(
        entries: List<HistoryEntry>,
        query: String,
        now: Long,
        zone: ZoneId,
    ): List<HistorySection> {
        val normalizedQuery = query.trim()
        val visible = if (normalizedQuery.isEmpty()) {
            entries
        } else {
            entries.filter { entry ->
                entry.title.contains(normalizedQuery, ignoreCase = true) ||
                    entry.url.contains(normalizedQuery, ignoreCase = true)
            }
        }

        // Within each section, entries keep the input list's order, since nothing is re-sorted
        // here.
        return HistoryBucket.entries.mapNotNull { bucket ->
            visible
                .filter { bucket(it.visitedAt, now, zone) == bucket }
                .takeIf { it.isNotEmpty() }
                ?.let { HistorySection(bucket, it) }
        }
    }
}
