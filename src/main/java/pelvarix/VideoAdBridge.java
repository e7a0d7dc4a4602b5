/*
 * Declares what ad code may ask of its host for video ads: SDK parameters, event listeners keyed
 * by name and int code, playback milestones reported per video id and length, caching and native
 * playback of video files, player control by id with a JSON array, banner, click and impression
 * URLs, and notices of visibility and click outcome.
 */
package pelvarix;

import org.json.JSONArray;
import org.json.JSONObject;

public interface VideoAdBridge {
	public JSONObject getSdkParam();

	public void dismissScreen(Object banner);

	public void addEventListener(String eventName, int event, AdContext ad);

	public void removeEventListener(String eventName, int event, AdContext ad);
	
	public void onVideoTrackStart(String videoId, int videoLength);
	
	public void onVideoTrackFirstQuartile(String videoId, int videoLength);

	public void onVideoTrackMidpoint(String videoId, int videoLength);

	public void onVideoTrackThirdQuartile(String videoId, int videoLength);

	public void onVideoTrackComplete(String videoId, int videoLength);

	public void onVideoTrackReplay(String videoId, int videoLength);

	/**
	 * Progress time arrives as a String, while the length stays an int as in the milestone
	 * callbacks above.
	 */
	public void onVideoTrackProgressTime(String videoId, String videoProgressTime, int videoLength);
	
	public void leaveApplicationFromVponActivity();
	
	public void cacheVideoByUrl(AdContext adContext ,String videoUrl,String videoFileType);
	
	public void playVideoOnNativePlayer(AdContext adContext ,VideoAdInfo videoAdInfo ,String videoFilePath);
	
	public void  controlNativeVideoPlayer(String playerId,JSONArray jsonArray,AdContext adContext);
	
	public String getClickUrlAndRemoveClickUrl();
	
	/**
	 * The unit of the long time is not fixed by this interface.
	 */
	public void setRefreshTime(long time);
	public void setUseCustomClose(boolean bool);
	public void setBannerUrl(String url);
	public void setClickUrl(String url);
	public void setImpressionUrl(String url);
	public void notifyToInVisible();
	public void notifyToVisible();
	public void notifyClickOk();
	public void notifyClickFailed();
	

}
