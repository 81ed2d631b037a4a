package com.pelvitra.camview

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.SurfaceTexture
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.util.AttributeSet
import android.view.Gravity
import android.view.PixelCopy
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.TextureView
import android.view.View
import android.widget.FrameLayout
import com.pelvitra.camview.gl.GlMosaicView
import com.pelvitra.camview.profile.Learned
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Vue vidéo à trois moteurs, un seul contrat (SurfaceListener) pour le lecteur :
 *   - TextureView + SurfaceTexture interne ;
 *   - SurfaceView, dimensionnée au ratio vidéo dans onLayout ;
 *   - tuile de la mosaïque GL (attachGl), sans vue interne.
 */
class VideoTextureView @JvmOverloads constructor(
  context: Context, attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

  interface SurfaceListener {
    fun onSurfaceAvailable(s: Surface)
    fun onSurfaceDestroyed(s: Surface): Boolean
  }

  var surfaceListener: SurfaceListener? = null
  var onVideoSize: ((Int, Int) -> Unit)? = null

  private var texView: TextureView? = null
  private var surfView: SurfaceView? = null

  var surface: Surface? = null
    private set
  private var texture: SurfaceTexture? = null
  private val pending = HashMap<Surface, SurfaceTexture>()

  val isAvailable: Boolean get() = surface != null

  val usesSurfaceView: Boolean get() = surfView != null

  // Tuile de la mosaïque GL : quand elle est attachée, elle remplace la vue interne.
  var glTile: GlMosaicView.Tile? = null
    private set
  private var glMosaic: GlMosaicView? = null

  private var videoW = 0
  private var videoH = 0

  // Marge du buffer vidéo (facteurs ≥ 1) : la matrice agrandit le contenu depuis le coin
  // haut-gauche, seule la zone hors marge reste visible.
  private var bufMarginX = 1f
  private var bufMarginY = 1f

  // Passe à true quand une marge ou le mode soft impose la TextureView à la place de la SurfaceView.
  private var marginTexture = false

  // Diagnostic lisible du dernier marginIsReal().
  @Volatile var marginInfo = ""
    private set
  @Volatile var lastWorker: Thread? = null

  fun setBufferMargin(px: Float, py: Float) {
    bufMarginX = px
    bufMarginY = py
    // This class never resets marginTexture, so once a margin is set the view stays on
    // TextureView, on a GL tile too, for when the tile is detached.
    if (px > 1f || py > 1f) marginTexture = true
    glTile?.let {
      it.padX = px
      it.padY = py
      glMosaic?.requestRender()
      // With a GL tile, the tile applies the margin itself, so the internal view is neither
      // switched nor transformed.
      return
    }
    if (px > 1f || py > 1f) {
      // Une SurfaceView ne peut pas appliquer la marge : on bascule sur la texture.
      if (surfView != null) ensureChild()
    }
    applyTransform()
  }

  /**
   * La marge est-elle présente dans le flux vidéo qui entre dans cette vue ?
   * true = bande verte vue sur le bord, false = non vue, null = indéterminable (pas de
   * TextureView, pas de marge posée, ou pas d'image lisible).
   */
  fun marginIsReal(): Boolean? {
    marginInfo = ""
    val tv = texView
    if (tv == null) { marginInfo = if (surfView != null) "case en Surface" else "case sans vue"; return null }
    if (bufMarginX <= 1f || glTile != null) { marginInfo = "aucune marge posée"; return null }
    // A small 192x108 capture is enough to sample the edge band.
    val bmp = try { tv.getBitmap(192, 108) } catch (e: Throwable) { marginInfo = "image illisible (${e.javaClass.simpleName})"; null }
    if (bmp == null) { if (marginInfo.isEmpty()) marginInfo = "pas d'image à lire"; return null }
    return try {
      val r = greenMargin(bmp, bufMarginX)
      marginInfo = if (r == true) "bande verte présente" else if (r == false) "pas de bande verte" else "image vide"
      r
    } finally { try { bmp.recycle() } catch (e: Throwable) {} }
  }
  // Bascule SurfaceView → TextureView (hors mosaïque GL).
  // Retourne true quand ce geste a remplacé la SurfaceView — false quand rien n'a changé.
  fun textureForSoft() : Boolean {
    if (surfView == null || glTile != null) return false
    marginTexture = true
    ensureChild()
    // If surfView is still set, ensureChild changed nothing and false is returned.
    return surfView == null   // l'ensureChild a vraiment viré la SurfaceView
  }

  // --- Rendu par la mosaïque GL ----------------------------------------------------------

  val usesGl: Boolean get() = glTile != null

  /** Attache la vue à une tuile de la mosaïque : plus aucune vue interne, la surface
   *  vient de la tuile. */
  fun attachGl(mosaic: GlMosaicView, id: String) {
    val t = mosaic.tile(id)
    glTile = t
    glMosaic = mosaic
    texView?.let { removeView(it) }
    surfView?.let { removeView(it) }
    texView = null
    surfView = null
    t.mode = if (stretch) 2
             else if (fill) 1 else 0
    t.padX = bufMarginX
    t.padY = bufMarginY
    if (videoW > 0) {
      t.videoW = videoW
      t.videoH = videoH
    }
    // The identity check drops callbacks from a tile this view no longer uses.
    t.onSurface = { s -> if (glTile === t) gotSurface(s, null) }
    t.onSurfaceLost = { s ->
      if (glTile === t && surface === s) {
        surface = null
        texture = null
        surfaceListener?.onSurfaceDestroyed(s)
      }
    }
    // The tile may already hold a surface; it is adopted only when this view has none.
    t.surface?.let { s -> if (surface == null) gotSurface(s, null) }
    reportGlRect()
  }

  /** Détache de la mosaïque : la vue recrée sa vue interne. */
  fun detachGl() {
    val t = glTile ?: return
    val mosaic = glMosaic
    glTile = null
    glMosaic = null
    // Callbacks are cleared before removeTile so the tile cannot report the loss a second time;
    // the listener is told once here.
    t.onSurface = null
    t.onSurfaceLost = null
    surface?.let { s -> if (s === t.surface) { surface = null; surfaceListener?.onSurfaceDestroyed(s) } }
    mosaic?.removeTile(t.id)
    ensureChild()
  }

  /** Dit au GL où se trouve cette vue : le rectangle en pixels, dans le repère du parent
   *  de la mosaïque — offset cumulé jusqu'à lui. */
  private fun reportGlRect() {
    val mosaic = glMosaic ?: return
    val t = glTile ?: return
    val anc = mosaic.parent as? View ?: return
    var x = 0
    var y = 0
    var v: View? = this
    while (v != null && v !== anc) {
      x += v.left
      y += v.top
      v = v.parent as? View
    }
    // The mosaic's parent is not an ancestor of this view, so no rectangle is sent.
    if (v == null) return
    mosaic.setRect(t.id, x, y, width, height)
  }

  /** Taille vidéo connue : met à jour la tuile ou la géométrie ; onVideoSize est prévenu
   *  quand la hauteur change. */
  fun setVideoSize(w: Int, h: Int) {
    if (w <= 0 || h <= 0) return
    // Only a height change fires onVideoSize; a width-only change updates geometry silently.
    val notify = h != videoH
    videoW = w
    videoH = h
    glTile?.let {
      it.videoW = w
      it.videoH = h
      glMosaic?.requestRender()
    }
    applyTransform()
    if (notify) onVideoSize?.invoke(w, h)
  }

  val videoHeight: Int get() = videoH

  var fill = false
    set(v) {
      // Toute écriture reconstruit la géométrie. Pas de garde égalité ici.
      field = v
      glTile?.mode = if (stretch) 2
      else if (v) 1 else 0
      ensureChild()
      applyTransform()
    }

  var stretch = false
    set(v) {
      field = v
      glTile?.mode = if (v) 2
      else if (fill) 1 else 0
      ensureChild()
      applyTransform()
    }

  var forceTexture = false
    set(v) {
      field = v
      ensureChild()   // peut basculer de moteur → recréation de la vue interne
    }

  /** Z-order média de la SurfaceView ; un changement détruit et recrée la SurfaceView. */
  var mediaOverlay = false
    set(v) {
      // The guard avoids needlessly rebuilding the SurfaceView, which is costly.
      if (field == v) return
      field = v
      // Le z-order d'une SurfaceView existante ne se change pas → détruit + reconstruit.
      surfView?.let {
        removeView(it)
        surfView = null
      }
      ensureChild()   // SurfaceView recréée avec le bon z-order
    }

  private fun wantSurface() = surfaceWanted() && !fill && !forceTexture && !testForceTexture && !marginTexture

  private fun ensureChild() {
    if (glTile != null) return   // tuile GL attachée : pas de vue, pas de surface interne
    if (wantSurface() && surfView != null) return
    if (!wantSurface() && texView != null) return
    // Décision à changer : on vire ce qui est en place, on pose le nouveau (un seul existe).
    texView?.let { removeView(it) }
    surfView?.let {
      removeView(it)
      // removeView alone may report surfaceDestroyed only later; the loss is reported now so the
      // player drops the surface before the replacement appears.
      lostSurface(isTexture = false)
    }
    texView = null
    surfView = null
    if (wantSurface()) {
      val sv = SurfaceView(context)
      if (mediaOverlay) sv.setZOrderMediaOverlay(true)
      sv.holder.addCallback(object : SurfaceHolder.Callback {
        override fun surfaceCreated(h: SurfaceHolder) { gotSurface(h.surface, null) }
        override fun surfaceChanged(h: SurfaceHolder, f: Int, w: Int, h2: Int) {}
        override fun surfaceDestroyed(h: SurfaceHolder) { lostSurface(isTexture = false) }
      })
      surfView = sv
      // Index 0 keeps the video behind any other children of this layout.
      addView(sv, 0, FrameLayout.LayoutParams(-1, -1, Gravity.CENTER))
    } else {
      val tv = TextureView(context)
      tv.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
        override fun onSurfaceTextureAvailable(st: SurfaceTexture, w: Int, h: Int) {
          // A new Surface wraps the SurfaceTexture; lostSurface or releaseSurface frees it.
          gotSurface(Surface(st), st)
        }
        override fun onSurfaceTextureSizeChanged(st: SurfaceTexture, w: Int, h: Int) {}
        override fun onSurfaceTextureUpdated(st: SurfaceTexture) {}
        override fun onSurfaceTextureDestroyed(st: SurfaceTexture): Boolean =
          lostSurface(isTexture = true)
      }
      texView = tv
      addView(tv, 0, FrameLayout.LayoutParams(-1, -1))
    }
    applyTransform()
  }

  private fun gotSurface(s: Surface, st: SurfaceTexture?) {
    surface = s
    texture = st
    surfaceListener?.onSurfaceAvailable(s)
  }

  /** true = la SurfaceTexture peut être libérée tout de suite, false = elle attend releaseSurface(). */
  private fun lostSurface(isTexture: Boolean): Boolean {
    // A second call, such as surfaceDestroyed after ensureChild already reported the loss, finds
    // surface null and returns true without notifying again.
    val s = surface ?: return true
    val st = texture
    surface = null
    texture = null
    val ok = surfaceListener?.onSurfaceDestroyed(s) ?: true
    // A SurfaceView's surface belongs to its holder, so it is never released or queued here.
    if (!isTexture) return true
    if (ok) {
      try { s.release() } catch (_: Exception) {}
      return true
    }
    // false tells the TextureView not to free its SurfaceTexture; it stays in pending until
    // releaseSurface(s) frees both.
    st?.let { pending[s] = it }
    return false
  }

  /** Libère une surface (et sa SurfaceTexture) mise en attente par lostSurface. */
  fun releaseSurface(s: Surface) {
    val st = pending.remove(s) ?: return
    try { s.release() } catch (_: Exception) {}
    try { st.release() } catch (_: Exception) {}
  }

  /** Pour le lecteur : la vue interne, selon le moteur en place. */
  val exoSurfaceView: SurfaceView? get() = surfView
  val exoTextureView: TextureView? get() = texView

  fun snapshot(): Bitmap? {
    if (glTile != null) return null   // tuile GL : pas de capture ici
    // MARGE : le bitmap montre toute la surface ×bufMargin — on rend le coin utile seul.
    texView?.let { tv ->
      val full = try{ tv.getBitmap() } catch (e: Exception) { return null }
      if (full == null) return null
      if (bufMarginX <= 1f && bufMarginY <= 1f) return full
      // The visible corner is the full size divided by the margin: 1920 px at ×1.2 keeps 1600 px.
      val cw = (full.width / bufMarginX).toInt().coerceIn(1, full.width)
      val ch = (full.height / bufMarginY).toInt().coerceIn(1, full.height)
      return try{ Bitmap.createBitmap(full, 0, 0, cw, ch) } catch (e: Exception) { full }
    }
    // SurfaceView : PixelCopy asynchrone, attendu ≤ 600 ms.
    val sv = surfView ?: return null
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) return null
    if (sv.width <= 0 || sv.height <= 0 || surface?.isValid != true) return null
    return try {
      val bmp = Bitmap.createBitmap(sv.width, sv.height, Bitmap.Config.ARGB_8888)
      val latch = CountDownLatch(1)
      var ok = false
      PixelCopy.request(sv, bmp, { result ->
        ok = result == PixelCopy.SUCCESS
        latch.countDown()
      }, copyHandler)
      // On timeout ok is still false, so a copy that has not finished in 600 ms yields null rather
      // than a partial bitmap.
      latch.await(600, TimeUnit.MILLISECONDS)
      if (ok) bmp else null
    } catch (_: Throwable) { null }
  }

  override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
    super.onLayout(changed, l, t, r, b)
    if (glTile != null) {
      reportGlRect()
      afterLayout?.let {
        // It is cleared before invoking so the callback can schedule another one for the next
        // layout.
        afterLayout = null
        it.invoke()
      }
      return
    }
    val dest = surfView ?: return
    val vw = r - l
    val vh = b - t
    // SurfaceView : taille au ratio vidéo (sauf stretch), centrée dans la vue.
    val w: Int
    val h: Int
    if (!stretch && videoW > 0 && vw > 0 && vh > 0) {
      val videoAr = videoW.toFloat() / videoH
      if (videoAr > vw.toFloat() / vh) {
        // For example, a 1920x1080 video in a 1000x1000 view gives 1000x562, placed at y = 219.
        h = (vw / videoAr).toInt()
        w = vw
      } else {
        w = (vh * videoAr).toInt()
        h = vh
      }
    } else {
      w = vw
      h = vh
    }
    val x = (vw - w) / 2
    val y = (vh - h) / 2
    dest.layout(x, y, w + x, h + y)
    afterLayout?.let {
      afterLayout = null
      it.invoke()
    }
  }

  // Rappel à usage unique, consommé et remis à null au prochain layout.
  var afterLayout: (() -> Unit)? = null
    private set

  fun setAfterLayout(f: () -> Unit) { afterLayout = f }

  init {
    ensureChild()
  }

  override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
    super.onSizeChanged(w, h, oldw, oldh)
    // The matrix depends on the view size, so it is rebuilt on every resize.
    applyTransform()
  }

  private fun applyTransform() {
    val vw = width.toFloat()
    val vh = height.toFloat()
    if (glTile != null) return   // GL : les padX/padY de la tuile + son mode suffisent
    if (surfView != null) { requestLayout(); return }   // la SurfaceView se dimensionne dans onLayout
    val tv = texView ?: return
    val tw = videoW
    val th = videoH
    // th is never 0 when tw is set, because setVideoSize rejects non-positive sizes.
    if (tw == 0 || vw == 0f || vh == 0f) return
    val videoAr = tw.toFloat() / th
    val viewAr = vw / vh

    var sx = 1f
    var sy = 1f
    if (stretch) {
      // étirement : pas de correction de ratio.
    } else if (fill) {
      // Fill crops: a 16:9 video in a square view gets sx = 1.78, so the sides overflow.
      if (videoAr > viewAr) sx = videoAr / viewAr else sy = viewAr / videoAr
    } else {
      // Fit letterboxes: the same video gets sy = 0.5625, leaving bands above and below.
      if (videoAr > viewAr) sy = viewAr / videoAr else sx = videoAr / viewAr
    }
    val m = Matrix()
    // MARGE (×bufMargin) : agrandit le contenu depuis le coin haut-gauche, les bords débordent.
    m.setScale(bufMarginX, bufMarginY, 0f, 0f)
    // ratio vidéo autour du centre (fill = rogne, sinon bandes)
    m.postScale(sx, sy, vw / 2f, vh / 2f)
    tv.setTransform(m)
  }

  /** Test : fournit une surface factice quand aucune n'est prête. true = surface fournie,
   *  false = surface déjà présente ou vue sans largeur. */
  fun testFeed(): Boolean {
    if (surface != null || width <= 0) return false
    // Mosaïque GL : la surface factice va dans la tuile si elle n'en a pas encore.
    glTile?.let { t ->
      if (t.surface == null) {
        val st = SurfaceTexture(0)
        t.surface = Surface(st)
        t.st = st
      }
      // Passing null as the texture means lostSurface never queues this surface in pending.
      gotSurface(t.surface!!, null)
      return true
    }
    val st = SurfaceTexture(0)
    gotSurface(Surface(st), st)
    return true
  }

  companion object {
    @JvmStatic fun engineLabel(): String = if (glWanted()) "Mosaïque GL" else if (surfaceWanted()) "Surface" else "Texture"

    /**
     * Auto mode picks the mosaic only when Learned.glMosaic allows it, and never below Android N.
     */
    @JvmStatic fun glWanted(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N &&
      (engine == 3 || (engine == 0 && Learned.glMosaic))

    /**
     * PixelCopy replies on its own thread, so a caller blocked in latch.await, even the main
     * thread, does not hold up its own callback.
     */
    private val copyHandler by lazy {
      HandlerThread("pixelcopy").apply { start() }.let { Handler(it.looper) }
    }

    /** 0=auto, 1=forcer Texture, 2=forcer Surface, 3=mosaïque GL. */
    @JvmStatic var engine = 0
      private set

    @JvmStatic fun setEngine(e: Int) { engine = e }

    /** Force la TextureView sur toutes les vues (réglage de test). */
    @JvmStatic var testForceTexture = false

    /**
     * Bande VERTE à droite de la zone vidéo (au-delà de largeur / padX) ?
     * true = la marge est présente dans la sortie, false = absente, null = pas de marge
     * posée, bande trop étroite ou image sans pixel exploitable.
     */
    @JvmStatic fun greenMargin(b: Bitmap, padX: Float): Boolean? {
      // Skips 2 px past the visible edge to avoid blending. For example, width 192 and padX 1.2
      // give x0 = 162 and x1 = 190.
      val x0 = (b.width / padX).toInt() + 2
      val x1 = b.width - 2
      if (padX > 1f && x1 - x0 >= 2) {
        var lit = 0       // pixels non noirs sur la ligne entière — sans eux, l'image est vide
        var samples = 0
        var green = 0
        for (y in 2 until b.height - 2 step 2) {
          for (x in 0 until b.width step 4) {
            val px = b.getPixel(x, y)
            // Counts pixels that are neither transparent nor pure black; a frame with none is
            // treated as unreadable, not as "no margin".
            if ((px ushr 24) > 0 && (px and 0xffffff) != 0) lit++
          }
          for (x in x0..x1) {
            val px = b.getPixel(x, y)
            val r = (px shr 16) and 0xff
            val g = (px shr 8) and 0xff
            val bl = px and 0xff
            samples++
            // Vert = dominante verte nette, rouge et bleu faibles.
            if (r < 70 && bl < 70 && g >= 80 && g < 211
                && g - maxOf(r, bl) > 50) green++
          }
        }
        // true needs at least 85% of sampled margin pixels green; 100 samples need 85.
        if (lit != 0 && samples != 0) return green >= samples * 0.85
      }
      return null
    }

    /** Le moteur SurfaceView est-il voulu ? */
    @JvmStatic fun surfaceWanted(): Boolean = when (engine) {
      1 -> false                    // forcé Texture
      // Engine 3 also counts as wanting a surface, so a view detached from the mosaic falls back
      // to a SurfaceView.
      2, 3 -> Build.VERSION.SDK_INT >= Build.VERSION_CODES.N   // forcé Surface ou mosaïque GL
      else -> Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
    }
  }
}
