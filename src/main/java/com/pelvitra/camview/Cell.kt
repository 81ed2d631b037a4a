package com.pelvitra.camview

/**
 * Case d'une grille : row/col = position, rowSpan/colSpan = nombre de
 * lignes/colonnes occupées. Une case est « grande » si elle couvre
 * plusieurs lignes.
 */
class Cell(val row: Int, val col: Int, val rowSpan: Int = 1, val colSpan: Int = 1) {
    /**
     * Only rowSpan counts, so a cell spanning several columns on a single row is not big.
     */
    val big get() = rowSpan > 1
}
