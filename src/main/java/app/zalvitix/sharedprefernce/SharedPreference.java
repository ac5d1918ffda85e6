package app.zalvitix.sharedprefernce;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreference {
	private SharedPreferences sharedPreference;
	/**
	 * One editor is reused for every setter. Each setter calls commit(), which writes to disk
	 * synchronously before it returns.
	 */
	private SharedPreferences.Editor editor;
	private String SharedPreferenceName = "Zalvitix";

	public SharedPreference(Context mContext) {
		sharedPreference = mContext.getSharedPreferences(SharedPreferenceName,
				Context.MODE_PRIVATE);
		editor = sharedPreference.edit();
	}

	// Save data for first time
	public void setFirstTime(boolean val) {
		editor.putBoolean("firstTime", val);
		editor.commit();
	}

	// return previous saved data for first time or not
	public boolean getFirstTime() {
		// Returns false when the key has never been written.
		return sharedPreference.getBoolean("firstTime", false);
	}

	// save the total episode...
	public void setTotalEpisode(int episodeno) {
		editor.putInt("totalEpisode", episodeno);
		editor.commit();
	}

	// return Total Episode
	public int getTotalEpisode() {
		return sharedPreference.getInt("totalEpisode", 0);
	}

	// Set the UDID;
	public void setUDID(String udid) {
		editor.putString("udid", udid);
		editor.commit();
	}

	// return the UDID
	public String getUDID() {
		// Returns the string "0", not null, when no UDID has been saved yet.
		return sharedPreference.getString("udid", "0");
	}

	// first episode status...
	public void setFirstEpisodeUninstall(boolean value) {
		editor.putBoolean("firstEpisode", value);
		editor.commit();
	}

	// return the first Episode status....
	public boolean getFirstEpisodeUninstall() {
		// Returns false until setFirstEpisodeUninstall has been called.
		return sharedPreference.getBoolean("firstEpisode", false);
	}

	// set last update time...
	public void setLastUpdateTime(long time) {
		editor.putLong("lastUpdateTime", time);
		editor.commit();
	}

	// get last update Time
	public long getLastUpdateTime() {
		// Returns 0 when no update time has been saved.
		return sharedPreference.getLong("lastUpdateTime", 0);
	}

	// for counting the Entry in app ...
	public void setCountEntryInApp(int count) {
		editor.putInt("countEntryInApp", count);
		editor.commit();
	}

	// return the count of entries in app
	public long getCountEntryInApp() {
		return sharedPreference.getInt("countEntryInApp", 0);
	}
}
