package com.garromex.app

import android.app.ActivityManager
import android.content.Context
import android.util.Log
import java.io.File

/**
 * Guesses whether this device is weak.
 *
 * Heuristic, not a benchmark: a low-RAM device, or a fastest-core max frequency or
 * total RAM below the thresholds, counts as weak. The answer is computed once and
 * cached for the process.
 */
object DevicePerformance {
  @Volatile private var cached: Boolean? = null

  /**
   * Two threads racing on the first call may each run check; the last write wins.
   */
  fun looksWeak(context: Context): Boolean = cached ?: check(context).also { cached = it }

  private fun check(context: Context): Boolean {
    val am = context.getSystemService(ActivityManager::class.java)
    val mem = ActivityManager.MemoryInfo()
    am?.getMemoryInfo(mem)
    val maxMhzKhz = topCoreKhz()
    // Excluding 0 keeps an unread total (e.g. no ActivityManager) from counting as weak. For
    // example, 2 GiB = 2147483648 bytes is below 3221225472, so it counts as weak.
    val ramW = mem.totalMem in 1..<MIN_RAM_BYTES
    val cpuW = maxMhzKhz in 1..<MIN_TOP_KHZ
    val lowRam = am?.isLowRamDevice == true
    val weak = ramW || cpuW || lowRam
    Log.i("garromex/perf", "device: topCore=${maxMhzKhz / 1000} MHz ram=${mem.totalMem shr 20} MB lowRam=$lowRam -> ${if (weak) "weak" else "ok"}")
    return weak
  }

  /** Highest max frequency of any core in kHz, or 0 if it can't be read. */
  private fun topCoreKhz(): Long = runCatching {
    // The pattern keeps cpu0, cpu1, and so on, and skips the sibling entries cpufreq and cpuidle.
    File("/sys/devices/system/cpu").listFiles { f -> f.name.matches(Regex("cpu\\d+")) }
      ?.maxOfOrNull { cpu ->
        File(cpu, "cpufreq/cpuinfo_max_freq").takeIf { it.canRead() }
          ?.readText()?.trim()?.toLongOrNull() ?: 0L
      } ?: 0L
  }.getOrDefault(0L)

  // Below these a device counts as weak.
  private const val MIN_TOP_KHZ = 2_300_000L
  private const val MIN_RAM_BYTES = 3L * 1024 * 1024 * 1024
}
