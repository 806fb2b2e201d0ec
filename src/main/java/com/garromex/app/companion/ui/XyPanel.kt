/*
 * Names three panels, SUMMARY, WILD and MAP, in declaration order.
 */
package com.garromex.app.companion.ui

enum class XyPanel { SUMMARY, WILD, MAP }
