/*
 * Shows AdminUsersList names in a list and narrows them by a case-insensitive substring search.
 * CustomFilter builds a new list of matches from filterList, the list given at construction, and
 * publishResults points players at it. After that, getCount, getItem and getView read the narrowed
 * list.
 */
package calraro.ahma.me.captinriyade.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Filter
import android.widget.Filterable
import android.widget.TextView

import calraro.ahma.me.captinriyade.R
import calraro.ahma.me.captinriyade.objects.AdminUsersList

class NewUsersListAdapter(c: Context, players: ArrayList<AdminUsersList>) : BaseAdapter(), Filterable {
    var c: Context = c
    var players: ArrayList<AdminUsersList> = players
    /**
     * Both fields begin as the same list, and filterList is never reassigned, so every search runs
     * over the full list.
     */
    var filterList: ArrayList<AdminUsersList> = players
    var customFilter: CustomFilter? = null


    override fun getCount(): Int {
        return players.size
    }

    override fun getItem(pos: Int): Any {
        return players[pos]
    }

    override fun getItemId(pos: Int): Long {
        // indexOf looks up the item by equality, so this is its first equal position, not always
        // pos.
        return players.indexOf(getItem(pos)).toLong()
    }

    inner class CustomFilter : Filter() {

        override fun performFiltering(constraint: CharSequence): Filter.FilterResults {
            val results = Filter.FilterResults()

            if (constraint.length > 0) {


                var constraint = constraint
                constraint = constraint.toString().toUpperCase()
                val filters = ArrayList<AdminUsersList>()

                for (i in 0 until filterList.size) {

                    // Both sides are upper-cased before the substring test, so "jo" matches
                    // "John". A null name or id throws on the !! checks.
                    if (filterList[i].name!!.toUpperCase().contains(constraint)) {
                        val p = AdminUsersList(filterList[i].id!!, filterList[i].name!!)

                        filters.add(p)
                    }
                }

                results.count = filters.size
                results.values = filters
            } else {

                results.count = filterList.size
                // An empty constraint hands back filterList itself, which restores every row.
                results.values = filterList

            }

            return results
        }

        override fun publishResults(constraint: CharSequence, results: Filter.FilterResults) {

            players = results.values as ArrayList<AdminUsersList>
            // players is swapped for the filter result, and notifyDataSetChanged makes the list
            // redraw its rows from it.
            notifyDataSetChanged()
        }
    }

    override fun getFilter(): Filter {
        if (customFilter == null) {

            customFilter = CustomFilter()

        }

        return customFilter as CustomFilter

    }


    /**
     * A recycled row is reused; the first time, with no recycled view, the row is inflated.
     */
    override fun getView(pos: Int, convertView: View?, parent: ViewGroup): View {


        val inflater = c.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val convertView = convertView ?: inflater.inflate(R.layout.home_list_row_item, null)

        val tv = convertView.findViewById<View>(R.id.homelistrowname) as TextView
        tv.text = players[pos].name

        return convertView


    }

}
