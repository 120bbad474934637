package calraro.ahma.me.captinriyade.objects

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

object Utility {
    /**
     * The request code that the fragments' permission handlers test for.
     */
    const val MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 123

    /**
     * True when the app may read the pictures in storage. Otherwise the permission is asked for
     * (when the context is an activity) and false is returned.
     */
    @JvmStatic
    fun checkPermission(context: Context?): Boolean {
        if (context == null) return false
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            return true
        }
        if (context is Activity) {
            ActivityCompat.requestPermissions(context, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE)
        }
        return false
    }
}
