/*
 * Holds one stat's label, value text and a warn flag that defaults to false.
 */
package com.garromex.app.companion.ui

private class Stat(val label: String, val value: String, val warn: Boolean = false)
