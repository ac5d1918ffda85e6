// Stand-in for the Facebook SDK's Response (the Facebook SDK is not served).
package com.facebook;

public class Response {
	private final String error;

	Response(String error) {
		this.error = error;
	}

	// The error message, or null when the request succeeded
	public String getError() {
		return error;
	}
}
