/*
 * Holds one chat room's state keyed by cid; time fields default to Long.MIN_VALUE and text fields
 * to empty strings.
 */
package app.cheers.data.model

data class ChatroomModel(
    val cid: String,
    var friendGender: String = "male",
    var lastMessage: String = "",
    var lastMessageTime: Long = Long.MIN_VALUE,
    var isMute: Boolean? = false,
    var displayName: String = "",
    var isChristmas: Boolean = false,
    var isBold: Boolean = false,
    var deletedAt: Long = Long.MIN_VALUE
)
