package com.pelvitra.camview

/** Étend la liste avec les caméras créées. */
class RunAddAppender(private val made: List<Camera>) : (MutableList<Camera>) -> Unit {
    override fun invoke(l: MutableList<Camera>) {
        // Appends in the given order after existing cameras; duplicates are not filtered.
        l.addAll(made)
    }
}
