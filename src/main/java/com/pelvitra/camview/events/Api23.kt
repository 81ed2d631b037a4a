package com.pelvitra.camview.events

import android.content.Context
import android.provider.Settings
import androidx.annotation.RequiresApi

// Appels réservés à l'API 23 et plus.

@RequiresApi(23)
object Api23 {
    /**
     * Settings.canDrawOverlays only exists from API 23, so callers must check the version first.
     */
    fun canDrawOverlays(ctx: Context): Boolean =
        Settings.canDrawOverlays(ctx)
}
