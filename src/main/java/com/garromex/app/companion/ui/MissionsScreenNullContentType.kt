/*
 * Ignores its argument and always returns null as the content type.
 */
package com.garromex.app.companion.ui

object MissionsScreenNullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Nothing? = null
}
