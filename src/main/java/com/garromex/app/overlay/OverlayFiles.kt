package com.garromex.app.overlay

import java.io.File

import okio.Path.Companion.toOkioPath

/** Builds an [OverlayStore] rooted at the given directory. */
fun OverlayStore(root: File): OverlayStore = OverlayStore(root.toOkioPath())
