/*
 * Robolectric tests of what a logged-in customer sees in UserMainActivity. Each test writes the
 * records it needs through db, and exercise also uploads a picture to storage. customerMain then
 * starts the activity with a customer session, and the test inspects the fragment in
 * users_root_frame or the one the pager hosts. The tests check the customer's own profile, the
 * exercises of one day with pictures loaded through Glide, and the other three tabs. In every
 * check, buttons meant for the admin must be hidden. setUp runs before each test, so records
 * written by one test are not relied on by another.
 */
package calraro.ahma.me.captinriyade

import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import calraro.ahma.me.captinriyade.fragments.AdminAdsRootFragment
import calraro.ahma.me.captinriyade.fragments.AdminChatRootFragment
import calraro.ahma.me.captinriyade.fragments.AdminFoodsRootFragment
import calraro.ahma.me.captinriyade.fragments.SingleUserFragment
import calraro.ahma.me.captinriyade.fragments.UserSingleExcersizeFragment
import calraro.ahma.me.captinriyade.objects.Excersize
import com.bumptech.glide.Glide
import com.google.firebase.ktx.Firebase
import com.google.firebase.storage.ktx.storage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CustomerScreensTest {
    /**
     * Runs clearDb before every test; each test then writes every record it reads.
     */
    @Before
    fun setUp() = clearDb()

    /** Customer Sami (222222) of admin 111111 logged in, as LoginActivity leaves it. */
    private fun customerMain(): UserMainActivity {
        // createdBy has the form "<admin code>-customer", the same form CustomersAdminTest writes.
        // The userID 222222 must equal the session's userID and the userID of the usersexercises
        // records the tests add.
        db("users/k1").setValue(mapOf("name" to "Sami", "userType" to "customer", "wieght" to "80",
            "createdBy" to "111111-customer", "userID" to "222222"))
        // selectedUserAdmin 111111 ties the customer to the admin whose exercises, owned by
        // 111111, the day screens show.
        return startWithSession(UserMainActivity::class.java,
            "userType" to "customer", "userID" to "222222", "userName" to "Sami", "selectedUserAdmin" to "111111", "loggedIn" to true)
    }

    /**
     * shownIn returns a nullable fragment; !! makes a test fail at once if the frame is empty.
     */
    private fun shown(activity: UserMainActivity): Fragment = shownIn(activity, R.id.users_root_frame)!!

    private fun text(view: View, id: Int) = view.findViewById<TextView>(id).text.toString()

    @Test
    fun firstTabShowsOwnProfileWithoutDeleteAndFoodButtons() {
        // A programme record with no excer child: only its date reaches the profile, and the seven
        // day rows still show.
        db("usersexercises/u1").setValue(mapOf("date" to "01/02/2026", "createdBy" to "111111", "userID" to "222222"))
        val profile = shown(customerMain()) as SingleUserFragment
        val view = profile.view!!
        // The name is shown bare, while code, weight and date follow their labels; the date comes
        // from usersexercises, not from users.
        assertEquals(listOf("Sami", "رمز المستخدم: 222222", "الوزن: 80", "التاريخ: 01/02/2026"),
            listOf(R.id.profile_name, R.id.profile_user_id, R.id.profile_userweight, R.id.profile_date).map { text(view, it) })
        assertEquals(7, view.findViewById<ListView>(R.id.daysListView).adapter.count)
        // The delete button only has to be not VISIBLE, either GONE or INVISIBLE; the food button
        // below must be exactly GONE.
        assertTrue(view.findViewById<View>(R.id.fabDeleteUser).visibility != View.VISIBLE)
        assertEquals(View.GONE, view.findViewById<View>(R.id.addUserFoodBtn).visibility)
    }

    /** An exercise of admin 111111 whose first picture was uploaded as AddExcerFragment does. */
    private fun exercise(key: String, name: String): String {
        // The storage path is built from the owner code and the exercise key.
        val file = Firebase.storage.reference.child("exercises/111111/$key")
        // putBytes runs asynchronously; idle lets the upload finish before downloadUrl.result is
        // read, since result throws while the task is not complete.
        file.putBytes(png(8, 8, Color.BLUE))
        idle()
        val url = file.downloadUrl.result.toString()
        // The description and move are derived from the name, so each row's texts can be checked
        // against it below.
        db("exercises/$key").setValue(Excersize(name, "$name desc", "$name move", "111111", key, url).toMap())
        return url
    }

    /**
     * order is a Long because the database hands whole numbers back as Long.
     */
    private fun excer(day: String, id: String, name: String, times: String, order: Long) =
        mapOf("excerDay" to day, "excerId" to id, "excerName" to name, "excerTimer" to times, "order" to order)

    @Test
    fun dayListsItsExercisesOnceInOrderWithPicturesShownFullSize() {
        startProviders()
        exercise("e1", "Squat")
        exercise("e2", "Push")
        exercise("e3", "Lunge")
        // Day 1 holds Squat with order 2 and Push with order 1; day 2 holds Lunge. The first day's
        // rows must therefore read Push then Squat, ordered by order and not by key, with Lunge
        // left out and no row repeated.
        db("usersexercises/u1").setValue(mapOf("date" to "01/02/2026", "createdBy" to "111111", "userID" to "222222", "excer" to mapOf(
            "x1" to excer("1", "e1", "Squat", "3", 2), "x2" to excer("1", "e2", "Push", "2", 1), "x3" to excer("2", "e3", "Lunge", "4", 1))))
        val activity = customerMain()
        Glide.with(activity) // Glide starts its lifecycle fragment, which resumes requests
        idle()
        Glide.with(activity).pauseRequests() // the pictures' loads wait, as on a slow network
        // Row 0 of the days list is day 1.
        shadowOf(shown(activity).view!!.findViewById<ListView>(R.id.daysListView)).performItemClick(0)
        idle()

        val day = shown(activity) as UserSingleExcersizeFragment
        assertEquals(View.GONE, day.view!!.findViewById<View>(R.id.fabExcer).visibility)
        val rows = rowViews(day.view!!.findViewById(R.id.excerHomeRecyclerView))
        // Each row joins four texts: name, repetitions after their label, description and move.
        assertEquals(listOf("Push الترددات: 2 Push desc Push move", "Squat الترددات: 3 Squat desc Squat move"), rows.map { row ->
            listOf(R.id.result_list_item_day, R.id.result_list_item_times, R.id.result_list_item_desc, R.id.result_list_item_move).joinToString(" ") { text(row, it) }
        })
        val picture = rows[0].findViewById<ImageView>(R.id.singleExcerImgOne)
        fun pixel(drawable: Drawable?) = (drawable as BitmapDrawable).bitmap.getPixel(1, 1)
        // While requests are paused, the row shows the loadingplaceholder mipmap. The drawables
        // are different objects, so the check compares the pixel at (1, 1).
        assertEquals(pixel(ContextCompat.getDrawable(activity, R.mipmap.loadingplaceholder)), pixel(picture.drawable))
        Glide.with(activity).resumeRequests()
        // Once requests resume, the uploaded 8x8 blue picture replaces the placeholder.
        waitFor { pixel(picture.drawable) == Color.BLUE }

        picture.performClick()
        val popup = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow
        assertTrue(popup.isShowing)
        // assertSame requires the popup to reuse the very drawable the row shows, not to load the
        // picture again.
        assertSame(picture.drawable, popup.contentView.findViewById<ImageView>(R.id.popupPhotoFullImage).drawable)
    }

    /** Taps the first day of the profile shown; the day's screen is made, and its reads are under way. */
    private fun openFirstDay(activity: UserMainActivity) {
        shadowOf(shown(activity).view!!.findViewById<ListView>(R.id.daysListView)).performItemClick(0)
        // executePendingTransactions commits the switch to the day screen without running the
        // queued database answers, so the reads are still pending when the test goes on.
        shown(activity).parentFragmentManager.executePendingTransactions()
    }

    @Test
    fun dayRowsWithoutAPictureShowNoneWhenScrolledToAndClosingBeforeTheyLoadIsSafe() {
        startProviders()
        exercise("e0", "Squat")
        db("exercises/e1").setValue(Excersize("Push", "d", "m", "111111", "e1", null).toMap())
        // Thirty entries on day 1 with orders 0 to 29. Only entry 0 uses e0, which has a picture,
        // so it is the first row; every other entry uses e1, whose picture is null.
        db("usersexercises/u1").setValue(mapOf("date" to "01/02/2026", "createdBy" to "111111", "userID" to "222222",
            "excer" to (0..29).associate { "x$it" to excer("1", if (it == 0) "e0" else "e1", "n", "3", it.toLong()) }))
        val first = customerMain()
        // The first screen is closed while its reads are pending. idle then delivers them after
        // the close, and the test passes only if nothing throws.
        openFirstDay(first)
        pressBackToClose(first)
        idle()

        // A fresh activity opens the same day and this time lets the reads finish.
        val activity = customerMain()
        openFirstDay(activity)
        idle()
        val list = laidOut(shown(activity).view!!.findViewById<RecyclerView>(R.id.excerHomeRecyclerView))
        fun pictures() = (0 until list.childCount).map { list.getChildAt(it).findViewById<ImageView>(R.id.singleExcerImgOne).drawable }
        waitFor { (pictures()[0] as BitmapDrawable).bitmap.getPixel(1, 1) == Color.BLUE }
        list.scrollBy(0, 5000) // Squat's row leaves the screen, and its view comes back for a later row
        // After the scroll, every drawn row must show no drawable, including the row view that
        // earlier held the blue picture.
        assertEquals(List(list.childCount) { null }, pictures())
    }

    @Test
    fun adsFoodsAndChatTabsAreHostedWithTheAddButtonsHidden() {
        val activity = customerMain()
        val pager = activity.findViewById<ViewPager>(R.id.pager)
        // Each triple holds the pager page, the root fragment class expected there and the add
        // button to check. Chat has no add button, so its id is null.
        for ((page, root, fab) in listOf(Triple(1, AdminAdsRootFragment::class.java, R.id.fabAd),
                Triple(2, AdminFoodsRootFragment::class.java, R.id.fabFood), Triple(3, AdminChatRootFragment::class.java, null))) {
            pager.currentItem = page
            idle()
            val hosted = (pager.adapter as FragmentPagerAdapter).getItem(page)
            // isResumed holds only if getItem returns the fragment the pager actually hosts; a
            // freshly made instance would not be resumed.
            assertTrue(root.isInstance(hosted) && hosted.isResumed)
            if (fab != null) assertTrue(hosted.view!!.findViewById<View>(fab).visibility != View.VISIBLE)
        }
    }
}
