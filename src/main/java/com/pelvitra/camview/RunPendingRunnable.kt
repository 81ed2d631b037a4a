/*
 * Packages a call to ScanActivity.runPending as a Runnable. Every captured argument is forwarded
 * unchanged and in the same order.
 */
package com.pelvitra.camview

import android.widget.Button
import android.widget.EditText
import java.util.concurrent.atomic.AtomicInteger

internal class RunPendingRunnable(private val pending: ScanActivity.Pending, private val first: String, private val second: String, private val activity: ScanActivity, private val counter: AtomicInteger, private val items: List<*>, private val button: Button, private val input: EditText) : Runnable {
    override fun run() { ScanActivity.runPending(pending, first, second, activity, counter, items, button, input) }
}
