package com.pelvitra.camview

/** Lecture d'un clip d'alerte (extras "name", "title"). */
class ClipPlayerActivity : BaseActivity()
