package com.garromex.app.companion.data

/**
 * One evolution row. [method]/[param] are the raw gen III table values;
 * [target] is a species id.
 */
internal data class Evolution(val method: Int, val param: Int, val target: Int)
