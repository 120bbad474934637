/*
 * Keeps one instance per process, holding the application context; its imageLoader reads the
 * application's Volley loader anew on each access.
 */
package calraro.ahma.me.captinriyade.objects

import android.content.Context

import com.android.volley.toolbox.ImageLoader

import calraro.ahma.me.captinriyade.MyApplication

/**
 * One per process: hands out the application's Volley image loader.
 */
class MySingleton private constructor(context: Context) {

    private val application = context.applicationContext as MyApplication

    val imageLoader: ImageLoader?
        get() = application.imageLoader

    companion object {
        @Volatile
        private var instance: MySingleton? = null

        fun getInstance(context: Context): MySingleton =
            instance ?: synchronized(this) {
                // Checked again under the lock so that callers racing past the first null check
                // still build only one instance.
                instance ?: MySingleton(context).also { instance = it }
            }
    }
}
