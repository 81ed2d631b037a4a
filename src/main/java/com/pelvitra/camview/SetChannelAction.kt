package com.pelvitra.camview

import com.pelvitra.camview.tv.Channel
import com.pelvitra.camview.tv.TvStore

/** ACTION () -> Unit : met la chaîne sur le mur, ou retire le mur s'il est déjà affiché. */
class SetChannelAction(private val onWall: Boolean, private val activity: HomeActivity, private val channel: Channel) : () -> Unit {
    override fun invoke() {
        // If onWall is true, the wall is turned off and channel is ignored.
        if (onWall) TvStore.setWall(activity, false)
        else { TvStore.setLastChannel(activity, channel.id); TvStore.setWallChannel(activity, channel.id); TvStore.setWall(activity, true) }
        // Rebuild in both cases so the home screen follows the wall state.
        activity.build()
    }
}
