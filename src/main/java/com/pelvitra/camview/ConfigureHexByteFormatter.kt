/*
 * Formats one byte as two lowercase hex digits; negative bytes wrap, so -1 gives ff.
 */
package com.pelvitra.camview

object ConfigureHexByteFormatter : (Byte) -> CharSequence {
                        override fun invoke(b: Byte): CharSequence = "%02x".format(b)
                    }
