/*
 * Declares a fixed, module-internal set of two tab names.
 */
@file:JvmName("CustomizeWizardKt")

package com.garromex.app.companion.ui

/**
 * Membership checks match whole strings exactly, including case.
 */
internal val PMD_ONLY_TABS = setOf("DUNGEON", "JOBS")
