/*
 * Renders one counter entry as count×name, with the name passed through CamPlayer.nm and the count
 * read at call time.
 */
package com.pelvitra.camview

import java.util.concurrent.atomic.AtomicInteger

object DecoderSummaryCamFormatter : (Map.Entry<String, AtomicInteger>) -> CharSequence {
                    override fun invoke(entry: Map.Entry<String, AtomicInteger>): CharSequence =
                        "${entry.value.get()}×${CamPlayer.nm(entry.key)}"
                }
