package com.pelvitra.camview

/** ACTION qui ne fait rien. */
object NoOpAction : () -> Unit {
    /**
     * Invoking has no effect and returns Unit.
     */
    override fun invoke() {
    }
}
