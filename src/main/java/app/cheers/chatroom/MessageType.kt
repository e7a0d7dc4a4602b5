package app.cheers.chatroom

/**
 * The chat list's row kinds: the user's own messages, the friend's, and the typing indicator.
 */
enum class MessageType { TYPE_OUTER, TYPE_INNER, TYPE_TYPING }
