/*
 * Lets the user name a camera: a dialog lists translated location suggestions plus a final "other
 * name" entry, which opens a text field prefilled with the current name. Both paths end in save,
 * which reloads the stored list, makes the name unique among the other cameras (ignoring case) by
 * appending a counter, writes the list back and calls done. Cancelling either dialog changes
 * nothing and does not call done.
 */
package com.pelvitra.camview

import android.app.Activity
import android.app.AlertDialog
import android.widget.EditText

/**
 * Attribution du nom d'une caméra. Propose d'abord une liste de
 * suggestions courantes génériques (Caisse, Bureau, Entrée…) pour aller
 * vite, puis permet de saisir un nom libre.
 */
object CameraNames {

    /** Suggestions génériques d'emplacement. */
    val SUGGESTIONS = listOf(
        "Entrée", "Portail", "Caisse", "Bureau", "Salon",
        "Cuisine", "Couloir", "Escalier", "Parking", "Garage",
        "Cour", "Jardin", "Magasin", "Stock", "Réception", "Extérieur",
    )

    fun rename(a: Activity, cam: Camera, done: () -> Unit) {
        // The extra entry lands at index SUGGESTIONS.size, so any lower index is a suggestion, and
        // the translated label is what gets saved.
        val items = (SUGGESTIONS.map(L::t) +
                L.t("Autre nom…")).toTypedArray()
        AlertDialog.Builder(a, R.style.CamDialog)
            .setTitle(L.t("Nom de la caméra") + " — ${cam.name}")
            .setItems(items) { _, i ->
                if (i < SUGGESTIONS.size) save(a, cam, items[i], done)
                else custom(a, cam, done)
            }
            .showTv()
    }

    private fun custom(a: Activity, cam: Camera, done: () -> Unit) {
        val input = EditText(a).apply {
            setText(cam.name); setSingleLine(true)
            inputType = android.text.InputType.TYPE_CLASS_TEXT or
                    android.text.InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
            // Places the cursor after the prefilled name.
            setSelection(text.length)
        }
        AlertDialog.Builder(a, R.style.CamDialog)
            .setTitle(L.t("Nom de la caméra"))
            .setView(input)
            .setPositiveButton(L.t("OK")) { _, _ -> save(a, cam, input.text.toString().trim(), done) }
            .setNegativeButton(L.t("Annuler"), null)
            .show()
    }

    private fun save(a: Activity, cam: Camera, name: String, done: () -> Unit) {
        // An empty name (custom input is trimmed first) saves nothing and does not call done.
        if (name.isEmpty()) return
        val list = CameraStore.load(a)
        // évite les doublons visibles
        var candidate = name
        var n = 2
        // Example: renaming to "Caisse" while other cameras are named "caisse" and "Caisse 2"
        // yields "Caisse 3"; the camera's own current name never counts as a clash.
        while (list.any { it.id != cam.id && it.name.equals(candidate, true) }) {
            candidate = "$name $n"; n++
        }
        // If the id is missing from the reloaded list, nothing is renamed, yet the list is still
        // saved and done still runs.
        list.find { it.id == cam.id }?.name = candidate
        CameraStore.save(a, list)
        done()
    }
}
