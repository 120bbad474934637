// Stand-in for PhoneNumberKit's country picker (me.ibrahimsn.lib.bottomsheet, not served): a
// bottom sheet whose RecyclerView (id recyclerView) lists libphonenumber's countries, one
// "name +code" row each; CountrySearchResult shows the found ones (see CountryPickerBottomSheetSearch.kt).
package me.ibrahimsn.lib.bottomsheet

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.i18n.phonenumbers.PhoneNumberUtil
import me.ibrahimsn.lib.R
import java.util.Locale

class Country(val iso: String, val name: String, val countryCode: Int)

class CountryPickerBottomSheet : BottomSheetDialogFragment() {
    val countries: List<Country> = PhoneNumberUtil.getInstance().let { phones ->
        phones.supportedRegions
            .map { Country(it, Locale("", it).displayCountry, phones.getCountryCodeForRegion(it)) }
            .sortedBy { it.name }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        RecyclerView(inflater.context).apply {
            id = R.id.recyclerView
            layoutManager = LinearLayoutManager(context)
            adapter = CountryAdapter(countries)
        }
}

class CountryAdapter(var countries: List<Country>) : RecyclerView.Adapter<CountryAdapter.Row>() {
    class Row(val text: TextView) : RecyclerView.ViewHolder(text)

    override fun getItemCount() = countries.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Row(LayoutInflater.from(parent.context).inflate(android.R.layout.simple_list_item_1, parent, false) as TextView)

    override fun onBindViewHolder(holder: Row, position: Int) {
        holder.text.text = countries[position].let { "${it.name} +${it.countryCode}" }
    }
}

/** Shows the found countries in the sheet's list, while the sheet still has its view. */
class CountrySearchResult(private val found: List<Country>, private val sheet: CountryPickerBottomSheet) : Runnable {
    override fun run() {
        val list = sheet.view?.findViewById<RecyclerView>(R.id.recyclerView) ?: return
        (list.adapter as CountryAdapter).countries = found
        list.adapter!!.notifyDataSetChanged()
    }
}
