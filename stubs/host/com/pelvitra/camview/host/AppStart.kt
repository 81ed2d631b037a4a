/*
 * HOST START (not the app): runs camview in Robolectric, its host here, as a TV's launcher
 * starts it. Named in the README:
 *
 *     mvn -B test -Dtest=AppStart -Dstart.seconds=60 -Dstart.png=target/start.png
 *
 * It resolves the manifest's launcher intent, starts that activity on a 1920×1080 TV screen,
 * then turns the main looper in step with the clock for the given seconds (the app's local
 * servers answer on 127.0.0.1 meanwhile), following the screens that the app opens and closes and
 * running the services that it starts and stops, as the system does.
 * At the end it prints the texts on the screen and saves a PNG of it. It adds no screen logic.
 */
package com.pelvitra.camview.host

import android.app.Activity
import android.app.Service
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {

    @Test
    fun start() {
        val seconds = System.getProperty("start.seconds", "20").toLong()
        val png = File(System.getProperty("start.png", "target/start.png"))
        Host.registerAvc()
        Host.textures()
        val app = RuntimeEnvironment.getApplication()
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER)
            .setPackage(app.packageName)
        val info = app.packageManager.queryIntentActivities(launch, 0).first().activityInfo
        launch.setClassName(info.packageName, info.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val stack = ArrayList<ActivityController<out Activity>>()
        val services = HashMap<String, ServiceController<out Service>>()
        var startId = 0
        stack.add(open(launch))

        val end = System.currentTimeMillis() + seconds * 1000
        var last = System.currentTimeMillis()
        while (System.currentTimeMillis() < end && stack.isNotEmpty()) {
            Host.feedSurfaces(stack.last().get().window.decorView)
            Thread.sleep(20)
            val now = System.currentTimeMillis()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last))
            last = now
            // Screens the app opens go on top; a screen that finishes uncovers the one below.
            val next = shadowOf(app).nextStartedActivity
            if (next != null && next.component?.packageName == app.packageName) {
                stack.last().pause().stop()
                stack.add(open(next))
            } else if (stack.last().get().isFinishing) {
                stack.removeAt(stack.size - 1).pause().stop().destroy()
                stack.lastOrNull()?.restart()?.resume()
            }
            // A service the app starts is created once, then handed each start; a stop destroys it.
            while (true) {
                val s = shadowOf(app).nextStartedService ?: break
                if (s.component?.packageName != app.packageName) continue
                val c = services.getOrPut(s.component!!.className) { service(s).create() }
                c.withIntent(s).startCommand(0, ++startId)
            }
            while (true) {
                val s = shadowOf(app).nextStoppedService ?: break
                services.remove(s.component!!.className)?.destroy()
            }
        }
        val top = stack.lastOrNull()?.get() ?: return println("camview: the app closed")
        println("camview: ${top.javaClass.simpleName} after $seconds s")
        val roots = listOf(top.window.decorView) +
            ShadowDialog.getShownDialogs().filter { it.isShowing }.map { it.window!!.decorView }
        for (r in roots) texts(r)
        val root = top.window.decorView
        val bmp = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        png.absoluteFile.parentFile.mkdirs()
        png.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("camview: screen saved to ${png.absolutePath}")
    }

    @Suppress("UNCHECKED_CAST")
    private fun open(intent: Intent): ActivityController<out Activity> {
        val cls = Class.forName(intent.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(cls, intent).setup()
    }

    @Suppress("UNCHECKED_CAST")
    private fun service(intent: Intent): ServiceController<out Service> =
        Robolectric.buildService(Class.forName(intent.component!!.className) as Class<Service>, intent)

    private fun texts(v: View) {
        if (!v.isShown) return
        if (v is TextView && v.text.isNotBlank()) println("  " + v.text.toString().replace('\n', ' '))
        if (v is ViewGroup) for (i in 0 until v.childCount) texts(v.getChildAt(i))
    }
}
