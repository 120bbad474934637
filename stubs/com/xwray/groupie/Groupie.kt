// Stand-in for Groupie (com.xwray:groupie, which no registry serves): a RecyclerView adapter over
// items, each item giving its row layout and binding its row; a tap on a row goes to the
// OnItemClickListener with the item and the row's view.
package com.xwray.groupie

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import java.util.concurrent.atomic.AtomicLong

open class GroupieViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

abstract class Item<VH : GroupieViewHolder> {
    val id: Long = ids.incrementAndGet()

    abstract fun bind(viewHolder: VH, position: Int)

    abstract fun getLayout(): Int

    private companion object {
        val ids = AtomicLong()
    }
}

fun interface OnItemClickListener {
    fun onItemClick(item: Item<*>, view: View)
}

class GroupAdapter<VH : GroupieViewHolder> : RecyclerView.Adapter<VH>() {
    private val items = ArrayList<Item<*>>()
    private var onItemClickListener: OnItemClickListener? = null

    fun add(item: Item<*>) {
        items.add(item)
        notifyItemInserted(items.size - 1)
    }

    fun addAll(newItems: Collection<Item<*>>) {
        items.addAll(newItems)
        notifyItemRangeInserted(items.size - newItems.size, newItems.size)
    }

    fun clear() {
        val count = items.size
        items.clear()
        notifyItemRangeRemoved(0, count)
    }

    fun setOnItemClickListener(listener: OnItemClickListener?) {
        onItemClickListener = listener
    }

    override fun getItemCount() = items.size

    /** Rows are told apart by their layout. */
    override fun getItemViewType(position: Int) = items[position].getLayout()

    @Suppress("UNCHECKED_CAST")
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
        GroupieViewHolder(LayoutInflater.from(parent.context).inflate(viewType, parent, false)) as VH

    @Suppress("UNCHECKED_CAST")
    override fun onBindViewHolder(holder: VH, position: Int) {
        val item = items[position] as Item<VH>
        item.bind(holder, position)
        holder.itemView.setOnClickListener { view -> onItemClickListener?.onItemClick(item, view) }
    }
}
