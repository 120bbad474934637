// Stand-in for the storage of Firebase Realtime Database (firebase-database, not served): the
// process's one tree, kept in memory. Nodes are String, Long, Double, Boolean or a non-empty map of
// child nodes; a write builds new maps along its path, so a snapshot keeps the tree it was taken from.
// Listeners and Task callbacks reach the app on the main thread after the call returns, as with Firebase.
package com.google.firebase.database

import android.os.Handler
import android.os.Looper
import java.lang.reflect.Modifier

internal object Tree {
    private var root: Any? = null
    private val childWatches = ArrayList<ChildWatch>()

    fun get(path: List<String>): Any? = path.fold(root) { node, key -> (node as? Map<*, *>)?.get(key) }

    /** Sets each path to its value (null removes), then tells the child listeners what changed. */
    fun write(updates: Map<List<String>, Any?>) {
        for ((path, value) in updates) root = setIn(root, path, toNode(value))
        childWatches.forEach { it.update() }
    }

    fun watch(query: Query, listener: ChildEventListener) {
        childWatches.add(ChildWatch(query, listener).apply { update() })
    }

    fun unwatch(listener: ChildEventListener) {
        childWatches.removeAll { it.listener === listener }
    }

    fun post(block: () -> Unit) {
        Handler(Looper.getMainLooper()).post(block)
    }

    private fun setIn(node: Any?, path: List<String>, value: Any?): Any? {
        if (path.isEmpty()) return value
        val map = HashMap((node as? Map<String, Any>) ?: emptyMap())
        val child = setIn(map[path[0]], path.drop(1), value)
        if (child == null) map.remove(path[0]) else map[path[0]] = child
        return map.ifEmpty { null }
    }

    /** Turns a value the app writes into a node: whole numbers become Long, app objects maps of their fields. */
    private fun toNode(value: Any?): Any? = when (value) {
        null, is String, is Boolean -> value
        is Double, is Float -> (value as Number).toDouble().let { if (it % 1.0 == 0.0) it.toLong() else it }
        is Number -> value.toLong()
        is Map<*, *> -> value.entries
            .mapNotNull { (key, child) -> toNode(child)?.let { key.toString() to it } }
            .toMap(HashMap()).ifEmpty { null }
        else -> toNode(fieldsOf(value))
    }

    private fun fieldsOf(obj: Any): Map<String, Any?> =
        generateSequence<Class<*>>(obj.javaClass) { it.superclass }
            .flatMap { it.declaredFields.asSequence() }
            .filter { !Modifier.isStatic(it.modifiers) && !Modifier.isTransient(it.modifiers) && !it.isSynthetic }
            .associate { field -> field.isAccessible = true; field.name to field.get(obj) }

    /** One addChildEventListener: remembers the children it last told of and reports the differences. */
    private class ChildWatch(val query: Query, val listener: ChildEventListener) {
        var last: Map<String, Any> = emptyMap()

        fun update() {
            val now = query.children()
            val before = last
            last = now.toMap()
            before.filterKeys { it !in last }.forEach { (key, node) ->
                post { listener.onChildRemoved(DataSnapshot(key, node)) }
            }
            var previous: String? = null
            for ((key, node) in now) {
                val after = previous
                when {
                    key !in before -> post { listener.onChildAdded(DataSnapshot(key, node), after) }
                    before[key] != node -> post { listener.onChildChanged(DataSnapshot(key, node), after) }
                }
                previous = key
            }
        }
    }
}

/** Firebase's order of keys: those that are 32-bit integers first, by number, then the rest as text. */
internal fun compareKeys(a: String, b: String): Int {
    val x = a.toIntOrNull()
    val y = b.toIntOrNull()
    return when {
        x != null && y != null -> x.compareTo(y)
        x != null -> -1
        y != null -> 1
        else -> a.compareTo(b)
    }
}

/** Firebase's order of child values: null, false, true, numbers, strings, then objects. */
internal fun compareNodes(a: Any?, b: Any?): Int {
    fun rank(node: Any?) = when (node) { null -> 0; false -> 1; true -> 2; is Number -> 3; is String -> 4; else -> 5 }
    val byRank = rank(a).compareTo(rank(b))
    return when {
        byRank != 0 -> byRank
        a is Number -> a.toDouble().compareTo((b as Number).toDouble())
        a is String -> a.compareTo(b as String)
        else -> 0
    }
}

internal fun childNode(node: Any?, path: String): Any? =
    segments(path).fold(node) { parent, key -> (parent as? Map<*, *>)?.get(key) }

internal fun segments(path: String): List<String> = path.split('/').filter { it.isNotEmpty() }

/** Children ordered by key (orderBy null) or by the value of their child orderBy, ties by key. */
internal fun ordered(node: Any?, orderBy: String?): List<Pair<String, Any>> {
    val children = (node as? Map<*, *>)?.map { (key, child) -> key as String to child!! } ?: emptyList()
    val byKey = Comparator<Pair<String, Any>> { a, b -> compareKeys(a.first, b.first) }
    return if (orderBy == null) children.sortedWith(byKey)
    else children.sortedWith(Comparator<Pair<String, Any>> { a, b ->
        compareNodes(childNode(a.second, orderBy), childNode(b.second, orderBy))
    }.then(byKey))
}
