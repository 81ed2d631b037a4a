/*
 * Singleton callback for a Void-typed slot; invoke always returns null.
 */
package com.pelvitra.camview.rec

internal object RenderEmpty : () -> Void? {
  override operator fun invoke(): Nothing? {
    return null;
  }
}
