package app.cheers;

import android.content.Context;
import android.util.Log;

import app.cheers.chatroom.ChatroomActivity;

import com.onesignal.f1;
import com.onesignal.p1;
import com.onesignal.p2;

import org.json.JSONException;

public class CheersNotificationExtender implements p2.l0 {

    @Override
    public void remoteNotificationReceived(Context context, p1 notification) {
        Log.d("push", "remoteNotificationReceived");
        f1 data = notification.c();
        // A payload without data, or whose data lacks "cid" (getString throws JSONException), is
        // passed on as data; only an exact match with the current chat id passes null.
        if (data.d() != null) {
            try {
                String cid = data.d().getString("cid");
                // Suppress the notification while the matching chatroom is open
                if (ChatroomActivity.getCurrentChatId().equals(cid)) {
                    notification.b(null);
                } else {
                    notification.b(data);
                }
            } catch (JSONException e) {
                notification.b(data);
            }
        } else {
            notification.b(data);
        }

    }

}
