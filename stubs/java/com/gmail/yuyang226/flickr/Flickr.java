// Stand-in for the Flickr SDK's Flickr entry point (the served flickrj-android has another package and API): hands out the sign-in and upload services.
package com.gmail.yuyang226.flickr;

import com.gmail.yuyang226.flickr.oauth.OAuthInterface;
import com.gmail.yuyang226.flickr.uploader.Uploader;

import javax.xml.parsers.ParserConfigurationException;

public class Flickr {

	/**
	 * Declares ParserConfigurationException as callers expect of the service's XML transport;
	 * this stand-in parses nothing.
	 */
	public Flickr(String apiKey, String sharedSecret, REST transport) throws ParserConfigurationException {
	}

	public OAuthInterface getOAuthInterface() {
		return new OAuthInterface();
	}

	public Uploader getUploader() {
		return new Uploader();
	}
}
