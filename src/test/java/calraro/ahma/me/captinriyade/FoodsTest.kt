/*
 * Checks the food screens for admin, worker and customer sessions under Robolectric: listing,
 * adding with and without a picture, field checks and the detail view. Admins and workers use
 * MainActivity; customers use UserMainActivity, where the foods tab has to be selected before its
 * page exists. setUp clears the database and starts the providers before every test. Records are
 * seeded directly under foods/ and usersfood/, actions are clicks followed by idle, and results
 * are read back from both the views and the foods node.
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
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FoodsTest {
    @Before
    fun setUp() {
        clearDb()
        startProviders()
    }

    /**
     * Admin a1 session; every admin test uses the same user.
     */
    private fun admin(): Activity =
        startWithSession(MainActivity::class.java, "userType" to "admin", "userID" to "a1", "userName" to "Coach", "loggedIn" to true)

    /**
     * Customer c1 assigned to admin a1, which ties it to a1's foods.
     */
    private fun customer(): Activity {
        val activity = startWithSession(UserMainActivity::class.java,
            "userType" to "customer", "userID" to "c1", "userName" to "Sam", "selectedUserAdmin" to "a1", "loggedIn" to true)
        // The pager keeps only the pages next to the shown one; the foods page comes with its tab.
        activity.findViewById<TabLayout>(R.id.tabLayout).getTabAt(2)!!.select()
        idle()
        return activity
    }

    /**
     * Admins, workers and customers share this list id, so one helper serves all sessions.
     */
    private fun rows(activity: Activity): RecyclerView = activity.findViewById(R.id.foodHomeRecyclerView)

    private fun names(activity: Activity) = rowTexts(rows(activity), R.id.home_list_item_user_name)

    /**
     * Both fields are overwritten on each call, which lets the validation test retry on the same
     * form.
     */
    private fun add(activity: Activity, title: String, content: String) {
        activity.findViewById<EditText>(R.id.foodTitleField).setText(title)
        activity.findViewById<EditText>(R.id.foodContentField).setText(content)
        activity.findViewById<Button>(R.id.addFoodBtn).performClick()
        idle()
    }

    /**
     * row indexes the rows in display order, so it follows the title sorting.
     */
    private fun opened(activity: Activity, row: Int) {
        rowViews(rows(activity))[row].performClick()
        idle()
    }

    private fun assertShows(activity: Activity, title: String, content: String, date: String) {
        assertEquals(title, activity.findViewById<TextView>(R.id.singleFoodTitle).text.toString())
        assertEquals(content, activity.findViewById<TextView>(R.id.singleFoodContent).text.toString())
        assertEquals(date, activity.findViewById<TextView>(R.id.singleFoodDate).text.toString())
        val img = activity.findViewById<ImageView>(R.id.singleFoodImg)
        // The picture loads asynchronously; 5x3 matches the pictureFile(5, 3) that storedFood
        // writes.
        waitFor { (img.drawable as? BitmapDrawable)?.bitmap?.let { it.width == 5 && it.height == 3 } == true }
    }

    private fun storedFood() {
        // A complete a1 food whose picture is a 5x3 file; both detail tests read it.
        db("foods/f1").setValue(mapOf("foodID" to "f1", "foodTitle" to "Oats", "content" to "80 g", "date" to "01/02/2024", "userID" to "a1", "pathToImage" to pictureFile(5, 3)))
    }

    @Test
    fun adminListsOwnFoodsSortedByTitle() {
        // f3 belongs to a2 and must stay hidden, and by title Eggs comes before Rice.
        db("foods/f1").setValue(mapOf("foodID" to "f1", "foodTitle" to "Rice", "userID" to "a1"))
        db("foods/f2").setValue(mapOf("foodID" to "f2", "foodTitle" to "Eggs", "userID" to "a1"))
        db("foods/f3").setValue(mapOf("foodID" to "f3", "foodTitle" to "Beans", "userID" to "a2"))
        assertEquals(listOf("Eggs", "Rice"), names(admin()))
    }

    @Test
    fun customerSeesAssignedFoodsWithoutAddButtonAndOpensOne() {
        storedFood()
        // Only usersfood entries whose userID is c1 are listed, so u2 of c2 is left out; content
        // and date are only in foods/f1, so the detail must read that record through foodId.
        db("usersfood/u1").setValue(mapOf("foodId" to "f1", "foodName" to "Oats", "userID" to "c1", "createdBy" to "a1"))
        db("usersfood/u2").setValue(mapOf("foodId" to "f2", "foodName" to "Rice", "userID" to "c2", "createdBy" to "a1"))
        val activity = customer()
        assertEquals(listOf("Oats"), names(activity))
        // Customers get no add button.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.fabFood).visibility)
        opened(activity, 0)
        assertShows(activity, "Oats", "80 g", "01/02/2024")
    }

    @Test
    fun adminAddsFoodWithGalleryPicture() {
        val activity = admin()
        activity.findViewById<View>(R.id.fabFood).performClick()
        idle()
        // Gallery choice with the same 5x3 PNG shape the detail tests expect.
        pickPhoto(activity, activity.findViewById(R.id.addFoodPicBtn), 1, galleryResult(png(5, 3)))
        add(activity, "Oats", "80 g")

        val food = read("foods").children.single()
        assertEquals(food.key, food.child("foodID").value)
        assertEquals("Oats", food.child("foodTitle").value)
        assertEquals("80 g", food.child("content").value)
        assertEquals("a1", food.child("userID").value)
        // The date is set when saving, so only its presence is checked.
        assertNotNull(food.child("date").value)
        // The picture is stored in the admin's folder under the record key with a .jpg name.
        assertTrue((food.child("pathToImage").value as String).endsWith("foods/a1/${food.key}.jpg"))
        assertEquals(listOf("Oats"), names(activity))
    }

    @Test
    fun workersFoodWithCameraPictureGetsTheWorkerAsNote() {
        val activity = startWithSession(MainActivity::class.java,
            "userType" to "worker", "userID" to "w1", "userName" to "Helper", "selectedUserAdmin" to "a1", "food" to true, "loggedIn" to true)
        activity.findViewById<View>(R.id.fabFood).performClick()
        idle()
        pickPhoto(activity, activity.findViewById(R.id.addFoodPicBtn), 0, Intent().putExtra("data", Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)))
        add(activity, "Oats", "80 g")

        val food = read("foods").children.single()
        assertEquals("a1", food.child("userID").value)
        // A worker's food is saved under its admin a1, and note records the worker w1.
        assertEquals("w1", food.child("note").value)
        assertNotNull(food.child("pathToImage").value)
        // Adding a food must write nothing under users.
        assertNull(read("users").value)
    }

    @Test
    fun workerLoggedInListsItsAdminsFoodsAndTheOneItAdds() {
        // A stored worker with code 482913, admin a1 and the food right, which loggedIn then uses
        // to log in.
        storeWorker("482913", "a1", "food")
        db("foods/f1").setValue(mapOf("foodID" to "f1", "foodTitle" to "Rice", "userID" to "a1"))
        db("foods/f2").setValue(mapOf("foodID" to "f2", "foodTitle" to "Eggs", "userID" to "a1"))
        db("foods/f3").setValue(mapOf("foodID" to "f3", "foodTitle" to "Beans", "userID" to "a2"))
        val activity = loggedIn("482913")
        assertEquals(listOf("Eggs", "Rice"), names(activity))
        // The progress bar must be hidden once the list has loaded.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.progressBarFoodHome).visibility)
        activity.findViewById<View>(R.id.fabFood).performClick()
        idle()
        add(activity, "Oats", "80 g")
        // The new food is listed in title order between the existing two.
        assertEquals(listOf("Eggs", "Oats", "Rice"), names(activity))
    }

    @Test
    fun emptyTitleOrContentSavesNothingAndThePictureIsOptional() {
        val activity = admin()
        activity.findViewById<View>(R.id.fabFood).performClick()
        idle()
        add(activity, "", "80 g")
        // Each empty field gets its own error, and neither invalid attempt writes a record.
        assertNotNull(activity.findViewById<EditText>(R.id.foodTitleField).error)
        add(activity, "Oats", "")
        assertNotNull(activity.findViewById<EditText>(R.id.foodContentField).error)
        assertNull(read("foods").value)
        add(activity, "Oats", "80 g")
        // Without a picture the pathToImage key is absent (null), unlike exercises, which store an
        // empty string.
        assertNull(read("foods").children.single().child("pathToImage").value)
    }

    @Test
    fun tapOnAdminsFoodShowsItsTitleContentDateAndPicture() {
        storedFood()
        val activity = admin()
        opened(activity, 0)
        assertShows(activity, "Oats", "80 g", "01/02/2024")
    }
}
