package calraro.ahma.me.captinriyade.objects

import android.content.Context

/**
 * Sets Volley up for the process when the application starts.
 */
object VolleySingletion {
    /**
     * Makes the one MySingleton on the application context, so every later getInstance returns it.
     * Volley's request queue itself is made on the first image load.
     */
    fun initConfi(context: Context) {
        MySingleton.getInstance(context)
    }
}
