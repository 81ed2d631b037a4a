package com.pelvitra.camview.web

import android.content.Context
import com.pelvitra.camview.AppSettings
import com.pelvitra.camview.CameraStore
import com.pelvitra.camview.Lock
import com.pelvitra.camview.NetCheck
import com.pelvitra.camview.ShareActivity
import com.pelvitra.camview.stubs.CameraStandIn
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The set-up pages and their JSON API, served by ConfigServer on this machine over AndroidBackend. */
@RunWith(RobolectricTestRunner::class)
class WebSetupTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()

    /** (status, body) of one request; the server takes only "localhost" as Host. */
    private fun call(path: String, pin: String? = null, post: String? = null): Pair<Int, String> {
        // WebHost.port is read on each call, so the server must already be running.
        val c = URL("http://localhost:${WebHost.port}$path").openConnection() as HttpURLConnection
        if (pin != null) c.setRequestProperty("X-Pin", pin)
        if (post != null) {
            c.requestMethod = "POST"; c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json")
            c.outputStream.use { it.write(post.toByteArray()) }
        }
        // HttpURLConnection throws when the input stream is read for an error status, so replies
        // of 400 and above are read from the error stream.
        val body = (if (c.responseCode < 400) c.inputStream else c.errorStream).use { it.readBytes().toString(Charsets.UTF_8) }
        return c.responseCode to body
    }

    @Test
    fun pagesAndApiServedWhileTheShareScreenHoldsTheServer() {
        // No permanent interface: the server runs for the share screen alone.
        AppSettings.load(ctx).apply { pinHash = Lock.hash("2468"); webEnabled = false }.save(ctx)
        // setup() takes the activity through create, start and resume, which is when the server
        // must be up.
        val share = Robolectric.buildActivity(ShareActivity::class.java).setup()
        try {
            assertTrue(WebHost.running)
            assertTrue(call("/").second.contains("/api/camera"))
            assertTrue(call("/simple").second.contains("/api/info"))
            val info = JSONObject(call("/api/info").second)
            // /api/info answers without the PIN and reports that one is required.
            assertTrue(info.getBoolean("pinRequired"))

            // Without X-Pin the config export is refused with 401.
            assertEquals(401, call("/api/config").first)
            val (code, exported) = call("/api/config", "2468")
            assertEquals(200, code)
            assertEquals(0, JSONObject(exported).getJSONArray("cameras").length())

            // Only the store is checked after this call, not its reply.
            call("/api/camera", "2468", """{"name":"Portail","brand":"DAHUA","host":"127.0.0.1","username":"admin","password":"x"}""")
            assertEquals(listOf("Portail"), CameraStore.load(ctx).map { it.name })
            // Posting the earlier export, which had no cameras, leaves the store empty, so an
            // import replaces the camera list rather than adding to it.
            assertEquals(200, call("/api/config", "2468", exported).first)
            assertTrue(CameraStore.load(ctx).isEmpty())
        } finally {
            // Closing the share screen must stop the server, which the assertion after the block
            // checks.
            share.pause().stop().destroy()
        }
        assertFalse(WebHost.running)
    }

    @Test
    fun webScanThroughNetScannerFindsAndAddsTheStandIn() {
        NetCheck.testNets = listOf("127.0.0.1/32")
        val cam = CameraStandIn(CameraStandIn.Make.DAHUA, 0, "admin", "s3cret").answerDiscovery()
        // The hold with tag "test" keeps the server running without the share screen; the finally
        // block releases the same tag.
        WebHost.hold(ctx, "test")
        try {
            // A POST starts a scan, and its reply already reports busy.
            assertTrue(JSONObject(call("/api/scan", post = "{}").second).getBoolean("busy"))
            var scan = JSONObject(call("/api/scan").second)
            val end = System.currentTimeMillis() + 30_000
            // Polls every 200 ms until the scan is done or 30 s pass.
            while (scan.getBoolean("busy") && System.currentTimeMillis() < end) { Thread.sleep(200); scan = JSONObject(call("/api/scan").second) }
            val dev = scan.getJSONArray("devices").getJSONObject(0)
            assertEquals(listOf("127.0.0.1", "DAHUA", cam.model, cam.mac), listOf("ip", "brand", "model", "mac").map { dev.getString(it) })

            val added = JSONObject(call("/api/scan/add", post = """{"ips":["127.0.0.1"],"user":"admin","pass":"s3cret"}""").second)
            assertEquals(1, added.getInt("added"))
            assertEquals("127.0.0.1", CameraStore.load(ctx).single().host)
        } finally {
            // Resets testNets to null so later tests scan their normal networks.
            WebHost.release(ctx, "test"); cam.close(); NetCheck.testNets = null
        }
    }
}
