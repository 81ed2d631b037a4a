package com.pelvitra.camview

/** ACTION verrou puis proposer la bascule. */
class RequireLockAction(private val activity: HomeActivity) : () -> Unit {
    override fun invoke() {
        // The source choice only opens through Lock.require, via ChooseSourceAction.
        Lock.require(activity, ChooseSourceAction(activity))
    }
}
