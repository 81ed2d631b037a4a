/*
 * Switches between the classic and new interface: the choice is stored in AppSettings, then the
 * home screen restarts with extras that reflect it.
 */
package com.pelvitra.camview.ui2

import android.app.Activity
import android.content.Intent
import com.pelvitra.camview.AppSettings
import com.pelvitra.camview.Diag
import com.pelvitra.camview.HomeActivity

/**
 * Point d'entrée de la bascule d'interface (classique ⇄ nouvelle).
 */
object UiSwitch {

  const val AVAILABLE = false

  /**
   * Ne propose plus le choix d'interface au lancement.
   */
  fun offerOnce(a: Activity) { /* aucun choix proposé */ }

  fun isNew(a: Activity): Boolean = AppSettings.load(a).uiNew

  /** Applique le choix d'interface puis relance l'accueil. */
  fun apply(a: Activity, uiNew: Boolean) {
    val s = AppSettings.load(a)
    // Settings are written and logged only when the choice changes, but the home screen is
    // restarted either way and the current activity finished.
    if (s.uiNew != uiNew) {
      s.uiNew = uiNew
      s.uiOffered = true
      s.save(a)
      Diag.log("Interface : " + if (uiNew) "nouvelle (2.0)" else "classique")
    }
    a.startActivity(Intent(a, HomeActivity::class.java)
      .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or
        Intent.FLAG_ACTIVITY_SINGLE_TOP)
      .putExtra("stay", true).putExtra("classic", !uiNew))
    a.finish()
  }
}
