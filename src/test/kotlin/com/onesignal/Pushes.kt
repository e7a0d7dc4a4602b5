package com.onesignal

import org.json.JSONObject

/** OneSignal's own notification objects, built the way the SDK builds them from a push's payload. */
object Pushes {
    fun notification(data: Map<String, String>): OSNotification =
        OSNotification(JSONObject().put("alert", "Hello").put("custom", JSONObject().put("i", "push-1").put("a", JSONObject(data)).toString()))

    fun opened(data: Map<String, String>) =
        OSNotificationOpenedResult(notification(data), OSNotificationAction(OSNotificationAction.ActionType.Opened, null))

    /** The SDK's received event; it keeps what the handler decided to show. */
    class Received(notification: OSNotification) : OSNotificationReceivedEvent(null, notification) {
        var completed = false
        var shown: OSNotification? = null

        override fun complete(notification: OSNotification?) {
            completed = true
            shown = notification
        }
    }
}
