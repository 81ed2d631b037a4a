/*
 * Function object that returns the same View given at construction on every call.
 */
package com.pelvitra.camview.rec

import android.view.View

internal class RenderCamsView(
  private val view: View
) : () -> View {
  override operator fun invoke(): View {
    return view;
  }
}
