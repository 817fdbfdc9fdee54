// Stand-in for the Flickr SDK's UploadMetaData: the title and description of an uploaded photo.
package com.gmail.yuyang226.flickr.uploader;

public class UploadMetaData {

	private String title;
	private String description;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
