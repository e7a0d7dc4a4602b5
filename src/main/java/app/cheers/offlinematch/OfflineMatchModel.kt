/*
 * Holds one offline-match chatroom's state. Only the id is fixed; timing, friend, message,
 * interest and status fields can change, and most have null or zero defaults.
 */
package app.cheers.offlinematch

/**
 * Equality covers every constructor field, mutable ones included. lastMessageTime defaults to
 * Long.MIN_VALUE, which compares lower than any real timestamp.
 */
data class OfflineMatchModel(
    val chatroomId: String,
    var chatroomEndTime: Long,
    var chatroomStartTime: Long,
    var needDiamondAmount: Long? = null,
    var specialRecommendation: Boolean? = null,
    var distanceText: String? = null,
    var friendNickname: String? = null,
    var friendAge: Int? = null,
    var friendGender: String? = null,
    var friendIsSend: Boolean = false,
    var lastMessage: String = "",
    var lastMessageTime: Long = Long.MIN_VALUE,
    var isMute: Boolean = false,
    var isBold: Boolean = false,
    var interests: ArrayList<String> = arrayListOf(),
    var yourAddFriendStatus: Int = 0,
    var myAddFriendStatus: Int = 0,
    var commonInterestsCount: Int = 0,
    var myInterests: String = "",
    var refundDiamondAmount: Long = 0,
)
