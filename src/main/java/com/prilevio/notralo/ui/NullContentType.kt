package com.prilevio.notralo.ui

/** Default lazy-item content type: every item maps to null. */
private object NullContentType : (Any?) -> Any? {
    /**
     * Gives every item the same null content type.
     */
    override fun invoke(item: Any?): Any? = null
}
