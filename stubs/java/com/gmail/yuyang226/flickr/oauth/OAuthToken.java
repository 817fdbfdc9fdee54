// Stand-in for the Flickr SDK's OAuthToken: an OAuth token and its secret.
package com.gmail.yuyang226.flickr.oauth;

public class OAuthToken {

	private String oauthToken;
	private String oauthTokenSecret;

	public OAuthToken() {
	}

	public OAuthToken(String oauthToken, String oauthTokenSecret) {
		this.oauthToken = oauthToken;
		this.oauthTokenSecret = oauthTokenSecret;
	}

	public String getOauthToken() {
		return oauthToken;
	}

	public void setOauthToken(String oauthToken) {
		this.oauthToken = oauthToken;
	}

	public String getOauthTokenSecret() {
		return oauthTokenSecret;
	}

	public void setOauthTokenSecret(String oauthTokenSecret) {
		this.oauthTokenSecret = oauthTokenSecret;
	}
}
