package com.pelvitra.camview

/** Toutes les cellules (r, c) d'une grille n×n, dans l'ordre. */
private fun grid(n: Int) = (0 until n * n).map { Cell(it / n, it % n) }

/**
 * Vues de la mosaïque : [cells] sur une grille [n]×[n]. AUTO est choisie à l'affichage selon le
 * nombre de caméras ; 1+5 et 1+7 ont une grande case en tête.
 */
enum class MosaicLayout(val label: String, val n: Int, val cells: List<Cell>) {
    AUTO("Auto", 2, grid(2)),
    L1("1", 1, grid(1)),
    L4("2×2", 2, grid(2)),
    L6("1+5", 3, listOf(Cell(0, 0, 2, 2)) + grid(3).filter { it.row == 2 || it.col == 2 }),
    L8("1+7", 4, listOf(Cell(0, 0, 3, 3)) + grid(4).filter { it.row == 3 || it.col == 3 }),
    L9("3×3", 3, grid(3)),
    L16("4×4", 4, grid(4));

    val perPage: Int get() = cells.size
}
