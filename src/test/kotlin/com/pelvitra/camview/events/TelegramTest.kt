package com.pelvitra.camview.events

import com.pelvitra.camview.stubs.BotApi
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The alert's photo path and the error paths that AlertService's threads rely on (no throw). */
class TelegramTest {
    @Test fun alertPhotoArrivesWithItsCaptionAndFailuresComeBackAsText() {
        BotApi("42:tok").use { bot ->
            Telegram.api = bot.url
            bot.write(7, "Amel", "bonjour")
            val jpeg = byteArrayOf(-1, -40, 13, 10, 45, 45, 0, -1, -39)
            assertNull(Telegram.sendPhoto("42:tok", "7", jpeg, "🔴 Entrée — 12:00"))
            assertArrayEquals(jpeg, bot.sent[0].photo)
            assertEquals("🔴 Entrée — 12:00", bot.sent[0].text)
            assertNull(Telegram.sendPhoto("42:tok", "7", null, "sans image"))   // no snapshot: text only
            assertEquals(null to "sans image", bot.sent[1].photo to bot.sent[1].text)
            assertEquals("Telegram : Bad Request: chat not found", Telegram.sendMessage("42:tok", "8", "x"))
            bot.close()
            assertEquals(true, Telegram.sendMessage("42:tok", "7", "x")?.isNotEmpty())   // unreachable
        }
    }
}
