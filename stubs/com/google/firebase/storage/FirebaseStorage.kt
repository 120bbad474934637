// Stand-in for Firebase Storage (com.google.firebase:firebase-storage, which no registry serves):
// objects are files under a folder of this process in java.io.tmpdir; a download URL is the
// file:// Uri of the object, which Picasso and Glide load.
package com.google.firebase.storage

import android.content.Context
import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseException
import java.io.File
import java.nio.file.Files

class FirebaseStorage private constructor() {
    @get:JvmName("rootReference")
    val reference: StorageReference get() = StorageReference(emptyList())

    fun getReference(): StorageReference = reference

    companion object {
        private val instance = FirebaseStorage()

        @JvmStatic
        fun getInstance(): FirebaseStorage = instance
    }
}

class StorageReference internal constructor(private val path: List<String>) {
    internal val file: File get() = File(root, path.joinToString("/"))

    fun child(path: String): StorageReference = StorageReference(this.path + path.split('/').filter { it.isNotEmpty() })

    fun putBytes(bytes: ByteArray): UploadTask = UploadTask(this) { bytes }

    /** Reads a file:// Uri itself and any other (content://) through the app's ContentResolver. */
    fun putFile(uri: Uri): UploadTask = UploadTask(this) {
        if (uri.scheme == "file") File(uri.path!!).readBytes()
        else application().contentResolver.openInputStream(uri)!!.use { it.readBytes() }
    }

    @get:JvmName("downloadUrlTask")
    val downloadUrl: Task<Uri>
        get() = if (file.isFile) Tasks.forResult(Uri.fromFile(file)) else Tasks.forException(notFound())

    fun getDownloadUrl(): Task<Uri> = downloadUrl

    fun delete(): Task<Void> = if (file.delete()) Tasks.forResult(null) else Tasks.forException(notFound())

    private fun notFound() = FirebaseException("Object does not exist at location.")

    private companion object {
        val root: File by lazy {
            Files.createTempDirectory("firebase-storage").toFile()
                .also { Runtime.getRuntime().addShutdownHook(Thread { it.deleteRecursively() }) }
        }

        fun application() = Class.forName("android.app.ActivityThread")
            .getMethod("currentApplication").invoke(null) as Context
    }
}

class StorageMetadata internal constructor(reference: StorageReference) {
    @get:JvmName("storageReference")
    val reference: StorageReference? = reference

    fun getReference(): StorageReference? = reference
}
