/*
 * Builds JSON request bodies for the episode web services and posts each one through
 * NetworkConnection.getMessageFromServerForJson to a script under one base URL. Every method
 * returns the server's raw response string, for Parser to interpret. The fields and constructors
 * hold no state that the calls depend on, so the methods can be called in any order.
 */
package app.connection;

import android.content.Context;

import org.json.JSONObject;

public class NetworkCall {
	/**
	 * Each request appends a script name to this base URL, so it must keep its trailing slash.
	 */
	private String Base_URL = "https://episodes-server.example/web-services/";
	
	public NetworkCall() {
		 
	  }
	
	public NetworkCall(Context context) {
	}
	
	public String getEpisodeList(String appId, String udid, String deviceToken, String isFirst) {
		JSONObject json = new JSONObject();
		// A failed put is only printed, and the request is still sent with whichever keys were
		// added before the failure.
		try {
			json.put("appId", appId);
			json.put("udid", udid);
			json.put("device_token", deviceToken);
			// The device type is always sent as "android" rather than taken from the caller.
			json.put("device_type", "android");
			json.put("is_first",isFirst);
		} catch (Exception e) {
			e.printStackTrace();
		}
		String jsonResponse = NetworkConnection.getMessageFromServerForJson(
				Base_URL + "list-episodes.php",
				json);
		return jsonResponse; 
	}
	
	
	public String setEpisodeUninstall(String appId, String udid, String episodeId, String userDelete) {
		JSONObject json = new JSONObject();
		try {
			json.put("appId", appId);
			json.put("udid", udid);
			json.put("episodeId", episodeId);
			json.put("user_delete", userDelete);
		} catch (Exception e) {
			e.printStackTrace();
		}
		String jsonResponse = NetworkConnection.getMessageFromServerForJson(
				Base_URL + "locally_deleted_episodes.php",
				json);
		return jsonResponse;
	}

	

	public String getEpisodeImagesList(String episodeId) {
		JSONObject json = new JSONObject();
		try {
			// Unlike the other requests, appId is a fixed value here and not a parameter.
			json.put("appId", "555");
			json.put("episodeId", episodeId);
		} catch (Exception e) {
			e.printStackTrace();
		}
		String jsonResponse = NetworkConnection.getMessageFromServerForJson(
				Base_URL + "list-episodes-images.php", json);
		return jsonResponse;
	}
	

	public String setPurchaseEpisode(String appId, String udid, String episodeId) {
		JSONObject json = new JSONObject();
		try {
			// The episodeId argument is sent under the key "episode_num", not "episodeId" as in
			// the other requests.
			json.put("episode_num", episodeId);
			json.put("udid", udid);
			json.put("appId", appId);
		} catch (Exception e) {
			e.printStackTrace();
		}
		String jsonResponse = NetworkConnection.getMessageFromServerForJson(
				Base_URL + "download-episode.php", json);
		return jsonResponse;
	}
	
	
	public String getEpisodeInformation(String episodeId,String appId) {
		JSONObject json = new JSONObject();
		try {
			json.put("episodeId", episodeId);
			json.put("appId", appId);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Posts to the same script as getEpisodeImagesList, but with a caller-supplied appId.
		String jsonResponse = NetworkConnection.getMessageFromServerForJson(
				Base_URL + "list-episodes-images.php",
				json);
		return jsonResponse;
	}
}
