/*
 * Matches pairs whose first value equals the given token exactly.
 */
package com.pelvitra.camview

class SavePositionTokenFilter(private val tok: String) : (Pair<String, String>) -> Boolean {
    override fun invoke(it: Pair<String, String>): Boolean = it.first == tok
}
