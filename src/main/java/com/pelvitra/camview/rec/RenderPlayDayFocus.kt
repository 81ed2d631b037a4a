/*
 * Returns whatever View dayFocus holds when called, which may be null, rather than a value fixed
 * at construction.
 */
package com.pelvitra.camview.rec

import android.view.View
import kotlin.jvm.internal.Ref

internal class RenderPlayDayFocus(
  private val dayFocus: Ref.ObjectRef<View>
) : () -> View? {
  override operator fun invoke(): View? {
    return dayFocus.element;
  }
}
