package com.pelvitra.camview

import android.app.Activity
import android.widget.Toast

/**
 * Actions de gestion d'une caméra (suppression, désactivation, réactivation).
 * La suppression et la désactivation passent par une confirmation explicite
 * avant de modifier la configuration.
 */
object CameraActions {

    /** Demande confirmation puis supprime définitivement la caméra. */
    fun confirmDelete(a: Activity, cam: Camera, done: () -> Unit) {
        // Only index 1, the permanent delete entry, acts; Cancel at index 0 changes nothing and
        // never calls done.
        Ui.choose(
            a,
            L.t("Supprimer") + " « ${cam.name} » ?",
            arrayOf(L.t("Annuler"),
                L.t("Supprimer définitivement")),
            L.t("La caméra et sa configuration seront effacées. Pour la garder sans connexion, choisissez plutôt « Désactiver »."),
        ) { i ->
            if (i == 1) {
                CameraStore.remove(a, cam.id)
                Diag.log("Caméra « ${cam.name} » supprimée")
                done()
            }
        }
    }

    /** Demande confirmation puis désactive la caméra (conserve la config). */
    fun confirmDisable(a: Activity, cam: Camera, done: () -> Unit) {
        Ui.choose(
            a,
            L.t("Désactiver") + " « ${cam.name} » ?",
            arrayOf(L.t("Annuler"),
                L.t("Désactiver")),
            L.t("La caméra est gardée avec sa configuration mais n'ouvre plus aucune connexion : pas de vidéo, pas d'alerte, pas de message. Réactivation : Paramètres → Caméras (bouton « Réactiver » sur sa ligne).")
        ) { i ->
            if (i == 1) {
                // Only the enabled flag changes; the name and configuration stay in the store.
                CameraStore.setEnabled(a, cam.id, false)
                done()
            }
        }
    }

    /** Liste les caméras désactivées et propose de les réactiver une par une. */
    fun chooseReactivate(a: Activity, done: () -> Unit) {
        // This list is read once, before the dialog, so the chosen index maps into this snapshot.
        val off = CameraStore.load(a).filter { !it.enabled }
        // With nothing disabled, a toast is shown and done is not called.
        if (off.isEmpty()) {
            Toast.makeText(a, L.t("Aucune caméra désactivée"), Toast.LENGTH_SHORT).show()
            return
        }
        val s = L.t("Caméras désactivées")
        val items = off.map {
            "▶  ${L.t("Réactiver")} « ${it.name} »"
        }.toTypedArray()
        // i indexes off directly, since items is built from off in the same order.
        Ui.choose(a, s, items) { i ->
            CameraStore.setEnabled(a, off[i].id, true)
            Toast.makeText(a, L.t("Caméra réactivée") + " : ${off[i].name}", Toast.LENGTH_SHORT).show()
            done()
        }
    }
}
