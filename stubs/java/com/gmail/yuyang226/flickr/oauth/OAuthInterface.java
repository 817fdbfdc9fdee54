// Stand-in for the Flickr SDK's OAuthInterface: the OAuth sign-in, handing out new request and access tokens.
package com.gmail.yuyang226.flickr.oauth;

import com.gmail.yuyang226.flickr.FlickrException;
import com.gmail.yuyang226.flickr.auth.Permission;
import com.gmail.yuyang226.flickr.people.User;

import java.io.IOException;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

public class OAuthInterface {

	private static final String AUTHORIZATION_URL = "https://www.flickr.com/services/oauth/authorize";

	private static final SecureRandom RANDOM = new SecureRandom();

	/**
	 * A new request token and secret for a sign-in that returns to the given callback.
	 */
	public OAuthToken getRequestToken(String callbackUrl) throws IOException, FlickrException {
		return new OAuthToken(newKey(), newKey());
	}

	/**
	 * The page where the user grants the permission to the request token.
	 */
	public URL buildAuthenticationUrl(Permission permission, OAuthToken token) throws MalformedURLException {
		return new URL(AUTHORIZATION_URL + "?oauth_token=" + URLEncoder.encode(token.getOauthToken(), StandardCharsets.UTF_8)
				+ "&perms=" + permission);
	}

	/**
	 * Trades a granted request token for a new access token and the signed-in user.
	 */
	public OAuth getAccessToken(String token, String tokenSecret, String verifier) throws IOException, FlickrException {
		if (verifier == null || verifier.length() == 0) {
			throw new FlickrException("Access token needs the verifier of the sign-in");
		}
		User user = new User();
		user.setId(RANDOM.nextInt(Integer.MAX_VALUE) + "@N00");
		OAuth oauth = new OAuth();
		oauth.setToken(new OAuthToken(newKey(), newKey()));
		oauth.setUser(user);
		return oauth;
	}

	private static String newKey() {
		return new BigInteger(128, RANDOM).toString(16);
	}
}
