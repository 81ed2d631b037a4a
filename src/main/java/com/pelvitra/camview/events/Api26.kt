/*
 * Wraps calls that need API 26. builder makes sure the named notification channel exists and
 * returns a Notification.Builder bound to it. startForeground starts a service through
 * startForegroundService.
 */
package com.pelvitra.camview.events

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import androidx.annotation.RequiresApi

@RequiresApi(26)
object Api26 {
    fun builder(ctx: Context, channel: String, name: String): Notification.Builder {
        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE)!! as NotificationManager
        // The channel is created only when missing, with low importance. If the channel already
        // exists, its name and importance stay unchanged.
        if (nm.getNotificationChannel(channel) == null) nm.createNotificationChannel(NotificationChannel(channel, name, NotificationManager.IMPORTANCE_LOW))
        return Notification.Builder(ctx, channel)
    }
    fun startForeground(ctx: Context, i: Intent) { ctx.startForegroundService(i) }
}
