/*
 * Each call re-reads value and writes L.t of that string into the TextView v.
 */
package com.pelvitra.camview

import android.widget.TextView

internal class SettingsRowRefresh(
    private val v: TextView,
    private val value: () -> String,
) : () -> Unit {
    override fun invoke() {
        v.text = L.t(value())
    }
}
