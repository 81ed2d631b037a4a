package com.pelvitra.camview

/** ACTION () -> Unit : proposer la bascule. */
class ChooseSourceAction(private val activity: HomeActivity) : () -> Unit {
    override fun invoke() {
        // RecreateAction is passed in to run after the source is chosen.
        TvSetup.chooseSource(activity, RecreateAction(activity))
    }
}
