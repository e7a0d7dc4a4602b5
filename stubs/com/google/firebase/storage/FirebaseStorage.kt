// Stand-in for Firebase Storage (not served here): files go to a folder under the app's files
// directory, and an HTTP server on this machine serves them; a file's download URL is its address
// there, as Firebase's is an https address.
package com.google.firebase.storage

import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.FileNotFoundException
import java.io.InputStream
import java.net.InetSocketAddress

class FirebaseStorage private constructor() {
    val reference: StorageReference get() = StorageReference("")

    companion object {
        private val instance = FirebaseStorage()

        @JvmStatic
        fun getInstance() = instance

        internal val root: File get() = File(FirebaseApp.getInstance().applicationContext.filesDir, "firebase-storage")

        /** Serves GET /<path> from the current storage folder. */
        internal val server: HttpServer by lazy {
            HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
                createContext("/") { exchange ->
                    val file = File(root, exchange.requestURI.path.removePrefix("/"))
                    if (!file.isFile) {
                        exchange.sendResponseHeaders(404, -1)
                    } else {
                        exchange.sendResponseHeaders(200, file.length())
                        exchange.responseBody.use { out -> file.inputStream().use { it.copyTo(out) } }
                    }
                    exchange.close()
                }
                start()
            }
        }
    }
}

class StorageReference internal constructor(val path: String) {
    private val file: File get() = File(FirebaseStorage.root, path)

    fun child(name: String) = StorageReference(if (path.isEmpty()) name else "$path/$name")

    fun putStream(stream: InputStream): Task<StorageReference> {
        file.parentFile?.mkdirs()
        stream.use { input -> file.outputStream().use { input.copyTo(it) } }
        return Tasks.forResult(this)
    }

    val downloadUrl: Task<Uri>
        get() = if (file.exists()) Tasks.forResult(Uri.parse("http://127.0.0.1:${FirebaseStorage.server.address.port}/$path"))
        else Tasks.forException(FileNotFoundException(path))
}
