package com.evmeno.browser.data

import android.content.res.AssetManager
import com.evmeno.browser.core.HostBlocker
import com.evmeno.browser.core.SiteDomains

/**
 * File-private, so no other file can reference this root.
 */
private const val ROOT = "hop-shared"

/**
 * The data that ships with the app under assets/hop-shared: public-suffix rules, the block list,
 * the licence notices and the site wall's popular sites. Reading it throws when a file is missing.
 */
class BrowserAssets(assets: AssetManager) {
    val domains = SiteDomains(lines(assets, "public_suffixes.txt").asSequence())
    val blocker = HostBlocker(lines(assets, "blocked_hosts.txt").asSequence(), domains)
    val notices: String = assets.open("$ROOT/notices.txt").bufferedReader().use { it.readText() }

    /**
     * Popular sites by category, in file order. Each line is "category|name|url"; blank lines,
     * "#" comments and lines with too few fields are skipped.
     */
    val popular: Map<String, List<Page>> = lines(assets, "popular_sites.txt")
        .map { it.substringBefore('#').split('|').map(String::trim) }
        .filter { it.size == 3 && it.all(String::isNotEmpty) }
        .groupBy({ it[0] }, { Page(it[1], it[2]) })

    /**
     * The pages of [pool] whose title or address holds [query], each address once and at most
     * eight; none for blank text.
     */
    fun suggest(query: String, pool: List<Page>): List<Page> {
        val needle = query.trim()
        if (needle.isEmpty()) return emptyList()
        return pool
            .filter { it.title.contains(needle, ignoreCase = true) || it.url.contains(needle, ignoreCase = true) }
            .distinctBy { it.url }
            .take(8)
    }

    private fun lines(assets: AssetManager, name: String): List<String> =
        assets.open("$ROOT/$name").bufferedReader().use { it.readLines() }
}
