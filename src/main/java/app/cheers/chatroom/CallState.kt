package app.cheers.chatroom

/**
 * A friend call's state as stored under the chatroom's call/callStatus.
 */
enum class CallState { NONE, WAITING, CONNECTING }
