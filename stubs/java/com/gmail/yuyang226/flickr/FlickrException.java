// Stand-in for the Flickr SDK's FlickrException: an error the service reports.
package com.gmail.yuyang226.flickr;

public class FlickrException extends Exception {

	public FlickrException(String message) {
		super(message);
	}
}
