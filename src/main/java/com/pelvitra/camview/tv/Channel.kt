package com.pelvitra.camview.tv

/** A TV channel entry. */
class Channel(
    val id: String,
    val name: String,
    val urls: List<String> = emptyList(),
    val logo: String = "",
    val group: String = "",
    val streamId: Int = 0,
    var num: Int = 0,
)
