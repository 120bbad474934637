/*
 * Shows user rows in a list and lets an admin toggle which of them are in a list of exercise maps
 * for one day. getView colours a row red when its name matches an entry's "excerName" in excers.
 * Clicking a red row removes the matching map; clicking any other row opens a dialog whose OK
 * button appends a new map. excers is the caller's list object, not a copy, so the caller sees
 * every add and remove. CustomFilter narrows players by name, while filterList keeps the full list
 * for later searches.
 */
package calraro.ahma.me.captinriyade.adapters

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.Filter
import android.widget.Filterable
import android.widget.TextView
import android.widget.Toast

import calraro.ahma.me.captinriyade.R
import calraro.ahma.me.captinriyade.objects.AdminUsersList

class AdminExcersAdapter
    (ctx: Context, players: ArrayList<AdminUsersList>, act: Activity, cameFrom: Int, excers: ArrayList<Map<*,*>>)
    : BaseAdapter(), Filterable {
    var c:Context
    var players: ArrayList<AdminUsersList>
    var parentActivity:Activity
    // Points to the constructor's full list and is never reassigned, so every filter search runs
    // against all users, not the last filtered result.
    var filterList: ArrayList<AdminUsersList>
    // Written into each new map as "excerDay", but getView matches entries by name only and never
    // compares this value.
    var selectedDay: Int
    private var customFilter: CustomFilter? = null
    var excers: ArrayList<Map<*, *>>?
    var deletedExcers=ArrayList<String>()
    // Counts clicks on any row, remove clicks included, so the first click gives order 1 and the
    // second gives 2 even if the first only removed a row.
    var orderr=0
    var selectedTimes:Int?=null

    init {
        c = ctx
        this.players = players
        this.parentActivity=act
        this.filterList = players
        this.selectedDay=cameFrom
        this.excers=excers
        Log.d("ahmed","excers size in constructor: ${excers.size}")
    }

    override fun getItem(pos: Int): Any {

        return players[pos]
    }

    override fun getItemId(pos: Int): Long {

        // indexOf returns the first element equal to the item, so the id is pos unless an earlier
        // element compares equal.
        return players.indexOf(getItem(pos)).toLong()

    }

    override fun getView(pos: Int, inView: View?, parent: ViewGroup): View?
    {
        var v: View? = inView

        // Keeps the later non-null assertions valid if the list was cleared to null after
        // construction.
        if(excers==null)excers = ArrayList<Map<*, *>>()

        // the row is always inflated again, the recycled view is not reused
        val inflater = c.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        v = inflater.inflate(R.layout.home_list_row_item, null)

        val textViewName = v?.findViewById(R.id.userName) as TextView
        val textViewId = v?.findViewById(R.id.userId) as TextView
        textViewId.text = players[pos].id
        textViewName.text = players[pos].name

        Log.d("ahmed","excer.size in adapter: ${excers!!.size}")
        // The flag is reset before matching, so a row's selection always comes from the current
        // contents of excers and not from an earlier bind.
        players[pos].selected=false
        for(i in excers!!.indices) {
            Log.d("ahmed","excerid in adapter: ${excers!![i]["excerDay"]}, $selectedDay")
            Log.d("ahmed","line90 in adapter in if: true ${players[pos].name} ${excers!![i]["excerName"]}")
            // exercises already chosen for this day are marked as selected
            if (excers!![i]["excerName"] == players[pos].name ) {
                deletedExcers.add(excers!![i]["excerKey"].toString())
                players[pos].selected=true
                v.setBackgroundColor(Color.RED)
                textViewName.setBackgroundColor(Color.RED)
                textViewName.setTextColor(Color.WHITE)
                Log.d("ahmed","excerid in adapter in if: true ${players[pos].name} ${excers!![i]["excerName"]}")
            }
        }

        textViewName.setOnClickListener {
            var mappp= HashMap<Any,Any>()
            mappp["excerId"]=textViewId.text.toString()
            mappp["excerName"]=textViewName.text.toString()
            mappp["excerDay"]=selectedDay
            // Pre-increment means the stored value is the new count, starting at 1.
            mappp["order"]=++orderr
            Log.d("ahmed","line99 players size: $pos $selectedDay ${players[pos]}")
            Log.d("ahmed","line101 players size: $textViewName")
            Log.d("ahmed","line100 absecnt students remove clicked ${excers!!.indexOfFirst { it["excerName"]==textViewName.text}} $selectedDay $mappp")
            if(players[pos].selected) {

                Log.d("ahmed","line101 absecnt students remove clicked ${players[pos].selected} $selectedDay")
                Log.d("ahmed","line102 absecnt students remove clicked $excers $selectedDay $mappp")
                    // The any check guards removeAt, because indexOfFirst returns -1 when no name
                    // matches and removeAt(-1) would throw.
                    if (excers!!.any{ it["excerName"] ==  textViewName.text.toString()}  ) {
                        Log.d("ahmed","line115 going to remove ${textViewName.text}")
                        // Removes only the first map with this name; any further maps with the
                        // same name stay in excers.
                        excers!!.removeAt(excers!!.indexOfFirst { it["excerName"]==textViewName.text })
                        Log.d("ahmed","line117 after remove ${excers!!.size}")
                    }

                    v.setBackgroundColor(Color.parseColor("#FFFFFF"))
                    textViewName.setBackgroundColor(Color.WHITE)
                    textViewName.setTextColor(Color.RED)
                    players[pos].selected=false


            } else {
                // The dialog is asynchronous, so the row turns red and is marked selected right
                // away; the map is added later, only when OK is pressed with text.
                onCreateDialogSingleChoice(mappp).show()
                    Log.d("ahmed","absecnt students add clicked")
                    v.setBackgroundColor(Color.RED)
                    textViewName.setBackgroundColor(Color.RED)
                    textViewName.setTextColor(Color.WHITE)
                    players[pos].selected=true

            }
            Log.d("ahmed","size of absecnt students: ${excers!!.size}")
        }

        return v
    }

    override fun getCount(): Int {
        return players.size
    }

    override fun getFilter(): Filter {
        if (customFilter == null) {
            customFilter = CustomFilter()
        }

        return customFilter as CustomFilter
    }

    inner class CustomFilter : Filter() {


        override fun performFiltering(text: CharSequence): Filter.FilterResults {


            val results = Filter.FilterResults()

            var constraint = text

            // Matching is case-insensitive: both the constraint and each name are upper-cased. For
            // example, "ab" finds "Abs". A null name throws here.
            if (constraint.isNotEmpty()) {
                constraint = constraint.toString().toUpperCase()
                val filters = ArrayList<AdminUsersList>()
                (0 until filterList.size)

                    .asSequence()
                    .filter { filterList[it].name!!.toUpperCase().contains(constraint) }
                   .mapTo(filters) { AdminUsersList(filterList[it].id!!,filterList[it].name!!) }

                results.count = filters.size
                results.values = filters
            } else {
                // An empty constraint returns the full original list itself, which restores every
                // row.
                results.count = filterList.size
                results.values = filterList
            }
            return results
        }


        override fun publishResults(constraint: CharSequence, results: Filter.FilterResults) {

            // Replaces the displayed list, so getItem, getCount and getView use only the filtered
            // rows until the next filter.
            players= results.values as ArrayList<AdminUsersList>

            notifyDataSetChanged()

        }

    }
    // Builds a dialog with an empty text field. The caller must show it. OK adds the passed map to
    // excers only when something was typed.
    fun onCreateDialogSingleChoice(mappp:MutableMap<Any,Any>): Dialog {
        val taskEditText = EditText(parentActivity)


        // Use the Builder class for convenient dialog construction
        val dialog: AlertDialog = AlertDialog.Builder(parentActivity)
            .setTitle("اضافة تردد التمرين")
           .setMessage("اضف تردد التمرين")
            .setView(taskEditText)
           .setPositiveButton("تم"
            ) { _, _ ->
                Log.d("ahmed","id in dialog times on ok clikc: $selectedTimes")
                if(taskEditText.text.isNotEmpty())
                { mappp.put("excerTimer",taskEditText.text!!)
                    excers!!.add(mappp)
                }else Toast.makeText(c,"الرجاء ادخال التردد",Toast.LENGTH_SHORT).show()
                // User clicked OK button
            }
           .setNegativeButton("إلغاء", null)
            .create()
         return dialog


    }


}
