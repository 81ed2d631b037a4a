/*
 * Handles boot-complete and quick-boot broadcasts: it syncs the alert service, then opens the home
 * screen as a new task when autostart is on.
 */
package com.pelvitra.camview

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.pelvitra.camview.events.AlertService

class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val act = intent.action ?: return
        if (act != Intent.ACTION_BOOT_COMPLETED &&
            act != "android.intent.action.QUICKBOOT_POWERON" &&
            act != "com.htc.intent.action.QUICKBOOT_POWERON") return
        AlertService.sync(context)
        // The alert sync runs before this check, so it happens even with autostart off.
        if (!AppSettings.load(context).autostart) return
        try { context.startActivity(Intent(context, HomeActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
        catch (_: Exception) {}
    }
}
