package com.pelvitra.camview

import android.app.Activity

/** Mot de passe saisi : on choisit où enregistrer. */
internal class SaveChoiceAction(private val a: Activity) : (String) -> Unit {
    /**
     * The password is only passed on here; it is not checked.
     */
    override fun invoke(pw: String) {
        Backup.chooseWhere(a, pw)
    }
}
