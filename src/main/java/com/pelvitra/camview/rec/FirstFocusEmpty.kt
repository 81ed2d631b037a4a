/*
 * Stateless callback for a Void-typed slot that returns null on every call.
 */
package com.pelvitra.camview.rec

internal object FirstFocusEmpty : () -> Void? {
  override operator fun invoke(): Nothing? {
    return null;
  }
}
