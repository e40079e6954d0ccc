package com.evmeno.browser.data

/**
 * File-private, so no other file can reference this root.
 */
private const val ROOT = "hop-shared"
