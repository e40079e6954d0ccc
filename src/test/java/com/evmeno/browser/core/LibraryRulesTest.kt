/*
 * Checks bookmark import and history grouping by direct calls: BookmarkHtml.parse turns bookmark
 * HTML into pages, BookmarkHtml.read adds charset and size handling on a stream, and
 * HistoryGroups.sections buckets and filters entries against a fixed time and zone.
 */
package com.evmeno.browser.core

import com.evmeno.browser.data.Page
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import java.io.ByteArrayInputStream
import java.time.ZoneOffset

/** The rules that bookmark import and the history panel rest on. */
class LibraryRulesTest {
    @Test
    fun bookmarkHtmlKeepsListedLinksOnceWithDecodedTitles() {
        // Only links inside a DL list count: the :443 link is the first page again and is dropped,
        // an entity is decoded, a script link is skipped, and a blank title falls back to the
        // host.
        val pages = BookmarkHtml.parse(
            """<DL><DT><A HREF="https://a.example/">A &amp; B</A><DT><A href='https://a.example:443'>dup</A>
              |<DT><A HREF="javascript:x">bad</A><DT><A HREF="https://b.example/x"> </A></DL>
              |<A HREF="https://outside.example/">outside</A>""".trimMargin(),
        )
        assertEquals(listOf(Page("A & B", "https://a.example/"), Page("b.example", "https://b.example/x")), pages)
        assertThrows(BookmarkHtml.InvalidFormat::class.java) { BookmarkHtml.parse("<p>no list</p>") }
        assertEquals(emptyList<Page>(), BookmarkHtml.parse("<!DOCTYPE NETSCAPE-Bookmark-file-1><DL></DL>"))
    }

    @Test
    fun bookmarkHtmlReadsWindows1252AndRefusesOver16MiB() {
        val latin = "<DL><DT><A HREF=\"https://c.example/\">Caf\u00e9</A></DL>".toByteArray(charset("windows-1252"))
        assertEquals("Café", BookmarkHtml.read(ByteArrayInputStream(latin)).single().title)
        // One byte past 16 MiB is enough to be refused.
        val large = ByteArray(16 * 1024 * 1024 + 1) { ' '.code.toByte() }
        assertThrows(BookmarkHtml.TooLarge::class.java) { BookmarkHtml.read(ByteArrayInputStream(large)) }
    }

    @Test
    fun historyGroupsByCalendarDayAndFilters() {
        val zone = ZoneOffset.UTC
        val now = 1_700_000_000_000L // 2023-11-14 22:13 UTC
        val day = 24 * 60 * 60 * 1000L
        // Less than 24 hours before now yet a minute before midnight UTC, so the calendar day, not
        // elapsed time, puts it in YESTERDAY.
        val entries = listOf(
            HistoryEntry("Now", "https://a.example/", now - 1000),
            HistoryEntry("Late yesterday", "https://b.example/", now - 22 * 60 * 60 * 1000L - 14 * 60 * 1000L),
            HistoryEntry("Last week", "https://c.example/", now - 7 * day),
            HistoryEntry("Unknown", "https://d.example/", 0),
        )
        // A blank query keeps every entry; a zero timestamp lands in EARLIER beside last week, and
        // the filter matches the URL case-insensitively.
        val sections = HistoryGroups.sections(entries, " ", now, zone)
        assertEquals(listOf(HistoryBucket.TODAY, HistoryBucket.YESTERDAY, HistoryBucket.EARLIER), sections.map { it.bucket })
        assertEquals(listOf("Last week", "Unknown"), sections[2].entries.map { it.title })
        assertEquals(listOf("Late yesterday"), HistoryGroups.sections(entries, "B.EXAMPLE", now, zone).single().entries.map { it.title })
    }
}
