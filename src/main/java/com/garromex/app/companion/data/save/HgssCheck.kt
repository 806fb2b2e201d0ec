/*
 * Holds one HGSS-style block check: whether the footer matched, plus its counter and signature.
 */
package com.garromex.app.companion.data.save

internal class HgssCheck(val valid: Boolean, val count: Long, val magic: Long)
