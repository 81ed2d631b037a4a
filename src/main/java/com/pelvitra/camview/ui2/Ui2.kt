/*
 * Builds the shared look of the second interface: a fixed palette, dp conversion, cached font
 * weights, and factories that return ready-styled TextViews, drawables and layouts. Most factories
 * go through text(), dp() and glass(), so sizes, fonts and translucent surfaces stay uniform. On
 * each call, lite() decides from device memory, Android level and the forceLite flag whether glass
 * turns near-opaque and focus animations shorten. focusable() adds the shared focus feedback, and
 * the buttons reuse it with a callback that can restyle them. blurred() and snapshot() supply the
 * bitmaps for a soft background.
 */
package com.pelvitra.camview.ui2

import android.app.ActivityManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.os.Build
import android.view.Gravity
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Design system de l'interface 2.0.
 *
 * Principes :
 *  - Noir charbon dominant ;
 *  - Inter embarquée (600 titres, 500 corps, 700 labels techniques MAJ avec
 *    tracking) ;
 *  - verre translucide SANS RenderEffect : voile blanc translucide + dégradé
 *    vertical subtil ; repli appareil modeste = fond quasi opaque ;
 *  - « focusable » : feedback de focus (bordure + mise à l'échelle, 150 ms).
 */
object Ui2 {
  // palette
  const val BG        = 0xFF0B0B0D.toInt()   // noir charbon dominant
  const val BG_ELEVATED = 0xFF141417.toInt()
  const val TEXT      = 0xFFF2F2F7.toInt()   // blanc légèrement désaturé
  const val TEXT_2    = 0xB3F2F2F7.toInt()   // secondaire (~70 % alpha)
  const val ON_WHITE  = 0xFF0B0B0D.toInt()   // charbon : texte sur surface blanche
  /**
   * Hairline stroke shared by every glass surface.
   */
  const val BORDER    = 0x38FFFFFF
  /**
   * ONLINE and OFFLINE fill the status dot in nameRow(); OFFLINE also colours unknown event kinds
   * in kindColor().
   */
  const val ONLINE    = 0xFF30D158.toInt()
  const val OFFLINE   = 0xFF8E8E93.toInt()
  const val LIVE      = 0xFFFF453A.toInt()

  // couleurs de signalisation des badges d'évènement
  const val PERSON  = 0xFFFF9F0A.toInt()
  const val VEHICLE = 0xFF5AC8FA.toInt()
  const val ANIMAL  = 0xFFBF5AF2.toInt()
  /**
   * Maps an event kind to its badge colour; any kind other than the three signal kinds falls back
   * to the neutral OFFLINE grey, which kindBadge() pairs with light text.
   */
  fun kindColor(k: com.pelvitra.camview.events.EvKind): Int = when (k) {
    com.pelvitra.camview.events.EvKind.PERSON -> PERSON
    com.pelvitra.camview.events.EvKind.VEHICLE -> VEHICLE
    com.pelvitra.camview.events.EvKind.ANIMAL -> ANIMAL
    else -> OFFLINE
  }

  // Force le repli lite quel que soit l'appareil.
  @JvmStatic
  var forceLite: Boolean = false

  /** Appareil modeste → repli (fond opaque, animations réduites). */
  fun lite(ctx: Context): Boolean {
    // Complet seulement si : pas d'appareil « low RAM », au moins 1500 Mo
    // de mémoire, Android 12+ et pas de lite forcé.
    val am = ctx.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager ?: return true
    val mi = ActivityManager.MemoryInfo().also { am.getMemoryInfo(it) }
    // totalMem is in bytes, so 1_500L * (1 shl 20) is 1,572,864,000 bytes: a device reporting
    // 2,048 MiB passes this test, one reporting 1,024 MiB falls back.
    val ok = !am.isLowRamDevice && mi.totalMem >= 1_500L * (1 shl 20) &&
      Build.VERSION.SDK_INT >= 31 && !forceLite
    return !ok
  }

  /**
   * Rounds to the nearest pixel by adding 0.5 before truncating: 1 dp at density 1.5 gives 1.5 +
   * 0.5 = 2.0, so 2 px instead of 1.
   */
  fun dp(ctx: Context, v: Float): Int =
    (v * ctx.resources.displayMetrics.density + 0.5f).toInt()
  /**
   * Same conversion using the density of the view's own context.
   */
  fun dp(v: View, x: Float): Int = dp(v.context, x)

  // ── police ──────────────────────────────────────────────────────────────
  // Graisses embarquées en fichiers statiques et choisies par asset ;
  // repli sur la police système si l'asset manque.
  private val fonts = HashMap<Int, Typeface>()
  /**
   * Each weight is loaded once and kept for the life of the process; a failed load caches the
   * system fallback too, so the asset is not retried. Weights of 600 and above fall back to bold.
   */
  fun font(ctx: Context, weight: Int): Typeface = fonts.getOrPut(weight) {
    try { Typeface.createFromAsset(ctx.assets, "fonts/Inter-$weight.ttf") }
    catch (_: Throwable) { if (weight >= 600) Typeface.DEFAULT_BOLD else Typeface.DEFAULT }
  }

  /**
   * Base for every label here: sizes are in sp because textSize takes scaled pixels, and dropping
   * font padding lets the callers' own padding set the exact height.
   */
  fun text(
    ctx: Context,
    sp: Float,
    color: Int = TEXT,
    weight: Int = 500
  ): TextView = TextView(ctx).apply {
    textSize = sp
    setTextColor(color)
    typeface = font(ctx, weight)
    includeFontPadding = false
  }

  // ── verre translucide sans RenderEffect ────────────────────────────────
  // Trois niveaux ; le repli opaque de l'appareil modeste passe par glass().
  private val GLASS_T = intArrayOf(0x1AFFFFFF, 0x29FFFFFF, 0x3DFFFFFF)
  /**
   * Near-opaque fills used instead of GLASS_T on modest devices; indices 0 to 2 match glass levels
   * 1 to 3.
   */
  private val GLASS_O = intArrayOf(0xEB1E1E22.toInt(), 0xF026262B.toInt(), 0xF5303036.toInt())

  /** Niveau 1 à 3, d'opacité croissante. */
  fun glass(ctx: Context, level: Int = 1, radiusDp: Float = 20f): Drawable {
    val r = dp(ctx, radiusDp).toFloat()
    // Out-of-range levels are clamped, so level 0 uses the first entry and level 5 the third.
    val i = level.coerceIn(1, 3) - 1
    val base = GradientDrawable().apply {
      // lite() is read when the drawable is built, so a surface made before forceLite changes
      // keeps its old fill.
      setColor(if (lite(ctx)) GLASS_O[i] else GLASS_T[i])
      cornerRadius = r
      setStroke(dp(ctx, 1f), BORDER)
    }
    // dégradé vertical blanc (~14 %) vers transparent
    val grad = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
      intArrayOf(0x24FFFFFF, 0x00FFFFFF)).apply { cornerRadius = r }
    // The gradient layer sits above the base fill with no inset and covers the same rounded
    // bounds, so both share one outline for clipping.
    val ld = LayerDrawable(arrayOf(base, grad))
    ld.setLayerInset(1, 0, 0, 0, 0)
    return ld
  }

  /** Surface claire (boutons d'action). */
  fun primaryBg(ctx: Context, hDp: Float = 44f): Drawable =
    GradientDrawable().apply { setColor(TEXT); cornerRadius = dp(ctx, hDp / 2).toFloat() }

  // ── fond flouté ─────────────────────────────────────────────────────────
  /** Flou logiciel : réductions puis agrandissement filtrés. */
  fun blurred(src: Bitmap, strength: Int = 8): Bitmap {
    // Shrinks, halves again, then scales back up with filtering: a 1920 × 1080 source at strength
    // 8 becomes 240 × 135, then 120 × 67, then 1920 × 1080 again. The minimums keep tiny sources
    // from reaching zero width or height.
    val w = (src.width / strength).coerceAtLeast(2)
    val h = (src.height / strength).coerceAtLeast(2)
    val s = Bitmap.createScaledBitmap(src, w, h, true)
    val s2 = Bitmap.createScaledBitmap(s, (w / 2).coerceAtLeast(1), (h / 2).coerceAtLeast(1), true)
    return Bitmap.createScaledBitmap(s2, src.width, src.height, true)
  }

  // ── composition du focus pour vue native ────────────────────────────────
  /** Rend `v` « focusable » : au focus, mise à l'échelle animée, bordure en
   *  premier plan et élévation. `onFocus` est appelé à chaque changement. */
  fun focusable(
    v: View,
    scale: Float = 1.08f,
    radiusDp: Float = 12f,
    onFocus: ((Boolean) -> Unit)? = null
  ) {
    // The view is also made clickable, so the confirm key on a focused view reaches its click
    // listener.
    v.isFocusable = true
    v.isClickable = true
    val ctx = v.context
    // One border per view, created once here and reused as the foreground on every focus gain.
    val border = GradientDrawable().apply {
      setColor(Color.TRANSPARENT)
      cornerRadius = dp(ctx, radiusDp).toFloat()
      setStroke(dp(ctx, 2f), 0xE6FFFFFF.toInt())   // accent blanc translucide
    }
    // 150 ms ; repli modeste = 75 ms.
    val dur = if (lite(ctx)) 75L else 150L
    // This replaces any focus listener already on the view, so calling focusable() twice keeps
    // only the last scale and callback.
    v.setOnFocusChangeListener { view, has ->
      view.animate().scaleX(if (has) scale else 1f).scaleY(if (has) scale else 1f)
        .setDuration(dur).setInterpolator(android.view.animation.DecelerateInterpolator()).start()
      // The border goes in the foreground because it draws above the content, which keeps the
      // stroke visible over images.
      view.foreground = if (has) border else null
      // le focus passe devant
      view.elevation = if (has) dp(ctx, 12f).toFloat() else 0f
      // The callback runs after scale, border and elevation are set, which lets glassButton() swap
      // its background and text colour.
      onFocus?.invoke(has)
    }
  }

  // ── composants atomiques prêts à l'emploi ──────────────────────────────
  /** Bouton d'action principal (surface claire). */
  fun primaryButton(ctx: Context, label: String, onClick: () -> Unit): TextView =
    text(ctx, 16f, ON_WHITE, 600).apply {
      text = label; gravity = Gravity.CENTER
      setPadding(dp(ctx, 24f), 0, dp(ctx, 24f), 0)
      minHeight = dp(ctx, 44f)
      background = primaryBg(ctx)
      // Clipping to the background outline keeps the content inside the rounded pill.
      clipToOutline = true; outlineProvider = ViewOutlineProvider.BACKGROUND
      // The 22 dp focus radius is half the 44 dp height, matching primaryBg's pill, so the focus
      // ring follows the button's shape.
      focusable(this, 1.05f, 22f)
      setOnClickListener { onClick() }
    }

  /** Bouton secondaire (verre) — passe en surface claire quand focus. */
  fun glassButton(ctx: Context, label: String, onClick: () -> Unit): TextView =
    text(ctx, 16f, TEXT, 500).apply {
      text = label; gravity = Gravity.CENTER
      setPadding(dp(ctx, 24f), 0, dp(ctx, 24f), 0)
      minHeight = dp(ctx, 44f)
      background = glass(ctx, level = 2, radiusDp = 22f)
      clipToOutline = true; outlineProvider = ViewOutlineProvider.BACKGROUND
      // On focus the glass surface becomes the light pill with dark text, and the glass comes back
      // on blur; each change builds a new drawable.
      focusable(this, 1.05f, 22f) { has ->
        background = if (has) primaryBg(ctx) else glass(ctx, level = 2, radiusDp = 22f)
        setTextColor(if (has) ON_WHITE else TEXT)
      }
      setOnClickListener { onClick() }
    }

  /** Badge d'état / type (pastille) — paramètre `dot` non nul = affiche un point de cette couleur. */
  fun badge(
    ctx: Context,
    label: String,
    bg: Int,
    fg: Int = ON_WHITE,
    dot: Int? = null
  ): TextView = text(ctx, 11f, fg, 700).apply {
    // With a dot, the text is the dot character, two spaces, then the upper-cased label; Kotlin's
    // uppercase() applies root-locale rules.
    text = (if (dot != null) "●  " else "") + label.uppercase()
    letterSpacing = 0.04f
    setPadding(dp(ctx, 10f), dp(ctx, 4f), dp(ctx, 10f), dp(ctx, 4f))
    background = GradientDrawable().apply { setColor(bg); cornerRadius = dp(ctx, 10f).toFloat() }
    if (dot != null) {
      // The span covers only index 0, the dot, so just the dot takes the dot colour and the label
      // keeps fg.
      val sp = android.text.SpannableString(this.text)
      sp.setSpan(android.text.style.ForegroundColorSpan(dot), 0, 1, 0)
      this.text = sp
    }
  }

  /** Badge de détection (couleur de signalisation). */
  fun kindBadge(ctx: Context, k: com.pelvitra.camview.events.EvKind): TextView {
    val c = kindColor(k)
    // The three signal colours get dark text and the grey fallback gets light text.
    val onC = if (k == com.pelvitra.camview.events.EvKind.PERSON ||
      k == com.pelvitra.camview.events.EvKind.VEHICLE ||
      k == com.pelvitra.camview.events.EvKind.ANIMAL) ON_WHITE else TEXT
    // The label is L.t applied to the kind's fr value; no dot is passed.
    return badge(ctx, com.pelvitra.camview.L.t(k.fr), c, onC)
  }

  /** Cadre média 16:9 (fond surélevé, coins arrondis). */
  fun card(ctx: Context, wDp: Float, radiusDp: Float = 12f): FrameLayout =
    FrameLayout(ctx).apply {
      // Height is 9/16 of the pixel width, using integer division: 320 dp at density 2 gives 640 ×
      // 360 px. The params are LinearLayout ones, so they take effect when the card is added to a
      // LinearLayout.
      layoutParams = LinearLayout.LayoutParams(dp(ctx, wDp), dp(ctx, wDp) * 9 / 16)
      background = GradientDrawable().apply {
        setColor(BG_ELEVATED); cornerRadius = dp(ctx, radiusDp).toFloat()
      }
      clipToOutline = true; outlineProvider = ViewOutlineProvider.BACKGROUND
    }

  /** Scrim sous une carte pour que les badges restent lisibles. */
  fun scrim(ctx: Context): View = View(ctx).apply {
    // Darkest at the bottom edge and fully transparent at the top.
    background = GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
      intArrayOf(0x99000000.toInt(), 0))
  }

  /** Ligne « point d'état + nom » utilisée sur les cartes. */
  fun nameRow(ctx: Context, name: String, online: Boolean): LinearLayout =
    LinearLayout(ctx).apply {
      orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
      // An 8 dp circle with an 8 dp end margin sits before the name, and its colour follows the
      // online flag.
      addView(View(ctx).apply { background = GradientDrawable().apply {
        shape = GradientDrawable.OVAL; setColor(if (online) ONLINE else OFFLINE) } },
        LinearLayout.LayoutParams(dp(ctx, 8f), dp(ctx, 8f)).apply { marginEnd = dp(ctx, 8f) })
      // Single line, ellipsized at the end, so long names never wrap.
      addView(text(ctx, 16f, TEXT, 600).apply { this.text = name
        isSingleLine = true; ellipsize = android.text.TextUtils.TruncateAt.END })
    }

  /** Marges de zone sûre (horizontale, verticale) en pixels. */
  fun safe(ctx: Context): Pair<Int, Int> = dp(ctx, 48f) to dp(ctx, 27f)

  /** Cliché de la vue (échelle basse) pour y tracer un flou — null si impossible. */
  fun snapshot(v: View, scale: Float = 0.25f): Bitmap? = try {
    // A view that has not been laid out has zero size and yields null rather than a bitmap.
    if (v.width == 0 || v.height == 0) null else {
      // At the default quarter scale, a 1920 × 1080 view becomes 480 × 270. The canvas is scaled
      // by the same factor so the whole view fits.
      val b = Bitmap.createBitmap(
        (v.width * scale).toInt().coerceAtLeast(1),
        (v.height * scale).toInt().coerceAtLeast(1), Bitmap.Config.ARGB_8888)
      // Any throwable from allocating or drawing, out-of-memory errors included, is turned into
      // null by the surrounding catch.
      val c = Canvas(b); c.scale(scale, scale); v.draw(c); b
    }
  } catch (_: Throwable) { null }
}
