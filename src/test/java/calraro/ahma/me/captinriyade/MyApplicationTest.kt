/*
 * Checks that starting the application with a stored customer session registers the app as
 * MyApplication.instance, shares MySingleton's image loader, and installs a Picasso singleton with
 * indicators and logging turned on. Both singletons are first cleared through reflection so that
 * onCreate can set them. Afterwards, Picasso's earlier singleton is put back.
 */
package calraro.ahma.me.captinriyade

import calraro.ahma.me.captinriyade.objects.MySingleton
import com.squareup.picasso.Picasso
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MyApplicationTest {
    /** Picasso's and MySingleton's one-per-process instances, which outlive a test in this JVM. */
    private val picasso = Picasso::class.java.getDeclaredField("singleton").apply { isAccessible = true }
    private val mySingleton = MySingleton::class.java.getDeclaredField("instance").apply { isAccessible = true }

    @Test
    fun startForAStoredCustomerSetsPicassosSingletonAndVolley() {
        // Kept so that later tests in the same JVM get back the Picasso singleton they had before
        // this one.
        val before = picasso.get(null)
        try {
            picasso.set(null, null)
            mySingleton.set(null, null)
            session("userType" to "customer", "loggedIn" to true)
            // Android starts the application before anything else, with the session stored earlier.
            val app = RuntimeEnvironment.getApplication() as MyApplication
            app.onCreate()
            assertSame(app, MyApplication.instance)
            assertSame(app.imageLoader, MySingleton.getInstance(app).imageLoader)
            val set = Picasso.get()
            assertTrue(set.areIndicatorsEnabled() && set.isLoggingEnabled)
        } finally {
            picasso.set(null, before)
        }
    }
}
