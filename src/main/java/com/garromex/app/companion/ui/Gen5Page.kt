/*
 * Six constants, private at top level, so only this file can reference them.
 */
package com.garromex.app.companion.ui

private enum class Gen5Page { ACTIONS, ONE_TAP, MOVES, PARTY, WAIT, BACK }
