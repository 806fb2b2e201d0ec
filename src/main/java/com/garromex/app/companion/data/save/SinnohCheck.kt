/*
 * Holds one Sinnoh block check: whether the footer matched, plus its shared and block counters.
 */
package com.garromex.app.companion.data.save

internal class SinnohCheck(val valid: Boolean, val global: Long, val count: Long)
