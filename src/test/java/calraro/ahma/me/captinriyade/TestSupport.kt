package calraro.ahma.me.captinriyade

import android.content.SharedPreferences
import android.os.Looper
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.squareup.picasso.PicassoProvider
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Runs what the app posted to the main thread: database answers, Task callbacks, fragment changes. */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

fun db(path: String = ""): DatabaseReference = FirebaseDatabase.getInstance().reference.child(path)

/** Empties the database stand-in, which lives as long as the test JVM. */
fun clearDb() {
    db().removeValue()
    idle()
}

/** What the database holds at path, read as the app reads it. */
fun read(path: String): DataSnapshot {
    var result: DataSnapshot? = null
    db(path).addListenerForSingleValueEvent(object : ValueEventListener {
        override fun onDataChange(snapshot: DataSnapshot) { result = snapshot }
        override fun onCancelled(error: DatabaseError) {}
    })
    idle()
    return result!!
}

/** The stored session ("MyPref") that LoginActivity and RegisterActivity leave. */
fun pref(): SharedPreferences = RuntimeEnvironment.getApplication().getSharedPreferences("MyPref", 0)

fun session(vararg values: Pair<String, Any>) = pref().edit().apply {
    for ((key, value) in values) if (value is Boolean) putBoolean(key, value) else putString(key, value.toString())
}.commit()

/** Starts what Android starts with the app and Robolectric leaves out: the manifest's provider of Picasso. */
fun startProviders() {
    Robolectric.setupContentProvider(PicassoProvider::class.java, "calraro.ahma.me.captinriyade.com.squareup.picasso")
}
