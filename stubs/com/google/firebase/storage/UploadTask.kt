// Stand-in for Firebase Storage's UploadTask and OnProgressListener (firebase-storage, not served).
// The upload runs on the main thread after putBytes/putFile returns, writes the object's file, then
// calls the progress listeners once with the whole size and completes: success and failure
// listeners hand on to play-services-tasks, which calls them on the main thread.
package com.google.firebase.storage

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.FirebaseException

fun interface OnProgressListener<T> {
    fun onProgress(snapshot: T)
}

class UploadTask internal constructor(reference: StorageReference, read: () -> ByteArray) {
    private val result = TaskCompletionSource<TaskSnapshot>()
    private val progressListeners = ArrayList<OnProgressListener<TaskSnapshot>>()
    private var done: TaskSnapshot? = null

    init {
        Handler(Looper.getMainLooper()).post {
            try {
                val bytes = read()
                reference.file.parentFile!!.mkdirs()
                reference.file.writeBytes(bytes)
                val snapshot = TaskSnapshot(bytes.size.toLong(), StorageMetadata(reference))
                done = snapshot
                progressListeners.forEach { it.onProgress(snapshot) }
                result.setResult(snapshot)
            } catch (e: Exception) {
                result.setException(FirebaseException("Upload failed: $e", e))
            }
        }
    }

    fun addOnSuccessListener(listener: OnSuccessListener<TaskSnapshot>): UploadTask = apply { result.task.addOnSuccessListener(listener) }

    fun addOnFailureListener(listener: OnFailureListener): UploadTask = apply { result.task.addOnFailureListener(listener) }

    fun addOnProgressListener(listener: OnProgressListener<TaskSnapshot>): UploadTask = apply {
        val snapshot = done
        if (snapshot == null) progressListeners.add(listener)
        else Handler(Looper.getMainLooper()).post { listener.onProgress(snapshot) }
    }

    class TaskSnapshot internal constructor(val bytesTransferred: Long, metadata: StorageMetadata) {
        val totalByteCount: Long get() = bytesTransferred

        @get:JvmName("storageMetadata")
        val metadata: StorageMetadata? = metadata

        fun getMetadata(): StorageMetadata? = metadata
    }
}
