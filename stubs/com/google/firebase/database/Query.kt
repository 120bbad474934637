// Stand-in for Firebase Realtime Database's Query and DatabaseReference (firebase-database, not
// served): paths, push keys, writes and reads over the in-memory tree of Tree.kt.
package com.google.firebase.database

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.concurrent.atomic.AtomicLong
import kotlin.random.Random

open class Query internal constructor(
    internal val path: List<String>,
    private val orderBy: String? = null,
    private val equal: Any? = NoFilter
) {
    private object NoFilter

    fun orderByChild(path: String): Query = Query(this.path, path)

    fun orderByKey(): Query = Query(path)

    /** Keeps the children whose ordering value (key, or the child orderByChild names) is this string. */
    fun equalTo(value: String?): Query = Query(path, orderBy, value)

    fun addListenerForSingleValueEvent(listener: ValueEventListener) {
        Tree.post { listener.onDataChange(snapshot()) }
    }

    /** Tells of each child there is now, then of each one added, changed or removed. */
    fun addChildEventListener(listener: ChildEventListener): ChildEventListener {
        Tree.watch(this, listener)
        return listener
    }

    /** Tells the listener of nothing more. */
    fun removeEventListener(listener: ChildEventListener) {
        Tree.unwatch(listener)
    }

    internal fun children(): List<Pair<String, Any>> = ordered(Tree.get(path), orderBy)
        .filter { (key, node) -> equal === NoFilter || equal == (if (orderBy == null) key else childNode(node, orderBy)) }

    private fun snapshot(): DataSnapshot {
        val node = if (equal === NoFilter) Tree.get(path) else children().toMap().ifEmpty { null }
        return DataSnapshot(path.lastOrNull(), node, orderBy)
    }
}

class DatabaseReference internal constructor(path: List<String>) : Query(path) {
    /** The last part of the path; null for the root. */
    val key: String? get() = path.lastOrNull()

    fun child(path: String): DatabaseReference = DatabaseReference(this.path + segments(path))

    /** A child under a new key, unique and later in order than every key pushed before it. */
    fun push(): DatabaseReference = child(pushKey())

    fun setValue(value: Any?): Task<Void> = write(mapOf(path to value))

    /** Sets each child path given (keys may hold "/"), leaving the other children as they are. */
    fun updateChildren(update: Map<String, Any?>): Task<Void> =
        write(update.entries.associate { (childPath, value) -> path + segments(childPath) to value })

    fun removeValue(): Task<Void> = setValue(null)

    /** The whole tree is always in memory. */
    fun keepSynced(keepSynced: Boolean) {}

    private fun write(updates: Map<List<String>, Any?>): Task<Void> {
        Tree.write(updates)
        return Tasks.forResult(null)
    }

    private companion object {
        const val CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz"
        var lastTime = 0L
        val counter = AtomicLong(Random.nextLong(1L shl 60))

        /** 8 characters of time, then 12 of a counter, in characters that sort as their values do. */
        @Synchronized
        fun pushKey(): String {
            lastTime = maxOf(lastTime, System.currentTimeMillis())
            return encode(lastTime, 8) + encode(counter.getAndIncrement(), 12)
        }

        fun encode(value: Long, length: Int): String = (length - 1 downTo 0).joinToString("") {
            CHARS[if (6 * it >= 64) 0 else ((value ushr (6 * it)) and 63).toInt()].toString()
        }
    }
}
