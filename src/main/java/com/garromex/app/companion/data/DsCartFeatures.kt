/*
 * Holds four boolean flags, each false unless set at construction.
 */
package com.garromex.app.companion.data

data class DsCartFeatures(
    val bag: Boolean = false,
    val bagGen5: Boolean = false,
    val hmFree: Boolean = false,
    val tradeEvo: Boolean = false,
)
