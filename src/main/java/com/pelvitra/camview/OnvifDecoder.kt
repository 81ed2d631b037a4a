/*
 * URL-decodes text as UTF-8 and returns the input unchanged on any error.
 */
package com.pelvitra.camview

import java.net.URLDecoder

internal class OnvifDecoder(private val activity: ScanActivity) : (String) -> String {
            /**
             * A malformed escape such as "%zz" throws, which falls back to the raw string. A "+"
             * decodes to a space.
             */
            override fun invoke(s: String): String = try { URLDecoder.decode(s, "UTF-8") } catch (_: Throwable) { s }
        }
