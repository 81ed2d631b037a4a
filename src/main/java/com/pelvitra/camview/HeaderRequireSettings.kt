/*
 * Hands a HeaderOpenSettings action to Lock.require instead of opening settings directly.
 */
package com.pelvitra.camview

class HeaderRequireSettings(private val activity: HomeActivity) : () -> Unit {
    override fun invoke() {
        Lock.require(activity, HeaderOpenSettings(activity))
    }
}
