// Stand-in for Amber's oauth2 httpclient4 module (not served): an OAuth client transport handed to the served URLConnectionClient.
package org.apache.amber.oauth2.httpclient4;

import java.util.Map;

import org.apache.amber.oauth2.client.HttpClient;
import org.apache.amber.oauth2.client.URLConnectionClient;
import org.apache.amber.oauth2.client.request.OAuthClientRequest;
import org.apache.amber.oauth2.client.response.OAuthClientResponse;
import org.apache.amber.oauth2.common.exception.OAuthProblemException;
import org.apache.amber.oauth2.common.exception.OAuthSystemException;

public class HttpClient4 implements HttpClient {

	private final HttpClient delegate = new URLConnectionClient();

	@Override
	public <T extends OAuthClientResponse> T execute(OAuthClientRequest request, Map<String, String> headers,
			String requestMethod, Class<T> responseClass) throws OAuthSystemException, OAuthProblemException {
		return delegate.execute(request, headers, requestMethod, responseClass);
	}

	@Override
	public void shutdown() {
		delegate.shutdown();
	}
}
