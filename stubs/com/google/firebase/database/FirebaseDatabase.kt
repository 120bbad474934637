// Stand-in for Firebase Realtime Database's FirebaseDatabase (com.google.firebase:firebase-database,
// which no registry serves): the entry point to the one in-memory tree of this process (Tree.kt).
package com.google.firebase.database

class FirebaseDatabase private constructor() {
    @get:JvmName("rootReference")
    val reference: DatabaseReference get() = DatabaseReference(emptyList())

    fun getReference(): DatabaseReference = reference

    fun getReference(path: String): DatabaseReference = reference.child(path)

    /** The tree lives in memory for the life of the process either way. */
    fun setPersistenceEnabled(enabled: Boolean) {}

    companion object {
        private val instance = FirebaseDatabase()

        @JvmStatic
        fun getInstance(): FirebaseDatabase = instance
    }
}
