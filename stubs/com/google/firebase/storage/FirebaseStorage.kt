// Stand-in for Firebase Storage (not served here): files go to a folder under the app's files
// directory, and a file's download URL is its file Uri.
package com.google.firebase.storage

import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import java.io.File
import java.io.FileNotFoundException
import java.io.InputStream

class FirebaseStorage private constructor() {
    val reference: StorageReference get() = StorageReference("")

    companion object {
        private val instance = FirebaseStorage()

        @JvmStatic
        fun getInstance() = instance
    }
}

class StorageReference internal constructor(val path: String) {
    private val file: File get() = File(File(FirebaseApp.getInstance().applicationContext.filesDir, "firebase-storage"), path)

    fun child(name: String) = StorageReference(if (path.isEmpty()) name else "$path/$name")

    fun putStream(stream: InputStream): Task<StorageReference> {
        file.parentFile?.mkdirs()
        stream.use { input -> file.outputStream().use { input.copyTo(it) } }
        return Tasks.forResult(this)
    }

    val downloadUrl: Task<Uri>
        get() = if (file.exists()) Tasks.forResult(Uri.fromFile(file)) else Tasks.forException(FileNotFoundException(path))
}
