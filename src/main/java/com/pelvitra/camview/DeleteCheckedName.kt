/*
 * Maps a camera to its name as a CharSequence label.
 */
package com.pelvitra.camview

internal object DeleteCheckedName : (Camera) -> CharSequence {
            override fun invoke(c: Camera): CharSequence = c.name
        }
