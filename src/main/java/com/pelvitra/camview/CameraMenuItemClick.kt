/*
 * Runs the action paired with the chosen index, which must lie within items.
 */
package com.pelvitra.camview

internal class CameraMenuItemClick (
    private val items: List<Pair<String, () -> Unit>>
) : (Int) -> Unit {
    override fun invoke(it: Int) {
        items[it].second()
    }
}
