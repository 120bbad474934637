/*
 * Checks the ads page of the main screens against a cleared database. It covers which ads are
 * listed for an admin and a customer, how the add form validates and stores an ad with or without
 * a picture, the notice sent for a new ad, and the single-ad screen. Pictures are 5 by 3 pixels,
 * so a loaded bitmap of that size shows it is the stored picture.
 */
package calraro.ahma.me.captinriyade

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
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

@RunWith(RobolectricTestRunner::class)
class AdsTest {
    @Before
    fun setUp() {
        clearDb()
        startProviders()
    }

    /**
     * An admin session whose id, a1, is the owner checked on stored ads.
     */
    private fun admin(): FragmentActivity =
        startWithSession(MainActivity::class.java, "userType" to "admin", "userID" to "a1", "userName" to "Coach", "loggedIn" to true)

    /**
     * The ads list, which both main screens show under this id.
     */
    private fun rows(activity: Activity): RecyclerView = activity.findViewById(R.id.adsHomeRecyclerVieww)

    private fun title(list: RecyclerView, i: Int) = rowTexts(list, R.id.ads_list_item_title)[i]

    /**
     * Fills both fields and taps add; idle() follows so the stored data and field errors can be
     * checked right after.
     */
    private fun add(activity: Activity, title: String, content: String) {
        activity.findViewById<EditText>(R.id.adTitleField).setText(title)
        activity.findViewById<EditText>(R.id.adContentField).setText(content)
        activity.findViewById<Button>(R.id.addAdBtn).performClick()
        idle()
    }

    /** Waits for Picasso, which loads on its own threads, to show the 5x3 picture. */
    private fun assertShowsPicture(view: () -> ImageView) =
        waitFor { (view().drawable as? BitmapDrawable)?.bitmap?.let { it.width == 5 && it.height == 3 } == true }

    @Test
    fun adminListsOwnAdsWithTitleAndPicture() {
        db("ads/k1").setValue(mapOf("adID" to "k1", "adTitle" to "Sale", "userID" to "a1", "pathToImage" to pictureFile(5, 3)))
        // Owned by a2, so the admin's one-row list must leave it out.
        db("ads/k2").setValue(mapOf("adID" to "k2", "adTitle" to "Other", "userID" to "a2"))
        val activity = admin()
        assertEquals(1, rows(activity).adapter!!.itemCount)
        assertEquals("Sale", title(rows(activity), 0))
        assertShowsPicture { rowViews(rows(activity))[0].findViewById(R.id.ads_list_item_image) }
    }

    @Test
    fun adminAddsAdWithGalleryPictureAndNotifiesCustomers() {
        val activity = admin()
        activity.findViewById<View>(R.id.fabAd).performClick()
        idle()
        // The gallery path: the argument 1 and a result carrying a 5 by 3 PNG. The worker test
        // uses 0 with a bitmap under "data", as a camera returns it.
        pickPhoto(activity, activity.findViewById(R.id.addAdPicBtn), 1, galleryResult(png(5, 3)))
        add(activity, "Sale", "Half price")

        val ad = read("ads").children.single()
        // The ad's adID repeats its pushed key.
        assertEquals(ad.key, ad.child("adID").value)
        assertEquals("Sale", ad.child("adTitle").value)
        assertEquals("Half price", ad.child("adContent").value)
        assertEquals("a1", ad.child("userID").value)
        assertNotNull(ad.child("date").value)
        // The picture is stored as ads/<owner>/<key>.jpg, and the stored path ends with that.
        assertTrue((ad.child("pathToImage").value as String).endsWith("ads/a1/${ad.key}.jpg"))
        assertEquals("Sale", title(rows(activity), 0))
        assertShowsPicture { rowViews(rows(activity))[0].findViewById(R.id.ads_list_item_image) }

        // The last recorded request whose notification body is the new title; requests sent for
        // other ads are passed over.
        fun notice() = FcmSendEndpoint.requests.map(::JSONObject).lastOrNull { it.getJSONObject("notification").getString("body") == "Sale" }
        // The notice can be recorded after the screen updates, so the test waits until one
        // appears.
        waitFor { notice() != null }
        val sent = notice()!!
        // The notice goes to the topic named after the owner's id.
        assertEquals("/topics/ads-a1", sent.getString("to"))
        assertTrue(sent.getJSONObject("notification").getString("title").isNotEmpty())
    }

    @Test
    fun workerAddsAdWithCameraPictureForTheAdminWithNote() {
        // A worker session naming a1 as its admin, with the ads flag on.
        val activity = startWithSession(MainActivity::class.java,
            "userType" to "worker", "userID" to "w1", "userName" to "Helper", "selectedUserAdmin" to "a1", "ads" to true, "loggedIn" to true)
        activity.findViewById<View>(R.id.fabAd).performClick()
        idle()
        pickPhoto(activity, activity.findViewById(R.id.addAdPicBtn), 0, Intent().putExtra("data", Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)))
        add(activity, "Open day", "Friday")

        val ad = read("ads").children.single()
        // A worker's ad is owned by the admin, and the worker's own id is kept in note.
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
        // An empty title sets an error on the title field; the next add checks the content field
        // the same way.
        assertNotNull(activity.findViewById<EditText>(R.id.adTitleField).error)
        add(activity, "Gym closed", "")
        assertNotNull(activity.findViewById<EditText>(R.id.adContentField).error)
        // Neither failed add stored anything.
        assertNull(read("ads").value)
        add(activity, "Gym closed", "Monday")
        // Without a picture, the ad has no pathToImage key at all.
        assertNull(read("ads").children.single().child("pathToImage").value)
    }

    @Test
    fun adsListShowsAgainWhenTheScreenIsRebuilt() {
        db("ads/k1").setValue(mapOf("adID" to "k1", "adTitle" to "Sale", "userID" to "a1"))
        session("userType" to "admin", "userID" to "a1", "userName" to "Coach", "loggedIn" to true)
        // As on turning the device: the page's fragments come back from the saved state, and the list's query answers after.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().recreate().get()
        idle()
        // The rebuilt page still lists the ad once idle() has run.
        assertEquals("Sale", title(rows(activity), 0))
    }

    @Test
    fun customerSeesTheAdminsAdsWithoutAddButton() {
        db("ads/k1").setValue(mapOf("adID" to "k1", "adTitle" to "Sale", "userID" to "a1"))
        // The customer sees ads owned by selectedUserAdmin, not by its own id.
        val activity = startWithSession(UserMainActivity::class.java,
            "userType" to "customer", "userID" to "c1", "userName" to "Sam", "selectedUserAdmin" to "a1", "loggedIn" to true)
        assertEquals("Sale", title(rows(activity), 0))
        // Customers get no add button.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.fabAd).visibility)
    }

    @Test
    fun tapOnAdShowsItsTitleContentDateAndPicture() {
        db("ads/k1").setValue(mapOf("adID" to "k1", "adTitle" to "Sale", "adContent" to "Half price", "date" to "01/02/2024", "userID" to "a1", "pathToImage" to pictureFile(5, 3)))
        val activity = admin()
        rowViews(rows(activity))[0].performClick()
        idle()
        // The tap puts a SingleAdFragment in the page's root frame.
        assertTrue(shownIn(activity, R.id.root_frame) is SingleAdFragment)
        assertEquals("Sale", activity.findViewById<TextView>(R.id.singleAdTitle).text.toString())
        assertEquals("Half price", activity.findViewById<TextView>(R.id.singleAdContent).text.toString())
        assertEquals("01/02/2024", activity.findViewById<TextView>(R.id.singleAdDate).text.toString())
        assertShowsPicture { activity.findViewById(R.id.singleAdImg) }
    }
}
