/*
 * Maps a camera to its name as a CharSequence, with nothing added.
 */
package com.pelvitra.camview

object CameraName : (Camera) -> CharSequence {
    override fun invoke(c: Camera): CharSequence = c.name
}
