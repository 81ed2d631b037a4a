package com.pelvitra.camview

import android.content.Intent
import com.pelvitra.camview.events.EventEntry

/** ACTION tap d'une entrée. Rejoue l'événement : on ouvre le lecteur positionné 10 s avant
 *  l'événement. Si la cam n'a pas de lecture, on ouvre l'écran des événements. */
class OpenEventAction(private val cam: Camera?, private val activity: HomeActivity, private val entry: EventEntry) : () -> Unit {
    override fun invoke() {
                // A null camera or one without playback falls back to the events screen.
                if (cam != null && cam.supportsPlayback)
                    // Times are in ms: an event at 60 000 starts playback at 50 000.
                    activity.startActivity(Intent(activity, PlaybackActivity::class.java)
                        .putExtra("id", cam.id).putExtra("start", entry.time - 10_000L))
                else activity.startActivity(Intent(activity, EventsActivity::class.java))
            }
}
