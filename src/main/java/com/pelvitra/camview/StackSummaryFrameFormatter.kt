/*
 * Formats a stack frame as the class name without its package plus the method, so com.a.Foo with
 * run gives Foo.run.
 */
package com.pelvitra.camview

object StackSummaryFrameFormatter : (StackTraceElement) -> CharSequence {
                        override fun invoke(frame: StackTraceElement): CharSequence =
                            frame.className.substringAfterLast('.') + "." + frame.methodName
                    }
