/*
 * Full-screen viewer for the photos returned by Captures.list. files holds the list and pos
 * indexes into it. show() decodes files[pos] and writes the caption, or shows a hint when the list
 * is empty. In onKeyDown, the left/right D-pad keys step through the photos, swapped for
 * right-to-left languages. OK, Enter or Menu asks, through Lock.require, whether to delete the
 * current photo. After a deletion the list is reloaded and shown again.
 */
package com.pelvitra.camview

import android.app.AlertDialog
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import java.io.File

/** Galerie des photos capturées. Visionneuse plein écran. */
class GalleryActivity : BaseActivity() {
    private lateinit var image: ImageView
    private lateinit var caption: TextView
    private var files: List<File> = emptyList()
    /**
     * The index of the photo on screen; it is only trusted after show() clamps it.
     */
    private var pos: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val root = FrameLayout(this).apply { setBackgroundColor(0xFF000000.toInt()) }
        image = ImageView(this).apply { scaleType = ImageView.ScaleType.FIT_CENTER }
        caption = TextView(this).apply {
            setTextColor(0xFFFFFFFF.toInt()); textSize = 16f
            setBackgroundColor(0xD9000000.toInt())
            val p = (14 * resources.displayMetrics.density).toInt(); setPadding(p, p, p, p)
        }
        // -1 and -2 are the MATCH_PARENT and WRAP_CONTENT layout constants.
        root.addView(image, FrameLayout.LayoutParams(-1, -1))
        root.addView(caption, FrameLayout.LayoutParams(-2, -2, Gravity.START or Gravity.BOTTOM).apply {
            val d = (24 * resources.displayMetrics.density).toInt(); setMargins(d, d, d, d)
        })
        setContentView(root)
        L.apply(this)
        files = Captures.list(this)
        show()
    }

    private fun show() {
        // With no photos, the image is cleared and pos is left as it is; the key handlers return
        // early or do nothing.
        if (files.isEmpty()) {
            image.setImageDrawable(null)
            caption.text = L.t("Aucune photo. En plein écran : OK → 📷 Capture.")
            return
        }
        // The clamp keeps pos valid after the list shrinks: if the last of 5 photos is deleted at
        // pos 4, the list has 4 entries and pos becomes 3.
        pos = pos.coerceIn(0, files.size - 1)
        val f = files[pos]
        // The file is decoded at full size on the UI thread. If decoding fails, decodeFile gives
        // null and the image is cleared.
        val bmp = BitmapFactory.Options().let { o ->
            o.inSampleSize = 1
            BitmapFactory.decodeFile(f.absolutePath, o)
        }
        image.setImageBitmap(bmp)
        caption.text = "${pos + 1}/${files.size}   ${Captures.title(f)}\n" +
            L.t("◀ ▶ parcourir     OK : supprimer     Retour : quitter     (aussi visibles depuis le téléphone : Partage)")
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // In right-to-left layouts "next" is the left key, so browsing follows the reading
        // direction.
        val next = if (L.rtl) KeyEvent.KEYCODE_DPAD_LEFT else KeyEvent.KEYCODE_DPAD_RIGHT
        val prev = if (L.rtl) KeyEvent.KEYCODE_DPAD_RIGHT else KeyEvent.KEYCODE_DPAD_LEFT
        return when {
            // At either end of the list the key is still consumed, but nothing moves.
            keyCode == next -> { if (pos < files.size - 1) { pos++; show() }; true }
            keyCode == prev -> { if (pos > 0) { pos--; show() }; true }
            keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_MENU -> {
                if (files.isEmpty()) return true
                // The file is captured before the dialog, so the photo deleted is the one shown
                // when the key was pressed, even if pos changes later.
                val f = files[pos]
                Lock.require(this) {
                AlertDialog.Builder(this, R.style.CamDialog)
                    .setTitle(L.t("Supprimer cette photo ?"))
                    .setPositiveButton(L.t("Supprimer")) { _, _ -> f.delete(); files = Captures.list(this); show() }
                    .setNegativeButton(L.t("Annuler"), null).show()
            }
                true
            }
            else -> super.onKeyDown(keyCode, event)
        }
    }

    private fun hide(v: View) {
        v.visibility = View.GONE
    }
}
