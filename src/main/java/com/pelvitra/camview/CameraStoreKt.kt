@file:JvmName("CameraStoreKt")

package com.pelvitra.camview

/** Toutes les cellules (r, c) d'une grille n×n, dans l'ordre. */
private fun grid(n: Int) = (0 until n * n).map { com.pelvitra.camview.Cell(it / n, it % n) }
