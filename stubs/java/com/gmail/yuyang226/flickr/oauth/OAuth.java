// Stand-in for the Flickr SDK's OAuth: a token and the user it belongs to.
package com.gmail.yuyang226.flickr.oauth;

import com.gmail.yuyang226.flickr.people.User;

public class OAuth {

	private OAuthToken token;
	private User user;

	public OAuthToken getToken() {
		return token;
	}

	public void setToken(OAuthToken token) {
		this.token = token;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}
}
