/*
 * Shows CountryPickerBottomSheet over a bare FragmentActivity and runs its country search. The
 * search's result reaches the adapter only later. The first test therefore polls for up to 5 s
 * until the adapter's list is a different object, running the main looper between checks. The
 * second test dismisses the sheet first, then catches exceptions escaping any thread for 2 s while
 * the search runs.
 */
package me.ibrahimsn.lib.bottomsheet

import android.os.Looper
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import me.ibrahimsn.lib.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CountryPickerBottomSheetSearchTest {
    private fun shownSheet(): CountryPickerBottomSheet {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        return CountryPickerBottomSheet().also {
            it.show(activity.supportFragmentManager, "countries")
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    @Test
    fun searchLeavesTheCountriesWhoseCallingCodeStartsWithTheQuery() {
        val sheet = shownSheet()
        val adapter = sheet.view!!.findViewById<RecyclerView>(R.id.recyclerView).adapter as CountryAdapter
        val all = adapter.countries
        sheet.searchCountries("96")
        val deadline = System.currentTimeMillis() + 5000
        // The identity check relies on a finished search replacing the adapter's list object. A
        // list still unchanged after 5 s fails the asserts below.
        while (adapter.countries === all && System.currentTimeMillis() < deadline) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
        val codes = adapter.countries.map { it.countryCode.toString() }
        assertTrue("964" in codes)
        // Searching "96" keeps codes such as 964 and drops every code not starting with those
        // digits, so the list shrinks.
        assertTrue(codes.all { it.startsWith("96") })
        assertTrue(codes.size < all.size)
    }

    @Test
    fun searchEndingAfterTheSheetIsDismissedLeavesTheAppRunning() {
        val sheet = shownSheet()
        sheet.dismiss()
        shadowOf(Looper.getMainLooper()).idle()
        val crashes = ArrayList<Throwable>()
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> synchronized(crashes) { crashes.add(e) } }
        try {
            sheet.searchCountries("96")
            Thread.sleep(2000)
        } finally {
            // The previous handler is restored even if the search throws, so later tests keep
            // their own.
            Thread.setDefaultUncaughtExceptionHandler(handler)
        }
        assertEquals(emptyList<Throwable>(), synchronized(crashes) { crashes.toList() })
    }
}
