/*
 * Formats an EvKind count entry as the kind's fr text through L.t, then " ×" and the count; for
 * example, count 3 ends in "×3".
 */
package com.pelvitra.camview.rec

import com.pelvitra.camview.L
import com.pelvitra.camview.events.EvKind

internal object StatusTextEntryLabel : (Map.Entry<EvKind, Int>) -> CharSequence {
  override operator fun invoke(e: Map.Entry<EvKind, Int>): String {
    val (kind, count) = e
    return L.t(kind.fr) + " ×" + count;
  }
}
