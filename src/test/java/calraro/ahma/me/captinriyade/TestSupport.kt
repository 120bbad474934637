package calraro.ahma.me.captinriyade

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.test.platform.app.InstrumentationRegistry
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.squareup.picasso.PicassoProvider
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.security.Provider
import java.security.SecureRandomSpi
import java.security.Security
import java.time.Duration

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

/** Stores the session (see [session]) and starts the activity as the launcher or LoginActivity would. */
fun <T : Activity> startWithSession(type: Class<T>, vararg values: Pair<String, Any>): T {
    session(*values)
    return Robolectric.buildActivity(type).setup().get().also { idle() }
}

/** Enters the code at LoginActivity and taps login. */
fun logIn(code: String): LoginActivity {
    val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
    activity.findViewById<EditText>(R.id.userIDInput).setText(code)
    activity.findViewById<Button>(R.id.loginBtn).performClick()
    idle()
    return activity
}

/** Logs in with the code (see [logIn]) and starts the activity that LoginActivity forwards to. */
fun loggedIn(code: String): Activity {
    val next = shadowOf(logIn(code)).nextStartedActivity
    @Suppress("UNCHECKED_CAST")
    return Robolectric.buildActivity(Class.forName(next.component!!.className) as Class<Activity>, next).setup().get().also { idle() }
}

/** A worker of [admin] under users/<key>, as AddWorkerFragment writes it, with the given rights set. */
fun storeWorker(code: String, admin: String, vararg rights: String) = db("users").push().setValue(mapOf("name" to "Ali", "userType" to "worker",
    "createdBy" to "$admin-worker", "userID" to code) + listOf("customers", "excer", "ads", "food", "chat").associateWith { it in rights })

/** Back on the users tab's screens: the activity finishes (that tab keeps no back stack of its own), and Android stops and destroys it. */
fun pressBackToClose(activity: Activity) {
    activity.onBackPressed()
    InstrumentationRegistry.getInstrumentation().apply { callActivityOnPause(activity); callActivityOnStop(activity); callActivityOnDestroy(activity) }
}

/** What the frame [id] inside one of the activity's pages shows (each page places its screens with its own manager). */
fun shownIn(activity: FragmentActivity, id: Int): Fragment? =
    activity.supportFragmentManager.fragments.firstNotNullOfOrNull { it.childFragmentManager.findFragmentById(id) }

/** A SecureRandom whose nextInt(bound) draws 0, 1, 2, ... in turn, over all its instances. */
class DrawsInTurn : SecureRandomSpi() {
    override fun engineSetSeed(seed: ByteArray) {}
    override fun engineGenerateSeed(numBytes: Int) = ByteArray(numBytes)
    override fun engineNextBytes(bytes: ByteArray) { ByteBuffer.wrap(bytes).putInt(drawn++ shl 1) }
    companion object { var drawn = 0 }
}

/** Runs [action] (then what it posted) while the add forms draw their six-digit codes in turn: 100000, 100001, ... */
fun withCodesInTurn(action: () -> Unit) {
    DrawsInTurn.drawn = 0
    Security.insertProviderAt(object : Provider("InTurn", "1", "draws in turn") {}.apply { put("SecureRandom.InTurn", DrawsInTurn::class.java.name) }, 1)
    try {
        action()
        idle()
    } finally {
        Security.removeProvider("InTurn")
    }
}

/** Measures and lays the view out on a 1080x1920 screen, as Android does before the user sees it. */
fun <T : View> laidOut(view: T): T = view.apply {
    measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
    layout(0, 0, 1080, 1920)
}

/** The views of the list's rows in adapter order, once the list is laid out. */
fun rowViews(list: RecyclerView): List<View> {
    laidOut(list)
    return (0 until list.adapter!!.itemCount).map { list.findViewHolderForAdapterPosition(it)!!.itemView }
}

/** What the TextView [id] of each of the list's rows shows. */
fun rowTexts(list: RecyclerView, id: Int): List<String> = rowViews(list).map { it.findViewById<TextView>(id).text.toString() }

/**
 * Waits (10 s at most) until [condition] holds while work goes on on other threads (Picasso, Glide, a
 * list's filter, a stand-in's server); moves the paused clock on, as Picasso hands results on in timed batches.
 */
fun waitFor(condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 10_000
    while (!condition() && System.currentTimeMillis() < deadline) {
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
    }
    assertTrue(condition())
}

/** PNG bytes of a picture of the given size, filled with [colour]. */
fun png(width: Int, height: Int, colour: Int = Color.TRANSPARENT): ByteArray = ByteArrayOutputStream().also {
    Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(colour) }.compress(Bitmap.CompressFormat.PNG, 100, it)
}.toByteArray()

/** The file:// address of a temporary PNG file of the given size, for a stored picture's address. */
fun pictureFile(width: Int, height: Int): String =
    Uri.fromFile(File.createTempFile("picture", ".png").apply { writeBytes(png(width, height)); deleteOnExit() }).toString()

/** The gallery picker's answer: a content Uri whose stream gives [bytes]. */
fun galleryResult(bytes: ByteArray): Intent {
    val uri = Uri.parse("content://com.android.providers.media.documents/document/image%3A${bytes.size}")
    shadowOf(RuntimeEnvironment.getApplication().contentResolver).registerInputStreamSupplier(uri) { ByteArrayInputStream(bytes) }
    return Intent().setData(uri)
}

/** Taps the photo button, picks the dialog's entry at [item] (0 camera, 1 gallery) and answers the started picker with [data]. */
fun pickPhoto(activity: Activity, button: View, item: Int, data: Intent) {
    button.performClick()
    idle()
    shadowOf(ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).clickOnItem(item)
    idle()
    shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, data)
    idle()
}

/** Taps the positive button of the dialog shown last. */
fun confirmDialog() {
    (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    idle()
}

/** The message of the dialog shown last. */
fun latestDialogMessage() = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString()
