/*
 * Keeps weak references to players per activity and, when an activity is destroyed, releases those
 * still unreleased, counting them in caught. Lifecycle callbacks, installed once, drive both this
 * sweep and the stuck-decoder check through the visible count. register does nothing unless its
 * context resolves to an Activity.
 */
package com.pelvitra.camview

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.ContextWrapper
import android.os.Handler
import android.os.Looper
import java.lang.ref.WeakReference
import java.util.WeakHashMap

object PlayerGuard {

    interface Releasable {
        val tag: String
        val isReleased: Boolean
        fun release()
    }

    @Volatile
    var caught = 0
        private set

    /**
     * Weak keys let destroyed activities drop out even without a sweep, and weak values keep
     * registration from holding players alive; all access locks this map.
     */
    private val byActivity = WeakHashMap<Activity, MutableList<WeakReference<Releasable>>>()

    @Volatile
    private var installed = false

    private val handler = Handler(Looper.getMainLooper())

    /**
     * Started minus stopped activities, kept by PlayerGuardCallbacks.
     */
    @Volatile
    internal var visible = 0
    @Volatile
    var testNoKill = false

    fun install(app: Application) {
        if (installed) return
        installed = true
        app.registerActivityLifecycleCallbacks(PlayerGuardCallbacks())
    }

    // Once nothing is visible, a decoder thread still stuck means the process is restarted
    internal fun checkStuckDecoder() {
        // Both conditions are read after the 4 s delay, so an activity started meanwhile prevents
        // the restart.
        handler.postDelayed({
            if (visible <= 0 && CamPlayer.stuckDecoderThreads() > 0) {
                Diag.log(
                    "Décodeur matériel resté bloqué (${CamPlayer.stuckDecoderThreads()} fil(s)) : " +
                        "l'application redémarre pour le rendre aux autres applications"
                )
                if (!testNoKill) {
                    Diag.flush()
                    android.os.Process.killProcess(android.os.Process.myPid())
                }
            }
        }, 4000L)
    }

    fun activityOf(c: Context?): Activity? {
        var x: Context? = c
        // Unwraps ContextWrapper layers until an Activity appears; a non-wrapper or end of chain
        // gives null.
        while (x != null) {
            if (x is Activity) return x
            x = (x as? ContextWrapper)?.baseContext
        }
        return null
    }

    fun register(ctx: Context, p: Releasable) {
        val a = activityOf(ctx) ?: return
        install(a.application)
        synchronized(byActivity) {
            byActivity.getOrPut(a) { ArrayList() }.add(WeakReference(p))
        }
    }

    fun forget(p: Releasable) {
        synchronized(byActivity) {
            byActivity.values.forEach { it.removeAll(PlayerGuardForgetFilter(p)) }
        }
    }

    internal fun sweep(a: Activity) {
        // The list is taken out under the lock, so release() runs without holding it.
        val ls = synchronized(byActivity) { byActivity.remove(a) } ?: return
        for (w in ls) {
            val p = w.get() ?: continue
            if (p.isReleased) continue
            caught++
            Diag.log("Mémoire : lecteur « ${p.tag} » oublié à la fermeture de ${a.javaClass.simpleName} → libéré")
            // A failing release is ignored so the remaining players are still swept.
            runCatching { p.release() }
        }
    }
}
