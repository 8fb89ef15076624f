/*
 * Content-type function that ignores its argument and always returns null.
 */
package com.prilevio.notralo.ui

object NoContentType : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? {
        return null
    }
}
