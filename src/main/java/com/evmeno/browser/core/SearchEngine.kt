package com.evmeno.browser.core

import java.net.URLEncoder
import java.nio.charset.StandardCharsets

/** The search engines the address bar can use; [name] is what the settings store. */
enum class SearchEngine(val displayName: String, private val template: String) {
    GOOGLE("Google", "https://www.google.com/search?q="),
    BING("Bing", "https://www.bing.com/search?q="),
    DUCKDUCKGO("DuckDuckGo", "https://duckduckgo.com/?q="),
    YANDEX("Yandex", "https://yandex.com/search/?text="),
    NAVER("NAVER", "https://search.naver.com/search.naver?query="),
    ;

    /** The address of the results page for [query]. */
    fun search(query: String): String =
        template + URLEncoder.encode(query.trim(), StandardCharsets.UTF_8.name())

    companion object {
        /** The engine offered first in a region (an ISO country code, any case). */
        fun recommended(region: String): SearchEngine = when (region.uppercase()) {
            "RU", "BY" -> YANDEX
            "KR" -> NAVER
            else -> GOOGLE
        }
    }
}
