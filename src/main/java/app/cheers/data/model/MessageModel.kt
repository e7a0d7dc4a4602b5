/*
 * Holds one chat message; every field is nullable except needBlur, which defaults to true.
 */
package app.cheers.data.model

import android.net.Uri

data class MessageModel(
    val message_id: String? = null,
    var from: String? = null,
    var message: String? = null,
    var createdAt: Long? = null,
    var type: Int? = null, //Type here is msg type

    var imageUri: Uri? = null,
    var needBlur: Boolean = true
)
