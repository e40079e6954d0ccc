/*
 * A key function that returns null for every argument it is given.
 */
package com.evmeno.browser.ui

private class DefaultItemKey : (Any) -> Any? {
    override fun invoke(index: Any): Any? = null
}
