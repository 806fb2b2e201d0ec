package com.garromex.app.companion.ui

// The panels the field HUD can show.
enum class FieldHudPanel { MAP, BAG, WILD, SUMMARY }
