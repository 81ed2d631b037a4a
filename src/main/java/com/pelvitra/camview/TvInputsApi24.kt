package com.pelvitra.camview

import android.annotation.TargetApi
import android.media.tv.TvInputManager
import android.os.Build

/** Classe chargée seulement sous API 24+ (getInputState) : séparée pour ne
 * pas faire échouer le chargement de TvInputs sur les box plus anciennes. */
@TargetApi(Build.VERSION_CODES.N)
internal object TvInputsApi24 {
    /**
     * Any failure reading the state counts as connected, so the input stays listed.
     */
    fun state(m: TvInputManager, id: String): Int =
        try { m.getInputState(id) } catch (e: Throwable) { TvInputManager.INPUT_STATE_CONNECTED }
}
