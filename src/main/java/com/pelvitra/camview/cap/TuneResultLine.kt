package com.pelvitra.camview.cap

private object TuneResultLine : (String) -> CharSequence {
    /**
     * Result strings are shown as they are, only prefixed with a bullet.
     */
    override fun invoke(r: String) = "• " + r
}
