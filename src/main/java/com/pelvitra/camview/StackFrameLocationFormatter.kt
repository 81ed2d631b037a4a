/*
 * Formats a stack frame as file name, a colon and the line number, for example Main.kt:42.
 */
package com.pelvitra.camview

object StackFrameLocationFormatter : (StackTraceElement) -> CharSequence {
                override fun invoke(frame: StackTraceElement): CharSequence =
                    frame.fileName + ":" + frame.lineNumber
            }
