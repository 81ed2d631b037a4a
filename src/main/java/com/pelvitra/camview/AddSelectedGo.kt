/*
 * Provides a stateless callback object whose invocation does nothing, for use wherever a () ->
 * Unit is required.
 */
package com.pelvitra.camview

internal object AddSelectedGo : () -> Unit {
            override fun invoke() {  }
        }
