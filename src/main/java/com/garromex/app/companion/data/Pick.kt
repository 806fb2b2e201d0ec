/*
 * Bundles an index with a damage range, accuracy and high-crit flag, visible only within this
 * file.
 */
package com.garromex.app.companion.data

private class Pick(val index: Int, val d: DamageRange, val accuracy: Int, val highCrit: Boolean)
