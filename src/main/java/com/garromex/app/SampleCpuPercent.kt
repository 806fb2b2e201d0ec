package com.garromex.app

/** Takes one CPU usage sample as a percentage. */
internal suspend fun sampleCpuPercent(cpu: CpuUsage): Int? {
  // Passes cpu.sample() through unchanged, including a null result.
  return cpu.sample()
}
