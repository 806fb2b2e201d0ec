/*
 * Three outcome values, with no data or behaviour of their own.
 */
package com.garromex.app.companion.data

enum class GbRun { REFUSED, DONE, STUCK }
