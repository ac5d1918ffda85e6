package app.zalvitix.constant;

public class Constant {
	// Push Notification key
	public static final String pushKey = "YOUR_PUSH_KEY";
	// consumer key and Secret
	public static final String  CONSUMER_KEY = "YOUR_CONSUMER_KEY";
	public static final String  CONSUMER_SECRET = "YOUR_CONSUMER_SECRET";
	// Facebook appid
	public static final String  FACEBOOK_APPID = "YOUR_FACEBOOK_APP_ID";
	// Device ID
	public static String DEVICE_ID;
	public static boolean fbLogin = false;
}
