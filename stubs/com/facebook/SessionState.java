// Stand-in for the Facebook SDK's SessionState (the Facebook SDK is not served).
package com.facebook;

public enum SessionState {
	OPENING, OPENED, CLOSED_LOGIN_FAILED;

	public boolean isOpened() {
		return this == OPENED;
	}
}
