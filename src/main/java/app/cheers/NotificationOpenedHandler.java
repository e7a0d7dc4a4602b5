/*
 * Routes a tapped OneSignal push to a screen chosen by the "pushType" in its additional data,
 * after logging a "click push" analytics event. A "goChatroom" push opens ChatroomActivity for its
 * "cid" when a session profile exists. Without a profile it restarts through InitActivity carrying
 * the same extras. Three other push types go to MainActivity or InitActivity the same way. Any
 * other push, or one without additional data, falls through to launching MainActivity.
 */
package app.cheers;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import app.cheers.chatroom.ChatroomActivity;
import app.cheers.data.UserSession;
import app.cheers.init.InitActivity;
import app.cheers.main.MainActivity;

import com.onesignal.OSNotificationAction;
import com.onesignal.OSNotificationOpenedResult;
import com.onesignal.OneSignal;

import org.json.JSONObject;

class NotificationOpenedHandler implements OneSignal.OSNotificationOpenedHandler {

	@Override
	public void notificationOpened(OSNotificationOpenedResult result) {
		Log.d("push", "notificationOpened");
		OSNotificationAction.ActionType actionType = result.getAction().getType();
		JSONObject data = result.getNotification().getAdditionalData();
		Context context = MyApplication.Companion.getContext();
		AnalyticsLogger.logEvent(context, "click push", new JSONObject());

		if (data != null) {
			String pushType = data.optString("pushType", "");
			if (pushType.equals("goChatroom")) {
				// A null default means a push without "cid" starts nothing; the return below still
				// skips the MainActivity fallback.
				String cid = data.optString("cid", null);
				String from = data.optString("type", "");
				String displayNickname = data.optString("displayNickname", "");

				if (cid != null) {
					if (UserSession.getProfile() != null) {
						Intent intent = new Intent(context, ChatroomActivity.class);
						intent.putExtra("cid", cid);
						intent.putExtra("displayNickname", displayNickname);
						intent.putExtra("from", from);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(intent);
					} else {
						// Not logged in yet: go through the init flow and forward the push data
						Intent intent = new Intent(context, InitActivity.class);
						// CLEAR_TASK wipes the existing task so the init flow starts as the only
						// activity, with no transition animation.
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
						intent.putExtra("cid", cid);
						intent.putExtra("displayNickname", displayNickname);
						intent.putExtra("from", from);
						intent.putExtra("pushType", pushType);
						context.startActivity(intent);
					}
				}
				// Returning here means a goChatroom push never reaches the generic MainActivity
				// launch, even when no activity was started.
				return;
			} else if (pushType.equals("goQuestionMatch") || pushType.equals("goOfflineMatch") || pushType.equals("goAbout")) {
				if (UserSession.getProfile() != null) {
					Intent intent = new Intent(context, MainActivity.class);
					intent.putExtra("pushType", pushType);
					// Only the pushType is forwarded, since these three types carry no other
					// extras in this handler.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					context.startActivity(intent);
				} else {
					Intent intent = new Intent(context, InitActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
					intent.putExtra("pushType", pushType);
					context.startActivity(intent);
				}
				return;
			}
		}

		// The pressed button id is only logged; it does not change where the push leads.
		if (actionType == OSNotificationAction.ActionType.ActionTaken)
			Log.i("OneSignalExample", "Button pressed with id: " + result.getAction().getActionId());

		// Reached for unknown push types, for pushes without a "pushType" key (optString gives
		// ""), and when additional data is null.
		Intent intent = new Intent(context, MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		context.startActivity(intent);
	}
}
