package com.pelvitra.camview

import android.app.Activity
import android.content.Context
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.util.Locale

/**
 * Minimal i18n : le français porte le texte source du code ; on le traduit en anglais ou en arabe.
 * Une clé absente du dictionnaire s'affiche telle quelle (le français) — aucun risque.
 */
object L {
    const val AR = "ar"
    const val EN = "en"
    const val FR = "fr"

    val LANGS = listOf("fr", "en", "ar")

    @Volatile
    var lang: String = "fr"
        private set

    /**
     * Any code not in LANGS, null included, falls back to "fr"; the !! cannot throw because null
     * is never in LANGS.
     */
    fun norm(l: String?) = if (l in LANGS) l!! else "fr"
    val ar get() = lang == "ar"

    /** Sens de lecture : toujours de gauche à droite. */
    val rtl get() = false

    /** Nom affiché en langue native (jamais traduit). */
    fun name(code: String) = when (code) {
        "en" -> "English"; "ar" -> "العربية"; else -> "Français"
    }

    fun load(ctx: Context) {
        set(AppSettings.load(ctx).language)
    }

    fun set(l: String) {
        lang = norm(l)
        when (lang) {
            "ar" -> { map = Ar.map; patterns = Ar.patterns }
            "en" -> { map = En.map; patterns = En.patterns }
            else -> { map = emptyMap(); patterns = emptyList() }
        }
    }

    @Volatile private var map: Map<String, String> = emptyMap()
    @Volatile private var patterns: List<Pair<Regex, String>> = emptyList()

    /** Clé française → traduction. En français, renvoie tel quel. */
    fun t(fr: String): String =
        if (lang == "fr") fr
        else map[fr]
            ?: patterns.firstNotNullOfOrNull { (re, tpl) ->
                re.matchEntire(fr)?.let { m ->
                    var out = tpl
                    // Each captured group is itself passed through t() and then put in place of
                    // $1, $2… in order; empty groups stay empty. For groups ["a", "b"], "$1"
                    // becomes t("a") and then "$2" becomes t("b").
                    m.groupValues.drop(1).forEachIndexed { i, g ->
                        out = out.replace("\$${i + 1}", if (g.isNotEmpty()) t(g) else g)
                    }
                    out
                }
            } ?: fr

    /** Locale à appliquer aux dates/heures : arabe → chiffres latins (1945), pas arabe-indiens. */
    val locale: Locale
        get() = when (lang) {
            "ar" -> if (Build.VERSION.SDK_INT >= 24) Locale.forLanguageTag("ar-u-nu-latn") else Locale("ar", "DZ")
            "en" -> Locale.ENGLISH
            else -> Locale.FRANCE
        }

    /** Format traduit (le format source reste tel quel si aucune traduction). */
    fun f(fr: String, vararg args: Any?): String = String.format(Locale.US, t(fr), *args)

    /** Charge la langue des réglages, fixe le sens de lecture et traduit les vues de l'activité. */
    fun apply(a: Activity) {
        load(a)
        val deco = a.window.decorView
        // rtl is always false, so even Arabic is laid out left to right.
        deco.layoutDirection = if (rtl) View.LAYOUT_DIRECTION_RTL else View.LAYOUT_DIRECTION_LTR
        // French is the source text, so the view tree is only walked for English and Arabic.
        if (lang != "fr") translateTree(deco)
    }

    /** Remplace le texte de chaque TextView **déjà présent** par sa version traduite (si trouvée). */
    fun translateTree(v: View) {
        if (lang == "fr") return
        if (v is TextView) {
            val t = v.text?.toString()
            // Only exact dictionary keys are used on views; the regex patterns of t() are not
            // tried here.
            if (!t.isNullOrEmpty()) map[t]?.let { v.text = it }
            val h = v.hint?.toString()
            if (!h.isNullOrEmpty()) map[h]?.let { v.hint = it }
        }
        if (v is ViewGroup) for (i in 0 until v.childCount) translateTree(v.getChildAt(i))
    }
}
