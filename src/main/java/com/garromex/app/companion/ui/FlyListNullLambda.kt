/*
 * Function object that ignores its argument and always returns null.
 */
package com.garromex.app.companion.ui

private object FlyListNullLambda : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = null
}
