package com.evmeno.browser.core

import org.json.JSONObject
import org.json.JSONTokener

/** Reads string values out of JSON text; anything that is not valid JSON reads as null. */
object JsonText {
    /** The string value of [name] in the JSON object [json]; null when absent or not a string. */
    fun field(json: String, name: String): String? =
        runCatching { JSONObject(json).opt(name) as? String }.getOrNull()

    /** The JSON string literal that starts at [start] in [text], decoded. */
    fun readString(text: String, start: Int): String? =
        runCatching { JSONTokener(text.substring(start)).nextValue() as? String }.getOrNull()
}
