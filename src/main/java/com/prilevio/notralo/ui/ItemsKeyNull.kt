/*
 * A singleton function that ignores its argument and always returns null.
 */
package com.prilevio.notralo.ui

object ItemsKeyNull : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
