package com.pelvitra.camview

import android.app.ActivityManager
import android.content.Context
import android.os.SystemClock
import java.io.RandomAccessFile
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

/**
 * On-demand resource sampler.
 *   CPU: whole-system when `/proc/stat` is readable, otherwise this app's own
 *   process via elapsedCpuTime.
 *   RAM: this device's meminfo.
 *   Video decoders: how many cameras this app is actually decoding vs its budget.
 *   The counters are updated from other threads, hence the atomics.
 */
object ResourceMonitor {
    /** Number of cameras currently decoding. */
    val decoders = AtomicInteger(0)
    /** Cumulative bytes received by this app; sampled as a throughput delta. */
    val netBytes = AtomicLong(0)

    // Sampling state, guarded by sample()'s lock since callers may sample from
    // different threads.
    private var lastStat: LongArray? = null
    private var lastWall = 0L
    private var lastCpuMs = 0L
    private var lastNet = 0L
    private var lastNetT = 0L
    /** The most recent reading, updated by every sample() call. Null until the
     *  first sample. */
    @Volatile var last: Snapshot? = null
        private set

    /** budget = the concurrent-decoder budget from DecoderBudget. netMbps = network
     *  throughput this app pulled since the previous sample. */
    class Snapshot(val cpu: Int, val cpuWholeBox: Boolean, val ramUsed: Int,
                   val ramFreeMb: Int, val ramTotalMb: Int, val lowMemory: Boolean,
                   val decoders: Int, val budget: Int, val netMbps: Double)

    /**
     * Serialises callers so the baseline fields are read and replaced together; each ResourceBar
     * tick samples on its own thread.
     */
    @Synchronized
    fun sample(ctx: Context): Snapshot {
        val now = SystemClock.elapsedRealtime()
        val st = readStat()
        var cpu = -1; var wholeBox = false
        if (st != null) {
            val prev = lastStat
            // The first readable sample has no baseline, so cpu stays -1. Because no process
            // baseline exists yet either, the first snapshot reports 0 %.
            if (prev != null) {
                // Example: 1000 total jiffies with 700 idle since the last read gives 30 %.
                val idle = st[1] - prev[1]; val total = st[0] - prev[0]
                if (total > 0) { cpu = (100 * (total - idle) / total).toInt(); wholeBox = true }
            }
            lastStat = st
        }
        val appCpu = android.os.Process.getElapsedCpuTime()
        /**
         * Also taken when the jiffy total did not move between two samples.
         */
        if (cpu < 0) {   // no readable /proc/stat: our own process only
            if (lastWall > 0 && now > lastWall) {
                val cores = Runtime.getRuntime().availableProcessors().coerceAtLeast(1)
                // Example: 800 ms of process CPU over 2000 ms on 4 cores gives 10 %.
                cpu = ((appCpu - lastCpuMs) * 100.0 / (cores * (now - lastWall))).toInt()
            }
        }
        /**
         * Baselines advance on every call, so the fallback always measures from the previous
         * sample.
         */
        lastWall = now
        lastCpuMs = appCpu

        val am = ctx.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val mi = ActivityManager.MemoryInfo(); am.getMemoryInfo(mi)
        /**
         * The floor of 1 keeps the RAM percentage from dividing by zero.
         */
        val totalMb = (mi.totalMem / (1024 * 1024)).toInt().coerceAtLeast(1)
        val freeMb = (mi.availMem / (1024 * 1024)).toInt()

        val rx = netBytes.get()
        val netMbps = if (lastNetT > 0 && now > lastNetT)
            (rx - lastNet) * 8.0 / ((now - lastNetT) * 1000.0) else 0.0
        lastNet = rx; lastNetT = now

        /**
         * RAM example: 1024 MB free of 4096 gives 75 % used.
         */
        val snap = Snapshot(cpu.coerceIn(0, 100), wholeBox, 100 - freeMb * 100 / totalMb,
            freeMb, totalMb, mi.lowMemory, decoders.get().coerceAtLeast(0),
            DecoderBudget.max(ctx), netMbps)
        last = snap
        return snap
    }

    /** (total jiffies, idle + iowait jiffies) from the aggregate line, or null. */
    private fun readStat(): LongArray? {
        return try {
            // The first line is the aggregate "cpu" line; drop(1) removes that label. A missing
            // file or any parse error returns null.
            RandomAccessFile("/proc/stat", "r").use { r ->
                val parts = r.readLine().trim().split(Regex("\\s+"))
                    .drop(1).map { it.toLong() }   // user nice system idle iowait irq softirq ...
                longArrayOf(parts.sum(), parts[3] + (if (parts.size > 4) parts[4] else 0L))
            }
        } catch (e: Exception) { null }
    }

    /** Colour ramp by level. */
    fun color(pct: Int): Int = when {
        // Thresholds: 85 and above is red, 60–84 amber, and below 60 green.
        pct >= 85 -> 0xFFE53935.toInt()   // red
        pct >= 60 -> 0xFFFFA000.toInt()   // amber
        else -> 0xFF34C759.toInt()        // green
    }
}
