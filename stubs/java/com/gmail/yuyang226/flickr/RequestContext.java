// Stand-in for the Flickr SDK's RequestContext: the OAuth that the calls of the current thread sign with.
package com.gmail.yuyang226.flickr;

import com.gmail.yuyang226.flickr.oauth.OAuth;

public class RequestContext {

	private static final ThreadLocal<RequestContext> CONTEXT = ThreadLocal.withInitial(RequestContext::new);

	private OAuth oauth;

	public static RequestContext getRequestContext() {
		return CONTEXT.get();
	}

	public OAuth getOAuth() {
		return oauth;
	}

	public void setOAuth(OAuth oauth) {
		this.oauth = oauth;
	}
}
