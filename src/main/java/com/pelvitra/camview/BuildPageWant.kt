/*
 * Carries one page-build request: a key, a cell, an optional camera and two flags.
 */
package com.pelvitra.camview

class BuildPageWant (
    val key: String,
    val cell: Cell,
    val cam: Camera?,
    val sub: Boolean,
    val live: Boolean
)
