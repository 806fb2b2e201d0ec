package com.garromex.app

/** Takes one CPU usage sample for the performance reading. */
internal suspend fun sampleCpuForReading(cpu: CpuUsage): Int? {
  // Returns null whenever cpu.sample() does; there is no retry or fallback.
  return cpu.sample()
}
