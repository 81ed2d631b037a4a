/*
 * Maps a camera to its name, which serves unchanged as its label.
 */
package com.pelvitra.camview

object CameraLabel : (Camera) -> CharSequence {
    override fun invoke(c: Camera): CharSequence = c.name
}
