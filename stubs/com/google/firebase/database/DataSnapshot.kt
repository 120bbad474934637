// Stand-in for Firebase Realtime Database's DataSnapshot (firebase-database, not served): a read of
// one node of the in-memory tree, with its value as Firebase gives it (maps as HashMap, whole
// numbers as Long, others as Double) or mapped into an app class by its fields' names.
package com.google.firebase.database

class DataSnapshot internal constructor(
    val key: String?,
    private val node: Any?,
    private val orderBy: String? = null
) {
    @get:JvmName("value")
    val value: Any? get() = publicValue(node)

    fun getValue(): Any? = value

    /** The node as an instance of type: a String, Long, Boolean, Map... or an app class with a no-argument constructor. */
    fun <T> getValue(type: Class<T>): T? = convert(node, type)

    fun child(path: String): DataSnapshot = DataSnapshot(segments(path).lastOrNull(), childNode(node, path))

    /** In the query's order: by key, or by the child that orderByChild named. */
    @get:JvmName("childrenIterable")
    val children: Iterable<DataSnapshot> get() = ordered(node, orderBy).map { (key, child) -> DataSnapshot(key, child) }

    fun getChildren(): Iterable<DataSnapshot> = children

    val childrenCount: Long get() = ((node as? Map<*, *>)?.size ?: 0).toLong()

    fun exists(): Boolean = node != null

    override fun toString() = "DataSnapshot { key = $key, value = $value }"

    private fun publicValue(node: Any?): Any? =
        if (node is Map<*, *>) node.mapValuesTo(HashMap()) { publicValue(it.value) } else node

    @Suppress("UNCHECKED_CAST")
    private fun <T> convert(node: Any?, type: Class<T>): T? {
        val boxed = (type as Class<Any>).kotlin.javaObjectType
        return when {
            node == null -> null
            node is Map<*, *> && boxed.isAssignableFrom(HashMap::class.java) -> publicValue(node)
            node is Map<*, *> -> toObject(node, type)
            boxed.isInstance(node) -> node
            node is Number && boxed == Int::class.javaObjectType -> node.toInt()
            node is Number && boxed == Long::class.javaObjectType -> node.toLong()
            node is Number && boxed == Double::class.javaObjectType -> node.toDouble()
            node is Number && boxed == Float::class.javaObjectType -> node.toFloat()
            else -> throw DatabaseException("Failed to convert value of type ${node.javaClass.name} to ${type.name}")
        } as T?
    }

    private fun <T> toObject(node: Map<*, *>, type: Class<T>): T {
        val constructor = try {
            type.getDeclaredConstructor()
        } catch (e: NoSuchMethodException) {
            throw DatabaseException("Class ${type.name} does not define a no-argument constructor.")
        }
        val obj = constructor.apply { isAccessible = true }.newInstance()
        for ((key, child) in node) {
            val field = generateSequence<Class<*>>(type) { it.superclass }
                .mapNotNull { c -> c.declaredFields.firstOrNull { it.name == key } }.firstOrNull() ?: continue
            field.isAccessible = true
            convert(child, field.type)?.let { field.set(obj, it) }
        }
        return obj
    }
}
