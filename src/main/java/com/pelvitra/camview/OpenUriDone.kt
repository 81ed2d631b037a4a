package com.pelvitra.camview

/** Action vide : rien à faire. */
internal class OpenUriDone : () -> Unit {
    /**
     * Does nothing; for calls that require a completion action but have none to run.
     */
    override fun invoke() {}
}
