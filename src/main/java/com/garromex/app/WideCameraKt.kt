@file:JvmName("WideCameraKt")

package com.garromex.app

import kotlin.time.TimeSource

/** One origin for the default timestamps handed to [WideCamera.frame]. */
internal val cameraClockOrigin: TimeSource.Monotonic.ValueTimeMark = TimeSource.Monotonic.markNow()
