/*
 * Drives the exercise screens of MainActivity under Robolectric and checks the UI together with
 * the database and storage records they leave behind. Each test starts from clearDb in setUp,
 * seeds records under exercises/ with db or seed, then starts the activity with a session array
 * through startAs. The helpers then find the fragment shown in excer_root_frame and click its
 * views, calling idle before reading any result. Storage checks go through storedFile, which turns
 * a storage path into the local path of its download URL, and assertStored compares that path and
 * the file's bytes.
 */
package calraro.ahma.me.captinriyade

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import calraro.ahma.me.captinriyade.fragments.AddExcerFragment
import calraro.ahma.me.captinriyade.fragments.ExcerHomeFragment
import calraro.ahma.me.captinriyade.fragments.SingleExcerFragment
import com.google.firebase.storage.FirebaseStorage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ExcerLibraryTest {
    /**
     * Set only by startAs; because it is lateinit, any helper that reaches current() before
     * startAs throws instead of returning a stale screen.
     */
    private lateinit var activity: MainActivity

    @Before
    fun setUp() = clearDb()

    @Test
    fun adminSeesOwnExercisesSortedByName() {
        // e3 belongs to a2, so with admin a1 logged in only e1 and e2 may be listed, and by name
        // Bench comes before Squat whatever the key order.
        db("exercises/e1").setValue(mapOf("id" to "e1", "name" to "Squat", "user" to "a1"))
        db("exercises/e2").setValue(mapOf("id" to "e2", "name" to "Bench", "user" to "a1"))
        db("exercises/e3").setValue(mapOf("id" to "e3", "name" to "Curl", "user" to "a2"))
        startAs(admin)
        assertEquals(listOf("Bench", "Squat"), rows())
    }

    @Test
    fun adminAddsAnExerciseWithAGalleryPicture() {
        startAs(admin)
        val picture = png(40, 30)
        val add = openAdd()
        // This test pairs choice 1 with a gallery result, while the camera tests pair choice 0
        // with a camera result; the gallery intent carries the 40x30 PNG.
        pickPhoto(activity, add.requireView().findViewById(R.id.addExcerPicBtn), 1, galleryResult(picture))
        assertNotNull(add.requireView().findViewById<ImageView>(R.id.addExcerImgOne).drawable)
        save(add, "Squat")
        val saved = read("exercises").children.single()
        // The record's id field must equal its generated key, and an admin's own addition gets no
        // note field.
        assertEquals(saved.key, saved.child("id").value)
        assertEquals("Squat", saved.child("name").value)
        assertEquals("a1", saved.child("user").value)
        assertFalse(saved.child("note").exists())
        assertStored("exercises/a1/${saved.key}", saved.child("pic-1").value, picture)
        assertEquals(listOf("Squat"), rows())
    }

    @Test
    fun anEmptyTitleShowsItsErrorAndSavesNothing() {
        startAs(admin)
        val add = openAdd()
        save(add, "")
        // The error text is compared verbatim, so any change to its wording fails this check.
        assertEquals("الرجاء ادخال عنوان التمرين.", add.requireView().findViewById<EditText>(R.id.excerTitleField).error)
        assertFalse(read("exercises").exists())
        // A failed check keeps the add screen shown instead of going back to the list.
        assertTrue(current() is AddExcerFragment)
    }

    @Test
    fun aCameraPictureIsSavedLikeAGalleryOne() {
        startAs(admin)
        val add = openAdd()
        pickPhoto(activity, add.requireView().findViewById(R.id.addExcerPicBtn), 0, cameraResult())
        save(add, "Plank")
        val saved = read("exercises").children.single()
        // null is passed because the camera bitmap is not the stored byte form, so only the
        // address and a non-empty file are checked.
        assertStored("exercises/a1/${saved.key}", saved.child("pic-1").value, null)
        assertEquals(listOf("Plank"), rows())
    }

    @Test
    fun aWorkersAdditionIsListedUnderItsAdminWithANote() {
        startAs(worker)
        save(openAdd(), "Lunge")
        val saved = read("exercises").children.single()
        // Worker w1 saves under its admin a1 and is recorded in note; with no picture picked pic-1
        // is an empty string rather than absent.
        assertEquals("a1", saved.child("user").value)
        assertEquals("w1", saved.child("note").value)
        assertEquals("", saved.child("pic-1").value)
        assertEquals(listOf("Lunge"), rows())
    }

    @Test
    fun viewShowsTitleAndStoredPictureWhichOpensFullSize() {
        val picture = png(40, 30)
        seed("e1", "Squat", picture)
        startAs(admin)
        val single = openRow(0)
        val view = single.requireView()
        assertEquals("Squat", view.findViewById<TextView>(R.id.singleExcerTitle).text.toString())
        val image = view.findViewById<ImageView>(R.id.singleExcerImgFirst)
        // The picture loads asynchronously, so waitFor polls until a bitmap with a 4:3 shape
        // arrives, which fits 40x30 (40*3 = 120 = 30*4) even if it is scaled.
        waitFor { (image.drawable as? BitmapDrawable)?.bitmap?.let { it.width * 3 == it.height * 4 } == true }
        image.performClick()
        idle()
        // Tapping the picture must open a popup that shows the very same drawable at full size.
        val popup = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow
        assertTrue(popup.isShowing)
        assertEquals(image.drawable, popup.contentView.findViewById<ImageView>(R.id.popupPhotoFullImage).drawable)
    }

    @Test
    fun replacingThePictureUploadsItToTheSamePlace() {
        seed("e1", "Squat", null)
        startAs(admin)
        val single = openRow(0)
        val picture = png(20, 10)
        pickPhoto(activity, single.requireView().findViewById(R.id.fabUpdateExcer), 1, galleryResult(picture))
        // The replacement goes to the same path exercises/a1/e1 the seed would use, pic-1 is
        // rewritten to its address, and the bytes equal the new 20x10 PNG.
        assertStored("exercises/a1/e1", read("exercises/e1/pic-1").value, picture)
        // An intrinsic width of 20 shows the screen now displays the new picture and not the old
        // one.
        assertEquals(20, single.requireView().findViewById<ImageView>(R.id.singleExcerImgFirst).drawable.intrinsicWidth)
    }

    @Test
    fun replacingThePictureWithACameraOneUploadsIt() {
        seed("e1", "Squat", null)
        startAs(admin)
        pickPhoto(activity, openRow(0).requireView().findViewById(R.id.fabUpdateExcer), 0, cameraResult())
        assertStored("exercises/a1/e1", read("exercises/e1/pic-1").value, null)
    }

    @Test
    fun deleteRemovesTheExerciseAndItsPicture() {
        seed("e1", "Squat", png(40, 30))
        seed("e2", "Bench", png(40, 30))
        // The file path is taken while the object still exists, so file.exists() can be checked
        // after the delete.
        val file = File(storedFile("exercises/a1/e1"))
        startAs(admin)
        // Rows are sorted by name, so position 1 is Squat (e1), after Bench.
        deleteRow(1)
        assertFalse(read("exercises/e1").exists())
        assertFalse(file.exists())
        assertEquals(listOf("Bench"), rows())
    }

    @Test
    fun aWorkerDeletesItsAdminsExerciseWithItsPicture() {
        seed("e1", "Squat", png(40, 30))
        val file = File(storedFile("exercises/a1/e1"))
        // The worker session has the excer right and admin a1, so it lists and can delete a1's
        // exercise.
        startAs(worker)
        deleteRow(0)
        assertFalse(read("exercises/e1").exists())
        assertFalse(file.exists())
        assertEquals(emptyList<String>(), rows())
    }

    /**
     * Session key/value pairs handed to startWithSession; the admin has no selectedUserAdmin of
     * its own.
     */
    private val admin = arrayOf<Pair<String, Any>>("userType" to "admin", "userID" to "a1", "userName" to "Admin", "loggedIn" to true)
    /**
     * The worker points to admin a1 through selectedUserAdmin and holds the excer right.
     */
    private val worker = arrayOf<Pair<String, Any>>("userType" to "worker", "userID" to "w1", "userName" to "Worker",
        "selectedUserAdmin" to "a1", "excer" to true, "loggedIn" to true)

    /**
     * startProviders runs before every activity start, and activity is reassigned, so all helpers
     * act on the newest activity.
     */
    private fun startAs(values: Array<Pair<String, Any>>) {
        startProviders()
        activity = startWithSession(MainActivity::class.java, *values)
    }

    /**
     * The !! fails the test when nothing is shown in the exercise tab's frame.
     */
    private fun current() = shownIn(activity, R.id.excer_root_frame)!!

    private fun list(): RecyclerView = (current() as ExcerHomeFragment).requireView().findViewById(R.id.excerHomeRecyclerView)

    /**
     * Titles in the order the list shows them, which is what the sorting checks compare.
     */
    private fun rows(): List<String> = rowTexts(list(), R.id.home_list_item_user_name)

    /**
     * Works only while the list fragment is shown; the cast fails the test if the add screen did
     * not open.
     */
    private fun openAdd(): AddExcerFragment {
        (current() as ExcerHomeFragment).requireView().findViewById<View>(R.id.fabExcer).performClick()
        idle()
        return current() as AddExcerFragment
    }

    /**
     * position indexes rowViews in display order, so it follows the name sorting.
     */
    private fun openRow(position: Int): SingleExcerFragment {
        rowViews(list())[position].performClick()
        idle()
        return current() as SingleExcerFragment
    }

    /** Opens the row, taps delete and confirms. */
    private fun deleteRow(position: Int) {
        openRow(position).requireView().findViewById<View>(R.id.fabDeleteExcer).performClick()
        idle()
        confirmDialog()
    }

    /**
     * Sets the title and taps the add button; every save in these tests, valid or empty, goes
     * through it.
     */
    private fun save(add: AddExcerFragment, title: String) {
        add.requireView().findViewById<EditText>(R.id.excerTitleField).setText(title)
        add.requireView().findViewById<Button>(R.id.addExcerBtn).performClick()
        idle()
    }

    /**
     * A camera result carries a 24x18 bitmap under the data extra instead of a file address.
     */
    private fun cameraResult() = Intent().putExtra("data", Bitmap.createBitmap(24, 18, Bitmap.Config.ARGB_8888))

    /** An exercise of a1 whose picture lies in storage, as the add screen leaves it. */
    private fun seed(id: String, name: String, picture: ByteArray?) {
        // The upload happens first and idle runs before the record is written, so storedFile can
        // resolve the object's address.
        if (picture != null) FirebaseStorage.getInstance().reference.child("exercises/a1/$id").putBytes(picture)
        idle()
        // With no picture pic-1 is an empty string, the same shape a worker's add without a
        // picture leaves.
        val address = if (picture != null) "file://" + storedFile("exercises/a1/$id") else ""
        db("exercises/$id").setValue(mapOf("id" to id, "name" to name, "user" to "a1", "pic-1" to address))
        idle()
    }

    /**
     * The !! on url fails the test when no success callback arrived, for example when nothing is
     * stored at path.
     */
    private fun storedFile(path: String): String {
        var url: Uri? = null
        FirebaseStorage.getInstance().reference.child(path).downloadUrl.addOnSuccessListener { url = it }
        idle()
        return url!!.path!!
    }

    /** The address is that of the object stored at path, which holds the picture (when given). */
    private fun assertStored(path: String, address: Any?, picture: ByteArray?) {
        // storedFile is resolved twice, once for the address and once for the bytes; an empty file
        // fails even when no picture is given.
        assertEquals("file://" + storedFile(path), address)
        val bytes = File(storedFile(path)).readBytes()
        assertTrue(bytes.isNotEmpty())
        if (picture != null) assertTrue(picture.contentEquals(bytes))
    }
}
