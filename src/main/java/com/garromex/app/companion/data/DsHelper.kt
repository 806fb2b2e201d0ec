/*
 * Enumerates five helper kinds; declaration order fixes each constant's ordinal.
 */
package com.garromex.app.companion.data

enum class DsHelper { EXP, HM, BAG, EVO, CALLS }
