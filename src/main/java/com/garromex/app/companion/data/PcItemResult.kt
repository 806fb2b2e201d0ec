/*
 * Defines seven named result values as a plain enum, without fields.
 */
package com.garromex.app.companion.data

enum class PcItemResult { MOVED, NOT_NOW, IN_BATTLE, PACK_FULL, PC_FULL, CHANGED, FAILED }
