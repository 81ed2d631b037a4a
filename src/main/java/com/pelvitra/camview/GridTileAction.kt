/*
 * Runs the category's own action when it has one; otherwise builds the settings page at this
 * tile's index.
 */
package com.pelvitra.camview

internal class GridTileAction(
    private val cat: SettingsActivity.Cat,
    private val activity: SettingsActivity,
    private val index: Int
) : () -> Unit {
    override fun invoke() { val action = cat.action; if (action != null) action.invoke() else activity.buildPage(index) }
}
