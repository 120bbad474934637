/*
 * Backs a list of AdminUsersList rows that can be narrowed by a search string and toggled in or
 * out of the caller's excers list by tapping. CustomFilter always filters from filterList, the
 * list given at construction, and publishResults points players at the result, so getCount,
 * getItem and getView then read the narrowed rows. getView marks a row selected and red when its
 * name equals the name of any excers entry. A tap on a selected row removes the first excers entry
 * with that name and turns it white; on an unselected row it adds an entry built from the row's
 * shown id and name. excers is the caller's own list object, so the caller sees these changes.
 */
package calraro.ahma.me.captinriyade.adapters

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Filter
import android.widget.Filterable
import android.widget.LinearLayout
import android.widget.TextView

import calraro.ahma.me.captinriyade.R
import calraro.ahma.me.captinriyade.objects.AdminUsersList

class AdminFoodsAdapter(ctx: Context, players: ArrayList<AdminUsersList>, act: Activity, cameFrom: Int, excers: ArrayList<AdminUsersList>) : BaseAdapter(), Filterable {
    init {
        Log.d("ahmed", "excers size in constructor: " + excers.size)
    }

    var c: Context = ctx
    var players: ArrayList<AdminUsersList> = players
    /**
     * filterList starts as the same object as players and is never reassigned here, so each search
     * starts from the full list and searches do not narrow one another.
     */
    var filterList: ArrayList<AdminUsersList> = players
    var parentActivity:Activity=act
    var selectedDay:Int=cameFrom
    var customFilter: CustomFilter? = null
    var excers: ArrayList<AdminUsersList> = excers
    var selectedTimes:Int?=null
    /**
     * getView appends the id of each excers entry whose name matches the row it is drawing.
     */
    var deletedExcers=ArrayList<String>()


    override fun getCount(): Int {
        return players.size
    }

    override fun getItem(pos: Int): Any {
        return players[pos]
    }

    override fun getItemId(pos: Int): Long {
        // indexOf compares by equality, so this is the first position holding an equal item; it
        // equals pos only when no earlier item is equal.
        return players.indexOf(getItem(pos)).toLong()
    }

    inner class CustomFilter : Filter() {

        /**
         * Matching is a case-insensitive substring test done by upper-casing both sides: "ah"
         * becomes "AH" and keeps "Ahmed". Any null name or id throws on the !! checks.
         */
        override fun performFiltering(constraint: CharSequence): Filter.FilterResults {
            val results = Filter.FilterResults()

            if (constraint.length > 0) {


                var constraint = constraint
                constraint = constraint.toString().toUpperCase()
                val filters = ArrayList<AdminUsersList>()

                for (i in 0 until filterList.size) {

                    if (filterList[i].name!!.toUpperCase().contains(constraint)) {
                        // Only id and name are copied into new objects, so the filtered rows are
                        // new objects and not the ones in filterList.
                        val p = AdminUsersList(filterList[i].id!!, filterList[i].name!!)

                        filters.add(p)
                    }
                }

                results.count = filters.size
                results.values = filters
            } else {

                results.count = filterList.size
                // An empty constraint returns filterList itself, which restores the full list.
                results.values = filterList

            }

            return results
        }

        override fun publishResults(constraint: CharSequence, results: Filter.FilterResults) {

            // This swaps the list the adapter reads, and notifyDataSetChanged makes the list view
            // redraw its rows from it.
            players = results.values as ArrayList<AdminUsersList>
            notifyDataSetChanged()
        }
    }

    /**
     * The filter is created on first use and the same instance is returned after that.
     */
    override fun getFilter(): Filter {
        if (customFilter == null) {

            customFilter = CustomFilter()

        }

        return customFilter as CustomFilter

    }


    override fun getView(pos: Int, convertView: View?, parent: ViewGroup): View {

        var convertView: View? = convertView

        if (excers==null)
            excers=ArrayList<AdminUsersList>()


        val inflater = c.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater



        // A new row is inflated on every call; convertView is not reused.
        convertView = inflater.inflate(R.layout.home_list_row_item, null)


        val layout_ll=convertView.findViewById<View>(R.id.homelistrowll) as LinearLayout

        val tv = convertView.findViewById<View>(R.id.homelistrowname) as TextView
        val id1=convertView.findViewById<View>(R.id.homelistrowid) as TextView
        id1.text=players[pos].id
        tv.text = players[pos].name
        Log.d("ahmed","excer.size in adapter: "+excers.size)
        // Highlight this row if its name is already in excers
        players[pos].selected=false
        for(i in 0 until  excers.size) {
            Log.d("ahmed","excerid in adapter: "+excers[i]+", "+selectedDay)
            Log.d("ahmed","line90 in adapter in if: "+true+" "+players[pos].name+" "+excers[i].name)
            if (excers[i].name==players[pos].name) {
                deletedExcers.add(excers[i].id.toString())
                // The flag is cleared above and then set again from excers on each draw, so a
                // row's selection follows excers by name, not its earlier state.
                players[pos].selected=true
                tv.setBackgroundColor(Color.RED)
                tv.setTextColor(Color.WHITE)
                Log.d("ahmed", "excerid in adapter in if: " + true+ " "+players[pos].name + " " + excers[i].name)

            }
        }


        // Toggle the row between selected (added to excers) and unselected (removed from excers)
        convertView.setOnClickListener(object : View.OnClickListener {

            // The new item is built from the row's text views, so it carries the id and name that
            // are shown.
            override fun onClick(v: View) {






                val item= AdminUsersList(id1.text.toString(),tv.text.toString())
                Log.d("ahmed","line99 players size: "+pos+" "+selectedDay+" "+players.size+" "+players[pos].selected)
                Log.d("ahmed","line101 players size: "+tv)
                Log.d("ahmed","line100 absecnt students remove clicked "+excers.indexOfFirst {it.name==tv.text}+""+" "+selectedDay+" "+item)

                if(players[pos].selected==true) {
                    Log.d("ahmed","line101 absecnt students remove clicked "+players[pos].selected+" "+selectedDay)
                    Log.d("ahmed","line102 absecnt students remove clicked "+excers+" "+selectedDay+" "+item)

                    var found=false
                    for (user in excers){
                        val user_name=user.name
                        if (user_name==tv.text.toString()) {
                            found=true
                            break
                        }
                    }
                    // indexOfFirst returns -1 when no name matches, and removeAt(-1) would throw,
                    // so the removal runs only after the search finds the name.
                    if (found){
                        Log.d("ahmed","line115 going to remove "+tv.text)
                        excers.removeAt(excers.indexOfFirst {
                            it.name == tv.text
                        })
                        Log.d("ahmed","line117 after remove "+excers.size)

                    }

                    tv.setBackgroundColor(Color.WHITE)
                    tv.setTextColor(Color.BLACK)
                    Log.d("ahmed","line123 after color set" )
                    // Clearing the flag makes the next tap on this row take the add branch.
                    players[pos].selected=false

                }else {
                    Log.d("ahmed", "absecnt students add clicked")

                    convertView.setBackgroundColor(Color.RED)
                    layout_ll.setBackgroundColor(Color.BLUE)
                    convertView.findViewById<LinearLayout>(R.id.homelistrowll).setBackgroundColor(Color.BLUE)

                    tv.setBackgroundColor(Color.RED)
                    tv.setTextColor(Color.WHITE)
                    players[pos].selected=true
                    Log.d("ahmed","line117 after remove "+players[pos].selected+" "+players[pos]+" "+players.size)
                    // The entry is added without a check for an existing one, so the list can hold
                    // more than one entry with the same name; the remove branch drops only the
                    // first of them.
                    excers.add(item)

                }
                Log.d("ahmed","size of absecnt students: "+excers.size )

            }
        })
        return convertView


    }

}
