// Stand-in for the Facebook Android SDK's FacebookError: an error the service reports.
package com.facebook.android;

public class FacebookError extends Exception {

	public FacebookError(String message) {
		super(message);
	}
}
