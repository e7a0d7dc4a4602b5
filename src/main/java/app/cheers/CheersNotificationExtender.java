/*
 * Decides, as each OneSignal push arrives, whether it is displayed. A payload whose additional
 * data has a "cid" equal to the open chatroom's id is completed with null, so nothing is shown.
 * Every other case completes with the original notification, including missing additional data or
 * a payload without "cid".
 */
package app.cheers;

import android.content.Context;
import android.util.Log;

import app.cheers.chatroom.ChatroomActivity;

import com.onesignal.OSNotification;
import com.onesignal.OSNotificationReceivedEvent;
import com.onesignal.OneSignal;

import org.json.JSONException;

public class CheersNotificationExtender implements OneSignal.OSRemoteNotificationReceivedHandler {

    @Override
    public void remoteNotificationReceived(Context context, OSNotificationReceivedEvent notification) {
        Log.d("push", "remoteNotificationReceived");
        OSNotification data = notification.getNotification();
        if (data.getAdditionalData() != null) {
            try {
                String cid = data.getAdditionalData().getString("cid");
                // Suppress the notification while the matching chatroom is open
                if (ChatroomActivity.getActiveChatId().equals(cid)) {
                    notification.complete(null);
                } else {
                    notification.complete(data);
                }
            } catch (JSONException e) {
                // org.json's getString throws when "cid" is absent, so such pushes land here and
                // are shown normally.
                notification.complete(data);
            }
        } else {
            notification.complete(data);
        }

    }

}
