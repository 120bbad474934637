package me.ibrahimsn.lib.bottomsheet

import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import me.ibrahimsn.lib.R

fun CountryPickerBottomSheet.searchCountries(
    query: String?
) {
    // Filtering runs in a coroutine; the result is handed back through the list view's message queue
    CoroutineScope(Dispatchers.Default).launch {
        query?.let { search ->
            val foundCountries = countries.filter { country ->
                country.countryCode.toString().startsWith(search)
            }
            view?.findViewById<RecyclerView>(R.id.recyclerView)
                ?.post(CountrySearchResult(foundCountries, this@searchCountries))
        }
    }
}
