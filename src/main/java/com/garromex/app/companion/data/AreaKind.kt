/*
 * Lists the seven kinds of area entry, from items and gifts to eggs and trades.
 */
package com.garromex.app.companion.data

enum class AreaKind { ITEM, HIDDEN, GIFT, KEY, MON, EGG, TRADE }
