package com.evmeno.browser.core

/**
 * What to do with text a user typed into the address bar: open a page, search
 * for the text, reject it as invalid, or do nothing when it is empty.
 */
sealed interface AddressInput {
    data class Open(val url: WebAddress) : AddressInput
    data class Search(val query: String) : AddressInput
    /**
     * Text that neither parses as a web address nor qualifies as a search.
     */
    data object Invalid : AddressInput
    data object Empty : AddressInput
}
