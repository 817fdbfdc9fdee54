// Stand-in for the Flickr SDK's Uploader: takes a photo upload signed with the current thread's OAuth token.
package com.gmail.yuyang226.flickr.uploader;

import android.util.Log;

import com.gmail.yuyang226.flickr.FlickrException;
import com.gmail.yuyang226.flickr.RequestContext;
import com.gmail.yuyang226.flickr.oauth.OAuth;

import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;

public class Uploader {

	private static final SecureRandom RANDOM = new SecureRandom();

	/**
	 * Reads the whole photo and returns the id it is stored under.
	 */
	public String upload(String filename, InputStream in, UploadMetaData metaData) throws IOException, FlickrException {
		OAuth oauth = RequestContext.getRequestContext().getOAuth();
		if (oauth == null || oauth.getToken() == null || oauth.getToken().getOauthToken() == null) {
			throw new FlickrException("Upload needs a signed-in OAuth token");
		}
		byte[] buffer = new byte[8192];
		long size = 0;
		int read;
		while ((read = in.read(buffer)) != -1) {
			size += read;
		}
		String photoId = String.valueOf(RANDOM.nextLong() & Long.MAX_VALUE);
		Log.d("inmite-vf-mms", "Flickr upload " + filename + " (" + size + " bytes, title " + metaData.getTitle()
				+ ", description " + metaData.getDescription() + ") stored as " + photoId);
		return photoId;
	}
}
