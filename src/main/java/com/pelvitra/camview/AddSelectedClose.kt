/*
 * Wraps a dialog in a no-argument callback that dismisses it when invoked.
 */
package com.pelvitra.camview

import android.app.Dialog

internal class AddSelectedClose(private val dlg: Dialog) : () -> Unit {
            override fun invoke() { dlg.dismiss() }
        }
