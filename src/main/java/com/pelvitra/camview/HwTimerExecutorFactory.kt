/*
 * Builds a single-threaded scheduler whose one worker thread is named hw-grace and marked daemon,
 * so that thread does not keep the JVM running.
 */
package com.pelvitra.camview

import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService

object HwTimerExecutorFactory : () -> ScheduledExecutorService {
    override fun invoke(): ScheduledExecutorService =
                Executors.newSingleThreadScheduledExecutor { r ->
                    Thread(r, "hw-grace").apply { isDaemon = true }
                }
}
