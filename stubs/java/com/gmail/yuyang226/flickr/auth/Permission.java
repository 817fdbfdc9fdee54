// Stand-in for the Flickr SDK's Permission: the access level a sign-in asks for.
package com.gmail.yuyang226.flickr.auth;

public enum Permission {
	WRITE("write");

	private final String value;

	Permission(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return value;
	}
}
