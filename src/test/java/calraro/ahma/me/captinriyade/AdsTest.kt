package calraro.ahma.me.captinriyade

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import calraro.ahma.me.captinriyade.fragments.SingleAdFragment
import com.google.firebase.messaging.FcmSendEndpoint
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AdsTest {
    @Before
    fun setUp() {
        clearDb()
        startProviders()
    }

    private fun admin(): FragmentActivity {
        session("userType" to "admin", "userID" to "a1", "userName" to "Coach", "loggedIn" to true)
        return Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idle() }
    }

    private fun rows(activity: Activity): RecyclerView =
        activity.findViewById<RecyclerView>(R.id.adsHomeRecyclerVieww).apply { measure(0, 0); layout(0, 0, 480, 800) }

    private fun title(list: RecyclerView, i: Int) =
        list.findViewHolderForAdapterPosition(i)!!.itemView.findViewById<TextView>(R.id.ads_list_item_title).text.toString()

    private fun add(activity: Activity, title: String, content: String) {
        activity.findViewById<EditText>(R.id.adTitleField).setText(title)
        activity.findViewById<EditText>(R.id.adContentField).setText(content)
        activity.findViewById<Button>(R.id.addAdBtn).performClick()
        idle()
    }

    /** Opens the photo dialog, picks its entry at [item] and answers the picker as Android would. */
    private fun pick(activity: Activity, item: Int, data: Intent) {
        activity.findViewById<Button>(R.id.addAdPicBtn).performClick()
        idle()
        ShadowAlertDialog.getLatestAlertDialog().listView.performItemClick(null, item, 0)
        idle()
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, data)
        idle()
    }

    private fun png(): ByteArray = ByteArrayOutputStream().also {
        Bitmap.createBitmap(5, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray()

    private fun pictureFile() = Uri.fromFile(File.createTempFile("adpic", ".png").apply { writeBytes(png()); deleteOnExit() }).toString()

    /** Waits for Picasso, which loads on its own threads and hands results on in timed batches, to show the 5x3 picture. */
    private fun assertShowsPicture(view: () -> ImageView) {
        val deadline = System.currentTimeMillis() + 10000
        while ((view().drawable as? BitmapDrawable)?.bitmap?.width != 5 && System.currentTimeMillis() < deadline) {
            Thread.sleep(50); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
        }
        assertEquals(3, (view().drawable as BitmapDrawable).bitmap.height)
    }

    @Test
    fun adminListsOwnAdsWithTitleAndPicture() {
        db("ads/k1").setValue(mapOf("adID" to "k1", "adTitle" to "Sale", "userID" to "a1", "pathToImage" to pictureFile()))
        db("ads/k2").setValue(mapOf("adID" to "k2", "adTitle" to "Other", "userID" to "a2"))
        val activity = admin()
        assertEquals(1, rows(activity).adapter!!.itemCount)
        assertEquals("Sale", title(rows(activity), 0))
        assertShowsPicture { rows(activity).findViewHolderForAdapterPosition(0)!!.itemView.findViewById(R.id.ads_list_item_image) }
    }

    @Test
    fun adminAddsAdWithGalleryPictureAndNotifiesCustomers() {
        val activity = admin()
        activity.findViewById<View>(R.id.fabAd).performClick()
        idle()
        val picture = Uri.parse("content://com.android.providers.media.documents/document/image%3A7")
        shadowOf(RuntimeEnvironment.getApplication().contentResolver).registerInputStream(picture, png().inputStream())
        pick(activity, 1, Intent().setData(picture))
        add(activity, "Sale", "Half price")

        val ad = read("ads").children.single()
        assertEquals(ad.key, ad.child("adID").value)
        assertEquals("Sale", ad.child("adTitle").value)
        assertEquals("Half price", ad.child("adContent").value)
        assertEquals("a1", ad.child("userID").value)
        assertNotNull(ad.child("date").value)
        assertTrue((ad.child("pathToImage").value as String).endsWith("ads/a1/${ad.key}.jpg"))
        assertEquals("Sale", title(rows(activity), 0))
        assertShowsPicture { rows(activity).findViewHolderForAdapterPosition(0)!!.itemView.findViewById(R.id.ads_list_item_image) }

        val deadline = System.currentTimeMillis() + 10000
        var sent: JSONObject? = null
        while (sent == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(50)
            sent = FcmSendEndpoint.requests.map(::JSONObject).lastOrNull { it.getJSONObject("notification").getString("body") == "Sale" }
        }
        assertEquals("/topics/ads-a1", sent!!.getString("to"))
        assertTrue(sent.getJSONObject("notification").getString("title").isNotEmpty())
    }

    @Test
    fun workerAddsAdWithCameraPictureForTheAdminWithNote() {
        session("userType" to "worker", "userID" to "w1", "userName" to "Helper", "selectedUserAdmin" to "a1", "ads" to true, "loggedIn" to true)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        activity.findViewById<View>(R.id.fabAd).performClick()
        idle()
        pick(activity, 0, Intent().putExtra("data", Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)))
        add(activity, "Open day", "Friday")

        val ad = read("ads").children.single()
        assertEquals("a1", ad.child("userID").value)
        assertEquals("w1", ad.child("note").value)
        assertTrue((ad.child("pathToImage").value as String).endsWith("ads/a1/${ad.key}.jpg"))
        assertEquals("Open day", title(rows(activity), 0))
    }

    @Test
    fun emptyTitleOrContentSavesNothingAndThePictureIsOptional() {
        val activity = admin()
        activity.findViewById<View>(R.id.fabAd).performClick()
        idle()
        add(activity, "", "Half price")
        assertNotNull(activity.findViewById<EditText>(R.id.adTitleField).error)
        add(activity, "Gym closed", "")
        assertNotNull(activity.findViewById<EditText>(R.id.adContentField).error)
        assertNull(read("ads").value)
        add(activity, "Gym closed", "Monday")
        assertNull(read("ads").children.single().child("pathToImage").value)
    }

    @Test
    fun customerSeesTheAdminsAdsWithoutAddButton() {
        db("ads/k1").setValue(mapOf("adID" to "k1", "adTitle" to "Sale", "userID" to "a1"))
        session("userType" to "customer", "userID" to "c1", "userName" to "Sam", "selectedUserAdmin" to "a1", "loggedIn" to true)
        val activity = Robolectric.buildActivity(UserMainActivity::class.java).setup().get()
        idle()
        assertEquals("Sale", title(rows(activity), 0))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.fabAd).visibility)
    }

    @Test
    fun tapOnAdShowsItsTitleContentDateAndPicture() {
        db("ads/k1").setValue(mapOf("adID" to "k1", "adTitle" to "Sale", "adContent" to "Half price", "date" to "01/02/2024", "userID" to "a1", "pathToImage" to pictureFile()))
        val activity = admin()
        rows(activity).findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        idle()
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.root_frame) is SingleAdFragment)
        assertEquals("Sale", activity.findViewById<TextView>(R.id.singleAdTitle).text.toString())
        assertEquals("Half price", activity.findViewById<TextView>(R.id.singleAdContent).text.toString())
        assertEquals("01/02/2024", activity.findViewById<TextView>(R.id.singleAdDate).text.toString())
        assertShowsPicture { activity.findViewById(R.id.singleAdImg) }
    }
}
