/*
 * Prepares shared networking and image services when the process starts. onCreate initializes
 * VolleySingletion and publishes itself through the companion instance. Only for a saved
 * "customer" userType does it enable Firebase offline persistence and install a disk-caching
 * Picasso singleton. The Volley queue and image loader are built lazily on first access. The
 * loader reuses that queue, and the add and cancel methods route requests through it by tag.
 */
package calraro.ahma.me.captinriyade

import android.app.Application
import android.content.Context
import android.content.res.Configuration
import android.graphics.Bitmap
import android.text.TextUtils
import android.util.Log
import android.util.LruCache

import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.ImageLoader
import com.android.volley.toolbox.Volley
import com.google.firebase.database.FirebaseDatabase
import com.squareup.picasso.OkHttp3Downloader
import com.squareup.picasso.Picasso

import calraro.ahma.me.captinriyade.objects.VolleySingletion

class MyApplication : Application() {

    /**
     * @return The Volley Request queue, the queue will be created if it is null
     */
    val requestQueue: RequestQueue?
        get() {
            if (mRequestQueue == null) {
                mRequestQueue = Volley.newRequestQueue(applicationContext)
            }
            return mRequestQueue
        }
    private var mRequestQueue: RequestQueue? = null

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
    }

    override fun onCreate() {
        super.onCreate()

        val context: Context = this
        VolleySingletion.initConfi(context)

        // Set in onCreate, so instance stays null until the application has been created.
        instance = this

        val pref = applicationContext.getSharedPreferences("MyPref", Context.MODE_PRIVATE)

        val userType = pref.getString("userType", null)

        // Both setups must precede any other Firebase database or Picasso use in the process;
        // Picasso.setSingletonInstance throws if a singleton already exists.
        if (userType != null && userType == "customer") {
            FirebaseDatabase.getInstance().setPersistenceEnabled(true)

            Log.d("ahmed", "line50 called setPersistenceEnabled")

            val built = Picasso.Builder(context)
                    .downloader(OkHttp3Downloader(context, Long.MAX_VALUE))
                    .build()
            built.setIndicatorsEnabled(true)
            built.isLoggingEnabled = true
            Picasso.setSingletonInstance(built)
        }
    }

    override fun onLowMemory() {
        super.onLowMemory()
    }

    override fun onTerminate() {
        super.onTerminate()
    }

    val imageLoader: ImageLoader?
        get() {
            // Read only for its side effect of creating mRequestQueue, so the loader below never
            // receives a null queue.
            requestQueue
            if (mImageLoader == null) {
                mImageLoader = ImageLoader(this.mRequestQueue, object : ImageLoader.ImageCache {
                    // Holds up to 20 bitmaps by count, since LruCache counts each entry as one
                    // unless sizeOf is overridden.
                    private val cache = LruCache<String, Bitmap>(20)

                    override fun getBitmap(url: String): Bitmap? {
                        return cache.get(url)
                    }

                    override fun putBitmap(url: String, bitmap: Bitmap) {
                        cache.put(url, bitmap)
                    }
                })
            }
            return mImageLoader
        }
    private var mImageLoader: ImageLoader? = null


    fun <T> addToRequestQueue(req: Request<T>, tag: String?) {
        // set the default tag if tag is empty
        req.setTag(if (TextUtils.isEmpty(tag)) TAG else tag)

        requestQueue!!.add(req)
    }

    fun <T> addToRequestQueue(req: Request<T>) {
        req.setTag(TAG)
        requestQueue!!.add(req)
    }

    /**
     * Does nothing when no request has created the queue yet.
     */
    fun cancelPendingRequests(tag: Any?) {
        if (mRequestQueue != null) {
            mRequestQueue!!.cancelAll(tag)
        }
    }

    companion object {

        val TAG = MyApplication::class.java.simpleName

        /** A singleton instance of the application class for easy access in other places  */
        @get:Synchronized
        var instance: MyApplication? = null
            private set

    }
}
