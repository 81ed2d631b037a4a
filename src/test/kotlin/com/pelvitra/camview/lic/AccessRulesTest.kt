package com.pelvitra.camview.lic

import android.content.Context
import com.pelvitra.camview.Brand
import com.pelvitra.camview.Camera
import com.pelvitra.camview.CameraStore
import com.pelvitra.camview.DemoCam
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AccessRulesTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()
    private val day = 86_400_000L

    @Before fun reset() { License.testReset() }

    private fun startedAgo(ms: Long) =
        ctx.getSharedPreferences("lic", Context.MODE_PRIVATE).edit()
            .putLong("trialStart", System.currentTimeMillis() - ms).commit()

    @Test
    fun endedOneYearCodeGivesFreeModeAndKeepsTheCode() {
        // endDay 0 = 2026-01-01, the last valid day.
        val info = License.Info(plus = false, cams = 8, devices = emptyList(), issuedDays = 0, emailHash = "", endDay = 0)
        val end = info.endsAt()!!
        val before = Access.rule(info, true, false, 0, end - 1)
        assertEquals(Access.Kind.LICENSED, before.kind)
        assertEquals(8, before.camLimit)
        assertTrue(before.overlay)
        val after = Access.rule(info, true, false, 0, end)
        assertTrue(after.free)
        assertFalse(after.blocked)
        assertSame(info, after.license)
        assertEquals(2, after.camLimit)
        assertFalse(after.overlay)
        // Premium still open: Premium, not free.
        assertEquals(Access.Kind.PREMIUM, Access.rule(info, true, true, 0, end).kind)
    }

    @Test
    fun trialCountsDownFromTheFirstStartThenEnds() {
        assertEquals(7, Access.state(ctx).daysLeft)
        assertTrue(ctx.getSharedPreferences("lic", Context.MODE_PRIVATE).getLong("trialStart", 0) > 0)
        startedAgo(day + 1000)
        assertEquals(6, Access.state(ctx).daysLeft)
        startedAgo(7 * day - 60_000)
        assertEquals(Access.Kind.TRIAL, Access.state(ctx).kind)
        assertEquals(1, Access.state(ctx).daysLeft)
        startedAgo(7 * day)
        assertTrue(Access.state(ctx).free)
        // A clock set back before the start gives no day back.
        startedAgo(-day)
        assertTrue(Access.state(ctx).free)
    }

    @Test
    fun quotaCountsEnabledCamerasAndAlwaysKeepsTheDemo() {
        startedAgo(8 * day)
        CameraStore.update(ctx) {
            it += Camera(name = "A", brand = Brand.DAHUA)
            it += Camera(name = "demo", brand = Brand.DAHUA, customUrl = DemoCam.MARK)
            it += Camera(name = "off", brand = Brand.DAHUA, enabled = false)
            it += Camera(name = "B", brand = Brand.DAHUA)
            it += Camera(name = "C", brand = Brand.DAHUA)
        }
        assertEquals(listOf("A", "demo", "B"), CameraStore.active(ctx).map { it.name })
        assertEquals(1, CameraStore.paused(ctx))
        // During the trial all enabled cameras are live.
        startedAgo(0)
        assertEquals(listOf("A", "demo", "B", "C"), CameraStore.active(ctx).map { it.name })
    }
}
