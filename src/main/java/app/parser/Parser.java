/*
 * Turns the server's JSON response strings into episode beans or a purchase flag. Each parser
 * succeeds only when "error_code" is "0", except that the purchase check also accepts one specific
 * "already downloaded" reply. The list parsers return null on any other code or on a
 * JSONException, so callers must tell null apart from an empty list.
 */
package app.parser;

import android.content.Context;

import app.zalvitix.bean.EpisodeInformationBean;
import app.zalvitix.bean.EpisodeListInformationBean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Parser {
	/**
	 * Prefix prepended to every image_path, so "img/a.jpg" becomes this URL followed by
	 * "img/a.jpg".
	 */
	private String url="https://episodes-server.example/";
	

	  public Parser() {
		 
	  }
	   
	  public Parser(Context context) {
	  }
	  
	  public List<EpisodeListInformationBean> parseEpisodeListData(String response) {

	        try {
	            JSONObject json_obj = new JSONObject(response);
	            // A missing error_code or result key throws a JSONException, which leads to the
	            // null return below, just as a non-"0" code does; a "0" with an empty result array
	            // gives an empty list.
	            if (json_obj.getString("error_code").equals("0")) {
	                List<EpisodeListInformationBean> list = new ArrayList<EpisodeListInformationBean>();
	                JSONArray json_array = json_obj.getJSONArray("result");
	                int length_of_jsonarray = json_array.length();
	                JSONObject jsonObject;
	                EpisodeListInformationBean episode;
	                // With three entries, the list holds two beans, built from indexes 1 and 2.
	                for (int i = 0; i < length_of_jsonarray; i++) {
	                	// the first entry of the result is skipped
	                	if(i!=0){
	                	 episode = new EpisodeListInformationBean();
	                		jsonObject = json_array.getJSONObject(i);
	                		// A status or downloaded value that cannot be read as an int throws,
	                		// and the whole parse returns null, dropping entries already built.
	                		episode.setIsAvailable(jsonObject.getInt("status"));
	                		episode.setPurchased(jsonObject.getInt("downloaded"));
	                		episode.setEpisodeId(jsonObject.getString("episode_number"));
	                		// The title is the episode number with "B" in front, so "12" becomes
	                		// "B12", while the ID keeps the plain number.
	                		episode.setEpisodeTitle("B"+jsonObject.getString("episode_number"));
	                		list.add(episode);
	                	}
	                }
	                return list;
	            }
	        } catch (JSONException e) {
	            e.printStackTrace();
	        }
	        return null;
	    }

	public List<EpisodeInformationBean> parseEpisodeImagesListData(String response) {
			
			 try {
		            JSONObject json_obj = new JSONObject(response);
		            if (json_obj.getString("error_code").equals("0")) {
		                List<EpisodeInformationBean> list = new ArrayList<EpisodeInformationBean>();
		                JSONArray json_array = json_obj.getJSONArray("result");
		                int length_of_jsonarray = json_array.length();
		                JSONObject jsonObject;
		                EpisodeInformationBean image;
		                // Unlike the episode list, every entry is kept here, including index 0.
		                for (int i = 0; i < length_of_jsonarray; i++) {
		                	 image = new EpisodeInformationBean();
		                		jsonObject = json_array.getJSONObject(i);
		                		image.setEpisodeId(jsonObject.getString("episode_id"));
		                		image.setImageId(jsonObject.getString("image_id"));
		                		image.setImageurl(url+jsonObject.getString("image_path"));
		                		list.add(image);
		                	
		                }
		                return list;
		            }
		        } catch (JSONException e) {
		            e.printStackTrace();
		        }
			return null;
	}

	

	public boolean parseEpisodePurchase(String response) {
			 try {
		            JSONObject json_obj = new JSONObject(response);
		            // Counts as success when error_code is "0", or when it is "1" with exactly
		            // this response_string (case-sensitive); any other reply, or unparsable JSON,
		            // gives false.
		            if (json_obj.getString("error_code").equals("0") || (json_obj.getString("error_code").equals("1") && json_obj.getString("response_string").equals("You Have Already Downloaded.") )) {
		                return true;
		            }
		        } catch (JSONException e) {
		            e.printStackTrace();
		        }
			 return false;
			}
}
