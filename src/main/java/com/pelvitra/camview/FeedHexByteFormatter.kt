/*
 * Turns one byte into two lowercase hex digits; negative bytes wrap, so -16 gives f0.
 */
package com.pelvitra.camview

object FeedHexByteFormatter : (Byte) -> CharSequence {
                override fun invoke(b: Byte): CharSequence = "%02x".format(b)
            }
