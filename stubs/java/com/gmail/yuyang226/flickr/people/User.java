// Stand-in for the Flickr SDK's User: the signed-in account's id and name.
package com.gmail.yuyang226.flickr.people;

public class User {

	private String id;
	private String username;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}
}
