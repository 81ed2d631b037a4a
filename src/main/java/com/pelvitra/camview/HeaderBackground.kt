/*
 * Sets the home scroll view's background from HomeBg.drawable and ignores the Int argument; it
 * passes 0 when epure is set, else 104 dp.
 */
package com.pelvitra.camview

class HeaderBackground(private val activity: HomeActivity) : (Int) -> Unit {
    override fun invoke(alphaArg: Int) {
        activity.scroll.background = HomeBg.drawable(activity, if (activity.epure) 0 else activity.dp(104))
    }
}
