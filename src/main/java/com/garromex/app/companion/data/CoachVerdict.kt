/*
 * Enumerates the outcome labels a coach plan can carry as its verdict.
 */
package com.garromex.app.companion.data

enum class CoachVerdict { KO_NOW, WINS, LOSES, CLOSE, UNKNOWN }
