package com.evmeno.browser.web

/** How a page load failed. */
enum class FailureType { NETWORK, BLOCKED_HTTP, CERTIFICATE }
