package app.connection;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class NetworkConnection {

	// POSTs the JSON to the url and returns the response body, or null when the server can't
	// be reached or answers with an error status
	public static String getMessageFromServerForJson(String url, JSONObject json) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/json");
			OutputStream output = connection.getOutputStream();
			output.write(json.toString().getBytes("UTF-8"));
			output.close();
			if (connection.getResponseCode() >= 400)
				return null;
			InputStream input = connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] data = new byte[1024];
			int count;
			while ((count = input.read(data)) != -1)
				body.write(data, 0, count);
			input.close();
			return body.toString("UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (connection != null)
				connection.disconnect();
		}
	}
}
